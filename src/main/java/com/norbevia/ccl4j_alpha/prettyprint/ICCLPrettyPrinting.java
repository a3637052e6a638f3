package com.norbevia.ccl4j_alpha.prettyprint;

/**
 *
 * Simple minded inteface that should be supported by any object that wants to
 * 'print' it's value back to someone.
 *
 */
public interface ICCLPrettyPrinting
{
  /**
   * Allows the object to be printed, with a format and content that
   * is contained in the object and not outside.
   * 
   * Implementations make simple <code>print</code> calls on the printer,
   * grouped with <code>startItem</code>/<code>endItem</code>, and cascade
   * to contained objects where appropriate.
   *
   * @param pp ICCLPrettyPrinter
   */
  public void prettyPrintTo (ICCLPrettyPrinter pp) ;
}
