/*
 * Each chained-properties case reaches the class under test through reflection, by method name and
 * exact parameter types, so the same cases can run against any class with these public calls.
 * chained() links a head loaded from text to a tail. The tests then check which link wins a
 * lookup, how ${...} variables expand over the whole chain, typed and indexed getters,
 * command-line parsing, map calls that reach the chain, the raw proxy view and the listing of each
 * link.
 */
package com.norbevia.ccl4j.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.ccl4j.Fixtures;
import com.norbevia.ccl4j.exceptions.CCLNotImplementedException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The chained-properties cases, run against the CCLProperties class of each package: a subclass
 * names the class, and its own calls are reached by name.
 */
public abstract class CCLPropertiesContract
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Must be a Properties subclass with a public no-argument constructor, since instances are
     * made by newInstance and cast to Properties.
     */
    private final Class _clsProperties;

    protected CCLPropertiesContract(Class clsProperties)
    {
        _clsProperties = clsProperties;
    }

    /**
     * Calls the named method of the class under test, a static one when objTarget is null, and
     * throws what it throws.
     */
    private Object call(Object objTarget, String sMethod, Class[] vTypes, Object[] vArgs) throws Exception
    {
        try
        {
            // getMethod finds only public methods whose parameter types match exactly; a missing
            // method makes the test fail with NoSuchMethodException.
            return _clsProperties.getMethod(sMethod, vTypes).invoke(objTarget, vArgs);
        }
        catch (InvocationTargetException ex)
        {
            // Unwraps the reflective wrapper so tests can catch the real types, such as
            // NumberFormatException or CCLRuntimeException.
            throw (Exception) ex.getCause();
        }
    }

    private Properties newProperties() throws Exception
    {
        return (Properties) _clsProperties.newInstance();
    }

    private Properties loadAndChain(Properties propsOld, String sFilepath) throws Exception
    {
        // loadAndChain is static, so the target is null. Its first parameter type is the class
        // under test itself.
        return (Properties) call(null, "loadAndChain", new Class[] {_clsProperties, String.class},
            new Object[] {propsOld, sFilepath});
    }

    private void chainToProperties(Properties props, Properties propsChained) throws Exception
    {
        // Declared with a plain Properties parameter, which lets the list test link an ordinary
        // Properties.
        call(props, "chainToProperties", new Class[] {Properties.class}, new Object[] {propsChained});
    }

    /**
     * A negative nMaxIndex calls the form without a maximum.
     */
    private List getIndexedProperties(Properties props, String sKey, int nMaxIndex) throws Exception
    {
        if (nMaxIndex < 0)
        {
            return (List) call(props, "getIndexedProperties", new Class[] {String.class}, new Object[] {sKey});
        }
        // invoke takes Objects, so the index is boxed here and unboxed by reflection for the int
        // parameter.
        return (List) call(props, "getIndexedProperties", new Class[] {String.class, int.class},
            new Object[] {sKey, Integer.valueOf(nMaxIndex)});
    }

    private int getIntProperty(Properties props, String sKey, int nDefault) throws Exception
    {
        return ((Integer) call(props, "getIntProperty", new Class[] {String.class, int.class},
            new Object[] {sKey, Integer.valueOf(nDefault)})).intValue();
    }

    private boolean getBoolProperty(Properties props, String sKey, boolean bDefault) throws Exception
    {
        return ((Boolean) call(props, "getBoolProperty", new Class[] {String.class, boolean.class},
            new Object[] {sKey, Boolean.valueOf(bDefault)})).booleanValue();
    }

    private Properties getCommandArgsAsProperties(String[] vArgs) throws Exception
    {
        return (Properties) call(null, "getCommandArgsAsProperties", new Class[] {String[].class}, new Object[] {vArgs});
    }

    private Properties getProperties(Properties props) throws Exception
    {
        return (Properties) call(props, "getProperties", new Class[0], new Object[0]);
    }

    private void setDescription(Properties props, String sDescr) throws Exception
    {
        call(props, "setDescription", new Class[] {String.class}, new Object[] {sDescr});
    }

    /**
     * Properties.load(InputStream) reads ISO-8859-1, so the text is encoded that way. The head is
     * linked to the tail and returned.
     */
    private Properties chained(String sHead, String sTail) throws Exception
    {
        Properties propsTail = newProperties();
        propsTail.load(new ByteArrayInputStream(sTail.getBytes("ISO-8859-1")));
        Properties props = newProperties();
        props.load(new ByteArrayInputStream(sHead.getBytes("ISO-8859-1")));
        chainToProperties(props, propsTail);
        return props;
    }

    @Test
    public void loadedFilesAreReadHeadFirstThenAlongTheChainExpanded() throws Exception
    {
        // c in base refers to d, which only the over file defines.
        File fBase = Fixtures.write(new File(_tmp.getRoot(), "base.properties"), "a=base\nb=B\nc=${d}/${b}\n");
        File fOver = Fixtures.write(new File(_tmp.getRoot(), "over.properties"), "a=over\nd=D\n");

        // The inner call loads base alone. The outer call loads over and chains it in front of
        // base, so over becomes the head.
        Properties props = loadAndChain(loadAndChain(null, fBase.getPath()), fOver.getPath());

        assertEquals("over", props.getProperty("a"));
        // c comes from base, yet ${d} expands from the head, so expansion looks up the whole chain
        // from the head.
        assertEquals("D/B", props.getProperty("c"));
        // Even the default passed to getProperty is expanded: ${b}! becomes B!.
        assertEquals("B!", props.getProperty("x", "${b}!"));
        // A missing file returns the old chain unchanged; with a null old chain it gives an empty
        // one.
        assertSame(props, loadAndChain(props, new File(_tmp.getRoot(), "none").getPath()));
        assertEquals(0, loadAndChain(null, new File(_tmp.getRoot(), "none").getPath()).size());
    }

    @Test
    public void indexedIntAndBooleanProperties() throws Exception
    {
        // The head holds k.0, k.3, n, bad, yes and odd; the tail holds k.1, j.1 and j.2.
        Properties props = chained("k.0=v0\nk.3=v3\nn=12\nbad=x\nyes=Y\nodd=maybe\n", "k.1=v1\nj.1=w1\nj.2=w2\n");

        // Without a maximum the walk stops at the first gap: k.0 and k.1 are found across the
        // chain, k.2 is missing, so k.3 is never reached.
        assertEquals(Arrays.asList(new String[] {"v0", "v1"}), getIndexedProperties(props, "k", -1));
        // With a maximum of 3, gaps up to and including index 3 are skipped.
        assertEquals(Arrays.asList(new String[] {"v0", "v1", "v3"}), getIndexedProperties(props, "k", 3));
        // A missing index 0 does not end the walk, so j starting at 1 still yields w1 and w2.
        assertEquals(Arrays.asList(new String[] {"w1", "w2"}), getIndexedProperties(props, "j", -1));
        assertEquals(12, getIntProperty(props, "n", 5));
        assertEquals(5, getIntProperty(props, "none", 5));
        try
        {
            getIntProperty(props, "bad", 5);
            fail();
        }
        catch (NumberFormatException ex)
        {
        }
        // "Y" reads as true. An unrecognized "maybe" reads as false even with a true default, so
        // the default applies only to an absent key.
        assertTrue(getBoolProperty(props, "yes", false));
        assertFalse(getBoolProperty(props, "odd", true));
        assertTrue(getBoolProperty(props, "none", true));
    }

    @Test
    public void commandArgumentsBecomeKeysWithTheFollowingValue() throws Exception
    {
        // "-help" is followed by another dash argument and gets "". "-a" takes "b". The bare "c"
        // still becomes a key and takes "d". The final "-e" gets "". That makes four keys.
        Properties props = getCommandArgsAsProperties(new String[] {"-help", "-a", "b", "c", "d", "-e"});

        assertEquals(4, props.size());
        assertEquals("", props.getProperty("help"));
        assertEquals("b", props.getProperty("a"));
        assertEquals("d", props.getProperty("c"));
        assertEquals("", props.getProperty("e"));
    }

    @Test
    public void mapCallsSeeTheChainAndRemoveAndClearReachIt() throws Exception
    {
        Properties props = chained("a=1\n", "a=2\nb=3\n");

        // Size counts distinct keys across the chain, so a, present in both links, counts once.
        assertEquals(2, props.size());
        assertEquals(new HashSet(Arrays.asList(new String[] {"a", "b"})), props.keySet());
        assertEquals("3", props.get("b"));
        assertTrue(props.containsKey("b") && props.containsValue("3"));
        props.put("c", "4");
        // remove returns the head's value, and afterwards get finds no tail value either, so the
        // removal reaches every link.
        assertEquals("1", props.remove("a"));
        assertNull(props.get("a"));
        // clear empties the whole chain, including b, which only the tail held.
        props.clear();
        assertTrue(props.isEmpty());
        assertNull(props.getProperty("b"));
    }

    @Test
    public void theProxySeesOnlyItsOwnEntries() throws Exception
    {
        Properties props = chained("a=${b}\n", "b=3\n");
        // getProperties returns a proxy over the head's own entries, the same object on each call.
        Properties proxy = getProperties(props);

        assertSame(proxy, getProperties(props));
        // The proxy holds only the head's raw entry: no tail key, and no expansion of ${b}.
        assertEquals(1, proxy.size());
        assertEquals("${b}", proxy.getProperty("a"));
        assertNull(proxy.getProperty("b"));
        assertEquals("${b}", proxy.getProperty("a", "none"));
        assertEquals("none", proxy.getProperty("b", "none"));
        assertEquals(Arrays.asList(new String[] {"a"}), Collections.list(proxy.propertyNames()));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        proxy.list(new PrintStream(baos, true));
        String sNL = System.getProperty("line.separator");
        // The proxy's list uses the standard Properties header and shows the entry unexpanded.
        assertEquals("-- listing properties --" + sNL + "a=${b}" + sNL, baos.toString());
        assertEquals("{a=${b}}", proxy.toString());
        // toString of the chain matches the proxy's, so it too shows only the head's raw entries.
        assertEquals(props.toString(), proxy.toString());
        proxy.setProperty("z", "${b}");
        // A value set through the proxy lands in the head and is expanded when read through the
        // chain.
        assertEquals("3", props.getProperty("z"));
        try
        {
            // Loading through the proxy is expected to throw CCLNotImplementedException.
            proxy.load(new ByteArrayInputStream(new byte[0]));
            fail();
        }
        catch (CCLNotImplementedException ex)
        {
        }
    }

    @Test
    public void listShowsEachLinkAndOnlyPropertiesLinksCanBeWalkedPast() throws Exception
    {
        Properties props = chained("a=${b}\n", "b=3\n");
        setDescription(props, "head");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        props.list(new PrintStream(baos, true));

        String sNL = System.getProperty("line.separator");
        // Each link prints a header with its description, then its entries quoted, expanded and
        // indented by four spaces. The tail has no description, so its header ends empty.
        assertEquals("CCLProperties: head" + sNL + "    a='3'" + sNL + "CCLProperties: " + sNL + "    b='3'" + sNL,
            baos.toString());
        // A plain Properties can be linked. After that, linking another instance of the class
        // under test is expected to throw, because the walk to the chain's end cannot go past the
        // plain link.
        chainToProperties(props, new Properties());
        try
        {
            chainToProperties(props, newProperties());
            fail();
        }
        catch (CCLRuntimeException ex)
        {
        }
    }
}
