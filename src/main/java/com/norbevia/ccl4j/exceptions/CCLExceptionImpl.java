/*
 * Holds the state behind an exception that implements ICCLExceptionHandling: a root cause, an
 * ordered list of messages, a property map and client/system/recoverable flags. The constructor
 * first resolves the chained throwable, unwrapping reflection's InvocationTargetException unless
 * it is the optional SOAP fault class, and adopts the messages, properties and root of a wrapped
 * CCL exception so chains flatten into one list. It then appends its own message. getMessage
 * quotes the foreign root cause and joins the messages with " WHILE ". prepareMessage caches a
 * localized text that later parameterless calls return.
 */
package com.norbevia.ccl4j.exceptions;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.message.CCLMsg;
import com.norbevia.ccl4j.message.CCLMsgInfo;
import com.norbevia.ccl4j.message.CCLMsgParam;
import com.norbevia.ccl4j.resource.CCLResource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Implements workhorse functionality of exceptions.</p>
 */

final class CCLExceptionImpl {
    
    /**
     * The exception this object serves; toString reads its class name and localized message.
     */
    private ICCLExceptionHandling _exOwner       = null;
    /**
     * Created on the first setProperty; after copyFromCCLExceptionImpl it is the same map object
     * as the wrapped exception's, not a copy.
     */
    private HashMap               _mProperties   = null;
    /**
     * After a copy this is the wrapped exception's own message list, so messages added here also
     * appear when the wrapped exception builds its text.
     */
    private CCLMsgInfo            _miException   = null;
    /**
     * Set by prepareMessage and returned by getMessage(null) from then on; nothing clears it.
     */
    private String                _sPreparedMessage = null;

    /**
     * Either a foreign cause whose message leads the text, or the owner itself when no cause was
     * given.
     */
    private Throwable   _exRootException     = null;
    /**
     * Only the message this instance added, or null when neither code nor text was valid; the flag
     * setters forward to it.
     */
    private CCLMsg      _msg                 = null;
    private boolean     _bIsSystemProblem    = true;
    private boolean     _bIsRecoverable      = false;
    /**
     * Defaults to -1 and is only stored and returned here.
     */
    private int         _nOnClientError      = -1;
    private String      _sApplicationAction  = null;


    /**
     * Filled by getDispatcherSOAPFaultExceptionClass when that class can be loaded.
     */
    private static Class _clsSoapFaultException      = null; //class of com.norbevia.pogo.bibus.SoapFaultException
    /**
     * Turns false after a ClassNotFoundException, so a missing class is looked up only once.
     */
    private static boolean _bGetClassSoapFault  = true;     //whether to try to get dispatcher SOAP fault class at all
                                                            //(explanation see here: getDispatcherSOAPFaultExceptionClass() )


    void copyFromCCLExceptionImpl(CCLExceptionImpl implSrc)
    {
        // References are shared, not duplicated.
        _mProperties        = implSrc._mProperties;
        _miException        = implSrc._miException;
        _exRootException    = implSrc._exRootException;

        //Avoid cycling the exceptions tree due to mutual references of exImpl_To -> exRoot and exImpl_From -> exRoot:
        if( _exRootException instanceof CCLException ) {
            CCLException cclex = (CCLException)_exRootException;
            // A source built without a cause has itself as root, so copying it leaves its impl
            // pointing back to itself. Example: S created with no cause has root S; wrapping S
            // makes S our root and nulls S's own root link.
            cclex._impl._exRootException = null;

        } else if( _exRootException instanceof CCLRuntimeException ) {
            CCLRuntimeException cclrex = (CCLRuntimeException)_exRootException;
            cclrex._impl._exRootException = null;
        }

        // Only the system flag is carried over; recoverable flag, client-error code, application
        // action and _msg keep this instance's values.
        _bIsSystemProblem = implSrc._bIsSystemProblem;
    }

    void setProperty(String sPropertyKey, Object propertyValue)
    {
        if( _mProperties == null ) {
            // 107 is only the initial capacity; the map grows as needed.
            _mProperties = new HashMap(107);
        }
        _mProperties.put( sPropertyKey, propertyValue );
    }
    Object getProperty(String sPropertyKey)
    {
        if( _mProperties == null ) {
            return null;
        }
        else {
            return _mProperties.get( sPropertyKey );
        }
    }
    Map getProperties()
    {
        // Null until a property is set; otherwise the live map, so changes through it affect this
        // exception.
        return _mProperties;
    }

