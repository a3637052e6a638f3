/*
 * Runs the shared chained-properties cases against this package's CCLProperties.
 */
package com.norbevia.ccl4j.util;

public class CCLPropertiesTest extends CCLPropertiesContract
{
    public CCLPropertiesTest()
    {
        super(CCLProperties.class);
    }
}
