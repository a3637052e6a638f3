/*
 * Builds and caches one CCLResource per language, filling each from an ordered chain of resource
 * loaders. getResourceForLanguage normalizes the language string and looks it up in the cache.
 * When dynamic reloading is on, it asks each loader whether the cached resource is stale and
 * rebuilds it if any loader says so. A rebuild runs every loader in insertion order, feeding each
 * the load handle it left on the previous resource, then marks strings and resolves variables
 * before caching the result. Static helpers parse locale strings and localized resource filenames,
 * and pick the best locale match from a list of names.
 */
package com.norbevia.ccl4j.resource;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.logging.CCLNullDebugLogger;
import com.norbevia.ccl4j.logging.CCLNullServiceAuditLogger;
import com.norbevia.ccl4j.logging.ICCLDebugLogging;
import com.norbevia.ccl4j.logging.ICCLLoggable;
import com.norbevia.ccl4j.logging.ICCLServiceAuditLogging;
import com.norbevia.ccl4j.util.CCLExceptionHelper;
import com.norbevia.ccl4j.util.CCLFileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CCLResourceManager implements ICCLResourceManager
{
    /**
     * Maps a normalized language key such as "en_US" or "fr" to its built CCLResource; it is read
     * and written only inside synchronized methods.
     */
    HashMap _mResources;
    
    //
    // Loggers handed on to loggable loaders and resources.
    //
    ICCLServiceAuditLogging _logService= null;
    ICCLDebugLogging        _logDebug= null;
        
    //
    // Development flags.
    //
    private boolean _bDoDynamicResourceRefresh_dontUseDirectly= false; 
    /**
     * When true, this overrides the dynamic-refresh flag, so getDynamicResourceReloading returns
     * false whatever setDynamicResourceReloading stored.
     */
    private boolean _bForceNoDynamicResourceRefresh= false;
    //
    // Developer msgsdk directory, set together with dynamic resource reloading.
    //
    private String _sDeveloperMsgsdkDirpath= null;
    public String getDeveloperMsgsdkDirpath()
    {
    	return _sDeveloperMsgsdkDirpath;
    }
    
    //
    // So that classes using this resource manager can get to the ".../install/msgsdk" files
    // without having to redefine.
    //
    private String _sInstallMsgsdkDirpath= null;
    public String getInstallMsgsdkDirpath()
    {
        return _sInstallMsgsdkDirpath;
    }
    
    //
    // Chain of resource-loaders.
    //
    private ArrayList _vResourceLoaders= new ArrayList();
    
    private boolean _bLoadFromMsgsdk= false;
    /**
     * Unlike the constructor, this stores the install path exactly as given, without passing it
     * through getNicePath.
     */
    public void setLoadFromMsgsdk(boolean bLoadFromMsgsdk, String sInstallMsgsdkDirpath)
    {
        _bLoadFromMsgsdk= bLoadFromMsgsdk;
        _sInstallMsgsdkDirpath= sInstallMsgsdkDirpath;
    }
    public boolean shouldLoadFromMsgsdk()
    {
        return _bLoadFromMsgsdk;
    }
    
    /**
     * The loggers are assigned before any loader is created, so propagateLoggers in
     * addResourceLoader hands each loader the given loggers or the null loggers, never a null
     * reference.
     */
    public CCLResourceManager(String[] vResourceFilenames, 
                                 String sInstallMsgsdkDirpath, 
                                ICCLServiceAuditLogging logService, 
                                ICCLDebugLogging logDebug)
    {
        //
        // Keep the given loggers, falling back to null loggers.
        //
        _logService= logService;
        if (null == _logService)
            _logService= CCLNullServiceAuditLogger.getNullLogger();
        _logDebug= logDebug;
        if (null == _logDebug)
            _logDebug= CCLNullDebugLogger.getNullLogger();
        
        //
        // Create the resource-file-loaders.
        //
        if (null != vResourceFilenames)
        {
            // The array order becomes the loader order, and getResourceForLanguage applies the
            // loaders in that order when it builds a resource.
            for (int i=0; i<vResourceFilenames.length; i += 1)
            {
                String sFilename= vResourceFilenames[i];
                CCLMessageFile rfi= new CCLMessageFile(sFilename);
                addResourceLoader(rfi);
            }
        }
        
        if (null != sInstallMsgsdkDirpath)
            _sInstallMsgsdkDirpath= CCLFileUtils.getNicePath(sInstallMsgsdkDirpath);

        //
        // Cache of CCLResources keyed by normalized language string.
        //
        _mResources= new HashMap(57);
    }

    public void setDynamicResourceReloading(boolean bDoDynamicResourceRefresh, String sResourceSourceDir)
    {
    	_bDoDynamicResourceRefresh_dontUseDirectly= bDoDynamicResourceRefresh;
    	_sDeveloperMsgsdkDirpath= sResourceSourceDir;
        if (null != _sDeveloperMsgsdkDirpath)
            _sDeveloperMsgsdkDirpath= CCLFileUtils.getNicePath(_sDeveloperMsgsdkDirpath);
    }
    /**
     * True only when dynamic refresh was requested and the force-off flag is not set.
     */
    public boolean getDynamicResourceReloading()
    {
    	boolean bRet= false;
    	if (_bForceNoDynamicResourceRefresh == false)
    	{
    		bRet= _bDoDynamicResourceRefresh_dontUseDirectly;
    	}
    	return bRet;
    }
    public void setForceNoDynamicResourceReloads(boolean b)
    {
    	_bForceNoDynamicResourceRefresh= b;
    }
    /**
     * Builds a Locale from "ll", "ll_CC" or "ll-CC"; a null code throws NullPointerException from
     * indexOf. For example, "en-US" splits at index 2 into ("en","US"), "ja" becomes ("ja","JP"),
     * and an unlisted "ko" becomes ("ko","").
     */
    public static Locale getLocale(String sLanguageCode)
    {
        Locale loc= null;
        String sLanguage= null;
    	String sCountry= "";
    	
        // Language can be specified in format "en", "en_US" or "en-US".
    	int nIdx_underscore= sLanguageCode.indexOf('_');
    	if (nIdx_underscore == -1)
        {
            nIdx_underscore= sLanguageCode.indexOf('-');
        }
    	// An underscore is searched first, so a hyphen is used as the separator only when the
    	// string has no underscore.
    	if (nIdx_underscore > -1)
    	{
    		sLanguage= sLanguageCode.substring(0, nIdx_underscore);
    		sCountry= sLanguageCode.substring(nIdx_underscore+1);
    	}
    	else
    	{
    		// No country given, so assume a default country for some known languages.
    		sLanguage= sLanguageCode.toLowerCase();
    		if (sLanguage.equals("de")) { sCountry= "DE"; }
    		else if (sLanguage.equals("en")) { sCountry= "US"; }
    		else if (sLanguage.equals("es")) { sCountry= "ES"; }
    		else if (sLanguage.equals("fi")) { sCountry= "FI"; }
    		else if (sLanguage.equals("fr")) { sCountry= "FR"; }
    		else if (sLanguage.equals("it")) { sCountry= "IT"; }
    		else if (sLanguage.equals("ja")) { sCountry= "JP"; }
    		else if (sLanguage.equals("nl")) { sCountry= "NL"; }
    		else if (sLanguage.equals("pt")) { sCountry= "PT"; }
    		else if (sLanguage.equals("sv")) { sCountry= "SE"; }
    	}
    	if (sLanguage != null)
    	{
    		// The country is upper-cased here, so "en_us" yields Locale("en","US"); the language
    		// part of a split code keeps its case.
    		sCountry= sCountry.toUpperCase();
    		loc= new Locale(sLanguage, sCountry);
    	}
    	return loc;
	}
    
	/**
	 * Lists the locale parts of "<prefix>_ll.xml" and "<prefix>_ll_CC.xml" files in the directory,
	 * and returns an empty list if the directory does not exist or cannot be read. With prefix
	 * "msgs", "msgs_en.xml" (length 4+7) gives "en" and "msgs_en_US.xml" (length 4+10) gives
	 * "en_US".
	 */
	public static List getAvailableLocaleStrings(String sInstallMsgsdkDirpath, final String sResourceFilenamePrefixParam)
    {
        ArrayList vRet= new ArrayList();
        
        final String sResourceFilenamePrefix= sResourceFilenamePrefixParam;
		
		//
		// Locate the ".../install/msgsdk/*.xml" resource-messageset files.
		//
		File fMsgsdkDir= new File(sInstallMsgsdkDirpath);
		if (fMsgsdkDir.exists())
		{
		    //
		    // Accepts "<prefix>_ll.xml" and "<prefix>_ll_CC.xml" style filenames.
		    //
            FilenameFilter fnf= new FilenameFilter()
                { public boolean accept(File f, String sName)
                    {
                        boolean bRet= false;
                        if (sName.startsWith(sResourceFilenamePrefix) && sName.endsWith(".xml"))
                        {
                            int nLen= sName.length();
                            int nPrefixLen= sResourceFilenamePrefix.length();
                            // The filter checks only the total length, which allows for the
                            // separator, a two- or five-character locale, and ".xml".
                            if ( ((nLen == nPrefixLen + 7) || (nLen == nPrefixLen + 10)) )
                            {
                                bRet= true;
                            }
                        }
                        return bRet;
                    }
                };
                
            //
            // Add the locale strings of all the localized resources.
            //
            int nPrefixLen= sResourceFilenamePrefix.length();
            // list() returns null when the directory cannot be read, even though exists() was
            // true; that counts as no files.
            String[] vFilenames= fMsgsdkDir.list(fnf);
            if (vFilenames == null)
                vFilenames= new String[0];
            for (int i=0; i<vFilenames.length; i++)
            {
                String sFilename= vFilenames[i];
                // Skips the prefix and the separator after it, and drops the four-character
                // ".xml".
                String sLocaleString= sFilename.substring(nPrefixLen+1, (sFilename.length()-4));
                vRet.add(sLocaleString);
            }
         }
        return vRet;
	}

	/**
	 * Tries the given locale, then the JVM default locale, then English. Only the last try allows
	 * the any-locale fallback, so the result is null only when no item carries sId as its base
	 * name.
	 */
	public static String bestLocaleMatch(String sId, Locale loc, List vItems)
    {
		String sRet= null;
        sRet= bestLocaleMatch_singleLocale(sId, loc, vItems, false);
        if (sRet == null)
            sRet= bestLocaleMatch_singleLocale(sId, Locale.getDefault(), vItems, false);
        if (sRet == null)
            sRet= bestLocaleMatch_singleLocale(sId, Locale.ENGLISH, vItems, true);
        return sRet;
    }
    /**
     * Among items whose base name equals sId, an exact language and country match wins at once.
     * Otherwise it prefers a language-only item, then the first item with the same language but
     * another country. With bReturnDefault it falls back to the first item with no locale or
     * another language. Example: id "msgs", locale fr_CA, items
     * ["msgs.xml","msgs_fr_FR.xml","msgs_fr.xml"] gives "msgs_fr.xml".
     */
    public static String bestLocaleMatch_singleLocale(String sId, Locale loc, List vItems, boolean bReturnDefault)
    {
    	CCLCheck.validString(sId);
        CCLCheck.nonNull(vItems);
    	
    	String sRet= null;
    	String sNoLangMatch= null;
    	String sNoCountryMatch= null;
    	String sFirstCountryMatch= null;
		
		// This is the locale we are looking to match.
		String sLangToMatch= null;
		String sCountryToMatch= null;
		
		// A null locale leaves sLangToMatch null, so every localized item counts as a language
		// mismatch and only the bReturnDefault fallback can return anything.
		if (loc != null)
		{
			sLangToMatch= loc.getLanguage();
			sCountryToMatch= loc.getCountry();
		}
		
		Iterator iter= vItems.iterator();
	    while (iter.hasNext())
	    {
	        String sItem= (String) iter.next();
	
	        // Split the item into resource id and locale string.
	        String[] vResource= parseLocalizedResourceName(sItem);
	        
	        if (sId.equals(vResource[0]) == false)
	        	continue;
	
            // We assume the locale to match unless we prove otherwise.
            boolean bMatch= true;
        
            if (vResource[1] == null)
            {
        		if (sNoLangMatch == null)
        			sNoLangMatch= sItem;
        	}
        	else
        	{
        		String[] vLocale= parseLocaleString(vResource[1]);
        		// The language is compared case-sensitively, while the country comparison below
        		// ignores case.
        		if (sLangToMatch == null || vLocale[0] == null || vLocale[0].equals(sLangToMatch) == false)
        		{
        			bMatch= false;
        			if (sNoLangMatch == null)
        				sNoLangMatch= sItem;
        		}
                else
                {
                    if (vLocale[1] == null)
                    {
                        if (bMatch == true)
                        {
                            // Might match at least the language.
                            if (sRet == null || (sRet != null && sItem.length() > sRet.length()))
                                sRet= sItem;
                        }
                    }
                    else if ((sCountryToMatch != null && vLocale[1] != null && vLocale[1].equalsIgnoreCase(sCountryToMatch)))
                    {
        				// The break makes the first exact match final, even over a language-only
        				// item that was found earlier.
        				sRet= sItem;
        				// Language and country match exactly.
        				break;
        			}
                    else
            		{
            			bMatch= false;
            			if (sNoCountryMatch == null && vLocale[1] == null)
            				sNoCountryMatch= sItem;
            			if (sFirstCountryMatch == null && vLocale[1] != null)
            				sFirstCountryMatch= sItem;
            		}
            	}
            }
        }
    	if (sRet == null && sNoCountryMatch != null)
    		sRet= sNoCountryMatch;
    	if (sRet == null && sFirstCountryMatch != null)
    		sRet= sFirstCountryMatch;
    	if (sRet == null && sNoLangMatch != null && bReturnDefault)
    		sRet= sNoLangMatch;
    	return sRet;
    }
    /**
     * Splits a name into {base, locale-or-null} after removing the extension. "msgs_en_US.xml"
     * becomes "msgs_en_US", which has a separator at length-3 and at length-6, giving
     * {"msgs","en_US"}. "msgs_en.xml" gives {"msgs","en"}, and "msgs.xml" gives {"msgs",null}.
     */
    public static String[] parseLocalizedResourceName(String sFullName)
    {
        String[] vRet= new String[2];
        
        CCLCheck.validString(sFullName);
        
        //
        // Separate the extension.
        //
        int n= sFullName.lastIndexOf('.');
        // lastIndexOf removes only the final extension, so "a.b.xml" leaves "a.b".
        if (n > -1)
        {
        	sFullName= sFullName.substring(0, n);
        }
        
        //
		// Separate the "_locale".
		//
        n= -1;
        if (sFullName.length() >= 4)
        {
        	int nDashIdx= sFullName.length()-3;
        	char ch= sFullName.charAt(nDashIdx);
        	if (ch == '_' || ch == '-')
        	{
            	n= nDashIdx;
            	// A five-character locale is recognized only when the character at length-3 is
            	// also a separator, so a country is never detected without a language before it.
            	if (sFullName.length() >= 7)
            	{
                	nDashIdx= sFullName.length()-6;
                	ch= sFullName.charAt(nDashIdx);
                	if (ch == '_' || ch == '-')
                	{
                    	n= nDashIdx;
                	}
        		}
        	}
        }
        String sName= sFullName;
        String sLocale= null;
        if (n > -1)
        {
        	sName= sFullName.substring(0, n);
        	sLocale= sFullName.substring(n + 1);
        }
        
        vRet[0]= sName;
        vRet[1]= sLocale;
        
        return vRet;
    }
    /**
     * Accepts only two- or five-character strings and throws otherwise. A five-character string
     * without '-' or '_' at index 2 is returned whole as the language with a null country.
     */
    public static String[] parseLocaleString(String sLocale)
    {
        CCLCheck.validString(sLocale);
        if (sLocale.length() != 2 && sLocale.length() != 5)
        	throw new CCLRuntimeException("attempting to parse invalid locale string '"+sLocale+"'");
        
		String[] vRet= new String[2];
		
		String sLang= sLocale;
		String sCountry= null;
		if (sLocale.length() == 5 && (sLocale.charAt(2) == '-' || sLocale.charAt(2) == '_'))
		{
			sLang= sLocale.substring(0, 2);
			sCountry= sLocale.substring(3);
		}

		vRet[0]= sLang;
		vRet[1]= sCountry;
		
		return vRet;
    }
    
    //
    // Hands our loggers on to loggable objects.
    //
    private void propagateLoggers(Object obj)
    {
        if (obj instanceof ICCLLoggable)
        {
            ICCLLoggable loggable= (ICCLLoggable) obj;
            loggable.setLoggers( _logService, _logDebug );
        }
    }
    
    //
    // Adds a loader to the chain of resource-loaders.
    //
    public final void addResourceLoader(ICCLResourceLoader cll)
    {   
        try
        {
            cll.prepare(this);
            propagateLoggers(cll);
        }
        catch (Exception ex)
        {
            throw new CCLRuntimeException(ex, "preparing resource loader: '"+cll.toString()+"'");
        }
        
        _vResourceLoaders.add(cll);
    }
    
    //
    // Iterator over all the resource loaders currently installed for this resource manager.
    //
    public Iterator loaderIterator()
    {
    	return _vResourceLoaders.iterator();
    }
    
    /**
     * No normalization is done here, so the caller must pass the cache key form, such as "en_US";
     * other forms return null even when that resource is cached.
     */
    public synchronized CCLResource getResourceForLanguage_OnlyIfLoaded(String sLanguage)
    {
        CCLResource res= (CCLResource)_mResources.get(sLanguage);
        return res;
    }

    // Gets the resource for the language and country of the given locale.
    public CCLResource getResourceForLocale(Locale locale)
    {
        CCLResource res= null;
        try
        {
            String sLang= locale.getLanguage();
            String sCountry= locale.getCountry();
		
            StringBuffer sb= new StringBuffer(20);
            sb.append(sLang);
            if (sCountry != null && sCountry.length() > 0)
            {
                sb.append('_');
                sb.append(sCountry);
            }
            String sLocale= sb.toString();
            res= getResourceForLanguage(sLocale);
        }
        catch (Exception ex)
        {
            throw new CCLRuntimeException(ex,
                 "getting resource for locale '"+locale.toString()+"'");
        }
        return res;
    }
    
	/**
	 * Lower-cases the string. If there is a separator, it takes the first two characters as the
	 * language and everything from index 3 as the upper-cased country, so "EN-us" becomes "en_US"
	 * and "Fr" becomes "fr". A null argument throws NullPointerException.
	 */
	public static String normalizeLanguage(String sLang)
	{
		String sLang_out= sLang.toLowerCase();
		//
		// Normalize a language with country to the "ll_CC" form.
		//
		if (sLang_out.indexOf('_') > -1 || sLang_out.indexOf('-') > -1)
		{
			sLang_out= sLang_out.substring(0,2) + "_" + sLang_out.substring(3).toUpperCase();
		}
		return sLang_out;
	}
	
    //
    // Synchronized, so the cache is never read while another thread stores into it, and a
    // resource is built once, not by each thread that finds it missing.
    //
    public synchronized CCLResource getResourceForLanguage(String sLanguage_in)
    {
        CCLResource res= null;
        
        String sLanguage= normalizeLanguage(sLanguage_in);
       
        try
        {
            Locale locale= getLocale(sLanguage);

            //
            // See if it's already available. If it is and we are refreshing dynamically, then see if it's stale
            // and needs a reload.
            //
            res= (CCLResource)_mResources.get(sLanguage);
        	CCLResource resPrevious= res;

        	// The staleness check runs only on a cached resource with reloading enabled. The first
        	// loader that reports needsReload discards it, while resPrevious keeps the old
        	// resource so its handles can seed the rebuild.
        	if (res != null && getDynamicResourceReloading())
            {
                Iterator iterLoaders= _vResourceLoaders.iterator();
                while (iterLoaders.hasNext())
                {
                    ICCLResourceLoader ldr= (ICCLResourceLoader) iterLoaders.next();
                    
                    CCLResource.LoadHandle hLoad= getLoadHandleForLoader(resPrevious, ldr);
                    
                    if (ldr.needsReload(res, hLoad))
                    {
                        if (_logDebug.debug3_enabled())
                        {
                        	String sHandleString= "";
                        	if (hLoad != null)
                        		sHandleString= " based on handle "+hLoad.toString();
                            _logDebug.debug3(           
                                 "Resource-loader needs reload: "+ldr.toString() + sHandleString);
                        }
                        res= null;
                        break;
                    }
                }
            }
            
            if (res == null)
            {
                //
                // Build and store the resource while synchronized on this manager.
                //
                synchronized(this)
                {
                    //
                    // Create the resource for the specified language.
                    //
                    res= new CCLResource(sLanguage, locale, this);
                    propagateLoggers(res);

                    //
                    // Load-up the resource with each of the loaders, starting from the previous
                    // resource's load handles if there was one.
                    //
                    Iterator iterLoaders= _vResourceLoaders.iterator();
                    while (iterLoaders.hasNext())
                    {
                        ICCLResourceLoader ldr= (ICCLResourceLoader) iterLoaders.next();
                        
                        // This is null on a first build, and otherwise the handle this loader
                        // returned when it last loaded the resource for this language.
                        CCLResource.LoadHandle hLoad= getLoadHandleForLoader(resPrevious, ldr);
                    
                        if (_logDebug.debug3_enabled())
                        {
                        	String sHandleString= "";
                        	if (hLoad != null)
                        		sHandleString= " based on handle "+hLoad.toString();
                            _logDebug.debug3(           
                                 "Reloading resource-loader: "+ldr.toString() + sHandleString);
                        }

                        // Each loader returns a new handle, which is stored on the resource so the
                        // next staleness check and rebuild can start from it.
                        hLoad= ldr.loadIntoResource(res, hLoad);

                        if (_logDebug.debug4_enabled() && hLoad != null)
                        {
                            _logDebug.debug4(           
                                 "New resource-loader handle: "+hLoad.toString());
                        }
                        
                        res.setHandleForLoader(ldr, hLoad);
                    }
                    // These run once, after every loader has loaded, so they see the combined
                    // contents of all loaders.
                    res.markStrings();
                    res.resolveVariables();
                
                    //
                    // Add the new CCLResource to the HashMap.
                    //
                    _mResources.put(sLanguage, res);
                    if (_logDebug.debug2_enabled())
                    {
                        _logDebug.debug2(           
                            "Replaced language '"+sLanguage+"' in resource manager.");
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // The stack trace is printed twice, once through the localized helper and once
            // plainly, and then the wrapper is thrown to the caller.
            CCLRuntimeException cclrex= new CCLRuntimeException(ex,
                 "getting resource for language '"+sLanguage+"'");

            CCLExceptionHelper.printLocalizedStackTrace(ex, null); 
            ex.printStackTrace();
            
            throw cclrex;
        }
        
        return res;
    }
    
    /**
     * Returns null when there is no previous resource, which tells the loader to do a fresh load.
     */
    private CCLResource.LoadHandle getLoadHandleForLoader(CCLResource res, ICCLResourceLoader ldr)
    {
        CCLResource.LoadHandle hRet= null;
        if (res != null)
        {
            hRet= res.getHandleForLoader(ldr);
        }
        return hRet;
    }
    
}
