/*
 * Holds one font family's entry for FontFinder2: a display family name, four faces each stored as
 * a location index plus file name, a comma-separated substitute list and a built-in flag.
 * Locations index FontFinder2's directory list or hold FONTLOC_NONE or FONTLOC_BUILTIN; the
 * no-argument constructor leaves them 0, the first directory.
 */
package ji.fontfinder;

public class FontInfo
{
    protected String family;

    protected int regularLocation;
    protected String regularFile;

    protected int boldLocation;
    protected String boldFile;

    protected int italicLocation;
    protected String italicFile;

    protected int boldItalicLocation;
    protected String boldItalicFile;

    protected String substitutes;

    protected boolean builtin; //Indicates that this uses a built-in font.

    public FontInfo()
    {
    }

    public FontInfo(String family, int regularLocation, String regularFile, int boldLocation, String boldFile,
                    int italicLocation, String italicFile, int boldItalicLocation,
                    String boldItalicFile, String substitutes)
    {
        this.family = family;
        this.regularLocation = regularLocation;
        this.regularFile = regularFile;
        this.boldLocation = boldLocation;
        this.boldFile = boldFile;
        this.italicLocation = italicLocation;
        this.italicFile = italicFile;
        this.boldItalicLocation = boldItalicLocation;
        this.boldItalicFile = boldItalicFile;
        this.substitutes = substitutes;
    }

}
