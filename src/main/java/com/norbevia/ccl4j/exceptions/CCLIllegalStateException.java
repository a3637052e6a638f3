package com.norbevia.ccl4j.exceptions;

/**
 * Thrown when an object is in a state that does not allow the call.
 */
public class CCLIllegalStateException extends CCLRuntimeException
{
	/**
	 * Kept fixed so serialized instances stay readable after edits to the class.
	 */
	private static final long serialVersionUID = 7730651849117642205L;

	public CCLIllegalStateException(String sMsg)
	{
		super(sMsg);
	}
}
