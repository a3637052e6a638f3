package com.norbevia.ccl4j.util;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.html.CCLHTMLEntities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A handy collection of string utility methods.
 */
public final class CCLStringUtils {

    static final String MSG_NULL_PARAM = "null parameter";
    static final String MSG_UNABLE_TO_CONVERT = "Unable to convert string to UTF-8 byte array";

    /* Replace */

    static final String MSG_ZERO_SEARCH_STRING = "Cannot have a zero-length search string" ;
    /**
     * Used when the replacement is null, not only when it is empty; an empty replacement is
     * allowed and deletes each match.
     */
    static final String MSG_ZERO_REPLACE_STRING = "Cannot have a zero-length replacement string" ;

    /* Split */
    static final int SPLIT_DEFAULT_ARRAY_SIZE = 50; //TODO revisit

    /* Replace */

    static final String MSG_NULL_MAIN_STRING = "<null> main string parameter";
    /**
     * Thrown with the given null parameter wrapped as the cause of a CCLRuntimeException that
     * names the failing operation.
     */
    static final String MSG_NULL_DELIMITER_STRING = "<null> delimiter parameter";
    static final String MSG_ZERO_LENGTH_DELIMITER = "zero-length delimiter parameter";
    static final String MSG_NULL_REPLACEMENT_MAP = "<null> replacement map";
    static final String MSG_MISSING_END_DELIMITER = "missing end-delimiter";
    static final String MSG_VARIABLE_NOT_IN_MAP = "variable is not in map";

    /* General */

    /** The default start-delimiter, for '${start theVarName end}' */
    public static final String DEFAULT_START_MARKER = "${";
    /** The default end-delimiter, for '${start theVarName end}' */
    public static final String DEFAULT_END_MARKER = "}";


    /** Used in replace(): Set to true to make all variable construct patterns be valid, and require that all variable construct patterns be found within the replacment map. */
    public static final boolean STRICT_REPLACE = true;

    /** Used in replace(): Set to false to allow invalid variable construct patterns to be found, and to allow variables to be missing from the replacement map. */
    public static final boolean NOT_STRICT_REPLACE = false;

    /** Used in split(): Set to true to trim() each token. */
    public static final boolean SPLIT_TRIM = true;
    /** Used in split(): Set to false to not trim() each token. */
    public static final boolean SPLIT_NO_TRIM = false;
    /** Used in split(): Set to true to include empty tokens in resulting array. */
    public static final boolean SPLIT_INCLUDE_EMPTY = true;
    /** Used in split(): Set to false to exclude all empty tokens from resulting array. */
    public static final boolean SPLIT_EXCLUDE_EMPTY = false;


    /** Used in join(): String used to separate each object toString'ed: ", ". */
    public static final String JOIN_DEFAULT_SEPARATOR = ", ";
    /** Used in join(): Drop null objects from the output. */
    public static final boolean JOIN_IGNORE_NULLS = true;
    /** Used in join(): Don't drop null objects from the output. */
    public static final boolean JOIN_DONT_IGNORE_NULLS = false;
    /** Used in join(): The default, to not drop null objects from the output. */
    public static final boolean JOIN_DEFAULT_IGNORE_NULLS = JOIN_DONT_IGNORE_NULLS;

    /** Used in join(): Replace null objects with this String. */
    public static final String JOIN_NULL_STRING = "[null]";


    /**
     * Encodes as UTF-8. A null argument becomes a CCLRuntimeException with MSG_NULL_PARAM instead
     * of a NullPointerException.
     */
    public static byte[] String2UTF8ByteArray(String sStringToBeConverted) {
        byte[] baRet = null;
        try {
            baRet = sStringToBeConverted.getBytes("UTF-8");
            return baRet;
        } catch (Exception ex) {
            // Only time we acknowledge we can handle null as a parameter!
            if (sStringToBeConverted == null) {
                throw new CCLRuntimeException(MSG_NULL_PARAM);
            }
            // Any other failure keeps the original exception as its cause.
            throw new CCLRuntimeException(ex, MSG_UNABLE_TO_CONVERT);
        }
    }



