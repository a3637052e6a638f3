/*
 * Exercises file utilities inside a temporary folder. It copies files byte for byte and names a
 * missing source in the error. It removes a tree without touching what a symbolic link inside it
 * points to, and compares modification times. It walks folders parents first, joins and tidies
 * paths, and tells 32-bit from 64-bit Windows by system properties.
 */
package com.norbevia.ccl4j.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.ccl4j.Fixtures;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CCLShellUtilsTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private void assertCopiedByteForByte(int nSize) throws Exception
    {
        byte[] vBytes = new byte[nSize];
        // Seeding with the size gives the same random bytes each run. Each size also gets its own
        // copy name.
        new Random(nSize).nextBytes(vBytes);
        File fFrom = _tmp.newFile();
        Files.write(fFrom.toPath(), vBytes);
        File fTo = new File(_tmp.getRoot(), "copy-" + nSize);

        CCLShellUtils.copyFile(fFrom.getPath(), fTo.getPath());

        assertArrayEquals(vBytes, Files.readAllBytes(fTo.toPath()));
    }

    @Test(timeout = 30000)
    public void smallAndLargeFilesAreCopiedByteForByte() throws Exception
    {
        assertCopiedByteForByte(5000);
        // Checks one size under one mebibyte and one over it: 1048576 + 70000 = 1118576 bytes.
        assertCopiedByteForByte(1024 * 1024 + 70000);
    }

    @Test
    public void copyingAMissingFileNamesIt()
    {
        File fMissing = new File(_tmp.getRoot(), "missing.txt");
        File fTo = new File(_tmp.getRoot(), "to.txt");
        try
        {
            CCLShellUtils.copyFile(fMissing.getPath(), fTo.getPath());
            fail();
        }
        catch (CCLRuntimeException ex)
        {
            // The message must quote the missing path, and no destination file may be created.
            assertTrue(ex.getMessage(), ex.getMessage().indexOf("File does not exist: '" + fMissing.getPath() + "'") > -1);
        }
        assertFalse(fTo.exists());
    }

    @Test
    public void treesAreRemovedAndMissingPathsReported() throws Exception
    {
        File fTree = _tmp.newFolder("tree");
        Fixtures.write(new File(fTree, "a/b/c.txt"), "c");
        Fixtures.write(new File(fTree, "d.txt"), "d");
        File fOutside = Fixtures.write(new File(_tmp.getRoot(), "outside/keep.txt"), "keep");
        // The link inside the tree points to a folder outside it; creating it needs symbolic-link
        // support from the file system.
        Files.createSymbolicLink(new File(fTree, "a/link").toPath(), fOutside.getParentFile().toPath());

        CCLShellUtils.ensureFileExists(fTree.getPath());
        // The tree is removed, but the file reached through the link survives.
        CCLShellUtils.ensureFileNotPresent(fTree.getPath());
        assertFalse(fTree.exists());
        assertTrue(fOutside.exists());
        // The File overload on a path that is already gone is expected to return without error.
        CCLShellUtils.ensureFileNotPresent(fTree);
        try
        {
            // The reported path has the trailing "//" removed.
            CCLShellUtils.ensureFileExists(fTree.getPath() + "//");
            fail();
        }
        catch (CCLRuntimeException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().indexOf("File path does not exist: '" + fTree.getPath() + "'") > -1);
        }
    }

    @Test
    public void isPathNewerComparesTimesAndCountsAMissingPathAsOlder() throws Exception
    {
        File fA = Fixtures.write(new File(_tmp.getRoot(), "a"), "a");
        File fB = Fixtures.write(new File(_tmp.getRoot(), "b"), "b");
        fA.setLastModified(100000000000L);
        // Equal times do not count as newer; 2000 ms later does.
        fB.setLastModified(100000000000L);

        assertFalse(CCLShellUtils.isPathNewer(fA.getPath(), fB.getPath()));
        fA.setLastModified(100000002000L);
        assertTrue(CCLShellUtils.isPathNewer(fA.getPath(), fB.getPath()));
        assertFalse(CCLShellUtils.isPathNewer(fB.getPath(), fA.getPath()));
        // A missing second path counts as older, but a missing first path must throw.
        assertTrue(CCLShellUtils.isPathNewer(fA.getPath(), fA.getPath() + ".none"));
        try
        {
            CCLShellUtils.isPathNewer(fA.getPath() + ".none", fA.getPath());
            fail();
        }
        catch (CCLRuntimeException ex)
        {
        }
    }

    @Test
    public void walkVisitsEveryFolderParentsFirst() throws Exception
    {
        File fRoot = _tmp.newFolder("root");
        Fixtures.write(new File(fRoot, "x/y/f.txt"), "f");
        Fixtures.write(new File(fRoot, "z/g.txt"), "g");
        final List vVisited = new ArrayList();

        // The callback gets the passed argument, the absolute folder path, a relative path that
        // starts with "." and the folder's listing.
        CCLShellUtils.walk(fRoot.getPath(), new CCLShellUtils.IDirectoryWalkCallback()
        {
            public void walking(Object arg, String sDirpath, String sRelDirpath, String[] vListing)
            {
                vVisited.add(arg + sRelDirpath + "=" + new File(sDirpath).getName() + ":" + vListing.length);
            }
        }, "@");

        // Four folders are visited: root, x, x/y and z. The root's listing has two entries, x and
        // z.
        assertEquals(4, vVisited.size());
        assertEquals("@.=root:2", vVisited.get(0));
        assertTrue(vVisited.indexOf("@./x=x:1") < vVisited.indexOf("@./x/y=y:1"));
        assertTrue(vVisited.contains("@./z=z:1"));
        // join drops the duplicate separators where the parts meet. getNicePath turns both slash
        // kinds into File.separator, merges doubles and drops the trailing one.
        assertEquals("a" + File.separator + "b", CCLFileUtils.join("a/", "/b/"));
        assertEquals(File.separator + "a" + File.separator + "b", CCLFileUtils.getNicePath("\\a//b\\"));
    }

    @Test
    public void windowsPlatformsAreToldApartByTheArchitecture()
    {
        // os.name and os.arch are shared by the whole JVM, so the finally block restores them for
        // other tests.
        String sOsName = System.getProperty("os.name");
        String sOsArch = System.getProperty("os.arch");
        try
        {
            System.setProperty("os.name", "Windows 10");
            System.setProperty("os.arch", "x86");
            // On Windows, x86 counts as 32-bit and amd64 as 64-bit; on Linux both checks are
            // false.
            assertTrue(CCLShellUtils.isWin32Platform());
            assertFalse(CCLShellUtils.isWin64Platform());
            System.setProperty("os.arch", "amd64");
            assertFalse(CCLShellUtils.isWin32Platform());
            assertTrue(CCLShellUtils.isWin64Platform());
            System.setProperty("os.name", "Linux");
            assertFalse(CCLShellUtils.isWin32Platform() || CCLShellUtils.isWin64Platform());
        }
        finally
        {
            System.setProperty("os.name", sOsName);
            System.setProperty("os.arch", sOsArch);
        }
    }
}
