package com.norbevia.ccl4j.util;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.File;

/**
 * File and path utilities.
 * <p>
 * For copying and removing files, see CCLShellUtils<br>
 */
public final class CCLFileUtils
{
    /** utility class private constructor */
    private CCLFileUtils()
    {
    }

    /**
     * Returns the path with the platform separator, no doubled separator and no trailing one
     * (a root such as "/" stays as it is); null gives null.
     */
    public static String getNicePath(String sPath)
    {
        if (sPath == null) return null;

        // Both slash kinds become the platform separator, so mixed input works on any platform.
        String sRet = sPath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        String sDoubled = File.separator + File.separator;
        // Repeats until no doubled pair is left, so a run of any length shrinks to one separator.
        while (sRet.indexOf(sDoubled) > -1)
        {
            sRet = CCLStringUtils.replaceAll(sRet, sDoubled, File.separator);
        }

        // After the loop at most one trailing separator remains, so one cut is enough.
        if (sRet.length() > 1 && sRet.endsWith(File.separator))
        {
            sRet = sRet.substring(0, sRet.length() - 1);
        }

        return sRet;
    }

    /**
     * Joins two path segments with one separator, whether or not either already has one there.
     */
    public static String join(String sPath1, String sPath2)
    {
        // E.g. join("a/", "/b") gives "a", the separator and "b", the doubled separator collapsed.
        return getNicePath(sPath1 + File.separator + sPath2);
    }

    public static String join(String sPath1, String sPath2, String sPath3)
    {
        return join(join(sPath1, sPath2), sPath3);
    }

    public static boolean exists(String sPath)
    {
        return new File(sPath).exists();
    }

    public static boolean isFile(String sPath)
    {
        return new File(sPath).isFile();
    }

    public static boolean isDirectory(String sPath)
    {
        return new File(sPath).isDirectory();
    }

    /**
     * Throws a CCLRuntimeException naming the path when the file does not exist. No flag is
     * defined yet: nFlags is 0.
     */
    public static void check(File f, int nFlags)
    {
        if (!f.exists())
        {
            throw new CCLRuntimeException("File does not exist: '" + getNicePath(f.getPath()) + "'");
        }
    }
}
