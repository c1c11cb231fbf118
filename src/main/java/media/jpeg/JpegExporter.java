/*
 * Serialises an image into a DataSink as a sequence of separately JPEG-encoded horizontal bands.
 * writeImage writes the width and height, then either encodes the whole image as one band or, when
 * maxBandSize is positive, fetches each band's pixels in a way chosen by the input bit depth and
 * wraps them in a MemoryImageSource. encodeJpeg draws each band into an RGB BufferedImage and
 * writes it through an ImageIO JPEG writer to a temporary sink. copyTempFile then appends the band
 * height, byte length and bytes to the output, and a zero int ends the stream.
 */
package media.jpeg;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.List;

import ui.awt.ComponentUtils;
import ji.encode.EncodeParams;
import app.image.ImageResult;
import app.image.PageRenderer;
import app.io.BinaryReader;
import app.io.ByteSinkStream;
import app.io.CacheStreamOpener;
import app.io.DataSink;
import app.io.StreamOpener;
import app.render.PixelProducer;
import app.util.AppEnvironment;
import app.util.GrabContext;
import app.util.ViewerUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

public class JpegExporter {

  /**
   * True when either burn or filter tracing is on; it only gates the band-size log line.
   */
  private static final boolean traceEnabled() {
    return jiLogManager.isTrace(jiLogManager.TRACE_BURN)
        || jiLogManager.isTrace(jiLogManager.TRACE_FILTER);
  }


