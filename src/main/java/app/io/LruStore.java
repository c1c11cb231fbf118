/*
 * Keeps key-value entries with reference counts in a synchronized linked list, ordered from least
 * to most recently added or used. Lookups and acquires move the matching entry to the tail, and
 * pollUnpinned takes the first zero-count entry from the head, which gives least-recently-used
 * eviction of unreferenced entries. String keys are normalized on every path in so that stored and
 * queried keys match, and entry equality depends only on the key.
 */
package app.io;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ji.res.Messages;
import app.util.ViewerUtil;

/**
 * @param <K>
 * @param <V>
 */
public class LruStore<K, V> implements CountingStore<K, V>{
	
	/**
	 * Example: [a,b,c] becomes [b,c,a] after lookup(a), so pollUnpinned returns b if its count is
	 * zero.
	 */
	private LinkedList<LruStore<K, V>.StoreEntry> entries;
	
	protected final String cacheName;

	public LruStore(String name){
		entries = new LinkedList<StoreEntry>();
		cacheName=name;
	}
	
	/** add a value associated with key (non-null)
	  * and optionally start a counter with an initial value (1 )*/
	public final void add(K key, V value, boolean count){
		
		if(value == null){
			throw new NullPointerException(Messages.getMessage(353, cacheName));
		}
		
		if(key == null){
			throw new NullPointerException(Messages.getMessage(354, cacheName));
		}
		
		StoreEntry ce = new StoreEntry(key, value);
		// Duplicates are not checked: adding a key that is already present appends a second entry,
		// and lookups then find the older one first.
		if(count) ce.refCount++;
		synchronized (entries) {
			entries.add(ce);
		}
	}
	
	/**
	 * Normalizes the given key.
	 */
	private final K normalizeKey(K key) {
		if(key instanceof String) {
			return (K)ViewerUtil.normalize((String) key);
		} else {
			return key;
		}
	}

	public final void removeEntry(K key) {
		
		if(key == null){
			throw new NullPointerException(Messages.getMessage(354, cacheName));
		}
		
		// A probe entry without a value is enough because list removal compares entries by
		// normalized key only, and the first match is removed.
		StoreEntry to = new StoreEntry(key, null);
		
		synchronized (entries) {
			entries.remove(to);
		}
	}
	
	/**
	 * Look up the given entry key and mark it as most recently used.
	 */
	public final V lookup(K key){
		
		if(key == null){
			throw new NullPointerException(Messages.getMessage(354, cacheName));
		}
		
		key = normalizeKey(key);
		
		synchronized (entries) {
			for (StoreEntry ae : entries) {
				if (ae != null && ae.getKey().equals(key)) {
					// Re-appending marks the entry most recently used, and returning at once
					// avoids iterating further over the modified list.
					entries.remove(ae);
					entries.add(ae);
					return ae.getValue();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 
	 * @return the CacheEntry for the least recently added (or used)
	 *  value key with no reference, removed from the store
	 */
	public final LruStore.Entry<K,V> pollUnpinned(){
		synchronized (entries) {
			for (StoreEntry ae : entries) {
				if (ae != null) {
					// Entries with a positive count are pinned and skipped.
					if (ae.refCount == 0) {
						entries.remove(ae);
						return ae;
					}
				}
			}
		}
		
		return null;
	}
	
	@Override
	public final int getRefCount(K k) {
		if(k == null){
			throw new NullPointerException(Messages.getMessage(354, cacheName));
		}
		
		k = normalizeKey(k);
		
		synchronized (entries) {
			for (StoreEntry se : entries) {
				if (se != null) {
					if (se.getKey().equals(k)) {
						return se.refCount;
					}
				}
			}
		}
		// A missing key reads as zero references, the same as an unpinned entry.
		return 0;
	}
	
	@Override
	public final void acquire(K k, V v) {
		if(k == null){
			throw new NullPointerException(Messages.getMessage(354, cacheName));
		}
		

		K normalizedKey = normalizeKey(k);
		
		synchronized (entries) {
			for (StoreEntry se : entries) {
				if (se != null) {
					if (se.getKey().equals(normalizedKey)) {
						se.refCount++;
						entries.remove(se);
						entries.add(se);
						return;
					}
				}
			}
			
			// When no entry exists, one is added with count 1; add takes the same lock again,
			// which Java permits for the thread that holds it.
			add(k, v, true);
		}
	}
	
	@Override
	public final void release(K k, boolean forget) {
		if(k == null){
			throw new NullPointerException(Messages.getMessage(354, cacheName));
		}
		
		k = normalizeKey(k);
		
		synchronized (entries) {
			for (StoreEntry se : entries) {
				if (se != null) {
					if (se.getKey().equals(k)) {
						se.refCount--;
						entries.remove(se);
						// An entry whose count drops to zero or below leaves the store entirely
						// instead of waiting for eviction.
						if(se.refCount>0) entries.add(se);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Removes all entries.
	 * @return the entries "drained" by this operation. null on failure.
	 */
	public final List<LruStore.Entry<K,V>> drainAll(){
		try{
			List<LruStore.Entry<K,V>> les=null;
			synchronized (entries) {
				// The list is copied before it is cleared, inside the lock, so the caller gets a
				// snapshot in list order with the oldest entry first.
				les = new ArrayList<LruStore.Entry<K,V>>(entries);
				entries.clear();
			}
			return les;
		}catch(Exception x){
			return null;
		}
		
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder("jiCacheObject#"+hashCode());
		sb.append(": ");
		sb.append(entries);
		return sb.toString();
	}
	
	public class StoreEntry implements LruStore.Entry<K, V>{
		
		private final K key;
		
		private final V value;
		
		private int refCount=0;
		
		public StoreEntry(K k, V v){
			// Normalizing here keeps stored keys comparable with the normalized keys that lookup,
			// acquire, release and getRefCount search with.
			key = normalizeKey(k);
			value = v;
		}
		
		@Override
		public final boolean equals(Object o) {
			if (o != null && o instanceof LruStore.Entry) {
				return this.key.equals(((LruStore.Entry)o).getKey());
			}
			return false;
		}
		
		@Override
		public final int hashCode() {
			return key.hashCode();
		}
		
		@Override
		public K getKey(){
			return key;
		}
		
		@Override
		public V getValue(){
			return value;
		}
		
		@Override
		public String toString(){
			return key+"("+value.hashCode()+")";
		}
	}
}
