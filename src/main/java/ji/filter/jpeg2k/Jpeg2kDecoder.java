/*
 * Wraps a Jpeg2kDecodeInvoker and forwards decode, decodeTile and abort to it. Creation, abort and
 * release are logged under the filter trace flag, with the description as the log source. After
 * release clears the invoker, decode, decodeTile and abort throw a plain Exception instead of
 * delegating, so release must be the last call.
 */
package ji.filter.jpeg2k;

import app.filter.FilterRequest;
import app.image.ImageResult;
import app.io.BinaryReader;
import ji.filter.jpeg2k.tile.Jpeg2kTileHandler;

import valritor.logging.jiLogManager;

public final class Jpeg2kDecoder {

    private Jpeg2kDecodeInvoker decoder = null;
    private String description = null;

    public Jpeg2kDecoder(Jpeg2kDecodeInvoker decoder, String description) throws Exception {

        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
            jiLogManager.logText(description, "Creating JPEG2000 decoder");
        }

        this.decoder = decoder;
        this.description = description;
    }

    /**
     * The layer count and listener pass through untouched, and any exception from the invoker
     * propagates without wrapping.
     */
    public ImageResult decode(BinaryReader reader, FilterRequest request, int layers, Object errorListener) throws Exception {

        if (decoder != null) {
            return decoder.decode(reader, request, layers, errorListener);
        } else {
            throw new Exception("Decoder invoke instance is null");
        }
    }

    public void decodeTile(Jpeg2kTileHandler tileHandle, FilterRequest request) throws Exception {

        if (decoder != null) {
            decoder.decodeTile(tileHandle, request);
        } else {
            throw new Exception("Decoder invoke instance is null");
        }
    }

    public final void abort() throws Exception {

        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
            jiLogManager.logText(description, "Aborting JPEG2000 decoder");
        }

        if (decoder != null) {
            decoder.abort();
        } else {
            throw new Exception("JPEG2000 Decoder invoke instance is null");
        }
    }

    public final void release() {

        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
            jiLogManager.logText(description, "Releasing JPEG2000 decoder");
        }

        if (decoder != null) {
            decoder.release();
        }

        // Clearing the field makes a second release harmless, because the null check then skips
        // the invoker's release.
        decoder = null;
    }
}
