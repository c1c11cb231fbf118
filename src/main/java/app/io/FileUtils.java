package app.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.Vector;

import app.annotate.AnnotationUtil;
import app.document.Document2;
import app.util.ServerJarLocator;
import app.util.ThreadUtil;
import app.util.UrlPaths;
import app.util.ViewerUtil;

import valritor.io.LocalFiles;
import valritor.logging.jiLogManager;

/**
 * A set of utility methods for dealing with file operations.  
 * Providing services such as extra logging and exception handling 
 * to the built-in File class, with provisions for file caching.
 */
public class FileUtils {
	/**
	 * Open entries, searched by findEntry under this list's monitor; findEntry also stores each
	 * hit's position for releaseEntry.
	 */
	static final List<CacheEntry.OpenFile> cacheEntries = new ArrayList<>();
	/** Cache entries keyed by name. */
	public static final Map<String, CacheEntry> entriesByName = new HashMap<>();
	/** Lock guarding scans of the cache entries. */
	static final Object[] emptyArray = new Object[0];
	/**
	 * Keys are normalized through Document2.toKey; every access is synchronized on this map.
	 */
	private static final Map<String, Boolean> booleanFlags = new HashMap<>();
	
	private static final StreamFactory provider = StreamFactory.getInstance();
	
	
	/**
	 * Returns whether the part of the relative path following the document's cache path
	 * starts with "xe".
	 * @param docName the full path to the document.
	 * @param relPath the relative path we want to check
	 * @return true if the xe flag is set
	 */
	public static final boolean isXeFlagged(String docName, String relPath) {
		// Stays false when relPath is not under the document's cache path (index -1).
		boolean b = false;
		int x = indexAfterPrefix(docName, relPath);
		if (x > -1) {
			String rest = relPath.substring(x);
			if (rest.startsWith("xe")) {
				b = true; 
			} else if (rest.startsWith("x")) {
				b = false;
			}
		}
		return b;
	}	
	
	/**
	 * Returns the index in relPath just past the document's cache path, or -1 when either path is
	 * null or relPath does not start with it. The comparison ignores case and treats "\" as "/".
	 * Any failure is logged under docName, and x keeps whatever value it had reached.
	 */
	private static final int indexAfterPrefix(String docName, String relPath) {
		int x = -1;
		try {
			String copy = ViewerUtil.getCachePath(docName);
			if (copy != null) copy = copy.toLowerCase();
			if (relPath == null || copy == null) {
				return x;
			}
			
			String p = relPath;
			String t = copy;
			p = ViewerUtil.replaceAll(p, "\\", "/");
			t = ViewerUtil.replaceAll(t, "\\", "/");
			p = ViewerUtil.replaceAll(p, "\\", "/");
			if (!p.toLowerCase().startsWith(t.toLowerCase())) {
				return x;
			}
			// Skips the separator after the prefix. For example, cache path "c:/cache" (8 chars)
			// and "c:/cache/xe12" give x = 9 and the rest "xe12".
			if (p.length() <= t.length()) {
				return x;
			}
			x = t.length() + 1;
			// When the remainder holds a "/" after its first character, one more character is
			// skipped.
			if (p.substring(x).lastIndexOf("/") > 0) {
				x = x + 1;
			}
		} catch (Exception e) {
			jiLogManager.logText(docName, "Encryption problem!");
			e.printStackTrace();
		}
		return x; 
	}
	
	/**
	 * Removes only the first "/.." together with the segment before it. For example, "a/b/../c"
	 * becomes "a/c". The input is returned unchanged when no "/" precedes the "/..", and null
	 * stays null.
	 */
	public static final String collapseParentRefs(String name) {
		String modName = name;
		if (name != null) {
			int x = name.indexOf("/..");
			if (x >= 0) {
				String s = name.substring(0, x);
				int k = s.lastIndexOf("/");
				if (k >= 0) {
					modName = name.substring(0, k) + name.substring(x + 3);
				}
			}
		}
		return modName;
	}
	
