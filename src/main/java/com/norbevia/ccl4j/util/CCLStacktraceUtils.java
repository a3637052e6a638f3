package com.norbevia.ccl4j.util;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Utility for getting/parsing stacktrace information.
 */
public final class CCLStacktraceUtils {
    /**
     * Resolved once when the class loads; every split and trim here matches this exact separator,
     * so text that uses other line endings is not split into lines.
     */
    private final static String NEWLINE = System.getProperty("line.separator");
    /**
     * Cached so toLines can step past each separator without calling length() again.
     */
    private final static int NEWLINE_LEN = NEWLINE.length();


    private CCLStacktraceUtils() {
    }

    /**
     * The Exception is created inside this method, so this method is always the first frame of the
     * result and its caller is the second.
     */
    public static String getStacktrace() {
        Exception e = new Exception();
        String sRet = getStacktrace(e);
        return sRet;
    }

    /**
     * Return a stacktrace string for the given Throwable, with one
     * "\tat frame" line per stack frame and without the exception message.
     */
    public static String getStacktrace(Throwable throwable) {
        // The throwable's message and class name are left out; only the frames are written, so the
        // text can be parsed back by getStackFrames.
        String sStacktrace = null;

        java.lang.StackTraceElement[] trace = throwable.getStackTrace();
        // The initial size is only a guess of 256 chars per frame; StringWriter grows past it if
        // needed.
        StringWriter stringWriter = new StringWriter(trace.length * 256);
        // Every println, the last one included, ends with the line separator.
        PrintWriter pw = new PrintWriter(stringWriter, true);

        for (int i = 0; i < trace.length; i++) {
            pw.println("\tat " + trace[i]);
        }
        pw.close();
        sStacktrace = stringWriter.toString();

        return sStacktrace;
    }

    /**
     * Return a new String which contains the given string, trimmed to
     * everything starting from the beginning of the line containing the
     * first occurrence of the given pattern.
     */
    public static String trimStacktraceStart(String sStacktrace, String sToTrim) {
        // When the pattern is absent, or there is no separator before it, the input comes back
        // unchanged.
        String sRet = sStacktrace;
        int i = sRet.indexOf(sToTrim);
        if (i > -1) {
            String sTextBefore = sStacktrace.substring(0, i);
            // Looks back from the match to find the start of its line, so the whole line is kept
            // and not just the text from the pattern on.
            int nLastNL = sTextBefore.lastIndexOf(NEWLINE);
            if (nLastNL > -1) {
                // Skips the separator itself. For example, with "\tat A\n\tat B" and pattern "B",
                // the result is "\tat B".
                nLastNL += NEWLINE_LEN;
                sRet = sStacktrace.substring(nLastNL);
            }
        }
        return sRet;
    }


    /**
     * Return a new String which contains the given string, trimmed to
     * everything before the line containing the first occurrence of the given pattern.
     */
    public static String trimStacktraceEnd(String sStacktrace, String sToTrim) {
        // When the pattern is absent, the input comes back unchanged.
        String sRet = sStacktrace;
        int i = sRet.indexOf(sToTrim);
        if (i > -1) {
            // Used when the match is on the first line, which has no separator before it: the
            // result is then the text before the match.
            sRet = sStacktrace.substring(0, i);
            int nLastNL = sRet.lastIndexOf(NEWLINE);
            if (nLastNL > -1) {
                // Cuts at the separator that ends the line before the match, so that separator is
                // dropped. For example, "\tat A\n\tat B" with pattern "B" gives "\tat A".
                sRet = sStacktrace.substring(0, nLastNL);
            }
        }
        return sRet;
    }

    /**
     * Returns the frame of the method that called getTopFrame, or null when fewer than three
     * frames can be parsed.
     */
    public static StackTraceElement getTopFrame() {
        StackTraceElement sfi = null;
        String sStacktrace = getStacktrace();
        // Index 0 of this trace is getStacktrace(), index 1 is getTopFrame, and index 2 is its
        // caller. The index used in getTopFrameFromStacktrace depends on this fixed call depth, so
        // adding a wrapper method would shift it.
        sfi = getTopFrameFromStacktrace(sStacktrace);
        return sfi;
    }

