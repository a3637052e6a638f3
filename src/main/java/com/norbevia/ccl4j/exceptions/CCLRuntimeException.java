/*
 * Unchecked exception for the CCL library that keeps all of its state in a CCLExceptionImpl and
 * forwards the interface methods to it. The constructor builds that impl from the cause and an
 * untranslatable text, stored as a text message. getMessage without a resource returns the impl's
 * generic or prepared text. The printStackTrace variants first prepare a localized text under this
 * object's lock, then call the standard printing, which reaches that cached text through
 * getMessage.
 */
package com.norbevia.ccl4j.exceptions;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.message.CCLMsgInfo;
import com.norbevia.ccl4j.resource.CCLResource;

import java.util.Map;

/**
 *  <p>
 *    Class CCLRuntimeException
 *  </p>
 *  <p>
 *    Base non-checked exception for CCL.
 *  </p>
 */
public class    CCLRuntimeException
           extends RuntimeException
        implements  ICCLExceptionHandling
{


	private static final long serialVersionUID = -7529325715186218856L;

	/**
	 * Package-visible because CCLExceptionImpl reads and changes the impl of wrapped exceptions.
	 */
	CCLExceptionImpl _impl = null;





/* --- CONSTRUCTORS and ad-hoc initialization at creation --- */

    public CCLRuntimeException( String sUntranslatableText )
    {
        // The cast selects the two-argument constructor.
        this( (Throwable)null, sUntranslatableText );
    }

    public CCLRuntimeException( Throwable th, String sUntranslatableText )
    {
        // The cause is also given to the superclass, so getCause and the stack trace's cause
        // section work; the prefixed text is not returned, since getMessage is overridden.
        super( "CCL Runtime Error: " + sUntranslatableText, th );
        CCLCheck.validString( sUntranslatableText );

        // No code is passed, so the impl stores the text as a text message.
        _impl = new CCLExceptionImpl( this, th, null, 4, null, sUntranslatableText );
    }



/* --- Implementation of interface ICCLExceptionHandling --- */

    public ICCLExceptionHandling setProperty(String sPropertyKey, Object propertyValue)
    {
        CCLCheck.validString( sPropertyKey );
        // Null values are rejected, so getProperty returning null means the key was never set.
        CCLCheck.nonNull( propertyValue );

        _impl.setProperty( sPropertyKey, propertyValue );
        return this;
    }
    public Object getProperty(String sPropertyKey)
    {
        CCLCheck.validString( sPropertyKey );
        return _impl.getProperty( sPropertyKey );
    }
    public Map getProperties()
    {
        return _impl.getProperties();
    }
    public Throwable getRootException()
    {
        return _impl.getRootException();
    }

    public void setOnClientError(int n)
    {
        _impl.setOnClientError( n );
    }
    public int getOnClientError()
    {
        return _impl.getOnClientError();
    }


    public boolean isClientProblem()
    {
        return _impl.isClientProblem();
    }
    public void setIsClientProblem( boolean b )
    {
        //reversed:
        _impl.setIsSystemProblem( !b );
    }

    public boolean isRecoverableProblem()
    {
        return _impl.isRecoverableProblem();
    }
    public CCLMsgInfo getMsgInfo()
    {
        return _impl.getMsgInfo();
    }

    public void setImpl( CCLExceptionImpl impl )
    {
        CCLCheck.nonNull( impl );
        // Replaces all state; the new impl still reports its own owner in toString.
        _impl = impl;
    }
    public CCLExceptionImpl getImpl()
    {
        return _impl;
    }




/* --- OVERRIDES of some common class methods --- */


    public String toString()
    {
        return _impl.toString();
    }

    public String getMessage()
    {
        //CCLRuntimeException is not specific for any language, so just provide "generic" get message:
        String sRet = null;
        // Uses the same lock as the printStackTrace variants, so it does not read the text while
        // one of them is preparing it.
        synchronized( this ) {
            sRet = _impl.getMessage( null );
        }
        return sRet;
    }

    public void prepareMessage( CCLResource res )
    {
        _impl.prepareMessage( res );
    }
    public String getLocalizedMessage(CCLResource res)
    {
        return _impl.getLocalizedMessage( res );
    }
    /**
     *  Additional, optional parameter: CCLResource, used to localize the internal message representation
     */
    public String getMessage(CCLResource res)
    {
        return _impl.getMessage( res );
    }



    public synchronized void printStackTrace( CCLResource res )
    {
        // The prepared text stays cached after printing, so later getMessage() calls keep
        // returning the localized text.
        prepareMessage( res );
        super.printStackTrace();
    }

    public synchronized void printStackTrace( java.io.PrintStream printstream, CCLResource res )
    {
        CCLCheck.nonNull( printstream );
        prepareMessage( res );
        super.printStackTrace( printstream );
    }

    public synchronized void printStackTrace( java.io.PrintWriter printwriter, CCLResource res )
    {
        CCLCheck.nonNull( printwriter );
        prepareMessage( res );
        super.printStackTrace( printwriter );
    }






}
