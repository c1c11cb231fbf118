/*
 * Encodes pixel rows for an RGB PNG. It writes each of h rows as a zero filter byte followed by
 * three colour bytes per pixel, taking scansize pixels per row from the array in order. Byte
 * pixels are palette indices: an IndexColorModel expands them to ARGB, and they are passed to the
 * int overload with the default RGB model. Int pixels are either palette indices, when the model
 * is an IndexColorModel, or packed ARGB whose alpha byte is dropped.
 */
package com.bridalix.image;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.IOException;

public class PngTrueColorEncoder extends PngEncoderBase
{
    PngTrueColorEncoder(int compressionLevel) {
        super(compressionLevel);
        colorType = 2;
    }

    @Override
    public void setPixels(
            int x,
            int y,
            int w,
            int h,
            ColorModel colorModel,
            byte[] pixelBytes,
            int off,
            int scansize)
    {
        // A missing model or pixel array writes nothing.
        if (colorModel == null || pixelBytes == null) {
            return;
        }
        if (!(colorModel instanceof IndexColorModel)) {
            throw new IllegalStateException("IndexColorModel is required to encode a true colour PNG when using bytes");
        }

        // getRGB requires int
        int[] pixels = new int[pixelBytes.length];
        for (int i = 0; i < pixelBytes.length; i++) {
            // Masking with 0xFF turns signed bytes into indices 0 to 255, so byte -1 looks up
            // entry 255.
            pixels[i] = colorModel.getRGB(pixelBytes[i] & 0xFF);
        }
        // With the default RGB model, the converted pixels take the packed-ARGB branch; a subclass
        // that overrides the int overload receives them instead.
        setPixels(x, y, w, h, ColorModel.getRGBdefault(), pixels, off, scansize);
    }

    @Override
    public void setPixels(
            int x,
            int y,
            int w,
            int h,
            ColorModel colorModel,
            int[] pixels,
            int off,
            int scansize) {
        if (colorModel == null || pixels == null) {
            return;
        }

        // For processing a row
        if (row == null || row.length < scansize * 3 + 1) {
            // The buffer holds three bytes per pixel plus the filter byte, and it is kept when it
            // is already large enough.
            row = new byte[scansize * 3 + 1]; // + 1 (filter_byte)
        }
        if (colorModel instanceof IndexColorModel) {
            int offset = 0;
            for (int j = 0; j < h; j++) {
                row[0] = 0;
                int rowOffset = 1;

                for (int xo = 0; xo < scansize; xo++) {
                    // Each int is used as a palette index and resolved to ARGB before it is split
                    // into bytes.
                    int rgbColor = colorModel.getRGB(pixels[offset]);
                    row[rowOffset + 0] = (byte)((rgbColor >> 16) & 0xFF);
                    row[rowOffset + 1] = (byte)((rgbColor >> 8) & 0xFF);
                    row[rowOffset + 2] = (byte)(rgbColor & 0xFF);

                    rowOffset = rowOffset + 3;
                    offset++;
                }
                try {
                    out.write(row, 0, scansize*3+1);
                }
                catch(IOException e) {}
            }
        }
        else {
            int offset = 0;
            for (int j = 0; j < h; j++) {
                row[0] = 0;
                int rowOffset = 1;

                for (int xo = 0; xo < scansize; xo++) {
                    int argbColor = pixels[offset];
                    // Example: 0xFF336699 yields the bytes 0x33, 0x66 and 0x99.
                    row[rowOffset + 0] = (byte)((argbColor >> 16) & 0xFF);
                    row[rowOffset + 1] = (byte)((argbColor >> 8) & 0xFF);
                    row[rowOffset + 2] = (byte)(argbColor & 0xFF);

                    rowOffset = rowOffset + 3;
                    offset++;
                }
                try {
                    out.write(row, 0, scansize*3+1);
                }
                catch(IOException e) {}
            }

        }
    }
}
