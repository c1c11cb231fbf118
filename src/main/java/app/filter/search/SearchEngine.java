/*
 * Declares a search over a SearchNode tree that reports to a SearchListener, together with
 * query-building and filter-hit lookup operations.
 */
package app.filter.search;

import java.util.ArrayList;

import app.filter.SearchHit;

public interface SearchEngine {

	void search(SearchNode root, SearchListener listener);

	String buildQuery(int tokenIndex, int text, int tokenIndexTemp, int nodeIndex, int p, boolean isCaseInsensitive);

	ArrayList<SearchHit> findFilters(int numFilters, boolean searchAllFilters);
}
