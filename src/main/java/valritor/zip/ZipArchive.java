package valritor.zip;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A zip archive read through java.util.zip: its entries can be listed, tested, read and
 * extracted, optionally with all entry bytes held in memory.
 */
public class ZipArchive
{
  /** One entry of an archive, as listed by readEntries. */
  public static class EntryInfo
  {
    public String name;

    EntryInfo(String name)
    {
      this.name = name;
    }
  }

  /** An archive opened for reading entries from. */
  public static class ArchiveFile
  {
    final ZipFile zip;

    public ArchiveFile(String path, String mode) throws IOException
    {
      this.zip = new ZipFile(path);
    }

    public void close() throws IOException
    {
      zip.close();
    }
  }

  private final String name;
  private File file;
  private ZipFile zip;
  private Map<String, byte[]> memoryCache;
  private boolean cacheInMemory;

  public ZipArchive(String name)
  {
    this.name = name;
  }

  /** Lists the entries of the archive at path, or null when it can't be read as a zip. */
  public static EntryInfo[] readEntries(String path)
  {
    try (ZipFile zf = new ZipFile(path))
    {
      List<EntryInfo> list = new ArrayList<EntryInfo>();
      for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();)
      {
        list.add(new EntryInfo(e.nextElement().getName()));
      }
      return list.toArray(new EntryInfo[0]);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * Opens the archive at path. With cacheInMemory every entry's bytes are read at once and the
   * file is not kept open.
   */
  public synchronized void open(String path, boolean readHeaders, boolean cacheInMemory, boolean searchNested, boolean lazy) throws IOException
  {
    close();
    this.file = new File(path);
    this.cacheInMemory = cacheInMemory;
    this.zip = new ZipFile(file);
    if (cacheInMemory)
    {
      memoryCache = new HashMap<String, byte[]>();
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
      {
        ZipEntry entry = e.nextElement();
        if (!entry.isDirectory())
        {
          try (InputStream in = zip.getInputStream(entry))
          {
            memoryCache.put(entry.getName(), in.readAllBytes());
          }
        }
      }
      zip.close();
      zip = null;
    }
  }

  public synchronized void close()
  {
    if (zip != null)
    {
      try
      {
        zip.close();
      }
      catch (IOException e)
      {
        // already unusable
      }
      zip = null;
    }
    memoryCache = null;
  }

  /** Closes and opens the archive again with the same options. */
  public synchronized void reset() throws IOException
  {
    if (file != null)
    {
      open(file.getAbsolutePath(), true, cacheInMemory, false, false);
    }
  }

  public File getFile()
  {
    return file != null ? file : new File(name);
  }

  public synchronized boolean hasEntry(String entryName)
  {
    if (memoryCache != null)
    {
      return memoryCache.containsKey(entryName);
    }
    return zip != null && zip.getEntry(entryName) != null;
  }

  /** The entry's bytes, or null when the archive has no such entry. */
  public synchronized InputStream getInputStream(String entryName) throws IOException
  {
    if (memoryCache != null)
    {
      byte[] data = memoryCache.get(entryName);
      return data == null ? null : new ByteArrayInputStream(data);
    }
    ZipEntry entry = zip == null ? null : zip.getEntry(entryName);
    return entry == null ? null : zip.getInputStream(entry);
  }

  /** A signed archive carries a signature file under META-INF. */
  public synchronized boolean isSigned()
  {
    Iterable<String> names = memoryCache != null ? memoryCache.keySet() : entryNames();
    for (String n : names)
    {
      String upper = n.toUpperCase();
      if (upper.startsWith("META-INF/") && upper.endsWith(".SF"))
      {
        return true;
      }
    }
    return false;
  }

  private List<String> entryNames()
  {
    List<String> names = new ArrayList<String>();
    if (zip != null)
    {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
      {
        names.add(e.nextElement().getName());
      }
    }
    return names;
  }

  /** Copies the uncompressed bytes of entry from archive to out. */
  public void extractEntry(ArchiveFile archive, EntryInfo entry, OutputStream out) throws IOException
  {
    ZipEntry zipEntry = archive.zip.getEntry(entry.name);
    if (zipEntry == null)
    {
      throw new IOException("No entry " + entry.name + " in " + name);
    }
    try (InputStream in = archive.zip.getInputStream(zipEntry))
    {
      in.transferTo(out);
    }
  }
}
