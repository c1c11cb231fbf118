package app.image;

/**
 * One set of display adjustments for a page: brightness, contrast and luminance, each 0 to 512.
 */
public class ImageTile {

	/** The unadjusted setting: the middle value, 256, for all three (the value the renderers pass). */
	public static final ImageTile DEFAULT = new ImageTile(256, 256, 256);

	public final int brightness;
	public final int contrast;
	public final int luminance;

	public ImageTile(int brightness, int contrast, int luminance) {
		this.brightness = brightness;
		this.contrast = contrast;
		this.luminance = luminance;
	}
}
