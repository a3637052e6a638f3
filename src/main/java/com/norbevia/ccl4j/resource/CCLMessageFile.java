package com.norbevia.ccl4j.resource;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.logging.CCLNullDebugLogger;
import com.norbevia.ccl4j.logging.CCLNullServiceAuditLogger;
import com.norbevia.ccl4j.logging.ICCLDebugLogging;
import com.norbevia.ccl4j.logging.ICCLLoggable;
import com.norbevia.ccl4j.logging.ICCLServiceAuditLogging;
import com.norbevia.ccl4j.util.CCLFileUtils;
import com.norbevia.ccl4j.util.CCLShellUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * CCLMessageFile represents a <i>symbol file</i>, that is, a collection of strings in the <tt>CCLMessage.xml</tt> format.<br>
 * CCLMessageFile is an implementation of {@link ICCLResourceLoader2}.
 * <p>
 * <p>
 * It can be created with a simple file name (e.g., <tt>"mylocalizedstrings"</tt> which
 * means it will load whatever the closest localized version of <tt>mylocalizedstrings_jp.xml</tt>, <tt>mylocalizedstrings_jp_JP.xml</tt>, or <tt>mylocalizedstrings.xml</tt>).
 * This match is always relative to a given <tt>msgsdk</tt> directory.
 * <p>
 * Alternatively, it can be instantiated with an explicit directory path to load from.
 * 
 */
public class CCLMessageFile implements ICCLResourceLoader2, ICCLLoggable
{
    /** loads from the Java resource bundles, unless the resource manager asks for dynamic reloading or for loading from the msgsdk files */
    public static final int LOAD_FROM_DEFAULT = 1;

    /** sets this message file to load its contents from the Java resource bundles */
    public static final int LOAD_FROM_BUNDLE = 2;

    /** sets this message file to load its contents from actual message files */
    public static final int LOAD_FROM_MSGSDK = 3;

    
    // ============================================================
    //  DATA MEMBERS
    // ------------------------------------------------------------
    private int _nLoadFrom = LOAD_FROM_DEFAULT;
    protected ICCLResourceManager _resmgr = null;
    protected ICCLDebugLogging _logDebug = CCLNullDebugLogger.getNullLogger();
    protected ICCLServiceAuditLogging _logService = CCLNullServiceAuditLogger.getNullLogger();

    protected String _sResourceFilename = null;
    			String _sResourceFilenamePrefix = null;

        		String _sResourceDirpath = null;
    public 		boolean _bAllowMissingFile = false;
    
    private boolean _bAllowStringMarking = true;
    
                                                           

    // ============================================================
    //  CTOR
    // ------------------------------------------------------------
    /**
     * Create a new CCLMessageFile with a given <tt>sResourceFilename</tt>.<br>
     * This filename will live in the <tt>msgsdk</tt> directory of the CCLResourceManager.
     * <p>
     * You can also create one with an explicit <tt>sResourceDirpath</tt> -- see {@link #CCLMessageFile(String, String)}.
     * @param sResourceFilename name of the XML message file (e.g., <tt>"mylocalizedstrings"</tt> which means it will load whatever the closest localized version of <code>msgsdk/mylocalizedstrings.xml</code> is)
     * @see #CCLMessageFile(String, String)
     */
    public CCLMessageFile(String sResourceFilename)
    {
        setResourceFilename(sResourceFilename);
    }

                
    /**
     * Create a new CCLMessageFile with a given resource filename and directory path.
     * <p>
     * 
     * @param sResourceFilename String
     * @param sResourceDirpath String
     */
	public CCLMessageFile(String sResourceFilename, String sResourceDirpath)
	{
        this(sResourceFilename);        
        // Set after the one-argument constructor so setResourceFilename stays the single place the
        // name is stored.
        _sResourceDirpath = sResourceDirpath;
    }


