package com.norbevia.ccl4j.util;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.exceptions.CCLNullArgumentException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * 
 * Useful utlities.
 *
 */
public class CCLXMLUtils
{
  /**
   * Default ctor will never be called.
   */
  private CCLXMLUtils ()
  {
  }
  
  /**
   * When encoding an attribute string, this is the string that is used to
   * encode the double quote symbol.
   */
  static final String ENCODED_QUOT = "&quot;" ;
  /**
   * This is the string that is used to encode the ampersand symbol.
   */
  static final String ENCODED_AMP = "&amp;" ;
  /**
   * When encoding an attribute string, this is the string that is used to
   * encode the apostrophe symbol.
   */
  static final String ENCODED_APOS = "&apos;" ;
  /**
   * When encoding an element string, this is the string that is used to
   * encode the less-than symbol.
   */
  static final String ENCODED_LT = "&lt;" ;
  /**
   * When encoding an element string, this is the string that is used to
   * encode the greater-than symbol.
   */
  static final String ENCODED_GT = "&gt;" ;
  /**
   * When encoding an attribute string, this is the quote character
   * added before and after the encoded string if the application chooses
   * to add quotes (see {@link attributeEncode_addQuotes}).<br>
   * The method {@link attributeEncode attributeEncode} does not
   * add quotes
   */
  static final char ATTRIBUTE_ENCODE_DEFAULT_QUOTE_CHAR = '"' ;

  /**
   * The exception class that that indicates an invalid boolean value was used.
   * The only valid values for booleans are (independent of case)
   * <code>
   *  yes, y, true, t, on, 1
   *  no, n, false, f, off, 0
   * </code>
   * Any other values send an Exception of this kind.
   */
  public static class InvalidBooleanValueException extends CCLException
  {
    /**
     * The one and only ctor.
     *
     * @param sMsg the failing value
     */
    public InvalidBooleanValueException (String sMsg)
    {
      super(sMsg) ;
    }
  }


  /**
   * Encode a string using xml element string encoding.
   * 
   * The encoding is fairly simple, it replaces
   * '<' with "&lt;"
   * '>' with "&gt;"
   * '&' with "&amp;"
   * 
   * @param sToEncode String. Must not be null.
   * @param sbOutput StringBuffer - the output string buffer. Encoded text will be 
   * appended to this buffer. If null, a new buffer is created.
   * 
   * @return StringBuffer - the specified StringBuffer arg as passed (with the encoded
   *         text appended
   */
  public static final StringBuffer xmlEncode (String sToEncode, StringBuffer sbOutput)
  {
    // The caller's buffer is appended to and returned as is; a new one is made only when none is
    // given.
    StringBuffer sbRet = sbOutput ;
    try
    {
      try
      {
        int nLen = sToEncode.length () ;
        if (sbRet == null)
        {
          // Twice the input length is a starting capacity only; StringBuffer grows if many
          // characters expand, e.g. "<<<" becomes 12 characters.
          int nLenDoubled = nLen + nLen ;
          sbRet = new StringBuffer (nLenDoubled) ;
        }
      
        // nCurrentPos marks the start of the run of plain characters not yet copied, so plain text
        // is appended in slices rather than one character at a time.
        int nCurrentPos = 0 ;
        char chIn = 0 ;
        String sEncodedChar = null ;
        int i = 0 ;
        for (; i < nLen ; i++)
        {
          sEncodedChar = null ;
          chIn = sToEncode.charAt (i) ;
          if (chIn == '<')
            sEncodedChar = ENCODED_LT ;
          else if (chIn == '>')
            sEncodedChar = ENCODED_GT ;
          else if (chIn == '&')
            sEncodedChar = ENCODED_AMP ;
            
          if (sEncodedChar != null)
          {
            // Copy the plain run before the special character, then its entity, then skip past it.
            // For "a<b" this appends "a", "&lt;", and leaves "b" for the tail.
            sbRet.append (sToEncode.substring (nCurrentPos, i)) ;
            sbRet.append (sEncodedChar) ;
            nCurrentPos = i+1 ;
          }
        }
        
        // After the loop i equals nLen; this copies any plain tail. An empty input appends
        // nothing.
        if (nCurrentPos < i)
        {
          sbRet.append (sToEncode.substring (nCurrentPos, i)) ;
        }
      }
      catch(NullPointerException npex)
      {
        // A null string shows up as a NullPointerException from length(); it is turned into a
        // named argument error, and any other null fault is rethrown unchanged.
        if (sToEncode == null)
          throw new CCLNullArgumentException ("NULL String PARAMETER") ;
        else
          throw npex ;
      }
    }
    catch(Exception ex)
    {
      // Every failure, including the null-argument one above, reaches the caller wrapped in
      // CCLRuntimeException.
      throw new CCLRuntimeException (ex, 
          "encoding string '" + sToEncode + "' to StringBuffer") ;
    }
    return sbRet ;
  }
  
