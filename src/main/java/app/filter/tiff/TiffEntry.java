package app.filter.tiff;

/**
 * One entry of a TIFF image file directory: the tag, its field type and value count, the value
 * or offset word as read, and the value(s) once decoded.
 */
public class TiffEntry {
	public int tag;
	public int type;
	public int count;
	public int offset;
	/** A single value that fits in the offset word. */
	public int value;
	/** The values read from the offset: an array, a String or a file name. */
	public Object values;
	/** Numerator and denominator of a rational value. */
	public int numerator;
	public int denominator;
	/** Strip or tile data attached to this entry. */
	public Object data;
}
