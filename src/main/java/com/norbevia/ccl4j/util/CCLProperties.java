package com.norbevia.ccl4j.util;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.exceptions.CCLNotImplementedException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.logging.ICCLDebugLogging;
import com.norbevia.ccl4j.logging.ICCLLoggable;
import com.norbevia.ccl4j.logging.ICCLServiceAuditLogging;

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

/**
 * This class extends the functionality of the java.util.Properties class.
 * <p>
 * Features over java.util.Properties:<br>
 * * support for loading from a file and recording the associated filepath<br>
 * * support for chaining one CCLProperties object to another<br>
 * * support for indexed properties
 * <p>
 * Things this class does to its contained properties:<br>
 * * replaces all ${} in property values with the values of the specified replacement property
 * <p>
 * @see java.util.Properties
 *
 */


public class CCLProperties extends Properties implements ICCLLoggable
{
/**
 * a class used by CCLProperties to intercept calls that use the super-class implementation
 * of size()
 */
public static class PropertiesProxy extends Properties
{
    private CCLProperties _realProps = null;

    public PropertiesProxy(CCLProperties realProps)                     { _realProps = realProps; }

    /**
     * Callers of the proxy see only this object's own entries, never the chain; the outer class's
     * size() counts chained keys too.
     */
    public int size()                                                   { return _realProps.super_size(); }
    public boolean isEmpty()                                            { return _realProps.super_isEmpty(); }
    public boolean containsKey(Object key)                              { return _realProps.super_containsKey(key); }
    public boolean containsValue(Object value)                          { return _realProps.super_containsValue(value); }
    public Object get(Object key)                                       { return _realProps.super_get(key); }
    public Object put(Object key, Object value)                         { return _realProps.super_put(key, value); }
    public Object remove(Object key)                                    { return _realProps.super_remove(key); }
    public void putAll(Map map)                                         { _realProps.super_putAll(map); }
    public void clear()                                                 { _realProps.super_clear(); }
    public Set keySet()                                                 { return _realProps.super_keySet(); }
    public Collection values()                                          { return _realProps.super_values(); }
    public Set entrySet()                                               { return _realProps.super_entrySet(); }
    public boolean equals(Object obj)                                   { return _realProps.super_equals(obj); }
    /**
     * Unlike the others, this goes through the outer hashCode(), which in turn calls
     * super.hashCode(), so the result is the same.
     */
    public int hashCode()                                               { return _realProps.hashCode(); }

    // Properties methods overridden to be sure they call the proper super class methods

    public synchronized Object setProperty(String key, String value)    { return _realProps.super_setProperty(key, value); }
    /**
     * Loading through the proxy is refused; entries reach this object through CCLProperties.load()
     * or the Map methods.
     */
    public synchronized void load(InputStream inStream) throws IOException          { throw new CCLNotImplementedException("This properties object is loaded internally"); }
    public synchronized void store(OutputStream out, String header) throws IOException  { throw new CCLNotImplementedException("not implemented"); }
    public String getProperty(String key)                               { return _realProps.super_getProperty(key); }
    public String getProperty(String key, String defaultValue)          { return _realProps.super_getProperty(key, defaultValue); }
    public Enumeration propertyNames()                                  { return _realProps.super_propertyNames(); }
    public void list(PrintStream out)                                   { _realProps.super_list(out); }
    public void list(PrintWriter out)                                   { _realProps.super_list(out); }
    public String toString()                                            { return _realProps.toString(); }
}


    /**
     * Created on first use by getProperties() and then reused, so every caller gets the same
     * proxy.
     */
    private PropertiesProxy _ourPropsProxy = null;              // this proxies the Properties object
    /**
     * May be any Properties, but chainToProperties() throws if it must walk past a link that is
     * not a CCLProperties.
     */
    private Properties      _chainedProps = null;               // the properties that we can delegate to
    /**
     * Set by load(String) once the file is known to exist, before it is read, so it stays set even
     * if parsing then fails.
     */
    String                  _sLoadedFromFilepath = null;        // the file name if our properties were loaded from a file
    private String          _sDescr = null;                     // a description of the generation or purpose of these properties


