/*
 * Encodes an image into a stream that holds the width and height, then one record per horizontal
 * band of rows: the band's row count, its compressed byte length and its LZW bytes. write finds
 * the dimensions and writes the header, then encodeImage splits the image into bands. For each
 * band it fills a shared buffer of three bytes per pixel from a pixel producer, a page renderer or
 * a pixel grab, chosen by the sample size, and compresses it with LzwCompressor into a temporary
 * sink. appendSegment copies that sink into the output, deletes it and adds the band's rows and
 * length to the caller's list as a pair.
 */
package app.lzw;

import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.util.List;

import ui.awt.ComponentUtils;
import app.document.Document2;
import app.document.ViewerSettings;
import ji.encode.EncodeParams;
import app.image.ImageResult;
import app.image.PageRenderer;
import app.io.BinaryReader;
import app.io.CacheStreamOpener;
import app.io.DataSink;
import app.io.StreamOpener;
import app.render.PixelProducer;
import app.util.AppEnvironment;
import app.util.GrabContext;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

/**
 * This utility encodes an image as a sequence of LZW-compressed row chunks written to the given output.
 */
public class LzwImageWriter
{
  /** Maximum raw bytes per chunk at 4 bytes per pixel */
  private final static int MAX_RAW = 524288;

  /** Minimum number of rows per chunk */
  private final static int MIN_CHUNK_HEIGHT = 10;

  /**
   * Writes the image width and height, followed by the LZW-compressed image chunks, to the given stream.
   */
  public static final void write(Image image,
                                 DataSink out,
                                 Document2 doc,
                                 String refName,
                                 int desiredChunkHeight,
                                 StatusListener2 sl,
                                 String pageLzwMSG,
                                 String pageLzwStartMSG,
                                 List<Integer> lengths,
                                 int spp,
                                 EncodeParams params,
                                 ImageResult ir) throws Exception
  {
    int width = 0;
    int height = 0;
    // The dimensions come from the producer when it is a PixelProducer; otherwise they come from
    // the ImageResult, which is read only on that path.
    ImageProducer prod = image.getSource();
    if (prod instanceof PixelProducer)
    {
      PixelProducer pxp = (PixelProducer) prod;
      width = pxp.getWidth();
      height = pxp.getHeight();
    }
    else
    {
      width = ir.getWidth();
      height = ir.getHeight();
    }
    // Width and height are written before any band record, so a reader gets both before the first
    // band.
    out.writeInt(width);
    out.writeInt(height);
    encodeImage(out, doc, refName, image, lengths, width, height, desiredChunkHeight, sl, pageLzwMSG, pageLzwStartMSG, spp, params);
  }

