package app.render;

import java.awt.image.ImageProducer;

/**
 * An image producer that can also hand out its pixels directly, a band at a time, so a page can
 * be written out without being drawn first.
 */
public interface PixelProducer extends ImageProducer {

	int getWidth();

	int getHeight();

	/** Bits a pixel the producer delivers; 24 for true colour. */
	int getBitCount();

	/** Called once before the first readPixels. */
	void prepare();

	/**
	 * Reads the w x h pixels at (x, y) into pixels, four bytes a pixel: an unused byte, then red,
	 * green and blue.
	 */
	void readPixels(int x, int y, int w, int h, byte[] pixels);

	/** Called once after the last readPixels. */
	void finish();
}
