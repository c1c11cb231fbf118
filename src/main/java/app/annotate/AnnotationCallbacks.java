package app.annotate;

/**
 * Marks a renderer that takes part in annotation handling (XlsxBandRenderer implements it); no
 * caller goes through this type, so it declares nothing.
 */
public interface AnnotationCallbacks
{
}
