package com.norbevia.ccl4j.exceptions;

/**
 * Thrown when an index lies outside its range.
 */
public class CCLIndexOutOfBoundsException extends CCLRuntimeException
{
	/**
	 * Kept fixed so serialized instances stay readable after edits to the class.
	 */
	private static final long serialVersionUID = -6412089917350348263L;

	public CCLIndexOutOfBoundsException(String sMsg)
	{
		super(sMsg);
	}
}