	/**
	 * Retrieve the length of a file. 
	 * 
	 * @param tempPath
	 * @param docName
	 * @throws IOException
	 */
	public static final long lengthOf(String tempPath, String docName) throws IOException {
	    return fileSize(tempPath);
	}
	
	/**
	 * Retrieve the size of a file, or 0 if it cannot be read. 
	 * 
	 * @param abstractFilename
	 * @throws IOException
	 */
	public static final long fileSize(String abstractFilename) throws IOException {
		// File.length() already gives 0 for a missing file; other failures also end in 0.
		try {
			return new File(abstractFilename).length();
		} catch (Exception e) {}
		return 0;
	}
	
	
	/**
	 * Allocate a buffer of a given size and reduce the size until allocation succeeds.
	 * @param size
	 * @param minSize
	 * @param multiple
	 * @param docName
	 */
	public static byte[] allocateBuffer(int size, int minSize, int multiple, String docName) {
		// The floor is never below 1024 bytes, even when minSize is smaller.
		int minExpansionCap = Math.max(minSize, 1024);
		int allocated = size;
		byte[] b = null;
		while (b == null) {
			try {
				// Resources are released before each attempt. They are prepared again only after
				// an allocation succeeds.
				ServerJarLocator.releaseResources();
				b = new byte [allocated];
				ServerJarLocator.prepareResources();
			} catch (OutOfMemoryError oome) {
				// Above the floor, the request is halved and aligned, then retried. At or below
				// the floor, the error is rethrown. An invalid multiple only surfaces here, after
				// a first failure.
				if (allocated > minExpansionCap) {
					int expHere = allocated;
					allocated = alignSize(minExpansionCap, multiple, allocated);
					if (jiLogManager.isTrace(jiLogManager.TRACE)) {
						jiLogManager.logText(docName, "Memory overflow requesting file buffer of size " + expHere + " allocated new size " + allocated);
					}
				} else {
					if (jiLogManager.isTrace(jiLogManager.TRACE)) {
						jiLogManager.logText(docName, "Memory overflow requesting file buffer of size " + allocated + " allocated new size is below threshold of " + minExpansionCap);
					}
					throw oome;
				}
			}
		}
		
		return b;
	
	}
	
	/**
	 * Calculate a new buffer size and possibly align it to a multiple of the number specified for alignment.
	 * @param minExpansionCap
	 * @param alignMultiple
	 * @param current
	 */
	static int alignSize(int minExpansionCap, int alignMultiple, int current) {
		// Halves, clamps to the floor, then rounds up to the multiple. For example, current 3003,
		// floor 1024, multiple 4: 1501 becomes 1504. Only multiples 1, 2, 4 and 8 are accepted.
		int next = current / 2;
		if (next < minExpansionCap) {
			next = minExpansionCap;
		}
		if (alignMultiple == 1) {
			
		} else if (alignMultiple == 2) {
			next = (next + 1) & (~1);
		} else if (alignMultiple == 4) {
			next = (next + 3) & (~3);
		} else if (alignMultiple == 8) {
			next = (next + 7) & (~7);
		} else {
			throw new IllegalArgumentException("Invalid alignment multiple specified");
		}
		return next;
	}

	/**
	 * Same retry scheme as allocateBuffer, but with no 1024 floor and no logging. Sizes count
	 * ints, not bytes.
	 */
	public static int[] allocateIntBuffer(int size, int minExpansionCap, int alignMultiple) {
		int current = size;
		int[] b = null;
		while (b == null) {
			try {
				ServerJarLocator.releaseResources();
				b = new int [current];
				ServerJarLocator.prepareResources();
			} catch (OutOfMemoryError oome) {
				if (current > minExpansionCap) {
					current = current / 2;
					if (current < minExpansionCap) {
						current = minExpansionCap;
					}
					if (alignMultiple == 1) {
						
					} else if (alignMultiple == 2) {
						current = (current + 1) & (~1);
					} else if (alignMultiple == 4) {
						current = (current + 3) & (~3);
					} else if (alignMultiple == 8) {
						current = (current + 7) & (~7);
					} else {
						throw new IllegalArgumentException("Invalid alignment multiple specified");
					}
				} else {
					throw oome;
				}
			}
		}
		return b;
	}
	
	
	

