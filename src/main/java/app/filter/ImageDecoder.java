/*
 * Declares an image decoder that is also a jiLogger. It builds BinaryReader results from raw or
 * indexed byte data and reads BufferedImages from streams, byte arrays and DocumentSources. It
 * also combines, blends, masks and remaps images using float or int tables. getRenderer hands out
 * the nested Renderer2 that draws images.
 */
package app.filter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.InputStream;

import ji.document.datasource.DocumentSource;
import app.io.BinaryReader;
import ji.logging.jiLogger;

public interface ImageDecoder extends jiLogger {

    /**
     * decodeRaw and decodeIndexed both take a start offset and a length into data, plus a byte
     * band table.
     */
    BinaryReader decodeRaw(byte[] data, int dataStart, int dataSize, int scanlineStride, int bandStride, int colorDepth, double hDpi, double vDpi, byte[] bandTable, boolean isEncrypted, int startRow, int startCol);
    public BinaryReader decodeIndexed(byte[] data, int dataStart, int dataLen, int tableIndex, byte[] bandTable, Enum photoInterp, int pixelLength);
    public BufferedImage readImage(InputStream data, int instance, String documentId) throws Exception;
    public BufferedImage decodeBytes(byte[] data, int instance, String documentId, Dimension imgWindow, RenderControl options) throws Exception;
    public BufferedImage readSource(DocumentSource source, int instance, String documentId, Dimension imgWindow) throws Exception;
    public BufferedImage readSourceFiltered(DocumentSource source, int relativeSize, String docId, Dimension size, RenderControl options) throws Exception;
    public void reset();
    public void setImage(BufferedImage img);

    public BufferedImage applyKernel(BufferedImage a, BufferedImage b, float[] table);
    public BufferedImage blend(BufferedImage a, BufferedImage b, float[] table);
    public BufferedImage remap(BufferedImage img, int[] table);
    public void init();
    public void dispose();
    public ImageDecoder.Renderer2 getRenderer();    
    BufferedImage applyMask(BufferedImage a, byte[] stencil, float[] color);

    /**
     * drawImage takes the destination corners, then the source corners, then an ImageObserver, in
     * the same order as java.awt.Graphics.drawImage, and returns a boolean.
     */
    public interface Renderer2 {
        public boolean drawImage(Graphics2D g, BufferedImage img, int dstX1, int dstY1, int dstX2, int dstY2, int srcX1, int srcY1, int srcX2, int srcY2, ImageObserver observer);
    }
}
