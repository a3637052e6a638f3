package com.norbevia.ccl4j.exceptions;

/**
 * Thrown when an argument value is not legal.
 */
public class CCLIllegalArgumentException extends CCLRuntimeException
{
	/**
	 * Kept fixed so serialized instances stay readable after edits to the class.
	 */
	private static final long serialVersionUID = 4183562099541728361L;

	public CCLIllegalArgumentException(String sMsg)
	{
		super(sMsg);
	}
}
