package ji.ext;

/**
 * An extension library the viewer can load; it reports whether it can be used.
 */
public interface ExtensionLibrary
{
  /** Returns true when the library works with the given arguments. */
  boolean isLibraryOK(Object[] args, String logName) throws Exception;
}
