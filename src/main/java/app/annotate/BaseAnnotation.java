package app.annotate;

import java.io.InputStream;

/**
 * The annotations of a document packaged for the server (e.g. a burn request): the context they
 * belong to, the list, and the stream the request is read from.
 */
public abstract class BaseAnnotation
{
  /** The context the annotations belong to. */
  protected final AnnotationContext host;

  /** The annotations. */
  protected final AnnotationList list;

  /** The parent id of the context, the name used for logging. */
  protected final String namespace;

  protected BaseAnnotation(AnnotationContext host, AnnotationList list)
  {
    this.host = host;
    this.list = list;
    this.namespace = host != null ? host.getParentId() : null;
  }

  /**
   * @return the stream of the request data
   */
  public abstract InputStream openStream();

  /**
   * @return true when the data can be read
   */
  public abstract boolean isReady();

  /**
   * @return true when there are annotations to send
   */
  public abstract boolean hasAnnotations();
}
