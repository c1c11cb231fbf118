package app.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * A file of the local cache, known by its path and the id of the viewer or document that owns it,
 * and the registry entry of a cache file that is open (OpenFile).
 */
public class CacheEntry
{
  /** Whether the local file cache is in use: its root folder can be written. */
  public static volatile boolean enabled = valritor.io.CacheManager.isEnabled();

  /** Held while the cache entries are scanned or changed. */
  public static final Object lock = new Object();

  private final String path;
  private final String parentId;

  public CacheEntry(String path, String parentId)
  {
    this.path = path;
    this.parentId = parentId;
  }

  public String getPath()
  {
    return path;
  }

  public String getParentId()
  {
    return parentId;
  }

  /**
   * A cache file that is open, kept in FileUtils' list of open files under its lower-case path.
   */
  public static class OpenFile
  {
    private final String key;
    private String path;
    private final Closeable stream;

    /** The entry's position in the list, recorded by the last search that found it. */
    private int index = -1;

    public OpenFile(String path, Closeable stream)
    {
      this.key = path.toLowerCase();
      this.path = path;
      this.stream = stream;
    }

    public String getKey()
    {
      return key;
    }

    public int getIndex()
    {
      return index;
    }

    public void setIndex(int index)
    {
      this.index = index;
    }

    /** Closes the open stream. */
    public void release() throws IOException
    {
      if (stream != null) {
        stream.close();
      }
    }

    /** Closes the file and moves it to the target path. */
    public void moveTo(String target) throws IOException
    {
      release();
      File dest = new File(target);
      dest.delete();
      if (!new File(path).renameTo(dest)) {
        throw new IOException("Unable to move " + path + " to " + target);
      }
      path = target;
    }
  }
}
