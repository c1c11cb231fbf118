package app.util;

import java.io.File;

import valritor.io.CacheManager;

/**
 * Paths of the resource sets the viewer installs locally (font packs, character maps).
 */
public final class PathUtil
{
  private PathUtil()
  {
  }

  /** The folder of the resource set pathID (such as "PDF"): a folder of that name under the cache root. */
  public static String buildPath(String pathID, String name)
  {
    return CacheManager.getCacheRoot() + File.separator + pathID;
  }
}
