/*
 * Holds a pool's sizes and timing values and builds new items through an ItemFactory. The timing
 * values are fixed in the constructor, while the sizes start at defaults and can be changed
 * through setters.
 */
package ji.pool;

public class DefaultPoolSettings implements PoolSettings {
    /**
     * Defaults used unless a setter runs: at most 20 items, batches of 10, one item created up
     * front.
     */
    private int maxSize = 20;

    private int batchSize = 10;

    private int initialSize = 1;

    private long expiryMillis = 0;

    private long waitMillis = 0;

    private long idleMillis = 0;

    private long checkIntervalMillis = 0;

    private ItemFactory factory;

    public DefaultPoolSettings(long expiryMillis, long waitMillis, long idleMillis, long checkIntervalMillis, ItemFactory factory) {
        this.expiryMillis = expiryMillis;
        this.waitMillis = waitMillis;
        this.idleMillis = idleMillis;
        this.checkIntervalMillis = checkIntervalMillis;
        this.factory = factory;
    }

    /**
     * ObjectPool reads this only in its constructor, so it must be set before the pool is built.
     */
    public void setInitialSize(int initialSize) {
        this.initialSize = initialSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    @Override
    public int getInitialSize() {
        return initialSize;
    }

    @Override
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * With no factory this returns null, and ObjectPool.addItem then creates no entry and leaves
     * the item count unchanged.
     */
    @Override
    public PoolItem createItem() throws Exception {
        if (factory != null) {
            return factory.createItem();
        }
        return null;
    }

    @Override
    public long getExpiryMillis() {
        return expiryMillis;
    }

    @Override
    public long getIdleMillis() {
        return idleMillis;
    }

    @Override
    public long getWaitMillis() {
        return waitMillis;
    }

    /**
     * Delegates straight to the factory. When this is true, ObjectPool.acquire skips busy entries
     * instead of waiting for them.
     */
    @Override
    public boolean isOpenDocumentsInParallel() {
        return factory.isOpenDocumentsInParallel();
    }

    @Override
    public long getCheckIntervalMillis() {
        return checkIntervalMillis;
    }

}
