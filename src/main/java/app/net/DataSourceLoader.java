package app.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.document.ImageRef;
import app.document.ImageWriter2;
import ji.document.datasource.DocumentSource;
import ji.document.datasource.FileSource;
import ji.http.HttpResponse;
import ji.v1event.PageCountEvent;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import app.util.UrlReader;
import app.util.ViewerUtil;
import app.zip.GzipFetcher;
import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/**
 * The document loader of one viewer (named by its log tag). It fetches URLs through UrlReader into
 * cache files, opens local files, keeps a cache of earlier downloads shared by all loaders, and hands
 * multipart page streams to a PageStreamTask whose status and page-count events come back here and
 * go on to the listener of the current load. Errors sent by the server in an X-Error header are
 * URL-encoded UTF-8 (encode and decodeErrorHeader).
 */
public class DataSourceLoader
{
	/**
	 * Lets the caller adjust a connection after it is opened and before it connects.
	 */
	public interface ConnectionCallback
	{
		void configure(URLConnection connection);
	}

	/** Downloads of all loaders, keyed by URL, owned by the tags that loaded them. */
	private static final NetCache cache = new NetCache();
	/** Last known page count per page URL: count and whether it is final. */
	private static final Map<String, int[]> pageCounts = new HashMap<String, int[]>();
	private static long nextNetId = 1;

	private final String tag;
	/** URL keys this loader has put or found in the cache (its tag holds them). */
	private final List<String> owned = new ArrayList<String>();

	private StatusListener2 listener;
	private Object statusContext;
	private URL pageUrl;
	private String encodingHint;
	private int resolution;
	private boolean fromCache;
	private long transferTime;
	private long bytesReceived;
	private long bytesSent;
	private long startTime;
	private String lastError;
	/** Configures the connections of load and loadBulk; none unless set. */
	private ConnectionCallback requestSettings;
	/** The context of the document the loader works for (setContext). */
	private Object context;

	public DataSourceLoader(String tag)
	{
		this.tag = tag;
	}

	/**
	 * The key under which this tag's page stream data is cached.
	 */
	public static String getCacheKey(String tag)
	{
		return Long.toString(ViewerUtil.hashString(tag));
	}

	/**
	 * Encodes a message for an X-Error header (URL-encoded UTF-8).
	 */
	public static String encode(String message)
	{
		if (message == null) {
			return "";
		}
		try {
			return URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return message;
		}
	}

	/**
	 * Decodes an X-Error header written by encode. A value that is not validly encoded is returned as
	 * it came.
	 */
	public static String decodeErrorHeader(String header)
	{
		if (header == null) {
			return null;
		}
		try {
			return URLDecoder.decode(header, "UTF-8");
		} catch (Exception e) {
			return header;
		}
	}

	/**
	 * Loads a URL, from the cache when useCache is set and it holds the URL. Status goes to the
	 * listener when it is a StatusListener2 (else to the one given before); owner travels with the
	 * status events. Returns null when
	 * the server reports an error or sends nothing; getLastError then tells why.
	 */
	public DocumentSource loadUrl(URL url, boolean useSession, boolean useCache, String accept, Object listener,
			boolean reload, Object owner) throws Exception
	{
		begin(url, listener, owner);
		String key = url.toString();
		if (useCache && !reload) {
			DocumentSource cached = getCached(url);
			if (cached != null) {
				fromCache = true;
				synchronized (cache) {
					cache.register(key, tag);
				}
				owned.add(key);
				return cached;
			}
		}
		return fetch(url, useSession, accept);
	}

	/**
	 * As loadUrl, reporting the title and message to the listener as the load starts and finishes.
	 * flags and cancellable are not used by this loader.
	 */
	public DocumentSource loadWithProgress(int flags, URL url, boolean useSession, boolean useCache, String accept,
			String title, String message, boolean cancellable, Object listener, Object parent, Object owner)
			throws Exception
	{
		begin(url, listener, owner);
		fireStatusEvent(new StatusEvent(this, 9, title, 0, owner));
		fireStatusEvent(new StatusEvent(this, 9, message, 0, owner));
		DocumentSource source = loadUrl(url, useSession, useCache, accept, listener, false, owner);
		fireStatusEvent(new StatusEvent(this, 9, message, 100, owner));
		return source;
	}

