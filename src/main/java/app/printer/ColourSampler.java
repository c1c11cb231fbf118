/*
 * Counts the distinct colours of an image and records which pixels are transparent, by acting as
 * an ImageConsumer for the image's producer. startCounting resets the state and starts production,
 * and the producer then pushes dimensions and pixel blocks into setDimensions and setPixels. Each
 * pixel goes through recordPixel, which updates the palette, the transparency flags and, when
 * keepAlpha is set, a one-byte-per-pixel alpha mask. Every query method blocks in awaitCompletion
 * until imageComplete has been called, so the results are only read after the whole image has been
 * delivered.
 */
package app.printer;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import app.image.ColorCounter;

/**
 * Helper which determines the number of colours in an image, and captures an alpha mask if required.
 */
public class ColourSampler implements ImageConsumer {
    private ColorCounter palette;
    private boolean hasTransparentPixels = false;
    private boolean hasSemiTransparentPixels = false;
    /**
     * Also serves as the monitor that imageComplete notifies and awaitCompletion waits on.
     */
    private AtomicBoolean complete = new AtomicBoolean(false);
    private AtomicBoolean started = new AtomicBoolean(false);
    private ImageProducer producer;
    /**
     * One byte per pixel in row-major order, allocated in setDimensions only when keepAlpha is
     * true; fully transparent pixels keep their default 0.
     */
    private byte[] alphaMask = null;
    private int imageWidth;
    private final boolean keepAlpha;

    public ColourSampler(ImageProducer source, boolean keepAlpha) {
        this.keepAlpha = keepAlpha;
        producer = source;

    }

    @Override
    public void setDimensions(int width, int height) {
        // A size change once the image is complete would leave the mask and the recorded counts
        // out of step, so it is rejected.
        if (complete.get()) throw new RuntimeException("Image size changed after image started and finished.");
        imageWidth = width;
        if (keepAlpha)
            alphaMask = new byte[width * height];
    }

    @Override
    public void setProperties(Hashtable libName) {
    }

    @Override
    public void setColorModel(ColorModel model) {
    }

    @Override
    public void setHints(int hintFlags) {
    }

    /**
     * started is set before production begins because the producer may deliver every pixel and
     * call imageComplete within startProduction, and the query methods throw unless started is
     * true.
     */
    public void startCounting() {
        palette = new ColorCounter(256);
        complete.set(false);
        started.set(true);
        producer.startProduction(this);
    }

    /**
     * Polls in one-second waits and re-checks the flag, so a missed or spurious wakeup only delays
     * the caller until the next check.
     */
    private void awaitCompletion() {
        if (!started.get()) throw new IllegalStateException("Colour counting was not started.");
        synchronized (complete) {
            while (!complete.get()) {
                try {
                    complete.wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public boolean hasTransparency() {
        awaitCompletion();
        return hasTransparentPixels;
    }

    /**
     * Returns the palette's first colour, which is the image's only colour when getColorCount is
     * 1.
     */
    public int getSingleColor() {
        awaitCompletion();
        return palette.firstColor();
    }

    public boolean hasSemiTransparency() {
        awaitCompletion();
        return hasSemiTransparentPixels;
    }

    public int getColorCount() {
        awaitCompletion();
        return palette.size();
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel defaultModel, byte[] bpixels, int xoff, int scansize) {
        // Byte samples are signed, so each one is masked with 0xFF before it indexes the colour
        // model; byte -1 becomes index 255. A null array adds nothing.
        if (bpixels ==null) return;
        if (complete.get()) throw new RuntimeException("Image data received after image complete.");
        // The pixel position comes from the row and column within the delivered rectangle. Each row
        // starts at xoff + row * scansize in the array.
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                recordPixel(defaultModel.getRGB(bpixels[xoff + j * scansize + i] & 0xFF), defaultModel, x + i, y + j);
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel defaultModel, int[] pixels, int xoff, int scansize) {
        if (pixels ==null) return;
        if (complete.get()) throw new RuntimeException("Image data received after image complete.");
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                recordPixel(defaultModel.getRGB(pixels[xoff + j * scansize + i]), defaultModel, x + i, y + j);
    }

    private void recordPixel(int argb, ColorModel cm, int x, int y) {
        if (cm.hasAlpha()) {
            // The alpha byte stays in the top eight bits: 0xFF000000 is opaque and 0 is fully
            // transparent. For example, 0x80FF0000 gives 0x80000000, which sets both flags and
            // later writes 0x80 (128) into the mask.
            int alpha = argb & 0xFF000000;
            if (!hasTransparentPixels && alpha != 0xFF000000)
                hasTransparentPixels = true;
            if (!hasSemiTransparentPixels && (alpha != 0xFF000000) && (alpha != 0))
                hasSemiTransparentPixels = true;
            // The pixel's index is x + y * imageWidth; any index past the mask's end is skipped
            // rather than written. Colour models without alpha never reach here, so they set no
            // flag and leave the mask all zeros.
            if (alpha != 0 && keepAlpha && x + y * imageWidth < alphaMask.length)
                alphaMask[x + y * imageWidth] = (byte) (alpha >>> 24);
        }
        // Every pixel is counted, transparent ones included, so a fully transparent area still
        // adds its colour.
        palette.add(argb);
    }

    public byte[] getAlphaMask() {
        awaitCompletion();
        return alphaMask;
    }


    @Override
    public void imageComplete(int status) {
        // Runs on any status, including errors, so waiters are released even when production
        // fails; the consumer is detached before waiters are woken.
        synchronized (complete) {
            producer.removeConsumer(this);
            this.complete.set(true);
            complete.notifyAll();
        }
    }

    /**
     * Alpha is ignored by forcing the top byte to 0xFF, so 0x00FFFFFF (transparent white) counts
     * as white. One colour that is black or white, or two colours that are each black or white,
     * give true; an empty palette or more than two colours give false.
     */
    public boolean isBlackAndWhite() {
        awaitCompletion();
        if (palette.size() <= 0)
            return false;
        if (palette.size() > 2)
            return false;
        int[] cols = palette.toArray();
        int i1 = cols[0];
        i1 |= 0xff000000;
        if (!(i1 == 0xff000000 || i1 == 0xffffffff))
            return false;
        if (cols.length < 2)
            return true;
        i1 = cols[1];
        i1 |= 0xff000000;
        if (!(i1 == 0xff000000 || i1 == 0xffffffff))
            return false;
        return true;
    }
}
