/*
 * Default PoolItem base that stores the owner in a plain field and reports every item as reusable
 * unless a subclass overrides isReusable.
 */
package ji.pool;

/**
 * Base behaviour for pooled items.
 */
public abstract class AbstractPoolItem implements PoolItem {
    private PoolOwner owner;

    @Override
    public PoolOwner getOwner() {
        return owner;
    }

    @Override
    public void clearOwner() {
        owner = null;
    }

    @Override
    public void setOwner(PoolOwner owner) {
        this.owner = owner;
    }

    /**
     * ItemLock.tryEvict resets and evicts only items that return true here.
     */
    @Override
    public boolean isReusable() {
        return true;
    }
}
