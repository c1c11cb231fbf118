/*
 * Hands out pooled items grouped into buckets keyed by a PoolOwner criteria, each bucket being a
 * list of ItemLock entries guarded by its own read-write lock, while entriesByItem maps each
 * registered item to its entry for release and for the size cap. Acquiring prefers the caller's
 * own bucket, then borrows from the null-criteria bucket or others by moving the entry across,
 * then creates an item below the maximum, then waits and retries. Waiters sleep on this object's
 * monitor and are woken by release and eviction. Reserving a criteria swaps its bucket for a
 * shared sentinel while draining it, and a shared scheduled executor drains non-null buckets
 * periodically.
 */
package ji.pool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.util.ParseError;

import valritor.logging.jiLogManager;

/**
 * Acquire and release counts live in the atomic counters inherited from PoolCounters and grow only
 * on a returned item or a known release.
 */
public class ExpiringPool
		extends PoolCounters
		implements ResourcePool, PooledMarker {

	/**
	 * Supplies the item factory and every limit read here: initial and maximum size, batch size,
	 * expiry, wait, idle and check-interval milliseconds.
	 */
	private final PoolSettings config;

	// The PoolOwner object for when the caller doesn't get to choose any service
	static final PoolOwner nullCriteria = new PoolOwner() {
		// Stands for "no criteria": prefill puts items in its bucket, drained entries are moved
		// into it, and a null criteria passed to acquire or moveEntry is replaced by it.
		@Override
		public boolean acceptsItem(PoolItem entry) {
			// It will never actually have a PoolItem in it
			return false;
		}
		@Override
		public boolean hasPriorityOver(PoolOwner criteria) {
			return criteria == this;
		}
		@Override
		public boolean equals(Object obj) {
			return this == obj;
		}
		@Override
		public int hashCode() {
			return 0;
		}
		@Override
		public String getName() {
			return null;
		}
	};

	// Placed in the map while a criteria is being expired
	private final Bucket emptyBucket = new Bucket(true);
	// Entries partitioned by criteria.
	private final ConcurrentMap<PoolOwner, Bucket> buckets = new ConcurrentHashMap<PoolOwner, Bucket>(100);

	// Every created item mapped to its pool entry
	private final ConcurrentMap<PoolItem, ItemLock> entriesByItem = new ConcurrentHashMap<PoolItem, ItemLock>(100);

	/**
	 * Tags every log line and is handed to each new ItemLock.
	 */
	private final String name;

	/**
	 * Daemon threads, so a pending expiry run does not keep the JVM from exiting.
	 */
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runable) {
			Thread newThread = Executors.defaultThreadFactory().newThread(runable);
			newThread.setDaemon(true);
			newThread.setName("jiPoolJava5Impl-Expiry" + newThread.getName());
			return newThread;
		}
	};

	/**
	 * One executor shared by all pool instances, reached through getExpiryExecutor and stopped by
	 * shutdownExpiry.
	 */
	private static ScheduledThreadPoolExecutor expiryExecutor;

	/**
	 * Builds the shared executor lazily and rebuilds it once shut down, so pools made after
	 * shutdownExpiry still get an expiry task; idle threads end after 33 seconds.
	 */
	private static synchronized ScheduledThreadPoolExecutor getExpiryExecutor() {
		if (expiryExecutor == null || expiryExecutor.isShutdown()) {
			expiryExecutor = new ScheduledThreadPoolExecutor(0, threadFactory);
			expiryExecutor.setKeepAliveTime(33, TimeUnit.SECONDS);
			expiryExecutor.allowCoreThreadTimeOut(true);
		}
		return expiryExecutor;
	}
	/**
	 * Kept so clear can cancel this pool's periodic run without touching other pools' tasks.
	 */
	private final ScheduledFuture<?> expiryTask;

	/**
	 * Items are prefilled before expiry is scheduled; the first run comes 60 seconds later, then
	 * 30 seconds after each run ends.
	 */
	public ExpiringPool(String name, PoolSettings config) {
		this.config = config;
		this.name = name;
		prefill();

		ExpiryTask expiry = new ExpiryTask();
		expiryTask = getExpiryExecutor()
				.scheduleWithFixedDelay(expiry, 60, 30, TimeUnit.SECONDS);
	}

	/**
	 * Example: initial size 10 and maximum 4 creates 4 items; the loop stops at the first null
	 * from createEntry, so a failing factory leaves fewer.
	 */
	private void prefill() {
		// we create them with the null criteria
		final int initialSize = Math.min(config.getInitialSize(), config.getMaxSize());
		for (int i = 0; i < initialSize; i++) {
			if (createEntry(nullCriteria) == null) {
				break;
			}
		}
	}

	/**
	 * The bucket add precedes registration, so a rejected add leaves nothing in entriesByItem; any
	 * exception, including one from the factory, yields null.
	 */
	private ItemLock createEntry(PoolOwner criteria) {
		// Create an item with the specified criteria.
		// Add it to itemToEntryMap and the criteria list.
		// Return null if there's a failure.
		try {
			final PoolItem item = config.createItem();
			if (item != null) {
				final ItemLock entry = new ItemLock(item,
						config.getExpiryMillis(), name, criteria);
				// The item is registered only once it is in its bucket. If criteria is being
				// expired, getBucket returns the sentinel, whose immutable list rejects the add;
				// the catch below turns that into null.
				Bucket bucket = getBucket(criteria);
				// If the write lock is not obtained within lockTimeout, the created item is left
				// unregistered and null is returned.
				if (tryLock(bucket, LockMode.WRITE)) {
					try {
						bucket.entries.add(entry);
						entriesByItem.put(item, entry);
					} finally {
						unlock(bucket, LockMode.WRITE);
					}
				} else {
					if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
						jiLogManager.logText(name, "Couldn't add pool item to list");
					}
					return null;
				}
				return entry;
			} else {
				if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
					jiLogManager.logText(name, "Couldn't create pool item: factory returned null.");
				}
				return null;
			}
		} catch (Exception e) {
			jiLogManager.logText(name, "Couldn't create pool item");
			return null;
		}
	}

	/**
	 * Outcome of one takeFromBucket scan: LIST_EMPTY ends a waiting phase, PAGE_COUNT_RUNNING
	 * shrinks the batch size to 1, the others lead to waiting and retrying.
	 */
	private enum Status {
		LIST_EMPTY,
		SUCCESS,
		ALL_ITEMS_IN_USE,
		FAILED_TO_LOCK,
		FAILED_TO_SWAP,
		PAGE_COUNT_RUNNING
	}

	/**
	 * Entry is set only alongside SUCCESS.
	 */
	private static class Result {
		Status status;
		ItemLock entry;
	}

	/**
	 * Scans under the read lock for an entry this criteria can lock. Items matching
	 * pageCountRequested are skipped and flagged as running. A locked entry is moved from its
	 * previous owner's bucket into the criteria's bucket; if the move fails the lock is undone and
	 * FAILED_TO_SWAP returned.
	 */
	private Result takeFromBucket(Bucket bucket, PoolOwner criteria,
			Integer pageCount, int pageCountRequested) {

		boolean hasEntries = true;
		boolean pageCountRunning = false;

		if (tryLock(bucket, LockMode.READ)) {
			boolean unlocked = false;
			try {
				if (bucket.entries.isEmpty()) {
					Result result = new Result();
					result.status = Status.LIST_EMPTY;
					return result;
				}

				final Iterator<ItemLock> iter = bucket.entries.iterator();
				for (; iter.hasNext();) {
					final ItemLock entry = iter.next();
					// Example: pageCount 3 looks only at items whose usage limit is 3; null, 0 or
					// a negative value passes every item.
					if (pageCount == null || pageCount <= 0
							|| entry.getItem().getUsageLimit() == pageCount.intValue()) {
						// Cleared once any entry passes the filter, so LIST_EMPTY also covers a
						// non-empty bucket with no item of the wanted usage limit.
						hasEntries = false;

						boolean swapCriteria;
						if (entry.getItem().matchesVersion(pageCountRequested)) {
							swapCriteria = false;
							pageCountRunning = true;
						} else {
							swapCriteria = entry.tryLock(criteria);
							if (!swapCriteria) {
								pageCountRunning = entry.getItem().matchesVersion(Integer.MAX_VALUE);
							}
						}
						final PoolOwner oldCriteria = entry.getPreviousOwner();
						if (swapCriteria) {
							// The read lock must go first: moveEntry may need the write lock on
							// this same bucket, and a ReentrantReadWriteLock cannot upgrade a held
							// read lock, so that tryLock would only time out. The flag keeps
							// finally from unlocking twice.
							unlock(bucket, LockMode.READ);
							unlocked = true;
							final ItemLock entry2;
							if (moveEntry(entry, oldCriteria, criteria)) {
								entry2 = entry;
							} else {
								entry.unlock(true);
								entry2 = null;
								if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
									jiLogManager.logText(name, "Failed to swap criteria lists.");
								}
							}

							Result result = new Result();
							result.entry = entry2;
							if (entry2 == null) {
								result.status = Status.FAILED_TO_SWAP;
							} else {
								result.status = Status.SUCCESS;
							}
							return result;
						}
					}
				}
			} finally {
				if (!unlocked) {
					unlock(bucket, LockMode.READ);
				}
			}

			// Reached after a full scan without a swap; ALL_ITEMS_IN_USE means every passing entry
			// was busy.
			Result result = new Result();
			if (hasEntries) {
				result.status = Status.LIST_EMPTY;
			} else if (pageCountRunning) {
				result.status = Status.PAGE_COUNT_RUNNING;
			} else {
				result.status = Status.ALL_ITEMS_IN_USE;
			}
			return result;
		}

		if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
			jiLogManager.logText(name, "Failed to get ListLock for reading.");
		}
		Result result = new Result();
		result.status = Status.FAILED_TO_LOCK;
		return result;
	}

	/**
	 * Takes the old bucket's write lock, then the new one's; both are timed tryLocks, so two moves
	 * locking the same pair in opposite order return false instead of hanging. A sentinel on
	 * either side refuses the move, so no entry enters or leaves a criteria being expired.
	 */
	private boolean moveEntry(ItemLock entry, PoolOwner oldCriteria, PoolOwner newCriteria) {
		if (oldCriteria == null) oldCriteria = nullCriteria;
		if (newCriteria == null) newCriteria = nullCriteria;

		Bucket newBucket = getBucket(newCriteria);

		// If the lists are the same just leave it in the same place
		if (oldCriteria == newCriteria || oldCriteria.equals(newCriteria)) {
			if (newBucket == emptyBucket) {
				return false;
			} else {
				return true; // nothing to do
			}
		}
		Bucket oldBucket = getBucket(oldCriteria);
		// Either criteria is being expired
		if (oldBucket == emptyBucket || newBucket == emptyBucket) {
			return false;
		}

		if (!tryLock(oldBucket, LockMode.WRITE)) {
			return false;
		}
		try {
			if (tryLock(newBucket, LockMode.WRITE)) {
				try {
					// Example: with batch size 5, a criteria bucket already holding 5 entries
					// refuses a sixth; the null-criteria bucket has no cap.
					if (newBucket.entries.size() >= config.getBatchSize()
							&& newCriteria != nullCriteria) {
						return false;
					}

					oldBucket.entries.remove(entry);
					// The two-argument remove drops the mapping only if it still points at this
					// bucket, leaving a sentinel or newer bucket alone.
					if (oldBucket.entries.isEmpty()) {
						buckets.remove(oldCriteria, oldBucket);
					}

					newBucket.entries.add(entry);

					return true;
				} finally {
					unlock(newBucket, LockMode.WRITE);
				}
			} else {
				return false;
			}
		} finally {
			unlock(oldBucket, LockMode.WRITE);
		}
	}

	/**
	 * A null pageCount requests a count of 1 while still passing null on, so the first scan does
	 * not filter by usage limit.
	 */
	@Override
	public PoolItem acquire(PoolOwner criteria,
			boolean errorOnUnavailableRequiredCriteria, Integer pageCount) {
		int pageCountRequested = (pageCount == null ? 1 : pageCount.intValue());
		PoolItem result = acquireInternal(criteria, pageCount,
				pageCountRequested, 1);
		if (result != null) {
			super.acquires.incrementAndGet();
		}
		return result;
	}
	/**
	 * Phases are timed from this call's start. Example with check interval 200, idle 1000 and wait
	 * 5000 ms: until 200 ms the caller's bucket is retried with usage-limit filtering, until 1000
	 * ms with any limit, then entries are also borrowed while the bucket holds fewer than
	 * batchSize, and the loop stops at 5000 ms. A zero check interval or idle time keeps the
	 * caller in that phase while its bucket is non-empty.
	 */
	private PoolItem acquireInternal(PoolOwner criteria, Integer pageCount,
			int pageCountRequested, int retriesDueToEntriesListBeingEmpty) {
		long startTime = System.currentTimeMillis();

		if (criteria == null) {
			criteria = nullCriteria;
		}
		Bucket bucket = getBucket(criteria);
		// While the criteria is being expired its map value is the sentinel; the caller waits
		// until expireCriteria swaps it out and notifies.
		while (bucket == emptyBucket) {
			awaitCriteria();
			bucket = getBucket(criteria);
			if (bucket == emptyBucket) {
				if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
					jiLogManager.logText(name, "Still awaiting expiring criteria.");
				}
			}
		}

		int batchSize = config.getBatchSize();
		long waitMillis = config.getWaitMillis();
		long timeoutTime = startTime + waitMillis;
		long idleMillis = config.getIdleMillis();
		long timeToKeepTryingMillis = startTime + idleMillis;
		long checkIntervalMillis = config.getCheckIntervalMillis();
		long timeAtWhichToGrabTheNextBatchIfBatchSizeIsNotReached = startTime + checkIntervalMillis;

		boolean listOfEntriesWithMatchingCriteriaIsEmpty = false;

		Result result;

		while (!listOfEntriesWithMatchingCriteriaIsEmpty) {
			// Always try to get entries that match the requested criteria
			result = takeFromBucket(bucket, criteria, pageCount, pageCountRequested);
			if (result.status == Status.SUCCESS) {
				if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
					jiLogManager.logText(name, "Pool: Re-using item from correct criteria and page " + pageCount);
				}
				return result.entry.getItem();
			}
			if (result.status == Status.LIST_EMPTY) {
				listOfEntriesWithMatchingCriteriaIsEmpty = true;
			} else {
				if (result.status == Status.PAGE_COUNT_RUNNING) {
					// Example: batch size 4 drops to 1, so later borrowing and creation happen
					// only while the caller's bucket is empty.
					batchSize = 1;
				}
				listOfEntriesWithMatchingCriteriaIsEmpty = false;

				// keep trying for free entries with the requested criteria
				if (checkIntervalMillis == 0
						|| System.currentTimeMillis() < timeAtWhichToGrabTheNextBatchIfBatchSizeIsNotReached) {
					awaitSwap();
					continue;
				}
			}

			// keep trying for free entries with the requested criteria
			result = takeFromBucket(bucket, criteria, null, pageCountRequested);
			if (result.status == Status.SUCCESS) {
				if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
					jiLogManager.logText(name, "Pool: Re-using item from correct criteria.");
				}
				return result.entry.getItem();
			}
			if (result.status == Status.LIST_EMPTY) {
				listOfEntriesWithMatchingCriteriaIsEmpty = true;
			} else {
				if (result.status == Status.PAGE_COUNT_RUNNING) {
					batchSize = 1;
				}
				listOfEntriesWithMatchingCriteriaIsEmpty = false;

				// keep trying for free entries with the requested criteria
				if (idleMillis == 0
						|| System.currentTimeMillis() < timeToKeepTryingMillis) {
					awaitReturn();
					continue;
				}
			}

			// get entries with the null criteria or any other criteria, just be quick :-)
			Integer size = null;
			// Size stays null if the read lock times out, which skips borrowing and, after the
			// loop, creation.
			if (tryLock(bucket, LockMode.READ)) {
				try {
					size = bucket.entries.size();
				} finally {
					unlock(bucket, LockMode.READ);
				}
			}

			if (size == null || size.intValue() >= batchSize) {
				if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
					jiLogManager.logText(name, "Pool: Not getting item because size="
							+ (size == null ? "null" : size));
				}
			} else {
				// A success moves the entry from the null-criteria bucket into the caller's
				// bucket.
				result = takeFromBucket(getBucket(nullCriteria), criteria, null,
						pageCountRequested);
				if (result.status == Status.SUCCESS) {
					if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
						jiLogManager.logText(name, "Pool: Re-using item from NULL criteria.");
					}
					return result.entry.getItem();
				}
				if (result.status == Status.ALL_ITEMS_IN_USE) {
					// This also occurs if the items are locked at the time we look
					// at them.
					listOfEntriesWithMatchingCriteriaIsEmpty = false;
				}

				// see if there's one available for any other criteria
				for (Bucket bucket2 : buckets.values()) {
					// Scans every mapped bucket, including the caller's, the null-criteria one and
					// any sentinel, which reports LIST_EMPTY.
					result = takeFromBucket(bucket2, criteria, null,
							pageCountRequested);
					if (result.status == Status.SUCCESS) {
						if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
							jiLogManager.logText(name, "Pool: Re-using item from different criteria.");
						}
						return result.entry.getItem();
					}
					if (result.status != Status.LIST_EMPTY) {
						listOfEntriesWithMatchingCriteriaIsEmpty = false;
					}
				}
			}

			// Give up once the wait time has passed; zero means wait indefinitely.
			if (waitMillis != 0
					&& System.currentTimeMillis() >= timeoutTime) {
				break;
			}

			if (!listOfEntriesWithMatchingCriteriaIsEmpty) {
				awaitRetry();
			}
		}

		Integer size = null;
		if (tryLock(bucket, LockMode.READ)) {
			try {
				size = bucket.entries.size();
			} finally {
				unlock(bucket, LockMode.READ);
			}
		}

		// Creation needs the bucket below batchSize and the pool below its maximum.
		if (size != null && size.intValue() < batchSize
				&& entriesByItem.size() < config.getMaxSize()) {
			final ItemLock entry;
			// The size is checked again while creations are serialized, so the maximum holds.
			synchronized (entriesByItem) {
				entry = entriesByItem.size() < config.getMaxSize() ? createEntry(criteria) : null;
			}
			if (entry != null) {
				// If another thread locked the fresh entry first, acquire restarts with the retry
				// count raised.
				if (entry.lock(criteria)) {
					if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
						jiLogManager.logText(name, "Pool: Created an item.");
					}
					return entry.getItem();
				} else {
					if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
						jiLogManager.logText(name, "Pool: Could not lock the new jiPoolEntry, retrying.");
					}
					if (retriesDueToEntriesListBeingEmpty >= 50) {
						throw new ParseError("Pool: Could not lock the new jiPoolEntry. Too many retries.");
					}
					return acquireInternal(criteria, pageCount,
							pageCountRequested,
							retriesDueToEntriesListBeingEmpty + 1);
				}
			} else {
				if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
					jiLogManager.logText(name, "Pool: Tried to create an item but failed.");
				}
			}
		}

		// True when the caller's bucket is at batch size; then only that bucket is retried, with
		// awaitLock between tries, until it reports LIST_EMPTY.
		boolean givingUpWaitingForBatchThatMatchesCriteria = size != null && size.intValue() >= batchSize;
		boolean entryListsAreEmpty;
		// Repeats, with no deadline, until a pass sees only LIST_EMPTY results.
		do {
			entryListsAreEmpty = true;
			result = takeFromBucket(bucket, criteria, null, pageCountRequested);
			if (result.status == Status.SUCCESS) {
				if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
					jiLogManager.logText(name,
							"Pool: Waited for an item to become free and then used it from the correct criteria.");
				}
				return result.entry.getItem();
			}
			if (result.status != Status.LIST_EMPTY) {
				entryListsAreEmpty = false;
			}
			if (!givingUpWaitingForBatchThatMatchesCriteria || result.status == Status.LIST_EMPTY) {
				for (Bucket bucket2 : buckets.values()) {
					result = takeFromBucket(bucket2, criteria, null, pageCountRequested);
					if (result.status == Status.SUCCESS) {
						if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER)) {
							jiLogManager.logText(name,
									"Pool: Waited for an item to become free and then used it from a different criteria.");
						}
						return result.entry.getItem();
					}
					if (result.status != Status.LIST_EMPTY) {
						entryListsAreEmpty = false;
					}
				}

				awaitFreeEntry();
			} else {
				awaitLock();
			}
		} while (!entryListsAreEmpty);

		// We have waited for a free item, and the lists were empty,
		// without a new item having been created.
		if (retriesDueToEntriesListBeingEmpty >= 50) {
			// The count starts at 1 in acquire, so the call carrying 50 throws here instead of
			// recursing.
			throw new ParseError("Pool: After not being allowed to create a new pool item, the pool was found to be empty. Too many retries.");
		}

		// Try again with the retry count incremented
		return acquireInternal(criteria, pageCount, pageCountRequested, retriesDueToEntriesListBeingEmpty + 1);
	}

	/**
	 * The await helpers differ only in name; each waits briefly on this monitor.
	 */
	private void awaitFreeEntry() {
		waitBriefly();
	}
	private void awaitRetry() {
		waitBriefly();
	}
	private void awaitReturn() {
		waitBriefly();
	}
	private void awaitLock() {
		waitBriefly();
	}
	private void awaitSwap() {
		waitBriefly();
	}
	/**
	 * Example: idle 50 ms waits 50 ms, idle 5000 waits 100, idle 0 waits 100 rather than calling
	 * wait(0), which would block until notified. release and drainBucket end the wait early with
	 * notifyAll.
	 */
	private void waitBriefly() {
		try {
			long maxWait = Math.min(100, lockTimeout());
			if (maxWait == 0) {
				maxWait = 100;
			}
			synchronized (this) {
				wait(maxWait);
			}
		} catch (InterruptedException e) {
		}
	}

	private void unlock(Bucket bucket, final LockMode lock) {
		lock.lockOf(bucket.lock).unlock();
	}
	/**
	 * An interrupt counts as failure; with a zero timeout the lock is taken only if free at once.
	 */
	private boolean tryLock(Bucket bucket, LockMode lock) {
		final Lock lck = lock.lockOf(bucket.lock);
		try {
			return lck.tryLock(lockTimeout(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}
	/**
	 * Example: idle 300 gives 300 ms, idle 5000 gives 1000.
	 */
	private long lockTimeout() {
		return Math.min(1000, config.getIdleMillis());
	}

	private void awaitCriteria() {
		synchronized (emptyBucket) {
			try {
				// With an idle time of 0 this waits 100 ms, because wait(0) would never time out.
				emptyBucket.wait(lockTimeout() == 0 ? 100 : lockTimeout());
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * A fresh Bucket is kept only if no mapping exists, so concurrent callers share one bucket per
	 * criteria. Any criteria looked up gains a mapping, and one under expiry yields the sentinel.
	 */
	private Bucket getBucket(PoolOwner criteria) {
		Bucket bucket = new Bucket();
		Bucket bucketWas = buckets.putIfAbsent(criteria, bucket);
		if (bucketWas != null) {
			// another thread added one first
			bucket = bucketWas;
		}
		return bucket;
	}

	@Override
	public void release(PoolItem item) {
		// Unknown items are logged and reported without touching the counters.
		ItemLock entry = entriesByItem.get(item);
		if (entry == null) {
			jiLogManager.logText(name,
					"Error returning item to pool. Not in itemToEntryMap.");
			jiLogManager.handleException(name,
					new Exception("Error returning item to pool. Not in itemToEntryMap."));
		} else {
			entry.unlock(false);
			super.releases.incrementAndGet();
			// wake callers waiting for a free entry
			synchronized (this) {
				notifyAll();
			}
		}
	}

	/**
	 * shutdownNow stops every pool's expiry task. When waiting, it blocks until termination
	 * despite interrupts; otherwise the shut-down executor stays in the field until
	 * getExpiryExecutor replaces it.
	 */
	public static void shutdownExpiry(boolean waitForTermination) {
		if (expiryExecutor == null) {
			return;
		}
		// Setting it to null will cause a new executor to be created when another
		// pool is created.
		final ScheduledThreadPoolExecutor ex = expiryExecutor;
		if (waitForTermination) {
			expiryExecutor = null;
		}
		ex.shutdownNow();
		while (waitForTermination) {
			try {
				waitForTermination = !ex.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * Items leave entriesByItem only when evicted from the null-criteria bucket, and other
	 * buckets' entries are moved into it first; if it is reserved before them, the moved entries
	 * remain, hence the second pass. cancel(false) does not interrupt a running task, and purge
	 * drops it from the shared queue.
	 */
	@Override
	public void clear() {
		// first reserve all of the items for the criteria lists that
		// we know about and then empty them
		for (PoolOwner key : buckets.keySet()) {
			reserve(key);
		}
		// then try again if any items are left
		if (!entriesByItem.isEmpty()) {
			for (PoolOwner key : buckets.keySet()) {
				reserve(key);
			}
		}
		if (!entriesByItem.isEmpty()) {
			// This should not happen
			jiLogManager.logTraceText(name,
					"The global (non-criteria based) map of Pool Entries is not empty when it should be.");
		}

		expiryTask.cancel(false);
		getExpiryExecutor().purge();
	}

	@Override
	public void reserve(PoolOwner criteria) {
		// expire the criteria if it exists
		expireCriteria(criteria, true);
	}

	/** Signal that the specified criteria should be removed from the pool when
	 * in use and not needed at all if free */
	private void expireCriteria(PoolOwner criteria, boolean waitForExpiryToComplete) {

		// The sentinel is put in only if the criteria has a bucket; meanwhile acquirers wait and
		// createEntry and moveEntry refuse it.
		Bucket checkReplace = buckets.replace(criteria, emptyBucket);

		boolean listIsEmpty;
		if (checkReplace == null) {
			listIsEmpty = true;
		} else {
			// A quick pass first; a waiting pass follows only if entries remain and waiting was
			// asked for. In-use entries are not evicted here.
			listIsEmpty = drainBucket(criteria, checkReplace, false, false);
			if (!listIsEmpty && waitForExpiryToComplete) {
				listIsEmpty = drainBucket(criteria, checkReplace, true, false);
			}
		}

		// Both calls act only while the sentinel is still mapped: an emptied criteria is removed,
		// otherwise its bucket returns with the entries that could not move.
		if (listIsEmpty) {
			buckets.remove(criteria, emptyBucket);
		} else {
			buckets.replace(criteria, emptyBucket, checkReplace);
		}

		// wake threads waiting for this criteria to finish expiring
		synchronized (emptyBucket) {
			emptyBucket.notifyAll();
		}
	}

	/**
	 * Evicted entries leave this bucket only when they can be moved into the null-criteria bucket;
	 * those evicted from the null-criteria bucket itself, whatever criteria they were last used
	 * for, leave the pool. The write lock is held throughout, including the waits below.
	 */
	private boolean drainBucket(PoolOwner criteria, Bucket bucket, boolean wait,
			boolean evictWhereInUse) {
		// Also false when the write lock is not obtained.
		boolean result = false;
		if (tryLock(bucket, LockMode.WRITE)) {
			try {

				final Iterator<ItemLock> iter = bucket.entries.iterator();
				for (; iter.hasNext();) {
					final ItemLock entry = iter.next();

					// Example: each entry gets its own 600000 ms deadline, ten minutes from its
					// turn.
					final long timeAtWhichToStopWaitingForTheMatchingCriteriaToFree = System
							.currentTimeMillis() + 600000L;

					boolean waitForLockedItemToBeUnlockedAfterCriteriaChange = true;
					do {
						// ExpiryTask passes evictWhereInUse true, expireCriteria false.
						if (entry.tryEvict(criteria == nullCriteria ? null : criteria, evictWhereInUse)) {
							if (criteria != nullCriteria) {
								Bucket nullBucket = getBucket(nullCriteria);
								// If the null-criteria bucket is being expired or its lock times
								// out, the evicted entry stays here and the drain reports not
								// empty.
								if (nullBucket != emptyBucket
										&& tryLock(nullBucket, LockMode.WRITE)) {
									try {
										nullBucket.entries.add(entry);
										iter.remove();
									} finally {
										unlock(nullBucket, LockMode.WRITE);
									}
								}
							} else {
								// The only place an item leaves the pool entirely.
								iter.remove();
								entriesByItem.remove(entry.getItem());
							}

							synchronized (this) {
								// callers stuck in a wait() should
								// know that they might need to retry.
								notifyAll();
							}

							waitForLockedItemToBeUnlockedAfterCriteriaChange = false;
						} else if (wait) {
							// Waiting continues only while this criteria still owns the entry and
							// its deadline has not passed; otherwise the entry is left in place.
							waitForLockedItemToBeUnlockedAfterCriteriaChange =
									entry.getOwner().equals(criteria)
									&& System.currentTimeMillis() < timeAtWhichToStopWaitingForTheMatchingCriteriaToFree;
							if (waitForLockedItemToBeUnlockedAfterCriteriaChange) {
								try {
									synchronized (this) {
										// This will wake as soon as a pool entry is
										// unlocked, or after 20msecs.
										wait(20);
									}
								} catch (InterruptedException e) {
								}
							} else if (jiLogManager.isTrace(jiLogManager.TRACE_CACHE)) {
								jiLogManager.logText(name, "Unexpected change of criteria in locked list or timeout waiting to expire.");
							}
						} else {
							waitForLockedItemToBeUnlockedAfterCriteriaChange = false;
						}
					} while (waitForLockedItemToBeUnlockedAfterCriteriaChange);
				}

				result = bucket.entries.isEmpty();
			} finally {
				unlock(bucket, LockMode.WRITE);
			}
		}
		return result;
	}

	/**
	 * The write lock is taken here and again in drainBucket, which works because it is reentrant.
	 * The null-criteria bucket is skipped, and exceptions are caught because a periodic task that
	 * throws is not run again.
	 */
	public class ExpiryTask implements Runnable {
		@Override
		public void run() {
			try {
				for (Iterator<Map.Entry<PoolOwner, Bucket>> iter = buckets.entrySet()
						.iterator(); iter.hasNext();) {
					final Map.Entry<PoolOwner, Bucket> entry = iter.next();
					if (entry.getKey() == nullCriteria) {
						continue;
					}

					if (!tryLock(entry.getValue(), LockMode.WRITE)) {
						if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
							jiLogManager.logText(name, "Cannot lock pool whilst trying to expire items.");
						}
						continue;
					}
					try {
						if (drainBucket(entry.getKey(), entry.getValue(), false, true)) {
							// Deletes the mapping, so the next getBucket for that criteria builds
							// a new bucket.
							iter.remove();
						}
					} finally {
						unlock(entry.getValue(), LockMode.WRITE);
					}
				}
			} catch (Throwable e) {
				jiLogManager.handleException(name, e);
			}
		}
	}

	/**
	 * entries is guarded by lock; the sentinel's immutable empty list makes adds throw, which
	 * createEntry relies on.
	 */
	static class Bucket {
		public final List<ItemLock> entries;
		public final ReadWriteLock lock = new ReentrantReadWriteLock();
		private Bucket() {
			entries = new ArrayList<ItemLock>();
		}
		private Bucket(boolean isSentinel) {
			entries = Collections.emptyList();
		}
	}

	public enum LockMode {
		READ,
		WRITE;

		Lock lockOf(ReadWriteLock lock) {
			if (this == READ) {
				return lock.readLock();
			}
			return lock.writeLock();
		}
	}
}
