package app.render;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.List;

import app.graphic.DutyCycle;
import ui.awt.PolygonShape;
import app.image.CacheImage;
import app.image.RamLineBytes;

/**
 * A Graphics2D that draws to a rendering device rather than to the screen: it draws cached page
 * images and tiles itself, applies XOR and dithered (duty cycle) fills itself and can batch its
 * elements. Device classes extend it. The static helpers turn cached pixels into AWT images and
 * size the band images pages are drawn through.
 */
public abstract class RenderGraphics extends Graphics2D
   {
   /**
    * The images made for one draw call; release flushes them.
    */
   public static class RenderState
      {
      private final String contextId;

      private final List<Image> images = new ArrayList<Image>();

      public RenderState(final String contextId)
         {
         this.contextId = contextId;
         }

      void add(final Image image)
         {
         images.add(image);
         }

      public void release()
         {
         for (final Image image : images)
            image.flush();
         images.clear();
         }

      @Override
      public String toString()
         {
         return "RenderState " + contextId + " (" + images.size() + " images)";
         }
      }

   public abstract void setSmoothing(boolean smoothing);

   public abstract void setDutyCycle(DutyCycle dutyCycle);

   /** Takes the shapes to draw as the batched elements. */
   public abstract void setElements(PolygonShape[] shapes);

   /** Drops the elements batched so far. */
   public abstract void clearElements();

   public abstract void setRenderFlagA(boolean enabled);

   public abstract boolean getRenderFlagA();

   public abstract void setBatching(boolean enabled);

   public abstract boolean isBatching();

   public abstract void setRenderFlagC(boolean enabled);

   public abstract boolean isRenderFlagC();

   public abstract int getBitDepth();

   public abstract void drawCachedImage(CacheImage image, int x, int y);

   public abstract void drawCachedTile(RamLineBytes tile, int x, int y);

   public abstract void setXorActive(boolean active);

   public abstract boolean isXorActive();

   /**
    * An image of width x height pixels from the first source given: ARGB ints, bytes (through
    * colorModel, grey when null), a cached int image or a cached tile of byte lines (through the
    * tile's colour model). Only the region, when given, is copied. The image is recorded in state
    * so that state.release() flushes it; keepInMemory is not used, the image is always in memory.
    */
   public static Image renderImage(final int[] imageDataI, final byte[] imageDataB, final CacheImage cacheImage,
         final RamLineBytes tile, final String contextId, final int width, final int height,
         final ColorModel colorModel, final boolean keepInMemory, final RenderState state, final Rectangle region)
      {
      final Rectangle r = region != null ? region : new Rectangle(0, 0, width, height);
      BufferedImage out = null;
      try
         {
         if (imageDataI != null || cacheImage != null)
            {
            out = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
            final int[] row = new int[r.width];
            for (int y = 0; y < r.height; y++)
               {
               if (imageDataI != null)
                  System.arraycopy(imageDataI, (r.y + y) * width + r.x, row, 0, r.width);
               else
                  System.arraycopy(cacheImage.readRow(r.y + y), r.x, row, 0, r.width);
               out.setRGB(0, y, r.width, 1, row, 0, r.width);
               }
            }
         else if (imageDataB != null || tile != null)
            {
            final ColorModel cm = tile != null && tile.getColorModel() != null ? tile.getColorModel() : colorModel;
            out = cm instanceof IndexColorModel
                  ? new BufferedImage(r.width, r.height, BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel)cm)
                  : new BufferedImage(r.width, r.height, BufferedImage.TYPE_BYTE_GRAY);
            final byte[] row = new byte[r.width];
            for (int y = 0; y < r.height; y++)
               {
               if (imageDataB != null)
                  System.arraycopy(imageDataB, (r.y + y) * width + r.x, row, 0, r.width);
               else
                  System.arraycopy(tile.readLine(r.y + y), r.x, row, 0, r.width);
               out.getRaster().setDataElements(0, y, r.width, 1, row);
               }
            }
         }
      catch (final Exception e)
         {
         valritor.logging.jiLogManager.handleException(contextId, e);
         return null;
         }
      if (out != null && state != null)
         state.add(out);
      return out;
      }

   /**
    * A band image width pixels wide, as many rows as fit in memoryLimit bytes at four bytes a
    * pixel (all of totalHeight when the limit is 0 or less), but at least minRows and no more than
    * totalHeight split into minBands bands; imageType is a BufferedImage type. scale is not used.
    */
   public static BufferedImage createBandImage(final long memoryLimit, final int totalHeight, final int minRows,
         final int width, final double scale, final int minBands, final int imageType)
      {
      final int w = Math.max(width, 1);
      long rows = memoryLimit > 0 ? memoryLimit / (4L * w) : totalHeight;
      rows = Math.min(rows, (totalHeight + Math.max(minBands, 1) - 1) / Math.max(minBands, 1));
      rows = Math.max(rows, Math.min(minRows, Math.max(totalHeight, 1)));
      return new BufferedImage(w, (int)Math.max(rows, 1), imageType);
      }
   }
