package ji.streamer.splitter;

import java.util.Map;

import ji.streamer.cache.DocumentCache;
import ji.streamer.servlet.ServletSession;

/**
 * What a splitter is asked to split: the job's key, the cached document (or null to fetch it),
 * the job's options and its split parameters.
 */
public class SplitRequest
{
	private final String jobKey;
	private final DocumentCache cache;
	private final boolean reload;
	private final ServletSession session;
	private final Map<String, String> parameters;
	private final Map<String, String> options;

	public SplitRequest(String jobKey, DocumentCache cache, boolean reload, ServletSession session,
			Map<String, String> parameters, Map<String, String> options)
	{
		this.jobKey = jobKey;
		this.cache = cache;
		this.reload = reload;
		this.session = session;
		this.parameters = parameters;
		this.options = options;
	}

	/**
	 * The cached document, or null when it is to be fetched.
	 */
	public DocumentCache getCache()
	{
		return cache;
	}

	public String getJobKey()
	{
		return jobKey;
	}
}
