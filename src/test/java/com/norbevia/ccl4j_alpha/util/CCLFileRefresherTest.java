/*
 * Tests that CCLFileRefresher copies files from a source tree into a mapped target tree where the
 * source is newer or has no target yet. Copies keep the same subfolder layout, and newer targets
 * are left alone. Modification times are set to fixed values 5000 ms apart, so each comparison has
 * a clear winner.
 */
package com.norbevia.ccl4j_alpha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbevia.ccl4j.Fixtures;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CCLFileRefresherTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void newerFilesAreCopiedIntoTheSameLayoutUnderTheTarget() throws Exception
    {
        File fFrom = _tmp.newFolder("from");
        File fTo = _tmp.newFolder("to");
        File fNew = Fixtures.write(new File(fFrom, "a.txt"), "new a");
        Fixtures.write(new File(fFrom, "sub/deeper/b.txt"), "b");
        File fOld = Fixtures.write(new File(fFrom, "c.txt"), "old c");
        File fTargetA = Fixtures.write(new File(fTo, "a.txt"), "stale a");
        File fTargetC = Fixtures.write(new File(fTo, "c.txt"), "kept c");
        // For a.txt the source is 5 s newer than its target, so it is copied; for c.txt the target
        // is newer, so it is kept.
        fTargetA.setLastModified(100000000000L);
        fNew.setLastModified(100000005000L);
        fOld.setLastModified(100000000000L);
        fTargetC.setLastModified(100000005000L);
        CCLFileRefresher refresher = new CCLFileRefresher();
        refresher.addMapping(fFrom.getPath(), fTo.getPath());

        // Two files are refreshed: a.txt, and b.txt, which had no target and needs its folders
        // created.
        assertEquals(2, refresher.refresh().size());

        assertEquals("new a", new String(Files.readAllBytes(fTargetA.toPath()), "UTF-8"));
        assertEquals("b", new String(Files.readAllBytes(new File(fTo, "sub/deeper/b.txt").toPath()), "UTF-8"));
        assertEquals("kept c", new String(Files.readAllBytes(fTargetC.toPath()), "UTF-8"));
        // b's copy is moved into the future and a's target set equal to its source, so with equal
        // times counting as current, nothing is out of date.
        new File(fTo, "sub/deeper/b.txt").setLastModified(System.currentTimeMillis() + 10000);
        fTargetA.setLastModified(100000005000L);
        assertTrue(refresher.gatherOutOfDatePaths().isEmpty());
    }
}
