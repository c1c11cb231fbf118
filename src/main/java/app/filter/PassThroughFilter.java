package app.filter;

/**
 * Marks a filter that passes the document content through unchanged, so the content can be
 * cached as it is.
 */
public interface PassThroughFilter {
}