  /**
   * Each pass of the loop fills and compresses one band until no rows remain. rawData, pxData and
   * tempData are sized for the first band's height and reused for later bands. params.sourceBits,
   * bitsPerPixel and colorTable are updated in place, so the caller sees the values from the last
   * band.
   */
  private final static void encodeImage(DataSink out,
                                        Document2 doc,
                                        String refName,
                                        Image image,
                                        List<Integer> lengths,
                                        int width,
                                        int height,
                                        int desiredChunkHeight,
                                        StatusListener2 sl,
                                        String pageLzwMSG,
                                        String pageLzwStartMSG,
                                        int spp,
                                        EncodeParams params) throws Exception
  {
    boolean first = true;
    PixelProducer pxp = null;
    try
    {
      // A desired height of -1 asks for a single band covering the whole image, still subject to
      // the caps below.
      if (desiredChunkHeight == -1)
      {
        desiredChunkHeight = height;
      }
      int chunkHeight = Math.min(desiredChunkHeight, height);
      int y = 0;
      int remaining = height;
      // Limit the chunk size for 4 bytes per pixel.
      int maxChunk = (MAX_RAW / (4 * width));
      // Caps a band at 512 KiB of 4-byte pixels; for example, a width of 1000 gives 524288 / 4000
      // = 131 rows.
      chunkHeight = Math.min(chunkHeight, maxChunk);
      // Raises the band to at least 10 rows even past the cap above; for example, a width of 20000
      // gives a cap of 6, which becomes 10.
      while (chunkHeight < MIN_CHUNK_HEIGHT)
      {
        chunkHeight++;
      }
      // Keeps the band within the image, so an image 5 rows high gets one 5-row band.
      chunkHeight = Math.min(height, chunkHeight);
      byte[] rawData = null;
      int[] tempData = null;
      byte[] pxData = null;
      LzwCompressor compressor = null;
      int section = 0;
      PageRenderer render;
      int iLastProgress = 0;
      final int PROG_UPDATE = 10;
      // Initialize the process
      rawData = new byte[width * chunkHeight * 3];
      ImageProducer prod = image.getSource();
      // sourceBits keeps the caller's spp before spp is re-derived per band; bitsPerPixel starts
      // at 24 until a branch sets it.
      params.sourceBits = spp;
      params.bitsPerPixel = 24;
      // Process the image in chunks.
      while (remaining > 0)
      {
        // spp is re-derived for every band: the producer's bit count, or the number of colour
        // space components for a BufferedImage, so an RGB BufferedImage yields 3 and takes the
        // final branch. Otherwise the caller's value stays.
        if (prod instanceof PixelProducer)
        {
          spp = ((PixelProducer) prod).getBitCount();
        }
        else if (image instanceof BufferedImage)
        {
          BufferedImage bi = (BufferedImage) image;
          ColorModel cm = bi.getColorModel();
          ColorSpace cs = cm.getColorSpace();
          spp = cs.getNumComponents();
        }
        // === Grab an image section from the document.
        if (spp == 24)
        {
          if (prod instanceof PixelProducer)
          {
            // The start message is sent only before the first band.
            if (first)
            {
              if (sl != null)
              {
                if (pageLzwStartMSG != null)
                {
                  long startTime = System.currentTimeMillis();
                  if (first && sl != null && pageLzwStartMSG != null)
                  {
                    reportProgress(doc, sl, pageLzwStartMSG, iLastProgress);
                  }
                }
              }
            }
            // The producer is prepared once and kept in pxp, so finish can be called after the
            // loop or in the finally block.
            if (pxp == null)
            {
              pxp = (PixelProducer) prod;
              pxp.prepare();
            }
            // Read the pixel data for this chunk.
            int iNeeded = width * chunkHeight * 4;
            if (pxData == null)
            {
              pxData = new byte[iNeeded];
            }
            // readPixels fills 4 bytes per pixel; the loop drops byte 0 and packs bytes 1 to 3
            // into rawData, so the pixel at i = 4 lands at rawData 3 to 5.
            pxp.readPixels(0, y, width, chunkHeight, pxData);
            int j = 0;
            for (int i = 0; i < pxData.length; i += 4, j += 3)
            {
              rawData[j + 0] = pxData[i + 1];
              rawData[j + 1] = pxData[i + 2];
              rawData[j + 2] = pxData[i + 3];
            }
            params.bitsPerPixel = 24;
          }
          else
          {
            // Rendering through PageRenderer gives one int per pixel, which is then unpacked into
            // three bytes.
            if (tempData == null)
            {
              tempData = new int[width * chunkHeight];
            }
            // The wait for the whole image is skipped when the memory improvement option is set.
            if (!doc.isOptionSet(ViewerSettings.saveTIFFLZWMemoryImprovement))
            {
              ComponentUtils.waitForImage(doc, image);
            }
            render = new PageRenderer(refName, sl,
                prod, 0, y, width, chunkHeight,
                /*stride*/
                0,
                /*int*/
                tempData);
            render.render();
            render.dispose();
            render = null;
            // Now convert the tempData to the raw buffer.
            int r, g, b;
            // Each int is split into bits 16–23, 8–15 and 0–7; for example, 0x00112233 becomes
            // 0x11, 0x22, 0x33.
            for (int i = 0; i < tempData.length; i += 1)
            {
              r = (tempData[i] >> 16) & 0xFF;
              g = (tempData[i] >> 8) & 0xFF;
              b = (tempData[i] & 0xFF);
              rawData[(i * 3) + 0] = (byte) r;
              rawData[(i * 3) + 1] = (byte) g;
              rawData[(i * 3) + 2] = (byte) b;
            }
            params.bitsPerPixel = 24;
          }
        }
        else if (spp == 8)
        {
          if (!doc.isOptionSet(ViewerSettings.saveTIFFLZWMemoryImprovement))
          {
            ComponentUtils.waitForImage(doc, image);
          }
          // render24 becomes false only for a producer that reports 24 bits; that producer is read
          // like the 24-bit path.
          boolean render24 = true;
          if (prod instanceof PixelProducer)
          {
            PixelProducer tempPixelProducer =
                (PixelProducer) prod;
            if (tempPixelProducer.getBitCount() == 24)
            {
              render24 = false;
              if (first)
              {
                if (sl != null)
                {
                  if (pageLzwStartMSG != null)
                  {
                    long startTime = System.currentTimeMillis();
                    if (first && sl != null && pageLzwStartMSG != null)
                    {
                      reportProgress(doc, sl, pageLzwStartMSG, iLastProgress);
                    }
                  }
                }
              }
              if (pxp == null)
              {
                pxp = (PixelProducer) prod;
                pxp.prepare();
              }
              // Read the pixel data for this chunk.
              int iNeeded = width * chunkHeight * 4;
              if (pxData == null)
              {
                pxData = new byte[iNeeded];
              }
              pxp.readPixels(0, y, width, chunkHeight, pxData);
              int j = 0;
              for (int i = 0; i < pxData.length; i += 4, j += 3)
              {
                rawData[j + 0] = pxData[i + 1];
                rawData[j + 1] = pxData[i + 2];
                rawData[j + 2] = pxData[i + 3];
              }
            }
          }
          if (render24)
          {
            if (!doc.isOptionSet(ViewerSettings.saveTIFFLZWMemoryImprovement))
            {
              ComponentUtils.waitForImage(doc, image);
            }
            // Renders straight into rawData. The palette is taken from the first render that finds
            // colorTable null, and the renderer's bit count decides below whether one or three
            // components are compressed.
            render = new PageRenderer(refName, sl, prod, 0, y, width, chunkHeight,
               0,rawData,0);
            try
            {
              render.render();
              if (params.colorTable == null)
              {
                params.colorTable = render.getPalette();
              }
              params.bitsPerPixel = render.getBitCount();
            }
            finally
            {
              // The renderer is disposed in finally, so it is released even when render throws.
              render.dispose();
            }
            render = null;
          }
        }
        else if (spp == 1 || spp == 2)
        {
          // At 1 or 2 bits the producer is read directly only when the memory improvement option
          // is set; in every other case pixels are grabbed further down.
          boolean render24 = true;
          if (doc.isOptionSet(ViewerSettings.saveTIFFLZWMemoryImprovement))
          {
            if (prod instanceof PixelProducer)
            {
              render24 = false;
              PixelProducer tempPixelProducer = (PixelProducer) prod;
              if (tempPixelProducer.getBitCount() == 24)
              {
                if (first)
                {
                  if (sl != null)
                  {
                    if (pageLzwStartMSG != null)
                    {
                      if (first && sl != null && pageLzwStartMSG != null)
                      {
                        reportProgress(doc, sl, pageLzwStartMSG, iLastProgress);
                      }
                    }
                  }
                }
                if (pxp == null)
                {
                  pxp = (PixelProducer) prod;
                  pxp.prepare();
                }
                // Read the pixel data for this chunk.
                int iNeeded = width * chunkHeight * 4;
                if (pxData == null)
                {
                  pxData = new byte[iNeeded];
                }
                pxp.readPixels(0, y, width, chunkHeight, pxData);
                int j = 0;
                for (int i = 0; i < pxData.length; i += 4, j += 3)
                {
                  rawData[j + 0] = pxData[i + 1];
                  rawData[j + 1] = pxData[i + 2];
                  rawData[j + 2] = pxData[i + 3];
                }
              }
              else
              {
                if (tempData == null)
                {
                  tempData = new int[width * chunkHeight];
                }
                render = new PageRenderer(refName, sl,
                    prod, 0, y, width, chunkHeight,
                    /*stride*/
                    0,
                    /*int*/
                    tempData);
                render.render();
                render.dispose();
                render = null;
                // Now convert the tempData to the raw buffer.
                int r, g, b;
                for (int i = 0; i < tempData.length; i += 1)
                {
                  r = (tempData[i] >> 16) & 0xFF;
                  g = (tempData[i] >> 8) & 0xFF;
                  b = (tempData[i] & 0xFF);
                  rawData[(i * 3) + 0] = (byte) r;
                  rawData[(i * 3) + 1] = (byte) g;
                  rawData[(i * 3) + 2] = (byte) b;
                }
              }
            }
          }
          if (render24)
          {
            if (tempData == null)
            {
              tempData = new int[width * chunkHeight];
            }
            ComponentUtils.waitForImage(doc, image);
            GrabContext gc = PageRenderer.createGrabContext(image, refName);
            // Passing width as the scan size keeps the grabbed rows contiguous in tempData.
            PageRenderer.grabPixels(refName, image, gc, 0, y, width, chunkHeight, width, tempData);
            PageRenderer.releaseGrabContext(image, gc);
            gc = null;
            // Now convert the tempData to the raw buffer.
            int r, g, b;
            for (int i = 0; i < tempData.length; i += 1)
            {
              r = (tempData[i] >> 16) & 0xFF;
              g = (tempData[i] >> 8) & 0xFF;
              b = (tempData[i] & 0xFF);
              rawData[(i * 3) + 0] = (byte) r;
              rawData[(i * 3) + 1] = (byte) g;
              rawData[(i * 3) + 2] = (byte) b;
            }
          }
        }
        else
        {
          // Any other spp, such as 3 from an RGB BufferedImage, is rendered as 4 bytes per pixel
          // into pxData and then packed to 3.
          if (!doc.isOptionSet(ViewerSettings.saveTIFFLZWMemoryImprovement))
          {
            ComponentUtils.waitForImage(doc, image);
          }
          if (pxData == null)
          {
            pxData = new byte[width * chunkHeight * 4];
          }
          render = new PageRenderer(refName, sl,
              prod, 0, y, width, chunkHeight,
              /*stride*/
              0,
              /*byte[]*/
              pxData,
              0);
          render.render();
          render.dispose();
          render = null;
          int j = 0;
          for (int i = 0; i < pxData.length; i += 4, j += 3)
          {
            rawData[j + 0] = pxData[i + 1];
            rawData[j + 1] = pxData[i + 2];
            rawData[j + 2] = pxData[i + 3];
          }
        }
        // === Now encode the given segment of rawData and send it to the output stream.
        first = false;
        // A new compressor is made per band, and its predictor stays at 1.
        compressor = new LzwCompressor();
        // Open a temporary segment to encode into.
        StreamOpener streamOpener = AppEnvironment.getInstance(refName).getIoConfig();
        // Falls back to the cache opener when the environment supplies no opener.
        if (streamOpener == null)
        {
          streamOpener = CacheStreamOpener.getInstance();
        }
        DataSink tempSegment = streamOpener.open(refName, "lzwtemp", 10240L, false);
        try
        {
          // With 8 bits the row is (8 * width + 7) / 8 = width bytes, equal to the stride, so
          // LzwCompressor encodes the whole band in one call. At 24 bits the row is 3 * width
          // bytes, again equal to the stride passed.
          if (params.bitsPerPixel == 8)
          {  // Writing 8-bit....
            int[] bits2 = new int[1];
            bits2[0] = 8;
            compressor.compress(rawData, 0, width, chunkHeight, bits2, width, tempSegment, doc, refName);
          }
          else
          {  // Writing 24-bit....
            int[] bits2 = new int[3];
            bits2[0] = 8; //R
            bits2[1] = 8; //G
            bits2[2] = 8; //B
            compressor.compress(rawData, 0, width, chunkHeight, bits2, width * 3, tempSegment, doc, refName);
          }
        }
        catch (Exception e)
        {
          // On failure the temporary sink is closed and deleted before the exception is rethrown.
          // On success it is closed first, and appendSegment deletes it after copying.
          tempSegment.close();
          tempSegment.delete(refName);
          throw e;
        }
        // Close the file, read from it and place it on the given output
        tempSegment.close();
        appendSegment(tempSegment, out, doc, refName, chunkHeight, lengths);
        // Reset for the next trip.
        remaining -= chunkHeight;
        y += chunkHeight;
        // Adjust the chunk height so as not to create more rows than the image has.
        if (remaining < chunkHeight)
        {
          // Shrinks the last band; for height 300 with 131-row bands, bands start at y = 0, 131
          // and 262, and the last has 38 rows.
          chunkHeight = remaining;
        }
        // === Report the progress.
        if (sl != null)
        {
          // Progress is the percent of rows done, sent only after it gains at least 10 points; for
          // height 1000 and 131-row bands, y = 131 gives 13, then y = 262 gives 26.
          int iNow = (100 * y) / height;
          if (iNow >= iLastProgress + PROG_UPDATE)
          {
            iLastProgress = iNow;
            reportProgress(doc, sl, pageLzwMSG, iNow);
          }
        }
        section++;
      }
      // Release the producer.
      if (pxp != null)
      {
        // pxp is set to null after finish so the finally block does not finish it a second time.
        pxp.finish();
        pxp = null;
      }
    }
    catch (Exception ae)
    {
      // The exception is printed and rethrown unchanged.
      ae.printStackTrace();
      throw ae;
    }
    finally
    {
      if (pxp != null)
      {
        // Reached with pxp still set only when an exception skipped the release after the loop.
        pxp.finish();
      }
    }
  }

