/*
 * Wraps one pooled item with an in-use flag, a never-used flag and the time of its last release.
 * Taking an entry clears never-used. Releasing it records the time, and with an expiry under 1 ms
 * it resets the item at once. isExpired measures idle time since the last release against the
 * expiry length, and resetItem returns the entry to a free, never-used state.
 */
package ji.pool;

public class PoolEntry {
    private long expiryMillis = 0;
    private boolean neverUsed = true;
    private PoolItem item;
    private boolean inUse = false;
    private long lastReleasedMillis;

    public void setItem(PoolItem item) {
        this.item = item;
    }

    public void setExpiryMillis(long expiryMillis) {
        this.expiryMillis = expiryMillis;
    }

    public synchronized boolean isInUse() {
        return inUse;
    }

    public synchronized void setInUse(boolean inUse) {
        if (inUse) {
            this.inUse = true;
            if (neverUsed) {
                neverUsed = false;
            }
        } else {
            lastReleasedMillis = System.currentTimeMillis();
            // With an expiry of 0, for example, a used item is reset on every release, which also
            // clears its owner and marks the entry never used.
            if (expiryMillis < 1 && !neverUsed) {
                resetItem();
            } else {
                this.inUse = false;
            }
        }
    }

    public PoolItem getItem() {
        return item;
    }

    public void touch() {
        if (item != null)
            item.touch();
    }

    /**
     * For example, with an expiry of 60000 ms and a release at 100000 ms, the entry counts as
     * expired from 160001 ms. An entry never released measures from 0, so it counts as expired,
     * but the expiry checker skips never-used entries.
     */
    public synchronized boolean isExpired() {
        long thisExpiryMillis = System.currentTimeMillis() - lastReleasedMillis;
        if (thisExpiryMillis > expiryMillis)
            return true;
        else
            return false;
    }

    /**
     * The item is reset outside the entry's lock; only the flag updates are synchronized. With a
     * null item the flags are left unchanged.
     */
    public void resetItem() {
        if (item != null) {
            item.clearOwner();
            item.reset();
            synchronized (this) {
                neverUsed = true;
                inUse = false;
            }
        }
    }

    public synchronized boolean isNeverUsed() {
        return neverUsed;
    }

    public long getLastReleasedMillis() {
        return lastReleasedMillis;
    }
}