	/**
	 * Opens a local file, or returns null (and reports the error) when it does not exist.
	 */
	public DocumentSource loadLocal(String path, String encoding, Object listener, Object owner)
	{
		begin(null, listener, owner);
		encodingHint = encoding;
		DocumentSource source = new FileSource(path, encoding);
		try {
			if (source.isAvailable(tag)) {
				return source;
			}
		} catch (IOException e) {
			jiLogManager.handleException(tag, e);
		}
		lastError = "File not found: " + path;
		fireStatusEvent(new StatusEvent(this, 9, lastError, 100, owner));
		return null;
	}

	/**
	 * Loads a URL for a document: status goes to the listener, the request is configured by
	 * settings, label names the cache entry. type and messageKey are not used by this loader.
	 */
	public DocumentSource load(int type, URL url, boolean useSession, boolean useCache, String label, String messageKey,
			ConnectionCallback settings, boolean reload, Object owner, Object listener, Object progress) throws Exception
	{
		begin(url, listener, owner);
		if (useCache && !reload) {
			DocumentSource cached = getCached(url);
			if (cached != null) {
				fromCache = true;
				synchronized (cache) {
					cache.register(url.toString(), tag);
				}
				owned.add(url.toString());
				return cached;
			}
		}
		ConnectionCallback previous = requestSettings;
		requestSettings = settings;
		try {
			return fetch(url, useSession, null);
		} finally {
			requestSettings = previous;
		}
	}

	/**
	 * Loads the resources a document needs into the cache, each from its own URL (URLs already
	 * cached are skipped), and returns the summed transfer record, or null when none was loaded.
	 * The bulk URL names the request the resources belong to; it is only logged.
	 */
	public CacheEntry loadBulk(int type, URL bulkUrl, URL[] resources, boolean useSession, boolean useCache, String label,
			String messageKey, ConnectionCallback settings, boolean reload, Object context, Object listener,
			boolean quiet, Object progress, boolean wait) throws Exception
	{
		if (jiLogManager.isTraceNet()) {
			jiLogManager.logText(tag, "> Net: loading " + resources.length + " resources for " + bulkUrl);
		}
		CacheEntry total = null;
		long time = 0, received = 0, sent = 0;
		for (URL resource : resources) {
			if (resource == null || (useCache && !reload && getCached(resource) != null)) {
				continue;
			}
			if (load(type, resource, useSession, false, label, messageKey, settings, true, context, listener, progress) != null) {
				if (total == null) {
					total = createEntry(bulkUrl.toString(), tag);
				} else {
					total.accumulate(createEntry(resource.toString(), tag));
				}
				time += transferTime;
				received += bytesReceived;
				sent += bytesSent;
			}
		}
		transferTime = time;
		bytesReceived = received;
		bytesSent = sent;
		return total;
	}

	/**
	 * Loads a data source for the context set with setContext; encoding is the expected character
	 * encoding of the data. Returns null (and reports why) when nothing could be loaded.
	 */
	public DocumentSource openDataSource(int type, URL url, boolean useSession, boolean useCache, String accept,
			String title, String message, boolean reload, Object listener, Object owner, boolean quiet, Object progress,
			String encoding, boolean suppressWarnings) throws Exception
	{
		DocumentSource source = loadUrl(url, useSession, useCache, accept, listener, reload, owner);
		if (source == null && !suppressWarnings) {
			jiLogManager.logText(tag, message + ": " + lastError);
		}
		if (encodingHint == null) {
			encodingHint = encoding;
		}
		return source;
	}

	/**
	 * Writes an attachment of a document into a cache file and records its path in the reference
	 * (localFilename). With useCache, an attachment whose file is already there is not written again.
	 */
	public void loadSource(String logTag, ImageRef attachment, ImageWriter2 source, boolean useCache) throws Exception
	{
		if (useCache && attachment.localFilename != null && new File(attachment.localFilename).isFile()) {
			return;
		}
		String name = "att" + ViewerUtil.hashString(logTag + "/" + attachment.internalId + "/" + attachment.getFilename());
		String path = cachePath(name + ".tmp");
		OutputStream out = new FileOutputStream(path);
		try {
			source.writeImage(attachment, out);
		} finally {
			out.close();
		}
		attachment.localFilename = path;
	}