    // ============================================================
    //  PUBLIC METHODS
    // ------------------------------------------------------------
    /**
     * @see java.lang.Object#toString()
     * @return String
     */
    public String toString()
    {
	    StringBuffer sb = new StringBuffer(1000);
	    sb.append("[CCLMessageFile: ");
	    if (_nLoadFrom==LOAD_FROM_BUNDLE)
	        sb.append("load from bundle");
	    else
	        sb.append("file='").append(_sResourceFilename).append("'");
	    sb.append("]");
	    String sRet = sb.toString();
	    return sRet;
	}
	
	/**
	 * (for subclasses)
	 */
	protected void setResourceFilename(String sResourceFilename)
	{
	    _sResourceFilename = sResourceFilename;
	    // The prefix is kept next to the name so the two always agree; every name change must go
	    // through here.
	    _sResourceFilenamePrefix = sResourceFilename + "_";
	}
	
	protected String getResourceDirpath()
	{
	   return _sResourceDirpath;
	}

	/**
	 * Sets the loggers to log service and debug information to.<br>
	 * If either is <tt>null</tt>, nothing will be logged for that type of logging
	 * (a null logger is used instead).<br>
	 * <p>
	 * 
 	 * @param logService ICCLServiceAuditLogging
	 * @param logDebug ICCLDebugLogging
	 */
	public void setLoggers(
	        ICCLServiceAuditLogging logService,
	        ICCLDebugLogging logDebug)
	{
        // A null logger is swapped in so later calls never need a null check.
        _logDebug = logDebug;
        if (_logDebug==null)
            _logDebug = CCLNullDebugLogger.getNullLogger();
        
        _logService = logService;
        if (_logService==null)
            _logService = CCLNullServiceAuditLogger.getNullLogger();
	}
	
	/**
	 * If a certain filename doesn't exist, if true is passed in that means it is OK and no CCLRuntimeException should be thrown.
	 * 
	 * @param b boolean
	 */
	public void setAllowMissingFile(boolean b)
	{
	    _bAllowMissingFile = b;
	}
	
	public void allowStringMarking(boolean b)
	{
	    _bAllowStringMarking = b;
	}
	
	public boolean allowsStringMarking()
	{
	    return _bAllowStringMarking;
	}
	

	                                                                                         
	// ============================================================                          
	//  ICCLResourceLoader implemented methods
	// ------------------------------------------------------------
	/**
	 * @see ICCLResourceLoader#prepare(ICCLResourceManager)
	 * @param resmgr ICCLResourceManager
	 */
	public void prepare(ICCLResourceManager resmgr)
	{
	    _resmgr = resmgr;
	}
	
	public int getLoadFrom()
	{
	    return _nLoadFrom;
	}
	
	public void setLoadFrom(int nLoadFrom)
	{
	    switch(nLoadFrom)
	    {
            case LOAD_FROM_DEFAULT:
            case LOAD_FROM_BUNDLE:
            case LOAD_FROM_MSGSDK:
                _nLoadFrom = nLoadFrom;
                break;
            // Only the three LOAD_FROM constants are accepted; any other value throws and the
            // previous setting stays.
            default: throw new CCLRuntimeException("Invalid setting to load-from: " + nLoadFrom);
        }
	}
	
	
	
	/**
     * Checks whether the previously loaded message file has been modified since it was loaded.
 	 * @param res ICCLResourceToLoad
 	 * @param hPreviousLoad LoadHandle
	 * @return boolean
	 */
	public synchronized boolean needsReload(ICCLResourceToLoad res, CCLResource.LoadHandle hPreviousLoad)
	{
	    boolean bRet = false;
	    
	    // The developer path is checked first, the same order loadIntoResource uses when it picks
	    // which file to read.
	    String sMsgsdkFilepath = hPreviousLoad.getDevelopmentResourceFilepath();
	    if (sMsgsdkFilepath==null)
	        sMsgsdkFilepath = hPreviousLoad.getInstallResourceFilepath();
	        
	    if (sMsgsdkFilepath!=null)
	    {                                         
	        File f = new File(sMsgsdkFilepath);
      	    // lastModified returns 0 for a missing file, so a deleted file never triggers a
      	    // reload.
      	    long nThisLastModified = f.lastModified();
	        long nPrevLastModified = hPreviousLoad.getLastModified();
	        
	        // Only a strictly newer file counts; a handle with no path, or a file whose timestamp
	        // stays the same or goes back, is never reloaded.
	        if (nThisLastModified>nPrevLastModified)
	            bRet = true;            
	    }
	            
	    return bRet;
	}
	
