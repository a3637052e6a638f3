package com.norbevia.ccl4j.exceptions;

/**
 * Thrown when an argument value is null.
 */
public class CCLNullArgumentException extends CCLIllegalArgumentException
{
	/**
	 * Extends the illegal-argument kind, so catching that one also catches this one.
	 */
	private static final long serialVersionUID = -2590274114372861534L;

	public CCLNullArgumentException(String sMsg)
	{
		super(sMsg);
	}
}