    static StackTraceElement getTopFrameFromStacktrace(String sStacktrace) {
        StackTraceElement sfi = null;
        // Only the first 12 parsed frames are read, because just the third one is used.
        ArrayList vFrames = getStackFrames(sStacktrace, 12);  // TODO Don't arbitrarily assume 12

        if (vFrames.size() >= 3) {
            sfi = (StackTraceElement) vFrames.get(2);
        }

        return sfi;
    }


    //==========================================================================
    // Expects fmt in "\tat classname.methodname(filename:linenumber)"
    // e.g. at com.norbevia.ccl4j.util.CCLLog.getCallerStackFrameInfo(CCLLog.java:529)
    // Returns null if the line doesn't have that format.
    static StackTraceElement getStackFrameFromStacktraceLine(String sStacktraceLine) {
        StackTraceElement retSFI = null;

        // Lines without a "(file:line)" part return null, so getStackFrames skips them. This
        // covers "(Native Method)" and "(Unknown Source)" frames, and header or "Caused by" lines.
        int nIdxCloseParen = sStacktraceLine.indexOf(')');
        if (nIdxCloseParen == -1) {
            return null;
        }
        int nIdxOpenParen = sStacktraceLine.indexOf('(');
        if (nIdxOpenParen == -1 || nIdxOpenParen > nIdxCloseParen) {
            return null;
        }
        // The colon is searched only after the open paren, so colons earlier in the line do not
        // count.
        int nIdxColon = sStacktraceLine.indexOf(':', nIdxOpenParen);
        if (nIdxColon == -1 || nIdxColon > nIdxCloseParen) {
            return null;
        }
        String sClassAndMethodName = sStacktraceLine.substring(0, nIdxOpenParen);
        final String AT_PREFIX = "\tat ";
        // The prefix is optional, so lines with or without the leading "\tat " both parse.
        if (sClassAndMethodName.startsWith(AT_PREFIX)) {
            sClassAndMethodName = sClassAndMethodName.substring(AT_PREFIX.length());
        }
        // Since Java 9 a class loader and module can stand before the class, as in
        // "java.base/java.lang.Integer.parseInt" or "app//a.b.C.m"; no class or method name has a '/'.
        sClassAndMethodName = sClassAndMethodName.substring(sClassAndMethodName.lastIndexOf('/') + 1);

        // The last dot splits class from method. For example, "a.b.C.m" gives class "a.b.C" and
        // method "m".
        int nIdxSeparator = sClassAndMethodName.lastIndexOf('.');
        if (nIdxSeparator == -1) {
            return null;
        }
        String sClassName = sClassAndMethodName.substring(0, nIdxSeparator);
        String sMethodName = sClassAndMethodName.substring(nIdxSeparator + 1);

        String sFileName = sStacktraceLine.substring(nIdxOpenParen + 1, nIdxColon);
        String sLineNumber = sStacktraceLine.substring(nIdxColon + 1, nIdxCloseParen);
        // The text between the colon and the close paren must be a decimal integer for
        // Integer.parseInt to accept it.
        int nLineNumber = Integer.parseInt(sLineNumber);

        retSFI = new StackTraceElement(sClassName, sMethodName, sFileName, nLineNumber);
        return retSFI;
    }