    void setIsSystemProblem(boolean b)
    {
        _bIsSystemProblem = b;
        // Keeps this instance's own message in step; messages copied from a wrapped exception are
        // not touched.
        if( _msg != null ) {
            _msg.setIsSystemMessage( b );
        }
    }
    void setIsRecoverableSystemProblem(boolean b)
    {
        setIsSystemProblem( b );
        // Both flags take the same value, so passing false gives a client problem that is not
        // recoverable.
        _bIsRecoverable     = b;
    }
    void setIsRecoverable(boolean b)
    {
        _bIsRecoverable = b;
    }
    boolean isRecoverableProblem()
    {
        return _bIsRecoverable;
    }
    boolean isClientProblem()
    {
        return !_bIsSystemProblem;
    }

    void beClientProblem()
    {
        setIsSystemProblem( false );
        // Client problems are always marked recoverable.
        setIsRecoverable( true );
    }
    void beSystemProblem()
    {
        // Leaves the recoverable flag unchanged.
        setIsSystemProblem( true );
    }
    void beRecoverableSystemProblem()
    {
        setIsRecoverableSystemProblem( true );
    }

    void setOnClientError(int n)
    {
        _nOnClientError = n;
    }
    int getOnClientError()
    {
        return _nOnClientError;
    }

    void setApplicationAction(String val)
    {
        _sApplicationAction = val;
    }
    String getApplicationAction()
    {
        return _sApplicationAction;
    }

    void beTextException()
    {
        // Without an own message this does nothing.
        if( _msg != null ) {
            _msg.beTextMessage();
        }
    }
    void bePresentableException()
    {
        if( _msg != null ) {
            _msg.bePresentableMessage();
        }
    }




    Throwable getRootException()
    {
        return _exRootException;
    }

    CCLMsgInfo getMsgInfo()
    {
        return _miException;
    }


    /**
     * sCode takes priority over sText; nType and vP are applied only to the message built here.
     */
    CCLExceptionImpl( ICCLExceptionHandling exICCL, Throwable exIn, String sCode, int nType, CCLMsgParam[] vP, String sText)
    {
        _exOwner = exICCL;

        Exception exCCL = null;
        if( exICCL instanceof Exception ) {
            exCCL = (Exception)exICCL;
        }

        // Runs before the own message is added, so messages taken over from a wrapped CCL
        // exception come first and this one is appended after them.
        processChainedException( exIn, exCCL );
        if( _miException == null ) {
            _miException = new CCLMsgInfo();
        }

        CCLMsg msg = null;

        // Example: code "E1" with text "failed" builds a coded message and ignores the text; a
        // null code with "failed" builds a text message.
        if( CCLCheck.isValidString(sCode) ) {
            msg = _miException.addMessage( new CCLMsg( sCode, vP ) );

        } else if( CCLCheck.isValidString( sText ) ) {
            msg = _miException.addMessage( new CCLMsg( sText ) );
            msg.beTextMessage();
        }

        if( msg != null ) {
            msg.setType( nType );
            // _bIsSystemProblem may already have been copied from a wrapped exception.
            msg.setIsSystemMessage( _bIsSystemProblem );
        }
        _msg = msg;
    }


    private static Class getDispatcherSOAPFaultExceptionClass()
    {
        // Loads the class at most once: later calls return the cached class, or null when loading
        // failed.
        if( _bGetClassSoapFault && _clsSoapFaultException == null ) {
            try {
                _clsSoapFaultException = Class.forName("com.norbevia.pogo.bibus.SoapFaultException");

            } catch( ClassNotFoundException e ) {
                _bGetClassSoapFault = false;
            }
        }
        return _clsSoapFaultException;
    }


    private static String getMessageFromDispatcherSOAPFaultException( Throwable exSOAPFault )
    {
        CCLCheck.nonNull( exSOAPFault );
        String sRet = null;

        Class clsSOAPFault = getDispatcherSOAPFaultExceptionClass();
        if( clsSOAPFault != null ) {
            try {
                // Any failure, including a wrong return type in the cast below, is swallowed, and
                // a null detail falls back to the fault's getMessage.
                Method m = clsSOAPFault.getMethod( "getDetail", null );
                sRet = (String)m.invoke( exSOAPFault, null );

            } catch( Exception e ) {
                //ignore
                //return 'fault' message afterwards
            }
        }

        if( sRet == null ) {
            //return 'fault' message as we have no details here
            sRet = exSOAPFault.getMessage();
        }

        return sRet;
    }


