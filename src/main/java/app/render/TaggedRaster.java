/*
 * A WritableRaster that carries a tag string and passes it on to full-size children. A child
 * covering the whole raster gets a new file-backed buffer of the same class through that class's
 * copy constructor, and the copy shares the parent's file or image. Smaller children, or rasters
 * over other buffer types, use the standard WritableRaster child.
 */
package app.render;

import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class TaggedRaster extends WritableRaster implements RenderMarker
   {
   private final String tag;

   public TaggedRaster(final SampleModel sampleModel, final DataBuffer dataBuffer, final Point origin, final String tag)
      {
      super(sampleModel, dataBuffer, origin);

      this.tag = tag;
      }

   // a full-size child gets a copy of the buffer so that its type is kept
   @Override
   public WritableRaster createWritableChild(final int parentX, final int parentY, final int w, final int h, final int x, final int y, final int[] bandList)
      {
      // Only a child at offset zero in both rasters and of full width and height takes the copy
      // path.
      if (x == 0 && y == 0 && w == width && h == height && parentX == 0 && parentY == 0)
         {
         if (dataBuffer instanceof IntFileBuffer)
            return new TaggedRaster(sampleModel, new IntFileBuffer((IntFileBuffer)dataBuffer), new Point(0, 0), tag);
         if (dataBuffer instanceof FileBackedBuffer)
            return new TaggedRaster(sampleModel, new FileBackedBuffer((FileBackedBuffer)dataBuffer), new Point(0, 0), tag);
         }
      // Partial children share the parent's buffer through the standard child raster.
      return super.createWritableChild(parentX, parentY, w, h, x, y, bandList);
      }
   }
