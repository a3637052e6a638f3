package com.norbevia.ccl4j_alpha.util;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.exceptions.CCLNotImplementedException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.logging.ICCLDebugLogging;
import com.norbevia.ccl4j.logging.ICCLLoggable;
import com.norbevia.ccl4j.logging.ICCLServiceAuditLogging;
import com.norbevia.ccl4j.util.CCLFileUtils;
import com.norbevia.ccl4j.util.CCLStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/*
 * This class extends <em>java.util.Properties</em> and provides some useful enhancements:
 *
 * <ul>
 *      <li>can be chained together.  One properties object can delegate to another for missing values.</li>
 *      <li>will expand values using CCLStringUtils.replace() on every getProperty() call</li>
 *      <li>can get properties for an indexed name like "blocksize.0", "blocksize.1", etc.</li>
 *      <li>can list out all the properties in a nicer manner.</li>
 * </ul>
 *
 * Also see {@link PropertiesProxy} for details on how it extends Properties itself,
 * but also proxies calls back to its superclass.
 */
public class CCLProperties extends Properties implements ICCLLoggable
{
    /**
     * A plain java.util.Properties view of a CCLProperties object. Every call is forwarded to the
     * java.util.Properties implementation of the real CCLProperties object, so only the values stored
     * locally in it are seen; the chained properties and the value expansion are bypassed.
     * <p>
     * Loading and storing through this view is not supported.
     */
    public static class PropertiesProxy extends Properties
    {
        /**
         * All calls go to the super_ methods of this object, which use java.util.Properties
         * directly and skip the chain and the expansion.
         */
        private CCLProperties   _realProps      = null;
        
        public PropertiesProxy( CCLProperties properties )
        {
            _realProps = properties;
        }

        public int size()
        {
            return _realProps.super_size();
        }
        
        public boolean isEmpty()
        {
            return _realProps.super_isEmpty();
        }
        
        public boolean containsKey(Object key)
        {
            return _realProps.super_containsKey(key);
        }
        
        public boolean containsValue(Object value)
        {
            return _realProps.super_containsValue(value);
        }
        
        public Object get(Object key)
        {
            return _realProps.super_get(key);
        }
        
        public Object put(Object key, Object value)
        {
            return _realProps.super_put(key,value);
        }
        
        public Object remove(Object key)
        {
            return _realProps.super_remove(key);
        }
        
        public void putAll(Map map)
        {
            _realProps.super_putAll(map);
        }
        
        public void clear()
        {
            _realProps.super_clear();
        }

        public Set keySet()
        {
            return _realProps.super_keySet();
        }
        
        public Collection values()
        {
            return _realProps.super_values();
        }
        
        public Set entrySet()
        {
            return _realProps.super_entrySet();
        }
        
        public boolean equals(Object obj)
        {
            return _realProps.super_equals(obj);
        }
        
        public int hashCode()
        {
            // CCLProperties.hashCode itself only calls the Properties implementation, so this
            // matches the other forwarded calls.
            return _realProps.hashCode();
        }
        
        public synchronized Object setProperty(String sKey, String sValue) 
        {
            return _realProps.super_setProperty(sKey,sValue);
        }

        /**
        * Not supported; the underlying CCLProperties object is loaded by itself.
        */
        public synchronized void load(InputStream is) throws IOException
        {
            throw new CCLNotImplementedException("This properties object is loaded internally");
        }
        
        /**
        * Not supported.
        */
        public synchronized void store(OutputStream os, String sComments)
        throws IOException
        {
            throw new CCLNotImplementedException("not implemented");
        }

        public String getProperty(String sKey)
        {
            return _realProps.super_getProperty(sKey);
        }
        
        public String getProperty(String sKey, String sDefault)
        {
            return _realProps.super_getProperty(sKey,sDefault);
        }
        
        public Enumeration propertyNames()
        {
            return _realProps.super_propertyNames();
        }
        
        public void list(PrintStream out)
        {
            _realProps.super_list(out);
        }
        
        public void list(PrintWriter out)
        {
            _realProps.super_list(out);
        }        
        
        public String toString()
        {
            return _realProps.toString();
        }
    }
    