  /**
   * Encode a string using xml element string encoding.
   * 
   * The encoding is fairly simple, it replaces
   * '<' with "&lt;"
   * '>' with "&gt;"
   * '&' with "&amp;"
   * 
   * @param sToEncode String. Must not be null.
   * @param wrOutput Writer - the output writer. Encoded text will be written
   * to this writer. This can not be null.
   */
  public static final void xmlEncode (String sToEncode, Writer wrOutput)
  {
    try
    {
      try
      {
        // Same slice-and-entity scheme as the StringBuffer form, but written straight to the
        // Writer with no buffering.
        int nCurrentPos = 0 ;
        char chIn = 0 ;
        String sEncodedChar = null ;
        int nLen = sToEncode.length () ;
        int i = 0 ;
        for (; i < nLen ; i++)
        {
          sEncodedChar = null ;
          chIn = sToEncode.charAt (i) ;
          if (chIn == '<')
            sEncodedChar = ENCODED_LT ;
          else if (chIn == '>')
            sEncodedChar = ENCODED_GT ;
          else if (chIn == '&')
            sEncodedChar = ENCODED_AMP ;
            
          if (sEncodedChar != null)
          {
            wrOutput.write (sToEncode.substring (nCurrentPos, i)) ;
            wrOutput.write (sEncodedChar) ;
            nCurrentPos = i+1 ;
          }
        }
        
        if (nCurrentPos < i)
        {
          wrOutput.write (sToEncode.substring (nCurrentPos, i)) ;
        }
      }
      catch(NullPointerException npex)
      {
        // The string is tested first, so when both arguments are null the message names the
        // string.
        if (sToEncode == null)
          throw new CCLNullArgumentException ("NULL String PARAMETER") ;
        else if (wrOutput == null)
          throw new CCLNullArgumentException ("NULL Writer PARAMETER") ;
        else
          throw npex ;
      }
    }
    catch(Exception ex)
    {
      // IOExceptions from the Writer are also wrapped here as CCLRuntimeException, so callers see
      // no checked exception.
      throw new CCLRuntimeException (ex, 
           "encoding string '" + sToEncode + "' to Writer") ;
    }
  }
  
  /**
   * Encode a string using xml element string encoding.
   * 
   * The encoding is fairly simple, it replaces
   * '<' with "&lt;"
   * '>' with "&gt;"
   * '&' with "&amp;"
   * 
   * @param sToEncode String. Must not be null.
   * 
   * @return String - the encoded string
   */
  public static final String xmlEncode (String sToEncode)
  {
    // The cast picks the StringBuffer overload; a bare null would be ambiguous between the
    // StringBuffer and Writer forms.
    StringBuffer sb = xmlEncode (sToEncode, (StringBuffer)null) ;
    String sRet = sb.toString () ;
    return sRet ;
  }

  
  /**
   * Encode a string using xml attribute string encoding.
   * 
   * The encoding is fairly simple, it replaces
   * ''' with &apos;
   * '"' with &quot;
   * '&' with &amp;
   * 
   * @param sToEncode String. Must not be null.
   * @param sbOutput StringBuffer - the output string buffer. Encoded text will be 
   * appended to this buffer. If null, a new buffer is created.
   * 
   * @return StringBuffer - the specified StringBuffer arg as passed (with the encoded
   *         text appended.
   * @see attributeEncode_addQuotes
   * @see attributeEncode 
   */
  public static final StringBuffer attributeEncode (String sToEncode, StringBuffer sbOutput)
  {
    return attributeEncode (sToEncode, sbOutput, false) ;
  }
  
