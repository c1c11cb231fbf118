package app.annotate;

/**
 * Thrown while annotations are painted when the rendering is abandoned (e.g. the page changed);
 * the editor passes it on instead of logging it as a failure.
 */
public class RenderAbortedException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public RenderAbortedException(String message)
  {
    super(message);
  }
}
