package ji.streamer.cache;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;

import ji.document.datasource.DocumentSource;

/**
 * The document of a server job, fetched into the cache: one source, or one source per page URL of
 * a multi-page document. Released when the job is done with it.
 */
public class CachedPages extends DocumentCache
{
	private final List<DocumentSource> sources;
	private final List<String> names;

	public CachedPages(File directory, List<DocumentSource> sources, List<String> names) throws IOException
	{
		super(directory);
		this.sources = sources;
		this.names = names;
	}

	public boolean isMultiPage()
	{
		return sources.size() > 1;
	}

	/**
	 * The (first) source of the document.
	 */
	public DocumentSource getDocumentSource()
	{
		return sources.isEmpty() ? null : sources.get(0);
	}

	/**
	 * Deletes the cached copies.
	 */
	public void release() throws IOException
	{
		for (DocumentSource source : sources) {
			String path = source.getPath();
			if (path != null) {
				new File(path).delete();
			}
		}
	}

	public CacheIterator iterator()
	{
		return new CacheIterator();
	}

	/**
	 * Walks the cached sources: nextDocumentSource and then nextSourceName read the current entry,
	 * and nextSourceName moves on; advance releases the current entry and moves on.
	 */
	public class CacheIterator
	{
		private int index;

		public boolean hasNext()
		{
			return index < sources.size();
		}

		public DocumentSource nextDocumentSource()
		{
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return sources.get(index);
		}

		public String nextSourceName()
		{
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return names.get(index++);
		}

		public void advance() throws IOException
		{
			DocumentSource source = nextDocumentSource();
			index++;
			String path = source.getPath();
			if (path != null) {
				new File(path).delete();
			}
		}
	}
}
