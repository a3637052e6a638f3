package com.norbevia.ccl4j.diagnostics;

import com.norbevia.ccl4j.exceptions.CCLIllegalArgumentException;
import com.norbevia.ccl4j.exceptions.CCLIllegalStateException;
import com.norbevia.ccl4j.exceptions.CCLIndexOutOfBoundsException;
import com.norbevia.ccl4j.exceptions.CCLNoSuchElementException;
import com.norbevia.ccl4j.exceptions.CCLNullArgumentException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.exceptions.CCLUnsupportedOperationException;
import com.norbevia.ccl4j.util.CCLStringUtils;

/**
 * Static-only helpers that test argument values and throw CCL runtime exceptions, each with a
 * readable message naming the offending value.
 */
public final class CCLCheck
{
	/**
	 * Private constructor so the class is never instantiated; every member is static.
	 */
	private CCLCheck() { };

	public static final String DEBUG_PROPERTY =
		"com.norbevia.ccl4j.diagnostics.CCLCheck.debug";

	/**
	 * Read once at class load from the system property below and shared by every thread. It is
	 * public and non-final, so code may switch the printing on or off at run time.
	 */
	public static boolean debug;

	/**
	 * Boolean.getBoolean is true only when the named system property is set to "true" (case
	 * ignored). A missing or other value leaves debug false.
	 */
	static
	{
		debug = Boolean.getBoolean(DEBUG_PROPERTY);
	}

	/**
	 * All the throwX functions go through this to deal with the
	 * debug flag. Unmanaged exceptions are printed before throwing.
	 */

	private static void printAndThrow(CCLRuntimeException ex)
	{
		// With debug off, nothing is printed and the exception is only thrown. Callers that catch
		// and handle it see no console output.
		if (debug)
		{
			// Printing happens before the throw, so a caller may still catch and recover. The note
			// keeps a printed trace from being read as a failure.
			System.err.println("Printing for informational purposes; exception may actually be handled.");
			System.err.println(ex.getMessage());

			ex.printStackTrace();
		}

		// Every throwX method ends here. None of them returns normally, even though each is
		// declared void.
		throw ex;
	}

	/**
	 * Test for bad double parameter values.
	 *
	 * @param	value	The double parameter to test.
	 * @return true iff bad value; isValidDouble is the opposite.
	 */
	public static boolean isBadDouble(double value)
	{
		// Finite values, including zero and negative zero, are accepted. Only NaN and both
		// infinities count as bad.
		return (Double.isNaN(value) || Double.isInfinite(value));
	}

	/**
	 * Test for bad string values.
	 *
	 * @param	str	The string parameter to test.
	 * @return true iff bad value; isValidString is the opposite.
	 */
	public static boolean isBadString(String str)
	{
		// An empty string and a null count as equally bad. A string of spaces is not bad.
		return (str == null || str.length() == 0);
	}


	/**
	 * Test for a value within a range, inclusive.
	 *
	 * @param	value			The value to be tested.
	 * @param	minInclusive		Minimum (inclusive) value for range test.
	 * @param	maxInclusive		Maximum (inclusive) value for range test.
	 *
	 * @return	true iff the value is in the range, inclusive, otherwise false.
	 */
	public static boolean isInRange(double value, double minInclusive, double maxInclusive)
	{
		// Any comparison with NaN is false, so a NaN value, or a NaN bound, never lies in range.
		return (value >= minInclusive) && (value <= maxInclusive);
	}

	/**
	 * Test for a value within a range, inclusive.
	 *
	 * @param	value			The value to be tested.
	 * @param	minInclusive		Minimum (inclusive) value for range test.
	 * @param	maxInclusive		Maximum (inclusive) value for range test.
	 *
	 * @return	true iff the value is in the range, inclusive, otherwise false.
	 */
	public static boolean isInRange(long value, long minInclusive, long maxInclusive)
	{
		return (value >= minInclusive) && (value <= maxInclusive);
	}

	/**
	 * Test for non-null object parameter value.
	 *
	 * @param	arg			The object to test.
	 * @return true iff value is not null.
	 */
	public static boolean isNotNull(Object arg)
	{
		return (arg != null);
	}

