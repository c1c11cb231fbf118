package app.zip;

import app.io.ByteSinkStream;
import app.io.DataSink;
import app.io.StreamFactory;
import app.util.ViewerUtil;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;
import valritor.util.PathUtils;
import valritor.zip.ZipArchive;

/**
 * Extracts zip entries into cache files and keeps the key-to-path pairs from the latest extract
 * call.
 */
public class ZipExtractor
{
	// Entry keys mapped to extracted cache paths, as "key<:>path"
	String[] extractedPaths = null;

	/**
	 * Returns the cache path of the first file entry written, or null if none was written. With
	 * bExtractAll false it stops after that first entry. Exceptions are printed, not thrown, so a
	 * failure partway returns whatever first path was already set.
	 */
	public final String extract(String     sZipFile,
	                            Object     viewerSource,
	                            String     sDocID,
	                            boolean    bExtractAll,
								String     zipKeyExtra,
								boolean    bHashedNames,
								boolean	   defaultBottom)
	{
		boolean            logBlockTraceStatus = false;
		String             firstOutputPath = null;

		try
		{
		    logBlockTraceStatus = jiLogManager.blockTrace;
		    jiLogManager.blockTrace = true;

			ZipArchive.EntryInfo[] zipEntries = ZipArchive.readEntries(sZipFile);

			if(zipEntries != null)
			{
				// Open zip file reference in input stream
				ZipArchive.ArchiveFile zipRef = new ZipArchive.ArchiveFile(sZipFile, "r");
				try
				{
				// Init wrapper
				ZipArchive wfZip = new ZipArchive(sDocID);

				// Output cache file path
				String cacheFile = null;

				boolean done = false;
				
				// Sized and indexed like zipEntries, so blank and directory entries leave null
				// slots. Each call with entries replaces the array.
				extractedPaths = new String[zipEntries.length]; 
				
				// Extract the entries one by one in sequence
				for(int i = 0; !done && i < zipEntries.length; i++)
				{
					String keyString = zipEntries[i].name;

					if(!ViewerUtil.isBlank(keyString))
					{
						// Keys are lowercased before normalizing, so names that differ only in
						// case give the same key.
						keyString = ViewerUtil.normalizePath(keyString.toLowerCase());

						// Skip keys ending in a slash (directories)
						if(!keyString.endsWith("\\") && !keyString.endsWith("/"))
						{
							CacheManager cacheManager = CacheManager.forDocument(sDocID);
							Object imgLoadListener = null;
							String extractedPath = null;

							if(bHashedNames)
							{
								// The hash input joins zipKeyExtra and the key, e.g. "doc1" and
								// "a/b.txt" give "doc1/a/b.txt".
								long uniqueEntryHash = ViewerUtil.hashString(zipKeyExtra + "/" + keyString);
								cacheFile = cacheManager.getFilePath(CacheManager.getCacheDirectory(), false, uniqueEntryHash, extractedPath);
							}
							else
							{
								extractedPath = cacheManager.nextTempFileName();

								// Replace the name portion, leaving the rest untouched.
								cacheFile = ViewerUtil.replaceAll(extractedPath, PathUtils.getFileName(extractedPath), PathUtils.getFileName(zipEntries[i].name));
							}

							if(firstOutputPath == null)
							  firstOutputPath = cacheFile;

							DataSink dataOut = null;

							dataOut = StreamFactory.getInstance().openFile(cacheFile, true, false, 0, false, sDocID);
							ByteSinkStream bwo = new ByteSinkStream(dataOut);

							try
							{
								// Extract the entry into the cache file
								wfZip.extractEntry(zipRef, zipEntries[i], bwo);
							}
							finally
							{
								// Close the wrapper stream before the underlying sink
								bwo.close();
								dataOut.close();
							}

							extractedPaths[i] = keyString + "<:>" + cacheFile;

							// Returning here leaves only this entry filled in extractedPaths.
							if(!bExtractAll) return (firstOutputPath);
						}
					} // NE checks
				} // iterates the zipEntries
				}
				finally
				{
					zipRef.close();
				}
			} // Inner block if we're dealing with zip files
		} // outer block try
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
	        jiLogManager.blockTrace = logBlockTraceStatus;
		} // finally

		return firstOutputPath;
	} // method
	

	/**
	 * Returns the field itself, not a copy. It is null until an extract call finds entries.
	 */
	public final String[] getExtractedPaths()
	{
		return extractedPaths;
	}
}
