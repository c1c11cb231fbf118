package app.filter;

/**
 * A filter that can make a copy of itself which shares its decoder and keeps it as its target.
 */
public interface FormatHook {

	FilterContext createWithTarget();
}