    private void processChainedException( Throwable exIn, Exception exCCL )
    {
        if( exIn == null ) {
            // Making the owner its own root means getMessage recognises it as
            // ICCLExceptionHandling and writes no quoted root text.
            _exRootException = exCCL;

        } else {

            if( exIn instanceof InvocationTargetException ) {

                Class clsSOAPFault = getDispatcherSOAPFaultExceptionClass();
                // A SOAP fault that is also an InvocationTargetException is kept whole so its
                // detail can be read later.
                if( clsSOAPFault == null || !clsSOAPFault.isInstance( exIn ) ) {
                    //extract the chained exception, unless it is dispatcher's SOAPFault
                    InvocationTargetException ite = (InvocationTargetException)exIn;
                    // The target may be null, in which case no root is recorded.
                    exIn = ite.getTargetException();
                }

            }



            // Wrapped CCL exceptions are merged into this one instead of being kept as the root.
            if( exIn instanceof CCLException ) {
                CCLException cclex = (CCLException)exIn;
                CCLExceptionImpl implSrc = cclex._impl;
                copyFromCCLExceptionImpl( implSrc );

            } else if( exIn instanceof CCLRuntimeException ) {
                CCLRuntimeException cclex = (CCLRuntimeException)exIn;
                CCLExceptionImpl implSrc = cclex._impl;
                copyFromCCLExceptionImpl( implSrc );


            } else if( exIn != null ) {
                _exRootException = exIn;
            }
        }
    }



    CCLMsg addMessage( CCLMsg msg )
    {
        //lazy init
        if( _miException == null ) {
            _miException = new CCLMsgInfo();
        }
        // The message is appended, not copied, and the same object is returned so callers can
        // configure it.
        _miException.addMessage( msg );

        return msg;
    }

    void addMessages( CCLMsgInfo mi )
    {
        if( mi != null ) {
            ArrayList vMsgs = mi.getMessages();
            // Messages are added in the source's order after any already present.
            for( int i = 0; i < vMsgs.size(); i++ ) {
                CCLMsg msg = (CCLMsg)vMsgs.get( i );
                addMessage( msg );
            }
        }
    }


    public String toString()
    {
        StringBuffer sb = new StringBuffer( 500 );

        // Result has the form "Owner (root Cause): " followed by CRLF and the owner's localized
        // message.
        sb.append( _exOwner.getClass().getName() );
        if( _exRootException != null ) {
            sb.append( " (root " ).append( _exRootException.getClass().getName() ).append(")" );
        }
        sb.append(": \r\n").append( _exOwner.getLocalizedMessage() );

        String sRet = sb.toString();
        return sRet;
    }


    void prepareMessage(CCLResource res)
    {
        _sPreparedMessage = getMessage(res);
    }

    String getMessage()
    {
        String sRet = getMessage( null );
        return sRet;
    }

    String getLocalizedMessage( CCLResource res )
    {
        return getMessage( res );
    }
    /**
     *  Additional, optional parameter: CCLResource, used to localize the internal message representation
     */
    String getMessage( CCLResource res )
    {
        String sRet = null;

        //Smart logic: if value was prepared, just return it instead of re-obtaining it from parts
        if( res == null && _sPreparedMessage != null ) {
            return _sPreparedMessage;
        }


        StringBuffer sb = new StringBuffer( 1024 );

        boolean bCCLRootException = false;

        if( _exRootException != null ) {

            if( _exRootException instanceof ICCLExceptionHandling ) {
                // A CCL root writes no text of its own: its messages were copied in, or it is the
                // owner.
                bCCLRootException = true;

            } else {
                String  sRootMessage;
                Class   clsSOAPFault = getDispatcherSOAPFaultExceptionClass();

                if( clsSOAPFault != null && clsSOAPFault.isInstance( _exRootException ) ) {
                    sRootMessage = getMessageFromDispatcherSOAPFaultException( _exRootException );
                } else {
                    sRootMessage = _exRootException.getMessage();
                }
                // Falls back to toString when the cause carries no message.
                if( sRootMessage == null && _exRootException != null ) {
                    sRootMessage = _exRootException.toString();
                }
                sb.append('\'').append( sRootMessage ).append('\'');
            }
        }

        if( _miException != null ) {
            ArrayList vMsg = _miException.getMessages();
            if( vMsg != null ) {

                for( int i= 0; i < vMsg.size(); i++ ) {
                    CCLMsg msg = (CCLMsg)vMsg.get( i );

                    // Example: root IOException "disk full" with messages A and B gives "'disk
                    // full'", then CRLF " WHILE A", then CRLF " WHILE B"; with a CCL root the
                    // first message has no separator.
                    if( i==0 ) {
                        if( _exRootException != null && !bCCLRootException ) {
                            sb.append("\r\n WHILE ");
                        }
                    } else {
                        sb.append("\r\n WHILE ");
                    }

                    // Without a resource each message writes its debug form; with one, text
                    // messages are written verbatim and others are resolved through res.get.
                    if( res == null ) {
                        msg.debugStringToSB( sb );

                    } else {
                        if( msg.isTextMessage() ) {
                             sb.append( msg.getText() );

                        } else {
                            String s = res.get( msg );
                            sb.append( s );
                        }
                    }
                }
            }
        }

        sRet = sb.toString();
        return sRet;
    }



}
