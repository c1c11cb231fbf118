package app.filter;

/**
 * Marks a filter that keeps its rendering engine when its decoder is attached again, instead of
 * releasing it.
 */
public interface Releasable {
}
