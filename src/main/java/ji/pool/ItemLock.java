/*
 * Guards one pool item with an atomic flag and tracks which owner holds it and when the hold
 * expires. tryLock takes the flag, sets a fresh expiry time and hands the item to the new owner,
 * resetting it when the owner changes. unlock releases the flag and can restore the previous
 * owner. tryEvict takes the flag only for its own check, then resets an expired or unconditionally
 * evicted item. When cache exception tracing is on, each successful lock records a stack trace so
 * that a later failed lock can log where the existing lock was taken.
 */
package ji.pool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import valritor.logging.jiLogManager;

public class ItemLock {
    private long expiryTime;

    private final AtomicBoolean locked = new AtomicBoolean(false);

    private final long expiryLength;

    private final PoolItem item;

    private PoolOwner owner;

    private final String name;

    private int lockCount=0;

    private String lockTrace;

    private PoolOwner previousOwner;
    
    /**
     * Computed once when the lock is built, so changes to the trace settings afterwards do not
     * affect this lock.
     */
    private final boolean traceEnabled = jiLogManager.isTraceException() && jiLogManager.isTrace(jiLogManager.TRACE_CACHE);

    /**
     * Thread name from the last successful lock; unlock compares it with the calling thread and
     * only logs a mismatch.
     */
    private String ownerThread;
    
    public ItemLock(PoolItem item,long expiryLength,String name,PoolOwner requester) {
        // Lengths under one second are rejected. The exception is logged first when exception
        // tracing is on, then thrown.
        if (expiryLength < 1000) {
            IllegalArgumentException x = new IllegalArgumentException("jiPool expiry length must be long enough to allow at least one use.");
            if(jiLogManager.isTraceException()) {
              jiLogManager.logTraceStackTrace(name, x);
            }
            throw x;
        }
        this.expiryLength = expiryLength;
        // With no expiry time yet, tryEvict with onlyIfExpired cannot evict until the first lock
        // sets a real expiry.
        this.expiryTime = Long.MAX_VALUE;
        this.item = item;
        this.name=name;
        owner=requester;
        previousOwner=null;
    }

    /**
     * Same as tryLock, but on failure and with tracing on it logs the current stack and then the
     * stack saved by the lock holder.
     */
    public boolean lock(PoolOwner requester) {
        if (tryLock(requester)) {
            return true;
        } else {
            if(traceEnabled) {
                jiLogManager.logTraceStackTrace(name, new Exception("Failed to lock."));
                synchronized (this) {
                    jiLogManager.logText(name, lockTrace);
                }
            }
            return false;
        }
    }

    public boolean tryLock(PoolOwner requester) {
        // The compare-and-set lets only one caller win; a losing caller returns false at once
        // instead of blocking.
        if (locked.compareAndSet(false, true)) { // we got the lock
            ownerThread = Thread.currentThread().getName();
            if(traceEnabled) {
                captureStack();
            }
            lockCount++;
            // For example, with a 30000 ms length and a lock taken at 1000 ms, tryEvict with
            // onlyIfExpired succeeds only after 31000 ms.
            expiryTime = System.currentTimeMillis() + expiryLength;
            previousOwner = owner;
            owner = requester;
            // A null or ExpiringPool.nullCriteria requester leaves the item untouched. A real
            // requester resets the item when it differs from a previous real owner, so one owner's
            // state does not carry over to the next.
            if(owner!=null && owner!=ExpiringPool.nullCriteria) {
                if(previousOwner!=ExpiringPool.nullCriteria && !owner.equals(previousOwner)) {
                    item.reset();
                }
                item.setOwner(owner);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Renders a fresh exception's stack to a string and stores it under this lock's monitor, which
     * lock also holds while reading it.
     */
    private void captureStack() {
        // Capture the stack, so that, if we get called again, we can trace existing lock.
        StringWriter sw = new StringWriter();
        PrintWriter p = new PrintWriter(sw);
        try {
            Exception ex=new Exception();
            ex.printStackTrace(p);
            p.flush();
            sw.flush();
            }
        finally {
            p.close();
            }
        synchronized (this) {
            lockTrace = sw.toString();
        }
    }

    /**
     * Clears the flag whether or not this thread set it. A thread mismatch is only logged.
     */
    public void unlock(boolean restoreOwner) {
        String thisThread = Thread.currentThread().getName();
        if (!thisThread.equals(ownerThread)) {
            jiLogManager.logText(name, "Owning thread was " + ownerThread + " current thread is " + thisThread);
        }
        // Restoring makes the previous owner current again and hands the item back to it, unless
        // that owner is null or nullCriteria.
        if(restoreOwner) {
            this.owner = previousOwner;
            if(owner!=null && owner!=ExpiringPool.nullCriteria) {
                item.setOwner(owner);
            }
        }
        locked.set(false); // release the lock
    }

    public PoolItem getItem() {
        return item;
    }

    public PoolOwner getOwner() {
        return owner;
    }

    /**
     * Returns true only when the item was reset. A non-reusable item that passes both checks is
     * still marked expired, but the method returns false. The flag is always released in the
     * finally block, so an eviction never leaves the lock held.
     */
    public boolean tryEvict(PoolOwner owner, boolean onlyIfExpired) {
        if (locked.compareAndSet(false, true)) { // we got the lock
            try {
                if (!onlyIfExpired || System.currentTimeMillis() > expiryTime) { // item has expired
                    // A null owner matches any holder; otherwise the owner must be the same object
                    // or equal to the holder.
                    if (owner == null || this.owner==owner || owner.equals(this.owner)) { // make sure the owner is right
                        expiryTime = 0; // mark item as expired
                        if(traceEnabled) {
                            captureStack();
                        }
                        if (item.isReusable()) {
                            item.reset();
                            return true;
                        }
                    }
                }
            } finally {
                locked.set(false);
            }
        }
        return false;
    }

    public PoolOwner getPreviousOwner() {
        return previousOwner;
    }
}
