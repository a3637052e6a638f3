/*
 * Checks the CCLCheck argument guards by running each failing call through thrownText, which
 * asserts the kind of CCL runtime exception thrown and returns its message for substring checks.
 * The tests cover null arguments named by position, inclusive value ranges against half-open index
 * ranges, null versus empty strings, NaN and infinite doubles, and the texts of the throw helpers,
 * including how a long value is cut short. Calls expected to pass are run bare, so any throw from
 * them fails the test.
 */
package com.norbevia.ccl4j.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.ccl4j.exceptions.CCLIllegalArgumentException;
import com.norbevia.ccl4j.exceptions.CCLIllegalStateException;
import com.norbevia.ccl4j.exceptions.CCLIndexOutOfBoundsException;
import com.norbevia.ccl4j.exceptions.CCLNoSuchElementException;
import com.norbevia.ccl4j.exceptions.CCLNullArgumentException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.exceptions.CCLUnsupportedOperationException;

import org.junit.Test;

public class CCLCheckTest
{
    /**
     * Runs the check and returns the text of the CCL exception of the expected kind that it throws.
     */
    private static String thrownText(Class clsExpected, Runnable check)
    {
        // Only CCL runtime exceptions are caught here; any other throwable leaves the test as an
        // error.
        try
        {
            check.run();
        }
        catch (CCLRuntimeException ex)
        {
            // isInstance also accepts subclasses, so a CCLNullArgumentException passes where
            // CCLIllegalArgumentException is expected; the actual class name is the failure text.
            assertTrue(ex.getClass().getName(), clsExpected.isInstance(ex));
            return ex.getMessage();
        }
        // Reached only when the check returns normally; fail throws, and the return after it is
        // there only for the compiler.
        fail("nothing thrown");
        return null;
    }

    @Test
    public void nonNullNamesTheNullValuesByPosition()
    {
        // The second of two arguments is null and is named value2, so positions count from 1.
        String sMsg = thrownText(CCLNullArgumentException.class, () -> CCLCheck.nonNull("a", null));

        assertTrue(sMsg, sMsg.indexOf("Argument value is null: value2") > -1);
        // The same call also passes as CCLIllegalArgumentException, the superclass of the
        // null-argument exception.
        thrownText(CCLIllegalArgumentException.class, () -> CCLCheck.nonNull("a", null));
        // Nulls at positions 1, 3 and 7 are listed in that order, separated by commas.
        sMsg = thrownText(CCLNullArgumentException.class, () -> CCLCheck.nonNull(null, "b", null, "d", "e", "f", null));
        assertTrue(sMsg, sMsg.indexOf("Argument value is null: value1, value3, value7'") > -1);
        // Called with a bare null, the expected text has no list of positions.
        sMsg = thrownText(CCLNullArgumentException.class, () -> CCLCheck.nonNull(null));
        assertTrue(sMsg, sMsg.indexOf("'Argument value is null'") > -1);
        CCLCheck.nonNull("a", "b", "c");
    }

    @Test
    public void rangeAndIndexMessagesNameTheValueAndBounds()
    {
        // 5 lies above the upper bound 4; the inRange(4, 0, 4) call below passes, so both ends of
        // the range are included.
        String sMsg = thrownText(CCLIllegalArgumentException.class, () -> CCLCheck.inRange(5, 0, 4));
        assertTrue(sMsg, sMsg.indexOf("Argument value 5 is outside range '0 <= 5 >= 4'") > -1);
        // NaN is rejected and printed as NaN.
        sMsg = thrownText(CCLIllegalArgumentException.class, () -> CCLCheck.inRange(Double.NaN, 0.0, 1.0));
        assertTrue(sMsg, sMsg.indexOf("Argument value NaN is outside range") > -1);
        // Index 3 with size 3 fails while index 2 passes below: indexes run from 0 up to but not
        // including the size.
        sMsg = thrownText(CCLIndexOutOfBoundsException.class, () -> CCLCheck.indexInBounds(3, 3));
        assertTrue(sMsg, sMsg.indexOf("Index value 3 is outside range (0, 3)") > -1);
        // The three-argument form adds a lower bound, and 1 lies below it.
        sMsg = thrownText(CCLIndexOutOfBoundsException.class, () -> CCLCheck.indexInBounds(1, 2, 5));
        assertTrue(sMsg, sMsg.indexOf("Index value 1 is outside range (2, 5)") > -1);
        CCLCheck.indexInBounds(2, 3);
        CCLCheck.inRange(4, 0, 4);
        sMsg = thrownText(CCLIllegalArgumentException.class, () -> CCLCheck.nonNegative(-1));
        assertTrue(sMsg, sMsg.indexOf("Argument value -1 is not >= 0") > -1);
    }

