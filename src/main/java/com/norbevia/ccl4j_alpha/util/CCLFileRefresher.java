package com.norbevia.ccl4j_alpha.util;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.util.CCLFileUtils;
import com.norbevia.ccl4j.util.CCLShellUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A file refresher utility. This class enables multiple mappings between two directories
 * to be maintained where files are updated from one to the other as long as the 'from' path
 * has a greater timestamp.
 */

public class CCLFileRefresher
{


  /**
   * A class describing a mapping between a 'to' and 'from' path.
   */
  public static class FileMap
  {
    private String _sFromPath;
    private String _sToPath;

    /**
     * Construct a file map between the 'from' path and 'to' path.
     *
     * @param sFromPath the path from which the updated file can be gotten.
     * @param sToPath the path which is to be updated.
     */
    public FileMap(String sFromPath, String sToPath)
    {
      CCLCheck.nonNull(sFromPath, sToPath);
      _sFromPath = sFromPath;
      _sToPath = sToPath;
    }
  }

  private ArrayList _vMaps = new ArrayList();

  /**
   * Add a path mapping
   * @param sFromPath the path from which the updated file can be gotten.
   * @param sToPath the path which is to be updated.
   */
   public void addMapping(String sFromPath, String sToPath)
  {
    FileMap fm = new FileMap(sFromPath, sToPath);
    addMap(fm);
  }

  /**
   * Add a path mapping.
   *
   * @param fm the mapping to add.
   */
   private void addMap(FileMap fm)
  {
    // Mappings are not de-duplicated, so adding the same pair twice gathers its files twice.
    _vMaps.add(fm);
  }

  /**
   * Gather all paths needing update and copy from 'from' path to the 'to' path.
   *
   * @return the list of paths needing update.
   */
  public List refresh()
  {
    // The list is gathered in full before any copying, so files created during the copy are not
    // examined in this pass.
    List vPaths = gatherOutOfDatePaths();
    copyPaths(vPaths);
    return vPaths;
  }

  /**
   * Copies the passed in FileMap's 'from' path to the 'to' path. Where necessary,
   * any needed directories are created.
   *
   * @param vPaths the mappings of paths to copy between.
   */
  public void copyPaths(List vPaths)
  {
    Iterator iterPaths = vPaths.iterator();
    while (iterPaths.hasNext())
    {
      FileMap fm = (FileMap)iterPaths.next();
      
      // Need to ensure that the destination path exists
      File fTo = new File(fm._sToPath);
      // Missing parent directories are created only when the target file itself is missing. The
      // result of mkdirs is not checked. A bare file name's parent is the current directory.
      if(!fTo.exists())
      {
        String sToDir = fTo.getAbsoluteFile().getParent();
        File fToDir = new File(sToDir);
        if(!fToDir.exists())
        {
          fToDir.mkdirs();
        }
      }      
      
      CCLShellUtils.copyFile(fm._sFromPath, fm._sToPath);
    }
  }

  /**
   * Gathers all the paths needing update.
   *
   * @return the list of paths needing update.
   */
  public List gatherOutOfDatePaths()
  {
    ArrayList vRet = new ArrayList();

    Iterator iterMaps = _vMaps.iterator();
    while (iterMaps.hasNext())
    {
      FileMap fm = (FileMap)iterMaps.next();

      // Each mapping is walked separately and appends to the same list, in mapping order.
      gatherOutOfDatePaths(vRet, fm._sFromPath, fm._sToPath);
    }
    return vRet;
  }

  /**
   * Tests all paths to see if the passed in 'from' path is newer than the corresponding 'to' path.
   *
   * @param vPaths the list of paths needing update.
   * @param sFromPath the 'from' path in the mapping.
   * @param sToPath the 'to' path in the mapping.
   */

  public static void gatherOutOfDatePaths(List vPaths, String sFromPath, String sToPath)
  {
    CCLShellUtils.IDirectoryWalkCallback dwc = new CCLShellUtils.IDirectoryWalkCallback()
    {
      public void walking(Object arg, String sDirpath, String sRelDirpath, String vFilenames[])
      {
        // The walk passes one opaque argument, so the destination root and result list travel as a
        // two-element array: [target root, result list].
        Object vArgs[] = (Object[])arg;
        String sToStartPath = (String)vArgs[0];
        ArrayList vPaths = (ArrayList)vArgs[1];

        for (int i = 0; i < vFilenames.length; i++)
        {
          String sFilename = vFilenames[i];

          String sFromPath = CCLFileUtils.join(sDirpath, sFilename);

          // Only regular files are queued. Directory structure under the target is produced later,
          // when each file is copied.
          if (CCLFileUtils.isFile(sFromPath))
          {
            // The target keeps the same relative layout. For example, from root /a, file
            // /a/x/f.txt, and target root /b give /b/x/f.txt.
            String sToPath = CCLFileUtils.join(sToStartPath, sRelDirpath, sFilename);

            boolean bFromIsNewer = CCLShellUtils.isPathNewer(sFromPath, sToPath);

            if (bFromIsNewer)
            {
              FileMap fm = new FileMap(sFromPath, sToPath);
              vPaths.add(fm);
            }
          }
        }
      }
    };

    Object vArgs[] = new Object[2];
    vArgs[0] = sToPath;
    vArgs[1] = vPaths;

    CCLShellUtils.walk(sFromPath, dwc, vArgs);
  }

}
