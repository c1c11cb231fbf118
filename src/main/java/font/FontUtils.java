package font;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.annotate.AnnotationContext;
import app.document.ViewerSettings;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * The viewer's font settings and font services: the configured font names and sizes, loading a
 * font by name (a system family, or a font file given as "local:" or "remote:"), font aliases,
 * the extra fonts of the font repository, splitting TrueType collections, and the Java 2D glyph
 * renderers that text documents and text annotations are drawn with.
 */
public final class FontUtils extends FontRegistry {

    private static String fontPath = null;
    private static String fontArchive = null;
    private static String fontList = null;
    private static String fontName = null;
    private static int textFontSize = -1;
    private static int noteFontSize = -1;
    private static int errorFontSize = -1;

    private FontUtils() {
    }

    /** The metrics of a font as an off-screen graphics measures it (no component needed). */
    public static FontMetrics metricsOf(Font font) {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics();
        try {
            return g.getFontMetrics(font);
        } finally {
            g.dispose();
        }
    }

    // ------------------------------------------------------------------ settings

    /** Folder or URL that "remote:" and "local:" font names are resolved against. */
    public static void setFontPath(String path) {
        fontPath = path;
    }

    /** Archive (zip) of extra fonts that prepareAdditionalFonts unpacks. */
    public static void setFontArchive(String path) {
        fontArchive = path;
    }

    /**
     * The font table: entries "id:baseSize:family[:size[:bold[:italic[:antialias]]]]" separated
     * by ';' or ','. Entries of the form "name=family" are font aliases.
     */
    public static void setFontList(String list) {
        fontList = list;
        List<String> table = new ArrayList<String>();
        for (String entry : split(list)) {
            if (entry.indexOf('=') < 0 && entry.indexOf(':') >= 0)
                table.add(entry);
        }
        if (!table.isEmpty()) {
            String[] lines = table.toArray(new String[0]);
            try {
                FontSpec[] parsed = parseFontTable(lines, new String[lines.length]);
                synchronized (FontRegistry.class) {
                    fonts = parsed;
                }
            } catch (RuntimeException e) {
                lastError = e.toString();
                jiLogManager.handleException(null, e);
            }
        }
    }

    /** Name of the font text documents are shown in. */
    public static void setFontName(String name) {
        fontName = name;
    }

    /** Family used when no other font is given. */
    public static void setDefaultFace(String face) {
        if (face != null && face.trim().length() > 0)
            defaultFontName = face.trim();
    }

    public static void setBold(boolean bold) {
        boldDefault = bold;
    }

    public static void setBaseFontSize(int size) {
        if (size > 0)
            defaultSize = size;
    }

    public static void setTextFontSize(int size) {
        textFontSize = size;
    }

    public static void setLabelFontSize(int size) {
        if (size > 0)
            smallSize = size;
    }

    public static void setNoteFontSize(int size) {
        noteFontSize = size;
    }

    public static void setErrorFontSize(int size) {
        errorFontSize = size;
    }

    public static String getDefaultFamily() {
        return defaultFontName;
    }

    /** The family text documents are shown in. */
    public static String getFamilyName() {
        return defaultFontName;
    }

    /** The font text documents are shown in: the one set by setFontName, else the default family. */
    public static String getFontName() {
        return fontName != null ? fontName : defaultFontName;
    }

    /** The text font size: the one set by setTextFontSize, else the default size. */
    public static int getFontSize() {
        return textFontSize > 0 ? textFontSize : defaultSize;
    }

    // ------------------------------------------------------------------ aliases

    /** Adds the configured font aliases ("name=family") to aliases. */
    public static void readAliases(String logId, Vector<String> aliases) {
        for (String entry : split(fontList)) {
            if (entry.indexOf('=') > 0)
                aliases.add(entry);
        }
        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
            jiLogManager.logText(logId, "Font aliases: " + aliases);
    }

    /** Adds the configured font aliases ("name=family") for a document to aliases. */
    public static void collectFontAliases(String documentId, Vector<String> aliases) {
        readAliases(documentId, aliases);
    }

