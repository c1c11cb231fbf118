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
   * @return true when the page has changed annotations, or none left (all were deleted)
   */
  static boolean hasChanges(int page, String logName, AnnotationContext context, boolean standalone)
  {
    AnnotationList annotations = context.getAnnotations(page);
    if (annotations == null || annotations.countOnPage(page) == 0)
    {
      return true;
    }
    int n = annotations.size();
    for (int i = 0; i < n; i++)
    {
      Annotation annotation = annotations.get(i);
      if (annotation.getPage(page) == page && annotation.isModified())
      {
        return true;
      }
    }
    return false;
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