  /**
   * Encode a string using xml attribute string encoding, surrounded by quotes.
   * 
   * The encoding is fairly simple, it replaces
   * ''' with &apos;
   * '"' with &quot;
   * '&' with &amp;
   * 
   * @param sToEncode String. Must not be null.
   * @param sbOutput StringBuffer - the output string buffer. Encoded text will be 
   * appended to this buffer. If null, a new buffer is created.
   * 
   * @return StringBuffer - the specified StringBuffer arg as passed (with the encoded
   *         text appended.
   * @see attributeEncode
   * @see attributeEncode_addQuotes 
   */
  public static final StringBuffer attributeEncode_addQuotes (
      String sToEncode, StringBuffer sbOutput)
  {
    return attributeEncode (sToEncode, sbOutput, true) ;
  }
  
   /**
   * Encode a string using xml attribute string encoding.
   * See {@link attributeEncode attributeEncode} and {@link attributeEncode_addQuotes} 
   * where this is called from.
   * 
   * The encoding is fairly simple, it replaces
   * ''' with &apos;
   * '"' with &quot;
   * '&' with &amp;
   * (if addQuotes is true, adds quotes, '"', before an after encoded string)
   * 
   * @param sToEncode String. Must not be null.
   * @param sbOutput StringBuffer - the output string buffer. Encoded text will be 
   * appended to this buffer. If null, a new buffer is created.
   * @param bAddQuotes boolean - if true, adds quotes to beginning and end, after encoding
   * 
   * @return StringBuffer - the specified StringBuffer arg as passed (with the encoded
   *         text appended.
   */
  static final StringBuffer attributeEncode (String sToEncode, 
                                             StringBuffer sbOutput,
                                             boolean bAddQuotes)
  {
    // Apostrophe and double quote are encoded here, so the result is usable inside either kind of
    // quoted attribute; '<' and '>' are left as they are.
    StringBuffer sbRet = sbOutput ;
    try
    {
      try
      {
        int nLen = sToEncode.length () ;
        if (sbRet == null)
        {
          int nLenDoubled = nLen + nLen ;
          sbRet = new StringBuffer (nLenDoubled) ;
        }
        
        // The opening quote goes in before any text is encoded, so a caller's buffer gets the
        // quote appended after its existing contents.
        if (bAddQuotes)
          sbRet.append (ATTRIBUTE_ENCODE_DEFAULT_QUOTE_CHAR) ;
      
        int nCurrentPos = 0 ;
        char chIn = 0 ;
        String sEncodedChar = null ;
        int i = 0 ;
        for (; i < nLen ; i++)
        {
          sEncodedChar = null ;
          chIn = sToEncode.charAt (i) ;
          if (chIn == '\'')
            sEncodedChar = ENCODED_APOS ;
          else if (chIn == '"')
            sEncodedChar = ENCODED_QUOT ;
          else if (chIn == '&')
            sEncodedChar = ENCODED_AMP ;
            
          if (sEncodedChar != null)
          {
            sbRet.append (sToEncode.substring (nCurrentPos, i)) ;
            sbRet.append (sEncodedChar) ;
            nCurrentPos = i+1 ;
          }
        }
        
        // Copies the plain tail after the last special character; e.g. "it's" appends "it",
        // "&apos;", then "s".
        if (nCurrentPos < i)
        {
          sbRet.append (sToEncode.substring (nCurrentPos, i)) ;
        }
        
        // The closing quote goes after the tail, so "a\"b" with quotes yields "\"a&quot;b\"".
        if (bAddQuotes)
          sbRet.append (ATTRIBUTE_ENCODE_DEFAULT_QUOTE_CHAR) ;    
      }
      catch(NullPointerException npex)
      {
        if (sToEncode == null)
          throw new CCLNullArgumentException ("NULL String PARAMETER") ;
        else
          throw npex ;
      }
    }
    catch(Exception ex)
    {
      throw new CCLRuntimeException (ex, 
          "encoding attribute string '" + sToEncode + 
           "' to StringBuffer") ;
    }
    return sbRet ;
  }
  
