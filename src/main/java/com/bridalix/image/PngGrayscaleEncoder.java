package com.bridalix.image;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * Writes one grey byte a pixel, the luminance of its colour; alpha is dropped.
 */
public class PngGrayscaleEncoder extends PngEncoderBase
{
    PngGrayscaleEncoder(int compressionLevel) {
        super(compressionLevel);
        colorType = 0;
    }

    /** Grey level of an ARGB colour. */
    protected static int grey(int argb) {
        return (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114) / 1000;
    }

    /** Bytes written for one pixel: its grey level, and in subclasses more. */
    protected int putPixel(byte[] r, int pos, int argb) {
        r[pos] = (byte) grey(argb);
        return 1;
    }

    /** Bytes a pixel. */
    protected int sampleBytes() {
        return 1;
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
        int[] argb = new int[w];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++)
                argb[i] = model.getRGB(pixels[off + j * scansize + i] & 0xFF);
            writeRow(argb, w);
        }
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
        int[] argb = new int[w];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++)
                argb[i] = model.getRGB(pixels[off + j * scansize + i]);
            writeRow(argb, w);
        }
    }

    private void writeRow(int[] argb, int w) {
        int len = w * sampleBytes() + 1;
        if (row == null || row.length < len)
            row = new byte[len];
        row[0] = 0;
        int pos = 1;
        for (int i = 0; i < w; i++)
            pos += putPixel(row, pos, argb[i]);
        try {
            out.write(row, 0, len);
        }
        catch (IOException e) {
        }
    }
}
