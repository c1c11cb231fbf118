package app.image;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import valritor.logging.jiLogManager;

/**
 * Compositing helpers the embedded-image decoders hand to the page engines: convolution, alpha
 * blending, colour remapping and stencil masking on BufferedImages.
 */
public final class ImageOps {

	private ImageOps() {
	}

	/**
	 * Convolves image with a square kernel (kernel.length must be a square number) into dest, or
	 * into a new image when dest is null.
	 */
	public static BufferedImage applyKernel(BufferedImage image, BufferedImage dest, float[] kernel, String logName) {
		int size = (int) Math.round(Math.sqrt(kernel.length));
		if (size * size != kernel.length) {
			jiLogManager.logText(logName, "Kernel of " + kernel.length + " values is not square");
			return image;
		}
		ConvolveOp op = new ConvolveOp(new Kernel(size, size, kernel), ConvolveOp.EDGE_NO_OP, null);
		return op.filter(toArgb(image), dest);
	}

	/**
	 * Returns image with an alpha channel: each pixel's alpha is that of image times the factor in
	 * alpha (one value a pixel, or one value for all) times the grey level of mask when mask is not
	 * null.
	 */
	public static BufferedImage blend(BufferedImage image, BufferedImage mask, float[] alpha, String logName) {
		int w = image.getWidth(), h = image.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		boolean perPixel = alpha != null && alpha.length >= w * h;
		float all = (alpha != null && alpha.length > 0) ? alpha[0] : 1f;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = image.getRGB(x, y);
				float a = ((argb >>> 24) / 255f) * (perPixel ? alpha[y * w + x] : all);
				if (mask != null && x < mask.getWidth() && y < mask.getHeight()) {
					int m = mask.getRGB(x, y);
					a *= (((m >> 16) & 255) * 0.299f + ((m >> 8) & 255) * 0.587f + (m & 255) * 0.114f) / 255f;
				}
				int ai = Math.max(0, Math.min(255, Math.round(a * 255f)));
				out.setRGB(x, y, (ai << 24) | (argb & 0xFFFFFF));
			}
		}
		return out;
	}

	/**
	 * Maps each colour component c of image to mapping[c]; with 768 or more entries, red, green
	 * and blue each have their own 256 entries. Alpha is kept.
	 */
	public static BufferedImage remap(BufferedImage image, int[] mapping, String logName) {
		int w = image.getWidth(), h = image.getHeight();
		boolean perBand = mapping.length >= 768;
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = image.getRGB(x, y);
				int r = map(mapping, perBand ? 0 : -1, (argb >> 16) & 255);
				int g = map(mapping, perBand ? 256 : -1, (argb >> 8) & 255);
				int b = map(mapping, perBand ? 512 : -1, argb & 255);
				out.setRGB(x, y, (argb & 0xFF000000) | (r << 16) | (g << 8) | b);
			}
		}
		return out;
	}

	private static int map(int[] mapping, int base, int c) {
		int i = (base < 0 ? 0 : base) + c;
		return i < mapping.length ? (mapping[i] & 255) : c;
	}

	/**
	 * Masks image with a stencil of one bit a pixel, rows padded to whole bytes. With decode
	 * {1, 0} a set bit keeps the pixel, otherwise a clear bit keeps it; masked pixels become
	 * transparent.
	 */
	public static BufferedImage applyMask(BufferedImage image, byte[] stencil, float[] decode, String logName) {
		int w = image.getWidth(), h = image.getHeight();
		int rowBytes = (w + 7) / 8;
		boolean setKeeps = decode != null && decode.length > 1 && decode[0] > decode[1];
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * rowBytes + (x >> 3);
				boolean set = i < stencil.length && (stencil[i] & (0x80 >> (x & 7))) != 0;
				int argb = image.getRGB(x, y);
				out.setRGB(x, y, set == setKeeps ? argb : (argb & 0xFFFFFF));
			}
		}
		return out;
	}

	private static BufferedImage toArgb(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_INT_ARGB || image.getType() == BufferedImage.TYPE_INT_RGB)
			return image;
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		out.getGraphics().drawImage(image, 0, 0, null);
		return out;
	}
}
