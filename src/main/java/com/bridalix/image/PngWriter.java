/*
 * Writes a complete PNG stream: a fixed signature, the chunks from an encoder chosen by a numeric
 * colour type, then a fixed end chunk. The encoder is created once per writer and reused by every
 * write, so filter and transparent colour settings carry over to later writes. A static path
 * encodes indexed bytes with a fresh encoder. Neither path flushes, so the caller must flush or
 * close the output.
 */
package com.bridalix.image;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

public class PngWriter
{
    private static final byte[] pngSignature = { (byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10 };
    private static final byte[] iendChunk = { (byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)174, (byte)66, (byte)96, (byte)130 };

    private int colorType;
    private int compressionLevel ;

    private PngEncoderBase encoder;

    public PngWriter() {
        // Defaults to colour type 2, which selects the true colour encoder, with the Deflater
        // default compression level.
        this(2);
    }

    public PngWriter(int colorType) {
        this(colorType, Deflater.DEFAULT_COMPRESSION);
    }

    public PngWriter(int colorType, int compressionLevel) {
        this.compressionLevel = compressionLevel;
        createEncoder(colorType, compressionLevel);
    }

    private void createEncoder(int colorType, int compressionLevel) {
        this.colorType = colorType;
        // An unsupported colour type throws IllegalArgumentException, so construction fails and no
        // writer exists without an encoder.
        switch (colorType) {
            case 3:
                encoder = new PngIndexedEncoder(compressionLevel);
                break;
            case 2:
                encoder = new PngTrueColorEncoder(compressionLevel);
                break;
            case 0:
                encoder = new PngGrayscaleEncoder(compressionLevel);
                break;
            case 5:
                encoder = new PngIndexedAlphaEncoder(compressionLevel);
                break;
            case 6:
                encoder = new PngTrueColorAlphaEncoder(compressionLevel);
                break;
            case 4:
                encoder = new PngGrayscaleAlphaEncoder(compressionLevel);
                break;
            default:
                throw new IllegalArgumentException("Invalid colorType, must be COLOR_INDEXED, COLOR_TRUECOLOR, COLOR_GRAYSCALE, COLOR_INDEXED_ALPHA, COLOR_TRUECOLOR_ALPHA or COLOR_GRAYSCALE_ALPHA");
        }
    }

    public synchronized void setFilterType(int filterType) {
        // Only indexed encoders accept a filter type, including the indexed alpha variant, which
        // is a subtype; any other encoder ignores the call.
        if (encoder instanceof PngIndexedEncoder) {
            ((PngIndexedEncoder)encoder).setFilterType(filterType);
        }
    }

    // Direct without image, for fast encoding
    public static void writeIndexed(IndexColorModel colorModel, byte[] pixels, int offset, int scanSize, OutputStream out, int compressionLevel) throws IOException {
        // A colour model with alpha selects the alpha variant, and each call gets its own encoder,
        // so no lock is involved.
        PngIndexedEncoder encoder = (colorModel.hasAlpha()) ?
                new PngIndexedAlphaEncoder(compressionLevel) : new PngIndexedEncoder(compressionLevel);
        out.write(pngSignature);
        encoder.encodeIndexed(colorModel, pixels, offset, scanSize, new DataOutputStream(out));
        out.write(iendChunk);
        // not flush
    }

    /**
     * Synchronized so that concurrent writes through one writer don't use the shared encoder at
     * the same time.
     */
    public synchronized void write(Image image, OutputStream out) throws IOException {
        if (image == null || image.getSource() == null ||
                out == null)
        {
            // A null image, image source or output writes nothing, not even the signature.
            return;
        }

        out.write(pngSignature);
        encoder.encode(image, new DataOutputStream(out));
        out.write(iendChunk);
        // not flush
    }

    public void setTransparentColor(Color color) {
        // Only the three alpha encoders take a transparent colour; for any other colour type the
        // call does nothing.
        if (encoder instanceof PngIndexedAlphaEncoder) {
            ((PngIndexedAlphaEncoder)encoder).setTransparentColor(color);
        }
        else if (encoder instanceof PngTrueColorAlphaEncoder) {
            ((PngTrueColorAlphaEncoder)encoder).setTransparentColor(color);
        }
        else if (encoder instanceof PngGrayscaleAlphaEncoder) {
            ((PngGrayscaleAlphaEncoder)encoder).setTransparentColor(color);
        }
    }
}
