package ji.res;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.util.ThreadUtil;
import app.util.UrlReader;
import ji.v1event.StatusListener2;
import valritor.io.CacheManager;
import valritor.util.FileInfo;
import valritor.logging.jiLogManager;

/**
 * Icon images of the viewer. Icons are tiles of an icon sheet, one sheet per zoom level and
 * colour; the sheet is not part of this build, so a sheet is a blank (transparent) image with
 * room for the requested tile. While a viewer is creating icons it counts as tracked, so its
 * StatusTimers report. Named images (custom toolbar buttons) are loaded from the viewer's code base.
 * Downloaded resources (font packs and their index) are kept in the "resources" folder of the
 * viewer cache (valritor.io.CacheManager), downloads in its "download" sub-folder.
 */
public class ImageOps {

    /** Sheets made so far, by zoom level and colour. */
    private static final Map<String, BufferedImage> sheets = new HashMap<String, BufferedImage>();

    /** Number of icons each viewer is creating right now. */
    private static final Map<String, Integer> tracked = new HashMap<String, Integer>();

    private static String sheetKey(int zoomLevel, Color color) {
        return zoomLevel + "/" + (color == null ? "" : Integer.toHexString(color.getRGB()));
    }

    /** The sheet already made for this zoom level and colour, or null. */
    public static BufferedImage getCachedImage(int zoomLevel, Color color, Component component, String parentId) {
        synchronized (sheets) {
            return sheets.get(sheetKey(zoomLevel, color));
        }
    }

    /**
     * The tile in column originX and row originY of a sheet of width x height tiles; a copy when
     * copy is set. A tile outside the sheet gives a blank tile.
     */
    public static BufferedImage cropImage(BufferedImage sheet, int originX, int originY, int width, int height, boolean copy) {
        int x = originX * width;
        int y = originY * height;
        if (sheet == null || x < 0 || y < 0 || x + width > sheet.getWidth() || y + height > sheet.getHeight()) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        BufferedImage tile = sheet.getSubimage(x, y, width, height);
        if (!copy) {
            return tile;
        }
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        result.getGraphics().drawImage(tile, 0, 0, null);
        return result;
    }

    /**
     * Makes (or reuses) the sheet for this zoom level and colour, large enough for the tile at
     * originX/originY, and returns that tile.
     */
    public static BufferedImage createImage(int zoomLevel, int originX, int originY, int width, int height, Component component,
            StatusListener2 sizeListener, Color color, String parentId) {
        setTracked(parentId, 1);
        try {
            String key = sheetKey(zoomLevel, color);
            BufferedImage sheet;
            synchronized (sheets) {
                sheet = sheets.get(key);
                int w = Math.max(sheet == null ? 0 : sheet.getWidth(), (originX + 1) * width);
                int h = Math.max(sheet == null ? 0 : sheet.getHeight(), (originY + 1) * height);
                if (sheet == null || w > sheet.getWidth() || h > sheet.getHeight()) {
                    sheet = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    sheets.put(key, sheet);
                }
            }
            return cropImage(sheet, originX, originY, width, height, true);
        } finally {
            setTracked(parentId, -1);
        }
    }

    /**
     * Loads the named image, relative to the viewer's code base (a file path when the viewer has
     * none), and waits until it is loaded; null when it cannot be loaded. The two middle
     * arguments are not used.
     */
    public static Image loadImage(Component component, String name, Object o1, Object o2, String logName) throws Exception {
        URL base = ThreadUtil.getCodeBase(logName);
        URL url = base != null ? new URL(base, name) : new File(name).toURI().toURL();
        Image image = Toolkit.getDefaultToolkit().createImage(url);
        MediaTracker tracker = new MediaTracker(component != null ? component : new Canvas());
        tracker.addImage(image, 0);
        tracker.waitForID(0);
        if (tracker.isErrorID(0)) {
            return null;
        }
        return image;
    }

    /** Viewers that downloaded a resource since their last isOverwriteEnabled. */
    private static final Set<String> downloaded = new HashSet<String>();

    /** The folder of the downloaded resources (in the cache root). */
    public static String getResourceDirectory(String id) {
        File dir = new File(CacheManager.getCacheDirectory(), "resources");
        dir.mkdirs();
        return dir.getPath();
    }

    /** The folder the resources are downloaded to. */
    public static String getDownloadDirectory(String id) {
        File dir = new File(getResourceDirectory(id), "download");
        dir.mkdirs();
        return dir.getPath();
    }

    /** The folder where supplied resources (fonts) are looked for: the resource folder. */
    public static String getBasePath(String id) {
        return getResourceDirectory(id);
    }

    /** The path of the downloaded resource, or null when it has not been downloaded. */
    public static String findCachedFile(String name, Object unused, String id) {
        File f = new File(getDownloadDirectory(id), name);
        return f.isFile() ? f.getPath() : null;
    }

    /** Downloads url into the download folder as name; the path, or null when it fails. */
    public static String downloadFile(URL url, String name, Component window, String id, StatusListener2 status, boolean quiet) {
        try {
            String path = new File(getDownloadDirectory(id), name).getPath();
            return save(url, path, status, id) ? path : null;
        } catch (Exception e) {
            jiLogManager.handleException(id, e);
            return null;
        }
    }