    @Test
    public void nullAndEmptyStringsAreToldApart()
    {
        String sMsg = thrownText(CCLIllegalArgumentException.class, () -> CCLCheck.validString(null));
        assertTrue(sMsg, sMsg.indexOf("String argument is null") > -1);
        // An empty string fails with a different text than null, while a single space passes.
        sMsg = thrownText(CCLIllegalArgumentException.class, () -> CCLCheck.validString(""));
        assertTrue(sMsg, sMsg.indexOf("String argument value is zero-length string") > -1);
        CCLCheck.validString(" ");
        assertTrue(CCLCheck.isBadString(""));
        assertFalse(CCLCheck.isValidString(null));
    }

    @Test
    public void predicatesTreatNaNAndEmptyRangesAsOutside()
    {
        assertFalse(CCLCheck.isInRange(Double.NaN, 0.0, 1.0));
        // NaN is neither in range nor out of range: both predicates answer false.
        assertFalse(CCLCheck.isOutOfRange(Double.NaN, 0.0, 1.0));
        assertTrue(CCLCheck.isBadDouble(Double.NEGATIVE_INFINITY));
        // Negative zero counts as a valid double; infinities do not.
        assertTrue(CCLCheck.isValidDouble(-0.0));
        // No index is valid for size 0.
        assertFalse(CCLCheck.isValidIndex(0, 0));
        // 4 lies between the lower bound 2 and the size 5.
        assertTrue(CCLCheck.isValidIndex(4, 2, 5));
        assertTrue(CCLCheck.isBadIndex(5, 5));
        // The long overload reports 5 outside 0 to 4.
        assertTrue(CCLCheck.isOutOfRange(5L, 0L, 4L));
    }

    @Test
    public void eachThrowGivesItsKindAndTrimsLongValues()
    {
        String sMsg = thrownText(CCLUnsupportedOperationException.class, () -> CCLCheck.throwUnsupported("fly"));
        assertTrue(sMsg, sMsg.indexOf("Operation 'fly' is not supported") > -1);
        // With an empty operation name the text leaves the name out.
        sMsg = thrownText(CCLUnsupportedOperationException.class, () -> CCLCheck.throwUnsupported(""));
        assertTrue(sMsg, sMsg.indexOf("'Operation is not supported'") > -1);
        // A null object is shown as [null].
        sMsg = thrownText(CCLIllegalStateException.class, () -> CCLCheck.throwIllegalState(null, "closed"));
        assertTrue(sMsg, sMsg.indexOf("Object '[null]' is in an illegal state; Message is 'closed'") > -1);
        sMsg = thrownText(CCLNoSuchElementException.class, () -> CCLCheck.throwNoSuchElement(7));
        assertTrue(sMsg, sMsg.indexOf("No such element number 7") > -1);
        sMsg = thrownText(CCLIllegalArgumentException.class, () -> CCLCheck.validDouble(Double.POSITIVE_INFINITY));
        assertTrue(sMsg, sMsg.indexOf("is infinite") > -1);

        // Builds a 200-character value to exercise trimming.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 200; i++)
        {
            sb.append('x');
        }
        final String sLong = sb.toString();
        sMsg = thrownText(CCLIllegalArgumentException.class, () -> CCLCheck.throwMustEqual(sLong, "y"));
        // The 200-character value is cut to its first 97 characters plus "...", 100 characters in
        // all, while the short "y" stays whole.
        assertTrue(sMsg, sMsg.indexOf("'" + sLong.substring(0, 97) + "...' must equal 'y'") > -1);
    }
}
