package app.filter;

/**
 * Marks a rendering engine that uses the viewer's font resources (fonts and CMaps installed on
 * the client), so they are checked before a document is opened.
 */
public interface FontFilter {
}
