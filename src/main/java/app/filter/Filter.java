package app.filter;

/**
 * A filter as an image result refers to it (the filter that reads a page, or the one that wrote
 * the container of an attachment): the whole filter contract, plus its title, the filter itself,
 * its priority and whether it is enabled.
 */
public interface Filter extends FilterContext, FilterOptions {

	String getTitle();

	Filter getFilter();

	int getPriority();

	boolean isEnabled();
}
