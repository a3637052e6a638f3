package com.norbevia.ccl4j_alpha.prettyprint;

import java.io.Writer;

/**
 *
 * Base of the pretty printers; also hands out the XML pretty printer.
 *
 */
public class CCLPrettyPrinter
{
  /**
   * The maximum default depth.
   */
  public static final int DEFAULT_MAX_DEPTH = 10 ;

  /**
   * The current max depth.
   */
  private int _nMaxDepth = DEFAULT_MAX_DEPTH ;

  /**
   * The currently configured maximum depth value.
   * @return int
   */
  public int getMaxDepth ()
  {
    // The shown code never reads this value; the printer's own indent limit is held separately.
    return _nMaxDepth ;
  }

  /**
   * Sets the maximum depth.
   * @param nMaxDepth int
   */
  public void setMaxDepth (int nMaxDepth)
  {
    _nMaxDepth = nMaxDepth ;
  }

  /**
   * Each call returns a new printer over the given Writer; nothing is cached.
   */
  public static ICCLPrettyPrinter getXMLPrettyPrinter (Writer writer)
  {
    ICCLPrettyPrinter ppRet =  new CCLXMLPrettyPrinter (writer) ;
    return ppRet ;
  }
}
