package com.norbevia.ccl4j.exceptions;

import static org.junit.Assert.assertEquals;

import com.norbevia.ccl4j.message.CCLMsgParam;
import com.norbevia.ccl4j.resource.CCLResource;
import com.norbevia.ccl4j.resource.CCLResourceManager;

import java.io.File;

import org.junit.Test;

public class CCLExceptionTest
{
    static CCLResource loadEnglish() throws Exception
    {
        String sDir = new File(CCLExceptionTest.class.getResource("/msgsdk").toURI()).getPath();
        CCLResourceManager mgr = new CCLResourceManager(new String[] {"demo"}, sDir, null, null);
        mgr.setLoadFromMsgsdk(true, sDir);
        return mgr.getResourceForLanguage("en");
    }

    @Test
    public void messageCodeIsLocalizedThroughTheMessageFile() throws Exception
    {
        CCLException ex = new CCLException("fileMissing", new CCLMsgParam("file", "a.txt"));

        assertEquals("DEMO-ERR-1001 File a.txt is missing.", ex.getMessage(loadEnglish()));
    }
}
