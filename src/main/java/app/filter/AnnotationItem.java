package app.filter;

/**
 * Marks a filter that keeps its decoder when a new document is opened with it, instead of
 * closing the decoder and building a new one.
 */
public interface AnnotationItem {
}
