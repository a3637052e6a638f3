package com.norbevia.ccl4j.exceptions;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.message.CCLMsg;
import com.norbevia.ccl4j.message.CCLMsgInfo;
import com.norbevia.ccl4j.message.CCLMsgParam;
import com.norbevia.ccl4j.resource.CCLResource;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;

/**
 * This is a checked exception whose state (message data, properties and problem kind) is held in a
 * CCLExceptionImpl; most methods delegate to it.
 */
public class CCLException extends Exception implements ICCLExceptionHandling
{
	static final long serialVersionUID = -1006155497243764567L;

	/**
	 * Set by every constructor through init, and it is replaced only by setImpl, which rejects
	 * null. Methods that delegate assume it is non-null.
	 */
	CCLExceptionImpl _impl;

	/**
	 * Constructor with key specified.
	 *
	 * @param	sCode			Unique identifier of the message definition to use in interpreting this exception.
	 */
	public CCLException(String sCode)
	{
		// super() must come first, so the Throwable's own message is set to the code before
		// validation runs. An invalid code still throws, a CCLIllegalArgumentException from
		// CCLCheck, not a CCLException.
		super(sCode);
		CCLCheck.validString(sCode);

		_impl = null;
		// Every constructor passes 4 as the errorCode to CCLExceptionImpl.
		init(null, sCode, 4, null);
	}

	/**
	 * Constructor with cause specified.
	 *
	 * @param	thChained			The Throwable to wrap up in a CCLException wrapper.
	 */
	public CCLException(Throwable thChained)
	{
		// With a null cause, super(thChained) runs first, then nonNull throws an unchecked
		// CCLNullArgumentException.
		super(thChained);
		CCLCheck.nonNull(thChained);

		_impl = null;
		init(thChained, null, 4, null);
	}

	/**
	 * Constructor with key and cause specified.
	 *
	 * @param	thChained		The cause of this exception.
	 * @param	sCode			Unique identifier of the message definition to use in interpreting this exception.
	 */
	public CCLException(Throwable thChained, String sCode)
	{
		super(sCode, thChained);
		CCLCheck.nonNull(thChained);
		CCLCheck.validString(sCode);

		_impl = null;
		init(thChained, sCode, 4, null);
	}

	/**
	 * Constructor with key and message parameter.
	 *
	 * @param	sCode			Unique identifier of the message definition to use in interpreting this exception.
	 * @param	msgParam		The message parameter.
	 */
	public CCLException(String sCode, CCLMsgParam msgParam)
	{
		super(sCode);
		CCLCheck.validString(sCode);
		CCLCheck.nonNull(msgParam);

		_impl = null;
		CCLMsgParam[] params = null;
		// A null parameter has already thrown in nonNull above, so params is always a one-element
		// array here.
		if (msgParam != null) params = new CCLMsgParam[] { msgParam };
		init(null, sCode, 4, params);
	}

	/**
	 * Constructor with key, cause and message parameter specified.
	 *
	 * @param	thChained		The cause of this exception.
	 * @param	sCode			Unique identifier of the message definition to use in interpreting this exception.
	 * @param	msgParam		The message parameter.
	 */
	public CCLException(Throwable thChained, String sCode, CCLMsgParam msgParam)
	{
		super(sCode, thChained);
		CCLCheck.nonNull(thChained, msgParam);
		CCLCheck.validString(sCode);

		_impl = null;
		CCLMsgParam [] params = new CCLMsgParam [] { msgParam };
		init(thChained, sCode, 4, params);
	}

	/**
	 * Constructor with key and two message parameters.
	 *
	 * @param	sCode			Unique identifier of the message definition to use in interpreting this exception.
	 * @param	msgParam1		The first message parameter.
	 * @param	msgParam2		The second message parameter.
	 */
	public CCLException(String sCode, CCLMsgParam msgParam1, CCLMsgParam msgParam2)
	{
		super(sCode);
		CCLCheck.validString(sCode);
		CCLCheck.nonNull(msgParam1, msgParam2);

		_impl = null;
		init(null, sCode, 4,
				new CCLMsgParam[] { msgParam1, msgParam2 }
		);
	}

	/**
	 * Constructor with key, cause and two message parameters.
	 *
	 * @param	thChained		The cause of this exception.
	 * @param	sCode			Unique identifier of the message definition to use in interpreting this exception.
	 * @param	msgParam1		The first message parameter.
	 * @param	msgParam2		The second message parameter.
	 */
	public CCLException(
		Throwable thChained,
		String sCode,
		CCLMsgParam msgParam1, CCLMsgParam msgParam2
	)
	{
		super(sCode, thChained);
		CCLCheck.validString(sCode);
		CCLCheck.nonNull(thChained, msgParam1, msgParam2);

		_impl = null;
		init(
			thChained,
			sCode, 4,
			new CCLMsgParam[] { msgParam1, msgParam2 }
		);
	}

	/**
	 * Constructor with key and a set of message parameters.
	 *
	 * @param	sCode			Unique identifier of the message definition to use in interpreting this exception.
	 * @param	params			An array of message parameters.
	 */
	public CCLException(String sCode, CCLMsgParam[] params)
	{
		super(sCode);
		CCLCheck.validString(sCode);
		CCLCheck.nonNull(params);

		_impl = null;
		init(null, sCode, 4, params);
	}

