package com.bridalix.image;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Base of the PNG encoders: takes an image's pixels as an ImageConsumer, the subclass writes each
 * row (filter byte first) to out, and encode wraps the deflated rows in the IHDR, the subclass's
 * extra chunks and IDAT. The signature and IEND are left to PngWriter. Rows must arrive top down,
 * whole rows at a time, as the AWT image producers send them.
 */
public abstract class PngEncoderBase implements ImageConsumer
{
    /** The PNG colour type written in IHDR; subclasses set it in their constructor. */
    protected int colorType;

    /** Where the subclass writes the rows; the deflater stream of the IDAT data. */
    protected OutputStream out;

    /** Row buffer the subclasses reuse. */
    protected byte[] row;

    protected int width;

    protected int height;

    private final int compressionLevel;

    private ImageProducer producer;

    private boolean done;

    private boolean failed;

    protected PngEncoderBase(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    protected int getCompressionLevel() {
        return compressionLevel;
    }

    /**
     * Writes the IHDR, extra and IDAT chunks of image to dos.
     */
    public void encode(Image image, DataOutputStream dos) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(compressionLevel);
        out = new DeflaterOutputStream(data, deflater);
        width = image.getWidth(null);
        height = image.getHeight(null);
        produce(image.getSource());
        out.close();
        deflater.end();
        if (failed)
            throw new IOException("Image production did not complete");
        writeImage(dos, data.toByteArray());
    }

    /** Writes IHDR, the extra chunks and IDAT holding the deflated rows. */
    protected void writeImage(DataOutputStream dos, byte[] idat) throws IOException {
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.writeByte(8);
        h.writeByte(colorType);
        h.writeByte(0);
        h.writeByte(0);
        h.writeByte(0);
        writeChunk(dos, "IHDR", ihdr.toByteArray());
        writeExtraChunks(dos);
        writeChunk(dos, "IDAT", idat);
    }

    /** Chunks between IHDR and IDAT, such as PLTE and tRNS; none by default. */
    protected void writeExtraChunks(DataOutputStream dos) throws IOException {
    }

    /** Writes one chunk: length, type, data and the CRC of type and data. */
    protected static void writeChunk(DataOutputStream dos, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        dos.writeInt(data.length);
        dos.write(t);
        dos.write(data);
        dos.writeInt((int) crc.getValue());
    }

    /** Has the producer send its pixels and waits until it is done. */
    private synchronized void produce(ImageProducer p) {
        producer = p;
        done = false;
        failed = false;
        p.startProduction(this);
        while (!done) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failed = true;
                p.removeConsumer(this);
                break;
            }
        }
    }

    @Override
    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void setProperties(Hashtable<?, ?> props) {
    }

    @Override
    public void setColorModel(ColorModel model) {
    }

    @Override
    public void setHints(int hintflags) {
    }

    @Override
    public synchronized void imageComplete(int status) {
        if (status == IMAGEERROR || status == IMAGEABORTED)
            failed = true;
        done = true;
        if (producer != null)
            producer.removeConsumer(this);
        notifyAll();
    }
}
