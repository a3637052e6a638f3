package com.norbevia.ccl4j.util;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

/**
 * Utilities for the OS shell.
 * <p>
 * For file utilities, see CCLFileUtils<br>
 */
public final class CCLShellUtils
{
    /** files at least this large are copied with NIO channels */
    private static final long FILE_CHANNEL_COPY_SIZE_MINIMUM    = 1L * 1024L * 1024L;

    /** utility class private constructor */
    private CCLShellUtils()
    {
    }

    public static void ensureFileExists(String sPath)
    {
        CCLCheck.nonNull(sPath);

        File fPath = new File(sPath);

        if (! fPath.exists())
        {
            String sNicePath = CCLFileUtils.getNicePath(fPath.getPath());
            throw new CCLRuntimeException("File path does not exist: '" + sNicePath + "'");
        }
    }

    /**
     * Removes the sPath file or directory if it exists
     * @param sPath
     */
    public static void ensureFileNotPresent(String sPath)
    {
        if (CCLCheck.isValidString(sPath))
        {
            File fPath = new File(sPath);
            ensureFileNotPresent(fPath); 
        }
    }

    /**
     * Removes the sPath file or directory if it exists
     * @param f
     */
    public static void ensureFileNotPresent(File f)
    {
        if (f == null) throw new CCLRuntimeException("null parameter");

        if (f.exists())
        {
            deletePath(f);
        }
    }

    private static void deletePath(File fPath)
    {
        // A link to a directory is not followed: the link itself is deleted, not what it points to.
        if (fPath.isDirectory() && !Files.isSymbolicLink(fPath.toPath()))
        {
            // delete the files in the directory
            deleteDirectory(fPath);
        }
        else
        {
            // delete a file, link or empty directory
            deleteSingle(fPath);
        }
    }

    private static void deleteDirectory(File fDir)
    {
        // listFiles() returns null when the directory cannot be listed.
        File [] vFiles = fDir.listFiles();
        if (vFiles == null)
        {
            throw new CCLRuntimeException("could not list '" + fDir.getAbsolutePath() + "'");
        }
        for(int i=0; i < vFiles.length; i++)
        {
            File f = vFiles[i];
            // Contents are removed depth-first, before the directory itself, because a directory
            // can only be deleted once it is empty.
            deletePath(f);
        }

        deleteSingle(fDir);
    }

    private static void deleteSingle(File f)
    {
        boolean bDeleted = f.delete();
        // A failed delete is only an error if the path still exists, so a file that vanished
        // meanwhile is accepted.
        if (!bDeleted && f.exists())
        {
            throw new CCLRuntimeException("could not delete '" + f.getAbsolutePath() + "'");
        }
    }

    public static boolean isWin32Platform()
    {
        boolean isWin32 = false;

        // The lower-casing happens before the null check, so a missing os.name throws
        // NullPointerException, not false.
        String osName = System.getProperty("os.name").toLowerCase();

        if (osName != null)
        {
            // The architecture is in os.arch ("amd64", "x86"), not in the Windows name: one with
            // "64" counts as 64-bit, every other as 32-bit.
            if ((osName.indexOf("windows") != -1) && (System.getProperty("os.arch").indexOf("64") == -1))
                isWin32 = true;
        }

        return isWin32;
    }

    public static boolean isWin64Platform()
    {
        boolean isWin64 = false;

        String osName = System.getProperty("os.name").toLowerCase();

        if (osName != null)
        {
            if ((osName.indexOf("windows") != -1) && (System.getProperty("os.arch").indexOf("64") != -1))
                isWin64 = true;
        }

        return isWin64;
    }

    public static void copyFile(String sFromFile, String sToFile)
    {
        // The boolean results are ignored, so invalid strings are not rejected at this point.
        CCLCheck.isValidString(sFromFile);
        CCLCheck.isValidString(sToFile);
        CCLShellUtils.copyFile(new File(sFromFile), new File(sToFile));
    }

