package ji.streamer.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The store of a worker servlet's job results: one file per job (named by the job's key, the
 * decimal job id) in the cache directory, and per job its status code and the job id the printer
 * gave it. After the job itself has gone, the status reads come from here.
 */
public class DocumentCache
{
	private final File directory;
	private final Map<Long, Integer> statuses = new HashMap<Long, Integer>();
	private final Map<Long, Integer> jobIds = new HashMap<Long, Integer>();

	public DocumentCache(File directory) throws IOException
	{
		this.directory = directory;
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Unable to create cache directory " + directory);
		}
	}

	public File getDirectory()
	{
		return directory;
	}

	/**
	 * One stored result.
	 */
	public class Entry
	{
		private final File file;

		Entry(File file)
		{
			this.file = file;
		}

		public InputStream openStream() throws IOException
		{
			return new FileInputStream(file);
		}
	}

	private File fileFor(String key)
	{
		return new File(directory, key + ".dat");
	}

	/**
	 * The stored result of a job; opening it fails when there is none.
	 */
	public Entry getEntry(long id)
	{
		return new Entry(fileFor(Long.toString(id)));
	}

	public OutputStream openPrintOutput(long id) throws IOException
	{
		return openStream(Long.toString(id));
	}

	public void closePrintOutput(long id)
	{
		closeStream(Long.toString(id));
	}

	/**
	 * Opens the result file of the job with the given key for writing, replacing an earlier one.
	 */
	public OutputStream openStream(String key) throws IOException
	{
		return new FileOutputStream(fileFor(key));
	}

	/**
	 * Called once the result is written; the caller has closed the stream.
	 */
	public void closeStream(String key)
	{
	}

	/**
	 * Drops a job's result file and records.
	 */
	public synchronized void removePrintData(long id)
	{
		fileFor(Long.toString(id)).delete();
		statuses.remove(id);
		jobIds.remove(id);
	}

	public synchronized void setPrintStatus(long id, int status)
	{
		statuses.put(id, status);
	}

	public synchronized void setPrintJobId(long id, int jobId)
	{
		jobIds.put(id, jobId);
	}

	/**
	 * The status code recorded for the job (0 queued, 1 processing, 2 pages, 3 complete, below 0
	 * an error), or null when none was recorded.
	 */
	public synchronized Integer getPagesProcessed(long id)
	{
		return statuses.get(id);
	}

	/**
	 * The job id the printer reported when the job ended (the last page printed), or null.
	 */
	public synchronized Integer getTotalPages(long id)
	{
		return jobIds.get(id);
	}
}