  /**
   * Encode a string using xml attribute string encoding.
   * 
   * The encoding is fairly simple, it replaces
   * ''' with &apos;
   * '"' with &quot;
   * '&' with &amp;
   * 
   * @param sToEncode String. Must not be null.
   * @param wrOutput Writer - the output writer. Encoded text will be written
   * to this writer. This can not be null.
   */
  public static final void attributeEncode (String sToEncode, Writer wrOutput)
  {
    attributeEncode (sToEncode, wrOutput, false) ;
  }
  
  /**
   * Encode a string using xml attribute string encoding, surrounded by quotes.
   * 
   * The encoding is fairly simple, it replaces
   * ''' with &apos;
   * '"' with &quot;
   * '&' with &amp;
   * 
   * @param sToEncode String. Must not be null.
   * @param wrOutput Writer - the output writer. Encoded text will be written
   * to this writer. This can not be null.
   */
  public static final void attributeEncode_addQuotes (String sToEncode, 
                                                      Writer wrOutput)
  {
    attributeEncode (sToEncode, wrOutput, true) ;
  }
  
  /**
   * See {@link attributeEncode attributeEncode}, {@link attributeEncode_addQuotes attributeEncode_addQuotes} for
   * description of functionality
   * Encode a string using xml attribute string encoding.
   * 
   * The encoding is fairly simple, it replaces
   * ''' with &apos;
   * '"' with &quot;
   * '&' with &amp;
   * 
   * @param sToEncode String. Must not be null.
   * @param wrOutput Writer - the output writer. Encoded text will be written
   * to this writer. This can not be null.
   * @param bAddQuotes boolean - if true, adds quotes to beginning and end, after encoding
   */
  static final void attributeEncode (String sToEncode, 
                                      Writer wrOutput, 
                                      boolean bAddQuotes)
  {
    try
    {
      try
      {
        if (bAddQuotes)
          wrOutput.write (ATTRIBUTE_ENCODE_DEFAULT_QUOTE_CHAR) ;
        int nLen = sToEncode.length () ;
        int nCurrentPos = 0 ;
        char chIn = 0 ;
        String sEncodedChar = null ;
        int i = 0 ;
        for (; i < nLen ; i++)
        {
          sEncodedChar = null ;
          chIn = sToEncode.charAt (i) ;
          if (chIn == '\'')
            sEncodedChar = ENCODED_APOS ;
          else if (chIn == '"')
            sEncodedChar = ENCODED_QUOT ;
          else if (chIn == '&')
            sEncodedChar = ENCODED_AMP ;
            
          if (sEncodedChar != null)
          {
            wrOutput.write (sToEncode.substring (nCurrentPos, i)) ;
            wrOutput.write (sEncodedChar) ;
            nCurrentPos = i+1 ;
          }
        }
        
        if (nCurrentPos < i)
        {
          wrOutput.write (sToEncode.substring (nCurrentPos, i)) ;
        }
        
        if (bAddQuotes)
          wrOutput.write (ATTRIBUTE_ENCODE_DEFAULT_QUOTE_CHAR) ;    
      }
      catch(NullPointerException npex)
      {
        if (sToEncode == null)
          throw new CCLNullArgumentException ("NULL String PARAMETER") ;
        else if (wrOutput == null)
           throw new CCLNullArgumentException ("NULL Writer PARAMETER") ;
        else
          throw npex ;
      }
    }
    catch(Exception ex)
    {
      throw new CCLRuntimeException (ex, 
           "encoding attr string '" + sToEncode + 
           "' to Writer") ;
    }
  }
  
