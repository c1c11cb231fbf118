/*
 * Hands out factory-built items to competing owners, wrapping each in a PoolEntry that is kept in
 * a Vector for scanning and in a map keyed by item for release. acquire takes a free accepted
 * entry, waits on busy accepted ones, falls back to the best free entry, grows the pool up to its
 * maximum or waits for a release. release frees an entry and wakes its waiters plus one pool
 * waiter. reserve lets one owner at a time reset the entries it accepts, and isBlocked holds back
 * owners that the reservation holder outranks. A background task resets used entries left idle
 * past expiry.
 */
package ji.pool;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

/**
 * Pool of reusable items, with background expiry of idle entries.
 */
public class ObjectPool implements ResourcePool, PoolMarker {
    /**
     * Guarded by its own monitor for structural changes and for the count and release counter.
     * Scans read it without that lock and lock each entry instead.
     */
    private Vector items;

    private HashMap itemEntries = new HashMap();

    protected int itemCount = 0;

    protected int waitCount = 0;

    /**
     * Bumped on every release; acquire compares it with a snapshot taken before its scan so that a
     * release during the scan is not lost before it waits.
     */
    private int releaseCount = 0;

    private final PoolSettings settings;

    private Expirable expiryTask = null;

    private OwnerHolder ownerLock = new OwnerHolder();

    private final String poolName;

    /**
     * In server mode the timer is never used and a dedicated expiry thread runs instead. Initial
     * items come from addItem, which swallows failures, so the pool can start with fewer than the
     * initial size.
     */
    public ObjectPool(String name, PoolSettings poolSettings, boolean runTimerTask) {
        if (runTimerTask) {
            if (ViewerUtil.isServerMode()) {
                runTimerTask = false;
            }
        }
        this.poolName = name;
        settings = poolSettings;
        items = new Vector(10);
        expiryTask = createExpiryTask(runTimerTask);
        for (int i = 0; i < settings.getInitialSize(); i++) {
            addItem();
        }
    }

    protected ExpiryChecker createEntry() {
        return new ExpiryChecker();
    }

    /**
     * A false flag starts an ExpiryThread at once. Otherwise a starter thread in the grandparent
     * thread group schedules the timer task to run immediately and then every 5000 ms.
     */
    protected Expirable createExpiryTask(boolean runTimerTask) {
        if (!runTimerTask) {
            ExpiryThread task = new ExpiryThread(createEntry());
            task.start();
            return task;
        }
        ThreadGroup workers = Thread.currentThread().getThreadGroup().getParent().getParent();
        final ExpiryTimerTask task = new ExpiryTimerTask(createEntry());
        new Thread(workers, "ExpiryTimerStarterThread") {

            @Override
            public void run() {
                task.scheduleOn(new Timer(), 5000);
            }
        }.start();
        return task;
    }