    private ICCLDebugLogging _logDebug = null;

    public CCLProperties()
    {
        super();
    }

    /**
     * This returns a Properties object that is used to perform normal java.util.Properties
     * operations. This object is a proxy. As a result, it is not the same object as the instance
     * which implements this interface. This implements this interface also (the normal calls
     * act as they were called on this instance of CCLProperties).
     * @return a Properties object
     */
    public Properties getProperties()
    {
        // Without synchronization two threads can each build a proxy here, but both wrap this same
        // object, so either one works.
        if (_ourPropsProxy == null)
        {
            _ourPropsProxy = new PropertiesProxy(this);
        }

        return _ourPropsProxy;
    }

    public void load(String sFilepath)
    {
        FileInputStream fis = null;

        try {CCLCheck.validString(sFilepath);
            File f = new File(sFilepath);

            // Checked up front so a missing file fails with a short message; any exception is then
            // wrapped again below with the path.
            if (!f.exists()) throw new CCLRuntimeException("file not found");

            _sLoadedFromFilepath = sFilepath;

            fis = new FileInputStream(sFilepath);
            load(fis);
        }
        catch (Exception ex)
        {
            throw new CCLRuntimeException(ex, "loading from '"+CCLFileUtils.getNicePath(sFilepath)+"'");
        }
        finally {
            // A failure to close is dropped so that it never hides an exception from the load
            // itself.
            if (fis != null) { try {fis.close(); } catch (IOException ioex) {} }
        }
    }

    /**
     * Chain the file contents to the given properties, if the file exists. If the file does not
     * exist and no old properties are given, then a new CCLProperties() is returned.
     * <p>
     * Most typical use:<br>
     * props = CCLProperties.loadAndChain(props, filepath);
     * <p>
     * @param oldProps the old properties (typically given as props in example above)
     * @param sFilepath the filepath to load
     * @return CCLProperties the new head of the chain
     */
    public static CCLProperties loadAndChain(CCLProperties oldProps, String sFilepath)
    {
        CCLCheck.validString(sFilepath);

        // The old head stays the tail of the chain; the file loaded here sits in front of it, so
        // its keys take precedence.
        CCLProperties propsNewHeadOfChain = oldProps;

        // A missing file is not an error here: the old chain is returned unchanged.
        if (CCLFileUtils.exists(sFilepath))
        {
            CCLProperties props = new CCLProperties();
            props.load(sFilepath);
            props.chainToProperties(propsNewHeadOfChain);
            propsNewHeadOfChain = props;
        }

        // if those properties do not exist, return a properties object so the caller doesn't have to create empty properties object.
        if (propsNewHeadOfChain == null) propsNewHeadOfChain = new CCLProperties();

        return propsNewHeadOfChain;
    }

    /**
     * Loads properties from the given stream, whilst chaining to an existing set of properties,
     * if any.
     *
     * Most typical use:<br>
     * props = CCLProperties.loadAndChain(props, stream);
     * <p>
     * @param oldProps the old properties (typically given as props in example above)
     * @param is InputStream to load from
     * @return CCLProperties the new head of the chain
     */
    public static CCLProperties loadAndChain(CCLProperties oldProps, InputStream is)
    {
        CCLCheck.nonNull(is);
        // If loading throws, the exception is wrapped and rethrown, so this fallback value is
        // never returned.
        CCLProperties propsNewHeadOfChain = oldProps; // unless something below fails.
        
        try {
            CCLProperties props = new CCLProperties();
            props.load(is);
            props.chainToProperties(propsNewHeadOfChain);
            propsNewHeadOfChain = props;
        }
        catch (Exception ex)
        {
            throw new CCLRuntimeException(ex, "Loading properties from stream." );
        }
        
        return propsNewHeadOfChain;
    }
    /**
     * get the filepath these properties were loaded from
     * @return String the file path from load(String) or null otherwise
     */
    public String getLoadedFromFilepath()                   { return _sLoadedFromFilepath; }