	protected String getDeveloperMsgFilepath(ICCLResourceToLoad res)
	{
	    String sDeveloperMsgsdkFilepath = null;
	    if (_sResourceDirpath==null)
	    {
	        String sDeveloperMsgsdkDirpath = _resmgr.getDeveloperMsgsdkDirpath();
	        sDeveloperMsgsdkFilepath = getMessageFilepath(res.getLocale(), sDeveloperMsgsdkDirpath);
	    }
	    return sDeveloperMsgsdkFilepath;
	}
	
	protected String getInstallMsgFilepath(ICCLResourceToLoad res)
	{
	    String sInstallMsgsdkFilepath = null;
	    String sInstallMsgsdkDirpath = _sResourceDirpath;
        if (sInstallMsgsdkDirpath == null)
	        sInstallMsgsdkDirpath = _resmgr.getInstallMsgsdkDirpath();
	        
        sInstallMsgsdkFilepath = getMessageFilepath(res.getLocale(), sInstallMsgsdkDirpath);
	    return sInstallMsgsdkFilepath;
	}

	/**
	 * If there are <i>"Developer Materials"</i> in the developers msgsdk
     * directory, those will be used as well as copied to the install directory.
     * <p>
     * If a path is specified explicitly in the constructor, only this path is used.<br>
     * In other words, if there is a specified path, developer materials are NOT used. 
     *  
	 * @see com.norbevia.ccl4j.resource.ICCLResourceLoader#loadIntoResource(com.norbevia.ccl4j.resource.ICCLResourceToLoad, com.norbevia.ccl4j.resource.CCLResource.LoadHandle)
	 * @param res ICCLResourceToLoad
	 * @param hPreviousLoad LoadHandle
	 * @return LoadHandle
	 */
	public synchronized CCLResource.LoadHandle loadIntoResource(
	    ICCLResourceToLoad res,
	    CCLResource.LoadHandle hPreviousLoad)
	{
		CCLResource.LoadHandle hRet = hPreviousLoad;

		// A first load starts with a handle for the resource's locale and a timestamp of 0.
		if (hRet==null)
		    hRet = new CCLResource.LoadHandle(res.getLocale(), 0L);

		// Bundles are the fallback: only LOAD_FROM_MSGSDK, or LOAD_FROM_DEFAULT with dynamic
		// reloading or a msgsdk request from the manager, switches to files.
		boolean bLoadFromBundle = true;
		if (_nLoadFrom==LOAD_FROM_MSGSDK)
		    bLoadFromBundle = false;
        else if (_nLoadFrom==LOAD_FROM_DEFAULT)
		{
	        if (_resmgr.getDynamicResourceReloading())
	            bLoadFromBundle = false;
	        else if (_resmgr.shouldLoadFromMsgsdk())
	            bLoadFromBundle = false;
		}
		
		if (bLoadFromBundle)
		    loadFromBundle(res, hRet);
		else
		{
	        // Developer files are used only when no explicit directory was given; when one was
	        // given, both developer values stay null, so only the install directory is read and
	        // nothing is copied.
	        boolean bCopyToInstall = false;
	        
            String sDeveloperMsgsdkDirpath = null;
            String sDeveloperMsgsdkFilepath = null;
            if (_sResourceDirpath==null)
            {
                sDeveloperMsgsdkDirpath = _resmgr.getDeveloperMsgsdkDirpath();
                sDeveloperMsgsdkFilepath = getDeveloperMsgFilepath(res);
	        }
	        
	        String sInstallMsgsdkDirpath = _sResourceDirpath;
	        if (sInstallMsgsdkDirpath==null)
	            sInstallMsgsdkDirpath = _resmgr.getInstallMsgsdkDirpath();
	            
            String sInstallMsgsdkFilepath = getInstallMsgFilepath(res);
            
	        hRet.setDevelopmentResourceFilepath(sDeveloperMsgsdkFilepath);
	        hRet.setInstallResourceFilepath(sInstallMsgsdkFilepath);
	    	
	        // The copy is planned from the developer file and the install directory alone, so a
	        // developer file found here is copied over the install copy even when no install file
	        // matched yet.
	        if (sDeveloperMsgsdkFilepath!=null && sInstallMsgsdkDirpath!=null)
	        	bCopyToInstall = true;
	        
	        // we expect one or both to be specified
	        if (sInstallMsgsdkDirpath==null && sDeveloperMsgsdkDirpath==null)
	            throw new CCLRuntimeException("There is no msgsdk directory to load from");
	            
	        String sMsgsdkFilepath = null;
	        // A developer file, when found, wins over the install file; the install file is only a
	        // fallback.
	        if (sDeveloperMsgsdkFilepath!=null)
	        	sMsgsdkFilepath = sDeveloperMsgsdkFilepath;
	        else if (sInstallMsgsdkFilepath!=null)
	        	sMsgsdkFilepath = sInstallMsgsdkFilepath;
	        	
	        // With no file in either directory, the handle still carries both null paths and its
	        // previous timestamp, and nothing is added to the resource when missing files are
	        // allowed.
	        if (sMsgsdkFilepath==null)
	        {
	            if (!_bAllowMissingFile)
	            	throw new CCLRuntimeException("There is no msgsdk file to load from");
	        }	
	        else
	        {
	            loadFromMessageFile(sMsgsdkFilepath, res, hRet);
	            
		      	// The timestamp is taken from the file actually loaded; needsReload compares
		      	// against the developer path first, which is the same file chosen here.
		      	File f = new File(sMsgsdkFilepath);		      	    
			    long nLastModified = f.lastModified();
			    hRet.setLastModified(nLastModified);
			    
	        	if (bCopyToInstall)
	        	{
			      	File fDev = new File(sDeveloperMsgsdkFilepath);		      	    
			        String sFilename = fDev.getName();
			    
			        // The install target keeps the developer file's own name, so the locale suffix
			        // picked by the match carries over, e.g. "msgs_en_us.xml" is copied to
			        // "<install>/msgs_en_us.xml".
			        sInstallMsgsdkFilepath = 
			                sInstallMsgsdkDirpath +
			                File.separator +
			                sFilename;
			    
			        // The copy runs only after a successful load, since loadFromMessageFile throws
			        // first on a bad file and nothing is copied then.
			        CCLShellUtils.copyFile(
			                sDeveloperMsgsdkFilepath,
			                sInstallMsgsdkFilepath);
	        	}
	        }
		}
		
		return hRet;
	}
	