	/**
	 * Test for value outside a range, inclusive.
	 *
	 * @param	l			The value to be tested.
	 * @param	minInclusive		Minimum (inclusive) value for range test.
	 * @param	maxInclusive		Maximum (inclusive) value for range test.
	 *
	 * @return	true iff the value is outside the range, otherwise false.
	 */
	public static boolean isOutOfRange(long l, long minInclusive, long maxInclusive)
	{
		// This is the exact negation of the long isInRange. Example: l = 5 with range 0..4 gives
		// true.
		return (l < minInclusive) || (l > maxInclusive);
	}

	/**
	 * Test for value outside a range, inclusive.
	 *
	 * @param	value			The value to be tested.
	 * @param	minInclusive		Minimum (inclusive) value for range test.
	 * @param	maxInclusive		Maximum (inclusive) value for range test.
	 *
	 * @return	true iff the value is outside the range, otherwise false.
	 */
	public static boolean isOutOfRange(double value, double minInclusive, double maxInclusive)
	{
		// This is not the negation of the double isInRange when NaN is involved. A NaN value is
		// neither in range nor out of range, because every comparison with it is false.
		return (value < minInclusive) || (value > maxInclusive);
	}

	/**
	 * Test for valid double parameter values.
	 *
	 * @param	d			The double parameter to test.
	 * @return true iff value is ok; isBadDouble is opposite.
	 */
	public static boolean isValidDouble(double d)
	{
		return (!Double.isNaN(d) && !Double.isInfinite(d));
	}

	/**
	 * Test for valid index parameter values in the context of an array, that is, from 0 to maxExclusive.
	 *
	 * @param	index			The value to be tested.
	 * @param	maxExclusive		Maximum (exclusive) index value for range test.
	 *
	 * @return	true iff the value is in the range, otherwise false.
	 */
	public static boolean isValidIndex(long index, long maxExclusive)
	{
		// The exclusive upper bound becomes inclusive by subtracting 1. Example: maxExclusive = 3
		// accepts 0, 1 and 2. With maxExclusive = 0 the range 0..-1 is empty, so no index is
		// valid.
		return isInRange(index, 0, maxExclusive - 1);
	}

	/**
	 * Test for valid index parameter values from minInclusive to maxExclusive.
	 *
	 * @param	index			The value to be tested.
	 * @param	minInclusive		Minimum (inclusive) index value for range test.
	 * @param	maxExclusive		Maximum (exclusive) index value for range test.
	 *
	 * @return	true iff the value is in the range, otherwise false.
	 */
	public static boolean isValidIndex(long index, long minInclusive, long maxExclusive)
	{
		// Example: minInclusive = 2 and maxExclusive = 5 accept 2, 3 and 4. If maxExclusive is
		// Long.MIN_VALUE, the subtraction wraps to Long.MAX_VALUE.
		return isInRange(index, minInclusive, maxExclusive - 1);
	}

	/**
	 * Test for invalid index parameter values in the context of an array, that is, from 0 to maxExclusive.
	 *
	 * @param	index			The value to be tested.
	 * @param	maxExclusive		Maximum (exclusive) index value for range test.
	 *
	 * @return	true iff the value is outside the range, otherwise false.
	 */
	public static boolean isBadIndex(long index, long maxExclusive)
	{
		// Delegates with a lower bound of 0, so this is the exact negation of the two-argument
		// isValidIndex.
		return isBadIndex(index, 0, maxExclusive);
	}

	/**
	 * See if an index is not within a range, from minInclusive to maxExclusive.
	 *
	 * @param	index			The value to be tested.
	 * @param	minInclusive		Minimum (inclusive) index value for range test.
	 * @param	maxExclusive		Maximum (exclusive) index value for range test.
	 *
	 * @return	true iff the value is outside the range, otherwise false.
	 */
	public static boolean isBadIndex(long index, long minInclusive, long maxExclusive)
	{
		return isOutOfRange(index, minInclusive, maxExclusive - 1);
	}

