/*
 * Static entry points that turn a directory, and optionally a file name, into a ".lock" path, then
 * either acquire a LockHandle on it or ask whether someone else holds it. Each call builds a new
 * LockFileHandle, so a caller must keep the handle it gets back and call release on it later.
 */
package app.io;

import java.io.File;

import valritor.logging.jiLogManager;

/**
 * Creates and checks lock files.
 */
public class LockFiles {

	/**
	 * Return a lock to access the requested file.
	 * 
	 * @param lockfile	the file to locked
	 * @param logTag	tag for log messages
	 * 
	 * @return lock, or null if it cannot be obtained.
	 */
	private static LockHandle acquireLock(String lockfile, String logTag)
		throws Exception {
		try {
			// A false from acquire, which covers both a lock held elsewhere and a failure inside
			// acquire, makes the result null.
			LockHandle lock = null;
			lock = createLock(lockfile, logTag);
			if (lock == null) {
				throw new Exception("Unable to obtain lock object");
			}
			if (!lock.acquire()) {
				lock = null;
			}
			return lock;
		} catch (Exception e) {
			throw e;
		}
	}

	private static LockHandle createLock(String lockfile, String logTag) { 
		// There is only one locking scheme; the version string is only logged.
		final String v;
		v = "1.4";
		logLock(logTag, "Using " + v + " locking");
		return new LockFileHandle(lockfile, logTag);
	} 
	
	private static void logLock(final String logTag, final String msg) {
		if (jiLogManager.isTrace(jiLogManager.TRACE)) {
			jiLogManager.logText(logTag, msg);
		}
	}
	
	public static boolean isLockedAt(final String dir, final String fileName,
		final String logTag) throws Exception {
		
		// Uses the same path as lockAt, so it sees locks taken that way, not the directory-wide
		// file used by lockFor.
		String lockfile = lockFilePathNamed(dir, fileName);
		return checkLocked(lockfile, logTag);
	}
	
	public static LockHandle lockFor(final String dir, final String logTag)
		throws Exception {
			
		String lockfile = lockFilePath(dir);
		return acquireLock(lockfile, logTag);
	}

	public static LockHandle lockAt(final String dir, final String fileName, final String logTag) 
		throws Exception {
		String lockfile = lockFilePathNamed(dir, fileName);
		return acquireLock(lockfile, logTag);
	}

	private static final String lockFilePath(final String path) {
		// E.g. "/data" gives "/data/.lock" where the separator is "/".
		return path + File.separator + ".lock";
	}

	private static final String lockFilePathNamed(final String path, final String fileName) {
		// E.g. "/data" and "cache" give "/data/cache.lock".
		return path + File.separator + fileName + ".lock";
	}

	private static boolean checkLocked(String lockfile, String logTag)
		throws Exception {
		boolean locked = false;
		try {
			logLock(logTag, "Checking if " + lockfile + " is locked.");
			LockHandle lock = createLock(lockfile, logTag);
			if (lock == null) {
				throw new Exception("Unable to obtain lock object");
			}
			locked = lock.isLocked();
			logLock(logTag, "Locked = " + locked);
		} catch (Exception e) {
			throw e;
		}
		return locked;
	}
}
