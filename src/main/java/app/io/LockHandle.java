package app.io;

/**
 * A LockHandle access a lock which can be acquired. The acquire method should
 * be used to secure the lock and the release method release the lock. 
 *  
 * Methods on the LockHandle can be used to query the state of the lock.
 * 
 * Determining that a lock is already acquired by another process is done using
 * isLocked.
 */
public interface LockHandle {

	/**
	 * Tries to acquire the lock.
	 * 
	 * @return true if lock obtained.
	 */
	public boolean acquire() throws Exception;

	/**
	 * Determines if the lock has already been acquired by another process.
	 * 
	 * @return true if the lock has already been acquired by another process.
	 */
	public boolean isLocked() throws Exception;

	/**
	 * Releases the acquired lock.
	 * 
	 * @return true if the lock is released.
	 */
	public boolean release();
}