	/**
	 * Test that a string is non-null and non-zero-length.
	 *
	 * @param	str			The string to be tested.
	 *
	 * @return	true iff the string is non-null and non-zero-length, otherwise false.
	 */
	public static boolean isValidString(String str)
	{
		return (str != null && str.length() > 0);
	}

	/**
	 * Throw any exception of type CCLRuntimeException.
	 *
	 * @param	rx	Outgoing runtime exception.
	 */
	public static void throwCCLRuntimeException(CCLRuntimeException rx)
	{
		printAndThrow(rx);
	}

	/**
	 * Test for any null pointers and throw exception if any null pointers found.
	 */
	public static void nonNull(Object value)
	{
		// The single-argument form uses the generic message because there are no other values to
		// name.
		if (value == null)
		{
			throwArgumentNull();
		}
		return;
	}

	/**
	 * Test for any null pointers and throw exception if any null pointers found.
	 *
	 * @param	value1	The first value to be tested.
	 * @param	value2	The second value to be tested.
	 */
	public static void nonNull(Object value1, Object value2)
	{
		// All arguments are passed on, not only the null ones, so that a null's position maps to
		// its name "valueN".
		if (value1 == null || value2 == null)
		{
			throwArgumentNull(
				new Object [] { value1, value2 }
			);
		}
		return;
	}

	/**
	 * Test for any null pointers and throw exception if any null pointers found.
	 *
	 * @param	value1	The first value to be tested.
	 * @param	value2	The second value to be tested.
	 * @param	value3	The third value to be tested.
	 */
	public static void nonNull(Object value1, Object value2, Object value3)
	{
		if (value1 == null || value2 == null || value3 == null)
		{
			throwArgumentNull(
				new Object [] { value1, value2, value3 }
			);
		}
		return;
	}

	/**
	 * Test for any null pointers and throw exception if any null pointers found.
	 *
	 * @param	value1	The first value to be tested.
	 * @param	value2	The second value to be tested.
	 * @param	value3	The third value to be tested.
	 * @param	value4	The fourth value to be tested.
	 */
	public static void nonNull(
		Object value1,
		Object value2,
		Object value3,
		Object value4
	)
	{
		if (value1 == null || value2 == null || value3 == null || value4 == null)
		{
			throwArgumentNull(
				new Object [] { value1, value2, value3, value4 }
			);
		}
		return;
	}

	/**
	 * Test for any null pointers and throw exception if any null pointers found.
	 *
	 * @param	value1	The first value to be tested.
	 * @param	value2	The second value to be tested.
	 * @param	value3	The third value to be tested.
	 * @param	value4	The fourth value to be tested.
	 * @param	value5	The fifth value to be tested.
	 */
	public static void nonNull(
		Object value1,
		Object value2,
		Object value3,
		Object value4,
		Object value5
	)
	{
		if (value1 == null || value2 == null || value3 == null || value4 == null || value5 == null)
		{
			throwArgumentNull(
				new Object [] { value1, value2, value3, value4, value5 }
			);
		}
		return;
	}

	/**
	 * Test for any null pointers and throw exception if any null pointers found.
	 *
	 * @param	value1	The first value to be tested.
	 * @param	value2	The second value to be tested.
	 * @param	value3	The third value to be tested.
	 * @param	value4	The fourth value to be tested.
	 * @param	value5	The fifth value to be tested.
	 * @param	value6	The sixth value to be tested.
	 */
	public static void nonNull(
		Object value1,
		Object value2,
		Object value3,
		Object value4,
		Object value5,
		Object value6
	)
	{
		if (value1 == null || value2 == null || value3 == null || value4 == null || value5 == null || value6 == null)
		{
			throwArgumentNull(
				new Object [] { value1, value2, value3, value4, value5, value6 }
			);
		}
		return;
	}

