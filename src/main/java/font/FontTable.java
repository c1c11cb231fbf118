/*
 * Holds five arrays: widths, heights, offsets, indices and names. The references are final, but
 * the constructor stores the caller's arrays as they are, so their contents can still change.
 */
package font;

public class FontTable {

    public final int[] widths;
    public final int[] heights;
    public final int[] offsets;
    public final int[] indices;
    public final String[] names;

    public FontTable(int[] widths, int[] heights, int[] offsets, int[] indices, String[] names) {
        this.widths = widths;
        this.heights = heights;
        this.offsets = offsets;
        this.indices = indices;
        this.names = names;
    }

}
