package com.norbevia.ccl4j.exceptions;

import com.norbevia.ccl4j.message.CCLMsgInfo;
import com.norbevia.ccl4j.resource.CCLResource;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;

/**
 * The calls that the checked CCLException and the unchecked CCLRuntimeException share: message
 * codes and their localization, properties, the root cause and the client-error code.
 */
public interface ICCLExceptionHandling
{
	/**
	 * Returns the exception itself so calls chain; a null value is refused with
	 * CCLNullArgumentException.
	 */
	public ICCLExceptionHandling setProperty(String sPropertyKey, Object propertyValue);

	public Object getProperty(String sPropertyKey);

	public Map getProperties();

	/**
	 * The innermost cause, with a reflection wrapper such as InvocationTargetException taken off.
	 */
	public Throwable getRootException();

	public void setOnClientError(int n);

	public int getOnClientError();

	public boolean isClientProblem();

	public boolean isRecoverableProblem();

	public CCLMsgInfo getMsgInfo();

	public String getMessage();

	/**
	 * Inherited from Throwable; CCLExceptionImpl.toString calls it on the owner.
	 */
	public String getLocalizedMessage();

	public void prepareMessage(CCLResource res);

	public String getLocalizedMessage(CCLResource res);

	/**
	 * Localizes the message codes through res; getMessage() without it gives their debug form.
	 */
	public String getMessage(CCLResource res);

	public void printStackTrace(CCLResource res);

	public void printStackTrace(PrintStream s, CCLResource res);

	public void printStackTrace(PrintWriter s, CCLResource res);
}
