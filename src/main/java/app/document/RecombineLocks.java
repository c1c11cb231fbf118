package app.document;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ji.logging.jiLogger;

import valritor.logging.jiLogManager;

import ji.document.datasource.DocumentSource;

import app.filter.FilterRequest;

/**
 * Per data source locks used while files are recombined or processed.
 */
public class RecombineLocks {
	
	/**
	 * Global list of locks for the complete application
	 */
	private static Map<DocumentSource, DocumentSource> locks = 
		Collections.synchronizedMap(new HashMap<DocumentSource, DocumentSource>());
	
	/**
	 * Check if lock for a datasource object is present.
	 */
	public static boolean isLocked(DocumentSource ds) {
		if (ds == null) {
			return false;
		}
		return locks.containsKey(ds);
	}
	
	/**
	 * Wait (valid only if already locked) for an already
	 * acquired lock to be released and continue execution
	 */
	public static void awaitRecombine(DocumentSource ds, String logTag) {
		if (locks.containsKey(ds)) {
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				jiLogManager.logText(logTag, 
						"wait for recombine completion: " + ds.getDisplayName());
			}
			
			// The stored value is the first source registered under an equal key. Sources that are
			// equal but distinct therefore share one monitor.
			DocumentSource waitLock = 
				locks.get(ds);
			if (waitLock != null) {
				// The block is entered and left at once. It only blocks while another thread holds
				// the monitor of the returned lock.
				synchronized (waitLock) {
					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
						jiLogManager.logText(logTag, 
								"wait for recombine completed: " + ds.getDisplayName());
					}	
				}	
			}
		}
	}
	
	/**
	 * Returns null when the request has no source. Otherwise it returns the existing lock object
	 * or the source itself, newly registered.
	 */
	public static DocumentSource acquireLock(FilterRequest request, String logTag, jiLogger logger) {
		DocumentSource ds = request.dataSource;
		DocumentSource waitLock = null;
		if (ds != null) {
			// Holding the map's monitor makes the check and the put atomic, so two requests cannot
			// register different locks.
			synchronized (locks) {
				if (locks.containsKey(ds)) {
					waitLock =  
						locks.get(ds);
					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
						jiLogManager.logText(logTag, 
								"existing sync lock for file processing: " + ds.getDisplayName());
					}	
				} else {
					waitLock = ds;
					locks.put(ds, waitLock);
					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
						jiLogManager.logText(logTag, 
								"new sync lock for file processing: " + ds.getDisplayName());
					}
				}
			}
		}
		
		return waitLock;
	}
	
	public static void releaseLock(DocumentSource lock) {
		synchronized (locks) {
			// After removal, the next acquireLock registers a fresh entry.
			locks.remove(lock);
		}
	}
}
