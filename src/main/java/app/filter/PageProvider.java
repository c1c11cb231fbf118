package app.filter;

/**
 * The pages a paginating renderer has produced so far: how many there are, whether a page is
 * still being laid out again, and whether pagination has finished or failed.
 */
public interface PageProvider {

	int getPageCount();

	boolean hasPageChanged(int pageNumber);

	boolean isComplete();

	boolean isFailed();
}
