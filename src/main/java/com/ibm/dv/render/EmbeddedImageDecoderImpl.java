/*
 * Decodes images embedded in a document. It spools their bytes to a temporary cache file, or keeps
 * them in memory when a limit is set and they fit, then renders them through a RenderSession
 * opened on a derived SimpleFilterContext. readImage feeds decodeBytes or readSource, and both
 * paths end in readSourceFiltered. That method renders page 1 of the source and passes the result
 * through the ImageRenderer. The inherited aborted flag is cleared when a read starts, polled
 * while copying and checked before decoding. init sets it and cancels the renderer; dispose clears
 * it and resumes. Spooled sinks are kept in tempFiles so reset can delete them.
 */
package com.ibm.dv.render;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import app.decode.BaseImageDecoder;
import app.document.ViewerSettings;
import ji.document.datasource.ByteArraySource;
import ji.document.datasource.DocumentSource;
import ji.document.datasource.FileSource;
import ji.document.datasource.SimpleStreamBackend;
import app.filter.RenderControl;
import app.image.ImageBuffer;
import app.io.ByteSinkStream;
import app.io.DataSink;
import app.io.StreamFactory;
import app.io.StreamUtils;
import ji.logging.jiLogger;
import ji.net.multipart.MimeTypes;
import ji.nio.ByteArrayResource;
import ji.nio.LimitedMemoryOutputStream;
import app.util.ViewerUtil;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

public class EmbeddedImageDecoderImpl extends BaseImageDecoder 
{
  final private jiLogger logger;
  
  final private SimpleFilterContext context;
  
  final private ImageRenderer filter;
  
  final private String logPrefix;
  
  /**
   * Holds the session of the render in progress, or null, so init and dispose can reach it while
   * readSourceFiltered is running.
   */
  private AtomicReference<RenderSession> activeRender = new AtomicReference<>();

  private final String instanceId;

  public EmbeddedImageDecoderImpl(String logPrefix, jiLogger logger, String instanceId,
      SimpleFilterContext context)
  {
    super(instanceId, context);
    this.instanceId = instanceId;
    
    //set the logger - it will never be changed during
    //the lifetime of the decoder
    this.logger = logger;
    
    this.context = context;
    
    this.logPrefix = logPrefix;    
    
    // The renderer is built once per decoder, with the configured memory setting for each embedded
    // image.
    int maxMemory = context.getDocumentConfig().getIntOption(ViewerSettings.maxMemoryPerEmbeddedImage);
    filter = new DefaultImageRenderer(instanceId, null, maxMemory,
        context.getTemporaryFileCreator());
  }  
  
  @Override
  public void log(String text)
  {
    logger.log(logPrefix + ":" + text);
  }
  
  
  @Override
  public void log(String text, Throwable exception)
  {
    logger.log(logPrefix + ":" + text, 
        exception);
  }
  
  @Override
  public BufferedImage readImage(InputStream input, int dest,
      String userMimeType) throws Exception
  {
    //0 means no limit
    int memLimit = context.getDocumentConfig().getIntOption(ViewerSettings.imageDecodeMemoryLimit);
    OutputStream out = null;
    
    aborted.set(false);
    
    // The cache name combines a hash of the current document, the instance id with '~' replaced,
    // and dest. The same document and dest therefore map to one file; for example, id "a~b" and
    // dest 3 give the suffix "-a-b-3".
    long currentDocKey = ViewerUtil.hashObject(context.getCurrentDoc());
    String idWord = instanceId.replace('~', '-');
    String localCacheName = CacheManager.getInstance(instanceId).getTempFilePath(
        userMimeType,
        true, currentDocKey, "-" + idWord + "-" + dest);
    
    FileSource embeddedFileSource = null;
    File localCacheFile = new File(localCacheName);

    // An existing file is taken to be a complete earlier spool and is reused without reading
    // input.
    if (!localCacheFile.exists())
    {
      //spool the entire file to the local cache

      if (input == null) //nothing to spool
      {
        return null;
      }

      DataSink sink = StreamFactory.getInstance().open(localCacheName, true,
          false, 0, instanceId);
      sink.setTemporary(true);

      out = new ByteSinkStream(sink);    

      // With a positive limit, bytes pass through LimitedMemoryOutputStream in front of the disk
      // sink.
      if (memLimit > 0)
      {
        out = new LimitedMemoryOutputStream(memLimit, out);
      }

      boolean spooled = false;
      try
      {
        // Copies in 10240-byte chunks and stops early once the aborted flag is set.
        StreamUtils.copyCancellable(input, out, 10240, false, null, new 
            StreamUtils.Cancellable()
        {
          
          @Override
          public boolean isCancelled()
          {
            return aborted.get();
          }
        });
        // True only when the copy returned and no abort was requested; an exception from the copy
        // leaves it false.
        spooled = !aborted.get();
      }
      finally
      {
        // The sink is registered before anything else so reset can delete it, and it is removed
        // only if the file was actually deleted.
        tempFiles.add(sink);
        try
        {
          out.close();
        }
        catch (Exception ex)
        {
          jiLogManager.handleException(instanceId, ex);
        }
        // Deleting a partial spool matters because the exists check above would otherwise treat it
        // as a finished cache file on the next call.
        if (!spooled && localCacheFile.delete())
        {
          tempFiles.remove(sink);
        }
      }          

      log("Image spooled to disc as file: " + localCacheName);	

      // A non-null array means the whole image stayed within the memory limit. The disk copy is
      // then deleted and the bytes are decoded directly. A null array is logged, and the spooled
      // file is used instead.
      if (out instanceof LimitedMemoryOutputStream)
      {
        LimitedMemoryOutputStream limout = (LimitedMemoryOutputStream)out;
        byte[] imageBytes = limout.getBytes();
        if (imageBytes != null)
        {
          if (localCacheFile.delete())
          {
            tempFiles.remove(sink);
          }
          if (!aborted.get())
          {
            return decodeBytes(imageBytes, dest, userMimeType, null);
          }
          else
          {
            return null;
          }
        }
        else
        {
          jiLogManager.logText(instanceId,
              "Ran out of space in LimitedMemoryOutputStream so used file.");
        }
      }
    }
    
    //by now, the full image source should be on disk
    embeddedFileSource = new FileSource(localCacheName);
    embeddedFileSource.setEncrypted(true);
    
    if (!aborted.get())
    {
      return readSource(embeddedFileSource, dest, userMimeType, null);
    }
    else
    {
      return null;
    }
  }
  
