package valritor.io;

/**
 * What a class loader tells about how it may be used.
 */
public interface ClassLoaderPolicy
{
  /** True when the loader may load classes from several threads at once. */
  boolean isParallelCapable();
}
