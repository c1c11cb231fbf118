/*
 * Reads a multipart page response on a daemon thread and caches the part data. begin stores the
 * stream and decoder, then starts run, which builds a file buffer and a NetcacheFeedbackParser
 * with this object as its callback. copyStream opens a cache file through openStorage, copies the
 * part through a CRC32 wrapper, and stores the checksum. Other threads call awaitCustomHeaders,
 * which polls the parser's first part. The synchronized methods share the object monitor through
 * wait and notifyAll. The ready flag marks the end of reading, and the active flag gates
 * forwarding to the listener.
 */
package app.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import viewer.applet.AppletProvider;
import ui.awt.ThreadUtil;
import app.document.Document2;
import app.graphic.Dialogs;
import ji.http.HttpMessage;
import app.io.ByteSinkStream;
import app.io.DataSink;
import app.io.FileUtils;
import app.io.StreamFactory;
import ji.net.multipart.Headers;
import ji.net.multipart.MultipartPart;
import ji.res.Messages;
import app.util.ViewerUtil;
import ji.v1event.PageCountEvent;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/**
 * PageStreamTask reads a multipart page stream on its own thread, caches the
 * page data and reports status, custom headers and page counts to its loader.
 */
public class PageStreamTask implements ji.net.multipart.StatusListener2, FeedbackConnection, Runnable {

  private CacheManager cacheManager;
  private String logTag;
  private long startOffset;
  /**
   * Used in trace lines and, with the cache key, in the cache file name.
   */
  private long netId;
  /**
   * Reset and set by openStorage from the part's Content-Transfer-Encoding.
   */
  private boolean gzipped, encryptedGzip, encrypted;
  /** Headers of the current part. */
  private Headers headers;
  /** mime parser */
  private NetcacheFeedbackParser mimeParser;
  /** Cached page data file */
  private String cachedSource;
  /** Copy of the content type of the last parsed part. */
  private String lastContentType;
  /** The content type of the last parsed part. */
  private String contentType;
  /** CRC32 checksum of the cached data. */
  private long checksum;
  /**
   * Receives status and page count events. Its current page URL decides whether handleData
   * forwards events.
   */
  private DataSourceLoader listener;
  private String pendingId;
  /** The stream holding the multipart response. */
  private InputStream pendingStream;

  /** While set, status and feedback are passed on to the listener. */
  private boolean active;
  private HttpMessage pendingDecoder;

  private URL pageUrl;
  /** A final page count sent before the data part, passed on once the stream is read. */
  private String pendingPageCount;
  /** Set once the stream has been read. */
  private AtomicBoolean ready = new AtomicBoolean(false);

  /**
   * Creates a new PageStreamTask with the given arguments.
   */
  public PageStreamTask(DataSourceLoader listener, CacheManager cacheManager,
      String logTag, long startOffset, long netId, URL pageUrl) {
    // The checksum starts at -1 to mean no part has been copied yet. handleData relies on this to
    // hold back a final page count.
    this.listener = listener;
    this.cacheManager = cacheManager;
    this.logTag = logTag;
    this.startOffset = startOffset;
    cachedSource = null;
    mimeParser = null;
    lastContentType = contentType = null;
    checksum = -1;
    headers = null;
    this.netId = netId;
    gzipped = false;
    encryptedGzip = false;
    encrypted = false;
    active = true;
    this.pageUrl = pageUrl;
  }

  /**
   * Polls up to 550 times with a 50 ms wait, about 27.5 s at most. wait releases the monitor, so
   * notifyAll in handleData or setStatus can wake it early. It returns the joined custom headers,
   * or null on timeout.
   */
  public synchronized String awaitCustomHeaders() {
    // Wait for header update.
    StringBuffer customHeaderBuffer = new StringBuffer();
    String customHeader_s = null;
    boolean customHeadersTimedOut = true, waitingForUpdate = true;
    
    if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
      jiLogManager.logText(logTag, "Retrieving custom headers");
    }
    
