/*
 * Callbacks a search reports through: a start on the selected node, progress, matches, scores,
 * result batches with rectangles and the best score; acceptNode returns a yes-or-no verdict on a
 * node.
 */
package app.filter.search;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

public interface SearchListener {

	void onScore(SearchNode node, double score, int i, boolean isImage);

	boolean acceptNode(SearchNode child1);

	void onStart(SearchNode selectedNode);

	void onProgress(SearchNode node, int startPage, int endPage);

	void onMatchFound(SearchNode node, int currentPage, int pageKey);

	void onResults(int matchCount, Vector<? extends Rectangle2D> imageVector, String operation, SearchNode parentNode, int x, double score);

	void onBestScore(double bestScore, SearchNode maxScorePage);

}
