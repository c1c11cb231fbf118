package app.decode;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import app.document.Document2;
import app.document.ViewerSettings;
import ji.document.datasource.ByteArraySource;
import ji.document.datasource.DocumentSource;
import ji.document.datasource.FileSource;
import ji.document.datasource.SimpleStreamBackend;
import ji.document.pool.DocumentPoolItemKey;
import ji.document.pool.jiDocumentPoolItemDefaults;
import app.filter.FilterContext2;
import app.filter.RenderControl;
import app.io.ByteSinkStream;
import app.io.DataSink;
import app.io.StreamFactory;
import app.io.StreamUtils;
import ji.logging.jiLogger;
import ji.net.multipart.MimeTypes;
import ji.nio.ByteArrayResource;
import ji.pool.PoolItem;
import ji.pool.ResourcePool;
import app.util.Task;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/** Decodes images by rendering them with document toolkits taken from the document pool.
* - items acquired from the pool are handed back on reset
* - temporary image files written here are deleted on reset
*/
public class ImageDecoderImpl extends BaseImageDecoder implements jiLogger
  { private final ResourcePool pool = jiDocumentPoolItemDefaults.getInstance();
    private final boolean fullConfig, logEnabled;
    private final String logPrefix;
    private final CacheManager cacheManager;
    /**
     * Threads spooling the same file must use this set as their shared lock.
     */
    private static final Set<File> writingFiles = new HashSet<File>(); // shared by all decoders so the same file is not spooled twice concurrently
    // pool keys used by this decoder, handed back on reset
    private final Set<DocumentPoolItemKey> activeItems = new HashSet<>();

    /**
     * Holds the document being rendered so that init, called from another thread, can abort it. It
     * is null between renders.
     */
    private AtomicReference<Document2> currentDocument = new AtomicReference<>();

    /**
    * @param fullConfig true to apply the additional document settings
    * @param applicationName application name
    * @param config filter config
    * @param logEnabled true to enable logging
    * @param logPrefix prefix for log messages
    */
    public ImageDecoderImpl(boolean fullConfig, String applicationName, FilterContext2 config,
                                           boolean logEnabled, String logPrefix)
      { super(applicationName, config);
        this.fullConfig = fullConfig;
        this.logEnabled = logEnabled;
        this.logPrefix = logPrefix;
        cacheManager = CacheManager.getInstance(applicationName);
      }

    /** Given an image stream creates a buffered image.
    * The image stream is spooled to a temporary file which is then read as the image source.
    * @param rawInputStream the input stream of encoded image (null returns null)
    * @param imageIdx index of the image
    * @param imageMimeType includes the MIME type
    * @return the decoded image, or null if aborted
    */
    @Override
    public BufferedImage readImage(InputStream rawInputStream, final int imageIdx,
                                                   String imageMimeType) throws Exception
      { aborted.set(false);
        // Clears any earlier abort, so an init before this call does not cancel it.
        if (rawInputStream == null) return null;
        log("requested image=" + imageIdx + ", type=" + imageMimeType);
        String tmpFilePath;
        // The path depends on the document id hash, the application name and the image index. For
        // image 3 the suffix is "-<app>-3", with any '~' in the name turned into '-'. The same
        // image of the same document therefore reuses one file.
        long documentId = ViewerUtil.hashObject(config.getDocumentId());
        String usedAppName = loggerName.replace('~', '-');
        tmpFilePath = cacheManager.getTempFilePath(imageMimeType, true, documentId, "-" + usedAppName + "-" + imageIdx);
        boolean writing;
        boolean spool;
        File tmpFile = new File(tmpFilePath);
        synchronized(writingFiles) {
          writing = writingFiles.contains(tmpFile);
          spool = !tmpFile.exists() && !writing;
          if (spool) writingFiles.add(tmpFile);
        }
        System.out.println("Thread " + Thread.currentThread().getName() + " writing file " + tmpFile);
        // Spools only when the file is missing and nobody is writing it. Otherwise the existing
        // file is reused once any writer has finished.
        if (spool) {
          DataSink dataSink;
          OutputStream rawOutput;
          try
           { dataSink = StreamFactory.getInstance().open(tmpFilePath, true, false, 0, loggerName);
             dataSink.setTemporary(true);
             rawOutput = new ByteSinkStream(dataSink);
           } catch (Throwable t)
           { synchronized(writingFiles) {
               writingFiles.remove(tmpFile);
               writingFiles.notifyAll();
             }
             throw t;
           }
          boolean spooled = false;
          try
           { StreamUtils.copyCancellable(rawInputStream, rawOutput, 1024 * 10, false, null, new StreamUtils.Cancellable()
               {  @Override
                  public boolean isCancelled() {
                    return aborted.get();
                  }
               } );
             spooled = !aborted.get();
           } finally
           { tempFiles.add(dataSink);
             try
              { rawOutput.close();
              } catch (Exception q)
              { jiLogManager.handleException(loggerName, q);
              }
             // A partial file is removed so that a later request spools the image again.
             if (!spooled)
              { try
                 { dataSink.delete(loggerName);
                 } catch (Throwable x)
                 { log("Unable to delete temporary image file.", x);
                 }
              }
             // In finally so that waiting threads are woken even when the copy throws. Otherwise
             // they would wait forever.
             synchronized(writingFiles) {
               writingFiles.remove(tmpFile);
               writingFiles.notifyAll();
             }
           }
          log("Image spooled to disc as file: " + tmpFilePath);
        }
        // Blocks until any other thread spooling this file has finished before the file is read.
        synchronized(writingFiles) {
          while(writingFiles.contains(tmpFile)) writingFiles.wait();
        }
        // An aborted copy may leave a partial file, so null is returned instead of reading it.
        if (!aborted.get()) {
          FileSource inputStreamSource = new FileSource(tmpFilePath);
          inputStreamSource.setEncrypted(true);
          return readSource(inputStreamSource, imageIdx, imageMimeType, null);
        }
        return null;
      }

    /** read the image from source
     * @param imageSource source of the image
     * @param imageIdx index of the image
     * @param imageMimeType includes the MIME type
     * @param dimension wanted size of image to be rendered
     * @return rendered image
     * @throws java.lang.Exception handle exceptions
     */
    @Override
    public BufferedImage readSource(DocumentSource imageSource, int imageIdx, String imageMimeType,
                                                          Dimension dimension) throws Exception
      { return readSourceFiltered(imageSource, imageIdx, imageMimeType, dimension, null);
      }

    /** renders the image from the source with a pooled document, applying the given filter
    */
    @Override
    public BufferedImage readSourceFiltered(DocumentSource imageSource, int imageIdx, String imageMimeType,
                                            Dimension dimension, RenderControl filter) throws Exception {
      aborted.set(false);
      // The identity hash ties the pool key to this decoder instance.
      int hCode = System.identityHashCode(this);
      if (imageSource == null) return null;
      DocumentPoolItemKey key = new DocumentPoolItemKey(ViewerUtil.findAppletForId(
                loggerName), config.getParentjiApplet(),
                config.getLicense(), ThreadUtil.currentContext(), cacheManager, loggerName, config, true, this, config.isEncryptedParameters(),true, hCode);


      PoolItem item = null;
      try {
        // The pool may return null. The method then logs and returns null without rendering.
        item = pool.acquire(key, true, null);
        if (item != null) {
          try {
            // Recorded before use so that reset can later hand the key back to the pool.
            activeItems.add(key);
            Document2 document = item.getDocument();
            currentDocument.set(document);
            applyConfig(document.getDocumentConfig());
            document.setFilter(filter);
            Object o = document.getCurrentDoc();
            String currentDocumentSource = o instanceof DocumentSource ? ((DocumentSource) o).getLocation() : o != null ? o.toString() : null;
            // Reopens only when the pooled document holds a different source. An item already
            // showing this location is rendered without reopening.
            if (o == null || !imageSource.isSameLocation(o.toString())) {
              document.closeCurrent();
              log("Open Image in pool Item");
              document.open(imageSource, MimeTypes.getMimeType(imageMimeType), 1);
            }
            log("Image toolkit created " + item.getKey());
            log("Get rendered image");
            // Checked after opening and before the render, which is the costly step.
            if(aborted.get()) {
              log("Image aborted");
              return null;
            }
            BufferedImage result = document.renderImage();
            if (result == null) {
              log("Image not rendered for an unknown reason");
            } else {
              log("Image rendered");
            }
            return result;
          } finally {
            currentDocument.set(null);
            pool.release(item);
          }
        }
        log("Could not obtain toolkit");
        return null;
      } catch (final java.lang.Error x) {
        if (logEnabled) {
          jiLogManager.handleException(loggerName, x);
        }
        throw x;
      } catch (final Exception x) {
        if (logEnabled) {
          jiLogManager.handleException(loggerName, x);
        }
        throw x;
      }
    }

    /**
     * Low-memory support and 24-bit conversion apply only with full config. Empty-on-close is
     * always set, and the JPEG 2000 standalone flag copies the embedded flag.
     */
    protected void applyConfig(ViewerSettings documentConfig) {
      if (fullConfig) {
        documentConfig.setBooleanValue(ViewerSettings.lowMemSupport, true);
        documentConfig.setBooleanValue(ViewerSettings.eightBitConvertTo24Bit, true);
      }
      documentConfig.setBooleanValue(ViewerSettings.emptyOnClose, true);
      documentConfig.setBooleanValue(ViewerSettings.jpeg2000Standalone, documentConfig.isSet(ViewerSettings.jpeg2000Embedded));
    }
    @Override
    public void log(String log) {
      if (!logEnabled) return;
      String logg = log;
      // The prefix is added only when it is non-empty, giving "prefix: message".
      if (!ViewerUtil.isEmpty(logPrefix)) logg = logPrefix + ": " + log;
      jiLogManager.logText(super.loggerName, logg);
    }

    @Override
    public void log(String log, Throwable x) {
      log(log);
      if (logEnabled) {
        jiLogManager.logTraceStackTrace(super.loggerName, x);
      }
    }

    /** hands back the pool items and deletes the temporary image files
    * - a failed delete is logged and the file is dropped anyway
    */
    @Override
    public void reset() {
      // release all toolkit's item
      for(DocumentPoolItemKey documentPoolItemKey : activeItems) {
        pool.reserve(documentPoolItemKey);
      }
      Iterator i = tempFiles.iterator();
      while (i.hasNext()) {
        // Each delete has its own try, so one failing file does not stop the rest. The entry is
        // removed either way.
        try {
	        ((DataSink) i.next()).delete(loggerName);
        }
        catch (Throwable x) {
          log("Unable to delete temporary image file.", x);
        }
        i.remove();
      }
    }

    @Override
    public java.awt.image.BufferedImage decodeBytes(byte[] stream, int index, String mimeType, Dimension dimension, RenderControl filter) throws Exception {
      ByteArrayResource inputStream = new ByteArrayResource(loggerName, stream, MimeTypes.getMimeType(mimeType));
      // The backend name combines the document id and the image index.
      SimpleStreamBackend h = new SimpleStreamBackend(config.getDocumentId() + "_EmbeddedImageDecoderImpl_" + index, inputStream);

      DocumentSource s = new ByteArraySource(loggerName, false, h);
      return readSourceFiltered(s, index, mimeType, dimension, filter);
    }

    @Override
    public void setImage(java.awt.image.BufferedImage image) {
      if (image != null) {
        // A Task data buffer on the first tile is executed before the image is flushed.
        if (image.getTile(0, 0).getDataBuffer() instanceof Task) {
          Task task = (Task) image.getTile(0, 0).getDataBuffer();
          task.execute();
        }
        image.flush();
      }
    }

    @Override
    public void init() {
      // Raises the abort flag that the spooling copy and the render check, then aborts the
      // document currently rendering. Later read calls clear the flag again.
      aborted.set(true);
      Document2 document = currentDocument.get();
      if (document != null) {
        document.abort();
      }
    }

    @Override
    public void dispose() {
      // Clears the abort flag.
      aborted.set(false);
    }
  }
