/*
 * Supplies what attachment resolution needs: local paths of fetched text or attachment files, and
 * cached entries looked up by url.
 */
package app.net;

import app.document.ImageRef;
import app.document.ImageWriter2;

public interface ResourceResolver
{
	
	public String fetchText (String url, boolean isEncrypted) throws Exception;
	
	public CacheEntry getAttachmentInfo (String urlString, String logSource);
	
	public String fetchAttachment (String logSource, ImageRef attachmentRef, ImageWriter2 filter, boolean isEncrypted) throws Exception;

}
