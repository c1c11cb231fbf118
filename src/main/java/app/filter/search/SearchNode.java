/*
 * Read-only view of a tree node: parent, label, keywords and state flags.
 */
package app.filter.search;

public interface SearchNode {

	SearchNode getParent();

	String getLabel();

	boolean isLeaf();

	boolean isExpanded();

	boolean isSelected();

	boolean isVisible();

	String[] getKeywords();


}
