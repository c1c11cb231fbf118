/*
 * Holds per-url metadata, such as the local file name, content type, charset and transfer
 * counters, and persists it as one binary record in a cache file whose path is derived from
 * cacheKey. saveToCache and loadFromCache open that file and hand it to writeRecord and
 * readRecord, which must keep the same field order: seven length-prefixed UTF-8 strings, then nine
 * longs. The last long is cacheKey, which is read back as a consistency check. accumulate folds
 * another entry's counters into this one.
 */
package app.net;

import java.io.File;
import java.net.URL;

import app.io.DataSink;
import app.io.FileUtils;
import app.io.StreamFactory;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/*
 * Object used to store/cache/check timing data for a url.
 * Also holds the name of the local data file.
 */
public class CacheEntry
{
	
	public long startTime = 0;
	public long endTime = 0;
	public long startSize = 0;
	public long endSize = 0;
	public long sentBytes = 0;
	public long receivedBytes = 0;
	public long errorCount = 0;
	public long retryCount = 0;
	/**
	 * Identifies the cache file and is stored as the final long of the record, so loadFromCache
	 * can detect a file written for another key.
	 */
	public long cacheKey = 0;
	
	public String fileName;
	public String urlKey = "";
	public String contentType = "";
	public String charset = "";
	public String language = "";
	public String label;
	public String hash;

	public CacheEntry (long cacheKey)
	{
		this (cacheKey, null);
	}
	
	public CacheEntry (long cacheKey, String label)
	{
		this.cacheKey = cacheKey;
		this.label = label;
	}
	
	public void saveToCache (String logSource)
	  throws Exception
	{
		DataSink targetStream = null;
		String path = cachePath (cacheKey, logSource);
		targetStream = StreamFactory.getInstance().openInternal(path, true, false, 0, false, true, logSource, false, false, true);
		// Write failures are only logged; a failure to open the stream still propagates to the
		// caller.
		try {
		  writeRecord (targetStream);
		} catch (Exception e) {
			jiLogManager.handleException (logSource, e);
		} finally {
		  if (targetStream != null) {
				targetStream.close();
		  }
		}
	}

	
	final static void deleteCacheEntry (long cacheKey, String logSource)
	{
		String path = cachePath (cacheKey, logSource);
		try {
			if (FileUtils.exists(path, logSource)) {
				FileUtils.deleteFile(path, logSource);
			}
		}
		catch (Exception e) {
			jiLogManager.handleException(logSource, e);
		}
	}

	/**
	 * The path is built from the cache root, the key and the cache file extension with a leading
	 * dot.
	 */
	static String cachePath (long cacheKey, String logSource)
	{		
		CacheManager cm = CacheManager.forPath(logSource);	
		return cm.getFilePath (CacheManager.getCacheRoot(), true, cacheKey, '.' + CacheManager.getFileExtension());
	}
	
