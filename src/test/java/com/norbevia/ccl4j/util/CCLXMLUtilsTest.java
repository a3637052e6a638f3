/*
 * Checks CCLXMLUtils' escaping of element text and attribute values in its String, StringBuffer
 * and Writer forms. It also covers building a dom4j document from a stream and parsing boolean
 * attribute strings. Failures are expected as CCLRuntimeException, whose root exception and stored
 * properties the tests inspect.
 */
package com.norbevia.ccl4j.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.ccl4j.exceptions.CCLNullArgumentException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.junit.Test;

public class CCLXMLUtilsTest
{
    @Test
    public void elementAndAttributeEncodings()
    {
        // One string holding all five XML special characters shows which of them each encoding
        // escapes.
        String s = "it's \"a<b>\" & c";

        // Element text escapes <, > and &, but leaves both kinds of quote alone.
        assertEquals("it's \"a&lt;b&gt;\" &amp; c", CCLXMLUtils.xmlEncode(s));
        // Attribute encoding escapes ', " and &, but leaves < and > alone.
        assertEquals("it&apos;s &quot;a<b>&quot; &amp; c", CCLXMLUtils.attributeEncode(s));
        assertEquals("\"x&amp;y\"", CCLXMLUtils.attributeEncode_addQuotes("x&y"));

        StringBuffer sb = new StringBuffer("pre:");
        // The buffer form appends to the buffer it is given and returns that same buffer.
        assertSame(sb, CCLXMLUtils.xmlEncode("<", sb));
        CCLXMLUtils.attributeEncode_addQuotes("'", sb);
        // Wrapping uses double quotes, and the apostrophe inside is still escaped.
        assertEquals("pre:&lt;\"&apos;\"", sb.toString());

        StringWriter sw = new StringWriter();
        CCLXMLUtils.xmlEncode("a&b", sw);
        CCLXMLUtils.attributeEncode("\"", sw);
        // Empty input still writes the two surrounding quotes.
        CCLXMLUtils.attributeEncode_addQuotes("", sw);
        assertEquals("a&amp;b&quot;\"\"", sw.toString());
        try
        {
            CCLXMLUtils.xmlEncode(null);
            fail();
        }
        catch (CCLRuntimeException ex)
        {
            // A null argument is reported as CCLRuntimeException with CCLNullArgumentException as
            // its root.
            assertTrue(ex.getRootException() instanceof CCLNullArgumentException);
        }
    }

    @Test
    public void buildDOMParsesGoodXMLAndReportsBadXML() throws Exception
    {
        Document doc = CCLXMLUtils.buildDOM(new ByteArrayInputStream("<a><b x='1'/></a>".getBytes("UTF-8")));
        assertEquals("1", doc.getRootElement().element("b").attributeValue("x"));
        try
        {
            // The unclosed <b> fails the parse; the root is dom4j's DocumentException, and the
            // parser's messages are stored under XML_ERROR_PROP.
            CCLXMLUtils.buildDOM(new ByteArrayInputStream("<a><b></a>".getBytes("UTF-8")));
            fail();
        }
        catch (CCLRuntimeException ex)
        {
            assertTrue(ex.getRootException() instanceof DocumentException);
            String sErrors = ex.getProperty(CCLXMLUtils.XML_ERROR_PROP).toString();
            // Each stored message is expected to start with its severity and line number.
            assertTrue(sErrors, sErrors.startsWith("Fatal Error at line number 1: "));
        }
        try
        {
            // This stream throws on its first read, so parsing fails before any XML has been seen.
            CCLXMLUtils.buildDOM(new InputStream()
            {
                public int read() throws IOException
                {
                    throw new IOException("disk gone");
                }
            });
            fail();
        }
        catch (CCLRuntimeException ex)
        {
            // The read failed before the parser reported anything, so no parse message was stored.
            assertEquals("", ex.getProperty(CCLXMLUtils.XML_ERROR_PROP).toString());
        }
    }

    @Test
    public void booleanAttributes() throws Exception
    {
        // Upper-case "ON" and mixed-case "No" are accepted, as are "0" and whatever
        // getBooleanString(true) returns.
        assertTrue(CCLXMLUtils.parseBooleanAttribute("ON"));
        assertTrue(CCLXMLUtils.parseBooleanAttribute(CCLXMLUtils.getBooleanString(true)));
        assertFalse(CCLXMLUtils.parseBooleanAttribute("0"));
        assertFalse(CCLXMLUtils.parseBooleanAttribute("No"));
        assertEquals("false", CCLXMLUtils.getBooleanString(false));
        try
        {
            // Words outside the recognised set throw the checked InvalidBooleanValueException.
            CCLXMLUtils.parseBooleanAttribute("maybe");
            fail();
        }
        catch (CCLXMLUtils.InvalidBooleanValueException ex)
        {
        }
    }
}
