package com.bridalix.image;

import java.awt.Color;

/**
 * Writes a grey byte and an alpha byte a pixel; pixels of the transparent colour, when one is
 * set, get alpha 0.
 */
public class PngGrayscaleAlphaEncoder extends PngGrayscaleEncoder
{
    private Integer transparentKey;

    PngGrayscaleAlphaEncoder(int compressionLevel) {
        super(compressionLevel);
        colorType = 4;
    }

    /** Null clears the key; otherwise only the RGB part is compared. */
    public void setTransparentColor(Color transparentColor) {
        transparentKey = (transparentColor == null) ? null : Integer.valueOf(transparentColor.getRGB() & 0x00FFFFFF);
    }

    @Override
    protected int sampleBytes() {
        return 2;
    }

    @Override
    protected int putPixel(byte[] r, int pos, int argb) {
        r[pos] = (byte) grey(argb);
        boolean key = transparentKey != null && (argb & 0x00FFFFFF) == transparentKey.intValue();
        r[pos + 1] = key ? 0 : (byte) (argb >>> 24);
        return 2;
    }
}
