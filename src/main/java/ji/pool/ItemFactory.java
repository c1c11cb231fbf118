/*
 * Builds new pool items and says whether documents may open in parallel.
 */
package ji.pool;

public interface ItemFactory {

    public PoolItem createItem() throws Exception;

    public boolean isOpenDocumentsInParallel();
}
