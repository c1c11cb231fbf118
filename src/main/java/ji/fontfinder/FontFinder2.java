/*
 * Builds, once per process, a table of font families from .ttf and .ttc files (and .otf when
 * allowed) found in the operating system's font directories or a configured folder, adds supplied
 * extra fonts, aliases and Java's logical fonts, and then turns requested names and styles into
 * file paths or Font objects. The first constructor fills the static tables: fontsByName keyed by
 * lower-case family, fontLocations holding each directory once, and the default font slots. Every
 * instance then resolves against those tables with its own caches. resolveFamilyName and
 * resolveFontStyle pick a file slot of a FontInfo and pass it to resolveFontName, which returns
 * location plus file or a "~subst~"-prefixed path and reports the substitution to the EntryStore.
 * getFont strips that prefix, loads or derives the Font and records its file for getFontFile and
 * deriveFont.
 */
package ji.fontfinder;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import app.document.ViewerSettings;
import app.filter.EntryStore;
import app.filter.FontLookup;
import app.filter.FontSubstitutionException;
import font.FontUtils;
import ji.res.ImageOps;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;
import valritor.util.PathUtils;

public class FontFinder2 implements FontLookup {

    /**
     * Placeholder before the font file name in the font location array indicates use of built-in fonts.
     */
    protected static final int FONTLOC_BUILTIN = -2;
    /**
     * Placeholder before the font file name in the font location array indicating no font file has been found.
     */
    protected static final int FONTLOC_NONE = -1;
    //Used in determining Operating System.
    private static final int WINDOWS = 1;
    private static final int MACOSX = 2;
    private static final int LINUX = 3;
    /**
     * Stays -1 until the first constructor matches os.name; an unmatched name keeps -1, which the
     * switch treats as unknown and answers by trying all three directory lists.
     */
    private static int osType = -1;
    private static String osName;
    /**
     * Slot 0 holds Arial Unicode MS and slot 1 Arial; getDefaultFont takes the first filled slot,
     * so slot order is the preference order.
     */
    private static final FontInfo[] defaultFonts = new FontInfo[2];
    /**
     * Directory paths ending in "/"; FontInfo location fields are indexes into this list, and
     * entries are only ever appended, so an index once handed out stays valid.
     */
    private static final ArrayList<String> fontLocations = new ArrayList<>();
    // Stores the available fonts by lower case name
    private static final Map<String, FontInfo> fontsByName = new TreeMap<>();
    /**
     * Java's logical fonts keyed by their English font name, such as "Serif.bold"; getFont checks
     * here before reading a file, which is how built-in entries resolve without a path.
     */
    private static final Map<String, Font> fontObjects = new TreeMap<>();
    /**
     * Counts families added to fontsByName and is only reported in the trace log.
     */
    private static int loadedCount = 0;
    /**
     * True means the static tables have not been filled yet; the first constructor flips it to
     * false and does the scan, and later instances reuse the tables.
     */
    private static final AtomicBoolean initialised = new AtomicBoolean(true);
    /**
     * Fallback used when no Arial font is found. scanDirectory gives it the first font file found
     * and the index of the folder holding it.
     */
    private static final FontInfo javaDefault = new FontInfo("Java default", FONTLOC_NONE, null, FONTLOC_NONE, null, FONTLOC_NONE, null, FONTLOC_NONE, null, null);
    /**
     * Read from the settings during initialisation; both ttfFilter and loadFontFile consult it, so
     * .otf files are skipped unless the setting is on when scanning happens.
     */
    private static boolean otfAllowed = false;
    /**
     * When set before the first instance is built, it replaces all operating system directories as
     * the only place scanned; a change after initialisation has no effect.
     */
    public static File fontDir;
    /**
     * Per-instance caches: nameCache by exact requested name, styleCache by lower-cased
     * name:bold:italic, derivedFontCache by lower-cased path:size. Failed outcomes they store are
     * kept as null, so the same lookup is answered from the cache next time.
     */
    private final Map<String, String> nameCache = new HashMap<>();
    private final Map<String, String> styleCache = new HashMap<>();
    private final Map<String, Font> derivedFontCache = new HashMap<>();
    /**
     * Reverse map from a created or derived Font to the path or logical name it came from; Font
     * equality decides the key, so the first value recorded for equal fonts stays.
     */
    private final Map<Font, String> fontToFile = new HashMap<>();
    /**
     * Shared by all instances, unlike fontToFile, so deriveFont can hit this cache for a Font
     * whose file this instance has not recorded.
     */
    private static final Map<String, Font> derivedFontByAttr = new HashMap<>();
    /**
     * May be null; then nothing is recorded and none of the FontSubstitutionException throws can
     * happen, since each sits behind a null check.
     */
    private final EntryStore substitutor;
    private final String logId;
    private final StatusListener2 fontContext;
    /**
     * Compares the extension in lower case, so "ARIAL.TTF" passes; a name without an extension is
     * rejected.
     */
    private static final FilenameFilter ttfFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            String postfix = PathUtils.getExtension(name);
            String extension = (postfix != null) ? postfix.toLowerCase(Locale.ENGLISH) : null;
            return (null == extension) ? false
                    : ((otfAllowed && "otf".equals(extension)) ||
                            "ttf".equals(extension) || "ttc".equals(extension));
        }
    };
    private static final FileFilter dirFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }

    };

    public FontFinder2(String logId, EntryStore subst,
            StatusListener2 fontContext) {
        this.logId = logId;
        this.substitutor = subst;
        this.fontContext = fontContext;
        // Only the first instance runs the scan. The synchronized block makes any other
        // constructor wait until the scan, supplied fonts, aliases, built-ins and default choice
        // are all in place.
        synchronized (initialised) {
        if (initialised.compareAndSet(true, false)) {
            otfAllowed = PropertyAccess.getBoolean(logId,
                    ViewerSettings.allowOTFFonts);
            List<String> fontLocationsTemp;
            try {
                // Prefix tests on the lower-cased value, for example "Linux" becomes "linux" and
                // gives LINUX; anything matching none of the prefixes leaves osType at -1.
                String osNameTemp = System.getProperty("os.name").toLowerCase();
                if (osNameTemp.startsWith("windows") || osNameTemp.startsWith("nt")) {
                    osType = WINDOWS;
                    osName = "win";
                } else if (osNameTemp.startsWith("mac os x")) {
                    osType = MACOSX;
                    osName = "mac";
                } else if (osNameTemp.startsWith("linux") || osNameTemp.startsWith("aix")) {
                    osType = LINUX;
                    osName = "linux";
                }
                //If a font directory is set, then only process fonts in that location.
                if (fontDir != null) {
                    fontLocationsTemp = Collections.singletonList(fontDir.getAbsolutePath());
                } else {
                    switch (osType) {
                        case WINDOWS: {
                            fontLocationsTemp = getWindowsFontDirs();
                            break;
                        }
                        case MACOSX: {
                            fontLocationsTemp = getMacFontDirs();
                            break;
                        }
                        case LINUX: {
                            fontLocationsTemp = getLinuxFontDirs();
                            break;
                        }
                        // Unknown system: every candidate path is tried, and the existence check
                        // below drops those that are absent.
                        default: {
                            fontLocationsTemp = new ArrayList<>();
                            fontLocationsTemp.addAll(getWindowsFontDirs());
                            fontLocationsTemp.addAll(getMacFontDirs());
                            fontLocationsTemp.addAll(getLinuxFontDirs());
                            break;
                        }
                    }
                }
                // An exception from any directory ends this loop, so directories after it are not
                // scanned; it is logged rather than thrown and initialisation goes on with the
                // supplied fonts.
                for (String pathname : fontLocationsTemp) {
                    final File d = new File(pathname);
                    if (d.exists()) {
                        if (d.isDirectory()) {
                            // Depth 5 reads font files in the directory itself and in up to six
                            // levels of subdirectories, because the call made with levels -1 still
                            // lists its own files.
                            scanDirectory(d, 5, logId);
                        }
                    }
                } // end for loop
            } catch (Exception e) {
                jiLogManager.handleException(logId, e);
            }
            // Supplied fonts load after the system scan with flag true, so a family already found
            // on the system is kept and the supplied file is skipped.
            if (PropertyAccess.getBooleanProperty(
                    ViewerSettings.officeAdditionalFontsSupplied, logId)) {
                String[] files = loadAdditionalFonts(logId, fontContext);
                String path = null;
                // Supplied file names are relative; they are joined to the code base path when
                // there is one, otherwise to the default path.
                if (ViewerUtil.hasCodeBase(logId)) {
                    path = ImageOps.getBasePath(logId);
                } else {
                    path = ThreadUtil.getDefaultPath();
                }
                if (files != null) {
                    try {
                        loadFonts(files, path + "/", logId, true);
                    } catch (Exception e) {
                        jiLogManager.handleException(logId, e);
                    }
                }
            }
            // Aliases are read before registerBuiltinFonts, so an alias can only point at a
            // scanned or supplied family, and a scanned family keyed serif, sans-serif or
            // monospace is then replaced by the built-in entry.
            loadAliases(logId);
            registerBuiltinFonts();
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
                logInfo("Font locations:");
                for (String location : fontLocations) {
                    logInfo(location);
                }
                logInfo("Available fonts:");
                for (Map.Entry<String, FontInfo> entry : fontsByName.entrySet()) {
                    FontInfo fi = entry.getValue();
                    logTrace(logId, fi.family + ", " + fi.regularLocation + ", " + fi.regularFile + ", " + fi.boldLocation + ", " + fi.boldFile + ", " + fi.italicLocation + ", " + fi.italicFile + ", " + fi.boldItalicLocation + ", " + fi.boldItalicFile + ", " + fi.substitutes);
                }
                logInfo("Fonts loaded: " + loadedCount);
            }
            // Chosen last so that aliases and supplied fonts can also provide "arial unicode ms"
            // or "arial".
            setDefaultFont(logId);
        } else { //Fonts already initialised.
            // Later instances only log; their logId does not change static settings such as
            // otfAllowed.
            logInfo("Fonts already initialised");
        }
        }
    } // end constructor

    /**
     * Fills at most one slot: slot 1 is set only when Arial Unicode MS is absent, and with neither
     * family getDefaultFont falls back to javaDefault.
     */
    private static void setDefaultFont(String logId) {
        /*
         * Use Arial Unicode as the default font.
         * Otherwise use Arial.
         * If neither is available, then use Java's default font.
         */
        if (fontsByName.containsKey("arial unicode ms")) {
            defaultFonts[0] = fontsByName.get("arial unicode ms");
        } else if (fontsByName.containsKey("arial")) {
            defaultFonts[1] = fontsByName.get("arial");
        }
        FontInfo fi = getDefaultFont();
        if (fi != javaDefault) {
            logTrace(logId, "Default font: " + fi.family + ", file: " + fi.regularFile);
        } else {
            logAlways(logId, "No default font found");
        }
    } //End setDefaultFont.

    /**
     * Never returns null. If no font file was ever scanned, javaDefault keeps location
     * FONTLOC_NONE, getFontLocation gives null for it, and every substitution to the default
     * resolves to null.
     */
    private static FontInfo getDefaultFont() {
        FontInfo result = null;
        for (FontInfo font : defaultFonts) {
            if (font != null) {
                result = font;
                break;
            }
        }
        return (result != null) ? result : javaDefault;
    }

    /**
     * Subdirectories are visited depth first before the folder's own files, with levels counting
     * down; a null folder, or a null array from listFiles, is treated as empty.
     */
    private static void scanDirectory(File folder, int levels, String logId) throws FontFormatException, IOException {
        if (null == folder) { //Folder is null, so cannot scan it.
            return;
        }
        if (levels >= 0) { //Subdirectories can be searched.
            File[] dirs = folder.listFiles(dirFilter); //Get all subdirectories of the current folder/directory.
            //Recursive call to search subdirectories of this folder/directory.
            for (File f : (dirs != null) ? dirs : new File[0]) {
                scanDirectory(f, (levels - 1), logId);
            }
        }
        File[] files = folder.listFiles(ttfFilter); //Get all font files in this folder/directory.
        //Check each file and update font objects if necessary.
        for (File file : (files != null) ? files : new File[0]) {
            // Set before loading, so javaDefault takes the first file met in traversal order even
            // if registerFont later rejects it; once its location is set, later files leave it
            // unchanged.
            if (javaDefault.regularLocation == FONTLOC_NONE) {
                javaDefault.regularLocation = getFontLocationIndex(folder.getAbsolutePath() + "/");
                javaDefault.regularFile = file.getName();
            }
            loadFontFile(file.getAbsolutePath(), logId, false);
        }
    } //End scanDirectory.

    /**
     * Each name is appended to loc as given, so loc must end with a separator.
     */
    private static void loadFonts(String[] files, String loc, String logId, boolean flag)
            throws FontFormatException, IOException {
        for (String s : files) {
            loadFontFile(loc + s, logId, flag);
        }
    }

    /**
     * Other extensions are ignored. A .ttc collection is split by FontUtils into separate files
     * that are each registered, with errors logged and swallowed; an IOException from a .ttf or
     * .otf propagates to the caller. flag is passed through to registerFont.
     */
    private static void loadFontFile(String filepath, String logId, boolean flag)
            throws FontFormatException, IOException {
        String extension = PathUtils.getExtension(filepath).toLowerCase();
        if (extension.equals("ttf") || (otfAllowed && extension.equals("otf"))) {
            File file = new File(filepath);
            registerFont(file, logId, flag);
        } else if (extension.equals("ttc")) {
            try {
                logTrace(logId, "Trying " + filepath);
                String[] ttcFiles = FontUtils.extractTtcFonts(filepath, logId, false);
                logTrace(logId, "Done " + filepath + " got " + Arrays.toString(ttcFiles));
                for (String specificFile : ttcFiles) {
                    File file = new File(specificFile);
                    registerFont(file, logId, flag);
                }
            } catch (Exception e) {
                jiLogManager.handleException(logId, e);
            }
        }
    } //End loadFontFile.

    /**
     * flag true means the file may not add to a family that already exists. A file Java cannot
     * read as TrueType, or one failing isFontUsable, is skipped without touching any table; an
     * IOException while reading propagates.
     */
    private static void registerFont(File file, String logId, boolean flag) throws IOException {
        // Get the location and file name of the font
        int regularLocationIndex = getFontLocationIndex(file.getParentFile().getAbsolutePath() + "/");
        Font font = null;
        try { //Create a font object
            font = Font.createFont(Font.TRUETYPE_FONT, file);
        } catch (FontFormatException ffe) {
            logTrace(logId, "*** Cannot generate a font from: " + file + " ***");
            return; // Should come here when loading a font, which is not in the true type font format
        }
        if (!isFontUsable(font)) {
            logTrace(logId, "*** Font: " + font.getName() + " is not supported in the current environment ***");
            return;
        }
        String familyName = font.getFamily();
        String fontName = familyName.toLowerCase();
        String fontLongName = font.getName();
        String fontLongLowerName = fontLongName.toLowerCase();
        String fontFileName = file.getName();
        if (flag && fontsByName.containsKey(fontName)) {
            logTrace(logId, "Font " + fontLongName + " is already available");
            return;
        }
        // A new family starts with its location set to this file's directory but gets a regular
        // file only when the full name has no bold or italic marker; for example "Arial Bold" seen
        // first leaves regularFile null and then falls through to the bold slot below.
        if (!fontsByName.containsKey(fontName)) {
            FontInfo fontInfo = new FontInfo(familyName, getFontLocationIndex(file.getParentFile().getAbsolutePath() + "/"), null,
                    FONTLOC_NONE, null, FONTLOC_NONE, null, FONTLOC_NONE, null, null);
            if (!isBoldName(fontLongLowerName) && !isItalicName(fontLongLowerName)) { // the same font
                fontInfo.regularFile = fontFileName;
            }
            fontsByName.put(fontName, fontInfo);
            loadedCount++;
        }
        FontInfo fontInfo = fontsByName.get(fontName);
        // Classification order: an exact "times roman" name sets the regular file. A name equal to
        // the family or containing "regular" sets the regular slot, and the last such file wins.
        // Bold italic, then bold, then italic fill only their own empty slots, so the first file
        // wins. Any other face, such as a second bold italic file or "Arial Narrow" in family
        // "Arial", becomes its own family keyed by its full name.
        if (setTimesRomanFile(fontLongLowerName, fontInfo, fontFileName)) {
            //The Times Roman file name has been set.
        } else if ((fontLongLowerName.equals(fontName) || fontLongLowerName.contains("regular"))) {
            fontInfo.regularFile = fontFileName;
            fontInfo.regularLocation = regularLocationIndex;
        } else if (fontInfo.boldItalicFile == null && isBoldName(fontLongLowerName) && isItalicName(fontLongLowerName)) {
            fontInfo.boldItalicFile = fontFileName;
            fontInfo.boldItalicLocation = regularLocationIndex;
        } else if (fontInfo.boldFile == null && isBoldName(fontLongLowerName) && !isItalicName(fontLongLowerName)) {
            fontInfo.boldFile = fontFileName;
            fontInfo.boldLocation = regularLocationIndex;
        } else if (fontInfo.italicFile == null && isItalicName(fontLongLowerName) && !isBoldName(fontLongLowerName)) {
            fontInfo.italicFile = fontFileName;
            fontInfo.italicLocation = regularLocationIndex;
        } else if (fontsByName.containsKey(fontLongLowerName)) {
            logTrace(logId, "Could not add font as it already exists: " + fontLongName);
        } else {
            /*
             * Any other font of the family is treated as a font family of its own,
             * named by the font's (long) name.
             */
            fontInfo = new FontInfo(fontLongName, regularLocationIndex, null, FONTLOC_NONE, null, FONTLOC_NONE, null, FONTLOC_NONE, null, null);
            fontsByName.put(fontLongLowerName, fontInfo);
            loadedCount++;
        }
    } //end registerFont

    /**
     * A directory reached twice, as /usr/share/fonts/truetype is both listed and inside
     * /usr/share/fonts, reuses its existing index instead of adding a second entry.
     */
    private static int getFontLocationIndex(String directory) {
        int index = fontLocations.indexOf(directory);
        if (index == -1) {
            fontLocations.add(directory);
            index = fontLocations.indexOf(directory);
        }
        return index;
    }

    /**
     * FONTLOC_BUILTIN gives "", so location plus file is the logical name such as "Serif.plain";
     * FONTLOC_NONE or any index outside the list gives null, which makes resolveFontName return
     * null.
     */
    private static String getFontLocation(int locationid) {
        String result = null;
        if (locationid == FONTLOC_BUILTIN) { //Java will provide the font.
            result = "";
        } else if (locationid > FONTLOC_NONE && locationid < fontLocations.size()) {
            result = fontLocations.get(locationid);
        }
        return result;
    }

    /**
     * Only the exact full name "times roman" matches; it replaces the regular file name and leaves
     * regularLocation as it was.
     */
    private static boolean setTimesRomanFile(String fontLongLowerName, FontInfo fontInfo, String fontFileName) {
        boolean added = false; //Flag to indicate the Times Roman file has been set.
        if (fontLongLowerName.equals("times roman")) { //Replace the font file.
            fontInfo.regularFile = fontFileName;
            added = true;
        }
        return added;
    }

    //Methods to identify bold and italic fonts - begin.
    private static boolean isBoldName(String name) {
        // Lower-case substring tests, so names such as "semibold" or "extrabold" count as bold.
        return (name.contains("bold") || name.contains("gras") || name.contains("fett") || name.contains("grassetto"));
    }

    private static boolean isItalicName(String name) {
        // "italique" is listed on its own because it does not contain "italic".
        return (name.contains("italic") || name.contains("italique") || name.contains("kursiv") || name.contains("corsivo"));
    }

    //Methods to identify bold and italic fonts - end.
    private static String[] loadAdditionalFonts(String logId, StatusListener2 context) {
        // dir is only logged; the file list comes from FontUtils after prepareAdditionalFonts, and
        // a null list becomes an empty array, so the caller always gets an array.
        String dir = ViewerSettings.getString(logId, ViewerSettings.fontRepositoryBase);
        logTrace(logId, "Loading additional font(s) from location: " + dir);
        FontUtils.prepareAdditionalFonts(context, logId, jiLogManager.isTrace(jiLogManager.TRACE_FILTER));
        String[] files = FontUtils.listAdditionalFonts(logId);
        if (files == null) {
            files = new String[0];
        }
        return files;
    }

    /**
     * Returns a path for the family's regular face, a "~subst~"-prefixed path when a substitute or
     * the default font is used, or null. Every outcome, null included, is cached under the exact
     * name, so "Arial" and "arial" are separate entries and the substitutor hears only about the
     * first call for each.
     */
    @Override
    public String resolveFamilyName(String fontName,
            String subst) throws FontSubstitutionException {
        if (nameCache.containsKey(fontName)) { //Should have been resolved previously.
        	return nameCache.get(fontName);
        }
        FontInfo fi = null;
        String result = null;
        if (fontName == null) {//Substitute the font.
            // The substitution is reported under the literal name "name", and the null key is then
            // cached like any other since HashMap allows it.
            result = substituteFont("name", getDefaultFont(), " not supplied");
        }
        if (result == null && fontName != null) { //Checks if the font is in the fonts map (contains the name).
        	if (fontsByName.containsKey(fontName.toLowerCase())) {
                fi = fontsByName.get(fontName.toLowerCase());
                //Need to check that the font has a file name, before trying to use it.
                if (fi != null && fi.regularFile != null && 0 < fi.regularFile.length()) { //The font has a file name.
                    // Example: family "arial" with regularFile "arial.ttf" at an index holding
                    // "/usr/share/fonts/" gives "/usr/share/fonts/arial.ttf" and puts Arial and
                    // arial.ttf into the substitutor; the built-in "serif" gives
                    // "~subst~Serif.plain".
                    result = resolveFontName(fontName, fi.regularFile, null, null, getFontLocation(fi.regularLocation), fi.builtin);
                }
                if ((null == result)) { //File name does not exist.
                    // The family exists but its regular face gave no result, for instance when
                    // only a bold file was found; its substitute list is tried in the family's own
                    // directory before the default font.
                    result = findSubstitute(fontName, fi.substitutes, " cannot be found", getFontLocation(fi.regularLocation));
                }
            } else { //Did not find the font name.
                result = substituteFont(fontName, getDefaultFont(), " cannot be found");
            }
        }
        // A result naming a directory is dropped, and null is cached in its place.
        if ((null != result) && (new File(result).isDirectory())) {  // no reason to work with directories.
            result = null;
        }
        nameCache.put(fontName, result);
        return result;
    } //end resolveFamilyName

    @Override
    public String resolveFontStyle(String fontName,
            boolean bold, boolean italic,
            String subst) throws FontSubstitutionException {
        // Built from the name and flags as passed, before any suffix is stripped, so "Arial Bold"
        // with bold false and "Arial" with bold true are separate entries. Cache hits and the
        // normal end both pass through checkCachedFont, which reports substitutions again on every
        // call.
        String key = (fontName + ":" + bold + ":" + italic).toLowerCase(); //Ensure that key is lower case.
        if (styleCache.containsKey(key)) {//Should have been resolved previously.
            return checkCachedFont(styleCache.get(key), fontName);
        }
        String result = null;
        Object stoken = null, etoken = null;
        char[] buffer = null;
        int len = 0;
        if (fontName == null) {
        	// Reported under the literal name "None"; this return skips checkCachedFont, but a
        	// later cache hit for the same key runs it.
        	substituteFont("None", getDefaultFont(), "not supplied");
        	styleCache.put(key, null);
            return null;
        }
        String fontNameLower = fontName.toLowerCase();
        if (result == null) {
            //A style suffix of the name is turned into the style flags.
            if (fontNameLower.endsWith("bold italic")) {
                bold = true;
                italic = true;
                // Removes the suffix together with one separator before it, so "Arial Bold
                // Italic" gives "Arial".
                fontName = stripStyleSuffix(fontName, "bold italic");
            } else if (fontNameLower.endsWith("bold")) {
                bold = true;
                fontName = stripStyleSuffix(fontName, "bold");
            } else if (fontNameLower.endsWith("italic")) {
                italic = true;
                fontName = stripStyleSuffix(fontName, "italic");
            }
            // Looks up the stripped name; an unknown family leaves result null, which
            // checkCachedFont then treats as a substitution.
            FontInfo fi = fontsByName.get(fontName.toLowerCase()); //Get font information.
            if (fi != null) {
                String fontFile;
                String loc;
                String styledName;
                if (bold && italic) {
                    fontFile = fi.boldItalicFile;
                    loc = getFontLocation(fi.boldItalicLocation);
                    styledName = fontName + " bold italic";
                } else if (bold) {
                    fontFile = fi.boldFile;
                    loc = getFontLocation(fi.boldLocation);
                    styledName = fontName + " bold";
                } else if (italic) {
                    fontFile = fi.italicFile;
                    loc = getFontLocation(fi.italicLocation);
                    styledName = fontName + " italic";
                } else {
                    fontFile = fi.regularFile;
                    loc = getFontLocation(fi.regularLocation);
                    styledName = fontName;
                }
                if (fontFile != null && !fontFile.isEmpty()) {
                    // Example: "Arial" with bold and italic takes boldItalicFile and
                    // boldItalicLocation, giving a plain path through the errMsg-null branch of
                    // resolveFontName, or null if that location index is invalid.
                    result = resolveFontName(styledName, fontFile, null, null, loc, fi.builtin);
                } else if (fi.regularFile != null && !fi.regularFile.isEmpty()) {
                    // The requested style has no file, but the regular one exists.
                    resolveFontName(styledName, fi.regularFile, null, null, getFontLocation(fi.regularLocation), fi.builtin);
                    // The call above is kept only for its effect on the substitutor, which maps
                    // the styled name to the regular file; the caller still gets null, cached for
                    // this key, and checkCachedFont is not run.
                    styleCache.put(key, null);
                    return null;
                }
            }
        }
        if ((null != result) && (new File(result).isDirectory())) { //No reason to work with directories.
            result = null;
        }
        styleCache.put(key, result);
        return checkCachedFont(result, fontName);
    } //end resolveFontStyle

    /**
     * substitutes is a comma list such as "x.ttf,y.ttf"; each non-empty entry is used as a file
     * name in the requested family's directory. Since resolveFontName returns non-null whenever
     * loc is non-null, the first non-empty entry ends the loop, and empty entries from ",," are
     * skipped.
     */
    private String findSubstitute(String fontName,
    		String substitutes, String msg1, String loc) throws FontSubstitutionException {
        String result = null;
        String msg2 = " and no substitute fonts defined";
        if (substitutes != null && 0 < substitutes.length()) { //If any substitutions defined.
            String[] sfontNames = substitutes.split(",");
            msg2 = " and defined substitute font(s) (" + substitutes + ") not found";
            for (int i = 0; i < sfontNames.length; i++) { //For each substitution until found.
                String name = sfontNames[i];
                if (!"".equals(name)) { //The substitution is defined.
                    result = resolveFontName(fontName, name, name,
                            msg1 + " but defined substitute font found",
                            loc,
                            false);
                    if (null != result) {
                        break;
                    }
                }
            } //End for each substitution.
        } //End any defaults defined.
        // With no substitutes or a null location, the default font is tried; if that also yields
        // null, the substitutor is still told, and a refused insert becomes
        // FontSubstitutionException.
        if (result == null) {
            // no defaults or defaults not found
            result = substituteFont(fontName, getDefaultFont(), msg1 + msg2);
            if ((result == null) && (substitutor != null)) {
                if (!substitutor.insert(fontName, getDefaultFont().regularFile, msg1 + msg2, 0)) {
                    throw new FontSubstitutionException();
                }
            }
        }

        return result;
    } //End findSubstitute.

    /**
     * A message is always passed, so this takes the substitution branch of resolveFontName: a
     * non-null result carries "~subst~" and the substitutor records the default family against
     * fontName.
     */
    private String substituteFont(String fontName, FontInfo defaultFont, String msg)
            throws FontSubstitutionException {
        return resolveFontName(fontName, defaultFont.regularFile, defaultFont.family, msg, getFontLocation(defaultFont.regularLocation), false);
    } //End substituteFont.

    /**
     * A null location gives null with no side effects. errMsg null on a non-built-in entry is a
     * direct hit: the file is put into the substitutor and loc plus file returned. Otherwise
     * insert reports a substitution, false from insert throws, and the path is prefixed with
     * "~subst~" so later steps can tell it apart.
     */
    private String resolveFontName(String fontName,
            String fontFile, String familyName, String errMsg,
            String loc, boolean isBuiltin) throws FontSubstitutionException {
        String result = null;
        if (loc != null) {
            if ((errMsg == null) && (!isBuiltin)) {
                if (substitutor != null) {
                    substitutor.put(fontName, fontFile);
                }
                result = loc + fontFile;
            } else {
                if (substitutor != null) {
                    // Built-in entries always count as substitutions, reporting the logical name
                    // such as "Serif.plain" as the family; their loc is "", so the result is
                    // "~subst~Serif.plain".
                    if (isBuiltin) { //This indicates built-in font to Java.
                        errMsg = "Font Family Name";
                        familyName = fontFile;
                    }
                    if (!substitutor.insert(fontName, familyName, errMsg, 0)) {
                        throw new FontSubstitutionException();
                    }
                }
                result = "~subst~" + loc + fontFile;
            }
        }
        return result;
    }

    @Override
    public Font getFont(String logicalFontName, int style) throws FontSubstitutionException {
        // style is passed as the size argument of deriveFont(int, float), so getFont(path, 12)
        // returns a plain 12-point font. The name may carry the "~subst~" prefix; what remains
        // after stripping is either a key of fontObjects or a file path.
        if (logicalFontName == null) {
            return null;
        }
        // Built from the name before stripping, so the prefixed and plain forms of one path are
        // cached separately.
        String key = logicalFontName.toLowerCase(Locale.ENGLISH) + ":" + style;
        if (derivedFontCache.containsKey(key)) {
            return derivedFontCache.get(key);
        }

        String realFont = stripSubstPrefix(logicalFontName);

        // A bare "~subst~" strips to the empty string and yields null without being cached.
        if ("".equals(realFont)) {
            return null;
        }
        try {
            Font derivedFont = null;
            // fontObjects keys are case-sensitive names such as "Serif.plain"; anything else is
            // read from disk as TrueType on each cache miss.
            Font font = fontObjects.get(realFont);
            if (font == null) {
                font = Font.createFont(Font.TRUETYPE_FONT, new File(realFont));
            }
            derivedFont = font.deriveFont(Font.PLAIN, style);
            derivedFontCache.put(key, derivedFont);
            if (!fontToFile.containsKey(derivedFont)) {
                fontToFile.put(derivedFont, realFont); // store for later reverse lookup
            }
            return derivedFont;
        } catch (Exception e) {
            jiLogManager.handleException(logId, e);
            // A failing path is cached as null, so this instance does not try it again.
            derivedFontCache.put(key, null);
            return null;
        }
    }

    @Override
    public String getFontFile(Font f) {
        // Null for fonts that did not come from getFont or deriveFont on this instance; for
        // built-ins it is the logical name, not a path.
        return fontToFile.get(f);
    }

    /**
     * A result counts as substituted when it had the "~subst~" prefix or is null; then the default
     * font's regular file is reported under fontName, and a refused insert throws. Example:
     * "~subst~/fonts/a.ttf" returns "/fonts/a.ttf" after one insert.
     */
    private String checkCachedFont(String result, String fontName) throws FontSubstitutionException {
        String realFont = stripSubstPrefix(result);
        if ((realFont == null || realFont.length() < result.length())) {
            if (substitutor != null) // may be null in some call scenarios
            {
                if (!substitutor.insert(fontName,
                        (getDefaultFont() == null) ? null : getDefaultFont().regularFile,
                        "cached font substitution " + result, 0)) {
                    throw new FontSubstitutionException();
                }
            }
        }

        return realFont;
    } //end checkCachedFont

    private static String stripSubstPrefix(String str) {
        if ((str != null) && str.startsWith("~subst~")) {
            return str.substring("~subst~".length());
        }
        return str;
    } //end stripSubstPrefix

    /**
     * Removes a style suffix and one separator before it, if there is one.
     */
    private static String stripStyleSuffix(String name, String suffix) {
        // Example: "Arial-Bold" with "bold" gives end = 10 - 4 = 6, charAt(5) is '-', so end
        // becomes 5 and "Arial" is returned; "ArialBold" keeps every letter and also gives
        // "Arial". The end > 0 test returns "" for a name equal to the suffix instead of reading
        // before the start.
        int end = name.length() - suffix.length();
        if (end > 0 && !Character.isLetterOrDigit(name.charAt(end - 1))) {
            end--;
        }
        return name.substring(0, end);
    }

    private static List<String> getWindowsFontDirs() throws FontFormatException, IOException {
        // Fixed candidates; those that do not exist are dropped by the caller's existence check.
        return Arrays.asList("c:/windows/fonts", "c:/winnt/fonts", "d:/windows/fonts", "d:/winnt/fonts", "c:/temp/fonts");
    }

    private static List<String> getMacFontDirs() {
        return Arrays.asList("/Library/Fonts", "/System/Library/Fonts");
    } // for OS X only

    /**
     * Directories for Linux fonts.
     */
    private static List<String> getLinuxFontDirs() {
        // /usr/share/fonts also contains two of the listed subdirectories, so their files are
        // scanned twice; registerFont and getFontLocationIndex handle the repeats.
        return Arrays.asList("/usr/share/fonts/dejavu", "/usr/lib/X11/fonts/TrueType", "/usr/share/X11/fonts",
                "/usr/X/lib/X11/fonts", "/usr/X11R6/lib/X11/fonts", "/usr/share/fonts/truetype", "/usr/share/fonts", "/usr/lib/X11/fonts");
    }

    private void logInfo(String msg) {
        // Like logTrace, this writes only when filter tracing is on.
        logTrace(logId, msg);
    }

    private static void logTrace(String logId, String msg) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
            jiLogManager.logText(logId, "[FontFinder] " + msg);
        }
    } //end logTrace

    private static void logAlways(String logId, String msg) {
        // Written regardless of trace settings; used only for the missing default font warning.
        jiLogManager.logText(logId, "[FontFinder] " + msg);
    } //end logAlways

    /**
     * Check whether a font is usable by laying out a sample text with it.
     */
    private static boolean isFontUsable(Font font) {
        // A font is rejected when laying out "test" gives zero advance or when any layout step
        // throws; a null font counts as usable.
        boolean usable = true;
        if (font != null) {
            try {
                AttributedString attrString = new AttributedString("test");
                attrString.addAttribute(TextAttribute.FONT, font);
                FontRenderContext renderContext = new FontRenderContext(null, true, true);
                TextLayout layout = new TextLayout(attrString.getIterator(), renderContext);
                if (layout.getAdvance() == 0) {
                    usable = false;
                } else {
                    // The layout it returns is not used; the call only lets a line-break failure
                    // surface as an exception.
                    LineBreakMeasurer measurer = new LineBreakMeasurer(attrString.getIterator(), renderContext);
                    measurer.nextLayout(100);
                }
            } catch (Exception exc) {
                usable = false;
            }
        }
        return usable;
    } //end isFontUsable

    //Add Java built-in fonts.
    private static void registerBuiltinFonts() {
        // Overwrites any scanned family keyed serif, sans-serif or monospace. Every location is
        // FONTLOC_BUILTIN, so paths resolve to the logical name itself, and builtin is set
        // afterwards because the FontInfo constructor leaves it false.
        FontInfo fi = new FontInfo("serif",
                FONTLOC_BUILTIN, "Serif.plain",
                FONTLOC_BUILTIN, "Serif.bold",
                FONTLOC_BUILTIN, "Serif.italic",
                FONTLOC_BUILTIN, "Serif.bolditalic",
                null);
        fi.builtin = true;
        fontsByName.put(fi.family, fi);
        fi = new FontInfo("sans-serif",
                FONTLOC_BUILTIN, "SansSerif.plain",
                FONTLOC_BUILTIN, "SansSerif.bold",
                FONTLOC_BUILTIN, "SansSerif.italic",
                FONTLOC_BUILTIN, "SansSerif.bolditalic",
                null);
        fi.builtin = true;
        fontsByName.put(fi.family, fi);
        fi = new FontInfo("monospace",
                FONTLOC_BUILTIN, "Monospaced.plain",
                FONTLOC_BUILTIN, "Monospaced.bold",
                FONTLOC_BUILTIN, "Monospaced.italic",
                FONTLOC_BUILTIN, "Monospaced.bolditalic",
                null);
        fi.builtin = true;
        fontsByName.put(fi.family, fi);
        // Fills fontObjects with the logical-font variants the graphics environment reports, keyed
        // the way getFont looks them up once the prefix is stripped.
        for (Font f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
            String fontName = f.getFontName(Locale.ENGLISH); //Get the English form of the font name.
            if (fontName.startsWith("Serif.") || fontName.startsWith("SansSerif.") || fontName.startsWith("Monospaced.")) { //Built-ins.
                fontObjects.put(fontName, f); //Register fonts, including variations.
            }
        }
    }

    /**
     * Each entry is "key=value": key becomes a new family sharing the value family's files and
     * substitutes; "a=b=c" splits into three parts and uses a and b. An existing key is never
     * replaced, and since entries are handled in order, a later alias can point at an earlier one.
     */
    private static void loadAliases(String logId) {
        logTrace(logId, "Loading aliases");
        Vector<String> alias = new Vector<>();
        FontUtils.readAliases(logId, alias);
        if (!alias.isEmpty()) {
            for (String nextAlias : alias) {
                if (nextAlias.length() > 0) {
                    String[] keyValue = nextAlias.split("=");
                    if (keyValue.length > 1 && keyValue[0] != null && keyValue[1] != null) {
                        String key = keyValue[0];
                        String value = keyValue[1];
                        if (fontsByName.containsKey(key.toLowerCase())) {
                            logTrace(logId, "Font " + key + " already exists in this environment");
                        } else if (fontsByName.containsKey(value.toLowerCase())) {
                            FontInfo fi = fontsByName.get(value.toLowerCase());
                            if (fi != null) {
                                // A new object whose family is the key as written, so the alias
                                // keeps its own display name while sharing file names and
                                // locations.
                                fi = new FontInfo(key, fi.regularLocation, fi.regularFile, fi.boldLocation, fi.boldFile,
                                        fi.italicLocation, fi.italicFile, fi.boldItalicLocation, fi.boldItalicFile, fi.substitutes);
                                fontsByName.put(key.toLowerCase(), fi);
                                logTrace(logId, "Font " + value + " set as alias for " + key);
                            }
                        } else {
                            logTrace(logId, "Couldn't find " + value + " to use as an alias for " + key);
                        }
                    }
                }
            }
        }
    }

    /**
     * style is a Font style and superscript a superscript value; PLAIN with 0 returns the font unchanged.
     * Superscript is applied before the style. The static cache is keyed by the source font's
     * name and attributes, ending for example in ":1:0" for bold without superscript.
     */
    @Override
    public Font deriveFont(Font font, int style, int superscript) {
        // The early return hands back even a null font; any real change needs a non-null font.
        if (style == Font.PLAIN && superscript == 0) {
            return font; // nothing to derive
        }
        Font result = font;
        // The key includes the attribute map's string form, so fonts with the same name but
        // different size or transform get separate entries.
        String key = font.getFontName() + ":" + font.getAttributes() + ":" + style + ":" + superscript;
        if (derivedFontByAttr.containsKey(key)) {
            result = derivedFontByAttr.get(key);
        } else {
            if (superscript != 0) {
                // A new map holds the source attributes plus SUPERSCRIPT, leaving the source font
                // as it was.
                Map<TextAttribute, Object> attribs = new HashMap<>(font.getAttributes());
                attribs.put(TextAttribute.SUPERSCRIPT, superscript);
                result = result.deriveFont(attribs);
            }
            if (style != Font.PLAIN) {
                // deriveFont(int) changes only the style, keeping size and the superscript just
                // applied.
                result = result.deriveFont(style);
            }
            derivedFontByAttr.put(key, result);
        }
        // The derived font inherits the source's recorded file, which is null when the source was
        // not loaded by this instance; that null entry then stays, because containsKey is true
        // from then on.
        if (!fontToFile.containsKey(result)) { // just copy the file of the source font
            String fontFile = fontToFile.get(font);
            fontToFile.put(result, fontFile);
        }
        return result;
    } //end deriveFont

}
