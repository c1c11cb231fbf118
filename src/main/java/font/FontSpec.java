/*
 * Mutable description of a font request and its resolved AWT Font: family, base and current size,
 * style flags, decoration flags and a custom marker. It offers two comparisons. matches is a
 * looser check for lookups, while equals and hashCode use the same ten fields. The fields name,
 * plain and height take part in neither comparison and are not carried over by copy.
 */
package font;

import java.awt.Font;
import java.util.Objects;

public class FontSpec {

    /**
     * The two constructors that take arguments set this equal to size. parseFontTable sets it
     * separately from size.
     */
    public int baseSize = 0;
    public int size = 0;
    public String family = null;
    public boolean bold = false;
    public boolean italic = false;
    public boolean antialias = true;
    public boolean underline = false;
    public boolean strikethrough = false;
    public Font font = null;
    /** Name of the font actually used. */
    public String name = null;
    public boolean plain = false;
    /** Height of a line of the font in pixels. */
    public int height = 0;
    public boolean custom = false;

    /**
     * Only family and font are reset, so hasFont turns false while the sizes and flags stay as
     * they were.
     */
    public void clear() {
        family = null;
        font = null;
    }

    public FontSpec() {

    }

    /**
     * Arguments are taken in the order family, size, bold, italic, antialias.
     */
    public FontSpec(String family, int size, boolean bold, boolean italic, boolean antialias) {
        this.family = family;
        this.size = size;
        this.baseSize = size;
        this.bold = bold;
        this.italic = italic;
        this.antialias = antialias;
    }

    public FontSpec(String family, int size, boolean bold, boolean italic, boolean antialias, Font font) {
        this.family = family;
        this.size = size;
        this.baseSize = size;
        this.bold = bold;
        this.italic = italic;
        this.antialias = antialias;
        this.font = font;
    }

    public final void setFlags(boolean underline, boolean strikethrough) {
        this.underline = underline;
        this.strikethrough = strikethrough;
    }

    public final boolean hasFont() {
        return font != null;
    }

    @Override
    public final String toString() {
        // Produces for example times:10:12:false:false:true, font=<null>. The custom flag and the
        // decorations are not included.
        return family + ":" + baseSize + ":" + size + ":" + bold + ":" + italic + ":" + antialias + ", font=<" + font + ">";
    }

    /**
     * The new spec shares the same Font object. Its name, plain and height fields keep their
     * defaults of null, false and 0.
     */
    public final FontSpec copy() {
        FontSpec x = new FontSpec();
        x.baseSize = baseSize;
        x.size = size;
        x.family = family;
        x.bold = bold;
        x.italic = italic;
        x.antialias = antialias;
        x.font = font;
        x.underline = this.underline;
        x.strikethrough = this.strikethrough;
        x.custom = this.custom;
        return x;
    }

    /**
     * Looser than equals. Family is compared case-insensitively and skipped when either side is
     * null. spec's font is checked only when spec has one, and custom is ignored.
     */
    public boolean matches(FontSpec spec) {
        boolean flag = false;
        if (spec != null) {
            flag = true;
            // A null family on either side skips the family check instead of failing it.
            if (spec.family != null && family != null) {
                if (!spec.family.toLowerCase().equals(family.toLowerCase())) {
                    flag = false;
                }
            }
            if (spec.font != null) {
                if (font != null) {
                    if (!font.equals(spec.font)) {
                        flag = false;
                    }
                } else {
                    flag = false;
                }
            }

            // The hasFont term makes a font on one side only a mismatch, even though the equality
            // check above runs only when spec carries a font.
            flag = flag
                    && spec.baseSize == baseSize
                    && spec.size == size
                    && spec.bold == bold
                    && spec.italic == italic
                    && spec.antialias == antialias
                    && spec.underline == underline
                    && spec.strikethrough == strikethrough
                    && spec.hasFont() == hasFont();

        }
        return flag;
    }

    /**
     * Unlike matches, family comparison is case-sensitive and custom counts.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass never equals a plain FontSpec.
        if (getClass() != obj.getClass())
            return false;
        FontSpec other = (FontSpec) obj;
        if (bold != other.bold)
            return false;
        if (custom != other.custom)
            return false;
        if (baseSize != other.baseSize)
            return false;
        if (font == null) {
            if (other.font != null)
                return false;
        } else if (!font.equals(other.font))
            return false;
        if (family == null) {
            if (other.family != null)
                return false;
        } else if (!family.equals(other.family))
            return false;
        if (size != other.size)
            return false;
        if (italic != other.italic)
            return false;
        if (antialias != other.antialias)
            return false;
        if (underline != other.underline)
            return false;
        if (strikethrough != other.strikethrough)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares. Because they are mutable, changing a
        // spec while it is a key in a hash collection hides it from lookups.
        return Objects.hash(bold, custom, baseSize, font, family, size, italic, antialias, underline, strikethrough);
    }

}
