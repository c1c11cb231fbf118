/*
 * Tile callback passed to decodeTile, taking indexed canvases and holding untyped state.
 */
package ji.filter.jpeg2k.tile;

import app.image.ImageCanvas;

public interface Jpeg2kTileHandler {
   boolean accept(ImageCanvas canvas, int index) throws Exception;

   Object getState();

   void setState(Object state);

   void reset();

   void close();
}
