package app.render;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

import app.image.ColorCounter;
import app.image.ImageBuffer;

import valritor.logging.jiLogManager;

/**
 * Renders a region of a page image at the size, turn, flip, inversion and adjustments a render
 * context gives: into ARGB ints (pages deeper than 8 bits) or palette indices (8 bits or less).
 * Output pixel (x, y) of the scaled page is taken from the nearest source pixel. Each render adds
 * to a checksum of the pixels it produced.
 */
public class RegionRenderer
   {
   private final String docId;

   private final RenderContext2 context;

   private final RenderOptions options;

   private final AtomicBoolean cancelled = new AtomicBoolean();

   private boolean failed;

   private final CRC32 checksum = new CRC32();

   private boolean rendered;

   public RegionRenderer(final String docId, final RenderContext2 context, final RenderOptions options)
      {
      this.docId = docId;
      this.context = context;
      this.options = options;
      }

   /**
    * The colour model of the output: RGB (ARGB when transparent) for pages deeper than 8 bits,
    * else an index model from palette (ARGB entries), or black and white for 1 bit, or a grey
    * ramp. A transparent index model makes its white entry transparent.
    */
   public ColorModel getColorModel(final boolean transparent, final int[] palette)
      {
      if (context.pixelDepth > 8)
         return transparent ? ColorModel.getRGBdefault() : new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
      int[] map = palette;
      if (map == null)
         {
         if (context.pixelDepth == 1)
            map = new int[] { 0xFFFFFFFF, 0xFF000000 };
         else
            {
            final int n = 1 << Math.max(1, Math.min(context.pixelDepth, 8));
            map = new int[n];
            for (int i = 0; i < n; i++)
               {
               final int g = i * 255 / (n - 1);
               map[i] = 0xFF000000 | g << 16 | g << 8 | g;
               }
            }
         }
      final int n = Math.min(map.length, 256);
      final byte[] r = new byte[n], g = new byte[n], b = new byte[n];
      int white = -1;
      for (int i = 0; i < n; i++)
         {
         final int c = adjust(map[i]);
         r[i] = (byte)(c >> 16);
         g[i] = (byte)(c >> 8);
         b[i] = (byte)c;
         if ((c & 0xFFFFFF) == 0xFFFFFF && white < 0)
            white = i;
         }
      final int bits = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8;
      return transparent && white >= 0 ? new IndexColorModel(bits, n, r, g, b, white) : new IndexColorModel(bits, n, r, g, b);
      }

   /** True once the render was cancelled or failed. */
   public boolean isStopped()
      {
      return cancelled.get() || failed;
      }

   public void cancel()
      {
      cancelled.set(true);
      }

   public void resume()
      {
      cancelled.set(false);
      }

   /** The checksum of the pixels rendered so far, or -1 before any render. */
   public long getChecksum()
      {
      return rendered ? checksum.getValue() : -1;
      }

   /**
    * Renders the region slice of the scaled page into out as ARGB ints, slice.width a row, and
    * counts its colours.
    */
   public void renderInts(final ImageBuffer src, final Rectangle slice, final int[] out, final ColorCounter counter)
      {
      final int[] row = new int[context.width];
      int lastRow = -1;
      try
         {
         for (int j = 0; j < slice.height && !cancelled.get(); j++)
            {
            for (int i = 0; i < slice.width; i++)
               {
               final int[] s = sourcePoint(slice.x + i, slice.y + j);
               if (s[1] != lastRow)
                  {
                  src.seekRow(s[1]);
                  if (!src.decodeRegion(row, 0, 0, context.width))
                     java.util.Arrays.fill(row, 0xFFFFFFFF);
                  lastRow = s[1];
                  }
               int c = adjust(row[s[0]]);
               if (!options.isTransparent())
                  c |= 0xFF000000;
               out[j * slice.width + i] = c;
               }
            }
         if (counter != null)
            counter.addAll(java.util.Arrays.copyOf(out, slice.width * slice.height));
         update(out, slice.width * slice.height);
         }
      catch (final Exception e)
         {
         failed = true;
         jiLogManager.handleException(docId, e);
         }
      }

   /**
    * Renders the region slice of the scaled page into out as the source's samples (palette
    * indices; 1 is black on a 1-bit page), slice.width a row.
    */
   public void renderBytes(final ImageBuffer src, final Rectangle slice, final byte[] out)
      {
      final byte[] row = new byte[context.width];
      int lastRow = -1;
      try
         {
         for (int j = 0; j < slice.height && !cancelled.get(); j++)
            {
            for (int i = 0; i < slice.width; i++)
               {
               final int[] s = sourcePoint(slice.x + i, slice.y + j);
               if (s[1] != lastRow)
                  {
                  src.writeRegion(s[1], row, 0, 0);
                  lastRow = s[1];
                  }
               out[j * slice.width + i] = row[s[0]];
               }
            }
         for (int k = 0; k < slice.width * slice.height; k++)
            checksum.update(out[k]);
         rendered = true;
         }
      catch (final Exception e)
         {
         failed = true;
         jiLogManager.handleException(docId, e);
         }
      }

   /**
    * Renders the whole page at its own size, without turn or scale, into an image of the colour
    * model cm; null when the page cannot be read.
    */
   public static BufferedImage renderWhole(final String docId, final ImageBuffer src, final ColorModel cm)
      {
      final int w = src.getWidth(), h = src.getHeight();
      if (w <= 0 || h <= 0 || cm == null)
         return null;
      final int[] row = new int[w];
      try
         {
         final BufferedImage out = new BufferedImage(w, h, cm.hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
         for (int y = 0; y < h; y++)
            {
            src.seekRow(y);
            if (!src.decodeRegion(row, 0, 0, w))
               return null;
            out.setRGB(0, y, w, 1, row, 0, w);
            }
         return out;
         }
      catch (final Exception e)
         {
         jiLogManager.handleException(docId, e);
         return null;
         }
      }

   private void update(final int[] px, final int n)
      {
      for (int k = 0; k < n; k++)
         {
         final int v = px[k];
         checksum.update(v >>> 24);
         checksum.update(v >> 16);
         checksum.update(v >> 8);
         checksum.update(v);
         }
      rendered = true;
      }

   /**
    * The source pixel of output pixel (x, y): the output is the source scaled to scaleWidth x
    * scaleHeight after turning it by rotation degrees and flipping it (flip 1 left-right, 2 top
    * to bottom).
    */
   private int[] sourcePoint(final int x, final int y)
      {
      final boolean turned = context.rotation == 90 || context.rotation == 270;
      final int tw = turned ? context.height : context.width;
      final int th = turned ? context.width : context.height;
      int u = (int)((long)x * tw / Math.max(1, context.scaleWidth));
      int v = (int)((long)y * th / Math.max(1, context.scaleHeight));
      u = Math.min(Math.max(u, 0), tw - 1);
      v = Math.min(Math.max(v, 0), th - 1);
      if ((context.flip & 1) != 0)
         u = tw - 1 - u;
      if ((context.flip & 2) != 0)
         v = th - 1 - v;
      switch (context.rotation)
         {
         case 90:
            return new int[] { v, context.height - 1 - u };
         case 180:
            return new int[] { context.width - 1 - u, context.height - 1 - v };
         case 270:
            return new int[] { context.width - 1 - v, u };
         default:
            return new int[] { u, v };
         }
      }

   /**
    * Applies inversion, brightness, contrast and luminance (256 leaves a value as it is) to an
    * ARGB colour.
    */
   private int adjust(final int argb)
      {
      final boolean plain = context.isDefaultContrast() && context.isDefaultLuminance() && context.brightness == 256;
      if (plain && !context.inverted)
         return argb;
      int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
      if (context.inverted)
         {
         r = 255 - r;
         g = 255 - g;
         b = 255 - b;
         }
      if (!plain)
         {
         r = level(r);
         g = level(g);
         b = level(b);
         }
      return (argb & 0xFF000000) | r << 16 | g << 8 | b;
      }

   private int level(final int c)
      {
      int v = (c - 128) * context.contrastValue / 256 + 128;
      v = v * context.luminance / 256;
      v += (context.brightness - 256) * 255 / 256;
      return Math.min(255, Math.max(0, v));
      }
   }