    //==================================================================================================
    //@formatter:off
    /**
     * Return the concatenation of the specified objects' toString()ed content.
     * <p>
     * For example:
     * <pre>
     *  CCLStringUtils.join(Arrays.asList("Hello", "World"));                  // Returns "Hello, World"
     *  CCLStringUtils.join(vItems, ", ");                                     // Join together all items using comma & space as the separator
     *  CCLStringUtils.join(vItems, ", ", false);                              // Join together all items using comma & space as the separator
     *  CCLStringUtils.join(vItems, ", ", CCLStringUtils.JOIN_IGNORE_NULLS);      // Drop null objects from the output
     *  CCLStringUtils.join(vItems, ", ", CCLStringUtils.JOIN_DONT_IGNORE_NULLS); // Show null objects as "[null]" in the output
     * </pre>
     * @param vObjects  Objects to be toString()ed and concatenated
     * @return Concatenated objects
     */
    //@formatter:on
    public static String join(List vObjects) {
        return join(vObjects, JOIN_DEFAULT_SEPARATOR, JOIN_DEFAULT_IGNORE_NULLS);
    }

    /** {@link #join(List)} */
    public static String join(List vObjects, String sSeparator) {
        return join(vObjects, sSeparator, JOIN_DEFAULT_IGNORE_NULLS);
    }

    /** {@link #join(List)} */
    public static String join(List vObjects, boolean bIgnoreNulls) {
        return join(vObjects, JOIN_DEFAULT_SEPARATOR, bIgnoreNulls);
    }

    /** {@link #join(List)} */
    public static String join(List vObjects, String sSeparator, boolean bIgnoreNulls) {
        // The list is copied into an array once, so the array version holds all of the joining
        // rules.
        Object[] objects = vObjects.toArray();
        return join(objects, sSeparator, bIgnoreNulls);
    }

    //==================================================================================================
    /** {@link #join(List)} */
    public static String join(Object[] vObjects) {
        return join(vObjects, JOIN_DEFAULT_SEPARATOR, JOIN_DEFAULT_IGNORE_NULLS);
    }
    /** {@link #join(List)} */
    public static String join(Object[] vObjects, String sSeparator) {
        return join(vObjects, sSeparator, JOIN_DEFAULT_IGNORE_NULLS);
    }
    /** {@link #join(List)} */
    public static String join(Object[] vObjects, boolean bIgnoreNulls) {
        return join(vObjects, JOIN_DEFAULT_SEPARATOR, bIgnoreNulls);
    }
    /** {@link #join(List)} */
    public static String join(Object[] vObjects, String sSeparator, boolean bIgnoreNulls) {
        // An empty array gives "". A null array, or a null separator when a separator is needed,
        // is not handled here.
        String sRet = null;

        StringBuffer sb = new StringBuffer(2000);   // TODO Revisit

        boolean bDidOne = false;
        for (int i = 0; i < vObjects.length; i++) {
            Object objToWrite = vObjects[i];
            boolean bWriteIt = true;
            String sStr = null;

            // Ignored nulls are skipped before the separator logic, so they leave no doubled
            // separators. For example, {"a", null, "b"} gives "a, b" when ignoring nulls and "a,
            // [null], b" when not.
            if (objToWrite == null) {
                if (bIgnoreNulls) {
                    bWriteIt = false;
                }
            }

            if (bWriteIt) {
                if (objToWrite == null) {
                    sStr = JOIN_NULL_STRING;
                } else {
                    sStr = objToWrite.toString();
                }

                // The separator goes only between written items, never before the first or after
                // the last.
                if (bDidOne) {
                    sb.append(sSeparator);
                } else {
                    bDidOne = true;
                }

                sb.append(sStr);
            }//if bWriteIt
        }

        sRet = sb.toString();
        return sRet;
    }

    //==================================================================================================
    //@formatter:off
    /**
     * Trim the string to the given maximum length, if necessary, by cutting off and appending an ellipses (...)
     * (if nMaxLen >= "...".length(); otherwise an over-long string becomes empty).
     * <p>
     * The resulting string will have a maximum length of nMaxLen.
     **/
    //@formatter:on

    private static final int TRIM_TRAILER_LEN = "...".length();
    private static final String TRIM_TRAILER = "...";