    /**
     * A null item or a factory exception adds nothing and leaves itemCount unchanged; acquire
     * detects a failed creation from that. The map is keyed by the item itself, so release depends
     * on the item's equals and hashCode.
     */
    private void addItem() {
        try {
            PoolItem item = settings.createItem();
            if (item != null) {
                PoolEntry entry = new PoolEntry();
                entry.setExpiryMillis(settings.getExpiryMillis());
                entry.setInUse(false);
                entry.setItem(item);
                synchronized (items) {
                    items.addElement(entry);
                    itemEntries.put(item, entry);
                    itemCount++;
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                    jiLogManager.logText(poolName, "creating pool item number " + itemCount);
                }
            } else {
                if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                    jiLogManager.logText(poolName, "couldn't create pool item");
                }
            }
        } catch (Exception e) {
            if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                jiLogManager.logText(poolName, "couldn't create pool item");
            }
            e.printStackTrace();
        }
    }

    /**
     * Stops the expiry task first, so it cannot run while the entries are being dropped.
     */
    @Override
    public synchronized void clear() {
        // get rid of all our entries
        if (expiryTask != null) {
            expiryTask.shutdown();
            expiryTask = null;
        }
        for (int i = 0; i < items.size(); i++) {
            PoolEntry entry = (PoolEntry) items.get(i);
            entry.touch();
            // setInUse(false) also resets a used item immediately when the pool's expiry length is
            // under 1 ms.
            entry.setInUse(false);
        }
        synchronized (items) {
            itemCount = 0;
            waitCount = 0;
            items.setSize(0);
            itemEntries.clear();
        }
    }

    /**
     * Reserving takes the pool's single reservation slot, waiting until it is free. Then it
     * repeatedly resets every used entry the owner accepts, including busy ones once they are
     * released, until a full pass resets nothing. A null owner does nothing.
     */
    @Override
    public void reserve(PoolOwner owner) {
        if (owner == null) {
            return; // just exit.
        }
        boolean foundnone = false;
        boolean reserved = false;
        try {
            synchronized (ownerLock) { // only one owner can hold the reservation at a time
                // On interrupt the interrupt flag is restored and the method returns before the
                // slot is taken, so the finally block releases nothing.
                while (ownerLock.owner != null) {
                    try {
                        ownerLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                ownerLock.owner = owner;
                reserved = true;
            }
            while (!foundnone) {
                foundnone = true;// assume we'll get to the end without
                // finding any more.
                for (int i = 0; i < items.size(); i++) {
                    PoolEntry entry = (PoolEntry) items.get(i);
                    if (entry != null) {
                        synchronized (entry) {
                            if (!entry.isInUse()) {
                                if (!entry.isNeverUsed() && owner != null && owner.acceptsItem(entry.getItem())) {
                                    // Marking in use and then calling resetItem leaves the entry
                                    // free and never used, so the next pass skips it.
                                    entry.setInUse(true);
                                    entry.resetItem();
                                    foundnone = false;
                                }
                            } else {
                                // We can wait indefinitely
                                if (owner != null && owner.acceptsItem(entry.getItem())) {
                                    long wait = 0;
                                    try {
                                        // A timeout of 0 blocks until release calls notifyAll on
                                        // this entry; an entry that is still busy after the
                                        // wake-up is left for the next pass.
                                        entry.wait(wait);
                                        if (!entry.isInUse()) {
                                            entry.setInUse(true);
                                            entry.resetItem();
                                            foundnone = false;
                                        }
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Once held, always cleared, even on exceptions, and every owner waiting to reserve is woken.
            if (reserved) {
                synchronized (ownerLock) {
                    ownerLock.owner = null;
                    ownerLock.notifyAll();
                }
            }
        }
    }

    /**
     * The loop ends only by returning an item or by breaking after a failed creation. In the
     * second case a non-overflow call retries once as an overflow request with no owner, which
     * takes any free entry; that retry returns null if it fails too.
     */
    @Override
    public PoolItem acquire(PoolOwner owner, boolean asOverflow, Integer secondsToWait) {
        boolean found = false;
        PoolEntry bestAvailable = null;
        while (!found) {
            int seenReleases;
            synchronized (items) {
                // Snapshot read before the scan; see the wait on items below.
                seenReleases = releaseCount;
            }
            for (int i = 0; i < items.size(); i++) {
                PoolEntry entry = (PoolEntry) items.get(i);
                if (entry != null) {
                    synchronized (entry) {
                        if (!entry.isInUse()) {
                            if (owner != null) {
                                // While a reservation holder outranks this owner, free entries are
                                // not taken or ranked for it.
                                if (!isBlocked(owner)) {
                                    if (owner.acceptsItem(entry.getItem())) {
                                        found = true;
                                    } else {
                                        // Free entries the owner does not accept are ranked:
                                        // never-used beats used, then the earliest release wins.
                                        // For example, used entries released at 1000 and 500 ms
                                        // give the 500 ms one, but any never-used entry beats
                                        // both.
                                        if (bestAvailable == null) {
                                            bestAvailable = entry;
                                        } else {
                                            if (entry.isNeverUsed() && !bestAvailable.isNeverUsed()) {
                                                bestAvailable = entry;
                                            } else if (entry.isNeverUsed() == bestAvailable.isNeverUsed()) {
                                                if (entry.getLastReleasedMillis() < bestAvailable.getLastReleasedMillis()) {
                                                    bestAvailable = entry;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // With no owner, the first free entry is taken.
                                found = true;
                            }
                            if (found) {
                                if (owner != null) {
                                    entry.getItem().setOwner(owner);
                                }
                                entry.setInUse(true);
                                return entry.getItem();
                            }
                        } else {
                            // In parallel mode busy entries are only counted in waitCount, never
                            // waited on.
                            if (!settings.isOpenDocumentsInParallel()) {
                                if (owner != null && !isBlocked(owner)) {
                                    if (owner.acceptsItem(entry.getItem())) {
                                        long wait = settings.getWaitMillis();
                                        // a wait of zero means waiting indefinitely
                                        if (wait < 0) {
                                            wait = 0;
                                        } else {
                                            long delay = 1000L;
                                            Math.min(delay, wait);
                                        }
                                        try {
                                            long startTime = System.currentTimeMillis();
                                            // Waits in slices of up to one second until the entry
                                            // is released or the configured wait has passed. For
                                            // example, with 2500 ms the check fails after the
                                            // third slice, at about 3000 ms; a wait of 0 only ends
                                            // on release.
                                            while (entry.isInUse()
                                                    && (wait == 0 || System.currentTimeMillis() - startTime < wait)) {
                                                entry.wait(1000L);
                                            }
                                            if (!entry.isInUse()) {
                                                entry.setInUse(true);
                                                if (owner != null) {
                                                    entry.getItem().setOwner(owner);
                                                }
                                                return entry.getItem();
                                            } else {
                                                // On timeout the scan goes on to the next entry.
                                                waitCount++;
                                                if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                                                    jiLogManager.logText(poolName, "pool point 1");
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            Thread.currentThread().interrupt();
                                            return null;
                                        }
                                    } else {
                                        if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                                            jiLogManager.logText(poolName, "pool point 2");
                                        }
                                    }
                                } else {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                                        jiLogManager.logText(poolName, "pool point 3");
                                    }
                                }
                            } else {
                                waitCount++;
                                if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                                    jiLogManager.logText(poolName, "Opening doc in parallel");
                                }
                            }
                        }
                    }
                }
            }
            if (!found && bestAvailable != null) {
                synchronized (bestAvailable) {
                    // A never-used entry was never given to an owner, so it can be handed out
                    // without a reset.
                    if (bestAvailable.isNeverUsed()) {
                        bestAvailable.setInUse(true);
                        if (owner != null) {
                            bestAvailable.getItem().setOwner(owner);
                        }
                        return bestAvailable.getItem();
                    } else {
                        // pool is at its maximum size, so reuse this entry
                        if (itemCount >= settings.getMaxSize()) {
                            bestAvailable.setInUse(true);
                            bestAvailable.resetItem();
                            // refresh the item
                            bestAvailable.setInUse(true);
                            if (owner != null) {
                                bestAvailable.getItem().setOwner(owner);
                            }
                            return bestAvailable.getItem();
                        }
                    }
                }
            }
            // When this owner is blocked, the loop goes straight to another scan without waiting
            // or growing.
            if (!isBlocked(owner)) {
                synchronized (items) {
                    try {
                        if (itemCount >= settings.getMaxSize()) {
                            if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                                jiLogManager.logText(poolName, "pool is full, waiting for a free entry");
                            }
                            // Woken by release, which notifies one waiter on items; a release
                            // since the scan began means rescanning at once.
                            if (releaseCount == seenReleases) {
                                // release increments releaseCount and notifies under this same
                                // lock, so a release that happened since the snapshot skips the
                                // wait and the loop rescans at once.
                                items.wait();
                            }
                        } else {
                            if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                                jiLogManager.logText(poolName, "trying to create entry on demand");
                            }
                            @SuppressWarnings("unused")
                            Object test = null;
                            // addItem takes the items lock again re-entrantly. If creation fails,
                            // acquire stops and falls back to an overflow attempt.
                            int countBefore = itemCount;
                            addItem();
                            if (itemCount == countBefore) {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            }
        }
        if (!asOverflow) {
            return acquire(null, true, null);
        }
        return null;
    }

    /**
     * Not blocked when no reservation is held; otherwise the holder's hasPriorityOver decides.
     */
    private boolean isBlocked(PoolOwner owner) {
        synchronized (ownerLock) {
            if (ownerLock.owner != null)
                return ownerLock.owner.hasPriorityOver(owner);
            else
                return false;
        }
    }

    /**
     * The entry is freed only if it still holds this item and is in use, but waiters on both the
     * entry and the pool are woken in every case, even for an item the pool does not know.
     */
    @Override
    public void release(PoolItem item) {
        PoolEntry entry;
        synchronized (items) {
            entry = (PoolEntry) itemEntries.get(item);
        }
        if (entry != null) {
            synchronized (entry) {
                if (entry.getItem().equals(item) && entry.isInUse()) {
                    entry.setInUse(false);
                }
                entry.notifyAll();
            }
        }
        synchronized (items) {
            releaseCount++;
            items.notify();
        }
    }

    /**
     * Timer-driven expiry. scheduleOn and shutdown share this object's monitor and the stopped
     * flag, so a shutdown that runs before the starter thread schedules the task makes scheduleOn
     * cancel the timer instead of starting it.
     */
    private static class ExpiryTimerTask extends TimerTask implements Expirable {

        Runnable task = null;

        private Timer timer = null;

        private boolean stopped = false;

        public ExpiryTimerTask(Runnable task) {
            this.task = task;
        }

        private synchronized void scheduleOn(Timer timer, long period) {
            this.timer = timer;
            if (stopped) {
                timer.cancel();
            } else {
                timer.scheduleAtFixedRate(this, 0, period);
            }
        }

        @Override
        public void run() {
            if (task != null)
                task.run();
        }

        @Override
        public synchronized void shutdown() {
            stopped = true;
            cancel();
            if (timer != null) {
                timer.cancel();
            }
        }

    }

    /**
     * Dedicated expiry thread that runs the checker every 5 seconds, or sooner when notified.
     * Every pass runs while holding this thread's monitor.
     */
    private class ExpiryThread extends Thread implements Expirable {
        private boolean stopRequested = false;

        private ExpiryChecker checker;

        public ExpiryThread(ExpiryChecker checker) {
            setName("Pool expiry thread");
            this.checker = checker;
        }

        @Override
        public void run() {
            while (!isStopRequested()) {
                synchronized (this) {
                    try {
                        // sleep until awakened or timed out
                        wait(5000L);
                    } catch (InterruptedException e) {

                    }
                    if (checker != null) {
                        // A stop request forces one last pass that resets every idle used entry,
                        // whatever its age.
                        if (isStopRequested()) {
                            checker.requestExpiry();
                        }
                        checker.run();
                    }
                }
            }
        }

        private synchronized boolean isStopRequested() {
            return this.stopRequested;
        }

        /**
         * join blocks until the final forced pass has finished, so clear does not continue while
         * entries are still being reset.
         */
        @Override
        public void shutdown() {
            if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                jiLogManager.logText(poolName, "Finishing pool item expiry thread.");
            }
            synchronized (this) {
                stopRequested = true;
                notify();
            }
            try {
                join();
            } catch (InterruptedException e) {
                // ignore this
            }
            if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                jiLogManager.logText(poolName, "Pool item expiry thread finished.");
            }
        }

    }

    /**
     * Resets used, idle entries that are expired, or all of them once forced. Forcing stays on
     * once requested.
     */
    private class ExpiryChecker implements Runnable {
        boolean forced = false;

        public void requestExpiry() {
            forced = true;
        }

        @Override
        public void run() {
            try {
                for (int i = 0; i < items.size(); i++) {
                    boolean acquired = false;
                    PoolEntry entry = (PoolEntry) items.get(i);
                    synchronized (entry) {
                        if (!entry.isInUse()) {
                            if ((forced || entry.isExpired()) && !entry.isNeverUsed()) {
                                // mark the entry in use here; the item is reset outside the entry lock
                                entry.setInUse(true);
                                acquired = true;
                            }
                        }
                    }
                    if (acquired) {
                        entry.resetItem();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Monitor and slot for the owner that currently holds the pool's reservation.
     */
    private class OwnerHolder {
        private PoolOwner owner;
    }
}
