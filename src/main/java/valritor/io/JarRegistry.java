package valritor.io;

/**
 * Hands out one class loader for each archive source and frees them when no one uses them.
 */
public interface JarRegistry
{
  ClassLoader getLoader(ArchiveSource source, String extension);

  void releaseAll();

  boolean isInUse(ArchiveSource source);

  boolean isCacheable();

  void acquire();

  void release();
}