    /**
     * The result never exceeds nMaxLen. For example, "abcdefgh" with 6 gives "abc...". When
     * nMaxLen is 0 to 2, an over-long string becomes "". A string already within nMaxLen is
     * returned unchanged.
     */
    public static String trim(String sOriginal, int nMaxLen) {
        String sRet = sOriginal;  // Initialize == that which we'll return if we cannot trim it

        try {
            CCLCheck.nonNegative(nMaxLen);
            try {
                if (sOriginal.length() > nMaxLen) {   // Need trimming
                    StringBuffer sb = new StringBuffer(nMaxLen);
                    int nNewLen = nMaxLen - TRIM_TRAILER_LEN;
                    // When nMaxLen is under the trailer length, nothing is appended and the result
                    // is empty.
                    if (nNewLen >= 0) {
                        sb.append(sOriginal.substring(0, nMaxLen - TRIM_TRAILER_LEN));
                        sb.append(TRIM_TRAILER);
                    }
                    sRet = sb.toString();     // whatever happens, make sure to cut rest of string!
                    // Guard so the result never exceeds nMaxLen.
                    if (sRet.length() > nMaxLen) {
                        sRet = sRet.substring(0, nMaxLen);
                    }
                }
            } catch (NullPointerException nex) {
                // Only time we acknowledge we can handle null as a parameter!
                if (sOriginal == null) {
                    throw new CCLRuntimeException(MSG_NULL_MAIN_STRING);
                }
                throw nex;
            } catch (Exception ex) {
                throw ex;
            }
        } catch (Exception ex) {
            throw new CCLRuntimeException(ex, "trimming string");
        }
        return sRet;
    }


    /* ===========================================================================================================================
     *
     *                                 ***      *** Variable Substitution ***      ***
     *
     * ===========================================================================================================================
     * */


    /**
     * Exception thrown when an unrecognized extended variable is requested via getExtendedVariable(String sVar).
     * @see CCLStringUtils#getExtendedVariable(String)
     * @see CCLStringUtils.UnrecognizedExtendedVariableException#getVariable()
     */
    public static class UnrecognizedExtendedVariableException extends CCLRuntimeException {
        /**
         * Holds the unmatched name, so callers can report which variable failed.
         */
        static final long serialVersionUID = 1739271510147388409L;

        private String _sVariable;
        UnrecognizedExtendedVariableException(String sMsg, String sVariable) {
            super(sMsg);
            _sVariable = sVariable;
        }
        /** Retrieve the variable that was not recognized. */
        public String getVariable() {
            return _sVariable;
        }
    }


    //==================================================================================================
    /**
     * Get an extended variable from {@link CCLHTMLEntities}, or a Unicode character.
     * <p>
     * <code>getExtendedVariable(String sVar)</code> currently looks for:
     * <ul>
     * <li> an HTML entity, e.g. "&#x26;lt;" =&#x3e; "&#x3c;", or
     * <li> a Unicode character represented as "u&lt;the 4-char hex format of that character&gt;", e.g. "u203b" =&#x3e; "&#x203b;"
     * </ul>
     * If not, an {@link com.norbevia.ccl4j.util.CCLStringUtils.UnrecognizedExtendedVariableException} will be thrown.
     * @param sVar The variable to be mapped
     * @return The mapped value
     */
    public static String getExtendedVariable(String sVar) throws UnrecognizedExtendedVariableException {
        String sRet = null;
        try {
            // An unrecognised entity may come back as null or as an exception; both fall through
            // to the Unicode form.
            sRet = CCLHTMLEntities.getStringForHTMLEntity(sVar);
        } catch (CCLHTMLEntities.UnrecognizedHTMLEntityException hex) {
            // Fall through to the Unicode form
        }

        if (sRet == null) {
            // Only "u" plus exactly four hex digits is accepted. For example, "u0041" gives "A".
            // Four hex digits always fit in one 16-bit char, so the cast loses nothing.
            if (sVar.length() == 5 && sVar.charAt(0) == 'u') {  // "u203b" =&#x3e; "&#x203b;"
                String sUniChar = sVar.substring(1);
                char[] vCh = new char[1];
                try {
                    // Text that is not hex makes parseInt throw; it is ignored here, and sRet
                    // stays null so the exception below is thrown.
                    vCh[0] = (char) Integer.parseInt(sUniChar, 16);
                    sRet = new String(vCh);
                } catch (Exception ex) {
                    // continue
                }
            }
        }

        if (sRet == null) {
            // Always thrown when neither form matches, so this method never returns null.
            throw new UnrecognizedExtendedVariableException("Unrecognized extended variable: '" + sVar + "'", sVar);
        }

        return sRet;
    }