  /**
   * Dimensions come from imgResult, not from inputImage. param is modified, so callers see the
   * given bit depth and 24 output bits. sizes receives one height/length pair per encoded band,
   * and inputImage is flushed before returning.
   */
  public static final void writeImage(Image inputImage,
      DataSink output,
      Component host,
      String name,
      Float quality,
      int maxBandSize,
      StatusListener2 statusHandler,
      String statusPrefix,
      String workMessage,
      List<Integer> sizes,
      int inputBitDepth,
      EncodeParams param,
      ImageResult imgResult)
      throws Exception {

    param.bitDepth = inputBitDepth;
    param.outputBits = 24;

    int w = imgResult.getWidth();
    int h = imgResult.getHeight();

    output.writeInt(w);
    output.writeInt(h);

    if (traceEnabled())
      jiLogManager.logText(name, "TIFF writer: Band size = " + maxBandSize);
    int percent0 = 0;

    if (maxBandSize <= 0) {
      ComponentUtils.waitForImage(host, inputImage);
      encodeJpeg(output, host, name, inputImage, quality, sizes, w, h);
    } else {
      // The bandHeight computed below caps each band near 512 KB of 4-byte pixels but keeps it
      // between 10 rows and h: for w=1000, 524288/4000 = 131, so maxBandSize 64 gives 64 rows and
      // maxBandSize 200 gives 131; for w=100000 the quotient is 1 and the floor raises it to 10.
      int actualMaxBandHeight = Math.min(maxBandSize, h);
      int yRemaining = h;
      int ypos = 0;
      int interval = 10;
      percent0 = 0;
      notifyProgress(host, statusHandler, statusPrefix, percent0);

      // band calculation assumes 4-byte pixel values;
      // 524288 is the max byte count
      int bandHeight =
          Math.min(Math.max(Math.min(actualMaxBandHeight, (512 * 1024) / (4 * w)),
              10), h);

      // Buffers are allocated on first use with the first band height and reused for every band;
      // later, shorter bands use only their first w*bandHeight entries.
      int[] payload = null;
      byte[] band = null;
      ImageProducer prod = inputImage.getSource();
      boolean firstSet = true;
      PageRenderer renderer;
      Image bandImage;
      MemoryImageSource mis;
      PixelProducer producer = null;

      try {
      while (yRemaining > 0) {

        mis = null;

        if (inputBitDepth == 24) {
          if (prod instanceof PixelProducer) {

            // workMessage is reported once, before the first band is read.
            if (firstSet) {
              firstSet = false;
              int percent = percent0;
              if (statusHandler != null && workMessage != null)
                notifyProgress(host, statusHandler, workMessage, percent);
            }
            long lMillis = System.currentTimeMillis();

            // The producer is prepared once and released in the finally block below, even if a
            // band fails.
            if (producer == null) {
              producer = ((PixelProducer) prod);
              producer.prepare();
            }

            if (band == null)
              band = new byte[w * bandHeight * 4];
            producer.readPixels(0, ypos, w, bandHeight, band);

            if (payload == null)
              payload = new int[w * bandHeight];

            // Each pixel takes four bytes: the first is skipped and the next three become red,
            // green and blue, with alpha forced opaque, so bytes {any, 0x10, 0x20, 0x30} give
            // 0xFF102030. The whole payload is converted, but MemoryImageSource reads only
            // w*bandHeight values.
            for (int i = (payload.length - 1); i >= 0; i--) {
              int b = i * 4;
              payload[i] = (255 << 24) | ((band[1 + b] & 255) << 16)
                  | ((band[2 + b] & 255) << 8) | (band[3 + b] & 255);
            }

            mis =
                new MemoryImageSource(w, bandHeight, ColorModel.getRGBdefault(),
                    payload, 0, w);

          } else {

            if (payload == null)
              payload = new int[w * bandHeight];

            ComponentUtils.waitForImage(host, inputImage);

            renderer =
                new PageRenderer(name, statusHandler, prod, 0, ypos, w, bandHeight,
                    0, payload);

            renderer.render();
            renderer.dispose();
            renderer = null;

            mis =
                new MemoryImageSource(w, bandHeight, ColorModel.getRGBdefault(),
                    payload, 0, w);

          }
        } else if (inputBitDepth == 8) {
          if (band == null)
            band = new byte[w * bandHeight];

          // In the 8-bit path the renderer writes one byte per pixel into band.
          renderer =
              new PageRenderer(name, statusHandler, prod, 0, ypos, w, bandHeight, 0,
                  band, 0);

          renderer.render();

          int[] palette = renderer.getPalette();

          if (palette != null) {
            byte[] byr = new byte[palette.length];
            byte[] byg = new byte[palette.length];
            byte[] byb = new byte[palette.length];
            int pix;

            // Each 0xRRGGBB palette entry is split into channel tables; 0xFF8000 gives r=255,
            // g=128, b=0.
            for (int i = 0; i < palette.length; i++) {
              pix = palette[i];
              byr[i] = (byte) ((pix >> 16) & 255);
              byg[i] = (byte) ((pix >> 8) & 255);
              byb[i] = (byte) (pix & 255);
            }

            ColorModel cm = new IndexColorModel(8, palette.length, byr, byg, byb);
            mis = new MemoryImageSource(w, bandHeight, cm, band, 0, w);
          } else {
            if (payload == null)
              payload = new int[w * bandHeight];

            // Without a palette, pixels are grabbed straight from inputImage and interpreted with
            // the colour model that grabPixels returns.
            GrabContext source =
                PageRenderer.createGrabContext(inputImage, name);

            ColorModel cm =
                PageRenderer.grabPixels(name,
                    inputImage, source, 0, ypos, w, bandHeight, w, payload);

            PageRenderer.releaseGrabContext(inputImage, source);

            mis = new MemoryImageSource(w, bandHeight, cm, payload, 0, w);
          }

          renderer.dispose();
          renderer = null;

        } else if (inputBitDepth == 1) {

          // The 1-bit path grabs pixels without a renderer and reads them as default ARGB,
          // discarding the model that grabPixels returns.
          if (payload == null)
            payload = new int[w * bandHeight];

          GrabContext source =
              PageRenderer.createGrabContext(inputImage, name);

          PageRenderer.grabPixels(name,
              inputImage, source, 0, ypos, w, bandHeight, w, payload);

          PageRenderer.releaseGrabContext(inputImage, source);

          mis =
              new MemoryImageSource(w, bandHeight, ColorModel.getRGBdefault(),
                  payload, 0, w);

        } else {
          // Any other depth renders four bytes per pixel and unpacks them the same way as the
          // PixelProducer path.
          if (band == null)
            band = new byte[w * bandHeight * 4];

          renderer =
              new PageRenderer(name, statusHandler, prod, 0, ypos, w, bandHeight, 0,
                  band, 0);

          renderer.render();
          renderer.dispose();
          renderer = null;

          if (payload == null)
            payload = new int[w * bandHeight];

          for (int i = (payload.length - 1); i >= 0; i--) {
            int b = i * 4;
            payload[i] = (255 << 24) | ((band[1 + b] & 255) << 16)
                | ((band[2 + b] & 255) << 8) | (band[3 + b] & 255);
          }

          mis =
              new MemoryImageSource(w, bandHeight, ColorModel.getRGBdefault(),
                  payload, 0, w);

        }

        firstSet = false;

        // The band image must be fully produced before encoding, because toBufferedImage draws it
        // without an observer.
        bandImage = Toolkit.getDefaultToolkit().createImage(mis);
        ComponentUtils.waitForImage(host, bandImage);

        encodeJpeg(output, host, name, bandImage, quality, sizes, w, bandHeight);
        try {
          bandImage.flush();
          bandImage = null;
        } catch (Exception ex) {
          jiLogManager.handleException(name, ex);
        }

        // With h=300 and 128-row bands, ypos becomes 128, then 256 with 44 rows left, so the third
        // band shrinks to 44 rows and the loop ends after it.
        yRemaining -= bandHeight;
        ypos += bandHeight;
        if (yRemaining < bandHeight)
          bandHeight = yRemaining;

        // Progress is reported only outside server mode and only after a gain of at least 10
        // points: with h=1000 and 64-row bands, 6% is skipped, 12% is sent, and the next report
        // needs 22% or more.
        if (!ViewerUtil.isServerMode()) {
          if (statusHandler != null) {
            int percent = 100 * ypos / h;
            if (percent >= percent0 + interval) {
              percent0 = percent;
              notifyProgress(host, statusHandler, statusPrefix, percent);
            }
          }
        }

      } // end loop
      } finally {
        if (producer != null) {
          producer.finish();
          producer = null;
        }
      }

      prod = null;
      band = null;
      payload = null;

      // notifyProgress does nothing when statusHandler is null.
      notifyProgress(host, statusHandler, statusPrefix, 100);
    }

    // Each band record starts with its height, so a zero here marks the end of the band list; the
    // single-band path writes it too.
    output.writeInt(0);

    try {
      // Failures while flushing the source image are logged, not rethrown.
      if (inputImage != null) {
        inputImage.flush();
        inputImage = null;
      }
    } catch (Exception ex) {
      jiLogManager.handleException(name, ex);
    }

  }

