package app.io;

/**
 * 
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public interface CountingStore<K, V> {
	
	/**
	 * A key and its value held by the store.
	 * 
	 * @param <K>
	 * @param <V>
	 */
	public interface Entry<K, V> {
		
		K getKey();
		V getValue();
	}
	
	/**
	 * Outstanding acquire count for key. In LruStore an absent key gives 0.
	 */
	int getRefCount(K key)throws Exception;
	
	/**
	 * Pins k, adding it with v when absent.
	 */
	void acquire(K k, V v)throws Exception;
	
	void release(K k, boolean forget)throws Exception;
}