    /**
     * Splits on NEWLINE, and the separators are not kept. An empty string gives an empty list.
     * Input ending with the separator, as from getStacktrace, gives no trailing empty line; a last
     * line without one, as from trimStacktraceEnd, is kept.
     */
    private static ArrayList toLines(String sLongString) {
        ArrayList vRet = new ArrayList();

        // The loop stops when the start index reaches the length, which happens right after the
        // separator that ends the text, or after a last line that has none.
        for (int nIdx_end = 0, nIdx_start = 0, nLen = sLongString.length(); nIdx_start < nLen; nIdx_start = nIdx_end) {
            nIdx_end = sLongString.indexOf(NEWLINE, nIdx_start);
            String s;
            if (nIdx_end == -1) {
                s = sLongString.substring(nIdx_start);
                nIdx_end = nLen;
                vRet.add(s);
            } else {
                s = sLongString.substring(nIdx_start, nIdx_end);
                // The next line starts after the whole separator, which may be two chars such as
                // "\r\n".
                nIdx_end += NEWLINE_LEN;
                vRet.add(s);
            }
        }

        return vRet;
    }

    /**
     * Return an ArrayList of stackframes in the current program invocation,
     * starting with the caller of this method and commencing up the stack toward main().
     */
    public static ArrayList getStackFrames() {
        // The Exception is created here, so its first frame is this method. Removing it makes
        // index 0 the caller.
        Exception ex = new Exception();
        ArrayList vRet = getStackFrames(ex);
        if (vRet.size() > 0) {
            vRet.remove(0);   // Don't need the first frame, in this method, which will be me!
        }
        return vRet;
    }

    public static ArrayList getStackFrames(Throwable th) {
        return getStackFrames(th, -1);
    }

    /**
     * Return an ArrayList of up to nMaxFrames of stackframes in the given Throwable,
     * starting with the innermost frame and commencing up the stack toward main().
     * A negative nMaxFrames means no limit.
     */
    public static ArrayList getStackFrames(Throwable th, int nMaxFrames) {
        String sStacktrace = getStacktrace(th);
        ArrayList vFrames = getStackFrames(sStacktrace, nMaxFrames);
        return vFrames;
    }

    public static ArrayList getStackFrames(String sStacktrace) {
        return getStackFrames(sStacktrace, -1);
    }

    /**
     * A negative nMaxFrames is mapped to 100000, which in practice means no limit. Only lines that
     * parse as frames count toward the limit.
     */
    public static ArrayList getStackFrames(String sStacktrace, int nMaxFrames) {
        ArrayList vFrames = new ArrayList();
        int nMax = nMaxFrames;
        if (nMax < 0) {
            nMax = 100000;
        }

        ArrayList vLines = toLines(sStacktrace);
        Iterator iterLines = vLines.iterator();
        int nIdxFrame = 0;
        while (iterLines.hasNext() && nIdxFrame < nMax) {
            String sLine = (String) iterLines.next();
            StackTraceElement sfi = getStackFrameFromStacktraceLine(sLine);
            if (sfi != null) {
                vFrames.add(sfi);
                nIdxFrame++;
            }
        }
        return vFrames;
    }


    /**
     * A serializable copy of a frame's class, method, file and line, built by parsing trace text.
     * Its equals, hashCode and toString follow the same rules as java.lang.StackTraceElement.
     */
    public final static class StackTraceElement implements Serializable {
        private static final long serialVersionUID = 6992337162326171013L;

        private String declaringClass;
        private String methodName;
        private String fileName;
        private int lineNumber;

        /**
         * Constructs a stack trace element representing the specified execution
         * point.
         *
         * @param sClassName   the fully qualified name of the class containing
         *                     the execution point represented by the stack trace element.
         * @param sMethodName  the name of the method containing the execution point
         *                     represented by the stack trace element.
         * @param sFileName    the name of the file containing the execution point
         *                     represented by the stack trace element, or {@code null} if
         *                     this information is unavailable.
         * @param nLineNumber the line number of the source line containing the execution
         *                     point represented by this stack trace element, or a negative
         *                     number if this information is unavailable.
         */
        StackTraceElement(String sClassName, String sMethodName, String sFileName, int nLineNumber) {
            this.declaringClass = sClassName;
            this.methodName = sMethodName;
            this.fileName = sFileName;
            this.lineNumber = nLineNumber;
        }

