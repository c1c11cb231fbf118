/*
 * Mutable record for one glyph: an image, raw data, frame and bitmap buffers, geometry and usage
 * counters. release drops the image, data and name and disposes both buffers. The bitmap and the
 * frame each sit in their own try, so a failure while disposing one is logged and the other is
 * still released.
 */
package font;

import java.awt.Image;

import app.image.LineBytes;
import valritor.logging.jiLogManager;

public class GlyphEntry {

    public Image image = null;
    public byte[] data = null;
    public LineBytes frame = null;
    public int refCount = 0;
    public LineBytes bitmap = null;
    public String name = null;
    public String key = null;

    public boolean loaded = false;

    public int width = 0;
    public int height = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public int lastUsed = 0;
    public int hits = 0;

    public int status=0;

    public boolean dirty = false;

    public final void release() {
        try {
            this.image = null;
            this.data = null;
            this.name = null;
            if (this.bitmap != null) {
                this.bitmap.dispose(12);
                this.bitmap = null;
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }

        try {
            if (this.frame != null) {
                this.frame.dispose(0);
                this.frame = null;
            }
        } catch (Exception s) {
            jiLogManager.handleException(null, s);
        }

    }

    public LineBytes getBitmap() {
        return bitmap;
    }

    /**
     * Clears only data, while release also drops the image, the name and both buffers.
     */
    public void clearData() {
        data = null;
    }

}