  @Override
  public BufferedImage readSource(DocumentSource source, int destId,
                                  String mimeType, Dimension targetSize) throws Exception
  {
    return readSourceFiltered(source, destId, mimeType, targetSize, null);
  }
  
  @Override
  public BufferedImage readSourceFiltered(DocumentSource source, int destId,
      String userMimeType, Dimension targetSize, RenderControl filter) throws Exception
  {
    // Inside this method, filter is the RenderControl parameter, which hides the field;
    // this.filter is the ImageRenderer.
    RenderSession session = null;

    aborted.set(false);

    SimpleFilterContext renderContext = context.withLocalDocumentSource(source,
        MimeTypes.getMimeType(userMimeType));
    
    if (filter != null)
      renderContext = renderContext.withRenderControl(filter);

    // The session is created before the try, so if call throws there is nothing to close and
    // activeRender is left untouched.
    session = new RenderSessionTask(renderContext, 1).call();

    try
    {
      this.activeRender.set(session);

      String idWord = instanceId.replace('~', '-');
      long currentDocKey = ViewerUtil.hashObject(renderContext.getCurrentDoc());
      String localCacheName = currentDocKey + "-" + idWord + "-" + destId;

        // Derived contexts share the same documentConfig object, so writing jpeg2000Standalone
        // here also changes the decoder's own context.
        renderContext.getDocumentConfig().setBooleanValue(ViewerSettings.jpeg2000Standalone,
                    renderContext.getDocumentConfig().isSet(
                        ViewerSettings.jpeg2000Embedded));

      // Always asks for page 1. Unlike readImage, this cache name has no directory part.
      ImageBuffer bigImage = session.getPage(1, null, localCacheName, true);

      if (!aborted.get())
      {
        return this.filter.renderImage(bigImage, null, targetSize);      
      }
      else
      {
        return null;
      }
    }
    finally
    {
      // Closing and clearing in finally keeps init and dispose from acting on a finished session.
      session.close();
      activeRender.set(null);
    }
  }
  
  @Override
  public void setImage(BufferedImage cached)
  {
    // Hands the given image to the renderer's releaseImage.
    filter.releaseImage(cached);
  }
  
  @Override
  public void reset()
  {
    // A failure is logged for its sink and the loop goes on, so one failure does not stop the
    // other deletions.
    for (DataSink sink : tempFiles)
    {
      try 
      {
        sink.delete(instanceId);
      }
      catch (Throwable ex)
      {
        log("Deleting temporary files.", ex);
      }
    }
  }
  
  public BufferedImage decodeBytes(byte[] bytes,
      int destId, String userMimeType, Dimension targetSize)
      throws Exception
  {

      return decodeBytes(bytes, destId, userMimeType, targetSize, null);
    }

  @Override
  public BufferedImage decodeBytes(byte[] bytes, int destId, String mimeType,
      Dimension targetSize, RenderControl imageFilter) throws Exception
  {
    ByteArrayResource export = new ByteArrayResource(instanceId, bytes,
        MimeTypes.getMimeType(mimeType));
    
    // The backend is named from the document id and dest, for example
    // "doc7_EmbeddedImageDecoderImpl_2".
    SimpleStreamBackend streamBackend = new SimpleStreamBackend(
        context.getDocId() + "_EmbeddedImageDecoderImpl_" + destId, export);
    
    ByteArraySource source = new ByteArraySource(instanceId, 
        false, streamBackend);
    
    return readSourceFiltered(source, destId, mimeType, targetSize, imageFilter);
  }

  @Override
  public void init()
  {
    // Set first so the copy loop and the checks in the read methods stop. Then the active
    // session's image is released and the renderer is cancelled.
    aborted.set(true);
    
    RenderSession session = this.activeRender.get();
    if (session != null)
    {
      session.getFilter().releaseImage(session.getAnyImage());
    }
    
    if (this.filter != null)
    {
      this.filter.cancel();
    }    
  }

  @Override
  public void dispose()
  {
    // The reverse of init: clears the flag, calls setOutputFormat on any active session, and
    // resumes the renderer.
    aborted.set(false);
    
    RenderSession session = this.activeRender.get();
    if (session != null)
    {
      session.getFilter().setOutputFormat(session.getAnyImage(),
         session.getDocumentId());      
    }
    
    if (this.filter != null)
    {
      this.filter.resume();
    }    
  }
}
