package com.norbevia.ccl4j.message;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One message of a CCLMsgInfo: a message code with its parameters or, once beTextMessage() is
 * called, a plain text. A new message is a system message.
 */
public class CCLMsg
{
	/**
	 * The message code, or the text itself for a text message.
	 */
	private String _sMsgCode = null;
	private ArrayList _vParams = null;
	private int _nType = 0;
	/**
	 * A new message is a system message until beClientMessage or setIsSystemMessage(false).
	 */
	private boolean _bIsSystemMessage = true;
	private boolean _bIsTextMessage = false;
	private boolean _bIsPresentableMessage = false;

	public CCLMsg(String sMsgCode)
	{
		this(sMsgCode, null);
	}

	public CCLMsg(String sMsgCode, CCLMsgParam[] vParams)
	{
		_sMsgCode = sMsgCode;
		if ( vParams != null )
		{
			// Copied into a new list, so the message neither shares the caller's array nor gets
			// the fixed size of Arrays.asList.
			_vParams = new ArrayList(Arrays.asList(vParams));
		}
	}

	public String getMsgCode()
	{
		return _sMsgCode;
	}

	/**
	 * Same field as the code: a text message keeps its text there.
	 */
	public String getText()
	{
		return _sMsgCode;
	}

	/**
	 * The CCLMsgParam list, or null when the message was made without parameters.
	 */
	public ArrayList getParams()
	{
		return _vParams;
	}

	public void setType(int nType)
	{
		_nType = nType;
	}

	public void setIsSystemMessage(boolean bIsSystemMessage)
	{
		_bIsSystemMessage = bIsSystemMessage;
	}

	public boolean isSystemMessage()
	{
		return _bIsSystemMessage;
	}

	/**
	 * Client is simply not system; there is no third kind.
	 */
	public boolean isClientMessage()
	{
		return !_bIsSystemMessage;
	}

	public CCLMsg beClientMessage()
	{
		_bIsSystemMessage = false;
		return this;
	}

	/**
	 * Only marks the message: the code field is then read as its text, and debug output says
	 * text=.
	 */
	public CCLMsg beTextMessage()
	{
		_bIsTextMessage = true;
		return this;
	}

	public boolean isTextMessage()
	{
		return _bIsTextMessage;
	}

	public CCLMsg bePresentableMessage()
	{
		_bIsPresentableMessage = true;
		return this;
	}

	public boolean isPresentableMessage()
	{
		return _bIsPresentableMessage;
	}


	//<DEBUG CODE>

	/**
	 * Writes code='...' (or text='...') followed by each parameter, e.g.
	 * "code='ABC' [name='who' value='Bob']".
	 */
	public void debugStringToSB(StringBuffer sb)
	{
		sb.append(_bIsTextMessage ? "text" : "code").append("='").append(_sMsgCode).append('\'');
		if ( _vParams != null )
		{
			for ( int i=0; i<_vParams.size(); i++ )
			{
				CCLMsgParam p = (CCLMsgParam) _vParams.get(i);
				sb.append(' ');
				p.debugStringToSB(sb);
			}
		}
	}

	//</DEBUG CODE>


} // class CCLMsg


// end of source file