	public static String normalizeLanguageForResourceBundle(String sLang_in)
	{
		String sLang_out = sLang_in;
		// Assumes a two-letter language followed by one separator, e.g. "en-us" becomes "en_US"; a
		// string shorter than three characters with a separator makes substring throw.
		if (sLang_out.indexOf('_')>-1||sLang_out.indexOf('-')>-1)
	        sLang_out = sLang_out.substring(0,2)+ "_" + sLang_out.substring(3).toUpperCase();
	    return sLang_out;
	}
	
	public static String normalizeLanguageForXMLFile(String sLang_in)
	{
		String sLang_out = sLang_in;
		// Same split as the bundle form but with "-" and lower case, e.g. "en_US" becomes "en-us".
		if (sLang_out.indexOf('_')>-1||sLang_out.indexOf('-')>-1)
            sLang_out = sLang_out.substring(0,2)+ "-" + sLang_out.substring(3).toLowerCase();
	    return sLang_out;
	}
	
	/**
	 * Given a directory path and a locale, return the best <i>locale-compatible</i> match
	 * for the resource filename from that directory.
	 * 
	 * @throws CCLRuntimeException if the directory does not exist
	 * @param loc Locale
	 * @param sDirpath String (path to directory where all message files are)
	 * @return String (the full filepath to the file best matching, or <tt>null</tt> if there is none)
	 */
	protected String getMessageFilepath(Locale loc, String sDirpath)
	{
	    String sRet = null;
	    
		if (sDirpath != null)
	    {
	        File fDir = new File(sDirpath);
	        // A missing directory is always an error here, even when missing files are allowed;
	        // only a missing file inside an existing directory gives null.
	        if (!fDir.exists())
	    	    throw new CCLRuntimeException(
	    	        "trying to load message file from non-existent directory '" +
	    	        sDirpath + "'");
	    	
	        // list returns null if the path is not a readable directory, which Arrays.asList then
	        // rejects.
	        String[] vFilenames = fDir.list();
	        List vItems = Arrays.asList(vFilenames);
	        
	        // Matching is by the bare resource filename, not the prefix with "_".
	        String sMatch = CCLResourceManager.bestLocaleMatch(_sResourceFilename, loc, vItems);

	        if (sMatch != null)
	            sRet = CCLFileUtils.join(sDirpath, sMatch);
	    }
        
	    return sRet;
	}
	