    public static void copyFile(File fFrom, File fTo)
    {
        CCLCheck.nonNull(fFrom, fTo);

        FileInputStream from = null;
        FileOutputStream to = null;

        try {
            int flags = 0;
            CCLFileUtils.check(fFrom, flags);

            // Only absolute targets are pre-created; a relative one is created when the
            // FileOutputStream opens.
            if (!fTo.exists() && fTo.isAbsolute()) fTo.createNewFile();

            from = new FileInputStream(fFrom);
            to = new FileOutputStream(fTo);
            
            long fileSize = fFrom.length();
            
            // Files of 1 MiB or more go through FileChannel; smaller ones use a plain buffered
            // stream loop.
            if (fFrom.length() >= FILE_CHANNEL_COPY_SIZE_MINIMUM) {
                nioCopyFile(from, to, fileSize);
            } else {
                copyFile(from, to);
            }
            
            // Closing here reports a failed close; after an exception the finally below closes them.
            from.close();
            to.close();
        }
        catch (Exception ex)
        {
            throw new CCLRuntimeException(ex, "copying file. from='" + fFrom.getPath()
                    + "' to='" + fTo.getPath() + "'");
        }
        finally
        {
            // A second close does nothing; after a failure this frees the file handles.
            try
            {
                if (from != null) from.close();
            }
            catch (IOException ex)
            {
            }
            try
            {
                if (to != null) to.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    private static void copyFile(FileInputStream from, FileOutputStream to) throws IOException
    {
        byte[] buffer = new byte[4096];
        int bytes_read;
        while((bytes_read = from.read(buffer)) != -1)
            to.write(buffer, 0, bytes_read); // write
    }
    
    private static void nioCopyFile(FileInputStream source_fis, FileOutputStream target_fos, long size) throws IOException
    {
        FileChannel source  = source_fis.getChannel();
        FileChannel target  = target_fos.getChannel();
        // Example: a 3 MiB file is sent in 64 KiB pieces, about 48 transfers; the last piece may
        // read past the end, and transferTo returns only what is there.
        long block_size     = Math.min(64 * 1024, size);
        long position       = 0; // immediately after last copied byte
        long remaining_count = size; // decremented by count
        long count;
        do {
            // transferTo may move fewer bytes than asked, so the loop keeps going until the whole
            // size is counted, or until a transfer moves nothing because the file has shrunk
            // since its length was read.
            count = source.transferTo(position, block_size, target);
            position += count;
            remaining_count -= count;
        } while (remaining_count > 0 && count > 0);
    }
    
    /**
     * Determines if the reference filepath has a more recent last modified date than the other filepath.
     * <p>
     * @param sReferencePath The reference file. It must exist.
     * @param sPossiblyNewerPath This file is checked against the first. If the reference is newer, return true.<br>
     *                           If the reference is older or same time, return false.<br>
     *                           If this file does not exist, return true.
     * @return true if sReferencePath has a later last-modified time or sPossiblyNewerPath does not exist, false otherwise.
     */
    public static boolean isPathNewer(String sReferencePath, String sPossiblyNewerPath)
    {
        boolean bRet = false;

        CCLCheck.nonNull(sReferencePath, sPossiblyNewerPath);

        File fA = new File(sReferencePath);
        if (!fA.exists()) throw new CCLRuntimeException("Reference path must exist: '" + CCLFileUtils.getNicePath(sReferencePath) + "'");

        File fB = new File(sPossiblyNewerPath);
        if (!fB.exists())
        {
            bRet = true;
        }
        else
        {
            long nLastModA = fA.lastModified();
            long nLastModB = fB.lastModified();

            // Equal timestamps give false; only a strictly newer reference gives true.
            if (nLastModA > nLastModB)  bRet = true; 
        }

        return bRet;
    }

    /**
     * Walk the directory tree starting in sStartingDir, calling the callback
     * object for each encountered directory.
     * @param sStartingDir the first directory to be walked
     * @param cb the callback object that is told about any encountered directory
     */
    public static void walk(String sStartingDir, IDirectoryWalkCallback cb, Object arg)
    {
        CCLCheck.nonNull(sStartingDir, cb);

        // The relative path starts at "." and grows as "./a", "./a/b" along the recursion.
        walk(sStartingDir, ".", cb, arg);
    }

    private static void walk(String sStartingDir, String sRelDirpath, IDirectoryWalkCallback cb, Object arg)
    {
        File fStartingDir = new File(sStartingDir);

        if (fStartingDir.isDirectory())                                     // skips over files
        {
            String [] vFilenames = fStartingDir.list();
            // list() returns null when the directory cannot be listed.
            if (vFilenames == null)
            {
                throw new CCLRuntimeException("could not list '" + fStartingDir.getAbsolutePath() + "'");
            }
            // The callback gets the full listing, files included, before any subdirectory is
            // visited, so it sees parents before children.
            cb.walking(arg, sStartingDir, sRelDirpath, vFilenames);

            // recursively process all the files in this directory

            for(int i=0; i < vFilenames.length; i++)
            {
                String sFilename = vFilenames[i];

                if (sFilename != null)
                {
                    // Uses the platform separator, so relative paths use backslashes on Windows.
                    String sNewSegments = File.separator + sFilename;
                    String sPath = CCLFileUtils.join(sStartingDir, sNewSegments);

                    if (CCLFileUtils.isDirectory(sPath))            // skips files
                    {
                        String sRelPath = sRelDirpath + sNewSegments;
                        walk(sPath, sRelPath, cb, arg);                // recurse into sub-directories
                    }
                }
            }
        }
    }

    public interface IDirectoryWalkCallback
    {
        /**
         * A directory has been found by the walk() method. 
         * @param arg the argument passed into the walk() method call
         * @param sCurrentDirpath the name of the current directory being walked
         * @param sRelativeDirpath the relative directory. if walk('/tmp') is given, then sRelativeDirpath starts as '.',
         *          then './dira', './dira/dirb', etc.
         * @param vListing the listing of all the files in the current directory, except "." and ".."
         */
        void walking(Object callbackArg, String sCurrentDirpath, String sRelativeDirpath, String [] vListing);
    }
}
