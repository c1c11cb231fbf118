package ji.pool;

/**
 * A client of a pool; it chooses which items it takes and whom it yields to.
 */
public interface PoolOwner {
    /**
     * @param item pool item for consideration
     * @return {@code true} if accepted
     */
    boolean acceptsItem(PoolItem item);

    /**
     * @param owner competing pool owner
     * @return {@code true} if owner has priority
     */
    boolean hasPriorityOver(PoolOwner owner);

    String getName();
}
