package app.annotate;

import app.image.ImageResult;
import ji.annotate.api.Annotation;

/**
 * Sizes the editor derives from an annotation and the scale it is shown at.
 */
final class AnnotationGeometry
{
  private AnnotationGeometry()
  {
  }

  /**
   * The line width of the annotation in view pixels (its width times the scale), at least
   * minimum. It is also the size of its selection handles.
   */
  static int handleSize(int minimum, Annotation annotation, ImageResult image, double scale, boolean locked)
  {
    int width = (int) Math.round(annotation.getLineWidth() * (scale > 0 ? scale : 1.0));
    return Math.max(minimum, width);
  }
}