  /**
   * See {@link attributeEncode attributeEncode} for description of return value.
   * Encode a string using xml attribute string encoding.
   * 
   * @param sToEncode String. Must not be null.
   * 
   * @return String - the encoded string
   */
  public static final String attributeEncode (String sToEncode)
  {
    // The cast picks the StringBuffer overload; with a null buffer a fresh one is created.
    StringBuffer sb = attributeEncode (sToEncode, (StringBuffer)null, false) ;
    String sRet = sb.toString () ;
    return sRet ;
  }
  
  /**
   * See {@link attributeEncode_addQuotes attributeEncode} for description of return value.
   * Encode a string using xml attribute string encoding.
   * 
   * @param sToEncode String. Must not be null.
   * 
   * @return String - the encoded string, surrounded by double quotes
   */
  public static final String attributeEncode_addQuotes (String sToEncode)
  {
    StringBuffer sb = attributeEncode (sToEncode, (StringBuffer)null, true) ;
    String sRet = sb.toString () ;
    return sRet ;
  }
  
  /**
   * See {@link attributeEncode attributeEncode} for description of return value.
   * Encode a string using xml attribute string encoding.
   * 
   * @param sToEncode String. Must not be null.
   * @param bAddQuotes boolean - if true, the encoded string is returned surrounded
   * by double quotes
   * 
   * @return String - the encoded string
   */
  static final String attributeEncode (String sToEncode, boolean bAddQuotes)
  {
    StringBuffer sb = attributeEncode (sToEncode, (StringBuffer)null, bAddQuotes) ;
    String sRet = sb.toString () ;
    return sRet ;
  }
  
  /**
   * This is a simple implementation of the ErrorHandler inteface for
   * use in the DOM parse.
   */
  public static class XMLErrors 
    implements ErrorHandler
  {
    /**
     * Array of string containers
     */
    ArrayList _vErrors = null ;
    /**
     * Handle warning by collecting text
     *
     * @param ex 
     */
    public void warning(SAXParseException ex) 
    {
      // Warnings are only recorded and do not stop parsing.
      store (ex, "Warning") ;
    }

    /**
     * Handle flagged error by collecting text
     *
     * @param ex 
     */
    public void error(SAXParseException ex) 
    {
      store (ex, "Error") ;
    }

    /**
     * Handle fatel error by collecting text
     *
     * @param ex 
     */
    public void fatalError(SAXParseException ex) 
    {
      store (ex, "Fatal Error") ;
    }

    /**
     * Store the error
     *
     * @param ex 
     * @param type String
     */
    private void store (SAXParseException ex, String type)
    {
      // Only the line number and message are kept; the column and system id are dropped.
      String sErrorMsg = type + " at line number " + ex.getLineNumber ()
         + ": " + ex.getMessage () ;
      
      // The list is made lazily on the first stored message, so it stays null while nothing has
      // been reported.
      if (_vErrors == null)
        _vErrors = new ArrayList () ;
        
      _vErrors.add (sErrorMsg) ;
    }
    
    /**
     * Dump contents of this into a string
     *
     * @return String
     */
    public String toString ()
    {      
      String sRet = "" ;
      StringBuffer sb = new StringBuffer (1024) ;
      // _vErrors is null until a message has been stored; then the text is empty.
      for (int i = 0 ; _vErrors != null && i < _vErrors.size () ; i++)
      {
        // Messages are joined with " -- ", e.g. two messages give "m1 -- m2".
        if (i > 0)
          sb.append (" -- ") ;
        String sMsg = (String)_vErrors.get (i) ;
        sb.append (sMsg) ;
      }
      sRet = sb.toString () ;
      
      return sRet ;
    }
  }

