/*
 * Supplies the shared half of an image decoder. It turns raw or indexed pixel data into a readable
 * binary form by writing a temporary TIFF or PNG file. It forwards kernel, blend, remap and mask
 * work to ImageOps, and picks a renderer for drawing. Temporary sinks go into tempFiles for a
 * subclass to delete, and the aborted flag lets a subclass stop a band-by-band draw in progress.
 * The stream opener, the optimized-plot switch and the band memory limit are read once at
 * construction, so later config changes do not reach an existing decoder.
 */
package app.decode;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.document.ViewerSettings;
import app.filter.FilterContext2;
import app.filter.ImageDecoder;
import app.filter.TiffState;
import app.filter.TiffWriter;
import app.filter.png.PngWriter;
import app.image.BandAllocator;
import app.image.ImageOps;
import app.io.BinaryReader;
import app.io.CacheStreamOpener;
import app.io.DataSink;
import app.io.StreamOpener;
import app.render.IntRowReader;
import app.render.RowReader;
import app.util.AppEnvironment;
import app.util.ColorSpace;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

public abstract class BaseImageDecoder implements ImageDecoder
  { /** the application name, used for logging and temporary files */
    protected final String loggerName;

    protected final FilterContext2 config;
    
    protected final StreamOpener cache;


    /** temporary files written by this decoder */
    protected final Set<DataSink> tempFiles = new HashSet<DataSink>();
    /**
     * Set by subclasses; the optimized plotter checks it before each band, so setting it during a
     * draw stops the draw after the current band.
     */
    protected AtomicBoolean aborted = new AtomicBoolean();
    private final boolean optimizePlot;
    private final long memoryLimit;

    public BaseImageDecoder(String applicationName, FilterContext2 config)
      { super();
        this.loggerName = applicationName;
        this.config = config;
        // Falls back to the shared CacheStreamOpener when the environment has no IO configuration,
        // so cache is never null after construction.
        StreamOpener decoder = AppEnvironment.getInstance(loggerName).getIoConfig();
        if (decoder == null) {
          cache = CacheStreamOpener.getInstance(); // using default stream opener prevent NPE
        } else {
          cache = decoder;
        }
        // Both options are read once here; memoryLimit is later passed to BandAllocator when
        // OptimizedPlotter sizes its band buffer.
        optimizePlot = config.getDocumentConfig().isSet(ViewerSettings.optimizedEmbeddedImageDecoderPlotter);
        memoryLimit = config.getDocumentConfig().getIntOption(ViewerSettings.maxMemoryForOptimizedDrawBand);
      }
    /**
     * The temporary sink is sized by the data length. On a write failure the sink is closed and
     * registered in tempFiles before the exception reaches the outer catch, which logs it and
     * returns null, so callers get null rather than an exception.
     */
    @Override
    public BinaryReader decodeIndexed(byte[] data, int width, int height, int bpp,
                                      byte[] palette, Enum cs, int bg)
      { // Builds a BinaryReader from the data parameters by making a temporary PNG file.
        try
         { DataSink dataSink = createTempFile("DataAsPng", data.length);
           try
            { new PngWriter(dataSink).writePng(width, height,
                 bpp, palette, (ColorSpace)cs, data);
            } catch (Exception e)
            { dataSink.close();
              tempFiles.add(dataSink);
              throw e;
            }
           return readTempData(dataSink);
         } catch (Exception x)
         { log("Error creating PNG data", x);
         }
        return null;
      }

    /**
     * Same flow as decodeIndexed but through TiffWriter. An IOException from opening the sink is
     * wrapped in a RuntimeException that the outer catch then takes, so every failure ends as a
     * log entry and a null result.
     */
    @Override
    public BinaryReader decodeRaw(byte[] data, int filterType, int width, int height, int bpp,
                                  int bpl, double hdpi, double vdpi, byte[] palette, boolean bilevel,
                                  int colorType, int bg) {
      try {
        TiffWriter writer = new TiffWriter(config, loggerName);
        TiffState[] states = TiffWriter.createStates(loggerName, data, filterType, width, height, bpp, bpl, hdpi, vdpi, palette, bilevel, colorType, bg);
        writer.setOption(1, new boolean[]{true});
        writer.setStates(states);
        DataSink dataSink = null;
        try {
          dataSink = createTempFile("DataAsTiff", data.length);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
        try {
          writer.write(dataSink, null, null, loggerName, new boolean[]{true});
        }
        catch (Exception e) {
          dataSink.close();
          tempFiles.add(dataSink);
          throw e;
        }
        return readTempData(dataSink);
      }
      catch (Exception x) {
        log("Error creating TIFF data", x);
      }
      return null;
    }
    /**
     * Opens a new sink through the configured stream opener under the logger name, passing the
     * expected payload size.
     */
    private DataSink createTempFile(final String name, final int targetSize) throws IOException {
      return cache.open(loggerName, name, targetSize, false);

    }
    /**
     * Closes the sink and records it in tempFiles before opening a reader on it, so the file stays
     * tracked for deletion even if opening the reader throws.
     */
    private BinaryReader readTempData(DataSink dataSink) throws IOException {
      dataSink.close();
      tempFiles.add(dataSink);
      BinaryReader binaryReader = dataSink.openReader();
      binaryReader.close();
      return binaryReader;
    }

    /**
     * Any Throwable, errors included, goes to the log manager and becomes a null result; remap and
     * applyMask have no such catch, so their exceptions reach the caller.
     */
    @Override
    public BufferedImage applyKernel(BufferedImage image, BufferedImage nullInt, float[] kernel) {
      try {
        return ImageOps.applyKernel(image, nullInt, kernel, loggerName);
      }
      catch (Throwable x) {
        jiLogManager.handleException(loggerName, x);
      }
      return null;
    }

    /**
     * Same error handling as applyKernel: any failure yields null.
     */
    @Override
    public BufferedImage blend(BufferedImage raster, BufferedImage nullInt, float[] alpha) {
      try {
        return ImageOps.blend(raster, nullInt, alpha, loggerName);
      }
      catch (Throwable x) {
        jiLogManager.handleException(loggerName, x);
      }
      return null;
      }
    @Override
    public BufferedImage remap(BufferedImage raster, int[] mapping) {
      return ImageOps.remap(raster, mapping, loggerName);
    }

    /**
     * Each call returns a new renderer, so the band image cached by OptimizedPlotter lives only as
     * long as that renderer. Without the optimized-plot option, a plain pass-through to
     * Graphics2D.drawImage is returned.
     */
    @Override
    public Renderer2 getRenderer() {
      if (optimizePlot) {
        return new OptimizedPlotter();
      }
      else {
        return new Renderer2() {
          @Override
          public boolean drawImage(Graphics2D g, BufferedImage image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
            return g.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
          }
        };
      }
    }

    @Override
    public BufferedImage applyMask(BufferedImage image, byte[] buffer, float[] decodeParams) {
      return ImageOps.applyMask(image, buffer, decodeParams, loggerName);
    }

  @Override
    public abstract void log(String message, Throwable x);

  /**
   * Draws an image in horizontal bands. When the image's data buffer is a sequential IntRowReader
   * or RowReader, each band's rows are read straight into a reusable band image, which is then
   * drawn. Otherwise the matching region of the source image is drawn directly.
   */
  private class OptimizedPlotter implements Renderer2 {
    private BufferedImage bandImage;
    final boolean useBand = false;

    @Override
    public boolean drawImage(Graphics2D g, BufferedImage image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
      // Normalizes a flipped destination: for dx1=100 and dx2=40 the width is -60, so x moves to
      // 40 and the width becomes 60; a negative height is handled the same way.
      Rectangle requestedArea = new Rectangle(dx1, dy1, dx2 - dx1, dy2 - dy1);
      if (requestedArea.height < 0) {
        requestedArea.translate(0, requestedArea.height);
        requestedArea.height = -requestedArea.height;
      }
      if (requestedArea.width < 0) {
        requestedArea.translate(requestedArea.width, 0);
        requestedArea.width = -requestedArea.width;
      }

      Rectangle imageRc = new Rectangle(0, 0, image.getWidth(), image.getHeight());
      // A request that misses the image draws nothing and still counts as success.
      if (!requestedArea.intersects(imageRc)) {
        return true;
      }
      Rectangle drawRc = requestedArea.intersection(imageRc);
      // Works on a copy of the graphics that is disposed at the end, so the caller's context is
      // left untouched.
      g = (Graphics2D) g.create();
      drawRc.x = Math.max(0, drawRc.x);
      drawRc.y = Math.max(0, drawRc.y);
      long ms = System.currentTimeMillis();
      boolean success = false;
      DataBuffer data = image.getRaster().getDataBuffer();
      int y = 0;
      Rectangle bandRc = new Rectangle(drawRc);
      int maxY = Math.min(image.getHeight(), drawRc.height);
      int maxX = Math.min(image.getWidth(), drawRc.width);

      // Band height defaults to 600 rows, or follows the band image's height, which
      // createBandImage derives from the allocated buffer length. Example: maxY 1500 with 600-row
      // bands draws bands of 600, 600 and 300 rows, the last cut to maxY - y.
      int BANDS = 600;
      if (bandImage == null) {
        // Created from the first image drawn and kept for later calls. It stays null when the
        // buffer is neither kind of row reader; in that case both instanceof checks below fail, so
        // only the direct draw path runs.
        bandImage = createBandImage(image);
      }
      if (bandImage != null) {
        BANDS = bandImage.getHeight();
      }
      boolean useBufferedImage = true;
      int fastDrawWi = Math.min(maxY, BANDS);
      // draw in horizontal bands, reading rows straight into the band image when the buffer allows it
      while (y < maxY && !aborted.get()) {
        if (y + fastDrawWi > maxY) {
          bandRc.height = maxY - y;
        }
        else {
          bandRc.height = fastDrawWi;
        }
        useBufferedImage = true;
        // Fills the band image's own array with this band's rows, so the band is drawn from the
        // band image's top-left corner, not from source coordinates.
        if (data instanceof IntRowReader && ((IntRowReader) data).isSequential()) {
          int[] scanline = ((DataBufferInt) bandImage.getRaster().getDataBuffer()).getData();
          ((IntRowReader) data).readIntRows(bandRc.x, bandRc.y, bandRc.width, bandRc.height, scanline);
          useBufferedImage = false;
        }
        else if (data instanceof RowReader && ((RowReader) data).isSequential()) {
          byte[] scanline = ((DataBufferByte) bandImage.getRaster().getDataBuffer()).getData();
          ((RowReader) data).readRows(bandRc.x, bandRc.y, bandRc.width, bandRc.height, scanline);
          useBufferedImage = false;
        }
        if (useBufferedImage) {
          success = g.drawImage(image, bandRc.x, bandRc.y, bandRc.x + bandRc.width, bandRc.y + bandRc.height, bandRc.x, bandRc.y, bandRc.x + bandRc.width, bandRc.y + bandRc.height, null);
        }
        else {
          success = g.drawImage(bandImage, bandRc.x, bandRc.y, bandRc.x + bandRc.width, bandRc.y + bandRc.height, 0, 0, bandRc.width, bandRc.height, null);
        }
        // A failed draw ends the loop, and false is returned.
        if (!success) {
          break;
        }
        bandRc.y += fastDrawWi;
        y += fastDrawWi;
      }
      if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
        if (success) {
          jiLogManager.logText(loggerName, "Optimized plot took " + (System.currentTimeMillis() - ms) + "ms");
        }
        else {
          jiLogManager.logText(loggerName, "Optimized plot failed");
        }
      }
      g.dispose();
      return success;
    }

    /**
     * Builds a band buffer as wide as the source, whose row count is the allocated array length
     * divided by the width. Byte readers get a single-band interleaved raster with one byte per
     * pixel. Int readers get a packed raster using the color masks of the source's color model.
     * Either way the band is wrapped with the source's color model.
     */
    private BufferedImage createBandImage(BufferedImage src) {
      int w = src.getWidth(), h = src.getHeight();
      if (src.getRaster().getDataBuffer() instanceof RowReader) {
        byte[] data = BandAllocator.allocateBytes(memoryLimit, w, h, 1L, loggerName);
        int[] bands = new int[1];
        for (int i = 0; i < bands.length; i++) {
          bands[i] = i;
        }
        WritableRaster rast = Raster.createInterleavedRaster(new DataBufferByte(data, data.length), w, data.length / w, w * bands.length, bands.length, bands, null);
        return new BufferedImage(src.getColorModel(), rast, false, null);
      }
      else if (src.getRaster().getDataBuffer() instanceof IntRowReader) {
        int[] data = BandAllocator.allocateInts(memoryLimit, w, h, 4L);
        ColorModel cm = src.getColorModel();
        int[] masks = ViewerUtil.getColorMasks(loggerName, cm);

        WritableRaster rast = Raster.createPackedRaster(new DataBufferInt(data, data.length), w, data.length / w, w, masks, null);
        return new BufferedImage(cm, rast, false, null);
      }
      return null;
    }
  }
  }
