/*
 * Static registry of font defaults and lookup helpers. It resolves a requested family to an entry
 * of a priority array through a cascade of ever looser searches, and parses colon-separated font
 * table lines into FontSpec objects. It also answers size queries, which honour a fixed size once
 * setFixedSize has been called. All state is held in static fields shared by every caller.
 */
package font;

import java.awt.Font;
import java.util.Locale;
import java.util.StringTokenizer;

import app.document.ViewerSettings;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;

public abstract class FontRegistry {

    /**
     * Read by getFontAt. resolveFont indexes it with a position found in a separate fontPriority
     * array, so the two arrays must list their fonts in the same order.
     */
    protected static FontSpec fonts[] = null;//static list of available fonts
    private static double scale;
    public static String defaultFontName = "arial";
    private static String boldFamily = "arial black";
    /**
     * The defaultSize() method returns largeSize, not this field. This field feeds
     * createDefaultSpec, createSpec, boldSpec and plainSpec.
     */
    public static int defaultSize = 84;
    public static int smallSize = 12;
    public static boolean antialiasDefault = true;
    public static boolean boldDefault = false;
    public static boolean italicDefault = false;
    /**
     * Only setFixedSize sets the three fixed-size fields, and no method here clears the flag
     * again.
     */
    private static boolean fixedSizeSet = false;
    private static int fixedSize = -1;
    private static int fixedSizeValue = -1;

    private static int altSize = 48;


    private static int largeSize = 28;

    /**
     * Returns 36 unchanged and maps any other value to 72, so 96 gives 72 and 300 gives 72.
     */
    public static final int toColdTextResolution(int n) {
        if (n == 36) {
            return n;
        } else {
            return 72;
        }
    }

    public static final String getFamilyName(Font font, Locale loc) {
        return font.getFamily(loc);
    }

    public static final FontSpec createDefaultSpec() {
        return new FontSpec(defaultFontName, defaultSize, antialiasDefault, boldDefault, italicDefault);
    }

    public static final void setFontScale(double scale2) {
        scale = scale2;
    }

    public static final double getScale() {
        return scale;
    }

    /**
     * If the extendedFonts option is set for name and pdfPriority is true, a fresh spec for family
     * is returned without consulting any table. Otherwise the closest fontPriority entry is
     * chosen.
     */
    public static final FontSpec resolveFont(StatusListener2 stat, String name, String family, boolean pdfPriority, FontSpec fontPriority[]) {
        FontSpec fs = null;
        if (ViewerSettings.isOptionSet(name, ViewerSettings.extendedFonts) && pdfPriority) {
            fs = createSpec(family);
        } else {
            // The index found in fontPriority is used to read fonts. If fonts is shorter than
            // fontPriority, or is null, this line throws.
            fs = getFontAt(findBestMatch(stat, createSpec(family), fontPriority));
        }
        return fs;
    }

    /**
     * Throws if fonts is null or i is out of range. It is synchronized so that it shares a lock
     * with findBestMatch.
     */
    public static final synchronized FontSpec getFontAt(int i) {
        return fonts[i];
    }

    private static final FontSpec createSpec(String family) {
        return new FontSpec(family, defaultSize, antialiasDefault, boldDefault, italicDefault);
    }