    //==================================================================================================
    /**
     * Returns sMainString with all instances of sSearchFor replaced by sReplacement.
     * sSearchFor is matched literally and may not be empty.
     * */
    public static String replaceAll(String sMainString, String sSearchFor, String sReplacement) {
        return replaceWithLimit(sMainString, sSearchFor, sReplacement, -1);
    }

    //==================================================================================================
    /**
     * Returns sMainString with the first instance of sSearchFor replaced by sReplacement.
     * */
    public static String replaceFirst(String sMainString, String sSearchFor, String sReplacement) {
        return replaceWithLimit(sMainString, sSearchFor, sReplacement, 1);
    }


    /** Replace a maximum of nMax sSearchFor strings in sMainString with sReplacement; a negative nMax means no limit */
    public static String replaceWithLimit(String sMainString, String sSearchFor, String sReplacement, int nMax) {
        // The null checks come first, so a null argument is reported as a CCLRuntimeException with
        // MSG_NULL_PARAM, not as a NullPointerException.
        if (sSearchFor == null || sMainString == null) {
            throw new CCLRuntimeException(MSG_NULL_PARAM);
        }
        // An empty pattern would match at every index without moving forward, so it is rejected.
        if (sSearchFor.length() == 0) { // It's ill-defined
            throw new CCLRuntimeException(MSG_ZERO_SEARCH_STRING);
        } else if (sReplacement == null) {
            throw new CCLRuntimeException(MSG_ZERO_REPLACE_STRING);
        }
        // A limit of zero returns the input unchanged; a negative limit replaces every match.
        if (nMax == 0) {
            return sMainString;
        }

        int nReplacedCount = 0;
        StringBuffer sb = null;
        try {
            int nMainLen = sMainString.length();
            sb = new StringBuffer(nMainLen * 2);    // Initial guess

            int nSearchForLen = sSearchFor.length();
            int nIdxStart = 0;
            // Searching starts after each match, so matches never overlap and replacement text is
            // never searched again. For example, replacing "aa" in "aaa" gives one replacement.
            for (int nIdxFound; (nIdxFound = sMainString.indexOf(sSearchFor, nIdxStart)) != -1; ) {
                sb.append(sMainString.substring(nIdxStart, nIdxFound));
                sb.append(sReplacement);
                nIdxStart = nIdxFound + nSearchForLen;
                ++nReplacedCount;
                // The check runs only for positive limits, so a negative nMax never stops the loop
                // early.
                if (nMax > 0 && nReplacedCount == nMax) {
                    break; // out of loop
                }
            }
            // Copies the tail after the last match, or the whole string when there is no match.
            sb.append(sMainString.substring(nIdxStart));  // Append what we haven't searched
        } catch (Exception ex) {
            throw new CCLRuntimeException(ex, "replacing '" + sSearchFor + "' with '" + sReplacement + "' in '" + sMainString + "'");
        }
        String sRet = sb.toString();
        return sRet;
    }



    //==================================================================================================
    //@formatter:off
    /**
     * Returns an array of the tokens found in sMainString when split by the <i>String</i> sDelimiter.
     * Tokens are not trimmed, and empty tokens are included in the resulting array.
     * <p>
     * The following statements are equivalent:
     * <pre>
     * String sTokens[] = CCLStringUtils.split("a::b::c", "::");
     * String sTokens[] = CCLStringUtils.split("a::b::c", "::", CCLStringUtils.SPLIT_NO_TRIM, CCLStringUtils.SPLIT_INCLUDE_EMPTY);
     * </pre>
     * A zero-length delimiter is not allowed.
    */
    //@formatter:on
    public static String[] split(String sMainString, String sDelimiter) {
        return split(sMainString, sDelimiter, SPLIT_NO_TRIM, SPLIT_INCLUDE_EMPTY);
    }

