package ji.font.api;

import java.awt.Font;

import app.annotate.AnnotationContext;
import font.GlyphEntry;
import ji.v1event.StatusListener2;

/**
 * Text renderer providing text measurement and layout.
 */
public interface TextRenderer {

    /**
     * Switches the renderer on or off; isEnabled reports the current state.
     */
    void setEnabled(boolean enabled);

    /** Get the current font. */
    Font getFont();

    /** Get the font style. */
    int getFontStyle();

    /** Check if text is currently underlined. */
    boolean isUnderlined();

    /** Get letter spacing. */
    int getSpacing();

    /** Check if this renderer is enabled. */
    boolean isEnabled();

    /** Get the line height. */
    int getLineHeight();

    /**
     * Measures the width of the text for the given annotation context.
     */
    int measureWidth(AnnotationContext context, String text, boolean fitText,
                     StatusListener2 listener);

    /**
     * Measures the height of the text for the given annotation context.
     */
    int measureHeight(AnnotationContext context, String text, boolean fitText,
                      boolean skipInvisible, StatusListener2 listener);

    /**
     * Lays out the text and returns the resulting glyph entry.
     */
    GlyphEntry layoutText(AnnotationContext context, String text, boolean fitText,
                          boolean skipInvisible, boolean wantLine, boolean measureOnly,
                          StatusListener2 listener);

    void reset();

    /** Check if the renderer has been properly initialized. */
    boolean isReady();

    void setColor(int r, int g, int b);

}
