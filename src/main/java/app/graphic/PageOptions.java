package app.graphic;

/**
 * Default options of the custom toolbar buttons, handed with a page's button flags to
 * PageSource.applyPageFlags and passed on to the document; no member of it is read there.
 */
public class PageOptions {
}