    /**
     * Tries up to ten passes in a fixed order and stops at the first hit. The passes are: exact
     * family with the same size and flags; exact family with the same size; exact family with a
     * larger size and the same flags; exact family with any larger size; exact family with any
     * size; then the same kinds of checks on entries whose family starts with the request, and
     * finally on entries whose family the request starts with. If nothing matches, including when
     * the array is empty, index 0 is returned.
     */
    protected static final synchronized int findBestMatch(StatusListener2 stat, FontSpec spec, FontSpec fontPriority[]) {
        int match = -1;
        // spec.family must not be null. This call sits outside the try, so a null family throws to
        // the caller.
        String family = spec.family.toLowerCase();

        // Any family beginning with system or v1bitmap is searched as arial.
        if (family.toLowerCase().startsWith("system")) {
            family = "arial";
        } else if (family.toLowerCase().startsWith("v1bitmap")) {
            family = "arial";
        }

        // A null entry, a null entry family or a null array raises an exception inside this block.
        // The exception is printed, the passes stop, and an index still below zero falls back to
        // 0.
        try {
            //compare family name, size and style properties
            for (int i = 0; i < fontPriority.length; i++) {
                if (!fontPriority[i].family.toLowerCase().equals(family)) {
                    continue;
                }

                if (fontPriority[i].size == spec.size && fontPriority[i].bold == spec.bold && fontPriority[i].italic == spec.italic && fontPriority[i].antialias == spec.antialias) {
                    match = i;
                    break;
                }
            }

            if (match < 0) {
                //compare family name and size only
                for (int i = 0; i < fontPriority.length; i++) {
                    if (!fontPriority[i].family.toLowerCase().equals(family)) {
                        continue;
                    }
                    if (fontPriority[i].size == spec.size) {
                        match = i;
                        break;
                    }
                }
            }

            //find a larger font size
            if (match < 0) {
                // Scans from the end, so the last-listed larger size wins, not the nearest one.
                // For example, a request for courier 12 against courier 10, 14 and 18 with
                // matching flags returns index 2, which is the 18.
                for (int i = fontPriority.length - 1; i >= 0; i--) {
                    if (!fontPriority[i].family.toLowerCase().equals(family)) {
                        continue;
                    }
                    if (fontPriority[i].size > spec.size) {
                        if (fontPriority[i].bold == spec.bold && fontPriority[i].italic == spec.italic && fontPriority[i].antialias == spec.antialias) {
                            match = i;
                            break;
                        }
                    }
                }
            }

            if (match < 0) {
                for (int i = fontPriority.length - 1; i >= 0; i--) {
                    if (!fontPriority[i].family.toLowerCase().equals(family)) {
                        continue;
                    }
                    if (fontPriority[i].size > spec.size) {
                        match = i;
                        break;
                    }
                }
            }

            //first font with the same family name
            if (match < 0) {
                // Ignores size and flags and takes the first entry of the exact family.
                for (int i = 0; i < fontPriority.length; i++) {
                    if (fontPriority[i].family.toLowerCase().equals(family)) {
                        match = i;
                        break;
                    }
                }
            }

            //starts with
            if (match < 0) {
                // Loose matching starts here. An entry is accepted if its family begins with the
                // requested name, so a request for sans would accept a sansserif entry.
                for (int i = 0; i < fontPriority.length; i++) {
                    if (!fontPriority[i].family.toLowerCase().startsWith(family)) {
                        continue;
                    }
                    if (fontPriority[i].size == spec.size) {
                        match = i;
                        break;
                    }
                }
            }

            //try with a larger size
            if (match < 0) {
                for (int i = fontPriority.length - 1; i >= 0; i--) {
                    if (!fontPriority[i].family.toLowerCase().startsWith(family)) {
                        continue;
                    }
                    if (fontPriority[i].size > spec.size) {
                        match = i;
                        break;
                    }
                }
            }

            if (match < 0) {
                for (int i = 0; i < fontPriority.length; i++) {
                    if (fontPriority[i].family.toLowerCase().startsWith(family))
                    {
                        match = i;
                        break;
                    }
                }
            }


            if (match < 0) {
                for (int i = fontPriority.length - 1; i >= 0; i--) {
                    // Reverse prefix check: the requested name begins with the entry family. A
                    // request for courier new would accept a courier entry with a larger size.
                    if (family.startsWith(fontPriority[i].family.toLowerCase()) && fontPriority[i].size > spec.size) {
                        match = i;
                        break;
                    }
                }
            }

            if (match < 0) {
                for (int i = 0; i < fontPriority.length; i++) {
                    if (family.startsWith(fontPriority[i].family.toLowerCase())) {
                        match = i;
                        break;
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // 0 is the result whenever no pass matches, so callers always receive a valid index into a
        // non-empty table.
        if (match < 0) {
            match = 0;
        }

        return match;
    }


    /**
     * True only for a non-null name that starts with the literal prefix remote:. Null gives false.
     */
    public static boolean isRemote(String name) {
        boolean isRemote = false;
        if (name != null) {
            if (name.startsWith("remote:")) {
                isRemote = true;
            }
        }
        return isRemote;
    }

    /**
     * True only for a non-null name that starts with the literal prefix local:. Null gives false.
     */
    public static boolean isLocal(String name) {
        boolean isLocal = false;
        if (name != null) {
            if (name.startsWith("local:")) {
                isLocal = true;
            }
        }
        return isLocal;
    }

    protected static String lastError = null;

    /**
     * Each line has the form id:baseSize:family, optionally followed by size, bold, italic and
     * antialias, in that order. fontLine must be at least as long as fontTable. A line with fewer
     * than three fields throws NoSuchElementException. A null table returns null.
     */
    protected static FontSpec[] parseFontTable(String fontTable[], String fontLine[]) {
        FontSpec fontSpec[] = null;
        if (fontTable != null) {
            fontSpec = new FontSpec[fontTable.length];

            for (int i = 0; i < fontTable.length; i++) {
                // StringTokenizer skips empty fields, so a line like a::b has only two tokens, and
                // any later fields shift left.
                StringTokenizer st = new StringTokenizer(fontTable[i], ":");
                int tokens = st.countTokens();

                String id = st.nextToken();
                String baseSizeText = st.nextToken();
                String family = st.nextToken();

                // The id goes into fontLine at the same index as its spec, which keeps the two
                // arrays parallel.
                fontLine[i] = id;
                fontSpec[i] = new FontSpec();
                fontSpec[i].baseSize = ViewerUtil.parseIntOrDefault(baseSizeText, 1);
                fontSpec[i].family = family;
                // 84 is used as the size when the line has only three fields.
                fontSpec[i].size = 84;

                if (tokens > 3)
                    fontSpec[i].size = ViewerUtil.parseIntOrDefault(st.nextToken(), 1);

                if (tokens > 4)
                    fontSpec[i].bold = ViewerUtil.parseBooleanOrDefault(st.nextToken(), false);

                if (tokens > 5)
                    fontSpec[i].italic = ViewerUtil.parseBooleanOrDefault(st.nextToken(), false);

                if (tokens > 6)
                    fontSpec[i].antialias = ViewerUtil.parseBooleanOrDefault(st.nextToken(), true);

            }
        }

        return fontSpec;
    }

    /**
     * After this call, fixedSize and fixedSizeValue hold the same value, and both size getters
     * return it.
     */
    public static final void setFixedSize(int n) {
        fixedSizeSet = true;
        fixedSizeValue = n;
        fixedSize = n;
    }

    /**
     * Without a fixed size, this returns smallSize (12) when small is true and altSize (48)
     * otherwise.
     */
    public static final int getFixedOrDefaultSize(boolean small) {
        if (fixedSizeSet) {
            return fixedSize;
        }
        return small ? smallSize : altSize;
    }

    /**
     * Without a fixed size, this returns 12 when small is true and otherwise defaultSize(), which
     * is largeSize (28), not the defaultSize field (84).
     */
    public static final int sizeOrDefault(boolean small) {
        if (fixedSizeSet) {
            return fixedSizeValue;
        }
        return small ? smallSize : defaultSize();
    }


    public static final int defaultSize() {
        return largeSize;
    }

    public static final FontSpec largeSpec() {
        return new FontSpec(defaultFontName, largeSize, antialiasDefault, boldDefault, italicDefault);
    }

    public static FontSpec boldSpec() {
        return new FontSpec(boldFamily, defaultSize, antialiasDefault, boldDefault, italicDefault);
    }

    public static FontSpec plainSpec() {
        return new FontSpec(defaultFontName, defaultSize, antialiasDefault, boldDefault, italicDefault);
    }

    /**
     * With no fixed size set, zoom gives 48 and no zoom gives 28 for normal text, while small text
     * gets 12 either way. Once setFixedSize(n) has been called, the result is n in every case.
     */
    public static final int getSizeFor(boolean zoom, boolean small) {
        return zoom ? getFixedOrDefaultSize(small) : sizeOrDefault(small);
    }

}
