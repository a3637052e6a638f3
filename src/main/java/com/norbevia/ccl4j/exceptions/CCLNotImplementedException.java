package com.norbevia.ccl4j.exceptions;

/**
 * Thrown by a call that is not implemented.
 */
public class CCLNotImplementedException extends CCLRuntimeException
{
	/**
	 * Kept fixed so serialized instances stay readable after edits to the class.
	 */
	private static final long serialVersionUID = 5061328870041956687L;

	public CCLNotImplementedException(String sMsg)
	{
		super(sMsg);
	}
}
