package com.norbevia.ccl4j.util;

import java.util.List;
import java.util.Properties;

public class CCLPropertiesTest extends CCLPropertiesContract
{
    protected Properties newProperties()
    {
        return new CCLProperties();
    }

    protected Properties loadAndChain(Properties propsOld, String sFilepath)
    {
        return CCLProperties.loadAndChain((CCLProperties) propsOld, sFilepath);
    }

    protected void chainToProperties(Properties props, Properties propsChained)
    {
        ((CCLProperties) props).chainToProperties(propsChained);
    }

    protected List getIndexedProperties(Properties props, String sKey, int nMaxIndex)
    {
        return nMaxIndex < 0 ? ((CCLProperties) props).getIndexedProperties(sKey)
            : ((CCLProperties) props).getIndexedProperties(sKey, nMaxIndex);
    }

    protected int getIntProperty(Properties props, String sKey, int nDefault)
    {
        return ((CCLProperties) props).getIntProperty(sKey, nDefault);
    }

    protected boolean getBoolProperty(Properties props, String sKey, boolean bDefault)
    {
        return ((CCLProperties) props).getBoolProperty(sKey, bDefault);
    }

    protected Properties getCommandArgsAsProperties(String[] vArgs)
    {
        return CCLProperties.getCommandArgsAsProperties(vArgs);
    }

    protected Properties getProperties(Properties props)
    {
        return ((CCLProperties) props).getProperties();
    }

    protected void setDescription(Properties props, String sDescr)
    {
        ((CCLProperties) props).setDescription(sDescr);
    }
}
