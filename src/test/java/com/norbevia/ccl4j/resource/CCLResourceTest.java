package com.norbevia.ccl4j.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbevia.ccl4j.Fixtures;
import com.norbevia.ccl4j.message.CCLMsg;
import com.norbevia.ccl4j.message.CCLMsgInfo;
import com.norbevia.ccl4j.message.CCLMsgParam;
import com.norbevia.ccl4j.util.CCLStringUtils;

import java.util.Arrays;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

public class CCLResourceTest
{
    private static CCLResource _res;

    @BeforeClass
    public static void loadEnglish() throws Exception
    {
        _res = Fixtures.load("demo", "en");
    }

    @Test
    public void parametersAreFilledByNameAsTextOrAsResourceIds()
    {
        assertEquals("Hello Bob, from Oslo.",
            _res.get("greeting", new CCLMsgParam("who", "Bob"), new CCLMsgParam("place", "city").beResourceValue()));
        assertEquals("Hello Bob, from city.",
            _res.get("greeting", new CCLMsgParam[] {new CCLMsgParam("who", "Bob"), new CCLMsgParam("place", "city")}));
        assertEquals("Hello ***ERROR: no resource 'who'***, from x.", _res.get("greeting", new CCLMsgParam("place", "x")));
        assertEquals("Hello {who}, from {place}.", _res.get("greeting"));
        assertEquals("DEMO-ERR-1001 File a.txt is missing.",
            _res.get(new CCLMsg("fileMissing", new CCLMsgParam[] {new CCLMsgParam("file", "a.txt")})));
    }

    @Test
    public void variablesAndMissingIds() throws Exception
    {
        assertEquals("Norbevia \u00a9 A", _res.get("about"));
        assertEquals("BAD:nosuch", _res.get("nosuch"));
        assertEquals("BAD:<null>-key", _res.get((String) null));
        assertArrayEquals("BAD:nosuch".getBytes("UTF-8"), _res.getBA("nosuch"));
        assertArrayEquals("Oslo".getBytes("UTF-8"), _res.getBA("city"));
        assertEquals("CMM-42: Answer", _res.get(42));
        assertEquals("CMM-7: BAD:error.7", _res.get(7));
        assertEquals("Oslo < A", CCLStringUtils.replace("${city} ${lt} ${u0041}", _res.new CCLResourceAsMap(_res)));
    }

    private static void addString(CCLResource res, String sId, String sValue)
    {
        CCLResource.ResourceString rs = new CCLResource.ResourceString();
        rs.setId(sId);
        rs.setString(sValue);
        res.addString(rs);
    }

    @Test
    public void aCircularVariableIsReportedWithoutHanging()
    {
        CCLResource[] vRes = new CCLResource[1];
        String sPrinted = Fixtures.capturePrinted(() ->
        {
            try
            {
                vRes[0] = Fixtures.load("loops", "en");
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        });

        assertTrue(sPrinted, sPrinted.indexOf("has a circular reference to other variables") > -1);
        assertTrue(sPrinted, sPrinted.indexOf("Did not find value for resource id='nosuchid'") > -1);
        assertEquals("p ", vRes[0].get("plain"));

        // A resource of its own, with no loggers set, reports on standard error and goes on.
        CCLResource res = new CCLResource("en", Locale.US, null);
        addString(res, "a", "${b}");
        addString(res, "b", "${a}");
        addString(res, "c", "${d}!");
        addString(res, "d", "D");
        sPrinted = Fixtures.capturePrinted(() -> res.resolveVariables());
        assertTrue(sPrinted, sPrinted.indexOf("has a circular reference to other variables") > -1);
        assertEquals("D!", res.get("c"));
    }

    @Test
    public void cjkLanguagesAreToldByTheirLanguagePart()
    {
        assertTrue(new CCLResource("zh", Locale.CHINESE, null).isCJKLanguage());
        assertTrue(new CCLResource("ja_JP", Locale.JAPAN, null).isCJKLanguage());
        assertFalse(new CCLResource("en", Locale.US, null).isCJKLanguage());
        assertFalse(new CCLResource("a", null, null).isCJKLanguage());
    }

    @Test
    public void htmlMarkupAndMessageCodes()
    {
        assertEquals("<b>bold</b> [x] \u0000", CCLResource.resolveHTMLMarkup("[b]bold[/b] \\[x\\] \\"));
        assertNull(CCLResource.resolveHTMLMarkup(null));
        assertEquals("Tab\there <x>", _res.get("escapes", CCLResource.HTML_MESSAGE));
        assertEquals("Copy to {target} failed.", CCLResource.stripMessageCode("DEMO-ERR-1002", _res.get("copyFailed")));
        assertEquals("Oslo", CCLResource.stripMessageCode("DEMO-ERR-1002", "Oslo"));
        assertNull(CCLResource.stripMessageCode("DEMO-ERR-1002", null));
    }

    @Test
    public void getStringsKeepsClientMessagesNewestFirstAndSystemOnesOnRequest()
    {
        CCLMsgInfo mi = new CCLMsgInfo();
        mi.addMessage(new CCLMsg("city").beClientMessage());
        mi.addMessage(new CCLMsg("fileMissing"));
        mi.addMessage(new CCLMsg("[shown]").beTextMessage().bePresentableMessage().beClientMessage());
        mi.addMessage(new CCLMsg("hidden").beTextMessage().beClientMessage());

        assertEquals(Arrays.asList(new String[] {"[shown]", "Oslo"}), _res.getStrings(mi));
        assertEquals(Arrays.asList(new String[] {"<shown>", "Oslo"}), _res.getStrings(mi, CCLResource.HTML_MESSAGE));
        assertEquals(Arrays.asList(new String[] {"hidden", "[shown]", "DEMO-ERR-1001 File {file} is missing."}),
            _res.getStrings(mi, CCLResource.TEXT_MESSAGE, CCLResource.IS_SYSTEM));
        assertEquals("[shown] -- Oslo", _res.get(mi));
        assertEquals("<shown> / Oslo", _res.get(mi, " / ", CCLResource.HTML_MESSAGE));
        assertNull(_res.get(new CCLMsgInfo()));
    }

    @Test
    public void debugMarkingAndPseudoTranslationChangeLoadedStrings() throws Exception
    {
        CCLResource res;
        try
        {
            CCLResource.setDebug_MarkStringResources(true, "#");
            CCLResource.setDebug_LocalizationAssistance_PseudoTranslateResources(true, CCLResource.PSEUDO_UMLAUTS);
            CCLResource.setDebug_LocalizationAssistance_SuffixStringsWithResourceId(true);
            res = Fixtures.load("demo", "en");
        }
        finally
        {
            CCLResource.setDebug_MarkStringResources(false, null);
            CCLResource.setDebug_LocalizationAssistance_PseudoTranslateResources(false, 0);
            CCLResource.setDebug_LocalizationAssistance_SuffixStringsWithResourceId(false);
        }

        assertEquals("#H\u00ebll\u00f6 Bob, fr\u00f6m Oslo. -- greeting",
            res.get("greeting", new CCLMsgParam("who", "Bob"), new CCLMsgParam("place", "Oslo")));
        assertEquals("#*Fr\u00ebsh -- fresh", res.get("fresh"));
        assertEquals("Fresh", res.getString_unmarked("fresh"));
    }
}
