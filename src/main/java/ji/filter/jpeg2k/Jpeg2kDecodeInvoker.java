/*
 * Declares the backend that Jpeg2kDecoder delegates to: whole-image decode from a BinaryReader,
 * per-tile decode through a Jpeg2kTileHandler, abort and release.
 */
package ji.filter.jpeg2k;

import app.filter.FilterRequest;
import app.image.ImageResult;
import app.io.BinaryReader;
import ji.filter.jpeg2k.tile.Jpeg2kTileHandler;

public interface Jpeg2kDecodeInvoker {

    ImageResult decode(BinaryReader reader, FilterRequest request, int layers, Object encFailureListener) throws Exception;

    void decodeTile(Jpeg2kTileHandler tileHandle, FilterRequest request) throws Exception;

    void abort() throws Exception;

    void release();
}
