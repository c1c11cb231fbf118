package app.filter.tiff;

/**
 * A segment (strip or tile) of TIFF image data: where it starts, how long it is and its number.
 */
public class TiffSegment {
	public long offset;
	public long length;
	public int index;
}
