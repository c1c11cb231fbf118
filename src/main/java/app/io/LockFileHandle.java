/*
 * Takes an exclusive inter-process lock on a lock file through a FileChannel lock and keeps a
 * companion "-id" file holding the holder's node name. acquire first asks isLocked, creates the
 * file if needed, locks it, writes a version tag into it and then writes the node name into the
 * companion. The RandomAccessFile and FileLock stay open in fields until release unlocks, closes
 * and deletes both files. isLocked probes with a short-lived lock of its own, which it drops
 * again.
 */
package app.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

/**
 * LockFileHandle obtains an exclusive lock on a file using RandomAccessFile.
 */
public class LockFileHandle 
	implements LockHandle {

	/**
	 * Open only while this handle holds the lock; closing its channel also ends the lock.
	 */
	private RandomAccessFile lockFile;
	private FileLock fileLock;
	private String logTag;
	private String lockPath;
	private String infoPath;
	
	private static final String VERSION = "1.4";
	
	public LockFileHandle(final String lockfile, final String logtag) { 
		logTag = logtag;
		lockPath = lockfile;
		// E.g. a lock path of "/data/.lock" gives "/data/.lock-id".
		infoPath = lockfile + "-id";
	}

	@Override
	public boolean acquire() throws Exception {
		
		try {
			logTrace("lock()");
			
			// Fail if another process already holds the lock
			if (isLocked()) {
				// Like every failure in this method, an exception from the probe ends in the catch
				// blocks below and yields false instead of propagating.
				return false;
			}
			
			// if the lock file doesn't exist then create it
			final boolean exists = FileUtils.exists(lockPath, logTag);
			if (!exists) {
				logTrace("Creating lock file " + lockPath + " as it doesn't exist");
				// createNewFile returns false if the file appeared in the meantime, and that case
				// is treated as a failed acquire.
				final boolean created = (new File(lockPath)).createNewFile();
				if (!created) {
					return false;
				}
			} else {
				logTrace("Lock file " + lockPath + " already exists");
			}

			logTrace("Opening RAF");
			lockFile = new RandomAccessFile(lockPath, "rw");
			logTrace("Trying to obtain lock");
			
			try {
				fileLock = lockFile.getChannel().tryLock();
			} catch (OverlappingFileLockException e) {
				// Thrown when a lock on this file is already held within this JVM; it is only
				// logged, and the null check below decides the outcome.
				jiLogManager.handleException(logTag, e);
			}
			
			if (fileLock != null) {
				logTrace("Lock obtained");
				final String lockInfo = lockInfo(".lock");
				// This goes at the start of the freshly opened file as "1.4|.lock"; isLocked uses
				// only the text before the bar, and only for its trace.
				lockFile.write(lockInfo.getBytes("UTF8"));
				logTrace("Wrote " + lockInfo + " to lock file");
				if (writeInfo(ViewerUtil.getNodeName(logTag))) {
					return true;
				} else {
					// The lock is not kept unless the node name was recorded, so it is released
					// and the file closed before reporting failure.
					fileLock.release();
					fileLock = null;
					lockFile.close();
					lockFile = null;
					return false;
				}
			} else {
				logTrace("Lock failed");
				lockFile.close();
				lockFile = null;
				return false;
			}
		} catch (Error er) {
			er.printStackTrace();
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			logTrace("lock() end");
		}
	}
	
	private String lockInfo(String nodeName) {
		return VERSION + "|" + nodeName;
	}

	
	private void logTrace(String msg) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILE)) {
			jiLogManager.logText(logTag, msg);
		}
	}
	
	@Override
	public boolean isLocked() throws Exception {

		logTrace("isLocked()");
		
		boolean result = false;
		RandomAccessFile raf = null;
		
		try {
			
			logTrace("Checking for existence of " + lockPath);
			if (!FileUtils.exists(lockPath, logTag)) {
				logTrace("Lock file not found");
				return result;
			} 
			
			logTrace("Opening RAF");
			// "rw" is needed because tryLock takes an exclusive lock, which requires a writable
			// channel.
			raf = new RandomAccessFile(lockPath, "rw");
	
			try {
				logTrace("Trying to obtain lock");				
				final FileLock myLock = raf.getChannel().tryLock();
				// A null result means another process holds the lock.
				if (myLock == null) {
					logTrace("Lock failed");
					result = true;
					return result;
				} else {
					logTrace("Lock successful, checking version");
					final byte[] b = new byte[256];
					raf.read(b);
					String buf = new String(b, "UTF8");
					int index = buf.indexOf("|");
					if (index == -1) {
						logTrace("No lock type found, assuming old method");
						logTrace("Checking lock with 1.1 method");
						
						myLock.release();
						
						raf.close();
					} else {
						String locktype = buf.substring(0,index);
						logTrace("Found lock type: " + locktype);
						
						logTrace("Lock successful, with matching version.");
						myLock.release();
						
					}
					
					logTrace("Lock result: false");
					// Both branches release the probe lock and report false; the version text only
					// feeds the trace.
					result = false;
				}
			} catch (OverlappingFileLockException e) {
				logTrace("Overlapping file lock");
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				// Report other exceptions
				throw e;
			}
		} finally {
			if (raf != null) {
				// Closing the file also drops any probe lock still held on its channel.
				raf.close();
			}
			logTrace("isLocked() end");
		}
		return result;
	}

	/**
	 * Overwrites the companion file with the node name in UTF-8; any failure, including a null
	 * name, gives false.
	 */
	public boolean writeInfo(String nodename) {
		try {
			final OutputStream fos = new FileOutputStream(infoPath);
			try {
				fos.write(nodename.getBytes("UTF8"));
				fos.flush();
			} finally {
				fos.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public boolean release() {
		boolean result = false;

		try {
			if (fileLock != null) {
				fileLock.release();
			}
			if (lockFile != null) {
				lockFile.close();
				// True only when this handle had an open lock file; the deletes below run either
				// way.
				result = true;
			}
		} catch (Exception ex) {
			// the lock files are removed below in any case
		} finally {
			try {
				// Both files are deleted whether or not this handle acquired the lock.
				final File lock = new File(lockPath);
				if (lock.exists())
					lock.delete();
				final File info = new File(infoPath);
				if (info.exists())
					info.delete();
			} catch (final Exception ee){
				jiLogManager.handleException(logTag, ee);
			}
		}

		fileLock = null;
		lockFile = null;
		return result;
	}
}
