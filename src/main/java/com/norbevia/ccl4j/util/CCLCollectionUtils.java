package com.norbevia.ccl4j.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Collection utilities.
 */
public final class CCLCollectionUtils
{
    /** utility class private constructor */
    private CCLCollectionUtils()
    {
    }

    /**
     * Returns a new list of the elements in their natural order; the collection is not changed.
     */
    public static ArrayList getSortedList(Collection coll)
    {
        ArrayList vRet = new ArrayList(coll);
        // Elements must be mutually Comparable; the sort is stable, so equal elements keep the
        // collection's order.
        Collections.sort(vRet);
        return vRet;
    }
}
