/*
 * Decodes an image given by URL by borrowing a document from a shared resource pool, opening the
 * URL in it and taking its rendered image. The pool key is built on the first decode that needs it
 * and then reused. Once an image has been rendered, it is cached and returned for every later
 * call, whatever URL is passed, without touching the pool again. Errors are logged rather than
 * thrown, so callers receive null when nothing has been rendered.
 */
package lorvarix.filter.email;

import java.awt.Image;
import java.net.URL;

import app.document.Document2;
import ji.document.pool.DocumentPoolItemKey;
import ji.document.pool.jiDocumentPoolItemDefaults;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.logging.jiLogManagerProxy;
import ji.pool.PoolItem;
import ji.pool.ResourcePool;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/** Custom image file decoder */

public class EmbeddedImageDecoder {
	private String logContext;
	private Document2 document;
	private DocumentPoolItemKey poolItem = null;
	private jiLogManagerProxy logProxy;
	/**
	 * Once this is non-null, decodeImage skips all pool work and returns it for any URL.
	 */
	private Image cachedImage;		// Cached version of last image

	public EmbeddedImageDecoder(String logContext, Document2 doc) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
			jiLogManager.logText(logContext, "Using custom image decoder");
		}

		this.logContext = logContext;
		this.document = doc;

		logProxy = new jiLogManagerProxy(logContext);
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
			jiLogManager.logText(logContext,
					"Custom image decoder created.");
		}
	}

	public Image decodeImage(URL url) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
			jiLogManager.logText(logContext, "Embedded image: " + url);
		}
		// decode image.
		if (cachedImage == null && url != null) {
			CacheManager cache = CacheManager.getInstance(
					logContext);

			// Built once per decoder, so later decodes ask the pool for the same kind of item.
			if (poolItem == null) {
				poolItem = new DocumentPoolItemKey(ViewerUtil
						.findAppletForId(logContext), // TODO: could look for
						// document.parent.parentApplet
						document.getParentjiApplet(), document.getLicense(),
						ThreadUtil.currentContext(), cache, logContext, document, true, logProxy,
						document.isEncryptedParameters(), true, 1);
			}

			String svc = url.toExternalForm();
			PoolItem entryImage = null;

			ResourcePool pool = jiDocumentPoolItemDefaults
					.getInstance();
			try {
				// The acquired item is released in the finally block even when opening or
				// rendering throws, so it goes back to the pool.
				entryImage = pool.acquire(poolItem, true, null);
				if (entryImage != null) {
					Document2 imageTk = entryImage
							.getDocument();

					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
						jiLogManager.logText(logContext,
								"Image toolkit created " + entryImage.getKey());
					}

					Object svcCur = imageTk.getCurrentDoc();
					// The pooled document is replaced only when it does not already hold this
					// URL's string form; when it does, the open and render steps are skipped.
					if (svcCur == null || !svcCur.equals(svc)) {
						imageTk.closeCurrent(); // Remove old document if
						// exists

						if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
							jiLogManager.logText(logContext,
									"Open Image in pool Item");
						}

						imageTk.openUrl(url, 1);

						if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
							jiLogManager.logText(logContext,
									"Get rendered image");
						}

						cachedImage = imageTk.getRenderedImage();

						if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
							jiLogManager.logText(logContext,
									"Image rendered");
						}
					}
				}
			} catch (Exception e) {
				// The exception is reported to the log manager and not rethrown, so the method
				// goes on to return whatever is cached, possibly null.
				jiLogManager.handleException(logContext, e);
			} finally {
				if (entryImage != null) {
					pool.release(entryImage);
				}
			}
		}

		return cachedImage;
	}
}
