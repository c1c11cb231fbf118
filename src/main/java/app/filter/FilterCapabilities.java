package app.filter;

/**
 * The options object a filter or its rendering engine exposes (rendering and font options); the
 * engine defines its content.
 */
public interface FilterCapabilities {
}