    /** {@link #split(String, String)} */
    public static String[] split(String sMainString, String sDelimiter, boolean bTrim, boolean bIncludeEmpty) {
        // Any failure, the empty-delimiter error included, is rethrown wrapped with the delimiter
        // and the main string in the message.
        String[] vRet = null;
        try {
            try {
                if (sDelimiter.length() == 0) {
                    throw new CCLRuntimeException(MSG_ZERO_LENGTH_DELIMITER);
                }

                ArrayList vParts = new ArrayList(SPLIT_DEFAULT_ARRAY_SIZE);
                final int nSeparatorLen = sDelimiter.length();

                // Runs while the start index is at most the length, so a delimiter at the very end
                // gives a final empty token. For example, "a::b::" split by "::" gives "a", "b",
                // "". An empty main string gives one empty token.
                for (int nIdxStart = 0, nIdxFound = sMainString.indexOf(sDelimiter, nIdxStart); nIdxStart <= sMainString.length(); nIdxStart = nIdxFound + nSeparatorLen, nIdxFound = sMainString.indexOf(sDelimiter, nIdxStart)) {
                    if (nIdxFound == -1) {
                        // No delimiter is left, so the rest of the string is the last token.
                        addToSplitList(vParts, sMainString.substring(nIdxStart), bTrim, bIncludeEmpty);
                        break;
                    }

                    addToSplitList(vParts, sMainString.substring(nIdxStart, nIdxFound), bTrim, bIncludeEmpty);
                }//for

                vRet = new String[vParts.size()];
                vParts.toArray(vRet);
            } catch (NullPointerException ex) {
                // Only time we acknowledge we can handle null as a parameter!
                if (sMainString == null) {
                    throw new CCLRuntimeException(MSG_NULL_MAIN_STRING);
                }
                if (sDelimiter == null) {
                    throw new CCLRuntimeException(MSG_NULL_DELIMITER_STRING);
                }
                throw ex;
            }
        } catch (Exception ex) {
            throw new CCLRuntimeException(ex, "splitting by '" + sDelimiter + "' in '" + sMainString + "'");
        }

        return vRet;
    }

    private static void addToSplitList(ArrayList vList, String sToken, boolean bTrim, boolean bIncludeEmpty) {
        String s = sToken;
        if (bTrim) {
            // Trimming happens before the empty check, so a token of only spaces counts as empty
            // when trimming.
            s = s.trim();
        }
        // Empty tokens are dropped only when they are not wanted; otherwise they keep their
        // position in the result.
        if (!bIncludeEmpty && s.length() == 0) {
            s = null;
        }
        if (s != null) {
            vList.add(s);
        }
    }


    /** Read-only lookup map base, for maps passed to {@link #replace(String, Map, boolean)}; only get() is supported */
    public abstract static class ReplacementMapAdapter implements Map {
        public int size() {
            throw new UnsupportedOperationException();
        }

        public boolean isEmpty() {
            throw new UnsupportedOperationException();
        }

        public boolean containsKey(Object key) {
            throw new UnsupportedOperationException();
        }

        public boolean containsValue(Object value) {
            throw new UnsupportedOperationException();
        }

        public abstract Object get(Object key);

        public Object put(Object key, Object value) {
            throw new UnsupportedOperationException();
        }

        public Object remove(Object key) {
            throw new UnsupportedOperationException();
        }

        public void putAll(Map map) {
            throw new UnsupportedOperationException();
        }

        public void clear() {
            throw new UnsupportedOperationException();
        }

        public Set keySet() {
            throw new UnsupportedOperationException();
        }

        public Collection values() {
            throw new UnsupportedOperationException();
        }

        public Set entrySet() {
            throw new UnsupportedOperationException();
        }

