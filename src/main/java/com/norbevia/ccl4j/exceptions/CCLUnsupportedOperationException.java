package com.norbevia.ccl4j.exceptions;

/**
 * Thrown when a known operation is not supported.
 */
public class CCLUnsupportedOperationException extends CCLRuntimeException
{
	/**
	 * Kept fixed so serialized instances stay readable after edits to the class.
	 */
	private static final long serialVersionUID = -3357102946688171524L;

	public CCLUnsupportedOperationException(String sMsg)
	{
		super(sMsg);
	}
}
