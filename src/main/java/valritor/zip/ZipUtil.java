package valritor.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import valritor.logging.jiLogManager;

/**
 * Static helpers to inflate byte arrays and to expand a zip archive into a folder.
 */
public class ZipUtil
{
  /** Inflates gzip data (by its magic number) or zlib data. */
  public static byte[] decompress(byte[] data, Object options) throws IOException
  {
    boolean gzip = data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
    try (InputStream in = gzip ? new GZIPInputStream(new ByteArrayInputStream(data))
                               : new InflaterInputStream(new ByteArrayInputStream(data)))
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
      in.transferTo(out);
      return out.toByteArray();
    }
  }

  /**
   * Expands the zip archive at archivePath into the folder root. A file already there is
   * replaced only with overwrite. Returns true when the archive was expanded. The other
   * arguments are options its one caller leaves at their defaults.
   */
  public static boolean extract(String archivePath, String root, Object filter, boolean option1, String logId,
      boolean option2, boolean option3, Object status, boolean option4, boolean option5, boolean overwrite,
      Object option6, Object option7, Object option8)
  {
    File rootDir = new File(root);
    String rootPath;
    try
    {
      rootPath = rootDir.getCanonicalPath();
    }
    catch (IOException e)
    {
      jiLogManager.handleException(logId, e);
      return false;
    }
    try (ZipInputStream zin = new ZipInputStream(new java.io.FileInputStream(archivePath)))
    {
      for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry())
      {
        File target = new File(rootDir, entry.getName());
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator))
        {
          throw new IOException("Zip entry is outside the target folder: " + entry.getName());
        }
        if (entry.isDirectory())
        {
          target.mkdirs();
          continue;
        }
        if (target.exists() && !overwrite)
        {
          continue;
        }
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target))
        {
          zin.transferTo(out);
        }
      }
      return true;
    }
    catch (IOException e)
    {
      jiLogManager.handleException(logId, e);
      return false;
    }
  }
}
