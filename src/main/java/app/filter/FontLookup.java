package app.filter;

import java.awt.Font;

/**
 * Finds fonts for a rendering engine: a font by name and style, the font file for a family or for
 * a family in a given style (with the substitute to use when it is missing), the file of a loaded
 * font, and derived fonts. A lookup refused by the font substitution policy throws
 * FontSubstitutionException.
 */
public interface FontLookup extends FilterCapabilities {

	Font getFont(String logicalFontName, int style) throws FontSubstitutionException;

	String resolveFamilyName(String fontName, String subst) throws FontSubstitutionException;

	String resolveFontStyle(String fontName, boolean bold, boolean italic, String subst) throws FontSubstitutionException;

	String getFontFile(Font font);

	Font deriveFont(Font font, int style, int superscript);
}
