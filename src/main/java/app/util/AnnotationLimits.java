package app.util;

/**
 * Limits of annotation shapes drawn by the user.
 */
public final class AnnotationLimits
{
  /** The smallest width and height (image pixels) a drawn rectangle, oval or line must reach to be kept. */
  public static final int MIN_SIZE = 4;

  private AnnotationLimits()
  {
  }
}
