/*
 * Collects CCLMsg objects in the order they are added and answers questions about them by scanning
 * that list: whether any message is presentable or client-facing, which ones are either, and which
 * client message came first. The backing list is created only on the first addMessage call, so
 * every reader checks it for null and treats that case as no messages. Filtered results are new
 * containers holding the same message objects. The debug output walks the list and leaves each
 * entry's text to the message itself.
 */
package com.norbevia.ccl4j.message;

import java.util.ArrayList;
import java.util.Iterator;

public class CCLMsgInfo
{
	private ArrayList _vMsgs=null;

	public CCLMsgInfo()
    {
    	// nop
    }

    /**
     * Returns its argument, so a caller can build and register a message in one expression; values
     * are stored as given, duplicates included.
     */
    public CCLMsg addMessage(CCLMsg m)
	{
    	if ( _vMsgs == null )
    	{
    		_vMsgs = new ArrayList();
    	}
    	_vMsgs.add(m);
    	return m;
	}

    
    /**
     * Returns the internal list itself, or null when nothing has been added yet.
     */
    public ArrayList getMessages()
    {
        return _vMsgs;
    }

    
    public boolean hasPresentableMessages()
	{
		boolean bRet = false;
		if ( _vMsgs != null )
		{
			for ( int i=0; i<_vMsgs.size(); i++ )
			{
				CCLMsg msg = (CCLMsg) _vMsgs.get(i);
				if ( msg.isPresentableMessage() )
				{
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}


	public boolean hasClientMessages()
	{
		boolean bRet = false;
		if ( _vMsgs != null )
		{
			for ( int i=0; i<_vMsgs.size(); i++ )
			{
				CCLMsg msg = (CCLMsg) _vMsgs.get(i);
				if ( msg.isClientMessage() )
				{
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}


	/**
	 * Always returns a new list, empty rather than null when nothing matches, with matches kept in
	 * insertion order.
	 */
	public ArrayList getClientAndPresentableMessages()
	{
		ArrayList vMsgs = new ArrayList();
		if ( _vMsgs != null )
		{
			for ( int i=0; i<_vMsgs.size(); i++ )
			{
				CCLMsg msg = (CCLMsg) _vMsgs.get(i);
				if ( msg.isClientMessage() || msg.isPresentableMessage() )
				{
					vMsgs.add(msg);
				}
			}
		}
		return vMsgs;
	}
	
	
	public CCLMsgInfo getClientAndPresentableMsgInfo()
	{
		CCLMsgInfo miRet = new CCLMsgInfo();
		ArrayList vMsgs = getClientAndPresentableMessages();
		Iterator iter = vMsgs.iterator();
		while ( iter.hasNext() )
		{
			CCLMsg msg = (CCLMsg) iter.next();
			miRet.addMessage(msg);
		}
		return miRet;
	}
	

	/**
	 * The first client message in insertion order wins; null when none exists.
	 */
	public CCLMsg getTopClientMessage()
	{
		CCLMsg msgRet = null;
		if ( _vMsgs != null )
		{
		    for ( int i=0; i<_vMsgs.size(); i++ )
		    {
		        CCLMsg msg = (CCLMsg) _vMsgs.get(i);
		        if ( msg.isClientMessage() )
		        {
		            msgRet = msg;
		            break;
		        }
		    }
		}
		return msgRet;
	}
    
    
    //<DEBUG CODE>

    public String toString()
	{
		return getDebugString();
	}

	
    public String getDebugString()
	{
		StringBuffer sb = new StringBuffer(512);		
		debugStringToSB(sb);
		String sRet = sb.toString();		
		return sRet;
	}


	/**
	 * Appends nothing when no message was added, so toString then yields an empty string; two
	 * messages give "[CCLMsgInfo: 0. [..] 1. [..]]".
	 */
	public void debugStringToSB(StringBuffer sb)
	{
		if ( _vMsgs != null )
		{
			sb.append("[CCLMsgInfo:");
			for ( int i=0; i<_vMsgs.size(); i++ )
			{
				CCLMsg m = (CCLMsg) _vMsgs.get(i);
				sb.append(' ').append(Integer.toString(i)).append(". [");
				m.debugStringToSB(sb);
				sb.append(']');
			}
			sb.append(']');
		}
	}
	
	
    
    //</DEBUG CODE>
	

	public static CCLMsgInfo buildClientMsgInfoForMessageCode(String sMsgCode)
    {
	    CCLMsgInfo msgInfo = new CCLMsgInfo();
	    CCLMsg msg = new CCLMsg(sMsgCode).beClientMessage();
	    msgInfo.addMessage(msg);
	    return msgInfo;
    }
	
	
} // class CCLMsgInfo


// end of source file
