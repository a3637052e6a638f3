/*
 * Pins the exact XML that the XML pretty printer writes. Each value becomes an item element with
 * name and type attributes; collections, maps and arrays become nested items, and null becomes
 * is_null='true'. Output goes straight to the Writer with no declaration, whitespace or root
 * element, so consecutive print calls simply concatenate.
 */
package com.norbevia.ccl4j_alpha.prettyprint;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class CCLPrettyPrinterTest
{
    @Test
    public void nestedValuesBecomeNestedItems()
    {
        StringWriter sw = new StringWriter();
        ICCLPrettyPrinter pp = CCLPrettyPrinter.getXMLPrettyPrinter(sw);
        // LinkedHashMap keeps insertion order, which the expected string relies on.
        Map m = new LinkedHashMap();
        m.put("list", new ArrayList(Arrays.asList(new Object[] {"x", null})));
        m.put(Integer.valueOf(2), new String[] {"y"});

        pp.print("root", m);

        // Map entries are numbered from 0 as map_entry items with key and value children. List
        // elements are named by index, object-array elements item_N, and the type is the simple
        // class name, with [] for arrays.
        assertEquals("<item name='root' type='LinkedHashMap'>"
            + "<item name='0' type='map_entry'><item name='key' type='String'>list</item>"
            + "<item name='value' type='ArrayList'><item name='0' type='String'>x</item>"
            + "<item name='1' is_null='true'></item></item></item>"
            + "<item name='1' type='map_entry'><item name='key' type='Integer'>2</item>"
            + "<item name='value' type='String[]'><item name='item_0' type='String'>y</item></item></item>"
            + "</item>", sw.toString());
    }

    @Test
    public void primitivesNullsAndSelfPrintingObjects()
    {
        StringWriter sw = new StringWriter();
        ICCLPrettyPrinter pp = CCLPrettyPrinter.getXMLPrettyPrinter(sw);

        // The primitive overloads write the primitive type name rather than the wrapper's name.
        pp.print("n", 5);
        pp.print("b", true);
        pp.print("d", 1.5);
        // The cast selects the Object overload for null.
        pp.print("none", (Object) null);
        // An ICCLPrettyPrinting value writes itself; in startItem and endItem the first argument
        // becomes the type and the second the name.
        pp.print("self", new ICCLPrettyPrinting()
        {
            public void prettyPrintTo(ICCLPrettyPrinter ppTo)
            {
                ppTo.startItem("Point", "self");
                ppTo.print("x", 3L);
                ppTo.endItem("Point", "self");
            }
        });

        assertEquals("<item name='n' type='int'>5</item><item name='b' type='boolean'>true</item>"
            + "<item name='d' type='double'>1.5</item><item name='none' is_null='true'></item>"
            + "<item name='self' type='Point'><item name='x' type='long'>3</item></item>", sw.toString());
    }

    @Test
    public void primitiveArraysAndMarkupInNamesAndValuesKeepTheXMLWellFormed()
    {
        StringWriter sw = new StringWriter();
        ICCLPrettyPrinter pp = CCLPrettyPrinter.getXMLPrettyPrinter(sw);

        pp.print("nums", new int[] {1, 2});
        pp.print("it's <a&b>", "x < y & z");
        pp.startItem("\"q\"", "t");
        pp.endItem("\"q\"", "t");

        // A primitive array's type is its JVM class name "[I", and its elements print boxed as
        // Integer. Name attributes escape ', & and <, but not >. Because startItem's first
        // argument is the type, the quotes land there, escaped.
        assertEquals("<item name='nums' type='[I'><item name='item_0' type='Integer'>1</item>"
            + "<item name='item_1' type='Integer'>2</item></item>"
            + "<item name='it&apos;s &lt;a&amp;b>' type='String'>x &lt; y &amp; z</item>"
            + "<item name='t' type='&quot;q&quot;'></item>", sw.toString());
    }
}