	/**
	 * Test for any null pointers and throw exception if any null pointers found.
	 *
	 * @param	value1	The first value to be tested.
	 * @param	value2	The second value to be tested.
	 * @param	value3	The third value to be tested.
	 * @param	value4	The fourth value to be tested.
	 * @param	value5	The fifth value to be tested.
	 * @param	value6	The sixth value to be tested.
	 * @param	value7	The seventh value to be tested.
	 */
	public static void nonNull(
		Object value1,
		Object value2,
		Object value3,
		Object value4,
		Object value5,
		Object value6,
		Object value7
	)
	{
		if (value1 == null || value2 == null || value3 == null || value4 == null || value5 == null || value6 == null || value7 == null)
		{
			throwArgumentNull(
				new Object [] { value1, value2, value3, value4, value5, value6, value7 }
			);
		}
		return;
	}

	/**
	 * Write a detailed NULL-value message.
	 */
	private static String buildNullObjectMessage(Object values[])
	{
		// The array has the same length as the input. Only null positions get a name, so non-null
		// positions stay null and the position of each name is kept.
		Object [] strings = new Object [ values.length ];
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] == null)
			{
				strings[ i ] = new StringBuffer()
					.append("value")
					.append(Integer.toString(i + 1))
					.toString();
			}
		}

		// The second argument controls how CCLStringUtils.join treats the null slots; the message
		// must show only the names.
		return CCLStringUtils.join(strings, true);
	}

	/**
	 * Throw an ArgumentNull exception with a generic message.
	 */
	public static void throwArgumentNull()
	{
		String msg = "Argument value is null";
		printAndThrow(new CCLNullArgumentException(msg));
	}

	/**
	 * Throw an Argument Null exception listing values that were null.
	 *
	 * @param	values		The argument values; each null entry is named in the message.
	 */
	public static void throwArgumentNull(Object values[])
	{
		// The values array is read directly, so a null array fails before any exception of this
		// class is built.
		String sMsg = new StringBuffer()
			.append("Argument value is null: ")
			.append(buildNullObjectMessage(values))
			.toString();

		printAndThrow(new CCLNullArgumentException(sMsg));
	}

	/**
	 * Throw an Argument Null exception with a simple message.
	 *
	 * @param	sMsg			Message to assign to the exception.
	 */
	public static void throwArgumentNull(String sMsg)
	{
		printAndThrow(new CCLNullArgumentException(sMsg));
	}

	/**
	 * Throw a CCLIllegalArgumentException given a message.
	 *
	 * @param	msg			Exception message.
	 */
	public static void throwIllegalArgumentExceptionMessage(String msg)
	{
		printAndThrow(new CCLIllegalArgumentException(msg));
	}

	/**
	 * Throw an Illegal Argument exception.
	 */
	public static void throwIllegalArgumentException()
	{
		String msg = "Argument is not a legal value";
		printAndThrow(new CCLIllegalArgumentException(msg));
	}

	/**
	 * Throw an Illegal Argument exception.
	 */
	public static void throwIllegalArgumentException(Object arg)
	{
		// The object's text is cut to at most 100 characters, so a huge toString() cannot swamp
		// the message.
		String sArg = getTrimmedObjectString(arg);
		String msg = new StringBuffer()
			.append("Argument value '").append(sArg).append("' is not legal")
			.toString();

		printAndThrow(new CCLIllegalArgumentException(msg));
	}

	/**
	 * Throw an wrong-type, Illegal Argument exception.
	 */
	public static void throwIllegalArgumentExceptionType()
	{
		String msg = "Argument is not the right type";
		printAndThrow(new CCLIllegalArgumentException(msg));
	}

	/**
	 * Test for non-negative numbers.
	 *
	 * @param	l			The long to test.
	 */
	public static void nonNegative(long l)
	{
		// Zero passes. Only strictly negative values are rejected.
		if (l >= 0) return;
		String msg = new StringBuffer()
				.append("Argument value ").append(l).append(" is not >= 0")
				.toString();

		printAndThrow(new CCLIllegalArgumentException(msg));
	}

	/**
	 * Test for non-negative numbers.
	 *
	 * @param	value			The double to test.
	 */
	public static void nonNegative(double value)
	{
		// A NaN value fails this test, because NaN >= 0 is false, and is reported as "NaN is not
		// >= 0".
		if (value >= 0) return;
		String msg = new StringBuffer()
				.append("Argument value ").append(value).append(" is not >= 0")
				.toString();

		printAndThrow(new CCLIllegalArgumentException(msg));
	}

	/**
	 * Test for a range.
	 *
	 * @param	value			The value to be tested.
	 * @param	minInclusive		Minimum (inclusive) value for range test.
	 * @param	maxInclusive		Maximum (inclusive) value for range test.
	 */
	public static void inRange(long value, long minInclusive, long maxInclusive)
	{
		// The long overload has no NaN case, so the message always reflects a real out-of-range
		// value.
		if (isInRange(value, minInclusive, maxInclusive)) return;

		String msg = new StringBuffer()
			.append("Argument value ").append(value).append(" is outside range ")
			.append("'").append(minInclusive).append(" <= ").append(value).append(" >= ").append(maxInclusive).append("'").toString();

		printAndThrow(new CCLIllegalArgumentException(msg));
	}

	/**
	 * Test for a range.
	 *
	 * @param	value			The value to be tested.
	 * @param	minInclusive		Minimum (inclusive) value for range test.
	 * @param	maxInclusive		Maximum (inclusive) value for range test.
	 */
	public static void inRange(double value, double minInclusive, double maxInclusive)
	{
		// NaN for the value or either bound fails here and is reported as out of range.
		if (isInRange(value, minInclusive, maxInclusive)) return;

		String msg = new StringBuffer()
			.append("Argument value ").append(value).append(" is outside range ")
			.append("'").append(minInclusive).append(" <= ").append(value).append(" >= ").append(maxInclusive).append("'").toString();

		printAndThrow(new CCLIllegalArgumentException(msg));
	}

	/**
	 * Throw an out of range index exception if the value is not between 0 and maxExlusive.
	 *
	 * @param	value			The value to be tested.
	 * @param	maxExclusive		Maximum (exlusive) value for index test.
	 */
	public static void indexInBounds(int value, int maxExclusive)
	{
		// The quick check avoids building a message on the common, valid path. On failure the
		// three-argument form rechecks and throws with 0 as the minimum.
		if (isValidIndex(value, maxExclusive)) return;
		// The int arguments widen to long for the check, so maxExclusive - 1 cannot overflow here.
		indexInBounds(value, 0, maxExclusive);
	}

	/**
	 * Throw an out of range index exception.
	 *
	 * @param	value			The value to be tested.
	 * @param	minInclusive		Minimum (inclusive) value for range test.
	 * @param	maxExclusive		Maximum (exlusive) value for range test.
	 */
	public static void indexInBounds(int value, int minInclusive, int maxExclusive)
	{
		if (isValidIndex(value, minInclusive, maxExclusive)) return;

		String msg = new StringBuffer()
			.append("Index value ").append(value).append(" is outside range ")
			.append("(").append(minInclusive).append(", ").append(maxExclusive).append(")")
			.toString();

		printAndThrow(new CCLIndexOutOfBoundsException(msg));
	}

	/**
	 * Throw a no such element exception.
	 */
	public static void throwNoSuchElement()
	{
		String msg = "There is no such element";
		printAndThrow(new CCLNoSuchElementException(msg));
	}

	/**
	 * Throw a no such element exception with info about the argument's integer value.
	 */
	public static void throwNoSuchElement(int arg)
	{
		String msg = new StringBuffer()
			.append("No such element number ")
			.append(arg).toString();

		printAndThrow(new CCLNoSuchElementException(msg));
	}

	/**
	 * Throw an Argument Exception because two arguments must be equal.
	 *
	 * @param	arg			The first argument.
	 * @param	other			The other argument.
	 */
	public static void throwMustEqual(Object arg, Object other)
	{
		// Both arguments pass through getTrimmedObjectString, so null prints as "[null]" and not
		// as "null".
		String sArg = getTrimmedObjectString(arg);
		String sOther = getTrimmedObjectString(other);

		String msg = new StringBuffer()
			.append("Object argument ").append("'")
			.append(sArg).append("' must equal '").append(sOther).append("'")
			.toString();

		printAndThrow(new CCLIllegalArgumentException(msg));
	}

	/**
	 * Throw an Argument Exception because two arguments must not be equal.
	 *
	 * @param	arg			The first argument.
	 * @param	other			The other argument.
	 */
	public static void throwMustNotEqual(Object arg, Object other)
	{
		String sArg = getTrimmedObjectString(arg);
		String sOther = getTrimmedObjectString(other);

		String msg = new StringBuffer()
			.append("Object argument ").append("'")
			.append(sArg).append("' must not equal '").append(sOther).append("'")
			.toString();

		printAndThrow(new CCLIllegalArgumentException(msg));
	}

	/**
	 * Test for valid doubles.
	 *
	 * @param	value			The double value of an argument.
	 */
	public static void validDouble(double value)
	{
		if (isValidDouble(value)) return;

		// This is reached only for NaN or an infinity, so the else branch covers both positive and
		// negative infinity.
		String msg = "";
		if (Double.isNaN(value))
		{
			msg = "Argument value of type double is NaN (not a number)";
		}
		else
		{
			msg = "Argument value of type double is infinite";
		}

		printAndThrow(new CCLIllegalArgumentException(msg));
	}

	/**
	 * Test for valid strings.
	 *
	 * @param	string			The String to test.
	 */
	public static void validString(String string)
	{
		if (isValidString(string)) return;

		// The empty-string message is the default. It is replaced only when the string is null.
		String msg = "String argument value is zero-length string";
		if (string == null)
		{
			msg = "String argument is null";
		}

		printAndThrow(new CCLIllegalArgumentException(msg));
	}

	/**
	 * Throw an Unsupported Operation exception for a known but unsupported API.
	 */
	public static void throwUnsupported()
	{
		String msg = "Operation is not supported";
		printAndThrow(new CCLUnsupportedOperationException(msg));
	}

	/**
	 * Throw an Unsupported Operation exception for a known but unsupported API.
	 *
	 * @param 	sOperation		The name of the unsupported operation.
	 */
	public static void throwUnsupported(String sOperation)
	{
		String msg = "Operation is not supported";
		// A null or empty operation name falls back to the generic message, so the quotes never
		// appear around empty text.
		if (CCLCheck.isValidString(sOperation))
		{
			msg = new StringBuffer()
				.append("Operation ")
				.append("'")
				.append(sOperation)
				.append("' is not supported")
				.toString();
		}

		printAndThrow(new CCLUnsupportedOperationException(msg));
	}

	/**
	 * Throw an Illegal State Exception for an object.
	 *
	 * @param	obj			Object causing exception.
	 */
	public static void throwIllegalState(Object obj)
	{
		String sArg = getTrimmedObjectString(obj);
		String msg = new StringBuffer()
			.append("Object ")
			.append("'")
			.append(sArg)
			.append("' is in an illegal state.")
			.toString();

		printAndThrow(new CCLIllegalStateException(msg));
	}

	/**
	 * Throw an Illegal State Exception for an object.
	 *
	 * @param	obj			Object causing exception.
	 * @param	msgParam		i18n message.
	 */
	public static void throwIllegalState(Object obj, String msgParam)
	{
		// msgParam is appended as it is. A null value prints as "null" and is not trimmed, unlike
		// obj.
		String sArg = getTrimmedObjectString(obj);
		String msg = new StringBuffer()
			.append("Object ")
			.append("'")
			.append(sArg)
			.append("' is in an illegal state")
			.append("; Message is ")
			.append("'")
			.append(msgParam)
			.append("'")
			.toString();

		printAndThrow(new CCLIllegalStateException(msg));
	}

	/**
	 * Return a representational string, trimmed to reasonable length.
	 *
	 * @param	arg		The object to represent.
	 *
	 * @return	clean string.
	 */
	private static String getTrimmedObjectString(Object arg)
	{
		// The maximum length in characters of an object's text inside any exception message.
		final int TRIMMED_OBJECT_STRING_LENGTH = 100;

		// This placeholder is used instead of calling toString on null.
		String sArg = "[null]";
		if (arg != null)
		{
			sArg = CCLStringUtils.trim(arg.toString(), TRIMMED_OBJECT_STRING_LENGTH);
		}

		return sArg;
	}
}