	static boolean cacheExists (long cacheKey, String logSource)
	{
		String path = cachePath (cacheKey, logSource);
		if (FileUtils.exists(path, logSource)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Writes from offset 0 so a reused file is overwritten from its start; strings go first, then
	 * the longs, in the order readRecord expects.
	 */
	private synchronized void writeRecord (DataSink stream)
	  throws Exception
	{
		stream.seek (0);
		writeString (stream, fileName);
		writeString (stream, urlKey);
		writeString (stream, contentType);
		writeString (stream, charset);
		writeString (stream, language);
		writeString (stream, label);
		writeString (stream, hash);
		stream.writeLong (startTime);
		stream.writeLong (endTime);
		stream.writeLong (startSize);
		stream.writeLong (endSize);
		stream.writeLong (sentBytes);
		stream.writeLong (receivedBytes);
		stream.writeLong (errorCount);
		stream.writeLong (retryCount);
		stream.writeLong (cacheKey);
	}
	
	public void loadFromCache (String logSource)
	  throws Exception
	{
		DataSink targetStream = null;
		String path = cachePath (cacheKey, logSource);
		
		targetStream = StreamFactory.getInstance().openInternal(path, true, false, 0, false, true, logSource, false, false, true);
		try { 
			readRecord (targetStream, logSource);
		}
		finally {
			if (targetStream != null){
				targetStream.close();
			}
		}
	}
	
	private synchronized void readRecord (DataSink stream, String logSource)
	  throws Exception 
	{
		// An empty file leaves every field at its current value instead of failing.
		if (stream.length() > 0) {
			
			stream.seek (0);
			fileName = readString (stream, logSource);
			urlKey = readString (stream, logSource);
			contentType = readString (stream, logSource);
			charset = readString (stream, logSource);
			language = readString (stream, logSource);
			label = readString (stream, logSource);
			hash = readString (stream, logSource);
			startTime = stream.readLong();
			endTime = stream.readLong();
			startSize = stream.readLong();
			endSize = stream.readLong();
			sentBytes = stream.readLong();
			receivedBytes = stream.readLong();
			errorCount = stream.readLong();
			retryCount = stream.readLong();
			long cacheKeyCheck = stream.readLong();
			
			// The trailing key must equal this entry's key; otherwise the record belongs to
			// another entry and loading fails.
			if (cacheKey != cacheKeyCheck) {
				
				throw new Exception ("Corrupted data: key mismatch");
				
			}
		}
	}
	
	/**
	 * Adds the other entry's elapsed time and size change to endTime and endSize, so with start
	 * 100 and end 250 endTime grows by 150. Byte and error counts are added directly. A null
	 * argument is ignored.
	 */
	public void accumulate (CacheEntry timing)
	{
		if (timing != null) {
			
			endTime += timing.endTime - timing.startTime;
			endSize += timing.endSize - timing.startSize;
			sentBytes += timing.sentBytes;
			receivedBytes += timing.receivedBytes;
			errorCount += timing.errorCount;
			
		} //if
		
	}

	/**
	 * Null is stored as an empty string, so a label or hash set to null comes back as an empty
	 * string after a reload.
	 */
	private final void writeString (DataSink stream, String data)
	  throws Exception
	{
		final byte[] bytes = nonNull (data).getBytes ("UTF8");
		stream.writeInt (bytes.length);
		stream.writeBytes (bytes);
	}
	
	private final String readString (DataSink stream, String logSource)
	  throws Exception
	{
		int length = stream.readInt();
		final int maxLength = 100 * 1024;

		// Lengths of 102400 bytes or more are treated as corruption: the method logs and returns
		// an empty string without reading the bytes.
		if (length < maxLength) {
			
			final byte[] bytes = new byte [length];
			stream.read (bytes);
			return new String (bytes, "UTF8");
			
		} //if
		else {
			
			jiLogManager.logText (logSource, "*** Probable corrupted file, string too long (" + length + ") ***");
			return "";
			
		} //else
		
	}
		
	private final String nonNull (String data)
	{

		if (data == null) {
			return "";
		}
		return data;
	}

	/**
	 * Check if local file matching this cache object exists.
	 */
	public boolean hasFile (String logSource)
	{
		// Looks for fileName inside the cache manager's directory; with no file name there is
		// nothing to check.
		if (fileName != null) {
			
			CacheManager cm = CacheManager.forPath(logSource);
			String cacheFileName = cm.getDirectory() + File.separator + fileName;
			return FileUtils.exists(cacheFileName, logSource);
			
		} //if
		else {
			
			return false;
			
		} //else
		
	}

	
	/**
	 * Check if url identifies this object.
	 */
	public boolean matchesKey (String key)
	{
		// The comparison ignores case, so keys that differ only in letter case match.
		if ((key != null) && (urlKey != null)) {
			
			return key.equalsIgnoreCase (urlKey);
						
		} //if
		
		return false;
		
	} //matchesKey
	
	
	public boolean matchesUrl (URL url)
	{
		if (url != null) {
			
			return matchesKey (url.toString ());
						
		} //if
		
		return false;
		
	} //matchesUrl

	
} //class