	protected void loadFromMessageFile(String sMessageFilepath, ICCLResourceToLoad res, CCLResource.LoadHandle hLoad)
	{
		try
		{
		  	HashMap mStrings = loadMessageFileStringMap(sMessageFilepath);
		  	loadFromMap(res, mStrings);
		  	
		  	return;
	  	}
	  	catch (Exception ex)
		{
			throw new CCLRuntimeException(ex, "loading strings from file: '" + sMessageFilepath + "'");
		}
	}

	protected void loadFromInputStream(InputStream is, ICCLResourceToLoad res, CCLResource.LoadHandle hLoad)
	{
		try
		{
		  	HashMap mStrings = loadMessageFileStringMap(is);
		  	loadFromMap(res, mStrings);
		  	
		  	return;
	  	}
	  	catch (Exception ex)
		{
			throw new CCLRuntimeException(ex, "loading strings from input stream");
		}
	}

    protected void loadFromMap(ICCLResourceToLoad res, Map mStrings)
    {
		// Keys are ignored; each value must be a CCLResource.ResourceString or the cast fails and
		// surfaces as a CCLRuntimeException.
		Iterator iter = mStrings.values().iterator();
		while (iter.hasNext())
		{
		  	CCLResource.ResourceString rs = (CCLResource.ResourceString) iter.next();
		  	try
			{
			    // Strings already in the resource are kept and the duplicate is skipped, so
			    // whichever source loads first wins.
			    res.addString(rs);
		  	}
		  	catch (CCLResource.StringAlreadyPresentException sapex)
		  	{
		   	}
		  	catch (Exception ex)
		  	{
		  	    throw new CCLRuntimeException(ex, "loading strings from map");
		  	}
		}	  
    }