    private PropertiesProxy         _ourPropsProxy          = null;
    private Properties              _chainedProps           = null;
    String                          _sLoadedFromFilepath    = null;
    private String                  _sDescr                 = null;
    private ICCLDebugLogging        _logDebug               = null;

    /**
     * Returns a plain Properties view of this object, created on first use.
     * See <em>PropertiesProxy</em> for details.
     */
    public Properties getProperties()
    {
        // Created on first use and reused afterwards, so every caller receives the same view.
        if (_ourPropsProxy == null)
            _ourPropsProxy = new PropertiesProxy(this);
        return _ourPropsProxy;
    }
    
    /**
    * Load CCLProperties from a filename specified as a string.
    */
    public void load(String sFilepath)
    {
        FileInputStream     fis     = null;
        
        try
        {
            // Every failure below, including a missing file, reaches the caller as a
            // CCLRuntimeException that names the path.
            CCLCheck.validString(sFilepath);
            File f = new File(sFilepath);
            if (!f.exists()) throw new CCLRuntimeException("file not found");
            // The path is recorded before the stream is opened, and list() and getPropDescr show
            // it.
            _sLoadedFromFilepath = sFilepath;
            fis = new FileInputStream(sFilepath);
            load(fis);
        }
        catch(Exception ex)
        {
            throw new CCLRuntimeException(ex, "loading from '" + CCLFileUtils.getNicePath(sFilepath) + "'");
        }
        finally
        {
            // The stream opened here is always closed, and an error while closing is ignored so it
            // cannot replace an earlier exception.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch(IOException ioex)
                {
                }
            }
        }
    }
    
    /**
    * Load CCLProperties from a filename specified as a string, and chain it to whatever CCLProperties
    * object was passed in.  If the file does not exist, then the passed CCLProperties is returned
    * (or a new empty one if null was passed).  If the file exists, a CCLProperties is loaded from it,
    * chained to the passed CCLProperties, and returned.
    * 
    * @param   oldProps        the old, passed in CCLProperties, may be null
    * @param   sFilepath       local filepath, cannot be null
    * @return                  either the old (or a new empty) properties, or a new CCLProperties
    *                          loaded from the file and chained to the old ones
    */
    public static CCLProperties loadAndChain(CCLProperties oldProps, String sFilepath)
    {
        CCLCheck.validString(sFilepath);
        
        CCLProperties propsNewHeadOfChain = oldProps;
        // A missing file is not an error here; the old chain is kept unchanged.
        if (CCLFileUtils.exists(sFilepath))
        {
            CCLProperties props  = new CCLProperties();
            props.load(sFilepath);
            props.chainToProperties(propsNewHeadOfChain);
            propsNewHeadOfChain = props;
        }
        // never return null
        if (propsNewHeadOfChain == null)
        {
            propsNewHeadOfChain = new CCLProperties();
        }
        
        return propsNewHeadOfChain;
    }
    
    /**
    * Similar do the other <em>loadAndChain</em> method, but reads from the inputstream.
    */
    public static CCLProperties loadAndChain(CCLProperties oldProps, InputStream is)
    {
        CCLCheck.nonNull(is);
        
        CCLProperties propsNewHeadOfChain = oldProps;
        try
        {
            // The stream is read but never closed here, so the caller keeps ownership of it. A new
            // head is always returned, even when oldProps is null.
            CCLProperties props  = new CCLProperties();

            props.load(is);

            props.chainToProperties(propsNewHeadOfChain);
            propsNewHeadOfChain = props;
        }
        catch(Exception ex)
        {
            throw new CCLRuntimeException(ex, "Loading properties from stream.");
        }        
        
        return propsNewHeadOfChain;
    }
    
    public String getLoadedFromFilepath()
    {
        return _sLoadedFromFilepath;
    }
    
    public void setDescription(String sDescr)
    {
        _sDescr = sDescr;
    }
    
    public String getDescription()
    {
        return _sDescr;
    }
    
    public void chainToProperties(Properties chainedProperties)
    {
        CCLProperties propsToChainTo = this;
        // Walks to the current tail, so each call appends below all existing links instead of
        // replacing the first. A plain java.util.Properties can only be the last link, because the
        // walk cannot look past it.
        while (propsToChainTo._chainedProps != null)
        {
            if (!(propsToChainTo._chainedProps instanceof CCLProperties))
                throw new CCLRuntimeException("Cannot chain to java.util.Properties object, only CCLProperties");
            propsToChainTo = (CCLProperties)propsToChainTo._chainedProps;
        }
        propsToChainTo._chainedProps = chainedProperties;
    }
    
    public String getProperty(String sKey, String sDefault)
    {
        String sRet = getProperty(sKey);
        // The default applies only when the key is missing along the whole chain. The default
        // itself is also expanded against this object, while a null default returns null.
        if (sRet == null && sDefault != null)
            sRet = CCLStringUtils.replace(sDefault, this, false);
        return sRet;
    }
    
    public String getProperty(String sKey)
    {
        // Local values take precedence over the chained properties, so a key set here shadows the
        // same key further down the chain.
        String sRet = super.getProperty(sKey);
        if (sRet == null && _chainedProps != null)
        {
            sRet = _chainedProps.getProperty(sKey);
        }
        // Expansion always uses this object as the lookup source, even for a value found in the
        // chained properties. References inside it therefore resolve from the head of the chain,
        // and a local value can override what a chained value refers to.
        if (sRet != null)
            sRet = CCLStringUtils.replace(sRet, this, false);
        return sRet;
    }
    
    public int getIntProperty(String sKey, int nDefault)
    throws NumberFormatException
    {
        int nRet = nDefault;
        
        String sValue = this.getProperty(sKey);
        if (sValue != null)
        {
            // The default is used only when the key is absent. A value that is present but not an
            // integer, such as "" or "12abc", throws NumberFormatException.
            nRet = Integer.parseInt(sValue);
        }
        
        return nRet;
    }
    
    public boolean getBoolProperty(String sKey, boolean bDefault)
    {
        boolean bRet = bDefault;
        
        String sValue = this.getProperty(sKey);
        if (sValue != null)
        {
            bRet = parseBoolean(sValue);
        }
        
        return bRet;
    }
    
    private boolean parseBoolean(String strValue)
    {
        // Matching ignores case. Any value other than the listed words, such as "maybe" or "",
        // reads as false rather than keeping the caller's default.
        if (strValue != null)
        {
            if (    (strValue.equalsIgnoreCase("1"))
                ||  (strValue.equalsIgnoreCase("true"))
                ||  (strValue.equalsIgnoreCase("t"))
                ||  (strValue.equalsIgnoreCase("yes"))
                ||  (strValue.equalsIgnoreCase("y"))
               )
            {
                return true;
            }
            
            if (    (strValue.equalsIgnoreCase("0"))
                ||  (strValue.equalsIgnoreCase("false"))
                ||  (strValue.equalsIgnoreCase("f"))
                ||  (strValue.equalsIgnoreCase("no"))
                ||  (strValue.equalsIgnoreCase("n"))
               )
            {
                return false;
            }
        }
        
        return false;
    }
    
    public String getIndexedProperty(String sKey, int nIndex)
    {
        String      sRet    = null;
        String      sInt    = Integer.toString(nIndex);
        // Builds the key as the name, a dot and the decimal index, so ("blocksize", 1) looks up
        // "blocksize.1". The lookup goes through getProperty, so it follows the chain and expands
        // the value.
        String      sFullKey= sKey + "." + sInt;
        
        sRet = getProperty(sFullKey);
        
        return sRet;
    }
    
    /**
     * Get an incrementally ascending-numbered group of properties (starting with 0), with
     * '.x' appended to the first part of the key, appended the values supplied in 'List'
     * that is returned. Example: "blocksize.0", "blocksize.1" ..., where the returned List
     * will contain each line value in order starting from having *.0 appended.
     */    
    public List getIndexedProperties(String sKey)
    {
        // Index 0 may be absent without ending the scan; after that the first missing index ends
        // it. With "k.0", "k.1" and "k.3" set, the result is the first two values only. With only
        // "k.1" and "k.2" set, index 0 is skipped and both values are returned.
        ArrayList   vRet    = new ArrayList();
        int         i       = 0;
        
        // This loop ends only at a missing index above 0, so a long run of indexed keys is read in
        // full with no upper limit.
        while (true)
        {
            String sValue = getIndexedProperty(sKey, i);
            if (sValue != null)
            {
                vRet.add(sValue);
            }
            else if (i > 0)
            {
                break;
            }
            ++i;
        }
        
        return vRet;
    }
    
    public List getIndexedProperties(String sKey, int nMaxIndex)
    {
        ArrayList   vRet    = new ArrayList();
        int         i       = 0;
        
        // Unlike the one-argument form, gaps are skipped rather than ending the scan, and
        // nMaxIndex is inclusive. With "k.0" and "k.2" set and nMaxIndex 2, both values are
        // returned. A negative nMaxIndex returns an empty list.
        for (i = 0; i <= nMaxIndex; i++)
        {
            String sValue = getIndexedProperty(sKey, i);
            if (sValue != null)
            {
                vRet.add(sValue);
            }
        }
        
        return vRet;
    }    
    
    /**
     * Returns key=value list right now as one string (can return big ones).
     */
    public String toString()
    {
        String  sRet    = null;

        // A copy of the own entries is printed, because the Properties text can walk entrySet(),
        // which is blocked here.
        sRet = copyOwnEntries().toString();
        
        return sRet;
    }
    
    public void list(PrintStream out)
    {
        Properties      propsCurrent    = this;
        // Each level of the chain is printed in turn, so a shadowed key appears once per level
        // that holds it. Values are expanded by each level's own getProperty.
        while (propsCurrent != null)
        {
            ArrayList vLines = getListLines(propsCurrent);
        
            Iterator    iterLines   = vLines.iterator();
            while (iterLines.hasNext())
            {
                String sLine = (String)iterLines.next();
                out.println(sLine);
            }
            
            if (propsCurrent instanceof CCLProperties)
            {
                CCLProperties p = (CCLProperties)propsCurrent;
                propsCurrent = p._chainedProps;
            }
            else
                propsCurrent = null;
        }
    }

    public void list(PrintWriter out)
    {
        Properties      propsCurrent    = this;
        while (propsCurrent != null)
        {
            ArrayList       vLines  = getListLines(propsCurrent);
            
            Iterator    iterLines   = vLines.iterator();
            while (iterLines.hasNext())
            {
                String sLine = (String)iterLines.next();
                out.println(sLine);
            }
            
            if (propsCurrent instanceof CCLProperties)
            {
                CCLProperties p = (CCLProperties)propsCurrent;
                propsCurrent = p._chainedProps;
            }
            else
                propsCurrent = null;
        }
    } 
    
    private static ArrayList getListLines(Properties props)
    {
        ArrayList   vLines  = new ArrayList();
        
        // setup some nice descriptive lines about the properties file
        //
        String  sDescr = getPropDescr(props);
        // A CCLProperties level always has a non-empty header, so this check only skips a header
        // that is blank.
        if (CCLCheck.isValidString(sDescr))
        {
            vLines.add(sDescr);
        }
        
        // then the rest of it, to the right a bit
        //
        String          sKey        = null;
        String          sValue      = null;
        Enumeration     enumKeys    = props.keys();
        while (enumKeys.hasMoreElements())
        {
            // Keys must be Strings. A key of any other type stored through put() fails here.
            sKey = (String)enumKeys.nextElement();
            sValue = props.getProperty(sKey);
            if (sValue != null)
            {
                // An entry prints as four spaces followed by key='value', for example "
                // dir='/tmp'".
                vLines.add("    " + sKey + "='" + sValue + "'");
            }
            else
            {
                vLines.add("    " + sKey + "=<null>");
            }            
        }        
        
        return vLines;
    }
    
    private static String getPropDescr(Properties props)
    {
        String      sRet = "";
        
        StringBuffer    sb  = new StringBuffer(1024);
        // A CCLProperties level prints as "CCLProperties: cfg (file: 'a.props')". The parentheses
        // appear only when both a description and a file are set. Any other Properties prints its
        // class name.
        if (props instanceof CCLProperties)
        {
            CCLProperties   cclprops    = (CCLProperties)props;
            sb.append("CCLProperties: ");
            if (cclprops._sDescr != null)
            {
                sb.append(cclprops._sDescr);
            }
            if (cclprops._sLoadedFromFilepath != null)
            {
                if (cclprops._sDescr != null)
                    sb.append(" (");
                sb.append("file: '");
                sb.append(cclprops._sLoadedFromFilepath);
                sb.append("'");
                if (cclprops._sDescr != null)
                    sb.append(")");
            }
        }
        else
        {
            sb.append(props.getClass().getName());
            sb.append(": ");
        }
        sRet = sb.toString();
        
        return sRet;
    }    
    
    public void setLoggers(ICCLServiceAuditLogging logService, ICCLDebugLogging logDebug)
    {
        _logDebug   = logDebug;
    }    
    
    //-----------------------------------------------------------------------
    // Below are overridden methods of Properties (some from Hashtable, 
    // some from Map, etc) so that we can allow for the chaining from 
    // more locally relevant CCLProperties to the more 'global' CCLProperties
    // objects.

    public int size()
    {
        int nRet = super.size();
        // With a chain, the count is the union of local and chained keys, so a shadowed key is
        // counted once. Locally {a,b} chained to {b,c} gives 3, not 4.
        if (_chainedProps != null)
        {
            Set keySet = this.keySet();
            nRet = keySet.size();
        }
        return nRet;
    }
    
    public boolean isEmpty()
    {
        boolean bRet = true;
        // Only the local table is checked first; the chain is consulted only when nothing is
        // stored here.
        if (!super.isEmpty())
        {
            bRet = false;
        }
        else if (_chainedProps != null)
        {
            bRet = _chainedProps.isEmpty();
        }
        return bRet;
    }
    
    public boolean containsKey(Object key)
    {
        boolean bRet = super.containsKey(key);
        if (!bRet && _chainedProps != null)
        {
            bRet = _chainedProps.containsKey(key);
        }
        return bRet;
    }
    
    public boolean containsValue(Object value)
    {
        boolean bRet = super.containsValue(value);
        if (!bRet && _chainedProps != null)
        {
            bRet = _chainedProps.containsValue(value);
        }
        return bRet;
    }
    
    public Object get(Object key)
    {
        Object objRet = super.get(key);
        if (objRet == null && _chainedProps != null)
        {
            objRet = _chainedProps.get(key);
        }
        return objRet;
    }
    
    /**
     * Writes always go to this object only, never to the chain.
     */
    public Object put(Object key, Object value)
    {
        // Not chained: loading stores every value through put(), and those
        // values belong to this object, not to the chained properties.
        return super.put(key,value);
    }
    
    public Object remove(Object key)
    {
        // The key is removed from this object and from every chained level below it. The returned
        // value is the local one when present, otherwise the one from the chain.
        Object objRet = super.remove(key);
        if (_chainedProps != null)
        {
            Object o = _chainedProps.remove(key);
            if (objRet == null)
                objRet = o;
        }
        return objRet;
    }
    
    public void putAll(Map map)
    {
        super.putAll(map);
    }
    
    public void clear()
    {
        super.clear();
        if (_chainedProps != null)
            _chainedProps.clear(); // also clears the chained properties
    }
    
    public Set keySet()
    {
        // Returns a new set holding the union of keys. Changing it does not change this object or
        // the chain.
        Set setRet = new HashSet();
        
        Set setKeys = super.keySet();
        setRet.addAll(setKeys);
        
        if (_chainedProps != null)
        {
            Set s = _chainedProps.keySet();
            setRet.addAll(s);
        }
        
        return setRet;
    }
    
    public Enumeration propertyNames()
    {
        throw new CCLNotImplementedException("propertyNames");
    }    
    
    public Collection values()
    {
        throw new CCLNotImplementedException("CCLProperties.values()");
    }
    
    public Set entrySet()
    {
        throw new CCLNotImplementedException("CCLProperties.entrySet()");
    }
    
    public boolean equals(Object obj)
    {
        throw new CCLNotImplementedException("CCLProperties.equals()");
    }
    
    public int hashCode()
    {
        return super.hashCode();
    }
    
    //-------------------- proxy target methods ------------------------------------------------
    
    private int super_size()
    {
        return super.size();
    }

    private boolean super_isEmpty()
    {
        return super.isEmpty();
    }
    
    private boolean super_containsKey(Object key)
    {
        return super.containsKey(key);
    }
    
    private boolean super_containsValue(Object value)
    {
        return super.containsValue(value);
    }
    
    private Object super_get(Object key)
    {
        return super.get(key);
    }
    
    private Object super_put(Object key, Object value)
    {
        return super.put(key, value);
    }

    private Object super_remove(Object key)
    {
        return super.remove(key);
    }
    
    private void super_putAll(Map map)
    {
        super.putAll(map);
    }

    private void super_clear()
    {
        super.clear();
    }

    private Set super_keySet()
    {
        return super.keySet();
    }
    
    private Collection super_values()
    {
        return super.values();
    }

    private Set super_entrySet()
    {
        return super.entrySet();
    }
    
    private boolean super_equals(Object obj)
    {
        return super.equals(obj);
    }

    private Object super_setProperty(String sKey, String sValue) 
    {
        return super.setProperty(sKey,sValue);
    }
    
    private String super_getProperty(String sKey)
    {
        return super.getProperty(sKey);
    }
    
    private String super_getProperty(String sKey, String sDefault)
    {
        // Properties.getProperty(key, default) would call the overriding getProperty(key) of this
        // class, which reads the chain and expands; the own value is read here instead.
        String  sValue  = super.getProperty(sKey);
        return (sValue == null) ? sDefault : sValue;
    }
    
    private Enumeration super_propertyNames()
    {
        return copyOwnEntries().propertyNames();
    }
    
    private void super_list(PrintStream out)
    {
        copyOwnEntries().list(out);
    }
    
    private void super_list(PrintWriter out)
    {
        copyOwnEntries().list(out);
    }
    
    /**
     * A plain Properties holding this object's own entries, read through keys() and get(), so
     * that Properties calls on it never reach the blocked entrySet() of this class.
     */
    private Properties copyOwnEntries()
    {
        Properties      props       = new Properties();
        Enumeration     enumKeys    = super.keys();
        while (enumKeys.hasMoreElements())
        {
            Object  key = enumKeys.nextElement();
            props.put(key, super.get(key));
        }
        return props;
    }
        
    /**
    * This will transform the String[] typically gotten in a main(), into a CCLProperties object.
    * A leading "-" is stripped from each key. If the next argument does not start with "-", it is
    * taken as the value of the key and skipped; otherwise the key gets the value "". So for example
    * the arguments "-verbose -dir /tmp" give:<br>
    * <pre>
    *      "verbose" => "",
    *      "dir"     => "/tmp"
    * </pre>
    */
    public static CCLProperties getCommandArgsAsProperties(String[] vArgs)
    {
        CCLProperties   props   = new CCLProperties();
        
        if  (
            ((vArgs != null) && (vArgs.length > 0))
            )
        {
            for (int i=0; i<vArgs.length; ++i)
            {
                String  sArg    = vArgs[i];
                // Only one leading dash is removed, so "--x" becomes the key "-x".
                if (sArg.startsWith("-"))
                    sArg = sArg.substring(1);
                
                String  sValue  = null;
                if ((i+1) < vArgs.length)
                {
                    sValue = vArgs[i+1];
                    // Any following argument that starts with "-" is taken as the next key, not as
                    // a value. So "-n -5" gives n="" and the key "5" with the value "".
                    if (sValue.startsWith("-"))
                    {
                        sValue = null;
                    }
                    else
                    {
                        ++i;
                    }
                }
                // A key with no value gets "" rather than null, because a Properties object cannot
                // store a null value.
                if (sValue == null)
                    sValue = "";
                // A repeated key keeps the value of its last occurrence.
                props.put(sArg, sValue);
            }
        }
        
        return props;
    }
}
