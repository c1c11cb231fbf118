/*
 * Serves image tiles either at once or through one shared background worker. fetchImage crops a
 * cached image, or builds one on the caller's thread when there is no callback. Otherwise it adds
 * a FetchRequest to a queue shared by every instance and calls startWorker. The worker runs run()
 * on the instance that started it: it takes requests in order, builds each image and hands it to
 * that request's callback. A static flag lets startWorker start a thread only when it can switch
 * that flag from true to false.
 */
package ji.res;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.ViewerUtil;
import ui.awt.ThreadUtil;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

public class ImageFetcher implements Runnable {
	/*
	 * <code>Image</code>s are fetched one after another by a worker thread.
	 * Each <code>FetchRequest</code> is passed to a <code>BlockingQueue<FetchRequest></code>.
	 */
	private static final BlockingQueue<FetchRequest> requestQueue = new LinkedBlockingQueue<FetchRequest>();

	/** Id checked for stopping the worker and used as fallback when logging. */
	private final String fallbackId;

	/** True while no worker thread has been started. */
	private static final AtomicBoolean workerAllowed = new AtomicBoolean(true);

	public ImageFetcher(final String pId) {
		this.fallbackId = pId;
	}

	@Override
	public void run() {
		try {
			while (!ViewerUtil.isLoadFlagOne(this.fallbackId)) {
				FetchRequest requestToFetch = null;
				try {
					// Waiting at most two seconds lets an idle worker end instead of blocking
					// forever; null means the queue stayed empty that long.
					requestToFetch = requestQueue.poll(2, TimeUnit.SECONDS);
					if (requestToFetch == null) {
						break;
					}
					final BufferedImage image = ImageOps.createImage(requestToFetch.zoomLevel, requestToFetch.originX, requestToFetch.originY, 11, 11, requestToFetch.component, requestToFetch.size, requestToFetch.color, requestToFetch.parentId);
					requestToFetch.callback.onImageLoaded(requestToFetch.requester, image);
				} catch (Exception e) {
					// A failing request is logged under its parentId, or under the fallback id
					// when none was taken or it has none, and the loop goes on.
					jiLogManager.handleException((requestToFetch == null || requestToFetch.parentId == null) ? this.fallbackId : requestToFetch.parentId, e);
				}
			}
		} finally {
			// Once the load flag is set, the shared flag stays false, so startWorker starts no new
			// thread.
			if (!ViewerUtil.isLoadFlagOne(this.fallbackId)) {
				// Usually the flag is false while this worker runs, so the first compareAndSet
				// sets it to true and that operand is false; the worker then reruns only if
				// requests are waiting and it can take the flag back. If the flag was already
				// true, that compareAndSet fails and the worker reruns at once.
				if (!workerAllowed.compareAndSet(false, true) || (!requestQueue.isEmpty() && workerAllowed.compareAndSet(true, false))) { // must be set, otherwise no further worker thread is started
					this.run();
				}
			}
		}
	}

	/**
	 * The daemon thread runs pFallbackObject.run(), so that object's fallbackId, not pId, decides
	 * when the worker stops.
	 */
	private static synchronized void startWorker(final String pId, final ImageFetcher pFallbackObject) {
		if ((!ViewerUtil.isLoadFlagOne(pId)) &&
		    workerAllowed.compareAndSet(true, false)) {
			ThreadUtil.createDaemonThread(pId, pFallbackObject, true);
		}
	}

	/** Returns the image at once if possible, otherwise queues a request and returns null. */
	public synchronized BufferedImage fetchImage(final int pOriginX, final int pOriginY, final int pZoomLevel, final StatusListener2 pSizeListener, final Color pColor, final ImageCallback pCallback, final Object pRequester, final Component pComponent, final String pParentId) {
		final BufferedImage hi = ImageOps.getCachedImage(pZoomLevel, pColor, pComponent, pParentId);
		if (null != hi) {
			return ImageOps.cropImage(hi, pOriginX, pOriginY, 11, 11, false);
		} else if (pCallback == null) {
			// With no callback there is nobody to notify later, so the image is built
			// synchronously; a failure is logged and gives null.
			try {
				return ImageOps.createImage(pZoomLevel, pOriginX, pOriginY, 11, 11, pComponent, pSizeListener, pColor, pParentId);
			} catch (Exception e) {
				jiLogManager.handleException(pParentId, e);
				return null;
			}
		} else {
			final FetchRequest fetchRequest = new FetchRequest(pZoomLevel, pOriginX, pOriginY, pSizeListener, pColor, pCallback, pRequester, pComponent, pParentId);
			synchronized (requestQueue) {
				// contains uses FetchRequest.equals, so a request differing only in
				// callback or requester is dropped and its callback never runs.
				if (requestQueue.isEmpty() || !requestQueue.contains(fetchRequest)) {
					requestQueue.add(fetchRequest);
				}
			}
			// This is called even when the request was dropped as a duplicate; it does nothing
			// while a worker holds the flag.
			startWorker(pParentId, this);
			return null;
		}
	}

	/** A queued image request; equal requests are queued only once. */
	private static class FetchRequest {
		private final int zoomLevel;
		private final int originX;
		private final int originY;
		private final StatusListener2 size;
		private final Color color;
		private final ImageCallback callback;
		private final Object requester;
		private final Component component;
		private final String parentId;

		private FetchRequest(final int pZoomLevel, final int pOriginX, final int pOriginY, final StatusListener2 pSize, final Color pColor, final ImageCallback pCallback, final Object pRequester, final Component pComponent, final String pParentId) {
			this.originX = pOriginX;
			this.originY = pOriginY;
			this.zoomLevel = pZoomLevel;
			this.size = pSize;
			this.color = pColor;
			this.callback = pCallback;
			this.requester = pRequester;
			this.component = pComponent;
			this.parentId = pParentId;
		}

		/**
		 * Only origin, zoom level and color decide equality, matching hashCode; a differing
		 * parentId or component is logged but still counts as equal.
		 */
		@Override
		public boolean equals(final Object obj) {
			if (!(obj instanceof FetchRequest)) {
				return false;
			}
			final FetchRequest anotherFetchRequest = (FetchRequest)obj;
			final boolean sameOriginX = this.originX == anotherFetchRequest.originX;
			final boolean sameOriginY = this.originY == anotherFetchRequest.originY;
			final boolean sameZoomLevel = this.zoomLevel == anotherFetchRequest.zoomLevel;

			final boolean sameColor = (this.color == null && anotherFetchRequest.color == null) || (this.color != null && this.color.equals(anotherFetchRequest.color));

			if (sameOriginX && sameOriginY && sameZoomLevel && sameColor) {
				if (!this.parentId.equals(anotherFetchRequest.parentId)) {
					jiLogManager.handleException(this.parentId, new Exception("Different parentId in FetchRequest.equals"));
				}
				if (!this.component.equals(anotherFetchRequest.component)) {
					jiLogManager.handleException(this.parentId, new Exception("Different component in FetchRequest.equals"));
				}
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// For zoom 2, originY 3, originX 4 and no color: 31+2=33, 33*31+3=1026,
			// 1026*31+4=31810, 31810*31+0=986110.
			result = prime * result + this.zoomLevel;
			result = prime * result + this.originY;
			result = prime * result + this.originX;
			result = prime * result + (this.color == null ? 0 : this.color.hashCode());
			return result;
		}
	}
}
