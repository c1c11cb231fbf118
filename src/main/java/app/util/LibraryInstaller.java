package app.util;

import java.awt.Component;
import java.io.File;
import java.net.URL;

import ji.v1event.StatusListener2;
import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/**
 * Installs the libraries of external decoders into the viewer's library folder (below the cache
 * root). The decoder engines this build uses come with the program, so a decoder that names no
 * library needs nothing installed.
 */
public final class LibraryInstaller
{
  private LibraryInstaller()
  {
  }

  /** The folder libraries are installed in. */
  public static String getInstallDir()
  {
    return CacheManager.getCacheRoot() + File.separator + "lib";
  }

  /** Whether libraries can be installed for the viewer: it has a code base to fetch them from and the folder can be written. */
  public static boolean canInstall(String name, URL codeBase, Object owner)
  {
    File dir = new File(getInstallDir());
    return codeBase != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
  }

  /**
   * Checks the installation of a decoder's library: null when it is installed (or the decoder
   * names no library path, its engine coming with the program), else the reason it is not.
   */
  public static String install(String libraryPath, String libraryName, URL codeBase, boolean quiet, String name)
  {
    if (libraryPath == null) {
      return null;
    }
    File lib = new File(new File(getInstallDir(), libraryPath), libraryName);
    if (lib.isFile()) {
      return null;
    }
    String reason = "Library " + libraryName + " is not installed in " + lib.getParent();
    if (!quiet) {
      jiLogManager.logText(name, reason);
    }
    return reason;
  }

  /** Prepares the library folder for the filter's library (made when missing). */
  public static void install(boolean quiet, Component parent, String name, StatusListener2 listener)
  {
    File dir = new File(getInstallDir());
    if (!dir.isDirectory() && !dir.mkdirs() && !quiet) {
      jiLogManager.logText(name, "Unable to make the library folder " + dir);
    }
  }
}