    /**
     * @param s a description of the origin of these properties
     */
    public void setDescription(String s)                    { _sDescr = s; }

    /**
     * @return the description of these properties - set with setDescription()
     */
    public String getDescription()                          { return _sDescr; }

    /**
     * add these properties to the end of the chain
     * @param chainedProperties
     */
    public void chainToProperties(Properties chainedProperties)
    {
        // Walks to the last link and appends there, so chaining A to B and then A to C gives A, B,
        // C, not A, C.
        CCLProperties propsToChainTo = this;
        while (propsToChainTo._chainedProps != null)
        {
            if (propsToChainTo._chainedProps instanceof CCLProperties)
                propsToChainTo = (CCLProperties) propsToChainTo._chainedProps;
            else
                throw new CCLRuntimeException("Cannot chain to java.util.Properties object, only CCLProperties");
        }

        // Passing null cuts off nothing, because the walk has already stopped at a link whose
        // chain is null.
        propsToChainTo._chainedProps = chainedProperties;
    }

    /**
     * get the value for the given key from the properties
     * @return the value of sKey if not null, otherwise sDefault
     */

    public String getProperty(String sKey, String sDefault)
    {
        String sRet = this.getProperty(sKey);

        // The default is run through ${} substitution with this chain, just like a stored value.
        if (sRet == null && sDefault != null)
        {
            sRet = CCLStringUtils.replace(sDefault, this, false);
        }

        return sRet;
    }

    /**
     * Get a named property as if the current property set represents all the properties
     * in the current chain. (For example, a can contain properties a and b. But the head of this
     * chain has only property c.  c will read a, and b when resolving ${}.
     * @param sKey the key to lookup
     * @return the value associated with the key or null
     */

    public String getProperty(String sKey)
    {
        // Local entries win; the chain is asked only when this object has no value for the key.
        String sRet = super.getProperty(sKey);

        if (sRet == null && _chainedProps != null)
        {
            sRet = _chainedProps.getProperty(sKey);
        }

        if (sRet != null)
        {
            // Substitution runs against the whole chain starting at this head, so a chained value
            // can refer to a key that only the head defines.
            sRet = CCLStringUtils.replace(sRet, this, false);
        }

        return sRet;
    }


    /**
     * get property, or default value if it doesn't exist
     * @return the property
     * @exception NumberFormatException thrown if the property exists, but cannot be parsed
     */
    public int getIntProperty(String sKey, int nDefault) throws NumberFormatException
    {
        int nRet = nDefault;

        // An empty or malformed value throws NumberFormatException instead of falling back to the
        // default.
        String sValue = getProperty(sKey);

        if (sValue != null)
            nRet = Integer.parseInt(sValue);

        return nRet;
    }

    public boolean getBoolProperty(String sKey, boolean bDefault)
    {
        boolean bRet = bDefault;

        String sValue = getProperty(sKey);

        // A value that is present but not recognised gives false, not bDefault.
        if (sValue != null)
            bRet = parseBoolean(sValue);

        return bRet;
    }

    private boolean parseBoolean(String strValue)
    {
        if (strValue != null)
        {
            // Case is ignored, so "TRUE", "Yes" and "Y" all count as true; whitespace is not
            // trimmed.
            if (strValue.equalsIgnoreCase("1")    ||
                strValue.equalsIgnoreCase("true") ||
                strValue.equalsIgnoreCase("t")    ||
                strValue.equalsIgnoreCase("yes")  ||
                strValue.equalsIgnoreCase("y"))
            {
                return true;
            }
            else if (strValue.equalsIgnoreCase("0")     ||
                strValue.equalsIgnoreCase("false")  ||
                strValue.equalsIgnoreCase("f")      ||
                strValue.equalsIgnoreCase("no")     ||
                strValue.equalsIgnoreCase("n"))
            {
                return false;
            }
        }

        // Every string that matches neither list also ends up here, so only the true list matters
        // to the result.
        return false;
    }

