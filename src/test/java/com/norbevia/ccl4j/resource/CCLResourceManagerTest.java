/*
 * Exercises the resource manager through several paths. It picks a message file for a language
 * from a folder and parses and normalizes locale names. It checks how message codes and change
 * markers appear in loaded strings, and falls back to resource bundles. It expects a missing file
 * to be refused unless allowed, a resource to be built once when threads ask at the same time, and
 * a changed developer file to be reloaded and copied to the install folder. Files go into a JUnit
 * temporary folder; shared data comes from Fixtures.
 */
package com.norbevia.ccl4j.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.ccl4j.Fixtures;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.message.CCLMsgParam;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CCLResourceManagerTest
{
    /**
     * JUnit gives each test a new, empty folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Builds a minimal string table: component C, UI section S and one string with id t holding
     * sText. The value of t then shows which file was loaded.
     */
    private static String messageFile(String sText)
    {
        return "<stringTable><component name='C'><section name='S' type='UI'><string id='t'>" + sText
            + "</string></section></component></stringTable>";
    }

    @Test
    public void theBestMatchingFileForTheLanguageIsLoaded() throws Exception
    {
        File fDir = _tmp.newFolder("msgsdk");
        Fixtures.write(new File(fDir, "app.xml"), messageFile("default"));
        Fixtures.write(new File(fDir, "app_en.xml"), messageFile("English"));
        Fixtures.write(new File(fDir, "app_en_GB.xml"), messageFile("British"));
        Fixtures.write(new File(fDir, "app_fr.xml"), messageFile("French"));
        // The manager is given the base name "app" and the folder path. setLoadFromMsgsdk then
        // makes it read these XML files instead of bundles.
        CCLResourceManager mgr = new CCLResourceManager(new String[] {"app"}, fDir.getPath(), null, null);
        mgr.setLoadFromMsgsdk(true, fDir.getPath());

        // "en" takes app_en.xml, not app_en_GB.xml or the unlocalized app.xml.
        assertEquals("English", mgr.getResourceForLanguage("en").get("t"));
        assertEquals("British", mgr.getResourceForLocale(Locale.UK).get("t"));
        // There is no app_fr_CA.xml, so "fr-CA" falls back to the language-only app_fr.xml.
        assertEquals("French", mgr.getResourceForLanguage("fr-CA").get("t"));
        // The resource loaded by the previous call is already held, so the OnlyIfLoaded lookup
        // returns that same instance.
        assertSame(mgr.getResourceForLanguage("en"), mgr.getResourceForLanguage_OnlyIfLoaded("en"));
        // Only suffixed names count: app.xml has no locale part and is left out. The sets compare
        // without regard to order.
        assertEquals(new HashSet(Arrays.asList(new String[] {"en", "en_GB", "fr"})),
            new HashSet(CCLResourceManager.getAvailableLocaleStrings(fDir.getPath(), "app")));
        // A folder that does not exist yields an empty list, not an exception.
        assertTrue(CCLResourceManager.getAvailableLocaleStrings(new File(fDir, "none").getPath(), "app").isEmpty());
    }

    @Test
    public void bestLocaleMatchPrefersExactThenLanguageThenOtherCountryThenDefaultOnlyWhenAsked()
    {
        // The items mix the base names m and n, so n_en_US.xml must never match a search for m.
        List vItems = Arrays.asList(new String[] {"m.xml", "m_en_GB.xml", "m_en.xml", "m_fr.xml", "n_en_US.xml"});
        List vNoLanguageOnly = Arrays.asList(new String[] {"m.xml", "m_en_GB.xml", "m_fr.xml"});

        // For UK the exact m_en_GB.xml wins over m_en.xml.
        assertEquals("m_en_GB.xml", CCLResourceManager.bestLocaleMatch_singleLocale("m", Locale.UK, vItems, false));
        // There is no m_en_US.xml, so US takes the language-only m_en.xml.
        assertEquals("m_en.xml", CCLResourceManager.bestLocaleMatch_singleLocale("m", Locale.US, vItems, false));
        // With no language-only file, another country of the same language, en_GB, is taken for
        // US.
        assertEquals("m_en_GB.xml", CCLResourceManager.bestLocaleMatch_singleLocale("m", Locale.US, vNoLanguageOnly, false));
        // German has no file, and without the last flag the unlocalized m.xml is not offered, so
        // the result is null.
        assertNull(CCLResourceManager.bestLocaleMatch_singleLocale("m", Locale.GERMANY, vItems, false));
        // With the flag set to true, the unlocalized m.xml is the fallback.
        assertEquals("m.xml", CCLResourceManager.bestLocaleMatch_singleLocale("m", Locale.GERMANY, vItems, true));
        assertEquals("m_fr.xml", CCLResourceManager.bestLocaleMatch("m", Locale.FRANCE, vItems));
        // No item has the base name x, so there is no match at all.
        assertNull(CCLResourceManager.bestLocaleMatch("x", Locale.FRANCE, vItems));
    }

    @Test
    public void localeNamesAreParsedAndNormalized()
    {
        // Splits the base name from the locale part at the first underscore and drops .xml. With
        // no locale part, the second entry is null.
        assertArrayEquals(new String[] {"errors", "en_US"}, CCLResourceManager.parseLocalizedResourceName("errors_en_US.xml"));
        assertArrayEquals(new String[] {"errors", "fr"}, CCLResourceManager.parseLocalizedResourceName("errors_fr.xml"));
        assertArrayEquals(new String[] {"errors", null}, CCLResourceManager.parseLocalizedResourceName("errors.xml"));
        // A hyphen separates language and country. A three-letter language such as "eng" must
        // throw.
        assertArrayEquals(new String[] {"en", "US"}, CCLResourceManager.parseLocaleString("en-US"));
        assertArrayEquals(new String[] {"de", null}, CCLResourceManager.parseLocaleString("de"));
        try
        {
            CCLResourceManager.parseLocaleString("eng");
            fail();
        }
        catch (CCLRuntimeException ex)
        {
        }
        // A bare "en" is expected to give Locale.US. "pt-br" gets an upper-case country, and an
        // unknown "xx" keeps an empty country.
        assertEquals(Locale.US, CCLResourceManager.getLocale("en"));
        assertEquals(new Locale("pt", "BR"), CCLResourceManager.getLocale("pt-br"));
        assertEquals(new Locale("xx", ""), CCLResourceManager.getLocale("xx"));
        // Language goes to lower case and country to upper case, joined by an underscore.
        assertEquals("en_US", CCLResourceManager.normalizeLanguage("EN-us"));
    }

    @Test
    public void messagesStringsCarryTheirCodeAndNewOrChangedStringsAreMarked() throws Exception
    {
        CCLResource res = Fixtures.load("demo", "en");

        // A string that carries a message code gets the code in front of its text.
        // getMessageNumber returns that code, and null for a plain string such as city.
        assertEquals("DEMO-ERR-1002 Copy to {target} failed.", res.get("copyFailed"));
        assertEquals("DEMO-ERR-1002", res.getMessageNumber("copyFailed"));
        assertNull(res.getMessageNumber("city"));
        // New and changed strings get a leading "*" and a kept one does not. getString_unmarked
        // gives the text without the marker.
        assertEquals("*Fresh", res.get("fresh"));
        assertEquals("*Changed", res.get("changed"));
        assertEquals("Kept", res.get("kept"));
        assertEquals("Fresh", res.getString_unmarked("fresh"));
        assertEquals("Tab\there [x]", res.get("escapes"));
    }

    @Test
    public void resourceBundlesAreLoadedWhenNoMsgsdkIsAsked()
    {
        // No msgsdk folder is given and loading from it is not switched on, so the manager reads
        // Java resource bundles by the base name "bundle".
        CCLResourceManager mgr = new CCLResourceManager(new String[] {"bundle"}, null, null, null);
        CCLResource res = mgr.getResourceForLanguage("fr");

        // The named parameter fills the {who} placeholder.
        assertEquals("Salut Ana", res.get("greeting", new CCLMsgParam("who", "Ana")));
        assertEquals("ABC-E-1234 Broken thing", res.get("coded"));
        assertEquals("ABC-E-1234", res.getMessageNumber("coded"));
    }

    @Test
    public void aMissingFileIsRefusedUnlessAllowed() throws Exception
    {
        String sDir = Fixtures.getMsgsdkDirpath();
        // The manager has no base names, so its two loaders are added by hand: one reads "nosuch"
        // from the msgsdk folder, the other the bundle "nosuchbundle".
        CCLResourceManager mgr = new CCLResourceManager(null, null, null, null);
        CCLMessageFile mf = new CCLMessageFile("nosuch", sDir);
        mf.setLoadFrom(CCLMessageFile.LOAD_FROM_MSGSDK);
        mgr.addResourceLoader(mf);
        CCLMessageFile mfBundle = new CCLMessageFile("nosuchbundle");
        mgr.addResourceLoader(mfBundle);
        try
        {
            // Output printed during the failing load is captured; only the thrown exception is
            // checked.
            Fixtures.capturePrinted(() -> mgr.getResourceForLanguage("en"));
            fail();
        }
        catch (CCLRuntimeException ex)
        {
        }

        // The failed load left nothing cached, so this request loads again. With both loaders
        // allowing a missing file it succeeds, and an unknown id reads as "BAD:" plus the id.
        mf.setAllowMissingFile(true);
        mfBundle.setAllowMissingFile(true);
        assertEquals("BAD:t", mgr.getResourceForLanguage("en").get("t"));
    }

    /**
     * The timeout ends the test if the threads block each other instead of finishing.
     */
    @Test(timeout = 30000)
    public void threadsAskingAtOnceShareOneResourceBuiltOnce() throws Exception
    {
        // A one-element array lets the anonymous loader change the count. The count is updated
        // under the array's lock because several threads may load at once.
        final int[] vLoads = {0};
        final CCLResourceManager mgr = new CCLResourceManager(null, null, null, null);
        // A stub loader that never asks for a reload, counts each load, and sleeps 100 ms. The
        // sleep keeps the first load running while the other threads ask for the same resource.
        mgr.addResourceLoader(new ICCLResourceLoader()
        {
            public void prepare(ICCLResourceManager resmgr)
            {
            }

            public boolean needsReload(ICCLResourceToLoad res, CCLResource.LoadHandle hPreviousLoad)
            {
                return false;
            }

            public CCLResource.LoadHandle loadIntoResource(ICCLResourceToLoad res, CCLResource.LoadHandle hPreviousLoad)
            {
                synchronized (vLoads)
                {
                    vLoads[0]++;
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                }
                return null;
            }
        });
        // Each thread writes its result into its own slot, indexed by the copied n.
        final CCLResource[] vRes = new CCLResource[4];
        Thread[] vThreads = new Thread[vRes.length];
        for (int i = 0; i < vThreads.length; i++)
        {
            final int n = i;
            vThreads[i] = new Thread(() -> vRes[n] = mgr.getResourceForLanguage("en"));
            vThreads[i].start();
        }
        for (int i = 0; i < vThreads.length; i++)
        {
            vThreads[i].join();
        }

        // Four requests lead to exactly one load, and the set of results has one element, so every
        // thread got the same instance.
        assertEquals(1, vLoads[0]);
        assertEquals(1, new HashSet(Arrays.asList(vRes)).size());
    }

    @Test
    public void aChangedDeveloperFileIsReloadedAndCopiedToTheInstallFolder() throws Exception
    {
        // The dev folder holds the source file and the install folder is the manager's own folder.
        File fDev = _tmp.newFolder("dev");
        File fInstall = _tmp.newFolder("install");
        File fDevFile = Fixtures.write(new File(fDev, "app_en.xml"), messageFile("first"));
        CCLResourceManager mgr = new CCLResourceManager(new String[] {"app"}, fInstall.getPath(), null, null);
        mgr.setDynamicResourceReloading(true, fDev.getPath());
        File fCopy = new File(fInstall, "app_en.xml");

        CCLResource res = mgr.getResourceForLanguage("en");
        assertEquals("first", res.get("t"));
        // The first load copies the dev file into the install folder.
        assertTrue(fCopy.exists());
        // The dev file is unchanged, so the cached instance is returned.
        assertSame(res, mgr.getResourceForLanguage("en"));

        Fixtures.write(fDevFile, messageFile("second"));
        // Moving the time 10 s ahead makes the dev file strictly newer than the copy, even where
        // file times are coarse.
        fDevFile.setLastModified(fDevFile.lastModified() + 10000);
        CCLResource resReloaded = mgr.getResourceForLanguage("en");
        assertNotSame(res, resReloaded);
        assertEquals("second", resReloaded.get("t"));
        // The install copy now holds the second version byte for byte.
        assertEquals(messageFile("second"), new String(Files.readAllBytes(fCopy.toPath()), "UTF-8"));

        // Forcing no reloads overrides dynamic reloading, so the newer dev file is ignored and the
        // old instance is kept.
        mgr.setForceNoDynamicResourceReloads(true);
        fDevFile.setLastModified(fDevFile.lastModified() + 10000);
        assertSame(resReloaded, mgr.getResourceForLanguage("en"));
    }
}
