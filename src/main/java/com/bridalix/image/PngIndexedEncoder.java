package com.bridalix.image;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes one palette index a pixel with a PLTE chunk. Pixels of an IndexColorModel keep their
 * indices and palette; any other pixels get a palette built from the colours met, at most 256.
 * Each row is filtered with the filter type set (0 none, 1 sub, 2 up, 3 average, 4 Paeth).
 */
public class PngIndexedEncoder extends PngEncoderBase
{
    private int filterType;

    private byte[] previous;

    private byte[] filtered;

    /** ARGB colours of the palette, in index order. */
    protected int[] palette = new int[0];

    private Map<Integer, Integer> colorIndex;

    PngIndexedEncoder(int compressionLevel) {
        super(compressionLevel);
        colorType = 3;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    /**
     * Writes the IHDR, PLTE, (tRNS) and IDAT chunks of width x height index bytes with the
     * palette of colorModel.
     */
    public void encodeIndexed(IndexColorModel colorModel, byte[] pixels, int width, int height, DataOutputStream dos) throws IOException {
        this.width = width;
        this.height = height;
        setPalette(colorModel);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(getCompressionLevel());
        out = new DeflaterOutputStream(data, deflater);
        previous = null;
        byte[] indices = new byte[width];
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, indices, 0, width);
            writeRow(indices, width);
        }
        out.close();
        deflater.end();
        writeImage(dos, data.toByteArray());
    }

    private void setPalette(IndexColorModel colorModel) {
        int n = colorModel.getMapSize();
        palette = new int[n];
        colorModel.getRGBs(palette);
    }

    /** Filters one row of w indices and writes it, filter byte first. */
    private void writeRow(byte[] indices, int w) throws IOException {
        if (previous == null || previous.length != w)
            previous = new byte[w];
        if (filtered == null || filtered.length < w + 1)
            filtered = new byte[w + 1];
        filtered[0] = (byte) filterType;
        for (int i = 0; i < w; i++) {
            int a = i > 0 ? indices[i - 1] & 0xFF : 0;
            int b = previous[i] & 0xFF;
            int c = i > 0 ? previous[i - 1] & 0xFF : 0;
            int x = indices[i] & 0xFF;
            int p;
            switch (filterType) {
                case 1: p = a; break;
                case 2: p = b; break;
                case 3: p = (a + b) >> 1; break;
                case 4: p = paeth(a, b, c); break;
                default: p = 0;
            }
            filtered[i + 1] = (byte) (x - p);
        }
        out.write(filtered, 0, w + 1);
        System.arraycopy(indices, 0, previous, 0, w);
    }

    private static int paeth(int a, int b, int c) {
        int p = a + b - c;
        int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
        if (pa <= pb && pa <= pc)
            return a;
        return pb <= pc ? b : c;
    }

    /** The index of an ARGB colour, adding it to the palette when new. */
    private int indexOf(int argb) {
        if (colorIndex == null)
            colorIndex = new HashMap<Integer, Integer>();
        Integer i = colorIndex.get(argb);
        if (i == null) {
            if (palette.length >= 256)
                throw new IllegalStateException("More than 256 colours for an indexed PNG");
            i = palette.length;
            int[] p = new int[palette.length + 1];
            System.arraycopy(palette, 0, p, 0, palette.length);
            p[palette.length] = argb;
            palette = p;
            colorIndex.put(argb, i);
        }
        return i;
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
        if (model instanceof IndexColorModel && colorIndex == null)
            setPalette((IndexColorModel) model);
        byte[] indices = new byte[w];
        try {
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    int v = pixels[off + j * scansize + i] & 0xFF;
                    indices[i] = (byte) ((model instanceof IndexColorModel) ? v : indexOf(model.getRGB(v)));
                }
                writeRow(indices, w);
            }
        }
        catch (IOException e) {
        }
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
        if (model instanceof IndexColorModel && colorIndex == null)
            setPalette((IndexColorModel) model);
        byte[] indices = new byte[w];
        try {
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    int v = pixels[off + j * scansize + i];
                    indices[i] = (byte) ((model instanceof IndexColorModel) ? v : indexOf(model.getRGB(v)));
                }
                writeRow(indices, w);
            }
        }
        catch (IOException e) {
        }
    }

    @Override
    protected void writeExtraChunks(DataOutputStream dos) throws IOException {
        byte[] plte = new byte[Math.max(palette.length, 1) * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        writeChunk(dos, "PLTE", plte);
    }
}
