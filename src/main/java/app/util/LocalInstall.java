package app.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import valritor.logging.jiLogManager;

/**
 * The viewer's local installation: the folder the host set with setInstallationPath, holding
 * files (such as translations) that are read from there before the server is asked.
 */
public final class LocalInstall
{
  private LocalInstall()
  {
  }

  private static File folder()
  {
    String path = ViewerUtil.getInstallationPath();
    return (path == null) ? null : new File(path);
  }

  /** Whether a local installation exists (its folder is set and present). */
  public static boolean isInstalled(URL codeBase, Object owner, String name)
  {
    File f = folder();
    return f != null && f.isDirectory();
  }

  /**
   * Reads a file of the local installation; null when it has no such file.
   *
   * @throws IOException when there is no local installation, or the file cannot be read
   */
  public static byte[] readFile(URL codeBase, String fileName, Object owner, String name) throws IOException
  {
    File f = folder();
    if (f == null || !f.isDirectory()) {
      throw new IOException("No local installation");
    }
    File file = new File(f, fileName);
    return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
  }

  /** Deletes the local installation's folder and its files. */
  public static void remove(URL codeBase, Object owner, String name)
  {
    File f = folder();
    if (f != null && f.isDirectory()) {
      delete(f, name);
    }
  }

  private static void delete(File f, String name)
  {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        delete(c, name);
      }
    }
    if (!f.delete()) {
      jiLogManager.logText(name, "Unable to remove " + f);
    }
  }

  /** Forgets the local installation (after it was removed). */
  public static void release(URL codeBase, String name)
  {
    ViewerUtil.setDocumentId(null);
  }
}
