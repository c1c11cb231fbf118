package font;

import java.awt.Component;

import ji.v1event.StatusListener2;

/**
 * Renders single glyphs of one font into byte bitmaps for text documents: the line height, the
 * width of a character cell and of a string (both with 4 pixels of padding), and the glyph
 * bitmaps themselves (one byte a pixel, non-zero for ink).
 */
public interface FontRenderer {

    /** Height of a line of text in pixels. */
    int getHeight();

    /** Width of a character cell in pixels. */
    int getCharWidth();

    /** Width of the string in pixels, plus 4 pixels of padding. */
    int getStringWidth(Component comp, String text, boolean multibyte, StatusListener2 listener);

    /** The glyph's metrics (its width with padding, its height), without a bitmap. */
    GlyphEntry getGlyph(Component comp, String glyph, boolean bold, boolean italic, StatusListener2 listener);

    /** The glyph drawn into a bitmap of getStringWidth by getHeight bytes (GlyphEntry.data). */
    GlyphEntry renderGlyph(Component comp, String glyph, boolean antialias, boolean bold, boolean italic,
            boolean underline, StatusListener2 listener);

    void setSmoothing(boolean smoothing);

    void setCacheGlyphs(boolean cache);
}
