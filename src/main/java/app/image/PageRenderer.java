package app.image;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;

import app.util.GrabContext;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * Takes pixels from an image producer. It either grabs a rectangle into an int array (ARGB) or a
 * byte array (palette indices, or RGB bytes), or copies a page drawn band by band into a canvas:
 * each band is drawn into the producer's image, then processBand copies its rows to the canvas
 * and nextBand moves down to the next band's rows.
 */
public class PageRenderer {

	private final String name;
	private ImageProducer producer;
	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final int stride;
	private int[] intPixels;
	private byte[] bytePixels;
	private ImageCanvas canvas;

	private int[] palette;
	private int bitCount;
	private int status;
	/** Canvas row the next band starts at, and the first row no band has reached yet. */
	private int rowOffset;
	private int filledTo;

	/**
	 * Grabs the w x h pixels at (x, y) as ARGB ints into pixels, stride ints a row (0 means w).
	 */
	public PageRenderer(String name, StatusListener2 listener, ImageProducer producer, int x, int y, int w, int h,
			int stride, int[] pixels) {
		this(name, producer, x, y, w, h, stride);
		this.intPixels = pixels;
	}

	/**
	 * Grabs the w x h pixels at (x, y) into pixels, stride bytes a row (0 means w): one palette
	 * index a pixel when the producer's model is indexed, otherwise four bytes a pixel (unused,
	 * red, green, blue) when pixels has room for them, else three (red, green, blue). flags is
	 * not used.
	 */
	public PageRenderer(String name, StatusListener2 listener, ImageProducer producer, int x, int y, int w, int h,
			int stride, byte[] pixels, int flags) {
		this(name, producer, x, y, w, h, stride);
		this.bytePixels = pixels;
	}

	/**
	 * Copies a w x h page into canvas band by band; the bands are drawn into the image of
	 * producer. result, owner, stride and mode are not used.
	 */
	public PageRenderer(String name, ImageResult result, Object owner, ImageProducer producer, int x, int y, int w,
			int h, int stride, ImageCanvas canvas, int mode) {
		this(name, producer, x, y, w, h, stride);
		this.canvas = canvas;
	}

	private PageRenderer(String name, ImageProducer producer, int x, int y, int w, int h, int stride) {
		this.name = name;
		this.producer = producer;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.stride = stride;
	}

	// ---- grabbing a rectangle

	/**
	 * Grabs the rectangle into the array given at construction; waits until the producer is done.
	 */
	public void render() {
		try {
			if (intPixels != null) {
				PixelGrabber pg = new PixelGrabber(producer, x, y, width, height, intPixels, 0,
						stride == 0 ? width : stride);
				pg.grabPixels();
				status = pg.getStatus();
				bitCount = 32;
			} else if (bytePixels != null) {
				PixelGrabber pg = new PixelGrabber(Toolkit.getDefaultToolkit().createImage(producer), x, y, width,
						height, false);
				pg.grabPixels();
				status = pg.getStatus();
				copyBytes(pg.getPixels(), pg.getColorModel());
			}
		} catch (InterruptedException e) {
			status |= ImageObserver.ABORT;
			Thread.currentThread().interrupt();
		}
	}

