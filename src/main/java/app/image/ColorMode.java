package app.image;

/**
 * Pixel layout a canvas is saved, restored or loaded in: none, 1-bit mono, 4-bit, 8-bit or 24-bit.
 */
public enum ColorMode {
	C_NONE, C_MONO, C_4BIT, C_8BIT, C_24BIT
}
