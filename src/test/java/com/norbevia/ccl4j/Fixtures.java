package com.norbevia.ccl4j;

import com.norbevia.ccl4j.resource.CCLResource;
import com.norbevia.ccl4j.resource.CCLResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BiConsumer;

/**
 * Shared test set-up: the msgsdk folder of the test resources, files written for a test, and
 * the text a call prints.
 */
public final class Fixtures
{
    private Fixtures()
    {
    }

    public static String getMsgsdkDirpath() throws Exception
    {
        // Goes through the URI so escaped characters such as spaces are decoded in the path.
        return new File(Fixtures.class.getResource("/msgsdk").toURI()).getPath();
    }

    /**
     * Loads the resource of the given message file from the msgsdk folder, as a caller does.
     */
    public static CCLResource load(String sName, String sLanguage) throws Exception
    {
        String sDir = getMsgsdkDirpath();
        CCLResourceManager mgr = new CCLResourceManager(new String[] {sName}, sDir, null, null);
        mgr.setLoadFromMsgsdk(true, sDir);
        return mgr.getResourceForLanguage(sLanguage);
    }

    public static File write(File f, String sText) throws Exception
    {
        // Creates missing folders so a test can write into a new nested path; f needs a parent.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), sText.getBytes("UTF-8"));
        return f;
    }

    /**
     * An event subscriber whose class is not public and lies outside the broadcaster's package, as
     * a caller's own often does: its public onEvent(String, Object) hands each event to sink.
     */
    public static Object privateSubscriber(final BiConsumer sink)
    {
        return new Object()
        {
            public void onEvent(String sEvent, Object param)
            {
                sink.accept(sEvent, param);
            }
        };
    }

    /**
     * Runs r and returns what it printed to standard output and standard error.
     */
    public static String capturePrinted(Runnable r)
    {
        PrintStream psOut = System.out;
        PrintStream psErr = System.err;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Autoflush, so text is in the buffer as soon as it is printed.
        PrintStream ps = new PrintStream(baos, true);
        System.setOut(ps);
        // Both streams share one buffer, so output and errors appear in the order printed.
        System.setErr(ps);
        try
        {
            r.run();
        }
        finally
        {
            // Restored in finally, so a failing r cannot leave later tests printing into the
            // buffer.
            System.setOut(psOut);
            System.setErr(psErr);
        }
        return baos.toString();
    }
}
