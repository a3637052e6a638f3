package com.norbevia.ccl4j_alpha.prettyprint;

import com.norbevia.ccl4j.util.CCLStringUtils;
import com.norbevia.ccl4j.util.CCLXMLUtils;

import java.io.Writer;

/**
 * Pretty printer writing items as <code>&lt;item&gt;</code> XML elements.
 */
class CCLXMLPrettyPrinter
  extends CCLPrettyPrinterBase
{
  CCLXMLPrettyPrinter (Writer w)
  {
    super (w) ;
  }
  
  /**
   * Nulls are not written separately; <code>startItem</code> marks them.
   *
   * @param sType String - the type of the item
   * @param s String - the title of the item
   */
  public void printNull (String sType, String s)
  {
  
  }
  
  /**
   * Writes the text that indicates the starting of an item, without a null marker
   *
   * @param sType String - the type of the item
   * @param sName String - the name of the item
   */
  public void startItem (String sType, String sName)
  {
    // Passing false means a missing value is never marked, as used for map entries.
    startItem (sType, sName, null, false) ;
  }
  
  /**
   * Writes the text that indicates the starting of an item
   *
   * @param sType String - the type of the item
   * @param sName String - the name of the item
   * @param value Object - the value of the item
   */
  public void startItem (String sType, String sName, Object value)
  {
    startItem (sType, sName, value, true) ;
  }

  /**
   * Writes the text that indicates the starting of an item
   *
   * @param sType String - the type of the item
   * @param sName String - the name of the item
   * @param value Object - the value of the item
   * @param bWorryAboutNulls boolean - If true, marks a <code>null</code>
   * <code>value</code> with an <code>is_null</code> attribute
   */
  private void startItem (String sType, String sName, Object value, boolean bWorryAboutNulls)
  {
    // The name and type are written between single quotes, encoded so that any text keeps the
    // XML well formed.
    write ("<item") ;
    write (" name='") ;
    write (encodeAttribute (sName)) ;
    write ("'") ;
    if (sType != null)
    {
      write (" type='") ;
      write (encodeAttribute (sType)) ;
      write ("'") ;
    }
    if (bWorryAboutNulls &&
        value == null)
    {
      // Only the three-argument startItem reaches this with the flag set, so a null value there
      // gets is_null='true'.
      write (" is_null='true'") ;
    }
    write (">") ;
  }
  
  /**
   * Writes the text that indicates the ending of an item
   *
   * @param sType String
   * @param sName String
   */
  public void endItem (String sType, String sName)
  {
    // Type and name are not used; every item closes with the same tag, so correct nesting depends
    // on start/end calls being paired.
    write ("</item>") ;
  }

  /**
   * Writes the text of a value as XML element text.
   *
   * @param s String
   */
  protected void writeText (String s)
  {
    write (CCLXMLUtils.xmlEncode (s)) ;
  }

  /**
   * Encodes a name or type for a quoted attribute; attributeEncode leaves '&lt;', which an
   * attribute may not hold either.
   *
   * @param s String
   * @return String
   */
  private static String encodeAttribute (String s)
  {
    return CCLStringUtils.replaceAll (CCLXMLUtils.attributeEncode (s), "<", "&lt;") ;
  }
}
