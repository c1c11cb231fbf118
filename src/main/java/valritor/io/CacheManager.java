package valritor.io;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The viewer's file cache on the local disk. All cached and temporary files live under one root
 * folder; each document, path or key gets its own sub-folder, named by the hash of its key.
 */
public class CacheManager
{
  /** The root folder; until the viewer sets one, a folder in the system's temporary folder. */
  private static String cacheRoot = new File(System.getProperty("java.io.tmpdir"), "vcache").getPath();

  private static final Map<String, CacheManager> instances = new HashMap<>();

  /** Counts the temporary files made, so that their names do not repeat. */
  private static long tempCount = 0;

  /** The key the instance is for. */
  private final String key;

  protected CacheManager(String key)
  {
    this.key = key;
  }

  /** The cache of the key (a document, path or viewer name), made on first use. */
  public static synchronized CacheManager getInstance(String key)
  {
    String k = (key == null) ? "" : key;
    CacheManager cm = instances.get(k);
    if (cm == null) {
      cm = new CacheManager(k);
      instances.put(k, cm);
    }
    return cm;
  }

  public static CacheManager forDocument(String docName)
  {
    return getInstance(docName);
  }

  public static CacheManager forKey(String key)
  {
    return getInstance(key);
  }

  /** The temporary file names of a folder: a cache whose folder is the given one. */
  public static CacheManager create(String folder)
  {
    return new CacheManager(folder)
    {
      @Override
      public String getCachePath()
      {
        return folder;
      }
    };
  }

  public static CacheManager forPath(String tag)
  {
    return getInstance(tag);
  }

  public static CacheManager forReference(String reference)
  {
    return getInstance(reference);
  }

  /** The extension of the cache's record and data files. */
  public static String getFileExtension()
  {
    return "v1";
  }

  public static synchronized String getCacheRoot()
  {
    return cacheRoot;
  }

  /** The root folder, ending with a separator. */
  public static String getCacheDirectory()
  {
    return getCacheRoot() + File.separator;
  }

  /** Whether the cache can be used: its root exists, or can be made, and is writable. */
  public static boolean isEnabled()
  {
    File root = new File(getCacheRoot());
    return (root.isDirectory() || root.mkdirs()) && root.canWrite();
  }

  /** This key's folder. */
  public String getCachePath()
  {
    return getCacheDirectory() + Integer.toHexString(key.hashCode());
  }

  /** The path of the named file in this key's folder; with create the folder is made. */
  public String getCachePath(boolean create, String name)
  {
    File folder = new File(getCachePath());
    if (create || !folder.isDirectory()) {
      folder.mkdirs();
    }
    return new File(folder, name).getPath();
  }

  /** The path of a new temporary file in this key's folder. */
  public String nextTempFileName()
  {
    long n;
    synchronized (CacheManager.class) {
      n = ++tempCount;
    }
    String path = getCachePath(true, "tmp" + System.currentTimeMillis() + "_" + n + ".tmp");
    synchronized (tempFiles) {
      tempFiles.add(path);
    }
    return path;
  }

  /** This key's folder, made when missing. */
  public String getDirectory()
  {
    File folder = new File(getCachePath());
    folder.mkdirs();
    return folder.getPath();
  }

  /** The path of the file this reference names by the attribute, in the reference's folder. */
  public String getAttribute(String name)
  {
    return getCachePath(true, name);
  }

  /** The path of the record file of a cache key under root; with create root is made. */
  public String getFilePath(String root, boolean create, long cacheKey, String extension)
  {
    File folder = new File(root);
    if (create) {
      folder.mkdirs();
    }
    return new File(folder, Long.toHexString(cacheKey) + extension).getPath();
  }

  /** The path of the data file of a key from the given offset, under root, which is made. */
  public String createCacheFile(String root, boolean encrypted, long startOffset, String key)
  {
    new File(root).mkdirs();
    String name = key + "_" + startOffset + (encrypted ? "e" : "") + "." + getFileExtension();
    return new File(root, name).getPath();
  }

  /** As createCacheFile, for data kept gzipped. */
  public String createGzipCacheFile(String root, long startOffset, String key)
  {
    new File(root).mkdirs();
    return new File(root, key + "_" + startOffset + ".gz").getPath();
  }

