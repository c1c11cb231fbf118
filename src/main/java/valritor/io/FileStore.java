package valritor.io;

import java.io.IOException;

/**
 * The viewer's file store on the local disk (the cache the CacheManager keeps). The file
 * operations it needs from the program come through its Callbacks, which the program hands to
 * CacheManager.initialize.
 */
public final class FileStore
{
  private FileStore()
  {
  }

  /** What the file store asks of the program. */
  public interface Callbacks
  {
    /** Whether files stored under the path are kept obfuscated. */
    boolean isObfuscated(String storagePath);

    /** Whether the file name is that of an annotation file. */
    boolean isAnnotationFile(String fileName);

    /** Shows a message to the user. */
    void showMessage(String message);

    boolean exists(String root, String path);

    boolean makeDirectories(String root, String component) throws IOException;

    boolean isDirectory(String root, String component) throws IOException;

    boolean deleteFile(String path, String name) throws IOException;

    boolean deletePath(String path, String name, boolean includeRoot) throws IOException;
  }
}
