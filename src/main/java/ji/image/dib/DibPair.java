/*
 * Immutable pair holding an image result together with its image canvas; both are fixed at
 * construction and only read afterwards.
 */
package ji.image.dib;

import app.image.ImageCanvas;
import app.image.ImageResult;

public class DibPair {

    private final ImageResult image;
    private final ImageCanvas meta;


    public DibPair(final ImageResult image, final ImageCanvas meta) {
        this.image = image;
        this.meta = meta;
    }

    public ImageResult getImage() {
        return image;
    }

    public ImageCanvas getMeta() {
        return meta;
    }
}
