/*
 * Adapts a FontLookup to the FontFinder interface. Each method passes its arguments unchanged to
 * one lookup method and returns that method's result. The three lookups that declare
 * FontSubstitutionException turn it into a new InvalidFontException. That new exception carries no
 * cause or message, so the original failure detail stops here.
 */
package doc.filter.office;

import com.renririx.font.api.FontFinder;
import com.renririx.font.api.InvalidFontException;

import java.awt.Font;

import app.filter.FontLookup;
import app.filter.FontSubstitutionException;

public class OfficeFontFinder implements FontFinder {

    /**
     * The lookup is fixed at construction and is not null-checked, so a null lookup fails with a
     * NullPointerException on the first call.
     */
    private final FontLookup fontLookup;

    public OfficeFontFinder(final FontLookup fontLookup) {
        this.fontLookup = fontLookup;
    }

    @Override
    public Font getFont(String name, int style) {
        try {
            return fontLookup.getFont(name, style);
        } catch (FontSubstitutionException e) {
          throw new InvalidFontException();
        }
    }

    @Override
    public String getFontPath(String fontFamilyName, String fontName) throws InvalidFontException {
        try {
            return fontLookup.resolveFamilyName(fontFamilyName, fontName);
        } catch (FontSubstitutionException e) {
          throw new InvalidFontException();
        }
    }

    @Override
    public String getExactFontPath(String fontFamilyName, boolean italic, boolean bold, String exactFontName) throws InvalidFontException {
        try {
            return fontLookup.resolveFontStyle(fontFamilyName, italic, bold, exactFontName);
        } catch (FontSubstitutionException e) {
          throw new InvalidFontException();
        }
    }

    @Override
    public String getFontPathForJ2DFont(Font font) {
       // Unlike the methods above, getFontPathForJ2DFont and getDerivedFont catch nothing, so any
       // exception from the lookup reaches the caller directly.
       return fontLookup.getFontFile(font);
    }

    @Override
    public Font getDerivedFont(Font baseFont, int style, int size) {
       return fontLookup.deriveFont(baseFont, style, size);
    }

}
