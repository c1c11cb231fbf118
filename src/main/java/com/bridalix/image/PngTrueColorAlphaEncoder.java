/*
 * Encodes pixel rows for an RGBA PNG. Each row goes to the inherited output as a zero filter byte
 * followed by red, green, blue and alpha bytes for each pixel. An optional key colour forces alpha
 * to zero for pixels whose RGB matches it. Byte input also ends up here, because the parent's byte
 * overload forwards to the int overload that this class overrides.
 */
package com.bridalix.image;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.io.IOException;

public class PngTrueColorAlphaEncoder extends PngTrueColorEncoder
{
    /**
     * RGB of the transparent colour with the alpha bits cleared, or null when no key is set.
     */
    private Integer transparentKey;

    PngTrueColorAlphaEncoder(int compressionLevel) {
        super(compressionLevel);
        // Replaces the value 2 that the parent constructor sets just before.
        this.colorType = 6;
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
        if (row == null || row.length < scansize * 4+1) {
            // The row buffer is shared with the parent and only ever grown; for example, a
            // scansize of 100 needs 401 bytes.
            row = new byte[scansize * 4 + 1]; // + 1 (filter_byte)
        }

        int offset = 0;
        for (int j = 0; j < h; j++) {
            row[0] = 0;
            int rowOffset = 1;

            for (int xo = 0; xo < scansize; xo++) {
                row[rowOffset + 0] = (byte)((pixels[offset] >> 16) & 0xFF);
                row[rowOffset + 1] = (byte)((pixels[offset] >> 8) & 0xFF);
                row[rowOffset + 2] = (byte)(pixels[offset] & 0xFF);

                // Only RGB is compared, so pixel 0x80FFFFFF matches a white key of 0x00FFFFFF and
                // gets alpha 0 instead of 0x80.
                if (transparentKey != null && (pixels[offset] & 0x00FFFFFF) == transparentKey) {
                    row[rowOffset + 3] = 0; // transparent
                }
                else {
                    row[rowOffset + 3] = (byte)((pixels[offset] >> 24) & 0xFF);
                }
                rowOffset = rowOffset + 4;
                offset++;
            }
            try {
                out.write(row, 0, scansize*4+1);
            }
            catch(IOException e) {}
        }
    }

    public void setTransparentColor(Color transparentColor) {
        if (transparentColor == null) {
            transparentKey = null;
        }
        else {
            transparentKey = transparentColor.getRGB() & 0x00FFFFFF;
        }
    }
}
