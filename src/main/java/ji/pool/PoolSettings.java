package ji.pool;

/**
 * Read by the pool. getMaxSize caps growth; an expiry below 1 resets items on every release.
 */
public interface PoolSettings {
    int getMaxSize(); // maximum number of items in this pool

    PoolItem createItem() throws Exception;

    long getExpiryMillis(); // length of time an entry remains valid after release

    boolean isOpenDocumentsInParallel();

    int getInitialSize();

    long getIdleMillis();

    long getCheckIntervalMillis();

    long getWaitMillis();

    int getBatchSize();
}
