package app.io;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import valritor.logging.jiLogManager;

/**
 * Size-bounded cache kept in an LruStore. Subclasses supply how big a value is and how to delete
 * it. The size field holds the running total of entry sizes.
 */
public abstract class BaseCache<K, V> {
	
	protected LruStore<K, BaseCache.ValueEntry> entries;
	
	protected AtomicLong size = new AtomicLong();
	
	/**
	 * 10485760 = 10 * 1024 * 1024, in the units sizeOf reports.
	 */
	protected long maxSize = 10485760; // 10MB
	
	public BaseCache(String cacheName) {
		entries = new LruStore(cacheName);
	}
	
	public abstract boolean deleteValue(V value, String errorContext) throws IOException;
	
	public abstract Long sizeOf(V value, String errorContext) throws IOException;
	
	public final void setMaxSize(long size) {
		maxSize = size;
	}
	
	/**
	 * @return the associated value if it existed, otherwise null.
	 */
	public V get(K key, String errorContext) {
		
		
		ValueEntry entry = entries.lookup(key);
		
		if(entry == null){
			return null;
		}
		
		V v2 = entry.getValue();
		
		if(v2 != null){
			Long sz = null;
			try{sz = sizeOf(v2, errorContext);}catch(IOException x){}
			// A null size means the value is gone or unreadable. The entry is deleted, its last
			// known size is subtracted, and null is returned as for a miss.
			if(sz == null){
				try{
					deleteValue(v2, errorContext);
				}catch(Exception x){}
				Long sz2 = entry.computeSize(errorContext);
				if(sz2!=null){
					size.getAndAdd(-sz2);
				}
				entries.removeEntry(key);
				return null;
			}
		}else{
			return null;
		}
		
		return v2;
	}
	
	public final String getName(K key){
		ValueEntry ve=entries.lookup(key);
		if(ve!=null) return ve.getName();
		return null;
	}
	
	/**
	 * @param value The value to put into this cache
	 */
	public final void put(V value, K key, String name, String errorContext) {
		
		if(value == null){
			return;
		}
		
		ValueEntry ve=null;
		
		try{
			ve = new ValueEntry(value,name,errorContext);
			// The entry is added unpinned (count false), so evict may poll it. Evict then re-adds
			// the key passed as retaining.
			this.entries.add(key, ve, false);
			Long sz = ve.computeSize(errorContext);
			if(sz!=null){
				size.addAndGet(sz);
			}
			this.evict(key, errorContext, false);
		}catch(Exception x){
			jiLogManager.handleException(errorContext, x);
		}
	}
	
	/**
	 * Deletes unreferenced entries until the cache fits its maximum size,
	 * or until none are left when all is set. The retaining key is kept.
	 */
	private final void evict(K retaining, String errorContext, boolean all) {
		ValueEntry retained=null;
		// With all set, the loop ends only when pollUnpinned finds no unpinned entry.
		while(all || size.get()>maxSize){
			LruStore.Entry ce = entries.pollUnpinned();
			if(ce!=null){
				ValueEntry ve=(ValueEntry)ce.getValue();
				V v = ve.getValue();
				K k = (K)ce.getKey();
				// The retained entry was taken out by the poll. It is put back after the loop, at
				// the most recently used end.
				if(retaining != null && k.equals(retaining)){
					retained = ve;
				}else{
					Long sz2 = ve.computeSize(errorContext);
					try {
						deleteValue(v, errorContext);
					} catch (IOException e) {}
					if(sz2!=null){
						size.addAndGet(-sz2);
					}
				}
			}else{
				if(retained==null){
					size.set(0);
					break;
				}else{
					//...only the retained entry is left
					size.set(retained.computeSize(errorContext));
					break;
				}
			}
		}
		if(retained!=null){
			entries.add(retaining, retained, false);
		}
	}
	
	public final void evictAll(String errorContext){
		evict(null, errorContext, true);
	}
	
	public final void clear(String errorContext){
		evict(null, errorContext, true);
		List<LruStore.Entry<K, BaseCache.ValueEntry>> elements = entries.drainAll();
		for(LruStore.Entry<K, BaseCache.ValueEntry> ce:elements){
			V v = (V)ce.getValue().getValue();
			try {
				deleteValue(v, errorContext);
			} catch (IOException e) {}
		}
		size.set(0);
	}
	
	/**
	 * Removes the entry only if it is not referenced.
	 * 
	 * @return true if it's removed.
	 */
	public final synchronized boolean remove(K key, String errorContext) {
		
		// Only keys with a reference count of 0 are removed. A referenced key stays in place and
		// false is returned.
		if(!containsKey(key)) {
			ValueEntry entry = entries.lookup(key);
			
			if(entry != null) {
				Long sz = entry.computeSize(errorContext);
				try {
					deleteValue(entry.getValue(), errorContext);
				} catch (IOException e) {}
				
				if(sz!=null){
					size.addAndGet(-sz);
				}
				
				entries.removeEntry(key);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * @return true if the key is currently referenced in the store
	 */
	public final boolean containsKey(K key) {
		
		if(key == null) {
			return false;
		}
		
		
		// An entry added with count false is present but reports false here.
		return entries.getRefCount(key) > 0;
	}
	
	private final class ValueEntry{
		
		private V value;
		
		private String name;
		
		private Long size;
		
		public ValueEntry(V val, String nam, String errorContext){
			value = val;
			name = nam;
			try {
				size = sizeOf(value, errorContext);
			} catch (IOException e) {}
		}
		
		public V getValue() {
			return value;
		}
		
		public String getName() {
			return name;
		}
		
		/**
		 * @return the current size, or the size at creation when it is unknown or zero
		 */
		public long computeSize(String errorContext) {
			Long sz = null;
			try {
				sz = sizeOf(value, errorContext);
			} catch (IOException e) {
				jiLogManager.handleException(errorContext, e);
			}
			
			if(sz == null || sz == 0) {
				sz = size;
			}
			if(sz == null){
				sz=0L;
			}
			
			return sz;
		}
	}
}