	private void copyBytes(Object grabbed, ColorModel cm) {
		int rowLen = stride == 0 ? width : stride;
		if (grabbed instanceof byte[] && cm instanceof IndexColorModel) {
			byte[] src = (byte[]) grabbed;
			for (int j = 0; j < height; j++)
				System.arraycopy(src, j * width, bytePixels, j * rowLen, Math.min(width, bytePixels.length - j * rowLen));
			IndexColorModel icm = (IndexColorModel) cm;
			palette = new int[icm.getMapSize()];
			icm.getRGBs(palette);
			bitCount = 8;
			return;
		}
		int bpp = bytePixels.length >= width * height * 4 ? 4 : 3;
		bitCount = bpp * 8;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int k = j * width + i;
				int argb = grabbed instanceof byte[] ? cm.getRGB(((byte[]) grabbed)[k] & 0xFF)
						: cm.getRGB(((int[]) grabbed)[k]);
				int o = (stride == 0 ? width * bpp : stride) * j + i * bpp;
				if (bpp == 4)
					bytePixels[o++] = (byte) (argb >>> 24);
				bytePixels[o] = (byte) (argb >> 16);
				bytePixels[o + 1] = (byte) (argb >> 8);
				bytePixels[o + 2] = (byte) argb;
			}
		}
	}

	/** The palette (ARGB) of an indexed grab, else null. */
	public int[] getPalette() {
		return palette;
	}

	/** Bits a pixel of the last grab: 8 for palette indices, 24 or 32 for colour bytes. */
	public int getBitCount() {
		return bitCount;
	}

	/** A context for grabbing parts of image with grabPixels. */
	public static GrabContext createGrabContext(Image image, String name) {
		return new GrabContext(image.getWidth(null), image.getHeight(null), name, null);
	}

	/**
	 * Grabs the w x h pixels at (x, y) of image as ARGB ints into pixels, scansize ints a row;
	 * returns the colour model of the ints (the default RGB model), or null when the grab failed.
	 */
	public static ColorModel grabPixels(String name, Image image, GrabContext context, int x, int y, int w, int h,
			int scansize, int[] pixels) {
		PixelGrabber pg = new PixelGrabber(image, x, y, w, h, pixels, 0, scansize);
		try {
			if (!pg.grabPixels() || (pg.getStatus() & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
				jiLogManager.logText(name, "Unable to grab pixels of " + w + "x" + h + " at " + x + "," + y);
				return null;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		ColorModel cm = pg.getColorModel();
		if (context != null)
			context.colorModel = cm;
		return cm;
	}

	public static void releaseGrabContext(Image image, GrabContext context) {
		if (context != null)
			context.release();
	}

	// ---- copying a page band by band

	/** Starts a band; its status starts clear. */
	public void startBand() {
		status &= ~(ImageObserver.ERROR | ImageObserver.ABORT);
	}

	/**
	 * Copies the rows of the band just drawn into the canvas, from the current row. With wait set
	 * it waits for the producer as long as it takes, otherwise up to timeout milliseconds. Returns
	 * true when the band failed or was aborted (see getStatus).
	 */
	public boolean processBand(long timeout, boolean wait) {
		PixelGrabber pg = new PixelGrabber(Toolkit.getDefaultToolkit().createImage(producer), 0, 0, -1, -1, true);
		try {
			boolean got = wait ? pg.grabPixels() : pg.grabPixels(Math.max(timeout, 1));
			status |= pg.getStatus();
			if (!got)
				return true;
			int[] px = (int[]) pg.getPixels();
			int bw = pg.getWidth();
			// Each band lands at rowOffset on the page's canvas, which is as tall as the page.
			int rows = Math.min(pg.getHeight(), pageHeight() - rowOffset);
			for (int r = 0; r < rows; r++)
				canvas.writePixels(px, rowOffset + r, r * bw, Math.min(bw, width), true);
			filledTo = Math.max(filledTo, rowOffset + Math.max(rows, 0));
		} catch (Exception e) {
			jiLogManager.handleException(name, e);
			status |= ImageObserver.ERROR;
		}
		return (status & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0;
	}

	/** Moves the canvas row the next band starts at down by dy rows. */
	public void nextBand(int dx, int dy) {
		rowOffset += dy;
	}

	/** The ImageObserver flags of the grabs so far (ERROR 64, ABORT 128, ALLBITS 32 ...). */
	public int getStatus() {
		return status;
	}

	/** True once bands have filled every row of the page. */
	public boolean isComplete() {
		return filledTo >= pageHeight();
	}

	/** The height of the page the bands fill: the canvas's, or the grab's without one. */
	private int pageHeight() {
		return canvas != null ? canvas.getHeight() : height;
	}

	/** Lets go of the producer, the arrays and the canvas. */
	public void dispose() {
		producer = null;
		intPixels = null;
		bytePixels = null;
		canvas = null;
	}
}
