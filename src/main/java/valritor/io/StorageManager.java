package valritor.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache folder of one settings type, which also keeps the type's saved preferences in a file
 * of that folder.
 */
public class StorageManager extends CacheManager
{
  private static final Map<String, StorageManager> stores = new HashMap<>();

  /** The name of the preferences file in the folder. */
  private static final String PREFS_FILE = "prefs.dat";

  protected StorageManager(String type)
  {
    super(type);
  }

  public static synchronized StorageManager getInstance(String type)
  {
    String key = (type == null) ? "" : type;
    StorageManager sm = stores.get(key);
    if (sm == null) {
      sm = new StorageManager(key);
      stores.put(key, sm);
    }
    return sm;
  }

  private File prefsFile()
  {
    return new File(getCachePath(true, PREFS_FILE));
  }

  /** The saved preferences, or null when none have been saved. */
  public synchronized String loadPreferences() throws IOException
  {
    File file = prefsFile();
    if (!file.isFile()) {
      return null;
    }
    InputStream in = new FileInputStream(file);
    try {
      byte[] data = new byte[(int) file.length()];
      int off = 0;
      int n;
      while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
        off += n;
      }
      return new String(data, 0, off, "UTF-8");
    } finally {
      in.close();
    }
  }

  public synchronized void savePreferences(String data) throws IOException
  {
    OutputStream out = new FileOutputStream(prefsFile());
    try {
      out.write(data.getBytes("UTF-8"));
    } finally {
      out.close();
    }
  }

  /** Deletes the saved preferences. */
  public synchronized void clear()
  {
    prefsFile().delete();
  }
}
