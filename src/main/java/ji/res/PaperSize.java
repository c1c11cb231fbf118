package ji.res;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.print.attribute.standard.MediaSizeName;

public class PaperSize {

  /**
   * ISO 216 "A4".
   */
  public static final PaperSize A4= new PaperSize("A4", 210, 297, true, MediaSizeName.ISO_A4);

  /**
   * The paper used when none is chosen: A4.
   */
  public static final PaperSize DEFAULT = A4;

    /**
     * findByName walks this list in order and returns the first name match. The list is
     * unmodifiable. ISO entries are given in millimetres. The North American entries are already
     * in points, for example Letter at 612 x 792.
     */
    public static final List<PaperSize> STANDARD_SIZES = asUnmodifiableList(
        new PaperSize[]{
        new PaperSize("A3", 297, 420, true, MediaSizeName.ISO_A3),   // ISO
        A4,
        new PaperSize("A5", 148, 210, true, MediaSizeName.ISO_A5) ,  // ISO
        new PaperSize("A6", 105, 148, true, MediaSizeName.ISO_A6) ,  // ISO
        new PaperSize("B4", 250, 353, true, MediaSizeName.ISO_B4),   // ISO
        new PaperSize("B5", 176, 250, true, MediaSizeName.ISO_B5) ,  // ISO
        new PaperSize("C5", 162, 229, true, MediaSizeName.ISO_C5) ,  // ISO

        new PaperSize("Legal 8.5", 612, 1008, false, MediaSizeName.NA_LEGAL)  ,  // Legal
        new PaperSize("Letter", 612, 792, false, MediaSizeName.NA_LETTER)    ,  // letter
        new PaperSize("Tabloid", 792, 1224, false, MediaSizeName.TABLOID),  // 11 x 17
    });

    private final String name;
    private final MediaSizeName mediaSizeName;
    private final float width;
    private final float height;

    /**
     * Create a PaperSize with the specified dimensions and name.
     * @param name          The common name of the size
     * @param width         The width of the size in PORTRAIT format.
     * @param height        The height of the size in PORTRAIT format.
     * @param convertPoints <code>true</code> if the dimensions are in millimetres and must be converted to points.
     * @param mediaSizeName The matching print media size.
     */
    public PaperSize(final String name, final float width, final float height, final boolean convertPoints, final MediaSizeName mediaSizeName) {
        // The portrait rule is checked on the raw inputs, before any conversion. A square size
        // passes.
        if (width > height) {
            throw new IllegalArgumentException("jiPaper must be defined in portrait format.");
        }
        this.mediaSizeName = mediaSizeName;
        this.name = name;
        if (convertPoints) {
            this.width= toPoints(width);
            this.height= toPoints(height);
        } else {
            this.width= width;
            this.height= height;
        }
    }

    /**
     * Converts millimetres to points (0.0393700787 inches = 1mm, 72 points per inch).
     */
    public static float toPoints(final double mm) {
        // Example: 210 mm gives 210 * 0.0393700787 * 72, about 595.28 points.
        return (float) (mm * 0.0393700787 * 72);
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    public MediaSizeName getMediaSizeName() {
        return mediaSizeName;
    }

    /**
     * The returned view rejects add, remove and set with UnsupportedOperationException.
     */
    private static <E> List<E> asUnmodifiableList(final E[] items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }

    /**
     * The match ignores case. Returns null when no name matches, including when sizeName is null.
     */
    public static PaperSize findByName(final String sizeName) {
        for (int i= 0; i< STANDARD_SIZES.size(); i++) {
            final PaperSize size= STANDARD_SIZES.get(i);
            if (size.name.equalsIgnoreCase(sizeName)) {
                return size;
            }
        }
        return null;
    }

}
