package ji.sec;

import valritor.logging.jiLogManager;

/**
 * Unloads the native libraries of a viewer that is being destroyed. The JVM unloads a native
 * library when the class loader that loaded it is collected, so this asks for a collection once
 * the viewer has released its loaders.
 */
public final class NativeLibraryLoader
{
  private NativeLibraryLoader()
  {
  }

  /** Requests the collection that unloads the native libraries of released class loaders. */
  public static void unload(Object viewer, String logName)
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE)) {
      jiLogManager.logText(logName, "Unloading native libraries of " + viewer);
    }
    System.gc();
    System.runFinalization();
  }
}
