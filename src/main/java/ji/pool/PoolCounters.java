package ji.pool;

import java.util.concurrent.atomic.AtomicInteger;

/** Counters of acquired and released pool items. */
public abstract class PoolCounters
implements PooledMarker {

	/**
	 * ExpiringPool counts only non-null acquires and releases of known items.
	 */
	transient protected final AtomicInteger acquires = new AtomicInteger(0);
	transient protected final AtomicInteger releases = new AtomicInteger(0);

}
