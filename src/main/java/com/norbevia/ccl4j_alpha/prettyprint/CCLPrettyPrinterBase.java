package com.norbevia.ccl4j_alpha.prettyprint;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *
 * Common printing logic for pretty printers writing to a <code>Writer</code>.
 *
 */
public abstract class CCLPrettyPrinterBase
  extends CCLPrettyPrinter
  implements ICCLPrettyPrinter,
             ICCLPrettyPrinting
{
  /**
   * Current nesting level; outdent keeps it from going below zero.
   */
  private int _nIndent = 0 ;

  /**
   * The setter and prettyPrintTo touch this limit; writeIndent does not apply it.
   */
  private int _nIndentMax = 10 ;
  /**
   * The writer to write to.
   */
  protected Writer _writer = null ;

  private String _sIndent = "\t" ;

  CCLPrettyPrinterBase (Writer w)
  {
    _writer = w ;
  }

  /**
   * The fully qualified java.util prefix
   */
  private final static String JAVA_UTIL_PREFIX = "java.util." ;
  /**
   * The length of the java.util prefix
   */
  private final static int JAVA_UTIL_PREFIX_LEN = JAVA_UTIL_PREFIX.length () ;

  /**
   * The fully qualified java.lang prefix.
   */
  private final static String JAVA_LANG_PREFIX = "java.lang." ;
  /**
   * The length of the java.lang prefix
   */
  private final static int JAVA_LANG_PREFIX_LEN = JAVA_LANG_PREFIX.length () ;

  /**
   * In cases in which the names are calculated directly from the
   * class itself, this is the prefix associated with that class name
   */
  private final static String ARRAY_PREFIX = "[L" ;
  /**
   * The length of the array prefix indicator.
   */
  private final static int ARRAY_PREFIX_LEN = ARRAY_PREFIX.length () ;


  /**
   * From the Object, determine the type.
   *
   * @param obj Object
   *
   * @return String
   */
  public static String getType (Object obj)
  {
    // Returns null for a null object, which startItem treats as having no type attribute.
    String sRet = null ;
    if (obj != null)
    {
      Class cls = obj.getClass () ;
      String sClassname = cls.getName () ;
      // Only object arrays carry the "[L" prefix; primitive arrays such as "[I" keep their raw
      // class name.
      boolean bIsArray = sClassname.startsWith (ARRAY_PREFIX) ;
      if (bIsArray)
        sClassname = sClassname.substring (ARRAY_PREFIX_LEN, sClassname.length ()-1) ;

      // java.util and java.lang names are shortened to the simple name, e.g. "java.util.HashMap"
      // becomes "HashMap"; nested packages keep their remainder.
      if (sClassname.startsWith (JAVA_UTIL_PREFIX))
      {
        sRet = sClassname.substring (JAVA_UTIL_PREFIX_LEN) ;
      } else if (sClassname.startsWith (JAVA_LANG_PREFIX))
      {
        sRet = sClassname.substring (JAVA_LANG_PREFIX_LEN) ;
      } else
      {
        sRet = sClassname ;
      }

      if (bIsArray)
        sRet = sRet + "[]" ;
    }

    return sRet ;
  }

  /**
   * Sets the indent limit.
   *
   * @param nIndentLimit int
   */
  public void setIndentLimit (int nIndentLimit)
  {
    _nIndentMax = nIndentLimit ;
  }

  /**
   * Sets the string written for each indent level.
   *
   * @param sIndent String
   */
  public void setIndentString (String sIndent)
  {
    _sIndent = sIndent ;
  }

  /**
   * Write the whitespace associated with this indent
   *
   * @param nIndent int
   */
  protected void writeIndent (int nIndent)
  {
    if (nIndent > 0)
    {
      for (int n = 0 ; n < nIndent ; n++)
      {
        try
        {
          // A failed indent write is swallowed per level, while write() turns IO errors into
          // runtime exceptions.
          _writer.write (_sIndent) ;
        }
        catch(IOException ioex)
        {
          // Just continue, losing indent should not be fatal
        }
      }
    }
  }

  /**
   * Writes the text that indicates the starting of an item
   *
   * @param sType String
   * @param sTitle String
   * @param obj Object
   */
  public abstract void startItem (String sType, String sTitle, Object obj) ;

  /**
   * Writes the text that indicates the ending of an item
   *
   * @param sType String
   * @param sTitle String
   */
  public abstract void endItem (String sType, String sTitle) ;

  protected void indent ()
  {
    _nIndent ++ ;
  }

  protected void outdent ()
  {
    // Extra outdent calls are ignored, so the level stays at zero or above.
    if (_nIndent > 0)
      _nIndent-- ;
  }

  /**
   * Prints the indent state of this printer.
   *
   * @param pp ICCLPrettyPrinter
   */
  public void prettyPrintTo (ICCLPrettyPrinter pp)
  {
    pp.print ("Indent", _nIndent) ;
    pp.print ("Indent-max", _nIndentMax) ;
  }


  /**
   * Print the object using properties from above and the type generated from
   * the object itself.
   *
   * @param sTitle String
   * @param obj Object
   */
  public void print (String sTitle, Object obj)
  {
    String sType = getType (obj) ;
    printObject (sType, sTitle, obj) ;
  }

  /**
   * Dispatches on the kind of object to print.
   *
   * @param sType String
   * @param sTitle String
   * @param obj Object
   */
  protected void printObject (String sType, String sTitle, Object obj)
  {
    Class cls = null ;
    if (obj != null)
      cls = obj.getClass () ;
    // Arrays are checked first, then Map, Collection and Set in that order. Since every Set is a
    // Collection, printSet is reached only from the Collection branch's absence, which never
    // happens for a Set.
    if (cls != null &&
        cls.isArray ())
    {
      // A primitive array such as int[] is copied into an array of its boxed elements.
      Object[] v = null ;
      if (obj instanceof Object[])
        v = (Object[])obj ;
      else
      {
        v = new Object[Array.getLength (obj)] ;
        for (int i = 0 ; i < v.length ; i++)
          v[i] = Array.get (obj, i) ;
      }
      printArray (sType, sTitle, v) ;
    } else if (obj instanceof Map)
    {
      Map map = (Map)obj ;
      printMap (sType, sTitle, map) ;
    } else if (obj instanceof Collection)
    {
      Collection coll = (Collection)obj ;
      printCollection (sType, sTitle, coll) ;
    } else if (obj instanceof Set)
    {
      Set set = (Set)obj ;
      printSet (sType, sTitle, set) ;
    } else if (obj instanceof String)
    {
      String sObj = (String)obj ;
      printString (sType, sTitle, sObj) ;
    } else if (obj instanceof ICCLPrettyPrinting)
    {
      // Objects that print themselves write their own items; no surrounding startItem/endItem is
      // added for them.
      ICCLPrettyPrinting pp = (ICCLPrettyPrinting)obj ;
      pp.prettyPrintTo (this) ;
    } else
    {
      // Null reaches this branch too, with a null type, so startItem can mark it and printValue
      // writes nothing.
      startItem (sType, sTitle, obj) ;
      printValue (sType, sTitle, obj) ;
      endItem (sType, sTitle) ;
    }
  }

  /**
   * Writes the value of a non-null object.
   *
   * @param sType String
   * @param sTitle String
   * @param obj Object
   */
  protected void printValue (String sType, String sTitle, Object obj)
  {
    if (obj != null)
    {
      if (obj instanceof ICCLPrettyPrinting)
      {
        ICCLPrettyPrinting pp = (ICCLPrettyPrinting)obj ;
        pp.prettyPrintTo (this) ;
      }
      else
      {
        String sValue = obj.toString () ;
        writeText (sValue) ;
      }
    }
  }

  /**
   * Print an array
   *
   * @param sType String
   * @param sTitle String
   * @param vObject Object[]
   */
  protected void printArray (String sType, String sTitle, Object[] vObject)
  {
    startItem (sType, sTitle, vObject) ;
    try
    {
      // indent() is inside the try so the finally outdent always matches it, keeping the level
      // balanced if printing an element throws.
      indent () ;
      for (int i = 0 ; i < vObject.length ; i++)
      {
        Object obj = vObject[i] ;
        String sName = "item_" + i ;
        print (sName, obj) ;
      }
    }
    finally
    {
      outdent () ;
      // endItem runs even when an element fails, so the closing tag is written after a partial
      // listing.
      endItem (sType, sTitle) ;
    }
  }

  /**
   * Print a collection
   *
   * @param sType String
   * @param sTitle String
   * @param coll Collection
   */
  protected void printCollection (String sType, String sTitle, Collection coll)
  {
    startItem (sType, sTitle, coll) ;
    try
    {
      indent () ;
      if (coll != null)
      {
        Iterator iter = coll.iterator () ;
        // Starts at -1 so the first item after n++ gets index "0".
        int n = -1 ;
        while (iter.hasNext ())
        {
          Object obj = iter.next () ;
          n++ ;
          String sIdx = Integer.toString (n) ;
          print (sIdx, obj) ;
        }
      }
    }
    finally
    {
      outdent () ;
      endItem (sType, sTitle) ;
    }
  }

  /**
   * Print a set
   *
   * @param sType String
   * @param sTitle String
   * @param set Set
   */
  protected void printSet (String sType, String sTitle, Set set)
  {
    startItem (sType, sTitle, set) ;
    try
    {
      indent () ;
      if (set != null)
      {
        Iterator iter = set.iterator () ;
        int n = -1 ;
        while (iter.hasNext ())
        {
          Object obj = iter.next () ;
          n++ ;
          String sIdx = Integer.toString (n) ;
          print (sIdx, obj) ;
        }
      }
    }
    finally
    {
      outdent () ;
      endItem (sType, sTitle) ;
    }
  }

  /**
   * Print a map as a sequence of key/value entries
   *
   * @param sType String
   * @param sTitle String
   * @param map Map
   */
  protected void printMap (String sType, String sTitle, Map map)
  {
    startItem (sType, sTitle, map) ;
    try
    {
      indent () ;
      if (map != null)
      {
        int n = -1 ;
        // Each value is fetched by key, costing one extra lookup per entry compared with iterating
        // entries.
        Iterator iter = map.keySet ().iterator () ;
        while (iter.hasNext ())
        {
          Object key = iter.next () ;
          Object value = map.get (key) ;
          n++ ;
          String sIdx = Integer.toString (n) ;
          // Entries use the two-argument startItem, so no is_null attribute is written for them.
          startItem ("map_entry", sIdx) ;
          try
          {
            indent () ;
            print ("key", key) ;
            print ("value", value) ;
          }
          finally
          {
            outdent () ;
            endItem ("map_entry", sIdx);
          }
        }
      }
    }
    finally
    {
      outdent () ;
      endItem (sType, sTitle) ;
    }
  }

  /**
   * Actually write out a string
   *
   * @param sType String
   * @param sTitle String
   * @param sValue String
   */
  protected void printString (String sType, String sTitle, String sValue)
  {
    startItem (sType, sTitle, sValue) ;
    try
    {
      // A null value writes no text; only the opening and closing of the item appear.
      if (sValue != null)
      {
        writeText (sValue) ;
      }
    }
    finally
    {
      endItem ("array", sTitle) ;
    }
  }

  protected void print (String s)
  {
    write (s) ;
  }

  public void print (String sTitle, String sValue)
  {
    printString ("String", sTitle, sValue) ;
  }

  public void print (String sTitle, boolean bValue)
  {
    printString ("boolean", sTitle, bValue ? "true" : "false") ;
  }

  public void print (String sTitle, int nValue)
  {
    String sInt = Integer.toString (nValue) ;
    printString ("int", sTitle, sInt) ;
  }

  public void print (String sTitle, long lValue)
  {
    printString ("long", sTitle, Long.toString (lValue)) ;
  }

  public void print (String sTitle, double dValue)
  {
    printString ("double", sTitle, Double.toString (dValue)) ;
  }

  protected abstract void printNull (String sType, String sTitle) ;


  /**
   * Writes the text of a value; a printer whose format needs it encodes the text.
   *
   * @param s String
   */
  protected void writeText (String s)
  {
    write (s) ;
  }

  protected void write (String s)
  {
    try
    {
      _writer.write (s) ;
    }
    catch(IOException ioex)
    {
      // The IOException's message is kept but the exception itself is not passed as the cause.
      throw new CCLRuntimeException (ioex.getMessage () + " while writing '" + s + "'") ;
    }
  }
}
