/*
 * Opens URL connections and reads their bodies, reporting progress to an optional listener. Every
 * open variant builds a ConnectionOptions from its arguments and hands it to
 * ConnectionHelper.openConnection. The variants differ only in the accept value, cacheable flag,
 * redirect flag, callback and timeout they pass. The read path runs readUrlBytes → openConnection
 * → readConnectionBytes → readStreamBytes. Content length comes from the settings-driven
 * getContentLength, and the stream is always closed after reading. readStreamBytes copies in
 * 2048-byte chunks either into memory or into a sink opened from the shared StreamFactory.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import app.document.ViewerSettings;
import app.io.ByteSinkStream;
import app.io.DataSink;
import app.io.StreamFactory;
import app.io.StreamUtils;
import app.net.DataSourceLoader;
import valritor.logging.jiLogManager;
import valritor.net.ConnectionHelper;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

public class UrlReader {
    /**
     * Set once in the static block at class load and shared by all file-backed reads.
     */
    private static final StreamFactory fileService;

	public static final URLConnection openConnection(
			final URL url_, final boolean useSession_, final String tag_, final int timeout_) throws Exception {
		// A timeout of -1 makes ConnectionOptions use the tag's configured read timeout.
		return openConnectionFull(url_, (String) null, useSession_, false, tag_, true, null, timeout_);
	}

	public static final URLConnection openConnectionWithAccept(
			final URL url_, final String accept_, final boolean useSession_, final String tag_, DataSourceLoader.ConnectionCallback callback_) throws Exception {
		return openConnectionFull(url_, accept_, useSession_, false, tag_, true, callback_, -1);
	}

	public static final URLConnection openConnectionNoHeaders(
			final URL url_, final boolean useSession_, final String tag_, final boolean followRedirects_) throws Exception {
		return openConnectionFull(url_, (String) null, useSession_, false, tag_, followRedirects_, null, -1);
	}

	public static final URLConnection openConnectionCached(
			final URL url_, final boolean useSession_, final String tag_, final int timeout_) throws Exception {
		return openConnectionFull(url_, (String) null, useSession_, true, tag_, true, null, timeout_);
	}

	private static final URLConnection openConnectionFull(
			final URL url_, final String accept_, final boolean useSession_,
			final boolean cacheable_, final String tag_, final boolean followRedirects_, final DataSourceLoader.ConnectionCallback callback_, 
			final int timeout_) throws Exception {

		return ConnectionHelper.openConnection(url_, useSession_, new ConnectionOptions(
				tag_, followRedirects_, callback_, accept_, cacheable_, timeout_));
	}

	public static final String readConnectionText(final URLConnection con_, final String tag_) {

		// Options here are fixed: redirects on, no callback or accept value, not cacheable,
		// configured timeout.
		return ConnectionHelper.getHttpErrorMessage(
				con_, tag_, new ConnectionOptions(tag_, true, (DataSourceLoader.ConnectionCallback) null, (String) null, false, -1));
	}

	/**
	 * warnObj_ is not read. The result is the URL, a blank-line separator, then the body decoded
	 * with the platform default charset. On failure the exception text is returned instead of
	 * null.
	 */
	public static final String readUrlText(final Object warnObj_, final String tag_) {

		try {
			final URL url_ = ThreadUtil.getUrl(tag_);
			if (url_ == null) {
				return null;
			}
			String text_ = url_ + ": \n \n";
			// readUrlBytes logs its own failures and returns null, so a failed read still yields
			// the URL header alone.
			final byte[] bytes_ = readUrlBytes(url_, null, tag_, true);
			if (bytes_ != null) {
				text_ += new String(bytes_);
			}
			return new String(text_);
			
		} catch (final Exception err_) {
			jiLogManager.handleException(tag_, err_);
			return err_.toString();
		}
	}

	public static final byte[] readUrlBytes(final URL url_, final StatusListener2 listener_, 
			final String tag_, final boolean useSession_) throws Exception {

		try {
			if (jiLogManager.isTraceNet()) {
				jiLogManager.logText(tag_, "URL: URLFile " + url_ + "...");
			}

            // -1 timeout: use the configured read timeout.
            final URLConnection con_ = openConnection(url_, useSession_, tag_, -1);
            if (con_ == null) {
                return null;
            }

            return readConnectionBytes(con_, listener_, null, tag_, true);

		} catch (final Exception e) {
			jiLogManager.handleException(tag_, e);
		}
		return null;
	}

	public static final int getContentLength(
			final URLConnection con_, final String tag_) {

		// Passes true unless the tag's httpUseContentLengthOnly setting is set.
		return ConnectionHelper.fetchContentLength(con_, !ViewerSettings.isBooleanSet(tag_, ViewerSettings.httpUseContentLengthOnly), tag_);
	}
	
	public static final byte[] readConnectionBytes(
			final URLConnection con_, final StatusListener2 listener_, final String header_, final String tag_, final boolean inMemory_) throws Exception {

		if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
			jiLogManager.logText(tag_, "Connection: Reading connection...");
		}
		
		final int imgLength_ = getContentLength(con_, tag_);

		if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
			jiLogManager.logText(tag_, "Connection: Retrieving " + imgLength_ + " bytes...");
		}

		// An exception from getInputStream propagates; the finally below only covers reading.
		final InputStream in_ = con_.getInputStream();
		try {
			// The stream is closed on every path, including when reading throws.
			return readStreamBytes(in_, listener_, tag_, header_, inMemory_, imgLength_);
		} finally {
			StreamUtils.closeQuietly(in_);
		}
	}

	private static final int BUFFER_SIZE = 2048;

	public static final byte[] readStreamBytes(
			final InputStream stream_, final StatusListener2 listener_, 
			final String tag_, final String header_, final boolean inMemory_, final int length_) throws Exception {

		if (stream_ == null) {
			return null;
		}
		
		boolean showMsg_ = false;
		final int textDelay_ = ViewerSettings.getInt(tag_, ViewerSettings.retrievalTextDelay);
		final long startTime_ = System.currentTimeMillis();
		
		int poslen_ = Math.max(stream_.available(), 2048);
		// The cap applies only on the sink path, where poslen_ does not size any buffer.
		if (!inMemory_ && header_ != null) {
			poslen_ = Math.min(poslen_, 2048);
		}
		OutputStream ostream_ = null;
		DataSink sink_ = null;
		final byte[] res_ = new byte[BUFFER_SIZE];
		try {
			if (stream_ != null) {
				ByteArrayOutputStream bos_ = null;
				int read_ = 0;
				int percent_ = 0;
				int allReadPercent_ = 0;
				int allRead_ = 0;
				// A non-null header_ with inMemory_ false sends the data to a sink opened under
				// header_; every other case buffers in memory.
				if (header_ != null && !inMemory_) {
					// write to a temporary file instead of memory
					sink_ = fileService.openWithFlags(header_, true, false, 0, false, true, tag_);
					
					ostream_ = new ByteSinkStream(sink_);
				} else {
					bos_ = new ByteArrayOutputStream(poslen_);
					ostream_ = bos_;
				}
				
				while( (read_ = stream_.read(res_)) != -1 ){
					allRead_ += read_;
					
					// Event 9 is sent at most once, on the first chunk that arrives after
					// textDelay_ milliseconds.
					if (!showMsg_ && (System.currentTimeMillis() - startTime_) > textDelay_) {
						try {
							if (listener_ != null) {
								listener_.statusChanged(new StatusEvent(listener_, 9, ""));
							}
							showMsg_ = true;
						} catch (final Exception err_) {}
					}
					if (read_ > 0) {
						ostream_.write(res_, 0, read_);
						try {
							if (length_ > 0) {
								// The long multiply avoids int overflow. Example: 2048 of 10000
								// bytes gives 20. Events go out only when the value rises and
								// stays below 100.
								percent_ = (int) (100L * allRead_ / length_);
								if (percent_ > allReadPercent_  &&  percent_ < 100) {
									allReadPercent_ = percent_;
									if (listener_ != null) {
										listener_.statusChanged(new StatusEvent(listener_, 4, "" + percent_));
									}
								}
							}
						} catch (final Exception err_) {
							jiLogManager.handleException(tag_, err_);
						}
					}
				}
			}
		} finally {
			// The sink is closed even if reading fails; close errors are ignored.
			try {
				if (sink_ != null) {
					sink_.close();
				}
			} catch (final Exception err_) {}
			try {
				if (listener_ != null) {
					// A final event 4 with empty text is always sent, ending the progress display.
					listener_.statusChanged(new StatusEvent(listener_, 4, ""));
				}
			} catch (final Exception err_) {}
			try {
				// Event 10 follows only if event 9 was sent, so the two stay paired.
				if (showMsg_ && listener_ != null) {
					listener_.statusChanged(new StatusEvent(listener_, 10, null));
				}
			} catch (final Exception err_) {}
		}
		// Bytes are returned only when inMemory_ is true. Otherwise null is returned, even if the
		// data was buffered in memory because header_ was null.
		return inMemory_ && ostream_ instanceof ByteArrayOutputStream 
				? ((ByteArrayOutputStream) ostream_).toByteArray() : null;
	}
	
	
	static {
		fileService = StreamFactory.getInstance();
	}
}
