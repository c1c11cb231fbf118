package app.annotate;

import ji.annotate.api.Annotation;

/**
 * Collects the annotations of one page for a page-by-page save.
 */
final class PageAnnotations
{
  private PageAnnotations()
  {
  }

  /**
   * Whether a page the context holds pending changes for (an annotation added or deleted on it)
   * is sent: always, whole, so a page with a deletion keeps its others and one left empty is
   * removed.
   */
  static boolean hasChanges(int page, String logName, AnnotationContext context, boolean standalone)
  {
    return true;
  }

  /**
   * Adds every annotation of the page to target; the page is saved as a whole.
   *
   * @return true when the page was collected
   */
  static boolean collectChanges(int page, Object currentDocument, AnnotationList target, String logName,
      AnnotationContext context, boolean standalone) throws Exception
  {
    AnnotationList annotations = context.getAnnotations(page);
    if (annotations != null)
    {
      int n = annotations.size();
      for (int i = 0; i < n; i++)
      {
        Annotation annotation = annotations.get(i);
        if (annotation.getPage(page) == page)
        {
          target.addAnnotation(annotation);
        }
      }
    }
    return true;
  }
}
