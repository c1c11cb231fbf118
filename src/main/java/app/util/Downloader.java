package app.util;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import valritor.logging.jiLogManager;

/**
 * Downloads a library file from the viewer's code base into the library folder, reporting the
 * progress to a status listener.
 */
public final class Downloader
{
  private Downloader()
  {
  }

  /**
   * Downloads the file (a path relative to the code base) into LibraryInstaller's folder, unless
   * it is there already (or force is set). The message is shown as the status while it runs; an
   * abort (ViewerUtil.setDownloadAborted) stops it. Failures are logged.
   */
  public static void download(boolean force, String file, String message, String name, StatusListener2 listener,
      Component parent)
  {
    File target = new File(LibraryInstaller.getInstallDir(), file);
    if (target.isFile() && !force) {
      return;
    }
    URL base = ViewerUtil.getCodeBase();
    if (base == null) {
      jiLogManager.logText(name, "No code base to download " + file + " from");
      return;
    }
    if (listener != null) {
      listener.statusChanged(new StatusEvent(Downloader.class, 9, message));
    }
    File parentDir = target.getParentFile();
    if (parentDir != null) {
      parentDir.mkdirs();
    }
    File part = new File(target.getPath() + ".part");
    try (InputStream in = new URL(base, file).openStream(); OutputStream out = new FileOutputStream(part)) {
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) {
        if (ViewerUtil.isDownloadAborted()) {
          break;
        }
        out.write(buf, 0, n);
      }
    } catch (Exception e) {
      jiLogManager.logText(name, "Download of " + file + " failed: " + e);
      part.delete();
    }
    if (ViewerUtil.isDownloadAborted() || !part.renameTo(target)) {
      part.delete();
    }
    if (listener != null) {
      listener.statusChanged(new StatusEvent(Downloader.class, 16, ""));
    }
  }
}
