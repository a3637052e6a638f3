package com.norbevia.ccl4j.exceptions;

/**
 * Thrown when an asked-for element does not exist.
 */
public class CCLNoSuchElementException extends CCLRuntimeException
{
	/**
	 * Kept fixed so serialized instances stay readable after edits to the class.
	 */
	private static final long serialVersionUID = 1920874563018823452L;

	public CCLNoSuchElementException(String sMsg)
	{
		super(sMsg);
	}
}