        /**
         * Returns the name of the source file containing the execution point
         * represented by this stack trace element.
         *
         * @return the name of the source file containing the execution point
         *         represented by this stack trace element, or {@code null} if
         *         this information is unavailable.
         */
        public String getFileName() {
            return fileName;
        }

        /**
         * Returns the line number of the source line containing the execution
         * point represented by this stack trace element.
         *
         * @return the line number of the source line containing the execution
         *         point represented by this stack trace element, or a negative
         *         number if this information is unavailable.
         */
        public int getLineNumber() {
            return lineNumber;
        }

        /**
         * Returns the fully qualified name of the class containing the
         * execution point represented by this stack trace element.
         *
         * @return the fully qualified name of the <tt>Class</tt> containing
         *         the execution point represented by this stack trace element.
         */
        public String getClassName() {
            return declaringClass;
        }

        /**
         * Returns the name of the method containing the execution point
         * represented by this stack trace element.
         *
         * @return the name of the method containing the execution point
         *         represented by this stack trace element.
         */
        public String getMethodName() {
            return methodName;
        }

        /**
         * Returns a string representation of this stack trace element, e.g.:
         * <ul>
         * <li>
         * <tt>"MyClass.mash(MyClass.java:9)"</tt> - Here, <tt>"MyClass"</tt>
         * is the <i>fully-qualified name</i> of the class containing the
         * execution point represented by this stack trace element,
         * <tt>"mash"</tt> is the name of the method containing the execution
         * point, <tt>"MyClass.java"</tt> is the source file containing the
         * execution point, and <tt>"9"</tt> is the line number of the source
         * line containing the execution point.
         * <li>
         * <tt>"MyClass.mash(MyClass.java)"</tt> - As above, but the line
         * number is unavailable.
         * <li>
         * <tt>"MyClass.mash(Unknown Source)"</tt> - As above, but neither
         * the file name nor the line number are available.
         * </ul>
         */
        public String toString() {
            final StringBuffer sb = new StringBuffer();
            sb.append(getClassName()).append(".").append(methodName);

            // Frames from getStackFrameFromStacktraceLine always have a file name and a parsed
            // line number. The other two forms only appear for elements built in other ways.
            if (fileName != null && lineNumber >= 0) {
                sb.append("(").append(fileName).append(":").append(lineNumber).append(")");
            } else {
                if (fileName != null) {
                    sb.append("(").append(fileName).append(")");
                } else {
                    sb.append("(Unknown Source)");
                }
            }
            return sb.toString();
        }

        /**
         * Returns true if the specified object is another
         * <tt>StackTraceElement</tt> instance with the same class name,
         * line number, method name and file name as this instance.
         *
         * @param obj the object to be compared with this stack trace element.
         * @return true if the specified object is another
         *         <tt>StackTraceElement</tt> instance representing the same
         *         execution point as this instance.
         */
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof StackTraceElement)) {
                return false;
            }

            StackTraceElement e = (StackTraceElement) obj;
            // Line numbers are compared first as ints. methodName and fileName go through eq, so
            // two null values count as equal.
            return e.declaringClass.equals(declaringClass) &&
                    e.lineNumber == lineNumber &&
                    eq(methodName, e.methodName) &&
                    eq(fileName, e.fileName);
        }

        /**
         * Null-tolerant equality: two nulls are equal, and a null never equals a non-null value.
         */
        private boolean eq(Object first, Object second) {
            return first == second || (first != null && first.equals(second));
        }

        /**
         * Returns a hash code value for this stack trace element.
         */
        public int hashCode() {
            // Combines the same four fields that equals compares, so equal elements always hash
            // alike. A null fileName adds 0.
            int result = 31 * declaringClass.hashCode() + methodName.hashCode();
            result = 31 * result + (fileName == null ? 0 : fileName.hashCode());
            result = 31 * result + lineNumber;
            return result;
        }
    }// class: StackTraceElement


}