	/**
	 * Loads the strings from the Java resource bundle named by the resource filename,
	 * for the locale of <tt>res</tt>.
	 * @param res ICCLResourceToLoad
	 * @param hLoad LoadHandle
	 */
	private void loadFromBundle(ICCLResourceToLoad res, CCLResource.LoadHandle hLoad)
	{
	    ResourceBundle bundle = null;

	    Locale loc = res.getLocale();

	    try
	    {
			try
			{
			    // A null locale falls back to the default-locale bundle lookup.
			    if (loc!=null)
			        bundle = ResourceBundle.getBundle(_sResourceFilename, loc);
			    else
			        bundle = ResourceBundle.getBundle(_sResourceFilename);
		
			}
			catch (MissingResourceException ex)
			{
			    // we have requested to allow this
			    if (!_bAllowMissingFile)
			      	throw new CCLRuntimeException(
			      	        ex,
			      	        "loading resource bundle '" +
			      	        _sResourceFilename + "'");
			}
				
		    // With missing files allowed, a missing bundle leaves bundle null and the resource is
		    // left unchanged.
		    if (res!=null && bundle!=null)
		    {
			    Enumeration enumKeys = bundle.getKeys();
			    while (enumKeys.hasMoreElements())
			    {
				    String sKey = (String) enumKeys.nextElement();
				    String sValue = bundle.getString(sKey);
				    
				    CCLResource.ResourceString rs = new CCLResource.ResourceString();
				    rs.parseCCLMessage(sKey, sValue);
				    try
		    		{
		    		    res.addString(rs);
	    			}
	    			catch (CCLResource.StringAlreadyPresentException sapex)
	    			{
	    			}
	    			catch (Exception ex)
	    			{
	    			    throw new CCLRuntimeException(ex, "loading strings from resource bundles");
	    			}
				}
			}	            
        }
        catch (Exception ex)
        {
      	    // Any failure, including the ones already wrapped above, is wrapped once more with the
      	    // bundle name.
      	    throw new CCLRuntimeException(ex,
      	        "loading message strings from bundle '"+
      	        _sResourceFilename + "'");
    	}
	}

	/**
	 * Given a locale and the name of a file, get the list of filenames to use for looking up the resource.
	 * <p>
	 * If the locale is <tt>en_US</tt>:<br>
	 * the list will be <tt>{sFilename}_en_us.xml</tt><br>
	 * then <tt>{sFilename}_en.xml</tt><br>
	 * then <tt>{sFilename}.xml</tt>
	 * 
	 * @param loc Locale
	 * @param sFilename String
	 * @return ArrayList
	 */
	protected ArrayList getLookupFilenames(Locale loc, String sFilename)
	{
	    ArrayList vRet = new ArrayList();
	    String sPath = null;
	    
        // Both parts are lower-cased, so a locale of en_US gives "name_en_us.xml", then
        // "name_en.xml", then "name.xml"; a locale with no country skips the first entry.
        String sLanguage = loc.getLanguage().toLowerCase();
	    String sRegion = loc.getCountry().toLowerCase();
	    if (sRegion.length()>0)
	    {
	        sPath =
	            sFilename + "_" +
	            sLanguage + "_" +
	            sRegion + ".xml";
	        vRet.add(sPath);
	    }

       	sPath =
            sFilename + "_" +
            sLanguage + ".xml";
	    vRet.add(sPath);
	    
	    sPath =
            sFilename + ".xml";
	    vRet.add(sPath);

	    return vRet;            
	}                                   
	                      

    protected static String normalizeMessageFilename(String sName)
    {
	    // Lower-cases and turns "-" into "_", e.g. "Msgs-EN" becomes "msgs_en".
	    String sRet = sName.toLowerCase();
	    sRet = sRet.replace('-', '_');
	    return sRet;
    }

	/**
	 * 
	 * @param sFilepath String (full filepath, not relative)
	 * @return HashMap<br>
	 *         (CCLResource.ResourceString is value)
	 */
	protected HashMap loadMessageFileStringMap(String sFilepath)
	{
	    HashMap mStrings = null;
	    // A new loader is built on each call so it uses the loggers set at that moment.
	    CCLResourceLoader ldr = new CCLResourceLoader(_logService, _logDebug);
		mStrings = ldr.loadResourceStringMapFromCCLMessageFile(sFilepath);
	    return mStrings;
	}
	
	
	/**
	 * 
	 * @param is InputStream
	 * @return HashMap<br>
	 *         (CCLResource.ResourceString is value)
	 */
	protected HashMap loadMessageFileStringMap(InputStream is)
	{
	    HashMap mStrings = null;
	    CCLResourceLoader ldr = new CCLResourceLoader(_logService, _logDebug);
		mStrings = ldr.loadResourceStringMapFromCCLMessageFile(is);
	    return mStrings;
	}
}
