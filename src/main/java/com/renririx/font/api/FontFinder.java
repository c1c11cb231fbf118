/*
 * Looks up fonts by family and style, returning AWT fonts or font file paths; the path lookups may
 * throw InvalidFontException.
 */
package com.renririx.font.api;

import java.awt.Font;

public interface FontFinder
{
    public Font getFont(String family, int fontStyle);
    public String getFontPath(String family, String style) throws InvalidFontException;
    public String getExactFontPath(String family, boolean isBold, boolean isItalic, String id) throws InvalidFontException;
    public String getFontPathForJ2DFont(Font font);
    public Font getDerivedFont(Font font, int style, int familyId);
}
