package ji.streamer.servlet;

import app.io.StreamOpener;

/**
 * What a server module gives the renderers of its jobs: the directory their documents are cached
 * in and the opener for their temporary streams (null for the default one).
 */
public class StreamContext
{
	private final String cachePath;
	private final StreamOpener streamOpener;

	public StreamContext(String cachePath, StreamOpener streamOpener)
	{
		this.cachePath = cachePath;
		this.streamOpener = streamOpener;
	}

	public StreamOpener getStreamOpener()
	{
		return streamOpener;
	}

	/**
	 * The cache directory of the documents.
	 */
	public String getDocumentConfig()
	{
		return cachePath;
	}
}