    /**
     * get the value for a indexed property (e.g. name.2)
     * @param sKey the property name not including the .N
     * @param nIndex the index to get
     * @return the index'ed property or null
     */
    public String getIndexedProperty(String sKey, int nIndex)
    {
        String sRet = null;

        // create the indexed property name
        String sInt = Integer.toString(nIndex);
        // Example: key "name" and index 2 look up "name.2"; a negative index gives "name.-1".
        String sFullKey = sKey + "." + sInt;

        // get the property value
        sRet = getProperty(sFullKey);

        return sRet;
    }

    /**
     * get a list of indexed properties (e.g. name.0, name.1, etc.)
     * If name.0 does not exist, the list starts at name.1.
     * You will get a list of the values up until one after name.0
     * is missing in the properties (i.e. name.5 doesn't exist - given name.0,
     * name.1, etc.
     * @param sKey the base name of the property name not including the .N
     * @return a List of all the indexed values of the property
     */
    public List getIndexedProperties(String sKey)
    {
        ArrayList vRet = new ArrayList();
        int i = 0;

        // The scan ends at the first gap after index 0. With name.0, name.1 and name.3 set, only
        // name.0 and name.1 are returned.
        while(true)
        {
            // get the property value
            String sValue = getIndexedProperty(sKey, i);
            if (sValue != null)
            {
                vRet.add(sValue);
            }
            else
            {
                // A missing index 0 is skipped so that lists starting at 1 still work; if name.1
                // is also missing, the list is empty.
                if (i > 0)
                {
                    break;
                }
            }

            i++;
        }

        return vRet;
    }

    /**
     * get all the indexed property values, from 0 to nMaxIndex. If an index does not exist, no value
     * is added to the List
     * @param sKey the base name of the property name not including the .N
     * @param nMaxIndex the maximum index number to return
     * @return a List of all the indexed values of the property
     */
    public List getIndexedProperties(String sKey, int nMaxIndex)
    {
        ArrayList vRet = new ArrayList();

        // Gaps are skipped, not ended on; a negative nMaxIndex returns an empty list.
        for(int i=0; i <= nMaxIndex; i++)
        {
            // get the property value
            String sValue = getIndexedProperty(sKey, i);
            if (sValue != null)
            {
                vRet.add(sValue);
            }
        }

        return vRet;
    }

    /**
     * print out all the properties to a string
     */
    public String toString()
    {
        String sRet = null;

        // Only this object's own entries are shown; chained properties are left out. A copy is
        // printed, because the Properties text can walk entrySet(), which is blocked here.
        sRet = copyOwnEntries().toString();

        return sRet;
    }

    /**
     * print out all the properties to the given print stream
     */
    public void list(PrintStream out)
    {
        // Each link prints its own description line and then its own entries, so a key that is
        // overridden appears once per link.
        Properties propsCurrent = this;
        while (propsCurrent != null)
        {
            ArrayList vLines = getListLines(propsCurrent);
            Iterator iterLines = vLines.iterator();
            while(iterLines.hasNext())
            {
                String sLine = (String) iterLines.next();
                out.println(sLine);
            }

            if (propsCurrent instanceof CCLProperties)
            {
                CCLProperties p = (CCLProperties) propsCurrent;
                // Stops after the first link that is not a CCLProperties, even if that link is
                // part of a longer chain.
                propsCurrent = p._chainedProps;
            }
            else
            {
                propsCurrent = null;
            }
        }
    }

    /**
     * print out all the properties to the given print writer
     */
    public void list(PrintWriter out)
    {
        Properties propsCurrent = this;
        while (propsCurrent != null)
        {
            ArrayList vLines = getListLines(propsCurrent);
            Iterator iterLines = vLines.iterator();
            while(iterLines.hasNext())
            {
                String sLine = (String) iterLines.next();
                out.println(sLine);
            }

            if (propsCurrent instanceof CCLProperties)
            {
                CCLProperties p = (CCLProperties) propsCurrent;
                propsCurrent = p._chainedProps;
            }
            else
            {
                propsCurrent = null;
            }
        }
    }

