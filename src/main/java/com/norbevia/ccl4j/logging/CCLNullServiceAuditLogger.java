package com.norbevia.ccl4j.logging;

import com.norbevia.ccl4j.message.CCLMsgParam;

/**
 * Despite the name, this logger does write: every message goes to standard output, with a stack
 * trace when one is given.
 */
public final class CCLNullServiceAuditLogger
	implements ICCLServiceAuditLogging
{
	
	//===================================================================
	// Variables (no state information is kept).
	//

	private static CCLNullServiceAuditLogger _singleton = new CCLNullServiceAuditLogger();
	
	
	
	//===================================================================
	// Shared instance.
	//
	
	public static CCLNullServiceAuditLogger getNullLogger()
	{
		return _singleton;
	}
	
	
	
	//===================================================================
	// Logger method definitions (all of them just print the message to
	// standard output, plus the stack trace if one is given).
	//
	
	
	public void systemMessage(String sMsgCode)
	{
		report(sMsgCode,null);
	}


	public void systemMessage(String sMsgCode,CCLMsgParam[] vMsgParam)
	{
		// The parameters are dropped; only the message code is printed, never the substituted
		// values.
		report(sMsgCode,null);		
	}

	
	public void systemMessage(String sMsgCode,CCLMsgParam[] vMsgParam,Throwable th)
	{
		report(sMsgCode,th);
	}
	
	
	public void errorText(String sMsgText)
	{
		report(sMsgText,null);
	}
	
	
	public void errorText(String sMsgText,Throwable th)
	{
		report(sMsgText,th);
	}
	
	

	/**
	 * Prints to System.out while the stack trace goes to System.err, so the two can interleave out
	 * of order in a combined console.
	 */
	private void report(String sMsg,Throwable th)
	{
		System.out.println("CCLNullServiceAuditLogger: "+sMsg);
		if ( th != null )
		{
			th.printStackTrace();
		}
	}


	
} // class CCLNullServiceAuditLogger


// end of source file