        public int hashCode() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A map which will call
     * {@link com.norbevia.ccl4j.util.CCLStringUtils#getExtendedVariable(String)}
     * if the wrapped main map cannot satisfy a request for a key.
     * @see #replace(String, Map, boolean)
     */
    public static class ExtendedVariablesReplacementMap extends ReplacementMapAdapter {
        Map _mMainMap;

        public ExtendedVariablesReplacementMap(Map mMainMap) {
            _mMainMap = mMainMap;
        }

        /**
         * Keys must be Strings, and values from the main map must be Strings.
         */
        public Object get(Object objKey) {
            String sRet = (String) _mMainMap.get(objKey);
            if (sRet == null) {
                String sKey = (String) objKey;
                // A key that neither the main map nor getExtendedVariable knows throws
                // UnrecognizedExtendedVariableException instead of returning null. replace() then
                // fails even in non-strict mode, because that exception gets wrapped.
                sRet = getExtendedVariable(sKey);
            }
            return sRet;
        }
    }


    //==================================================================================================
    //@formatter:off
    /**
     * Using the string after a {@link #DEFAULT_START_MARKER startMarker} and up to but not including the
     * next {@link #DEFAULT_END_MARKER endMarker} as a key,
     * look up the value in the {@link java.util.Map} mVars and replace the whole
     * construct <i>[startMarker][within]endMarker</i> with that value.
     *
     * E.g. with the default {@link #DEFAULT_START_MARKER startMarker == '${'} and
     * {@link #DEFAULT_END_MARKER endMarker == '}'}:<br>
     * <pre>
     * Map mTest = new HashMap();
     * mTest.put("a", "b");
     * mTest.put("c", "d");
     * String sOriginal = "I played ${a} up, up and ${c} away.";
     * // Returns "I played b up, up and d away."
     * </pre>
     *
     * When processing is strict (see {@link #STRICT_REPLACE}), a start-marker without a matching end-marker,
     * or a variable not found within mVars, causes a {@link com.norbevia.ccl4j.exceptions.CCLRuntimeException}.
     * When it is not strict ({@link #NOT_STRICT_REPLACE}), such text is left in the returned String as it was.
     * <p>
     * If either of the markers is empty or null, a {@link com.norbevia.ccl4j.exceptions.CCLRuntimeException} is thrown.
     * <p>
     * @return The original string, but with all of the variables in [startMarker][within]endMarker patterns replaced.
     */
    //@formatter:on
    public static String replace(String sOriginal, Map mVars) {
        return replace(sOriginal, mVars, DEFAULT_START_MARKER, DEFAULT_END_MARKER, STRICT_REPLACE);
    }

    public static String replace(String sOriginal, Map mVars, boolean bStrict) {
        return replace(sOriginal, mVars, DEFAULT_START_MARKER, DEFAULT_END_MARKER, bStrict);
    }

    public static String replace(String sOriginal, Map mVars, String sStartMarker, String sEndMarker) {
        return replace(sOriginal, mVars, sStartMarker, sEndMarker, STRICT_REPLACE);
    }

    /** Use the same start-marker as end-marker. E.g. for Velocity style $...$, not $...}  */
    public static String replace(String sOriginal, Map mVars, String sStartMarker) {
        // With equal markers, the first marker starts the search and the next one ends it. For
        // example, "$a$" looks up "a".
        return replace(sOriginal, mVars, sStartMarker, sStartMarker);
    }

    /** Main */
    public static String replace(String sOriginal, Map mVars, String sStartMarker, String sEndMarker, boolean bStrict) {
        String sRet = null;

        try {
            try {
                int nLen = sOriginal.length();
                int nLongerLen = nLen + nLen;   // TODO How do we estimate the length? We'll just double the length and hope that will cover it?
                StringBuffer sb = new StringBuffer(nLongerLen);

                int nStartMarkerLen = sStartMarker.length();
                int nEndMarkerLen = sEndMarker.length();

                // Empty markers would match at every index without moving forward, so they are
                // rejected. That rejection is wrapped again by the outer catch.
                if (nStartMarkerLen == 0 || nEndMarkerLen == 0) {
                    throw new CCLRuntimeException(MSG_ZERO_LENGTH_DELIMITER);
                }

                int nIdx_OldStart = 0;
                while (true) {
                    int nIdx_Start = sOriginal.indexOf(sStartMarker, nIdx_OldStart);
                    int nIdx_MarkerStart = nIdx_Start;
                    if (nIdx_Start == -1) {
                        break;
                    }

                    // Copies the literal text since the end of the last construct, or since the
                    // start of the string.
                    if (nIdx_Start > nIdx_OldStart) {       // nIdx_OldStart is the end of the previous variable substitution or string start
                        sb.append(sOriginal.substring(nIdx_OldStart, nIdx_Start));     // The inbetween stuff
                    }

                    nIdx_Start += nStartMarkerLen;  // Now compute the beginning of the actual variable
                    // The end marker is searched only after the start marker, so "${" never counts
                    // as its own end.
                    int nIdx_End = sOriginal.indexOf(sEndMarker, nIdx_Start);

                    if (nIdx_End == -1) {
                        if (bStrict == STRICT_REPLACE) {
                            String sMsg = ("missing end-delimiter '" + sEndMarker + "' for variable starting at " + nIdx_Start);
                            throw new CCLRuntimeException(sMsg);
                        }
                        // Only one char is kept and the scan resumes right after it. The rest of
                        // the start marker is then copied as plain text on the next pass. For
                        // example, "${x" comes back as "${x".
                        sb.append(sStartMarker.charAt(0));     // Not strict: keep the first char of the start-marker literally
                        // Now continue just after that first char
                        nIdx_OldStart = nIdx_MarkerStart + 1;
                        continue;
                    }

                    String sVar = sOriginal.substring(nIdx_Start, nIdx_End);

                    String sValue = null;
                    try {
                        // Only the first end marker after the start counts, so nesting is not
                        // supported: "${a${b}}" looks up "a${b".
                        sValue = (String) mVars.get(sVar);   // null will be returned if not found.
                    } catch (NullPointerException nex) {
                        // A NullPointerException is passed through so the null-parameter checks
                        // below can report a null map.
                        throw nex;
                    } catch (Exception ex) {
                        // Other map failures, such as UnrecognizedExtendedVariableException from
                        // ExtendedVariablesReplacementMap, are wrapped here and happen in strict
                        // and non-strict mode alike.
                        throw new CCLRuntimeException(ex, "getting variable '" + sVar + "' from map");
                    }

                    if (sValue == null) {
                        if (bStrict == STRICT_REPLACE) {
                            String sMsg = (MSG_VARIABLE_NOT_IN_MAP + ": variable '" + sVar + "' starting at " + nIdx_Start + " and ending at " + nIdx_End);
                            throw new CCLRuntimeException(sMsg);
                        }
                        // Same recovery as for a missing end marker: the unknown construct stays
                        // in the output as it was, e.g. "${x}" stays "${x}".
                        sb.append(sStartMarker.charAt(0));     // Not strict: keep the first char of the start-marker literally
                        // Now continue just after that first char
                        nIdx_OldStart = nIdx_MarkerStart + 1;
                        continue;
                    }

                    sb.append(sValue);
                    // Scanning continues after the end marker, so a substituted value is never
                    // scanned for further variables.
                    nIdx_OldStart = nIdx_End + nEndMarkerLen;
                } // for each [start][variable][end] construct

                // This skip is needed only when the last construct ends exactly at the end of the
                // string.
                if (nIdx_OldStart < nLen) {
                    sb.append(sOriginal.substring(nIdx_OldStart));    //Grabs final chunk of string, unless the whole thing was used, including the end
                }

                sRet = sb.toString();
            } catch (NullPointerException nex) {   // Only time we acknowledge we can handle null as a parameter!
                // The checks run in order: main string, then map, then markers. The first null
                // found decides the message.
                if (sOriginal == null) {
                    throw new CCLRuntimeException(MSG_NULL_MAIN_STRING);
                }
                if (mVars == null) {
                    throw new CCLRuntimeException(MSG_NULL_REPLACEMENT_MAP);
                }
                if (sStartMarker == null || sEndMarker == null) {
                    throw new CCLRuntimeException(MSG_NULL_DELIMITER_STRING);
                }
                throw nex;
            } catch (Exception ex) {
                if (sStartMarker.length() == 0 || sEndMarker.length() == 0) {
                    throw (CCLRuntimeException) ex;
                }
                throw ex;
            }
        } catch (Exception ex) {
            // Every failure, the CCLRuntimeExceptions thrown above included, is wrapped once more
            // with a trimmed preview of the input of at most 50 chars ("null" for a null input).
            throw new CCLRuntimeException(ex, "replacing variables in '" + trim(String.valueOf(sOriginal), 50) + "'");
        }

        return sRet;
    }//replace

}
