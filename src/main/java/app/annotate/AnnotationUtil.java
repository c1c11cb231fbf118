package app.annotate;

import app.document.Document2;

/**
 * Helpers for the cache entries that hold annotation data.
 */
public final class AnnotationUtil
{
  private AnnotationUtil()
  {
  }

  /**
   * Whether a cache entry is left out when the entries matching a document are refreshed: the
   * entry the refresh comes from (source, or its path) is not refreshed again.
   */
  public static boolean isExcluded(Document2 document, Object source, String path)
  {
    return source != null && path != null && path.equals(source.toString());
  }
}