    // The loop also stops after a pass that began with ready already true, so a fully read stream
    // without custom headers ends the wait early.
    for (int i = 0; customHeadersTimedOut && i < 550 && waitingForUpdate; i++) {
      waitingForUpdate = !ready.get();
      if (mimeParser != null) {
        MultipartPart rootPart = mimeParser.getBody();
        if (rootPart != null) {
          MultipartPart[] parts = rootPart.getChildren();
          // Headers are taken only when the root part has exactly one child.
          if (parts != null && parts.length == 1) {
            Headers part1Headers = parts[0].getHeaders();
            // Storing these headers lets openStorage fall back to them when it is given null.
            setHeaders(part1Headers);
            contentType = part1Headers.getValue("Content-Type");
            lastContentType = contentType;
            String customHeader1Line = null;
            // Parameters are read as X-Custom-Param1, 2 and so on up to the first empty one,
            // joined by ", ". For example "a" and "b" give "a, b".
            for (int j = 1; !ViewerUtil.isEmpty(customHeader1Line = part1Headers.getValue("X-Custom-Param" + j)); j++) {
              if (jiLogManager.isTraceNet()) {
                jiLogManager.logText(logTag, "> Net(X-Custom-Param" + j + "): Custom1A: " + customHeader1Line);
              }
              if (j > 1) {
                customHeaderBuffer.append(", ").append(customHeader1Line);
              } else {
                customHeaderBuffer.append(customHeader1Line);
              }
            }
            customHeadersTimedOut = customHeaderBuffer.length() == 0;
          }
        }
      }
      if (customHeadersTimedOut) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
          jiLogManager.logText(logTag, "Custom headers not available - wait for an update.");
        }
        try {
          wait(50);
        } catch (InterruptedException e) {
        }
      }
    }
    if (customHeadersTimedOut) {
      String msg_httpHeadersTimeout = "*** Timed out waiting for headers ***";
      jiLogManager.logText(logTag, msg_httpHeadersTimeout);
    } else {
      customHeader_s = customHeaderBuffer.toString();
      if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
        jiLogManager.logText(logTag, "Custom headers: " + customHeader_s);
      }
    }
    return customHeader_s;
  }

  /**
   * Getter for contentType
   * 
   * @return the contentType
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * Getter for lastContentType
   * 
   * @return the lastContentType
   */
  public String getLastContentType() {
    return lastContentType;
  }

  /**
   * Stays -1 until closeChecksum records a CRC.
   */
  public long getChecksum() {
    return checksum;
  }

  /** The cache file of the last part opened by openStorage, or null. */
  public String getCachedSource() {
    return cachedSource;
  }


  public void setHeaders(Headers headers) {
    this.headers = headers;
  }

  @Override
  public void onStatus(String status) {
    if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
      jiLogManager.logText(logTag, status);
    }
    // Status lines reach the parser only until setStatus clears active.
    if (active)  {
      mimeParser.processLine(status);
    }
  }

  @Override
  public void onComplete() {
  }

  @Override
  public boolean isRequestCancelled() {
    return false;
  }

  /**
   * Starts this task on a new thread, reading the given stream.
   * 
   * @throws Exception
   */
  public synchronized void begin(String pendingId_, InputStream pendingStream_, HttpMessage pendingDecoder_)
      throws Exception {
    // The fields are stored under the monitor before the thread starts, because run reads them.
    pendingId = pendingId_;
    pendingStream = pendingStream_;
    pendingDecoder = pendingDecoder_;
    boolean useEventQueue = true;
    ThreadUtil.createDaemonThread(logTag, this, useEventQueue);
  }

  @Override
  public void run() {
    // ready is cleared for the read, and the outer finally sets it again so waiters stop even if
    // run fails.
    ready.set(false);
    try {
      FileMultipartBuffer fileBuffer;
      StatusListener2 pageCountListener = null;
      if (listener instanceof StatusListener2) {
        pageCountListener = (StatusListener2) listener;
      } else {
        AppletProvider applet = ViewerUtil.findApplet(logTag);
        if (applet instanceof StatusListener2) {
          pageCountListener = (StatusListener2) applet;
        }
      }
      // The parser gets this object as its callback and writes parts through a buffer in the cache
      // path.
      fileBuffer = new FileMultipartBuffer(new File(cacheManager.getCachePath()), this, logTag);
      mimeParser = new NetcacheFeedbackParser(this, pendingDecoder, fileBuffer, null, logTag);
      try {
        // A read failure is logged and reported as feedback at 100 percent, and run still goes on
        // to the deferred page count.
        mimeParser.readFeedback(pendingStream);
      } catch (Exception e) {
        jiLogManager.handleException(logTag, e);
        fireFeedback(9, 100, Messages.getText(1682, logTag));
      } finally {
        if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
          jiLogManager.logText(logTag, "MIME stream completed.");
        }
      }
      // ready is set first so handleData skips its deferral branch, which needs ready false, and
      // passes the held count on.
      if (pendingPageCount != null) {
        ready.set(true);
        handleData("pageCountComplete", pendingPageCount);
      }
    } finally {
      ready.set(true);
    }
  }

  @Override
  public boolean isLogging() {
    return false;
  }

  @Override
  public void log(String text) {
    jiLogManager.logText(logTag, text);
  }

  @Override
  public synchronized void setStatus(int status, String feedback, int progress, boolean notifyFeedbackThread, boolean isWarning) {
    if (active) {
      StatusEvent evt;
      // Status 6 maps to event code 10, and every other status maps to 9.
      if (6 == status) {
        evt = new StatusEvent(this, 10, feedback, progress);
      } else {
        evt = new StatusEvent(this, 9, feedback, progress);
      }
      listener.fireStatusEvent(evt);
      // A call without feedback-thread notification wakes waiters and turns off all later
      // forwarding to the listener.
      if (!notifyFeedbackThread) {
        notifyAll();
        this.active = false;
      }
    }
  }

  @Override
  public void fireFeedback(int feedbackType, int percent, String message) {
    if (active) {
      // The feedback type is not used, and every event carries code 9 and the listener's status
      // context.
      listener.fireStatusEvent(new StatusEvent(this, 9, message, percent, listener.getStatusContext()));
    }
  }

  @Override
  public void setInputRequest(String url_in) {
  }

  @Override
  public synchronized void handleData(String headerNameVal, String headerVal) {
    // A header value that is not a number becomes 0.
    int reportedPageCount = ViewerUtil.toInt(headerVal, 0);

    // Events are fired only while active and while the listener still shows this task's page URL.
    if (active && this.pageUrl != null && pageUrl.equals(listener.getPageUrl())) {
      if ("pageCount".equals(headerNameVal)) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
          jiLogManager.logText(logTag, "Page count update: " + headerVal);
        }
        // An interim count is forwarded at once with event code 10.
        PageCountEvent pce = new PageCountEvent(this, 10, reportedPageCount, -1);
        listener.firePageCountEvent(pce);
      } else if ("pageCountComplete".equals(headerNameVal) && checksum == -1 && !ready.get()) {
        // The open waits for the data part behind it: the count is passed on once the stream is read.
        pendingPageCount = headerVal;
      } else if ("pageCountComplete".equals(headerNameVal)) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
          jiLogManager.logText(logTag, "Page count complete: " + headerVal);
        }
        Document2 page = ViewerUtil.findDocument(logTag);
        
        // Need to make sure the imageHeader has been created before the
        // final page count is passed on.
        int i = 50;
        // Waits up to 50 tries of 200 ms, about 10 s, for the document's image header. wait
        // releases the monitor meanwhile.
        if (page.getImageState().imageHeader == null) {
          for (; i > 0; i--) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
              jiLogManager
                  .logText(
                      logTag,
                      "Page count complete - Waiting for an imageHeader. (" + i + " attempts remaining)");
            }
            if (page.getImageState().imageHeader != null || page.isClosing()) {
              break;
            } else {
              try {
                wait(200);
              } catch (InterruptedException e) {
              }
            }
          }
        }
        // If the header appeared, i is still above zero and event code 11 is fired. If all tries
        // ran out, i is 0 and the user is shown a message.
        if (page.isClosing()) {
          if (jiLogManager.isTrace(jiLogManager.TRACE_STREAMER)) {
            jiLogManager.logText(logTag,
                "Page count complete but no open document to update");
          }
        } else if (i > 0) {
          PageCountEvent pce = new PageCountEvent(this, 11, reportedPageCount, -1);
          listener.firePageCountEvent(pce);
        } else {
          jiLogManager.logText(logTag,
              "*** Timed out waiting for an imageHeader to set page count. ***");
          Dialogs.showLocalizedMessage(ViewerUtil.toDisplayMessage(Messages.formatText(
              1795, logTag, new Object[] { headerVal })),
              page, logTag);
        }
      }
    }
    // The listener's stored page count is updated even when no event was fired or the count was
    // held back.
    if ("pageCount".equals(headerNameVal) || "pageCountComplete".equals(headerNameVal)) {
      listener.updatePageCount(pageUrl, reportedPageCount, "pageCountComplete".equals(headerNameVal));
    }
    // Wakes any thread waiting in awaitCustomHeaders so it re-checks the parser.
    notifyAll();
  }

  public DataSink openStorage(String logTag, Headers headers_) throws Exception {
    // Create the cache file to which the part data is copied.

    gzipped = false;
    encryptedGzip = false;
    encrypted = false;
    // A null argument falls back to the headers stored by setHeaders, for example from
    // awaitCustomHeaders.
    if (headers_ == null) {
      headers_ = headers;
    }
    String contentEncodingValue = headers_.getValue("Content-Transfer-Encoding");
    if (!ViewerUtil.isEmpty(contentEncodingValue)) {
      if (contentEncodingValue.toLowerCase().indexOf("gzip") > -1) {
        if (jiLogManager.isTraceNet()) {
          jiLogManager.logText(logTag, "> Net(" + netId
              + "): Data is gzipped");
        }
        gzipped = true;
      }
      if (contentEncodingValue.toLowerCase().indexOf("v1enc") > -1) {
        encrypted = true;
        if (jiLogManager.isTraceNet()) {
          jiLogManager.logText(logTag, "> Net(" + netId
              + "): Data is encrypted");
        }
        // encryptedGzip needs both markers with v1enc first. "v1enc, gzip" sets it, while "gzip,
        // v1enc" sets only gzipped and encrypted.
        if (gzipped
            && contentEncodingValue.toLowerCase().indexOf("v1enc") < contentEncodingValue
                .toLowerCase().indexOf("gzip")) {
          encryptedGzip = true;
        }
      }
    }

    cachedSource = null;
    // Encrypted-then-gzipped data goes to a gzip cache file; every other case goes to a plain
    // cache file that takes the encrypted flag. Both are keyed by startOffset, the cache key of
    // logTag and netId, and made anew, so each stream's data stays in a file of its own.
    if (!encryptedGzip) {
      cachedSource = cacheManager.createCacheFile(
          CacheManager.getCacheRoot(), encrypted,
          startOffset, DataSourceLoader.getCacheKey(logTag) + "_" + netId);
    } else {
      cachedSource = cacheManager.createGzipCacheFile(
          CacheManager.getCacheRoot(), startOffset,
          DataSourceLoader.getCacheKey(logTag) + "_" + netId);
    }
    // Any file already at the path is removed before the sink is opened on it.
    new File(cachedSource).delete();
    return StreamFactory.getInstance().openBuffered(cachedSource, true,
        false, 0, logTag, encrypted);
  }

  /**
   * Opens the cached page data again.
   * 
   * @throws Exception
   */
  public DataSink openCachedStream() throws Exception {
    // Reopens the path and encryption flag set by the last openStorage, so that must have run
    // first.
    return StreamFactory.getInstance().openBuffered(cachedSource, true,
        false, 0, logTag, encrypted);
  }

  /**
   * Wraps the given <code>output</code> with a CRC32 checksum.
   * 
   * @param output
   * @return a CheckedOutputStream wrapping <code>output</code>
   */
  public OutputStream wrapWithChecksum(DataSink output) {
    return new CheckedOutputStream(new ByteSinkStream(
        output), new CRC32());
  }

  /**
   * The CRC is read before closing. Any other stream is left open, and the checksum stays
   * unchanged.
   */
  public void closeChecksum(OutputStream output_) {
    if (output_ instanceof CheckedOutputStream) {
      checksum = ((CheckedOutputStream) output_).getChecksum().getValue();
      try {
        output_.close();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
    }
  }

  public long getCachedLength() {
    // -1 means there is no cache file or its length could not be read.
    long ret = -1;
    if (cachedSource != null) {
      try {
        ret = FileUtils.lengthOf(cachedSource, logTag);
      } catch (Exception e) {
        jiLogManager.handleException(logTag, e);
      }
    }
    return ret;
  }

  public boolean isEncryptedGzip() {
    return encryptedGzip;
  }

  public boolean isGzipped() {
    return gzipped;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  public void copyStream(MultipartPart httpBody, long length, InputStream mInputStream_in) {
    long contentLength = length, contentLengthRead, contentLengthRemaining;
    
    String str = Messages.getText(1784, logTag);
    fireFeedback(9, 0, str);
    DataSink outputStream_ = null;
    try {
      // If the cache file cannot be opened, the error is logged and nothing is copied, so the
      // checksum keeps its previous value.
      outputStream_ = openStorage(logTag, httpBody.getHeaders());
    } catch (Exception e) {
      jiLogManager.handleException(str, e);
      return;
    }
    
    OutputStream output = wrapWithChecksum(outputStream_);
    contentLengthRead = 0;
    contentLengthRemaining = contentLength;
    byte[] buffer = null;
    // The buffer is the part length or 2048 bytes, whichever is smaller. For length 5000, reads of
    // 2048 and 2048 leave 904, so the next read shrinks to 904 and the copy ends at 0 remaining.
    if (contentLength < 2 * 1024) {
      buffer = new byte[(int) contentLength];
    } else {
      buffer = new byte[2 * 1024];
    }
    // Copy the stream
    int n_read = -1;
    int n_toRead = buffer.length;
    try {
      while ((n_read = mInputStream_in.read(buffer, 0, n_toRead)) != -1) {
        contentLengthRead += n_read;
        if (isRequestCancelled()) {
          output.close();
          outputStream_.close();
          break;
        }

        contentLengthRemaining -= n_read;
        output.write(buffer, 0, n_read);
        // Progress is bytes written over the length. After the first 2048 of 5000 bytes it is 40
        // percent, and a zero length reports 100.
        fireFeedback(4, contentLength == 0 ? 100 : (int) (100 * (contentLength - contentLengthRemaining) / contentLength), "");
        if (contentLengthRemaining < buffer.length) {
          // Shrink the read length to conform to the remaining.
          n_toRead = (int) contentLengthRemaining;
        }
        output.flush();
        if (contentLengthRemaining == 0) {
          // successfully done!
          break;
        }
      }

    } catch (IOException e1) {
      jiLogManager.handleException(str, e1);
    }
    // Records the CRC and closes the stream even after a read error, then resets progress to 0.
    closeChecksum(output);
    fireFeedback(4, 0, "");
  }
}