  /** The path of a new temporary file in this key's folder. */
  public String nextName()
  {
    return nextTempFileName();
  }

  /**
   * The path of a new file in this key's folder whose name starts with the prefix; with create
   * the folder is made.
   */
  public String createName(boolean create, String prefix)
  {
    long n;
    synchronized (CacheManager.class) {
      n = ++tempCount;
    }
    return getCachePath(create, prefix + System.currentTimeMillis() + "_" + n + ".tmp");
  }

  /** The program's file callbacks, set by initialize. */
  private static FileStore.Callbacks callbacks = null;

  /** Set when the cache root could not be made or written at initialize. */
  private static boolean accessFailed = false;

  /** Temporary files this key's cache made, deleted by close. */
  private final java.util.List<String> tempFiles = new java.util.ArrayList<>();

  /**
   * Sets up the cache of the viewer: the root is cachePath (or the default in the system's
   * temporary folder), with a sub-folder for the product name when one is given. The root is
   * made when missing; when that fails or it cannot be written, isAccessFailed reports it.
   */
  public static synchronized void initialize(String name, String cachePath, String productName,
      FileStore.Callbacks fileCallbacks, Object environment)
  {
    String root = (cachePath != null && cachePath.length() > 0) ? cachePath : cacheRoot;
    if (productName != null && productName.length() > 0) {
      root = new File(root, productName).getPath();
    }
    cacheRoot = root;
    callbacks = fileCallbacks;
    File folder = new File(root);
    accessFailed = !((folder.isDirectory() || folder.mkdirs()) && folder.canWrite());
  }


  /** Whether the cache root could not be made or written when the cache was set up. */
  public boolean isAccessFailed()
  {
    return accessFailed;
  }

  /** The root folder of the cache. */
  public String getRootPath()
  {
    return getCacheRoot();
  }

  /** The path of this key's data file in its folder. */
  public String getPath()
  {
    return getCachePath(true, Integer.toHexString(key.hashCode()) + "." + getFileExtension());
  }

  /**
   * The path of the temporary file of a document's image in this key's folder: the document key
   * in hex, the suffix, and the extension of the mime type.
   */
  public String getTempFilePath(String mimeType, boolean create, long documentKey, String suffix)
  {
    String ext = "tmp";
    if (mimeType != null && mimeType.indexOf('/') >= 0) {
      ext = mimeType.substring(mimeType.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9]", "");
    }
    String path = getCachePath(create, Long.toHexString(documentKey) + ((suffix == null) ? "" : suffix) + "." + ext);
    synchronized (tempFiles) {
      tempFiles.add(path);
    }
    return path;
  }

  /** Deletes the temporary files this key's cache made and forgets the key. */
  public void close()
  {
    synchronized (tempFiles) {
      for (String path : tempFiles) {
        new File(path).delete();
      }
      tempFiles.clear();
    }
    synchronized (CacheManager.class) {
      if (instances.get(key) == this) {
        instances.remove(key);
      }
    }
  }

  /** The extension of scratch files. */
  public static String scratchSuffix()
  {
    return ".scr";
  }

  /**
   * The path of this key's scratch file with the suffix; a secure scratch file lives in the
   * key's own folder, another in the system's temporary folder.
   */
  public String scratchPath(String suffix, boolean secure)
  {
    String fileName = "scratch" + Integer.toHexString(key.hashCode()) + suffix;
    return secure ? getCachePath(true, fileName) : new File(System.getProperty("java.io.tmpdir"), fileName).getPath();
  }

  /**
   * The path of a new file under the folder (made when missing); a temporary one is deleted when
   * this cache is closed.
   */
  public String resolve(String directory, boolean temporary)
  {
    long n;
    synchronized (CacheManager.class) {
      n = ++tempCount;
    }
    File folder = new File(directory);
    folder.mkdirs();
    String path = new File(folder, Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis() + "_" + n
        + "." + getFileExtension()).getPath();
    if (temporary) {
      synchronized (tempFiles) {
        tempFiles.add(path);
      }
    }
    return path;
  }
}
