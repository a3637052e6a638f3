/*
 * Holds a named message parameter whose string value is flagged either as literal text or as a
 * resource identifier. The flag starts as text and is switched by the chainable be methods. The
 * getters return the stored string unchanged whichever way it is flagged; the flag only decides
 * what valueIsText, valueIsResourceId and the debug output report.
 */
package com.norbevia.ccl4j.message;

import java.util.Locale;

public final class CCLMsgParam
{
	
	//===================================================================
	// Variables.
	//
	
	private String _sName;
	private String _sValue = null;
	private boolean _bValueIsResourceId = false;

	private Object _objValue = null;


	//===================================================================
	// Constructors.
	//

	public CCLMsgParam(String sName,String sValue)
	{
		_sName = sName;
		_sValue = sValue;
		_bValueIsResourceId = false;
	    _objValue = sValue;
	}

	/**
	 * Returns this, so a call such as new CCLMsgParam("id","42").beResourceValue() builds and
	 * flags the parameter in one expression.
	 */
	public CCLMsgParam beResourceValue()
	{
		_bValueIsResourceId = true;
		return this;
	}
	
	public CCLMsgParam beTextValue()
	{
		_bValueIsResourceId = false;
		return this;
	}

	
	
	//===================================================================
	// Methods.
	//

	public String getName()
	{
		return _sName;
	}

	
	public boolean valueIsText()
	{
		return !_bValueIsResourceId;
	}
	
	
	public boolean valueIsResourceId()
	{
		return _bValueIsResourceId;
	}

	
    /**
     * The locale argument is not consulted; the raw stored value comes back.
     */
    public String getValueAsString(Locale loc)
	{
		return _sValue;
	}

    public String getValue()
    {
        // leverage getValueAsString() since it reports value for both
        // ResourceId and TextId cases which is what we want
        return getValueAsString(null);
    }


	public String getValueAsResourceId()
	{
		return _sValue;
	}
	
	
	
	//<DEBUG CODE>

	
	public String toString()
	{
		String sRet = null;
		StringBuffer sb = new StringBuffer(512);		
		sb.append("CCLMsgParam:");
		debugStringToSB(sb);
		sRet = sb.toString();		
		return sRet;
	}

	
	/**
	 * With the example above, toString yields "CCLMsgParam:[name='id' resid='42']"; a text value
	 * is labelled value instead.
	 */
	public void debugStringToSB(StringBuffer sb)
	{
		sb.append('[');
		printValueToSB(sb,"name",_sName);
		if ( _sValue != null )
		{
			printValueToSB(sb,_bValueIsResourceId ? " resid" : " value",_sValue);
		}
		else
		if ( _objValue != null)
		{
		    printValueToSB(sb,"value",_objValue.toString());
		}
		else
		{
		    printValueToSB(sb,"value","<null>");
		}
		 sb.append(']');
	}



    private void printValueToSB(StringBuffer sb,String sName,String sValue)
	{
		sb.append(sName).append('=');
		// A null value prints as bare null, without quotes.
		if ( sValue != null )
		{
			sb.append('\'').append(sValue).append('\'');
		}
		else
		{
			sb.append("null");
		}
	}

	
	//</DEBUG CODE>

	
	
} // class CCLMsgParam


// end of source file
