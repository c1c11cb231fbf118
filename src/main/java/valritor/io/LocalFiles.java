package valritor.io;

import java.io.File;

import valritor.logging.jiLogManager;

/**
 * Folder operations on the local disk.
 */
public final class LocalFiles
{
  private LocalFiles()
  {
  }

  /** Makes the folder and its missing parents; true when it exists afterwards. */
  public static boolean makeDirectories(String path, String name)
  {
    File dir = new File(path);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      jiLogManager.logText(name, "Unable to create " + path);
    }
    return dir.isDirectory();
  }

  /** The names of what the folder holds, or null when it is no folder. */
  public static String[] list(String path, String name)
  {
    return new File(path).list();
  }
}
