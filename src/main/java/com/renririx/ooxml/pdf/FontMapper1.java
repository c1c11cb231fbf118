package com.renririx.ooxml.pdf;

import java.awt.Font;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.FontMapper;
import com.renririx.font.api.FontFinder;

/**
 * Maps the AWT fonts a page is drawn with to PDF fonts for iText: the font file the font finder
 * knows for a font is embedded; a font without a known file falls back to iText's default
 * mapping onto the standard PDF fonts.
 */
public class FontMapper1 implements FontMapper
{
    private final FontFinder fontFinder;
    private final DefaultFontMapper fallback = new DefaultFontMapper();

    public FontMapper1(FontFinder fontFinder)
    {
        this.fontFinder = fontFinder;
    }

    @Override
    public BaseFont awtToPdf(Font font)
    {
        String path = null;
        if (fontFinder != null)
        {
            try
            {
                path = fontFinder.getFontPathForJ2DFont(font);
            }
            catch (RuntimeException e)
            {
                path = null;
            }
        }
        if (path != null)
        {
            try
            {
                return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            }
            catch (Exception e)
            {
                // not a font iText can embed: use the default mapping
            }
        }
        return fallback.awtToPdf(font);
    }

    @Override
    public Font pdfToAwt(BaseFont font, int size)
    {
        return fallback.pdfToAwt(font, size);
    }
}
