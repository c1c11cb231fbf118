package ji.encode;

/**
 * The parameters an image writer fills in while it encodes a page: the input bit depth, the bits a
 * pixel written, the bits of the source samples, and the colour table of an 8-bit page.
 */
public class EncodeParams {

	public int bitDepth;
	public int outputBits;
	public int bitsPerPixel;
	public int sourceBits;
	public int[] colorTable;
}
