/*
 * Runs the shared CCLPropertiesContract tests against this package's CCLProperties.
 */
package com.norbevia.ccl4j_alpha.util;

import com.norbevia.ccl4j.util.CCLPropertiesContract;

public class CCLPropertiesTest extends CCLPropertiesContract
{
    public CCLPropertiesTest()
    {
        super(CCLProperties.class);
    }
}
