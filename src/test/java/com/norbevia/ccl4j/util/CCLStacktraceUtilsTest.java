/*
 * Checks that CCLStacktraceUtils writes trace text holding only the "at" frame lines, and that its
 * parser reads back the same class, method, file and line as the JVM's own frames. Further tests
 * cover JDK frames whose text carries a prefix before the class, finding the caller's frame,
 * skipping lines without file and line, and cutting a trace at whole lines around a marker.
 */
package com.norbevia.ccl4j.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class CCLStacktraceUtilsTest
{
    /**
     * Expected text is built with the platform separator, because each trace line is expected to
     * end with it.
     */
    private static final String NL = System.getProperty("line.separator");

    @Test
    public void traceTextParsesBackIntoTheSameFrames()
    {
        // The message is checked to be absent, so getStacktrace is expected to write the frames
        // without the exception's header line.
        Exception ex = new Exception("not in the text");
        String sTrace = CCLStacktraceUtils.getStacktrace(ex);
        ArrayList vFrames = CCLStacktraceUtils.getStackFrames(ex);
        CCLStacktraceUtils.StackTraceElement frame = (CCLStacktraceUtils.StackTraceElement) vFrames.get(0);

        // The first line must equal the JVM's own rendering of the top frame, with tab and "at "
        // in front and the separator after it.
        assertTrue(sTrace.startsWith("\tat " + ex.getStackTrace()[0] + NL));
        assertTrue(sTrace.indexOf("not in the text") == -1);
        assertEquals(getClass().getName(), frame.getClassName());
        assertEquals("traceTextParsesBackIntoTheSameFrames", frame.getMethodName());
        assertEquals(ex.getStackTrace()[0].getLineNumber(), frame.getLineNumber());
        assertEquals(ex.getStackTrace()[0].toString(), frame.toString());
        // With a count, only that many frames come back from the top.
        assertEquals(2, CCLStacktraceUtils.getStackFrames(ex, 2).size());
    }

    @Test
    public void framesOfJdkClassesNameTheClassWithoutItsModule()
    {
        try
        {
            // "x" is not a number, so parseInt throws and the top frames lie inside JDK classes.
            Integer.parseInt("x");
        }
        catch (NumberFormatException ex)
        {
            // Round trip: the exception is rendered to text, and that text is parsed back into
            // frames.
            ArrayList vFrames = CCLStacktraceUtils.getStackFrames(CCLStacktraceUtils.getStacktrace(ex));
            CCLStacktraceUtils.StackTraceElement frame = (CCLStacktraceUtils.StackTraceElement) vFrames.get(0);

            // Where the text puts a module name and a slash before the class, the parser is
            // expected to drop that prefix.
            assertEquals("java.lang.NumberFormatException", frame.getClassName());
            // A hand-written line with an "app//" prefix parses to the bare class "a.B".
            assertEquals(new CCLStacktraceUtils.StackTraceElement("a.B", "c", "B.java", 1),
                CCLStacktraceUtils.getStackFrames("\tat app//a.B.c(B.java:1)" + NL).get(0));
            String sFrames = vFrames.toString();
            // The list's toString puts ", " before each later element, so this finds the parseInt
            // frame after the first frame, with no prefix left.
            assertTrue(sFrames, sFrames.indexOf(", java.lang.Integer.parseInt(Integer.java:") > -1);
        }
    }

    @Test
    public void theCallersFrameIsFound()
    {
        CCLStacktraceUtils.StackTraceElement frame = CCLStacktraceUtils.getTopFrame();
        CCLStacktraceUtils.StackTraceElement frameFirst =
            (CCLStacktraceUtils.StackTraceElement) CCLStacktraceUtils.getStackFrames().get(0);

        assertEquals("theCallersFrameIsFound", frame.getMethodName());
        assertEquals("theCallersFrameIsFound", frameFirst.getMethodName());
        // The getStackFrames() call sits two lines below getTopFrame(), so a difference of 2 shows
        // both methods report the caller's frame; reformatting these statements changes that
        // offset.
        assertEquals(frame.getLineNumber() + 2, frameFirst.getLineNumber());
    }

    @Test
    public void linesWithoutFileAndLineAreSkippedAndTracesTrimmedAtWholeLines()
    {
        String sTrace = "java.lang.Exception: boom" + NL
            + "\tat a.B.c(B.java:10)" + NL
            + "\tat a.B.native0(Native Method)" + NL
            + "\tat x.Y.z(Y.java:7)" + NL;

        ArrayList vFrames = CCLStacktraceUtils.getStackFrames(sTrace);
        // The header line and the "Native Method" line give no frame, so four lines yield two
        // frames.
        assertEquals(2, vFrames.size());
        assertEquals(new CCLStacktraceUtils.StackTraceElement("x.Y", "z", "Y.java", 7), vFrames.get(1));
        // Everything before the first line containing the marker is dropped; that line and its
        // separator stay.
        assertEquals("\tat x.Y.z(Y.java:7)" + NL, CCLStacktraceUtils.trimStacktraceStart(sTrace, "Y.z"));
        String sTrimmed = CCLStacktraceUtils.trimStacktraceEnd(sTrace, "native0");
        // The cut starts at the marker's line and takes the separator before it, so the result has
        // no trailing line break.
        assertEquals("java.lang.Exception: boom" + NL + "\tat a.B.c(B.java:10)", sTrimmed);
        assertEquals(vFrames.subList(0, 1), CCLStacktraceUtils.getStackFrames(sTrimmed));
        // A marker that is not found leaves the text unchanged.
        assertEquals(sTrace, CCLStacktraceUtils.trimStacktraceEnd(sTrace, "absent"));
    }
}
