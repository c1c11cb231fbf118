package ji.upgrade;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;

/**
 * An index (.idx) file of the Java plug-in's deployment cache: it tells whether the cached file
 * beside it finished downloading, and can mark it incomplete so that the plug-in fetches it
 * again. In the flat 1.4/1.5 cache the status is the index's first byte; in the numbered
 * sub-folders of the "6.0" cache it is the second (the first marks the entry busy). 0 means the
 * download is complete.
 */
public class CacheIndexFile
{
  private final File indexFile;
  private final PrintStream log;
  private final int statusOffset;

  /** Opens an index of the flat 1.4/1.5 cache. */
  public CacheIndexFile(File indexFile, PrintStream log)
  {
    this(indexFile, log, 0);
  }

  private CacheIndexFile(File indexFile, PrintStream log, int statusOffset)
  {
    this.indexFile = indexFile;
    this.log = log;
    this.statusOffset = statusOffset;
  }

  /**
   * Looks through the numbered sub-folders 0 .. subdirCount-1 of the "6.0" cache for the index
   * that records the archive's URL (and the version, when one is given); null when none does.
   */
  public static CacheIndexFile find(URL archiveUrl, String version, File cacheRoot,
      int subdirCount, PrintStream log)
  {
    String url = archiveUrl.toString();
    for (int i = 0; i < subdirCount; i++) {
      File[] files = new File(cacheRoot, String.valueOf(i)).listFiles();
      if (files == null) {
        continue;
      }
      for (File f : files) {
        if (!f.getName().endsWith(".idx")) {
          continue;
        }
        try {
          String text = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
          if (text.indexOf(url) >= 0 && (version == null || text.indexOf(version) >= 0)) {
            return new CacheIndexFile(f, log, 1);
          }
        } catch (IOException e) {
          if (log != null) {
            log.println("Unable to read " + f + ": " + e.getMessage());
          }
        }
      }
    }
    return null;
  }

  public File getIndexFile()
  {
    return indexFile;
  }

  /** The cached file the index describes: the index's path without ".idx". */
  public String getCachedFilePath()
  {
    String path = indexFile.getPath();
    return path.endsWith(".idx") ? path.substring(0, path.length() - 4) : path;
  }

  /** Returns the download status byte (0 = complete), or -1 when the index cannot be read. */
  public int getStatus()
  {
    try (RandomAccessFile raf = new RandomAccessFile(indexFile, "r")) {
      raf.seek(statusOffset);
      return raf.read();
    } catch (IOException e) {
      if (log != null) {
        log.println("Unable to read " + indexFile + ": " + e.getMessage());
      }
      return -1;
    }
  }

  /** Marks the cached download incomplete; neither the index nor the cached file is deleted. */
  public void markIncomplete() throws IOException
  {
    try (RandomAccessFile raf = new RandomAccessFile(indexFile, "rw")) {
      raf.seek(statusOffset);
      raf.write(1);
    }
  }
}