  /**
   * Encodes one band as a standalone JPEG and appends it to output through copyTempFile. The
   * temporary sink comes from the environment's stream opener, or from the cache opener when none
   * is configured. If the write fails, the stream, the writer and the temporary sink are closed
   * before the exception is rethrown; any exception is printed and rethrown.
   */
  private static final void encodeJpeg(DataSink output,
      Component host,
      String origin,
      Image bandImage,
      Float quality,
      List<Integer> sizes,
      int w,
      int h) throws Exception {

    try {
      StreamOpener opener =
          AppEnvironment.getInstance(origin).getIoConfig();
      if (opener == null)
        opener = CacheStreamOpener.getInstance();

      DataSink tmp =
          opener.open(origin, "jpgtemp", 10240L, false);

      ByteSinkStream str = new ByteSinkStream(tmp);

      ImageWriter enc = ImageIO.getImageWritersByFormatName("jpeg").next();
      // Arguments are passed as h, w to match the parameter order of toBufferedImage.
      BufferedImage bi = toBufferedImage(host, bandImage, h, w);

      ImageWriteParam p = enc.getDefaultWriteParam();
      p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      p.setCompressionQuality(quality);
      ImageOutputStream ios = ImageIO.createImageOutputStream(str);
      try {
        enc.setOutput(ios);
        enc.write(null, new IIOImage(bi, null, null), p);
      } catch (Exception ex3) {
        if (ios != null)
          ios.close();
        enc.dispose();
        tmp.close();
        throw ex3;
      }
      // The stream and writer are closed, and the sink flushed and closed, before copyTempFile
      // reads the temporary data back.
      ios.close();
      enc.dispose();

      str.flush();

      tmp.close();

      copyTempFile(tmp, output, host, origin, h, sizes);

      try {
        bi.flush();
        bi = null;
      } catch (Exception ex2) {
        jiLogManager.handleException(origin, ex2);
      }

    } catch (Exception ex) {
      ex.printStackTrace();
      throw ex;
    }
  }

  /**
   * Sends a progress event that uses statusPrefix both as its source text and as its message; it
   * does nothing without a handler.
   */
  private static void notifyProgress(Component host,
      StatusListener2 statusHandler, String statusPrefix, int percent) {
    if (statusHandler != null) {

      StatusEvent se =
          new StatusEvent(host, 17, statusPrefix);
      se.setProgressVisible(true);
      se.setProgress(percent);
      se.setMessage(statusPrefix);

      statusHandler.statusChanged(se);

    }
  }

  /**
   * Draws the image onto an opaque TYPE_INT_RGB image of w by h, so the JPEG writer receives
   * three-channel data and any transparency is lost. The null observer means the image must
   * already be fully loaded.
   */
  private static BufferedImage toBufferedImage(Component host,
      Image image, int h, int w) {

    BufferedImage bufImg = null;

    BufferedImage mainbuffergr =
        new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics g = mainbuffergr.createGraphics();
    g.drawImage(image, 0, 0, null);
    g.dispose();
    bufImg = mainbuffergr;

    return bufImg;
  }

  /**
   * Appends one band record: the height, the JPEG byte count, then the bytes copied in chunks of
   * at most 10240, so a 3000-byte JPEG is copied in one 3000-byte chunk. sizes receives the same
   * height and length.
   */
  private static void copyTempFile(DataSink tmp,
      DataSink output,
      Component host,
      String origin,
      int h,
      List<Integer> sizes) throws Exception {

    BinaryReader reader = tmp.openReader();
    int jpgSize = (int) reader.remaining();
    byte[] bytes = new byte[Math.min(1024 * 10, jpgSize)];

    output.writeInt(h);
    output.writeInt((int) reader.remaining());

    int count;
    count = reader.read(bytes);
    while (count > 0) {
      output.write(bytes, 0, count);
      count = reader.read(bytes);
    }

    reader.close();

    tmp.setName(origin);

    sizes.add(Integer.valueOf(h));
    sizes.add(Integer.valueOf(jpgSize));
  }
}
