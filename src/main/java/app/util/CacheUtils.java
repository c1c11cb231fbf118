package app.util;

import java.util.Hashtable;
import app.filter.FilterContext;
import app.filter.PassThroughFilter;
import ji.filter.output.PageSource;
import ji.net.multipart.MimeTypes;
import valritor.io.CacheManager;

/**
 * Utilities for the caching subsystem.
 */
public class CacheUtils extends MimeTypes {

	/**
	 * Return a cache path based on the content type for this resource. The
	 * "v1" suffix is appended, preceded by "s." when outcome is 1.
	 * 
	 * @return The cache path, will not be null
	 */
	public static final String buildCachePath(String contentType,
			String extension, int outcome) {

		// The path is the cache directory, then the category, then the suffix, e.g. category
		// "image" with outcome 1 gives "images.v1" and otherwise "image.v1".
		String cacheBase = CacheManager.getCacheDirectory() + lookupExtension(
				MimeTypes.categories, contentType, extension);
		if (outcome == 1)
			return cacheBase + "s." + "v1";
		else
			return cacheBase + "." + "v1";
	}

	/** Looks up the cache category for the content type and extension. */
	private static final String lookupExtension(Hashtable categories,
			String contentType, String extension) {

		// Lookup order is content type plus extension, then extension alone, then, for
		// octet-stream only, the content type. Anything unmatched falls back to "binary".
		String ret = (String) categories.get((contentType + extension).toLowerCase());
		if (ret == null && extension != null) {
			ret = (String) categories.get(extension.toLowerCase());
		}
		if ("application/octet-stream".equals(contentType)) {
			if (ret == null && extension != null)
				ret = (String) categories.get(extension.toLowerCase());
			if (ret == null && contentType != null)
				ret = (String) categories.get(contentType.toLowerCase());
		}
		if (ret == null)
			ret = "binary";
		return ret;
	}

	/**
	 * Checks whether the filter passes the content through unchanged.
	 */
	public static boolean isPassThrough(FilterContext fc) {
		// && binds tighter than ||, so a PassThroughFilter always passes, but a PageSource passes
		// only when it is available.
		return fc instanceof PassThroughFilter || fc instanceof PageSource
				&& ((PageSource) fc).isAvailable();
	}

	/** The file extension of the mime type with its dot (".png"), or "" for an unknown type. */
	public static String getExtension(String mimeType) {
		String ext = getExtensionForMime(mimeType);
		return (ext == null || ext.length() == 0) ? "" : "." + ext;
	}

	/** A path with both kinds of slash turned to the platform's separator. */
	public static String normalizePath(String path) {
		if (path == null)
			return null;
		return path.replace('/', java.io.File.separatorChar).replace('\\', java.io.File.separatorChar);
	}

	/** The path of a new temporary file in the cache, with the extension of the mime type. */
	public static String getTempFileName(String mimeType) {
		String path = CacheManager.getInstance(null).nextTempFileName();
		String ext = getExtension(mimeType);
		return (ext.length() == 0) ? path : path.substring(0, path.length() - ".tmp".length()) + ext;
	}

	/** The last segment of a path or URL path (the name without its folders). */
	public static String getBaseName(String path) {
		if (path == null)
			return null;
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(slash + 1);
	}
}