	/**
	 * Sets the context of the document the loader works for.
	 */
	public void setContext(Object context)
	{
		this.context = context;
	}

	/**
	 * Status of the loads that follow goes to the listener.
	 */
	public void startPreprocessing(StatusListener2 listener)
	{
		this.listener = listener;
	}

	/**
	 * Ends what startPreprocessing began: status no longer goes to that listener.
	 */
	public void endPreprocessing(StatusListener2 listener)
	{
		if (this.listener == listener) {
			this.listener = null;
		}
	}

	/**
	 * The connection settings of this loader's requests (none unless set), for load and loadBulk.
	 */
	public ConnectionCallback getRequestSettings()
	{
		return requestSettings;
	}

	/**
	 * Whether the server offers a feature: its property is "true".
	 */
	public static boolean isEnabled(String tag, Map<String, String> properties, String feature)
	{
		return properties != null && "true".equalsIgnoreCase(properties.get(feature));
	}

	/**
	 * Whether downloads for the tag are kept in the cache: they are while the tag's cache folder
	 * exists.
	 */
	public static boolean isCaching(String tag)
	{
		return new File(CacheManager.forPath(tag).getDirectory()).isDirectory();
	}

	/**
	 * Returns the cached download of the URL when its file still exists, or null.
	 */
	public DocumentSource getCached(URL url)
	{
		CacheEntry entry;
		synchronized (cache) {
			entry = cache.getData(url.toString());
		}
		if (entry == null || !entry.hasFile(tag)) {
			return null;
		}
		return new FileSource(cachePath(entry.fileName), entry.charset.length() == 0 ? null : entry.charset);
	}

	/**
	 * Gives up this loader's hold on the URL's cache entry; the file goes with the last holder.
	 */
	public void releaseCached(URL url, String owner)
	{
		release(url.toString(), owner);
		owned.remove(url.toString());
	}

	/**
	 * Ends this loader's work: its listener is dropped. Its downloads stay in the tag's cache, held
	 * by the tag (which other loaders of the viewer share), so a source it returned can still be
	 * read after the release; releaseCached gives up a download.
	 */
	public void release()
	{
		owned.clear();
		listener = null;
		statusContext = null;
	}

	/**
	 * The timing and sizes of the last transfer, as a cache entry labelled with the key.
	 */
	public CacheEntry createEntry(String key, String logTag)
	{
		CacheEntry entry = new CacheEntry(ViewerUtil.hashString(key), key);
		entry.urlKey = key;
		entry.startTime = startTime;
		entry.endTime = startTime + transferTime;
		entry.sentBytes = bytesSent;
		entry.receivedBytes = bytesReceived;
		entry.endSize = bytesReceived;
		entry.errorCount = lastError == null ? 0 : 1;
		return entry;
	}

	public boolean isFromCache()
	{
		return fromCache;
	}

	public long getTransferTime()
	{
		return transferTime;
	}

	public long getBytesReceived()
	{
		return bytesReceived;
	}

	public long getBytesSent()
	{
		return bytesSent;
	}

	/**
	 * The charset named by the last response's Content-Type, or null.
	 */
	public String getEncodingHint()
	{
		return encodingHint;
	}

	/**
	 * The resolution the server gave in an X-Resolution header, or 0.
	 */
	public int getResolution()
	{
		return resolution;
	}

	public String getLastError()
	{
		return lastError;
	}

	/**
	 * The URL of the page being loaded; page stream events for other pages are not passed on.
	 */
	public URL getPageUrl()
	{
		return pageUrl;
	}

	/**
	 * The owner given with the current load; it travels with the status events.
	 */
	public Object getStatusContext()
	{
		return statusContext;
	}

	public void fireStatusEvent(StatusEvent event)
	{
		StatusListener2 target = listener;
		if (target != null) {
			target.statusChanged(event);
		}
	}

	public void firePageCountEvent(PageCountEvent event)
	{
		fireStatusEvent(event);
	}

	/**
	 * Records the page count reported for a page URL; complete marks it final.
	 */
	public void updatePageCount(URL url, int count, boolean complete)
	{
		if (url == null) {
			return;
		}
		synchronized (pageCounts) {
			pageCounts.put(url.toString(), new int[] { count, complete ? 1 : 0 });
		}
	}

