package com.bridalix.image;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Indexed PNG with a tRNS chunk: each palette entry keeps its alpha, and the entry of the
 * transparent colour, when one is set, is fully transparent.
 */
public class PngIndexedAlphaEncoder extends PngIndexedEncoder
{
    private Integer transparentKey;

    PngIndexedAlphaEncoder(int compressionLevel) {
        super(compressionLevel);
    }

    /** Null clears the key; otherwise only the RGB part is compared. */
    public void setTransparentColor(Color transparentColor) {
        transparentKey = (transparentColor == null) ? null : Integer.valueOf(transparentColor.getRGB() & 0x00FFFFFF);
    }

    @Override
    protected void writeExtraChunks(DataOutputStream dos) throws IOException {
        super.writeExtraChunks(dos);
        byte[] trns = new byte[palette.length];
        for (int i = 0; i < palette.length; i++) {
            boolean key = transparentKey != null && (palette[i] & 0x00FFFFFF) == transparentKey.intValue();
            trns[i] = key ? 0 : (byte) (palette[i] >>> 24);
        }
        if (trns.length > 0)
            writeChunk(dos, "tRNS", trns);
    }
}