    private static List<String> split(String list) {
        List<String> result = new ArrayList<String>();
        if (list != null) {
            for (String s : list.split("[;,]")) {
                String t = s.trim();
                if (t.length() > 0)
                    result.add(t);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ names and lookup

    /** Whether a font family of that name is installed (case does not matter). */
    public static boolean isFontAvailable(String name) {
        if (name == null)
            return false;
        try {
            for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ENGLISH)) {
                if (family.equalsIgnoreCase(name))
                    return true;
            }
        } catch (Throwable t) {
            // no graphics environment: nothing is installed
        }
        return false;
    }

    /**
     * The font name to use for fontName: the name itself when it is a font file ("local:",
     * "remote:") or an installed family, else its alias target, else the default family.
     */
    public static String resolveFontName(String logName, String fontName, Component owner, StatusListener2 status,
            boolean trace) {
        String resolved = resolveFontName(logName, fontName);
        if (trace)
            jiLogManager.logText(logName, "Font " + fontName + " resolved to " + resolved);
        return resolved;
    }

    public static String resolveFontName(String logName, String fontName) {
        if (fontName == null || fontName.trim().length() == 0)
            return defaultFontName;
        String name = fontName.trim();
        if (isRemote(name) || isLocal(name) || isFontAvailable(name))
            return name;
        Vector<String> aliases = new Vector<String>();
        readAliases(logName, aliases);
        for (String alias : aliases) {
            int eq = alias.indexOf('=');
            if (alias.substring(0, eq).trim().equalsIgnoreCase(name))
                return alias.substring(eq + 1).trim();
        }
        return defaultFontName;
    }

    /**
     * The spec of the font table entry that best matches family (see FontRegistry.resolveFont);
     * without a font table, a spec of family at the default size.
     */
    public static FontSpec lookupFont(StatusListener2 listener, String logId, String family, boolean pdfPriority) {
        FontSpec[] table;
        synchronized (FontRegistry.class) {
            table = fonts;
        }
        if (table == null || table.length == 0)
            return new FontSpec(family, defaultSize, boldDefault, italicDefault, antialiasDefault);
        return resolveFont(listener, logId, family, pdfPriority, table);
    }

    /**
     * The installed family that best matches fontName: the name itself when installed, else its
     * alias target, else the default family.
     */
    public static String getFontFilePath(String logId, String fontName) {
        return resolveFontName(logId, fontName);
    }

    // ------------------------------------------------------------------ loading

    /**
     * Loads a font. "local:file" and "remote:file" name font files, resolved against the font
     * path; any other name is a family. A font file that cannot be read gives the default family.
     */
    public static Font loadFont(String name, int style, int size, StatusListener2 status, Component owner,
            String logName, boolean trace) {
        if (name == null)
            name = defaultFontName;
        if (isRemote(name) || isLocal(name)) {
            Font font = loadFontFile(name, style, size, logName, trace);
            return font != null ? font : new Font(defaultFontName, style, size);
        }
        return new Font(name, style, size);
    }

    /** The font of a remote or local font file name, or null when the file can't be read. */
    private static Font loadFontFile(String name, int style, int size, String logName, boolean trace) {
        String file = stripPrefix(name);
        try {
            Font base = createFont(file, isRemote(name));
            if (trace)
                jiLogManager.logText(logName, "Loaded font file " + file + " (" + base.getFontName() + ")");
            return base.deriveFont(style, (float) size);
        } catch (Exception e) {
            jiLogManager.handleException(logName, e);
            return null;
        }
    }

    /** Loads a font in plain style at the default size. */
    public static Font loadFont(Component owner, String name, StatusListener2 status, String logName, boolean trace) {
        return loadFont(name, Font.PLAIN, defaultSize, status, owner, logName, trace);
    }

    /** The font in another style and size; null for no font. */
    public static Font deriveFont(Font font, int style, int size, Component owner, String logName, boolean trace) {
        if (font == null)
            return null;
        return font.deriveFont(style, (float) size);
    }

    /** A spec for the font (or, without one, for the named family at the default size). */
    public static FontSpec createFontSpec(Font font, String name, boolean antialias, String logName) {
        if (font != null)
            return new FontSpec(font.getFamily(Locale.ENGLISH), font.getSize(), font.isBold(), font.isItalic(), antialias,
                    font);
        return new FontSpec(name != null ? name : defaultFontName, defaultSize, boldDefault, italicDefault, antialias);
    }

    private static Font createFont(String file, boolean remote) throws Exception {
        InputStream in;
        if (remote && fontPath != null && fontPath.indexOf("://") > 0)
            in = new URL(new URL(fontPath.endsWith("/") ? fontPath : fontPath + "/"), file).openStream();
        else {
            File f = new File(file);
            if (!f.isAbsolute() && fontDirectory() != null)
                f = new File(fontDirectory(), file);
            in = new java.io.FileInputStream(f);
        }
        try {
            int type = file.toLowerCase(Locale.ENGLISH).endsWith(".pfb") ? Font.TYPE1_FONT : Font.TRUETYPE_FONT;
            return Font.createFont(type, in);
        } finally {
            in.close();
        }
    }

    private static String stripPrefix(String name) {
        if (isRemote(name))
            return name.substring("remote:".length());
        if (isLocal(name))
            return name.substring("local:".length());
        return name;
    }

    private static File fontDirectory() {
        if (fontPath == null || fontPath.indexOf("://") > 0)
            return null;
        File dir = new File(fontPath);
        return dir.isDirectory() ? dir : null;
    }

    private static boolean isFontFile(String lowerName) {
        return lowerName.endsWith(".ttf") || lowerName.endsWith(".otf") || lowerName.endsWith(".ttc")
                || lowerName.endsWith(".pfb");
    }

    // ------------------------------------------------------------------ additional fonts

    /** Folder the extra fonts of the font repository are kept in. */
    private static File additionalFontsDirectory(String logId) {
        String base = ViewerSettings.getString(logId, ViewerSettings.fontRepositoryBase);
        if (base == null || base.trim().length() == 0 || base.indexOf("://") > 0)
            return null;
        return new File(base.trim());
    }

    /**
     * Unpacks the font archive (setFontArchive) into the font repository folder, once; fonts
     * already there are kept.
     */
    public static void prepareAdditionalFonts(StatusListener2 context, String logId, boolean trace) {
        File dir = additionalFontsDirectory(logId);
        if (dir == null || fontArchive == null)
            return;
        File archive = new File(fontArchive);
        if (!archive.isFile())
            return;
        try {
            if (!dir.isDirectory() && !dir.mkdirs())
                return;
            String root = dir.getCanonicalPath() + File.separator;
            ZipFile zip = new ZipFile(archive);
            try {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    String n = new File(entry.getName()).getName();
                    if (entry.isDirectory() || !isFontFile(n.toLowerCase(Locale.ENGLISH)))
                        continue;
                    File target = new File(dir, n);
                    if (!target.getCanonicalPath().startsWith(root) || target.exists())
                        continue;
                    InputStream in = zip.getInputStream(entry);
                    try {
                        copy(in, target);
                    } finally {
                        in.close();
                    }
                    if (trace)
                        jiLogManager.logText(logId, "Unpacked font " + target);
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            jiLogManager.handleException(logId, e);
        }
    }

    /** The font files in the font repository folder, or null when there is none. */
    public static String[] listAdditionalFonts(String logId) {
        File dir = additionalFontsDirectory(logId);
        if (dir == null)
            return null;
        File[] files = dir.listFiles();
        if (files == null)
            return null;
        List<String> result = new ArrayList<String>();
        for (File f : files) {
            if (f.isFile() && isFontFile(f.getName().toLowerCase(Locale.ENGLISH)))
                result.add(f.getPath());
        }
        return result.toArray(new String[0]);
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
        } finally {
            out.close();
        }
    }

    /**
     * Splits a TrueType collection into single TrueType files, written next to it (or, when
     * that folder is not writable, to the temporary folder) as name-N.ttf. Files already written
     * are reused unless overwrite is set. Returns their paths.
     */
    public static String[] extractTtcFonts(String ttcPath, String logId, boolean overwrite) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(ttcPath, "r");
        try {
            if (raf.readInt() != 0x74746366) // 'ttcf'
                throw new IOException("Not a TrueType collection: " + ttcPath);
            raf.readInt(); // version
            int count = raf.readInt();
            if (count <= 0 || count > 1024)
                throw new IOException("Bad font count " + count + " in " + ttcPath);
            long[] offsets = new long[count];
            for (int i = 0; i < count; i++)
                offsets[i] = raf.readInt() & 0xFFFFFFFFL;

            File source = new File(ttcPath);
            File dir = source.getAbsoluteFile().getParentFile();
            if (dir == null || !dir.canWrite())
                dir = new File(System.getProperty("java.io.tmpdir"));
            String base = source.getName();
            int dot = base.lastIndexOf('.');
            if (dot > 0)
                base = base.substring(0, dot);

            String[] result = new String[count];
            for (int i = 0; i < count; i++) {
                File target = new File(dir, base + "-" + i + ".ttf");
                if (overwrite || !target.isFile())
                    writeSingleFont(raf, offsets[i], target);
                result[i] = target.getPath();
            }
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                jiLogManager.logText(logId, "Split " + ttcPath + " into " + count + " fonts");
            return result;
        } finally {
            raf.close();
        }
    }

