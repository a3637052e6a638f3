/*
 * Exercises CCLStringUtils' splitting, variable substitution, substring replacement, length
 * trimming, joining and UTF-8 conversion, and checks which bad inputs raise CCLRuntimeException.
 * The local assertThrows accepts only that exception type, so any other exception escapes and
 * fails the test.
 */
package com.norbevia.ccl4j.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CCLStringUtilsTest
{
    /**
     * Passes only if r throws CCLRuntimeException or a subclass; a normal return reaches fail(),
     * whose AssertionError is not caught.
     */
    private static void assertThrows(Runnable r)
    {
        try
        {
            r.run();
            fail("nothing thrown");
        }
        catch (CCLRuntimeException ex)
        {
        }
    }

    @Test
    public void splitKeepsOrTrimsAndDropsEmptyTokens()
    {
        // By default tokens keep their spaces, and a trailing delimiter yields a final empty
        // token, giving three tokens.
        assertArrayEquals(new String[] {"a", " b ", ""}, CCLStringUtils.split("a:: b ::", "::"));
        // With both flags, " b " becomes "b", and the blank tokens after it are dropped.
        assertArrayEquals(new String[] {"a", "b"},
            CCLStringUtils.split("a:: b :: ::", "::", CCLStringUtils.SPLIT_TRIM, CCLStringUtils.SPLIT_EXCLUDE_EMPTY));
        // Empty input still gives one empty token, while an empty delimiter or null input is
        // rejected.
        assertArrayEquals(new String[] {""}, CCLStringUtils.split("", ","));
        assertThrows(() -> CCLStringUtils.split("a,b", ""));
        assertThrows(() -> CCLStringUtils.split(null, ","));
    }

    @Test
    public void replaceIsStrictOrLeavesUnknownVariablesAsTheyWere()
    {
        Map m = new HashMap();
        m.put("a", "x");

        // Not-strict mode fills known names, leaves the unknown ${b} as written and passes the
        // unclosed "${c" through.
        assertEquals("I x ${b} ${c", CCLStringUtils.replace("I ${a} ${b} ${c", m, CCLStringUtils.NOT_STRICT_REPLACE));
        // Default mode is strict: an unknown name or an unclosed reference throws.
        assertThrows(() -> CCLStringUtils.replace("I ${a} ${b}", m));
        assertThrows(() -> CCLStringUtils.replace("I ${a", m));
        // One delimiter serves as both opener and closer, so "$a$" is the variable a.
        assertEquals("x-x", CCLStringUtils.replace("$a$-$a$", m, "$"));
        // The extended map resolves entity names such as lt as well as the wrapped map's keys.
        assertEquals("<x", CCLStringUtils.replace("${lt}${a}", new CCLStringUtils.ExtendedVariablesReplacementMap(m)));
        // An empty opening delimiter is rejected.
        assertThrows(() -> CCLStringUtils.replace("${a}", m, "", "}"));
    }

    @Test
    public void replaceAllFirstAndWithLimit()
    {
        // Matching runs left to right without overlap: "aa" matches once at the start of "aaa",
        // leaving "ba".
        assertEquals("ba", CCLStringUtils.replaceAll("aaa", "aa", "b"));
        assertEquals("a-b.c", CCLStringUtils.replaceFirst("a.b.c", ".", "-"));
        // A limit of 2 replaces only the first two matches; a limit of 0 replaces none.
        assertEquals("yyxx", CCLStringUtils.replaceWithLimit("xxxx", "x", "y", 2));
        assertEquals("xx", CCLStringUtils.replaceWithLimit("xx", "x", "y", 0));
        assertEquals("", CCLStringUtils.replaceAll("xx", "x", ""));
        // An empty search string or a null replacement throws.
        assertThrows(() -> CCLStringUtils.replaceAll("xx", "", "y"));
        assertThrows(() -> CCLStringUtils.replaceAll("xx", "x", null));
    }

    @Test
    public void trimCutsToTheMaximumLengthWithAnEllipsis()
    {
        // For a maximum of 6 the result is 3 characters plus "...", exactly 6. A maximum of 2
        // leaves no room for the ellipsis and gives "". A string within the limit comes back
        // unchanged.
        assertEquals("abc...", CCLStringUtils.trim("abcdefgh", 6));
        assertEquals("", CCLStringUtils.trim("abcdefgh", 2));
        assertEquals("abc", CCLStringUtils.trim("abc", 3));
        assertThrows(() -> CCLStringUtils.trim("abc", -1));
        assertThrows(() -> CCLStringUtils.trim(null, 3));
    }

    @Test
    public void joinShowsOrDropsNulls()
    {
        Object[] vItems = new Object[] {"a", null, Integer.valueOf(3)};

        // The collection form separates with ", " and shows null as "[null]".
        assertEquals("a, [null], 3", CCLStringUtils.join(Arrays.asList(vItems)));
        // The flag skips null items along with their separators.
        assertEquals("a, 3", CCLStringUtils.join(vItems, CCLStringUtils.JOIN_IGNORE_NULLS));
        // A String second argument is used as the separator.
        assertEquals("a-[null]-3", CCLStringUtils.join(vItems, "-"));
        // With true as second argument, the lone null gives an empty result rather than "[null]".
        assertEquals("", CCLStringUtils.join(new Object[] {null}, true));
    }

    @Test
    public void extendedVariablesAreEntityNamesOrUnicodeCharacters() throws Exception
    {
        // Entity names resolve to their characters; "u" followed by hex digits gives the character
        // with that code.
        assertEquals("<", CCLStringUtils.getExtendedVariable("lt"));
        assertEquals("\u00a0", CCLStringUtils.getExtendedVariable("nbsp"));
        assertEquals("\u203b", CCLStringUtils.getExtendedVariable("u203b"));
        try
        {
            // An unknown name raises a checked exception that carries the name.
            CCLStringUtils.getExtendedVariable("nosuch");
            fail();
        }
        catch (CCLStringUtils.UnrecognizedExtendedVariableException ex)
        {
            assertEquals("nosuch", ex.getVariable());
        }
        assertArrayEquals(new byte[] {'a', (byte) 0xc3, (byte) 0xa9}, CCLStringUtils.String2UTF8ByteArray("a\u00e9"));
        assertThrows(() -> CCLStringUtils.String2UTF8ByteArray(null));
    }
}
