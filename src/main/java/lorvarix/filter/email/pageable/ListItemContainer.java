package lorvarix.filter.email.pageable;

/**
 * Marks a view whose children are list items, each painted with its list marker.
 */
public interface ListItemContainer {
}