    private static ArrayList getListLines(Properties props)
    {
        ArrayList vLines = new ArrayList();

        String sDescr = getPropDescr(props);
        if (CCLCheck.isValidString(sDescr))
        {
            vLines.add(sDescr);
        }

        // Keys are cast to String, so a non-String key put through the Map methods throws
        // ClassCastException here.
        for (Enumeration enumKeys = props.keys() ; enumKeys.hasMoreElements() ;)
        {
            String sKey = (String)enumKeys.nextElement();
            // For a CCLProperties link this call resolves through the rest of the chain and
            // applies ${} substitution, so the value can differ from the raw entry.
            String sValue = props.getProperty(sKey);
            if (sValue != null)
            {
                vLines.add("    " + sKey + "='"+sValue+"'");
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
        String sRet = "";
        StringBuffer sb = new StringBuffer(1024);

        if (props instanceof CCLProperties)
        {
            CCLProperties cclprops = (CCLProperties) props;
            sb.append("CCLProperties: ");

            if (cclprops._sDescr != null)
            {
                sb.append(cclprops._sDescr);
            }

            if (cclprops._sLoadedFromFilepath != null)
            {
                // With both set, the result reads "desc (file: 'path')"; with only a path, the
                // parentheses are left out.
                if (cclprops._sDescr != null)
                {
                    sb.append(" (");
                }
                sb.append("file: '");
                sb.append(cclprops._sLoadedFromFilepath);
                sb.append("'");

                if (cclprops._sDescr != null)
                {
                    sb.append(")");
                }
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

    /* (non-Javadoc)
     * @see com.norbevia.ccl4j.logging.ICCLLoggable#setLoggers(com.norbevia.ccl4j.logging.ICCLServiceAuditLogging, com.norbevia.ccl4j.logging.ICCLDebugLogging)
     */
    public void setLoggers(ICCLServiceAuditLogging logService, ICCLDebugLogging logDebug)
    {
        // Only the debug logger is kept; the audit logger is ignored.
        _logDebug = logDebug;
    }

    //+++++++++++++++++++++++++++++++++++++++++++++
    // Map interface
    //+++++++++++++++++++++++++++++++++++++++++++++

    public int size()
    {
        int nRet = super.size();

        if (_chainedProps != null)
        {
            // With a chain, the count is of distinct keys in the merged set, so a key overridden
            // at the head is counted once.
            Set keySet = this.keySet();
            nRet = keySet.size();
        }

        return nRet;
    }

    public boolean isEmpty()
    {
        boolean bRet = true;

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

    public boolean containsValue(Object obj)
    {
        boolean bRet = super.containsValue(obj);

        if (!bRet && _chainedProps != null)
        {
            bRet = _chainedProps.containsValue(obj);
        }

        return bRet;
    }

    public Object get(Object key)
    {
        Object objRet = super.get(key);

        // A local entry hides the chained one; chained values come back raw, without ${}
        // substitution.
        if (objRet == null && _chainedProps != null)
        {
            objRet = _chainedProps.get(key);
        }

        return objRet;
    }

    /**
     * Writes always go to this link only; the chain is never changed by put or putAll.
     */
    public Object put(Object key, Object value)
    {
        return super.put(key, value);
    }

    public Object remove(Object key)
    {
        Object objRet = super.remove(key);

        // Unlike put, remove also deletes the key from the chain, so a chained default is gone
        // too, not just revealed.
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
        // Clears every link down the chain, not only this object.
        super.clear();

        if (_chainedProps != null)
        {
            _chainedProps.clear();
        }
    }

    public Set keySet()
    {
        // Returns a new snapshot: changes to the returned set do not touch the properties.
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

    /**
     * Enumeration is blocked, so code that walks keys must use keySet().
     */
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

    /**
     * Because equals throws, this object cannot be compared, and hashCode no longer agrees with
     * equals.
     */
    public boolean equals(Object obj)
    {
        throw new CCLNotImplementedException("CCLProperties.equals()");
    }

    /**
     * These private helpers exist so the proxy can reach the Properties behaviour of this object,
     * skipping the chain-aware overrides.
     */
    public int hashCode()                                               { return super.hashCode(); }

    // +++++++++++++++++++++
    // Inner-class methods
    // +++++++++++++++++++++

    private int super_size()                                            { return super.size(); }
    private boolean super_isEmpty()                                     { return super.isEmpty(); }
    private boolean super_containsKey(Object key)                       { return super.containsKey(key); }
    private boolean super_containsValue(Object value)                   { return super.containsValue(value); }
    private Object super_get(Object key)                                { return super.get(key); }
    private Object super_put(Object key, Object value)                  { return super.put(key, value); }
    private Object super_remove(Object key)                             { return super.remove(key); }
    private void   super_putAll(Map map)                                { super.putAll(map); }
    private void   super_clear()                                        { super.clear(); }
    private Set    super_keySet()                                       { return super.keySet(); }
    private Collection super_values()                                   { return super.values(); }
    private Set    super_entrySet()                                     { return super.entrySet(); }
    private boolean super_equals(Object obj)                            { return super.equals(obj); }

    private Object super_setProperty(String s1, String s2)              { return super.setProperty(s1, s2); }
    private String super_getProperty(String key)                        { return super.getProperty(key); }
    // Properties.getProperty(key, default) would call the overriding getProperty(key) of this
    // class, which reads the chain and expands; the own value is read here instead.
    private String super_getProperty(String key, String defaultValue)   { String sValue = super.getProperty(key); return (sValue == null) ? defaultValue : sValue; }
    private Enumeration super_propertyNames()                           { return copyOwnEntries().propertyNames(); }
    private void super_list(PrintStream out)                            { copyOwnEntries().list(out); }
    private void super_list(PrintWriter out)                            { copyOwnEntries().list(out); }

    /**
     * A plain Properties holding this object's own entries, read through keys() and get(), so
     * that Properties calls on it never reach the blocked entrySet() of this class.
     */
    private Properties copyOwnEntries()
    {
        Properties props = new Properties();
        for (Enumeration enumKeys = super.keys(); enumKeys.hasMoreElements();)
        {
            Object key = enumKeys.nextElement();
            props.put(key, super.get(key));
        }
        return props;
    }

    /**
     * processes vArgs, treating them as a -key value pair. That is, any argument
     * that begins with a minus will be converted to a property name with the property
     * value being the next argument in the list if one exists and doesn't start with
     * a minus.
     * <p>
     * For example: "java main -help -prop1 val1 -prop2 val2"<br>
     * <p>
     * will yield 3 properties: help, prop1, prop2 with values "", "val1", and "val2".
     * <p>
     * "java main -help"<br>
     * <p>
     * will yield 1 property: help with an empty value.<br>
     * <p>
     * "java main alphadata foodata"<br>
     * <p>
     * will yield 1 property: alphadata with the value foodata. Note that plain
     * tokens are treated as property names too, and take the following token as value.
     * <p>
     * "java main -help -a b -c -d e"<br>
     * <p>
     * will yield four properties: help (with an empty value), a (value b), c (empty value),
     * d (value 'e').<br>
     * <p>
     */
    public static CCLProperties getCommandArgsAsProperties(String [] vArgs)
    {
        CCLProperties props = new CCLProperties();

        if (vArgs != null && vArgs.length > 0)
        {
            for(int i=0; i < vArgs.length; i++)
            {
                String sArg = vArgs[i];
                // Only one leading minus is removed, so "--x" becomes the key "-x".
                if (sArg.startsWith("-"))
                {
                    sArg = sArg.substring(1);
                }

                String sValue = null;
                if (i+1 < vArgs.length)
                {
                    sValue = vArgs[i+1];
                
                    // A following token that starts with a minus is treated as the next key;
                    // negative numbers therefore cannot be given as values.
                    if (sValue.startsWith("-"))
                    {
                        sValue = null;
                    }
                    else
                    {
                        // Skips the token just used as a value so it is not read again as a key.
                        i++;
                    }
                }

                if (sValue == null)
                {
                    sValue = "";
                }

                // A repeated key keeps the last value given.
                props.put(sArg, sValue);
            }
        }

        return props;
    }

}
