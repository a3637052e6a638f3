package com.norbevia.ccl4j_alpha.prettyprint;

/**
 *
 * Printer that objects use to 'print' their value.
 * Implemented by {@link CCLPrettyPrinterBase}, called from the {@link ICCLPrettyPrinting} interface
 *
 */
public interface ICCLPrettyPrinter
{
  /**
   * Primitive overloads let values print without boxing; each goes through printString with a
   * fixed type name.
   */
  public void print (String sTitle, boolean bValue) ;

  public void print (String sTitle, int nValue) ;

  public void print (String sTitle, long lValue) ;

  public void print (String sTitle, double dValue) ;

  /**
   * Write an item that we think is a string.
   *
   * @param sTitle String
   * @param sValue String
   */
  public void print (String sTitle, String sValue) ;

  /**
   * Write out the value of the object
   *
   * @param sTitle String
   * @param obj Object
   */
  public void print (String sTitle, Object obj) ;

  /**
   * Writes the text that indicates the starting of an item
   *
   * @param sType String
   * @param sTitle String
   */
  public void startItem (String sType, String sTitle) ;

  /**
   * Writes the text that indicates the ending of an item
   *
   * @param sType String
   * @param sTitle String
   */
  public void endItem (String sType, String sTitle) ;
}