    /** Writes the font whose table directory starts at offset as a stand-alone TrueType file. */
    private static void writeSingleFont(RandomAccessFile raf, long offset, File target) throws IOException {
        raf.seek(offset);
        int sfntVersion = raf.readInt();
        int numTables = raf.readUnsignedShort();
        int searchRange = raf.readUnsignedShort();
        int entrySelector = raf.readUnsignedShort();
        int rangeShift = raf.readUnsignedShort();
        int[] tags = new int[numTables];
        int[] checksums = new int[numTables];
        long[] tableOffsets = new long[numTables];
        long[] lengths = new long[numTables];
        for (int t = 0; t < numTables; t++) {
            tags[t] = raf.readInt();
            checksums[t] = raf.readInt();
            tableOffsets[t] = raf.readInt() & 0xFFFFFFFFL;
            lengths[t] = raf.readInt() & 0xFFFFFFFFL;
        }
        java.io.DataOutputStream out = new java.io.DataOutputStream(
                new java.io.BufferedOutputStream(new FileOutputStream(target)));
        try {
            out.writeInt(sfntVersion);
            out.writeShort(numTables);
            out.writeShort(searchRange);
            out.writeShort(entrySelector);
            out.writeShort(rangeShift);
            long next = 12 + 16L * numTables;
            long[] newOffsets = new long[numTables];
            for (int t = 0; t < numTables; t++) {
                newOffsets[t] = next;
                next += (lengths[t] + 3) & ~3L;
            }
            for (int t = 0; t < numTables; t++) {
                out.writeInt(tags[t]);
                out.writeInt(checksums[t]);
                out.writeInt((int) newOffsets[t]);
                out.writeInt((int) lengths[t]);
            }
            byte[] buf = new byte[8192];
            for (int t = 0; t < numTables; t++) {
                raf.seek(tableOffsets[t]);
                long left = lengths[t];
                while (left > 0) {
                    int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0)
                        throw new IOException("Truncated font table in collection");
                    out.write(buf, 0, n);
                    left -= n;
                }
                for (long pad = ((lengths[t] + 3) & ~3L) - lengths[t]; pad > 0; pad--)
                    out.write(0);
            }
        } finally {
            out.close();
        }
    }

    // ------------------------------------------------------------------ renderers

    /** The glyph renderer text documents are drawn with, for the font of spec at the given scale. */
    public static FontRenderer createRenderer(Component owner, StatusListener2 listener, String logName, FontSpec spec,
            double scale, boolean type1) {
        return new Java2DFontRenderer(fontOf(spec, scale), spec == null || spec.antialias);
    }

    /**
     * The text renderer annotations are drawn with, for the font of spec. Without a usable font
     * the result is null when allowFailure is set, and the default family otherwise.
     */
    public static ji.font.api.TextRenderer loadFontResource(Component owner, String parentId, FontSpec spec,
            boolean allowFailure, StatusListener2 listener) {
        Font font = spec == null ? null : spec.font;
        if (font == null && spec != null && spec.family != null) {
            int size = spec.size > 0 ? spec.size : defaultSize;
            if (allowFailure && (isRemote(spec.family) || isLocal(spec.family)))
                font = loadFontFile(spec.family, style(spec), size, parentId, false);
            else
                font = loadFont(spec.family, style(spec), size, listener, owner, parentId, false);
        }
        if (font == null) {
            if (allowFailure)
                return null;
            font = new Font(defaultFontName, Font.PLAIN, defaultSize);
        }
        return new Java2DFontRenderer(font, spec == null || spec.antialias);
    }

    private static int style(FontSpec spec) {
        return (spec.bold ? Font.BOLD : 0) | (spec.italic ? Font.ITALIC : 0);
    }

    private static Font fontOf(FontSpec spec, double scale) {
        Font font;
        if (spec == null)
            font = new Font(defaultFontName, Font.PLAIN, getFontSize());
        else if (spec.font != null)
            font = spec.font;
        else
            font = loadFont(spec.family, style(spec), spec.size > 0 ? spec.size : getFontSize(), null, null, null, false);
        if (scale > 0 && scale != 1.0)
            font = font.deriveFont((float) (font.getSize2D() * scale));
        return font;
    }

    /**
     * Draws glyphs with Java 2D into byte bitmaps (one byte a pixel, 1 for ink), with 4 pixels of
     * padding to the right of each glyph.
     */
    private static final class Java2DFontRenderer implements FontRenderer, ji.font.api.TextRenderer {

        private static final int PAD = 4;

        private Font font;
        private boolean smoothing;
        private boolean cacheGlyphs = false;
        private boolean enabled = false;
        private final Map<String, GlyphEntry> cache = new HashMap<String, GlyphEntry>();
        private final FontMetrics metrics;

        Java2DFontRenderer(Font font, boolean smoothing) {
            this.font = font;
            this.smoothing = smoothing;
            metrics = metricsOf(font);
        }

        private Font styled(boolean bold, boolean italic) {
            int style = font.getStyle() | (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
            return style == font.getStyle() ? font : font.deriveFont(style);
        }

        private int width(Font f, String text) {
            return (f == font ? metrics : metricsOf(f)).stringWidth(text) + PAD;
        }

        private GlyphEntry draw(String text, Font f, boolean antialias) {
            String key = text + "|" + f.getStyle() + "|" + antialias;
            if (cacheGlyphs) {
                GlyphEntry cached = cache.get(key);
                if (cached != null)
                    return cached;
            }
            int w = Math.max(1, width(f, text));
            int h = Math.max(1, getHeight());
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = img.createGraphics();
            try {
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, w, h);
                g.setColor(Color.WHITE);
                g.setFont(f);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialias
                        ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                g.drawString(text, 0, metrics.getAscent());
            } finally {
                g.dispose();
            }
            byte[] data = new byte[w * h];
            byte[] pixels = ((java.awt.image.DataBufferByte) img.getRaster().getDataBuffer()).getData();
            for (int i = 0; i < data.length; i++)
                data[i] = (byte) ((pixels[i] & 0xFF) > 127 ? 1 : 0);
            GlyphEntry entry = new GlyphEntry();
            entry.name = text;
            entry.key = key;
            entry.data = data;
            entry.width = w;
            entry.height = h;
            entry.loaded = true;
            if (cacheGlyphs)
                cache.put(key, entry);
            return entry;
        }

        // FontRenderer

        @Override
        public int getHeight() {
            return metrics.getAscent() + metrics.getDescent();
        }

        @Override
        public int getCharWidth() {
            return metrics.charWidth('M');
        }

        @Override
        public int getStringWidth(Component comp, String text, boolean multibyte, StatusListener2 listener) {
            return width(font, text);
        }

        @Override
        public GlyphEntry getGlyph(Component comp, String glyph, boolean bold, boolean italic, StatusListener2 listener) {
            GlyphEntry entry = new GlyphEntry();
            entry.name = glyph;
            entry.width = width(styled(bold, italic), glyph);
            entry.height = getHeight();
            return entry;
        }

        @Override
        public GlyphEntry renderGlyph(Component comp, String glyph, boolean antialias, boolean bold, boolean italic,
                boolean underline, StatusListener2 listener) {
            return draw(glyph, styled(bold, italic), antialias && smoothing);
        }

        @Override
        public void setSmoothing(boolean smoothing) {
            this.smoothing = smoothing;
        }

        @Override
        public void setCacheGlyphs(boolean cache) {
            this.cacheGlyphs = cache;
            if (!cache)
                this.cache.clear();
        }

        // ji.font.api.TextRenderer

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public Font getFont() {
            return font;
        }

        @Override
        public int getFontStyle() {
            return font.getStyle();
        }

        @Override
        public boolean isUnderlined() {
            return false;
        }

        /** Height of a glyph bitmap row block: the line height. */
        @Override
        public int getSpacing() {
            return getHeight();
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public int getLineHeight() {
            return metrics.getHeight();
        }

        @Override
        public int measureWidth(AnnotationContext context, String text, boolean fitText, StatusListener2 listener) {
            return width(font, text);
        }

        @Override
        public int measureHeight(AnnotationContext context, String text, boolean fitText, boolean skipInvisible,
                StatusListener2 listener) {
            return getHeight();
        }

        @Override
        public GlyphEntry layoutText(AnnotationContext context, String text, boolean fitText, boolean bold,
                boolean italic, boolean measureOnly, StatusListener2 listener) {
            return draw(text, styled(bold, italic), smoothing);
        }

        @Override
        public void reset() {
            cache.clear();
        }

        @Override
        public boolean isReady() {
            return true;
        }

        /** Highlight colour and range; the glyph bitmaps carry ink only, so they do not change. */
        @Override
        public void setColor(int rgb, int start, int end) {
        }
    }
}