  /**
   * Builds an active StatusEvent carrying the text as both event and message, plus the percent,
   * and hands it to the listener; a null listener gets nothing.
   */
  private static void reportProgress(Document2 doc, StatusListener2 sl, String event, int progress)
  {
    if(sl != null)
    {
      StatusEvent statusEvent = new StatusEvent(doc, 17, event);
      statusEvent.setActive(true);
      statusEvent.setProgress(progress);
      statusEvent.setMessage(event);
      sl.statusChanged(statusEvent);
    }
  }

  /**
   * Takes the segment held in the given file segment and places it on the given stream.
   */
  private static void appendSegment(DataSink segment,
                                    DataSink out,
                                    Document2 doc,
                                    String refName,
                                    int chunkHeight,
                                    List<Integer> lengths)
      throws Exception
  {
    // Read the segment and place in output.
    BinaryReader br = segment.openReader();
    int segLen;
    try
    {
      // segLen is taken before any byte is read, and the same remaining count is written next, so
      // each record is rows, length, then that many bytes.
      segLen = (int) br.remaining();
      // The copy buffer holds at most 10240 bytes, so larger segments are copied in several reads.
      byte[] data = new byte[Math.min(10240, segLen)];
      out.writeInt(chunkHeight);
      out.writeInt((int) br.remaining());
      int offset = 0;
      int amount = br.read(data);
      while (amount > 0)
      {
        out.write(data, 0, amount);
        amount = br.read(data);
      }
    }
    finally
    {
      // The reader is closed and the temporary segment deleted even when copying fails.
      br.close();
      segment.delete(refName);
    }
    // lengths gets two entries per band, rows then compressed bytes, added only after a successful
    // copy.
    lengths.add(Integer.valueOf(chunkHeight));
    lengths.add(Integer.valueOf(segLen));
  }  /* appendSegment() */
}
