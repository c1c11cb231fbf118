/*
 * Listener contract called when a name, a size or a position changes, or when a glyph entry is
 * loaded.
 */
package font;

public interface FontCallback {
    void onNameChanged(String str);
    void onSizeChanged(int n, int h);
    void onPositionChanged(int x, int y);
    void onFontLoaded(String name, String key, GlyphEntry entry);
}