	private void begin(URL url, Object listener, Object owner)
	{
		if (listener instanceof StatusListener2) {
			this.listener = (StatusListener2) listener;
		}
		this.statusContext = owner;
		if (url != null) {
			pageUrl = url;
		}
		fromCache = false;
		encodingHint = null;
		lastError = null;
		transferTime = bytesReceived = bytesSent = 0;
	}

	private void release(String key, String owner)
	{
		CacheEntry entry;
		boolean gone;
		synchronized (cache) {
			entry = cache.getData(key);
			gone = cache.remove(key, owner);
		}
		if (gone && entry != null && entry.fileName != null) {
			new File(cachePath(entry.fileName)).delete();
		}
	}

	private String cachePath(String fileName)
	{
		return CacheManager.forPath(tag).getDirectory() + File.separator + fileName;
	}

	/**
	 * Opens the URL and stores the body: a multipart page stream through a PageStreamTask, anything
	 * else straight into a cache file.
	 */
	private DocumentSource fetch(URL url, boolean useSession, String accept) throws Exception
	{
		startTime = System.currentTimeMillis();
		URLConnection con = UrlReader.openConnectionWithAccept(url, accept, useSession, tag, requestSettings);
		String error = con.getHeaderField("X-Error");
		if (!ViewerUtil.isEmpty(error)) {
			return fail(decodeErrorHeader(error));
		}
		error = UrlReader.readConnectionText(con, tag);
		if (error != null) {
			return fail(error);
		}
		HttpResponse response = new HttpResponse(con);
		String contentType = con.getContentType();
		encodingHint = response.getParameter("Content-Type", "charset");
		resolution = con.getHeaderFieldInt("X-Resolution", 0);

		long netId;
		synchronized (DataSourceLoader.class) {
			netId = nextNetId++;
		}
		String key = url.toString();
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
			PageStreamTask task = new PageStreamTask(this, CacheManager.forPath(tag), tag, 0, netId, url);
			task.begin(tag, con.getInputStream(), response);
			// The data part is copied once its checksum is set.
			for (int i = 0; i < 550 && task.getChecksum() == -1; i++) {
				Thread.sleep(50);
			}
			String path = task.getCachedSource();
			if (path == null || task.getChecksum() == -1) {
				return fail("No page data received from " + url);
			}
			bytesReceived = task.getCachedLength();
			// Gzipped data opens as its unzipped bytes (still v1enc-encoded when it was encrypted first).
			if (task.isGzipped() && (task.isEncryptedGzip() || !task.isEncrypted())) {
				path = GzipFetcher.decompressToCache(path, false, this, tag, null, null, true, false);
			}
			transferTime = System.currentTimeMillis() - startTime;
			FileSource fileSource = new FileSource(path, encodingHint);
			fileSource.setEncrypted(task.isEncrypted());
			// The page data lies in the tag's page cache (CacheManager), not among the downloads.
			return fileSource;
		}
		String fileName = "net" + ViewerUtil.hashString(key) + "_" + netId + ".tmp";
		String path = cachePath(fileName);
		InputStream in = con.getInputStream();
		OutputStream out;
		try {
			out = new FileOutputStream(path);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				bytesReceived += n;
			}
		} finally {
			out.close();
			in.close();
		}
		DocumentSource source = new FileSource(path, encodingHint);
		transferTime = System.currentTimeMillis() - startTime;
		if (jiLogManager.isTraceNet()) {
			jiLogManager.logText(tag, "> Net(" + netId + "): " + bytesReceived + " bytes from " + url + " in "
					+ transferTime + " ms");
		}

		CacheEntry entry = createEntry(key, tag);
		entry.fileName = fileName;
		entry.contentType = contentType == null ? "" : contentType;
		entry.charset = encodingHint == null ? "" : encodingHint;
		synchronized (cache) {
			cache.register(key, tag);
			CacheEntry old = cache.getData(key);
			if (old != null && old.fileName != null && !old.fileName.equals(fileName)) {
				new File(cachePath(old.fileName)).delete();
			}
			cache.setData(key, entry);
		}
		owned.add(key);
		return source;
	}

	private DocumentSource fail(String message)
	{
		lastError = message;
		transferTime = System.currentTimeMillis() - startTime;
		jiLogManager.logText(tag, message);
		fireStatusEvent(new StatusEvent(this, 9, message, 100, statusContext));
		return null;
	}
}