	/**
	 * Constructor with key, cause and set of message parameters.
	 *
	 * @param	thChained		The cause of this exception.
	 * @param	sCode			Unique identifier of the message definition to use in interpreting this exception.
	 * @param	params			An array of message parameters.
	 */
	public CCLException(Throwable thChained, String sCode, CCLMsgParam[] params)
	{
		super(sCode, thChained);
		CCLCheck.validString(sCode);
		CCLCheck.nonNull(thChained, params);

		_impl = null;
		init(thChained, sCode, 4, params);
	}

	private void init(Throwable exChained, String sCode, int errorCode, CCLMsgParam[] params)
	{
		// `this` is passed to the impl while the constructor is still running. The impl receives a
		// partly built exception.
		_impl = new CCLExceptionImpl(this, exChained, sCode, errorCode, params, null);
	}

	//--------------------------------------------------------------------
	// Interface-related methods.
	//--------------------------------------------------------------------

	public ICCLExceptionHandling setProperty(String sPropertyKey, Object propertyValue)
	{
		// Keys must be non-empty and values non-null; a null value is rejected, not stored.
		CCLCheck.validString(sPropertyKey);
		CCLCheck.nonNull(propertyValue);

		_impl.setProperty(sPropertyKey, propertyValue);
		// Returns this so that calls can be chained.
		return this;
	}

	public Object getProperty(String sPropertyKey)
	{
		CCLCheck.validString(sPropertyKey);

		return _impl.getProperty(sPropertyKey);
	}

	public Map getProperties()
	{
		return _impl.getProperties();
	}

	public void setIsSystemProblem(boolean value)
	{
		_impl.setIsSystemProblem(value);
	}

	public void setIsRecoverableSystemProblem(boolean value)
	{
		_impl.setIsRecoverableSystemProblem(value);
	}

	public boolean isClientProblem()
	{
		return _impl.isClientProblem();
	}

	public boolean isRecoverableProblem()
	{
		return _impl.isRecoverableProblem();
	}

	public CCLException beClientProblem()
	{
		_impl.beClientProblem();
		return this;
	}

	public CCLException beSystemProblem()
	{
		_impl.beSystemProblem();
		return this;
	}

	public CCLException beRecoverableSystemProblem()
	{
		_impl.beRecoverableSystemProblem();
		return this;
	}

	public void setOnClientError(int value)
	{
		_impl.setOnClientError(value);
	}

	public int getOnClientError()
	{
		return _impl.getOnClientError();
	}

	public CCLException beTextException()
	{
		_impl.beTextException();
		return this;
	}

	public CCLException bePresentableException()
	{
		_impl.bePresentableException();
		return this;
	}

	public void setImpl(CCLExceptionImpl impl)
	{
		CCLCheck.nonNull(impl);
		_impl = impl;
	}

	public CCLExceptionImpl getImpl()
	{
		return _impl;
	}

	public CCLMsgInfo getMsgInfo()
	{
		return _impl.getMsgInfo();
	}


	public Throwable getRootException()
	{
		return _impl.getRootException();
	}

	public CCLMsg addMessage(CCLMsg msg)
	{
		CCLCheck.nonNull(msg);

		return _impl.addMessage(msg);
	}

	public void addMessages(CCLMsgInfo msg)
	{
		CCLCheck.nonNull(msg);

		_impl.addMessages(msg);
	}

	public String toString()
	{
		// Both toString and getMessage come from the impl, not from the code given to super.
		// getMessage with no resource passes null to the impl.
		return _impl.toString();
	}

	public String getMessage()
	{
		return _impl.getMessage(null);
	}

	//--------------------------------------------------------------------
	// Message api to localize them.
	//--------------------------------------------------------------------

	/**
	 * Prepare the message for use with the specified resource.
	 *
	 * @param	res			The resource to use in formatting.
	 */
	public void prepareMessage(CCLResource res)
	{
		_impl.prepareMessage(res);
	}

	/**
	 * Localize the message for the given resource at this time.
	 */
	public String getLocalizedMessage(CCLResource res)
	{
		return _impl.getLocalizedMessage(res);
	}

	/**
	 * Return the default message localizing to the resource to this given call.
	 *
	 * @param	res			The resource to use in formatting.
	 */
	public synchronized String getMessage(CCLResource res)
	{
		CCLCheck.nonNull(res);
		String sRet = null;
		sRet = _impl.getMessage(res);
		return sRet;
	}

	/**
	 * Prepare the message of this exception for localization with this resource.
	 */
	public synchronized void printStackTrace(CCLResource res)
	{
		CCLCheck.nonNull(res);
		// The message is prepared before the trace prints, because Throwable.printStackTrace
		// writes toString(), which this class delegates to the impl.
		prepareMessage(res);
		super.printStackTrace();
	}

	/**
	 * Prepare the message of this exception for localization with this resource.
	 */
	public synchronized void printStackTrace(final PrintStream s, CCLResource res)
	{
		CCLCheck.nonNull(s);

		// Unlike the single-argument form, res is not checked here; it is passed straight to
		// prepareMessage.
		prepareMessage(res);
		super.printStackTrace(s);
	}

	/**
	 * Prepare the message of this exception for localization with this resource.
	 */
	public synchronized void printStackTrace(final PrintWriter s, CCLResource res)
	{
		CCLCheck.nonNull(s);

		prepareMessage(res);
		super.printStackTrace(s);
	}
}