  /**
   * Parses the <code>InputStream</code> into an XML tree and returns the root
   *
   * @param is InputStream
   * @return Document
   */
  public static Document buildDOM (InputStream is)
  {
    Document docRet=null ;
    XMLErrors errors = null ;

    try
    {
      // The three features below turn off loading of external general entities, parameter entities
      // and external DTDs before reading.
      SAXReader reader = new SAXReader ();
      // External entities and DTDs are not resolved
      reader.setFeature ("http://xml.org/sax/features/external-general-entities", false) ;
      reader.setFeature ("http://xml.org/sax/features/external-parameter-entities", false) ;
      reader.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) ;
      // The handler is attached before read(), so it collects the messages of that read.
      errors = new XMLErrors () ;
      reader.setErrorHandler (errors) ;
      docRet = reader.read (is) ;
    }
    catch(DocumentException dex)
    {
      CCLRuntimeException cclrex = new CCLRuntimeException (dex,
          "building DOM from InputStream.") ;
      // The collected parse messages travel with the exception.
      cclrex.setProperty (XML_ERROR_PROP, errors) ;
      throw cclrex ;
    }
    catch(Exception ex)
    {
      // Any other failure, such as an unsupported parser feature, is wrapped without the errors
      // property.
      throw new CCLRuntimeException (ex, 
          "building DOM from input-stream") ;
    }

    return docRet ;
  }
  
  /**
   * The property name under which the <code>XMLErrors</code> collector
   * is stored on the exception thrown by {@link buildDOM buildDOM}
   */
  public static final String XML_ERROR_PROP = 
      "CCLXMLUTILS_XML_ERRORS" ;

  /**
   * The string the value of an attribute if a boolean attribute is TRUE
   */
  public static final String ATTR_TRUE  = "true".intern () ;
  /**
   * The string the value of an attribute if a boolean attribute is FALSE
   */
  public static final String ATTR_FALSE = "false".intern () ;

  /**
   * Parse a string attribute into a boolean.
   * Valid boolean string values are:
   * <code>
   *   true, t, on, 1, yes, y
   *   false, f, off, 0, no, n
   * </code>
   *
   * The parsing of the string is NOT case sensitive.
   *
   * The values <code>ATTR_TRUE</code> and <code>ATTR_FALSE</code> are checked
   * first by <code>==</code> comparison (the fastest), then by
   * <code>equals</code> comparison, before the case-insensitive checks.
   *
   * @param strValue the attribute value to use - can not be <code>null</code>
   *
   * @return boolean - the boolean equivalent of the string value
   *
   * @throws InvalidBooleanValueException if the value can not be mapped to a boolean
   */
  public static final boolean
    parseBooleanAttribute (String strValue)
    throws InvalidBooleanValueException
  {
    // CCLCheck.validString runs first, so null input is rejected there before any comparison.
    CCLCheck.validString (strValue) ;
    // The identity checks match only the interned constants themselves, e.g. a value returned from
    // getBooleanString; other strings fall through to equals.
    if (strValue == ATTR_TRUE)
      return true ;
    else if (strValue == ATTR_FALSE)
      return false ;
    else if (strValue.equals (ATTR_TRUE))
      return true ;
    else if (strValue.equals (ATTR_FALSE))
      return false ;
    else if (strValue.equalsIgnoreCase (ATTR_TRUE) ||
             strValue.equalsIgnoreCase ("t") ||
             strValue.equals ("1") ||
             strValue.equalsIgnoreCase ("yes") ||
             strValue.equalsIgnoreCase ("y") ||
             strValue.equalsIgnoreCase ("on"))
      return true ;
    else if (strValue.equalsIgnoreCase (ATTR_FALSE) ||
             strValue.equalsIgnoreCase ("f") ||
             strValue.equals ("0") ||
             strValue.equalsIgnoreCase ("no") ||
             strValue.equalsIgnoreCase ("n") ||
             strValue.equalsIgnoreCase ("off"))
      return false ;
    else
      throw new InvalidBooleanValueException (strValue) ;
  }

  /**
   * Convert a boolean value into it's XML string equivalent
   *
   * @param b the boolean to convert
   *
   * @return string - one of <code>ATTR_TRUE</code>, <code>ATTR_FALSE</code>
   */
  public static final String getBooleanString (boolean b)
  {
    if (b)
      return ATTR_TRUE ;
    else
      return ATTR_FALSE ;
  }
}