    /** Downloads localName, relative to baseUrl, to fullName. The type is not used. */
    public static void downloadResource(int type, String localName, String baseUrl, StatusListener2 status, Component window, String id,
            String fullName, Object o1, Object o2, boolean standAlone) throws Exception {
        if (!save(new URL(new URL(baseUrl), localName), fullName, status, id)) {
            throw new IOException("Could not download " + localName + " from " + baseUrl);
        }
    }

    private static boolean save(URL url, String path, StatusListener2 status, String id) throws Exception {
        byte[] data = UrlReader.readUrlBytes(url, status, id, false);
        if (data == null) {
            return false;
        }
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        synchronized (downloaded) {
            downloaded.add(id);
        }
        return true;
    }

    /**
     * True when the viewer downloaded a resource since the last call, so files unpacked from an
     * older copy are to be replaced.
     */
    public static boolean isOverwriteEnabled(String id) {
        synchronized (downloaded) {
            return downloaded.remove(id);
        }
    }

    /** The path of a file in the category folder of the owner's cache. */
    public static String getCacheFileName(String name, String category, String owner) {
        File dir = new File(CacheManager.forKey(owner).getCachePath(), category);
        dir.mkdirs();
        return new File(dir, name).getPath();
    }

    /**
     * Reads the named resource, relative to the document base (a URL), and notes its name and
     * the time of reading in info; null when it cannot be read. The two numbers and the two
     * nulls callers pass are not used.
     */
    public static byte[] readResource(int type, String name, String documentBase, int mode, Object o1, Object o2, String logName,
            FileInfo info) {
        try {
            URL url = documentBase != null ? new URL(new URL(documentBase), name) : new URL(name);
            byte[] data = UrlReader.readUrlBytes(url, null, logName, false);
            if (data != null && info != null) {
                info.name = url.toString();
                info.timestamp = System.currentTimeMillis();
            }
            return data;
        } catch (Exception e) {
            jiLogManager.handleException(logName, e);
            return null;
        }
    }

    /** The resource URLs the page names in its customResource parameter. */
    private static String[] customResources = new String[0];

    /** Keeps the resource URLs the page names in its customResource parameter. */
    public static void setCustomResources(String[] names) {
        customResources = names == null ? new String[0] : names.clone();
    }

    /** The path of the copy of url cached under cacheKey, or null when there is none. */
    public static String findCached(String url, String cacheKey, String id) {
        return findCachedFile(cacheKey, url, id);
    }

    /**
     * Downloads url and keeps a copy in the download folder under cacheKey (so findCached finds
     * it), noting the name and the time of reading in info; null when it cannot be read. The
     * type and the flags callers pass are not used.
     */
    public static byte[] fetchBytes(int type, String url, String cacheKey, StatusListener2 status, Component window, String id,
            boolean quiet, FileInfo info, boolean keep) {
        try {
            URL u = new URL(url);
            byte[] data = UrlReader.readUrlBytes(u, status, id, false);
            if (data == null) {
                return null;
            }
            if (info != null) {
                info.name = u.toString();
                info.timestamp = System.currentTimeMillis();
            }
            if (cacheKey != null) {
                OutputStream out = new FileOutputStream(new File(getDownloadDirectory(id), cacheKey));
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            return data;
        } catch (Exception e) {
            jiLogManager.handleException(id, e);
            return null;
        }
    }

    /**
     * The path of the resource file of this name and type in the resource folder, or null when
     * it is not there. A name such as a mime type becomes a file name with '_' for '/'. The
     * document, mode and flag callers pass are not used.
     */
    public static String resolvePath(Component document, String logName, String name, String type, int mode, boolean flag) {
        if (name == null) {
            return null;
        }
        String fileName = name.replace('/', '_') + (type == null || type.length() == 0 ? "" : "." + type);
        File f = new File(getResourceDirectory(logName), fileName);
        return f.isFile() ? f.getPath() : null;
    }

    /** Decodes image file bytes (GIF, JPEG, PNG) into an image, loaded asynchronously; the colour is not used. */
    public static Image decodeImage(Component document, Color background, String logName, byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        return Toolkit.getDefaultToolkit().createImage(data);
    }

    /** Drops the sheets made so far (for example after the icon style changed). */
    public static void clearCache() {
        synchronized (sheets) {
            sheets.clear();
        }
    }

    private static void setTracked(String parentId, int delta) {
        if (parentId == null) {
            return;
        }
        synchronized (tracked) {
            Integer n = tracked.get(parentId);
            int count = (n == null ? 0 : n.intValue()) + delta;
            if (count > 0) {
                tracked.put(parentId, Integer.valueOf(count));
            } else {
                tracked.remove(parentId);
            }
        }
    }

    /** True while the viewer is creating icons. */
    public static boolean isTracked(String parentId) {
        synchronized (tracked) {
            return tracked.containsKey(parentId);
        }
    }
}