	/**
	 * Verify that a path was actually passed in.
	 * @param parentId
	 */
	static final void validateParentId(String parentId) {
		// A null parentId is only logged; the call never throws.
		try {
			if (parentId == null) {
				jiLogManager.logText(parentId, "jiFileImpl parentId must be specified!");
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}
	

  /**
   * Flags for refresh every known cache entry whose key ends with the given name,
   * skipping entries excluded for the given document.
   *
   * @param docName
   * @param baseName
   * @param source
   * @throws IOException
   */
  public static final void refreshMatching(final Document2 docName, final String baseName, Object source) throws IOException {
      	// Lock order is CacheEntry.lock, then emptyArray. Other code taking both must keep this
      	// order.
      	synchronized (CacheEntry.lock) {

    	try {
			validateParentId(baseName);
			if (baseName == null) return;
			synchronized (emptyArray) {
			    String suffix = baseName;
			    if (entriesByName.isEmpty()) return;
			    // Iterates over a copy, so changes to entriesByName during the scan do not disturb
			    // the loop.
			    HashMap cloned = new HashMap(entriesByName);
			    for (Iterator itKeyName = cloned.entrySet().iterator(); itKeyName.hasNext(); ) {
			    	try {
			            Entry entry = (Entry)itKeyName.next();
			            // Keys must end with baseName exactly; the match is case-sensitive.
			            if (!((String)entry.getKey()).endsWith(suffix)) continue;
			
			            CacheEntry ot = (CacheEntry) entry.getValue();
			            if (ot != null) {
		        			if (AnnotationUtil.isExcluded(docName, source, ot.getPath())) continue;
			            	if (ot.getParentId() != null && ot.getParentId().equals(suffix)) {
			            		ThreadUtil.markForRefresh(ot.getPath(), suffix);
			            	}
			            }
			        } catch (Exception e) {
			      		if (jiLogManager.isTrace(jiLogManager.TRACE)) {
			      		    e.printStackTrace();
			      		}  
			        }
				    
				}
			}
    	} catch (Exception e) {
    		jiLogManager.handleException(baseName, e);
    	}
      }
  }
  
  /**
   * Releases one open entry and removes it from the open files list.
   * @param localPath
   */
  public static final void releaseEntry(String localPath) {
      try {
          if (localPath != null) {
              // findEntry records the entry's position, which remove(int) relies on here.
              synchronized (cacheEntries) {
                  CacheEntry.OpenFile cw = findEntry(localPath);
                  if (cw!= null) {
                      cw.release();
                  	cacheEntries.remove(cw.getIndex());
                  }
              }
          }
      } catch (Exception e1) {
          jiLogManager.handleException("", e1);
      }
    }
  /**
	 * Returns the canonical path of a specified file, or the path itself if it cannot be resolved.
*/


public static final String canonicalPath(String abstractPathName, String parentId) {
	String path = abstractPathName;
	// Any failure to resolve falls back to the given path.
	try {
		File file = new File(abstractPathName);
	
		path  = file.getCanonicalPath();
	} catch (Exception e) {
	}
	return path; 
}
	
	
  /**
	 * Deletes the file at the given path.
	 *
	 * @param abstractPathName
	 *          the path of the file.
	 * @param parentId
	 *          the parentId of the component or null.
	 * @throws IOException
	 *           if an I/O failure occurs.
*/


public static final boolean deleteFile(String abstractPathName, String parentId) throws IOException {
	return deletePath(abstractPathName, parentId, false);
}


/**
 * Releases any open entry for the path and deletes the file. The contents of a 
 * directory are removed first when removeSubs is set. Paths starting with "V!RF" 
 * count as deleted.
 * 
 * @param abstractPathName
 * @param parentId
 * @param removeSubs
 * @throws IOException
 */
public static final boolean deletePath(String abstractPathName, String parentId, boolean removeSubs) throws IOException {
	boolean deleted = false;
	// "V!RF" paths are reported deleted without touching the file system.
	if (abstractPathName != null && abstractPathName.startsWith("V!RF")) {
	    deleted = true;
	} else {
        // The open entry is released first, so an open handle does not keep the file.
        releaseEntry(abstractPathName);
		try {
			if (exists(abstractPathName, parentId)) {
				File file = new File(abstractPathName);
				// Without removeSubs, a non-empty directory is not removed and the result is
				// false.
				if (file.isDirectory() && removeSubs) {
				  ViewerUtil.deleteDirectoryOptional(abstractPathName, parentId, removeSubs);
				} 
				deleted = file.delete();
			}
		} catch (Exception e) {}
    }
	return deleted;
}

/**
 * Moves a flat file to a new abstractPathName. If the parent directories do not exist, they are made.
 *  
 * @param abstractFilename
 * @param tempPath
 * @param parentId
 * @throws Exception
 */
public static final void copyFile(String abstractFilename, 
		                         String tempPath, String parentId) 
                                 throws Exception {
	copyFileData(abstractFilename, tempPath, parentId, false);
	
}

/**
 * Copies the data of one file location to another and deletes the source afterwards.
 * 
 * @param abstractFilename
 * @param tempPath
 * @param parentId
 * @param saveAsStream
 * @throws Exception
 */
public static final void copyFileData(String abstractFilename, String tempPath, String parentId, boolean saveAsStream) throws Exception {
	// An open entry is moved to the target first. Without caching, that move is the only effect,
	// and the source is not deleted.
	CacheEntry.OpenFile open = findEntry(abstractFilename);
    if (open != null) {
        open.moveTo(tempPath);
    }
	if (CacheEntry.enabled) {
		try {
			// Directory creation failures are only printed. A missing parent then surfaces when
			// the target is opened.
			makeDirectories(UrlPaths.getParent(tempPath, parentId), parentId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (saveAsStream) {
			
		    DataSink srcOpen = provider.open(abstractFilename, false, false, 0, parentId);
			DataSink dstOpen = null;
			
			OutputStream dst;
			try {
				if (ViewerUtil.useCacheStreams()) {
					dstOpen = provider.open(tempPath, true, false, 0, parentId);
					dst = new ByteSinkStream(dstOpen);
				} else {
					dst = new FileOutputStream(tempPath);

				}
			} catch (Exception e) {
				srcOpen.close();
				if (dstOpen != null) {
					dstOpen.close();
				}
				throw e;
			}

			int readnow = 0;
			try {

				byte bb[] = new byte[1024 * 100];
				
				// Copies at most length() bytes, cast to int. It stops early when read returns 0
				// or less.
				int size = (int) srcOpen.length();
				for (int fed=0; fed < size; ) {
					int rd = srcOpen.read(bb);
					if (rd > 0) {
					fed += rd;
					dst.write(bb, 0, rd);
					} else {
						break;
					}
				}
			} finally {
			    try {
			        if (srcOpen != null) {
				      srcOpen.close();
				      srcOpen = null;
					}
				} catch (Exception e3) {
	                jiLogManager.handleException(parentId, e3);
				}
				// The stream wrapping dstOpen is flushed and closed before the sink under it.
				try {					
					if (dst != null) { 
				      dst.flush();
					  dst.close();
					  dst = null;
					}
				} catch (Exception e3) {
					jiLogManager.handleException(parentId, e3);
				}
				try {					
					if (dstOpen != null) {
					  dstOpen.close();
					  dstOpen = null;
					}
				} catch (Exception e3) {
					jiLogManager.handleException(parentId, e3);
			    }
			}			
		} else {
			FileInputStream src = new FileInputStream(abstractFilename);
			FileOutputStream dst;
			try {
				dst = new FileOutputStream(tempPath);
			} catch (Exception e) {
				src.close();
				throw e;
			}
			try {
			   byte bb[] = new byte[1024*100];
			   // The byte count is taken from available() at open time.
			   int size = src.available();
			   int readnow = 0;
				for (int fed=0; fed < size; ) {
					int rd = src.read(bb);
					if (rd > 0) {
						fed += rd;
						dst.write(bb, 0, rd);
					} else break;
				}
			} finally {
				try {
					if (src != null) {  
					  src.close();
					  src = null;
					}
				} catch (Exception e3) {
	                jiLogManager.handleException(parentId, e3);
				}
				try {					
					if (dst != null) { 
				      dst.flush();
					  dst.close();
					  dst = null;
					}
				} catch (Exception e3) {
					jiLogManager.handleException(parentId, e3);
				}
			}
		}
	    // Reached only when the copy raised nothing, so a failed copy leaves the source in place.
	    deleteFile(abstractFilename, parentId);
	}	
	
}

/**
 * Transfers a flat file from one abstractPathName to another entirely in buffers.
 * 
 * @param abstractFilename
 * @param tempPath
 * @param cmp
 * @param docName
 * @throws Exception
 */
public static final void transferFile(String abstractFilename, 
		                         String tempPath, Object cmp, String docName) 
                                 throws Exception {
	// transferFile always sizes from the stream; cmp does not take part.
	transferData(abstractFilename, tempPath, docName, true);
}

/**
 * Just transfers the stream of data one file location to another.
 * 
 * @param abstractFilename
 * @param tempPath
 * @param docName
 * @param sizeFromStream
 * @throws Exception
 */
public static final void transferData(String abstractFilename, String tempPath, String docName, boolean sizeFromStream) throws Exception {
 
	if (CacheEntry.enabled) {
		try {
			makeDirectories(UrlPaths.getParent(tempPath, docName), docName);
		} catch (Exception e) {
			e.printStackTrace();
		}

			
	    // Unlike copyFileData, this opens through openFile and never deletes the source.
	    DataSink srcOpen = provider.openFile(abstractFilename, false, false, 0, false, docName);
		DataSink dstOpen;
		try {
			dstOpen = provider.openFile(tempPath, true, false, 0, false, docName);
		} catch (Exception e) {
			srcOpen.close();
			throw e;
		}
		

		try {

			byte bb[] = new byte[1024 * 100];
		    int wrote = 0;
			long size = (int) srcOpen.length();
			// The file length (lengthOf) replaces length() as the byte count when sizeFromStream is set.
			if (sizeFromStream) {
				size = srcOpen.lengthOf(abstractFilename);
			}
			for (int fed=0; fed < size; ) {
				int rd = srcOpen.read(bb, 0, (int) Math.min(bb.length, size));
				if (rd > 0) {
					fed += rd;
					dstOpen.write(bb, 0, rd);
				} else {
					break;
				}
			}
		} finally {
			try {
			  if (srcOpen != null) {
			    srcOpen.close();
			    srcOpen = null;
			  }
			} catch (Exception e3) {
				jiLogManager.handleException(docName, e3);
			}
			try{
			  if (dstOpen != null) {
			    dstOpen.flush();
			    dstOpen.close();
			    dstOpen = null;
			  }
			} catch (Exception e3) {
				jiLogManager.handleException(docName, e3);
			}
	    }			
		
	}	
	
}



/**
 * Retrieves whether a local Java abstractPathName represented by a handle exists or not.
 * Open entries always exist. Otherwise the file system is only checked when caching is 
 * enabled and the parentId is remote.
 * 
 * @param abstractPathName    the path of the file to check.
 * @param parentId
 * @return a boolean value whether the resolved file exists. 
 */
public static final boolean exists(String abstractPathName, String parentId) {
	// "V!RF" paths always count as existing. abstractPathName must not be null.
	if (abstractPathName.startsWith("V!RF")) {
		return true;
	}
	CacheEntry.OpenFile entry = findEntry(abstractPathName);
    boolean found = false;
	if (entry != null) {
		  found = true;
	} else if (CacheEntry.enabled && ViewerUtil.isRemote(parentId)) {
	    try {
			File file = new File(abstractPathName);
			found = file.exists();
			file = null;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	    
	}
	return found;
}



/**
 * Creates the directories of the given path when caching is enabled.
 * 
 * @param _path
 * @param parentId
 * @return true if directories were made successfully or if no caching is in 
 * operation
 * @throws IOException
 */
public static final boolean makeDirectories(String _path, String parentId) throws IOException {
	boolean ok = true;
	if (CacheEntry.enabled) {
	    // Reports success without touching the disk when caching is off.
	    ok = LocalFiles.makeDirectories(_path, parentId);
	}
	return ok;
}


/**
 * Provides a list of the subdirectories that are considered to be rendition directories,
 * i.e. those containing a "v1.v1" entry.
 * @param rootPath the rootPath of the directory we're searching for.
 * @param parentId
 * @return a list of String rootPath names that are considered to be rendition directories
 */
public static final Vector<String> findMatchingDirectories(String rootPath, String parentId) {
	// Breadth-first search. A subdirectory matches when any entry name, lowercased, contains
	// "v1.v1". Only matching directories are searched further, and rootPath itself is never
	// tested. A failure ends the search and returns the matches found so far.
	Vector matchingPaths = new Vector();
	try {
		Vector discred = new Vector();
		String sep = UrlPaths.getSeparator();
		discred.addElement(rootPath);
		while (discred.size() > 0) {
			String searchHere = (String) discred.elementAt(0);
			discred.removeElementAt(0);
			String[] names = LocalFiles.list(searchHere, parentId);
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					String filePath = searchHere + sep + names[i];
					if (!isDirectory(filePath, parentId)) continue;
					String[] onedir = LocalFiles.list(filePath, parentId);
					if (onedir == null) continue;
					for (int k=0; k < onedir.length; k++) {
						if (onedir[k].toLowerCase().indexOf("v1.v1") >= 0) {
							discred.addElement(filePath);
							matchingPaths.addElement(filePath);
							break;
						}
					}
				}
			}
		}
	} catch (Exception e) {
		jiLogManager.handleException(parentId, e);
	}
	
	return matchingPaths;
}

/**
 * Checks whether the filesystem entry specified represents a directory; always false
 * when caching is not enabled.
 * @param abstractPathName
 * @param parentId
 * @return whether the abstractPathName is known to represent a directory on the local system.
 */
public static final boolean isDirectory(String abstractPathName, String parentId) throws IOException {
	if (CacheEntry.enabled ) {

		File file = new File(abstractPathName);
		return file.isDirectory();
		
	} else {
	    return false;

	}
	
}


/**
 * Checks whether the specified abstractPathName is a flat file (i.e., not a directory).
 * Without caching, only open entries count as files.
 * @param abstractPathName file to check
 * @param parentId
 * @return whether the specified file check succeeds.
 */
public static final boolean isFile(String abstractPathName, String parentId) {
	// With caching on, only the disk is consulted and open entries are ignored.
	if (CacheEntry.enabled) {
		File file = new File(abstractPathName);
		return file.isFile();
	} 
	if (findEntry(abstractPathName) != null) return true;
	
	return false;
}





/**
 * Resolves a path that may list several locations separated by ";".
 * A path without ";" is returned unchanged.
 * @param origPath
 * @param targetPath
 * @param parentId
 * @return the resolved path.
 */
public static final String resolvePath(String origPath, String targetPath, String parentId) {
	
	String mined = origPath;
	// Paths without ";" are returned as they are; only null or ";" lists are resolved.
	if (origPath == null || origPath.indexOf(";") >= 0) { 
		mined = null;
		try {
			
			String buf = origPath == null ? "" : origPath;
			StringTokenizer str = new StringTokenizer(buf, ";");
			if (str.countTokens() < 1) {
				mined = origPath;
			} else {
				mined = str.nextToken();
				String use = "";
		        String sep = UrlPaths.getSeparator();
				if (!mined.endsWith(sep)) {
					use = mined + sep + targetPath;
				} else {
					use = mined + targetPath;
				}
				// Each candidate location is joined to targetPath, with a separator unless it
				// already ends with one. The loop stops once exists finds the joined path.
				while (!exists(use, parentId) && mined != null) {
					mined = str.nextToken();
					if (mined == null) continue;
		            if (!mined.endsWith(sep)) {
						use = mined + sep + targetPath;
					} else {
						use = mined + targetPath;
					}
				    
				}
				if (mined == null) mined = targetPath;
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}
	return mined;
}

static final CacheEntry.OpenFile findEntry(String abstractPathName) {
    CacheEntry.OpenFile matchingTabWorker = null;
    try {
        // Only the query is lowercased, so stored keys must be lowercase to match. A null path is
        // logged and yields null.
        String tc = abstractPathName.toLowerCase();
        if (cacheEntries == null) return matchingTabWorker;
        synchronized(cacheEntries) {
             for (int i=0; i < cacheEntries.size(); i++) {
                 if (tc.equals(cacheEntries.get(i).getKey())) {
                     matchingTabWorker = cacheEntries.get(i);
                     matchingTabWorker.setIndex(i);
                     break;
                 }
             }
        }
    } catch (Exception e1) {
        jiLogManager.handleException("", e1);
    }
    return matchingTabWorker;
}

public static final boolean getFlag(String name) {
	if (name != null) {
		name = Document2.toKey(name);
        synchronized(booleanFlags) {
    		Boolean bb = booleanFlags.get(name);
            // Unknown names read as false.
            if (bb == null) return false;
        	return bb.booleanValue();
        }
	}
	return false;
}

public static final void setFlag(String name, boolean flagged) {
    if (name != null) {
    	name = Document2.toKey(name);
        synchronized(booleanFlags) {
	       booleanFlags.put(name, flagged);
    	}
	}
}

/**
 * Compares character by character, ignoring case and treating "/" and "\" as equal. For example,
 * "C:\Docs\a" starts with "c:/docs". An empty comparePath always matches.
 */
public static boolean pathStartsWith(String path, String comparePath) {
	if (path.length() < comparePath.length()) {
		return false;
	}
	for(int i=0; i<comparePath.length(); i++) {
		char c1 = path.charAt(i);
		char c2 = comparePath.charAt(i);
		if (c1 != c2 
				&& Character.toLowerCase(c1) != Character.toLowerCase(c2)
				&& !(c1 == '/' && c2 == '\\') 
				&& !(c1 == '\\' && c2 == '/')) {
			return false;
		}
	}
	return true;
}


/**
 * Replaces a leading "xe" after the document's cache path with "x".
 * @param docName
 * @param friendlyRelPath
 * @return the adjusted path, or the given path if no "xe" follows the prefix
 */
public static String normalizeXeFlag(String docName, String friendlyRelPath) {
	// For example, with cache path "c:/cache", "c:/cache/xe5" becomes "c:/cache/x5".
	int x = indexAfterPrefix(docName, friendlyRelPath);
	if (x > -1) {
		String rest = friendlyRelPath.substring(x);
		if (rest.startsWith("xe")) {
			return friendlyRelPath.substring(0, x) 
			+ "x" + rest.substring("xe".length());
		}
	}
	return friendlyRelPath;
}

}
