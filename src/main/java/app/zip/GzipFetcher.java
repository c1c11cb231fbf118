/*
 * Inflates a gzip-compressed file into a cache file and returns that cache file's path, streaming
 * 102400-byte chunks from a seekable wrapper over the factory-opened source. The public static
 * method resolves the output path from the document's cache manager, copies the inflated bytes,
 * then closes the gzip, output, seekable and raw input streams in that order inside a finally
 * block. The given listener and every listener in the set get a status event with code 4 and text
 * "0" whether decompression succeeded or failed. The shared static logging flag blockTrace is
 * forced on for the call and restored afterwards.
 */
package app.zip;

import java.io.IOException;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import app.io.DataSink;
import app.io.FileUtils;
import app.io.SeekableInputStream;
import app.io.StreamFactory;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/**
 * Decompresses gzip data into a cache file.
 */
public class GzipFetcher
{
	/**
	 * Returns the cache path only when inflating and closing the output both succeed. On any
	 * exception it closes and deletes the partial cache file and then throws an IOException, so
	 * callers never get a half-written file back.
	 */
	public static final String decompressToCache(String     sZipFile,
	                                             boolean    bTmpCache,
	                                             Object     viewerSource,
	                                             String     sDocID,
	                                             StatusListener2 statusListener,
	                                             Set<EventListener> listeners,
	                                             boolean    bThrowError,
	                                             boolean    bForceLocal) throws IOException
	{
		boolean            logBlockTraceStatus = false;
		String             sCacheFile         = null;
		DataSink           dataOut            = null;
		DataSink           dataIn             = null;
		SeekableInputStream seekIn            = null;
		GZIPInputStream    gzipIn             = null;
		boolean            bOK                = false;
		String             decompressExMsg    = null;

		try
		{
		    // blockTrace is a static shared by other code, so its prior value is saved here and
		    // put back in the finally block even when an exception escapes.
		    logBlockTraceStatus = jiLogManager.blockTrace;
		    jiLogManager.blockTrace = true;

			byte[] readBuffer = null;
			
			dataIn = StreamFactory.getInstance().openWithFlags(sZipFile, false, false, 0, bTmpCache, false, sDocID);
			
			int numRead = 0;
			// totalRead is taken from the source's current position and is used only as the size
			// of the fallback buffer below.
			int totalRead = (int)dataIn.position();
			
			seekIn = new SeekableInputStream(dataIn);
			
			// Create temp output filename
			CacheManager cacheManager = CacheManager.forDocument(sDocID);
			sCacheFile = cacheManager.resolve(CacheManager.getCacheDirectory(), bTmpCache);
			
			// Create temp output stream
			dataOut = StreamFactory.getInstance().openInternal(sCacheFile, true,
			                                                    false, 0, bTmpCache, true, sDocID, bForceLocal, bTmpCache, false);
			// The GZIPInputStream constructor reads the gzip header at once, so a non-gzip source
			// fails here, after the output file is already open; the catch block then closes and
			// deletes that file.
			gzipIn = new GZIPInputStream(seekIn);

			readBuffer = new byte[102400];

			if(readBuffer == null || readBuffer.length <= 0)
				readBuffer = new byte[totalRead];

			// Each chunk of up to 102400 bytes is written before the next read, and the loop stops
			// at the first count that is not positive, which is -1 at end of stream.
			int numRead2 = gzipIn.read(readBuffer);
			numRead += numRead2;

			while(numRead2 > 0)
			{
				dataOut.write(readBuffer, 0, numRead2);
				numRead2 = gzipIn.read(readBuffer);
				numRead += numRead2;
			}

			// Closing and nulling gzipIn and dataOut here lets the finally block skip them. bOK is
			// set only after the output close returns, so an error while closing the cache file
			// still counts as failure.
			gzipIn.close(); 
			gzipIn = null; 
			readBuffer = null;
			dataOut.close();
			dataOut = null;
			bOK = true;
		}
		catch(Exception decompressEx)
		{
			// bThrowError only decides whether the cause is logged; the IOException below is
			// thrown either way.
			if(bThrowError)
				jiLogManager.handleException(sDocID, decompressEx);

			decompressExMsg = decompressEx.getMessage();
			
			// The output is closed before the delete so the partial cache file is no longer held
			// open. Each step has its own try so a failing close still lets the delete run.
			try { if(dataOut != null) dataOut.close(); dataOut = null; } catch(Exception closeEx) { jiLogManager.handleException(sDocID, closeEx); }
			
			try { if(sCacheFile != null) FileUtils.deleteFile(sCacheFile, sDocID); } catch(Exception deleteEx) { jiLogManager.handleException(sDocID, deleteEx); }
			
			// Fallback to original file
			sCacheFile = sZipFile;
		}
		finally
		{
			try
			{
				if(gzipIn != null)
				{
					gzipIn.close();
					gzipIn = null;
				}
			}
			catch(Exception finEx) { jiLogManager.handleException(sDocID, finEx); }
			
			try
			{
				if(dataOut != null)
					dataOut.close();
				dataOut = null;
			}
			catch(Exception finEx) { jiLogManager.handleException(sDocID, finEx); }

			try 
			{ 
				if(seekIn != null)
					seekIn.close(); 
			} catch(Exception finEx)  { jiLogManager.handleException(sDocID, finEx); }
			
			try
			{
				if(dataIn != null)
					dataIn.close();
			}
			catch(Exception finEx)  { jiLogManager.handleException(sDocID, finEx); }

			// Listeners are notified inside the finally block, so they hear of the end of the
			// attempt on both the success and the failure path.
			if(statusListener != null)
			 statusListener.statusChanged(new StatusEvent(viewerSource, 4, "0"));
			
			if(listeners != null)
				notifyListeners(new StatusEvent(viewerSource, 4, "0"), listeners);


	        jiLogManager.blockTrace = logBlockTraceStatus;
		}
		
		// The cause's message is added only when it is non-null and non-empty; for example, a
		// cause with message "Not in GZIP format" gives "Unable to decompress gzip data: Not in
		// GZIP format".
		if(!bOK)
		{
			String exMessage = "Unable to decompress gzip data";

			if(decompressExMsg != null && decompressExMsg.length() > 0)
			{
				exMessage = exMessage + ": " + decompressExMsg;
			}
			throw new IOException(exMessage);	
		}
		
		return sCacheFile;
	}
	
	
	/**
	 * Each non-null element is cast to StatusListener2. An element of another type throws
	 * ClassCastException, which is caught and printed, and the remaining elements are then not
	 * notified.
	 */
	private static final void notifyListeners(StatusEvent evt, Set<EventListener> listeners)
	{
		try
		{
			if(listeners != null)
			{
				Iterator<EventListener> lit = listeners.iterator();
				while(lit.hasNext())
				{
					EventListener x = lit.next();
					
					if(x != null)
						((StatusListener2)x).statusChanged(evt);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
