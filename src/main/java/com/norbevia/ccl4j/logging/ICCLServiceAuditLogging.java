package com.norbevia.ccl4j.logging;

import com.norbevia.ccl4j.message.CCLMsgParam;

/**
 * A service audit logger: system messages given by message code, and plain error texts.
 */
public interface ICCLServiceAuditLogging
{
	/**
	 * Takes a message code, not a text; errorText is for texts without a code.
	 */
	public void systemMessage(String sMsgCode);

	public void systemMessage(String sMsgCode,CCLMsgParam[] vMsgParam);

	public void systemMessage(String sMsgCode,CCLMsgParam[] vMsgParam,Throwable th);

	public void errorText(String sMsgText);

	public void errorText(String sMsgText,Throwable th);
}
