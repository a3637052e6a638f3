/*
 * Checks how CCL exceptions turn message codes into text through a resource loaded from the demo
 * message file: parameter substitution, the order of chained causes joined by WHILE lines,
 * unwrapping of reflection wrappers, plain text against coded messages, the problem flags and
 * properties, and stack-trace printing with and without a resource. The English resource is loaded
 * once for all tests; each test builds its own exceptions.
 */
package com.norbevia.ccl4j.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.ccl4j.Fixtures;
import com.norbevia.ccl4j.message.CCLMsgParam;
import com.norbevia.ccl4j.resource.CCLResource;
import com.norbevia.ccl4j.util.CCLExceptionHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.junit.Test;

public class CCLExceptionTest
{
    /**
     * Shared by every test; filled once by loadEnglish before any test runs.
     */
    private static CCLResource _res;

    @BeforeClass
    public static void loadEnglish() throws Exception
    {
        _res = Fixtures.load("demo", "en");
    }

    @Test
    public void messageCodeIsLocalizedThroughTheMessageFile() throws Exception
    {
        CCLException ex = new CCLException("fileMissing", new CCLMsgParam("file", "a.txt"));

        // The expected text is the localized message with a.txt put in for the file parameter.
        assertEquals("DEMO-ERR-1001 File a.txt is missing.", ex.getMessage(_res));
    }

    @Test
    public void chainedCCLExceptionsMergeTheirMessagesWithWhile()
    {
        CCLException exInner = new CCLException("fileMissing", new CCLMsgParam("file", "a.txt"));
        CCLException exOuter = new CCLException(exInner, "copyFailed", new CCLMsgParam("target", "b"));

        // The innermost cause's text comes first; each wrapping level follows after CRLF and "
        // WHILE ".
        assertEquals("DEMO-ERR-1001 File a.txt is missing.\r\n WHILE DEMO-ERR-1002 Copy to b failed.",
            exOuter.getMessage(_res));
        // The outer exception holds both messages, its cause's and its own.
        assertEquals(2, exOuter.getMsgInfo().getMessages().size());
        // A runtime exception wrapping the checked one continues the chain, its plain text last.
        CCLRuntimeException exRuntime = new CCLRuntimeException(exOuter, "while backing up");
        assertEquals("DEMO-ERR-1001 File a.txt is missing.\r\n WHILE DEMO-ERR-1002 Copy to b failed."
            + "\r\n WHILE while backing up", exRuntime.getMessage(_res));
    }

    @Test
    public void aPlainCauseTextComesFirstAndReflectionWrappersAreUnwrapped()
    {
        IOException ioex = new IOException("disk full");
        CCLException ex = new CCLException(new InvocationTargetException(ioex), "fileMissing",
            new CCLMsgParam("file", "a.txt"));

        // The InvocationTargetException is passed over, so the IOException inside it is the root.
        assertSame(ioex, ex.getRootException());
        // A non-CCL cause contributes its own message, quoted, ahead of the exception's text.
        assertEquals("'disk full'\r\n WHILE DEMO-ERR-1001 File a.txt is missing.", ex.getMessage(_res));
        // A cause without a message is shown by its quoted class name instead.
        assertEquals("'java.lang.IllegalStateException'\r\n WHILE copying",
            new CCLRuntimeException(new IllegalStateException(), "copying").getMessage(_res));
    }

    @Test
    public void textMessagesSkipTheResourceAndCodedOnesShowTheirDebugFormWithoutOne()
    {
        CCLRuntimeException exText = new CCLRuntimeException("plain words");
        CCLException exCoded = new CCLException("fileMissing", new CCLMsgParam("file", "a.txt"));

        // A text message comes back unchanged, and without a resource its text still appears.
        assertEquals("plain words", exText.getMessage(_res));
        assertTrue(exText.getMessage().indexOf("plain words") > -1);
        // Without a resource a coded message shows its debug form, code and parameters.
        assertEquals("code='fileMissing' [name='file' value='a.txt']", exCoded.getMessage());
        // A code absent from the message file yields "BAD:" before the code.
        assertEquals("BAD:nosuch", new CCLException("nosuch").getMessage(_res));
        // beTextException makes the code itself the text.
        assertEquals("fileMissing", new CCLException("fileMissing").beTextException().getMessage(_res));
    }

    @Test
    public void problemFlagsAndProperties()
    {
        CCLException ex = new CCLException("fileMissing");
        assertFalse(ex.isClientProblem());
        assertTrue(ex.beClientProblem().isClientProblem());
        // A client problem also counts as recoverable until that is switched off.
        assertTrue(ex.isRecoverableProblem());
        ex.setIsRecoverableSystemProblem(false);
        assertTrue(ex.isClientProblem());
        assertFalse(ex.isRecoverableProblem());

        CCLRuntimeException rex = new CCLRuntimeException("x");
        // For the runtime exception, marking it a client problem leaves it not recoverable.
        rex.setIsClientProblem(true);
        assertTrue(rex.isClientProblem());
        assertFalse(rex.isRecoverableProblem());
        rex.setIsClientProblem(false);
        assertFalse(rex.isClientProblem());

        // setProperty returns the exception itself, so calls can be chained.
        assertSame(ex, ex.setProperty("path", "/tmp"));
        assertEquals("/tmp", ex.getProperty("path"));
        try
        {
            // A null property value is rejected with CCLNullArgumentException.
            ex.setProperty("path", null);
            fail();
        }
        catch (CCLNullArgumentException nex)
        {
        }
        try
        {
            // An empty message code is refused at construction.
            new CCLException("");
            fail();
        }
        catch (CCLIllegalArgumentException iex)
        {
            assertTrue(iex.getMessage().indexOf("zero-length") > -1);
        }
    }

    @Test
    public void printLocalizedStackTracePrintsTheLocalizedText()
    {
        CCLException ex = new CCLException("fileMissing", new CCLMsgParam("file", "a.txt"));
        CCLException exPlain = new CCLException("fileMissing", new CCLMsgParam("file", "a.txt"));

        String sLocalized = Fixtures.capturePrinted(() -> CCLExceptionHelper.printLocalizedStackTrace(ex, _res));
        String sDebug = Fixtures.capturePrinted(() -> CCLExceptionHelper.printLocalizedStackTrace(exPlain, null));

        assertTrue(sLocalized, sLocalized.indexOf("DEMO-ERR-1001 File a.txt is missing.") > -1);
        // Frame lines show that the full stack trace is printed, not only the message.
        assertTrue(sLocalized, sLocalized.indexOf("\tat ") > -1);
        // With a null resource the debug form of the message is printed.
        assertTrue(sDebug, sDebug.indexOf("code='fileMissing'") > -1);
    }
}
