package app.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.document.ViewerSettings;
import valritor.io.CacheManager;
import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

/**
 * Static utilities of the viewer. The general text, number and colour helpers it inherits from
 * CommonUtil and TextUtil; the members here are the viewer-wide ones its callers need beside them:
 * viewer state flags kept per viewer name, parsing shortcuts, colour conversions and the global
 * mouse and key listener registry.
 */
public final class ViewerUtil extends CommonUtil
{
  /** Whether the trace icon may be shown in the status bar. */
  public static boolean showTrace = false;

  /** True once a viewer has started as an applet; until then the code runs in server mode. */
  private static boolean appletMode = false;

  /** False while the user cannot be asked anything (an unattended save or burn is running). */
  private static volatile boolean interactive = true;

  /** False while a modal dialog has taken the keyboard from the viewer's key handlers. */
  private static volatile boolean keyFlag = true;

  /** Viewer names whose shutdown has begun (the "load flag one" state). */
  private static final Map<String, Boolean> loadFlags = new HashMap<>();

  /** Viewer names whose dialogs are blocked while they shut down (the "load flag zero" state). */
  private static final Map<String, Boolean> dialogBlocks = new HashMap<>();

  /** The key handler (tab traversal and key forwarding) of each viewer name. */
  private static final Map<String, ji.v1event.KeyTraversal> keyHandlers = new HashMap<>();

  /** Components that get the viewer's mouse handlers. */
  private static final List<Component> mouseHandled = new CopyOnWriteArrayList<>();

  /** Listeners told of every mouse event of the viewer's components. */
  private static final List<MouseListener> globalMouseListeners = new CopyOnWriteArrayList<>();
  private static final List<MouseMotionListener> globalMotionListeners = new CopyOnWriteArrayList<>();

  private ViewerUtil()
  {
  }

  public static final int parseIntValue(String value)
  {
    return parseIntSafe(value);
  }

  public static final boolean toBoolean(String value, boolean defValue)
  {
    return parseBooleanOr(value, defValue);
  }

  public static final boolean isTrueValue(String value)
  {
    return parseBoolean(value);
  }

  public static final int toInt(String value, int defValue)
  {
    return parseIntOrDefault(value, defValue);
  }

  public static final int parseInt(String value, int defValue)
  {
    return parseIntOrDefault(value, defValue);
  }

  public static final String toUpperCase(String value)
  {
    return toUpperAscii(value);
  }

  public static final boolean isEmptyText(String value)
  {
    return isEmpty(value);
  }

  public static final String normalizeText(String value)
  {
    return trimText(value);
  }

  /**
   * The lower-case, trimmed form of a parameter or key, so that spellings that differ only in
   * case or surrounding blanks match.
   */
  public static final String normalizeParam(String value)
  {
    return (value == null) ? null : toLowerCase2(value.trim());
  }

  public static final String normalize(String value)
  {
    return normalizeParam(value);
  }

  /** A label with its mnemonic marker '&' removed. */
  public static final String normalizeLabel(String label)
  {
    return (label == null) ? null : valritor.util.StringUtil.replace(label, "&", "");
  }

  /** A hot-key text with blanks removed and lower-cased; null gives "". */
  public static final String clean(String value)
  {
    if (value == null) {
      return "";
    }
    return toLowerCase2(stripSpaces(value));
  }

  public static final String replace(String text, String from, String to)
  {
    return valritor.util.StringUtil.replace(text, from, to);
  }

  public static final String replaceValue(String text, String from, String to)
  {
    return replaceAll(text, from, to);
  }

  /** The text with its first character upper-cased. */
  public static final String capitalize(String text)
  {
    if (isEmpty(text)) {
      return text;
    }
    return text.substring(0, 1).toUpperCase() + text.substring(1);
  }

  /** The number in decimal, padded with leading zeros to at least width digits. */
  public static final String padNumber(int value, int width)
  {
    return GuiUtils.padLeft(String.valueOf(value), width, '0');
  }

  /**
   * The annotation save mode named by a parameter value: a number as given, else 0.
   */
  public static final int parseAnnotationMode(String value)
  {
    return parseIntOrDefault(trimText(value), 0);
  }

  /** The index of the default locale's language in the language table, or 0 when it has none. */
  public static final int getDefaultLocaleIndex()
  {
    String lang = Locale.getDefault().getLanguage();
    // Entries are "{ name, code, ... }" one after another; the code is the second field.
    String[] entries = valritor.res.LanguageTable.LANGUAGES.split("\\}");
    for (int i = 0; i < entries.length; i++) {
      String[] fields = entries[i].replace("{", "").split(",");
      if (fields.length > 1 && fields[1].replace("\"", "").trim().equals(lang)) {
        return i;
      }
    }
    return 0;
  }

  public static final Locale toLocale(String code)
  {
    Locale locale = parseLocale(code);
    return (locale != null) ? locale : Locale.getDefault();
  }

  public static final boolean isServerMode()
  {
    return !appletMode;
  }

  public static final void setAppletMode(boolean value)
  {
    appletMode = value;
  }

  /** Whether the viewer runs embedded as an applet in a host page (not in server mode). */
  public static final boolean isEmbedded()
  {
    return appletMode;
  }

  /** Whether printing is allowed for the viewer, as its settings say. */
  public static final boolean isPrintAllowed(String name)
  {
    return ViewerSettings.isBooleanSet(name, ViewerSettings.printDocumentAllowed);
  }

  public static final boolean isLoadFlagOne(String name)
  {
    synchronized (loadFlags) {
      return Boolean.TRUE.equals(loadFlags.get(name));
    }
  }

  public static final void setLoadFlagOne(String name, boolean value)
  {
    synchronized (loadFlags) {
      loadFlags.put(name, Boolean.valueOf(value));
    }
  }

  /**
   * Whether the viewer reaches its files: in server mode (no applet: the local disk), or as an
   * applet with a code base to fetch from.
   */
  public static final boolean isRemote(String name)
  {
    return isServerMode() || ThreadUtil.codebaseOf(name) != null;
  }

  /**
   * Switches the viewers' key handlers on (true) or off (false), as modal dialogs do while they
   * have the keyboard.
   */
  public static final void setKeyFlag(boolean value)
  {
    synchronized (keyHandlers) {
      keyFlag = value;
      for (ji.v1event.KeyTraversal handler : keyHandlers.values()) {
        handler.setEnabled(value);
      }
    }
  }

  /** Lets the viewer's key handler hear the component's keys. */
  public static final void startKeyHandler(String name, Component component)
  {
    ji.v1event.KeyTraversal handler;
    synchronized (keyHandlers) {
      handler = keyHandlers.get(name);
      if (handler == null) {
        handler = new ji.v1event.KeyTraversal(name);
        handler.setEnabled(keyFlag);
        keyHandlers.put(name, handler);
      }
    }
    component.removeKeyListener(handler);
    component.addKeyListener(handler);
  }

  public static final void stopKeyHandler(String name, Component component)
  {
    ji.v1event.KeyTraversal handler;
    synchronized (keyHandlers) {
      handler = keyHandlers.get(name);
    }
    if (handler != null) {
      component.removeKeyListener(handler);
      handler.removeComponent(component);
    }
  }

  /** Lets the global mouse listeners follow the component's mouse events. */
  public static final void addMouseHandlers(Component component)
  {
    if (!mouseHandled.contains(component)) {
      mouseHandled.add(component);
      for (MouseListener l : globalMouseListeners) {
        component.addMouseListener(l);
      }
      for (MouseMotionListener l : globalMotionListeners) {
        component.addMouseMotionListener(l);
      }
    }
  }

  public static final void removeMouseHandlers(Component component)
  {
    if (mouseHandled.remove(component)) {
      for (MouseListener l : globalMouseListeners) {
        component.removeMouseListener(l);
      }
      for (MouseMotionListener l : globalMotionListeners) {
        component.removeMouseMotionListener(l);
      }
    }
  }

  public static final void addMouseListenerGlobal(MouseListener listener)
  {
    globalMouseListeners.add(listener);
    for (Component c : mouseHandled) {
      c.addMouseListener(listener);
    }
  }

  public static final void removeMouseListenerGlobal(MouseListener listener)
  {
    globalMouseListeners.remove(listener);
    for (Component c : mouseHandled) {
      c.removeMouseListener(listener);
    }
  }

  public static final void addMotionListenerGlobal(MouseMotionListener listener)
  {
    globalMotionListeners.add(listener);
    for (Component c : mouseHandled) {
      c.addMouseMotionListener(listener);
    }
  }

  public static final void removeMotionListenerGlobal(MouseMotionListener listener)
  {
    globalMotionListeners.remove(listener);
    for (Component c : mouseHandled) {
      c.removeMouseMotionListener(listener);
    }
  }

  /** Removes every child of the container, and theirs in turn. */
  public static final void removeAllComponents(Container container, String name)
  {
    Component[] children = container.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (children[i] instanceof Container) {
        removeAllComponents((Container) children[i], name);
      }
    }
    container.removeAll();
  }

  /** The colour as 0xAARRGGBB. */
  public static final int packColor(Color color)
  {
    return color.getRGB();
  }

  /** The colour as "r,g,b" (the form stringToColor reads). */
  public static final String colorToString(Color color)
  {
    if (color == null) {
      return null;
    }
    return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
  }

  /** The colour written as colorToString writes it (or any form parseColor reads); null if none. */
  public static final Color stringToColor(String text)
  {
    return parseColor(text, null);
  }

  /** The colour with each channel rounded to the nearest of the web-safe steps (multiples of 51). */
  public static final Color simplifyColor(Color color)
  {
    return new Color(((color.getRed() + 25) / 51) * 51, ((color.getGreen() + 25) / 51) * 51,
        ((color.getBlue() + 25) / 51) * 51);
  }

  /** Sets the header that tells the server which code base the client runs from. */
  public static final void setClientCodebaseHeader(URLConnection connection, String name)
  {
    java.net.URL base = ThreadUtil.codebaseOf(name);
    if (base != null && connection instanceof java.net.HttpURLConnection) {
      connection.setRequestProperty("X-Client-Codebase", base.toExternalForm());
    }
  }

  /** The name of this machine, or "localhost" when it cannot be found. */
  public static final String getNodeName(String name)
  {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      jiLogManager.handleException(name, e);
      return "localhost";
    }
  }

  /** The cache folder of the document. */
  public static final String getCachePath(String docName)
  {
    return CacheManager.forDocument(docName).getCachePath();
  }

  /** Deletes what the directory holds, and with removeSubs its sub-directories too. */
  public static final void deleteDirectoryOptional(String path, String name, boolean removeSubs)
  {
    File[] files = new File(path).listFiles();
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        if (removeSubs) {
          deleteDirectoryOptional(files[i].getPath(), name, true);
          files[i].delete();
        }
      } else if (!files[i].delete()) {
        jiLogManager.logText(name, "Unable to delete " + files[i]);
      }
    }
  }

  /** Whether file copies go through the cache's data sinks. */
  public static final boolean useCacheStreams()
  {
    return CacheManager.isEnabled();
  }

  /** An instance of the named class, made with its public no-argument constructor. */
  public static final Object newInstance(String className)
  {
    try {
      return Class.forName(className).getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      jiLogManager.handleException(null, e);
      return null;
    }
  }

  /**
   * The HTML parameters the viewer of that name has loaded, as the trace dialog shows them: one
   * "name = value" a line, by name; "" for none.
   */
  public static final String getHtmlParams(String name)
  {
    Object owner = findAppletForId(name);
    StringBuilder text = new StringBuilder();
    if (owner instanceof viewer.applet.ViewONE_AppletImpl) {
      for (Map.Entry<String, String> e : new java.util.TreeMap<String, String>(
          ((viewer.applet.ViewONE_AppletImpl) owner).htmlParamsList).entrySet()) {
        text.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
      }
    }
    return text.toString();
  }

  /** The text trimmed and without control characters; null stays null. */
  public static final String cleanText(String text)
  {
    return cleanText(text, true);
  }

  /** The path for display; a path of an in-memory document shows as its file name only. */
  public static final String maskMemoryPath(String path)
  {
    if (path == null) {
      return null;
    }
    if (path.startsWith("memory:")) {
      int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
      return path.substring(Math.max(slash + 1, 7));
    }
    return path;
  }

  /** The non-empty lines of a text file. */
  public static final String[] readTextLines(String path, boolean allowCancel, Component parent,
      String title, String description, boolean allowEdit, boolean requireSelection) throws IOException
  {
    InputStream in = new FileInputStream(path);
    try {
      return readLines(in);
    } finally {
      in.close();
    }
  }

  /** The non-empty lines of a text held in bytes. */
  public static final String[] parseTextLines(byte[] bytes, boolean allowCancel, Component parent,
      String title, String label, String description, boolean allowEdit) throws IOException
  {
    return readLines(new ByteArrayInputStream(bytes));
  }

  private static String[] readLines(InputStream in) throws IOException
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    List<String> lines = new ArrayList<>();
    String line;
    while ((line = reader.readLine()) != null) {
      if (!isEmpty(line.trim())) {
        lines.add(line.trim());
      }
    }
    return lines.toArray(new String[lines.size()]);
  }

  /** The status bar icon of the given kind, or null when there is none. */
  public static final Image getIconImage(int kind, Component owner, Object source, String name)
  {
    java.net.URL url = ViewerUtil.class.getResource("/ji/res/icon" + kind + ".gif");
    return (url == null) ? null : Toolkit.getDefaultToolkit().getImage(url);
  }

  /** The URL-decoded text ('+' as a space, %XX as a byte). */
  public static final String getUrlFromPath(String text)
  {
    return UrlCodec.urlDecode(text);
  }

  /** A 64-bit hash of the text (FNV-1a over its characters), used to name cache files. */
  public static final long hashString(String text)
  {
    long hash = 0xcbf29ce484222325L;
    for (int i = 0; i < text.length(); i++) {
      hash ^= text.charAt(i);
      hash *= 0x100000001b3L;
    }
    return hash;
  }

  /** A message text made ready for a dialog: its escaped newlines become real ones. */
  public static final String toDisplayMessage(String text)
  {
    return replaceEscapedNewlines(text);
  }

  /** The document panel registered for the viewer name, or null. */
  public static final app.document.Document2 findDocument(String name)
  {
    return (app.document.Document2) ThreadUtil.findComponent(name, app.document.Document2.class);
  }

  /** Marks the viewer's dialogs as blocked (true) or allowed (false) while it shuts down. */
  public static final void setLoadFlagZero(String name, boolean value)
  {
    synchronized (dialogBlocks) {
      dialogBlocks.put(name, Boolean.valueOf(value));
    }
  }

  /** Writes a PNG of width x height pixels, all of the one colour. */
  public static final void writeColorPng(int width, int height, Color color, java.io.OutputStream out)
      throws IOException
  {
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
        java.awt.image.BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        image.setRGB(x, y, color.getRGB());
      }
    }
    javax.imageio.ImageIO.write(image, "png", out);
  }

  /**
   * The red, green, blue and alpha masks of a direct colour model, for a packed raster; the
   * masks of the default ARGB model for any other model.
   */
  public static final int[] getColorMasks(String name, java.awt.image.ColorModel model)
  {
    if (model instanceof java.awt.image.DirectColorModel) {
      java.awt.image.DirectColorModel dcm = (java.awt.image.DirectColorModel) model;
      if (dcm.hasAlpha()) {
        return new int[] { dcm.getRedMask(), dcm.getGreenMask(), dcm.getBlueMask(), dcm.getAlphaMask() };
      }
      return new int[] { dcm.getRedMask(), dcm.getGreenMask(), dcm.getBlueMask() };
    }
    jiLogManager.logText(name, "Not a direct colour model: " + model);
    return new int[] { 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000 };
  }

  /**
   * The location resolved against the base: a URL when it is one (absolute, or relative to the
   * base), else the location text itself, which the caller may treat as a file path or report as
   * unusable; a location naming an existing local folder stays that path; null for no location.
   */
  public static final Object resolveUrl(java.net.URL base, String location, String name)
  {
    if (location == null || new File(location).isDirectory()) {
      return location;
    }
    try {
      return new java.net.URL(location);
    } catch (java.net.MalformedURLException e) {
      // not absolute: tried against the base below
    }
    if (base != null) {
      try {
        return new java.net.URL(base, location);
      } catch (java.net.MalformedURLException e) {
        jiLogManager.logText(name, "Unable to resolve " + location + " against " + base);
      }
    }
    return location;
  }

  /**
   * As resolveUrl, except that a location naming an existing local file stays that path.
   */
  public static final Object resolveLocation(java.net.URL base, String location, String name)
  {
    if (location != null && new File(location).isFile()) {
      return location;
    }
    return resolveUrl(base, location, name);
  }

  /**
   * Undoes the escaping of a saved annotation text: "\\" gives a backslash, "\n" a newline and
   * "\r" a carriage return; any other escaped character stands for itself. Null stays null.
   */
  public static final String unescapeText(String text)
  {
    if (text == null || text.indexOf('\\') < 0) {
      return text;
    }
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\\' && i + 1 < text.length()) {
        char next = text.charAt(++i);
        out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  /** Whether the text is null or empty. */
  public static final boolean isBlank(String text)
  {
    return StringUtil.isBlank(text);
  }

  public static final boolean isNullOrEmpty(String text)
  {
    return isEmpty(text);
  }

  /** The text trimmed; null stays null. */
  public static final String trim(String text)
  {
    return trimText(text);
  }

  public static final double toDouble(String value, double defValue)
  {
    return parseNumber(value, defValue);
  }

  public static final long toLong(String value, long defValue)
  {
    return parseLongOrDefault(value, defValue);
  }

  /** The text broken into lines of at most the given length. */
  public static final String wrapText(String text, int length)
  {
    return wrapLines(text, length);
  }

  /** The text with each occurrence of from replaced by to, matching case. */
  public static final String replaceString(String text, String from, String to)
  {
    return valritor.util.StringUtil.replace(text, from, to);
  }

  /** The colour reduced to the limited palette (the web-safe steps of simplifyColor). */
  public static final Color limitColor(Color color)
  {
    return (color == null) ? null : simplifyColor(color);
  }

  /** The angle brought into 0..359 degrees. */
  public static final int normalizeAngle(int angle)
  {
    return ((angle % 360) + 360) % 360;
  }

  /** Whether two numbers are the same value (as Double.compare sees them). */
  public static final boolean sameDouble(double a, double b)
  {
    return Double.compare(a, b) == 0;
  }

  /** Whether the viewer instance has been shut down. */
  public static final boolean isTerminated(String name)
  {
    return isLoadFlagOne(name);
  }

  /** The text with its spaces written as %20, for use in a URL. */
  public static final String encodeSpaces(String text)
  {
    return (text == null) ? null : valritor.util.StringUtil.replace(text, " ", "%20");
  }

  public static final String encodeSpaces(String text, String name)
  {
    return encodeSpaces(text);
  }

  /** Case mode of convertCase: the lower-case form, independent of the default locale. */
  private static final int CASE_LOWER = 4;

  /**
   * The text in the given case mode: 4 gives its lower-case form (the mode the callers use);
   * other modes leave it as it is. Null stays null.
   */
  public static final String convertCase(String text, int mode, String name)
  {
    if (text == null || mode != CASE_LOWER) {
      return text;
    }
    return toLowerCase2(text);
  }

  public static final String toLowerForFlags(String text, int mode, String name)
  {
    return convertCase(text, mode, name);
  }

  public static final void setInteractive(boolean value)
  {
    interactive = value;
  }

  /** Whether the user may be asked (dialogs may be shown for errors). */
  public static final boolean isInteractive()
  {
    return interactive;
  }

  /** The locale of the viewer's user interface language. */
  public static final Locale getLocale(String name)
  {
    return toLocale(ViewerSettings.getString(name, ViewerSettings.language));
  }

  /** The folder the viewer stores its cached files in. */
  public static final String getStoragePath()
  {
    return CacheManager.getCacheRoot();
  }

  // ---------------------------------------------------------------------------------------------
  // Viewer-wide state the applet sets from its parameters and the other parts read.

  /** The ARCHIVE parameter text of the host page (null when the page has none). */
  public static String htmlStart = null;

  /** The CABBASE parameter text of the host page. */
  public static String cabBase = null;

  /** The page shown after a security error of the host (dotNetSecurityErrorURL). */
  public static String homeUrl = null;

  /** The text shown after a security error of the host (dotNetSecurityErrorText). */
  public static String proxyUrl = null;

  /** The file named after a security error of the host (dotNetSecurityErrorFile). */
  public static String cacheFolder = null;

  /** Whether downloaded documents may be cached (the applet's cache parameter). */
  public static boolean cacheEnabled = true;

  /** Whether printed pages get the document title. */
  public static boolean printTitleEnabled = false;

  /** The image byte limit a document gets when no maxImageBytes parameter is given. */
  public static int maxImageBytes = 0;

  /** The colour depth reported before a document is ready. */
  public static int defaultDepth = 24;

  /** The line limit reported before a document is ready. */
  public static int maxLines = 0;

  /** Whether PDF resolution is limited automatically, as reported before a document is ready. */
  public static boolean autoLimitPdfResolution = false;

  /** When the viewer's bounds last changed (milliseconds). */
  public static volatile long lastBoundsChange = 0L;

  /** Set true to end the applet's command loop. */
  public static volatile boolean isLocked = false;

  /** Pages printed since the print job started. */
  public static int pageCounter = 0;

  /** Whether painting may redraw only the damaged part of a page with annotations. */
  public static boolean partialRepaint = false;

  /** Whether an external renderer may return its output in tiles. */
  public static boolean tiledOutputAllowed = false;

  /** Annotation editing: notes are docked beside the page instead of floating. */
  public static boolean dockedNotes = false;

  /** Annotation editing: text is edited in place on the page. */
  public static boolean inPlaceEditing = false;

  /** Annotations follow the page rotation when they are matched. */
  public static boolean rotationSensitive = false;

  /** Annotations may be rotated. */
  public static boolean rotationSupported = true;

  /** The "new" mark of an annotation is cleared once it has been painted. */
  public static boolean clearNewAfterPaint = false;

  /** Text edit mode of the annotation view (1 = edit an existing text). */
  public static final int EDIT_MODE = 1;

  /** Whether a queued selection also scrolls the selection into view. */
  public static boolean defaultSelectMode = false;

  /** Resolution (dpi) filters render at when none is configured (the office filter's 200). */
  public static final int DEFAULT_RESOLUTION = 200;

  /** Memory limit (bytes) of a rendered office page when none is configured: 64 MiB. */
  public static final int defaultResolution = 64 * 1024 * 1024;

  /** Resolution (dpi) an office document is rendered at when all pages are fetched. */
  public static int maxChars = DEFAULT_RESOLUTION;

  /** Whether office pages are smoothed when no preference is stored. */
  public static boolean defaultEnabled = true;

  /** Preference names of the renderer and office filters. */
  public static final String RENDER_AT_LIMIT = "renderAtLimit";
  public static final String IMAGE_SIZE_LIMIT = "imageSizeLimit";
  public static final String scaleLargePagesFlag = "scaleLargePages";

  /** Timings of the current page change. */
  public static final class Stats
  {
    public long startMillis;
    public long idleMillis;
    public long lastMillis;
    public int counter;
  }

  public static final Stats stats = new Stats();

  /** The applet (or other owner object) of each viewer name. */
  private static final Map<String, Object> owners = new HashMap<>();

  /** The document of each viewer name. */
  private static final Map<String, Object> documents = new HashMap<>();

  /** Per-viewer default text encodings. */
  private static final Map<String, String> encodings = new HashMap<>();

  /** Cached message bytes per library name. */
  private static final Map<String, byte[]> cachedBytes = new HashMap<>();

  /** Alternate document URLs per viewer name. */
  private static final Map<String, String[]> alternateUrls = new HashMap<>();

  /** Passwords accepted for each viewer name. */
  private static final Map<String, List<String>> passwords = new HashMap<>();

  private static String installationPath = null;
  private static boolean customClassLoader = false;
  private static boolean commandQueueDisabled = false;
  private static String lastRequestPath = null;
  private static String lastError = null;
  private static int displayMode = 0;
  private static int angleUnits = 0;
  private static int timeoutValue = 0;
  private static int printCopies = 1;
  private static String underlineColor = null;
  private static volatile boolean aborted = false;
  private static volatile boolean downloadAborted = false;
  private static volatile boolean errorsSuppressed = true;
  private static volatile boolean clipboardReady = false;
  private static ji.secure.SecurityEntry[] defaultPermissions = null;
  private static final app.annotate.KeyMapping annotationKeys = new app.annotate.KeyMapping();

  /** Registers the owner object (the applet) of a viewer name; null removes it. */
  public static final void registerObject(Object owner, String name)
  {
    synchronized (owners) {
      if (owner == null) {
        owners.remove(name);
      } else {
        owners.put(name, owner);
      }
    }
  }

  /** The owner object registered for the viewer name, or null. */
  public static final Object findAppletForId(String name)
  {
    synchronized (owners) {
      return owners.get(name);
    }
  }

  /** The registered applet of the viewer name, or null when none is registered. */
  public static final viewer.applet.AppletProvider findApplet(String name)
  {
    Object owner = findAppletForId(name);
    return (owner instanceof viewer.applet.AppletProvider) ? (viewer.applet.AppletProvider) owner : null;
  }

  /** Starts the viewer's load flags in their cleared state. */
  public static final void registerLoadFlags(String name)
  {
    setLoadFlagOne(name, false);
    setLoadFlagZero(name, false);
  }

  /** Records the folder the viewer is installed in. */
  public static final void setDocumentId(String path)
  {
    installationPath = path;
  }

  /** The folder the viewer is installed in, or null when not set. */
  public static final String getInstallationPath()
  {
    return installationPath;
  }

  /** Records whether the viewer was loaded by a custom class loader. */
  public static final void setTrial(boolean usingCustomClassLoader)
  {
    customClassLoader = usingCustomClassLoader;
  }


  /** Keeps the message bytes cached for a library name. */
  public static final void setCachedBytes(byte[] bytes, String library)
  {
    synchronized (cachedBytes) {
      cachedBytes.put(library, bytes);
    }
  }


  /** Resets the process-wide state at applet start. */
  public static final void initialize()
  {
    isLocked = false;
    aborted = false;
    downloadAborted = false;
    interactive = true;
    keyFlag = true;
  }

  public static final void setCommandQueueDisabled(boolean value)
  {
    commandQueueDisabled = value;
  }

  /** Whether commands are run at once instead of through the applet's command queue. */
  public static final boolean isCommandQueueDisabled()
  {
    return commandQueueDisabled;
  }

  /** Records the default text encoding of the viewer (the platform's default). */
  public static final void initEncoding(String name)
  {
    synchronized (encodings) {
      encodings.put(name, java.nio.charset.Charset.defaultCharset().name());
    }
  }

  /** The default text encoding of the viewer. */
  public static final String getDefaultEncoding(String name)
  {
    synchronized (encodings) {
      String encoding = encodings.get(name);
      return (encoding != null) ? encoding : java.nio.charset.Charset.defaultCharset().name();
    }
  }

  /** Resets the page and timing counters. */
  public static final void flushCount()
  {
    pageCounter = 0;
    stats.startMillis = 0;
    stats.idleMillis = 0;
    stats.lastMillis = 0;
    stats.counter = 0;
  }

  /** Drops everything kept for the viewer name. */
  public static final void releaseResources(String name)
  {
    synchronized (owners) {
      owners.remove(name);
    }
    synchronized (documents) {
      documents.remove(name);
    }
    synchronized (encodings) {
      encodings.remove(name);
    }
    synchronized (alternateUrls) {
      alternateUrls.remove(name);
    }
    synchronized (passwords) {
      passwords.remove(name);
    }
    synchronized (keyHandlers) {
      keyHandlers.remove(name);
    }
  }

  public static final void setLastRequestPath(String path)
  {
    lastRequestPath = path;
  }

  /** The path of the last settings request, or null when none was recorded. */
  public static final String getLastRequestPath()
  {
    return lastRequestPath;
  }

  public static final void setLastError(String error)
  {
    lastError = error;
  }

  /** The last recorded error text, or null. */
  public static final String getLastError()
  {
    return lastError;
  }

  /** Records the ARCHIVE and CABBASE parameters of the host page. */
  public static final void setArchiveInfo(String archive, String cab)
  {
    htmlStart = archive;
    cabBase = cab;
  }

  /**
   * Parses a per-page parameter file: name=value lines (a BOM is skipped when processBOM is set;
   * blank lines and lines starting with '#' are skipped).
   */
  public static final WritablePropertyMap parseParameters(byte[] data, String name, boolean processBOM)
  {
    WritablePropertyMap params = new WritablePropertyMap();
    if (data == null) {
      return params;
    }
    int start = 0;
    if (processBOM && data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb
        && (data[2] & 0xff) == 0xbf) {
      start = 3;
    }
    String text = new String(data, start, data.length - start,
        (start == 3) ? java.nio.charset.StandardCharsets.UTF_8 : java.nio.charset.Charset.defaultCharset());
    for (String line : text.split("\r\n|\r|\n")) {
      String trimmed = line.trim();
      int eq = trimmed.indexOf('=');
      if (trimmed.isEmpty() || trimmed.startsWith("#") || eq <= 0) {
        continue;
      }
      params.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
    }
    return params;
  }

  /**
   * The values of the numbered parameters name1, name2, ... of the viewer, up to the first one
   * missing; null when name1 is missing.
   */
  public static final String[] splitNames(String name, valritor.logging.jiTraceParameterProvider params)
  {
    List<String> values = new ArrayList<>();
    for (int i = 1; ; i++) {
      String value = params.getParameterWithDefault(name + i, null);
      if (value == null) {
        break;
      }
      values.add(value);
    }
    return values.isEmpty() ? null : values.toArray(new String[0]);
  }

  /** The folder the local store of the named application lives in (below the cache root). */
  public static final String getStoreLocation(String appName)
  {
    String root = CacheManager.getCacheRoot();
    if (root == null) {
      root = System.getProperty("java.io.tmpdir");
    }
    return new File(root, (appName == null) ? "store" : appName).getPath();
  }

  /** Registers the applet as the owner of its viewer name before its image is set up. */
  public static final void prepare(viewer.applet.ViewONE_AppletImpl applet)
  {
    setAppletMode(true);
  }

  public static final void setDisplayMode(int mode)
  {
    displayMode = mode;
  }

  /** The toolbar display mode (rotation parameter; 2 = toolbar not expandable). */

  /** Registers the document of the viewer name. */
  public static final void attachDocument(Object document, String name)
  {
    synchronized (documents) {
      if (document == null) {
        documents.remove(name);
      } else {
        documents.put(name, document);
      }
    }
  }

  /** The document registered for the viewer name, or null. */

  /** Sets the trace switches from the applet's parameters (the log manager's initTrace). */
  public static final void applyTraceParameters(valritor.logging.jiTraceParameterProvider params, Object unused1,
      Object unused2, String name)
  {
    jiLogManager.initTrace(name, params);
  }

  public static final void setAlternateUrls(String[] urls, String name)
  {
    synchronized (alternateUrls) {
      alternateUrls.put(name, urls);
    }
  }

  /** The alternate document URLs of the viewer, or null. */

  /** Angle units of measurements: 0 degrees, 1 degrees/minutes/seconds, 2 radians. */
  public static final void setAngleUnits(int units)
  {
    angleUnits = units;
  }


  public static final void setTimeoutValue(int value)
  {
    timeoutValue = value;
  }

  /** The timeout parameter of the viewer (0 = none). */

  /** A path with back slashes turned to forward slashes and surrounding blanks removed. */
  public static final String normalizePath(String path)
  {
    return (path == null) ? null : path.trim().replace('\\', '/');
  }

  /** The folder URL of the given page URL (its path up to the last slash), or null. */
  public static final java.net.URL getParentUrl(java.net.URL url, String name)
  {
    if (url == null) {
      return null;
    }
    try {
      return new java.net.URL(url, ".");
    } catch (java.net.MalformedURLException e) {
      jiLogManager.logText(name, "No parent URL for " + url);
      return null;
    }
  }

  /**
   * Replaces the tag at the start of a URL text with the parent URL: "tag/file" becomes the file
   * resolved against the parent. With doEncode, spaces of the rest are encoded. Null when the
   * result is not a URL.
   */
  public static final java.net.URL buildUrlFromBase(String url, String tag, java.net.URL parent, boolean doEncode,
      String name)
  {
    int idx = url.toLowerCase(Locale.ENGLISH).indexOf(tag.toLowerCase(Locale.ENGLISH));
    String rest = (idx < 0) ? url : url.substring(idx + tag.length());
    while (rest.startsWith("/")) {
      rest = rest.substring(1);
    }
    if (doEncode) {
      rest = encodeSpaces(rest);
    }
    try {
      return new java.net.URL(parent, rest);
    } catch (java.net.MalformedURLException e) {
      jiLogManager.logText(name, "Bad URL " + rest);
      return null;
    }
  }

  /** Waits until the worker has ended. */
  public static final void joinThread(ui.awt.Worker worker, String name) throws InterruptedException
  {
    if (worker != null) {
      worker.join();
    }
  }

  public static final void setPrintCopies(int copies)
  {
    printCopies = copies;
  }

  /** The number of copies to print. */

  /** The value of "property=value" in a text of such pairs separated by ';', ',' or newlines. */
  public static final String findPropertyValue(String text, String property)
  {
    if (text == null || property == null) {
      return null;
    }
    for (String pair : text.split("[;,\r\n]")) {
      int eq = pair.indexOf('=');
      if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase(property)) {
        return pair.substring(eq + 1).trim();
      }
    }
    return null;
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers of the annotation, document and filter code.

  /** Whether annotations go by the batch save path: there is no save key to pass on. */
  public static final boolean isFastAlias(String saveKey)
  {
    return isEmpty(saveKey);
  }

  /** Whether the user cannot be asked now: a prompt is already open (the viewer is not interactive). */
  public static final boolean isPromptOpen()
  {
    return !interactive;
  }

  public static final void setErrorsSuppressed(boolean value)
  {
    errorsSuppressed = value;
  }

  /** The command name of a button name in the given case mode. */
  public static final String getCommand(String name, int mode, String logName)
  {
    return convertCase(name, mode, logName);
  }

  /** A name in the given case mode, for comparisons. */
  public static final String getContextName(String name, int mode, String logName)
  {
    return convertCase(name, mode, logName);
  }

  /** Whether the settings offer the annotation alignment buttons. */
  public static final boolean supportsAlignment(ViewerSettings settings)
  {
    return settings != null && settings.isSet(ViewerSettings.annotationAlignmentSupport);
  }

  public static final boolean isAlignmentSupported(ViewerSettings settings)
  {
    return supportsAlignment(settings);
  }

  /** Whether the rotate buttons may be offered: annotations may be rotated. */
  public static final boolean canRotate()
  {
    return rotationSupported;
  }

  /** Whether redaction may be removed: only outside server mode with an interactive user. */
  public static final boolean isRedactionAllowed()
  {
    return !isServerMode() && interactive;
  }

  /** Largest width or height (pixels) a rectangle of a shape may have and be kept. */
  private static final long OVERSIZED = 65535L;

  /** A copy of the shape without points that lie beyond the oversized limit. */
  public static final ui.awt.PolygonShape removeOversizedRects(ui.awt.PolygonShape shape)
  {
    if (shape == null) {
      return null;
    }
    ui.awt.PolygonShape result = new ui.awt.PolygonShape();
    for (int i = 0; i < shape.size(); i++) {
      ui.awt.LongPoint p = shape.getPoint(i);
      if (Math.abs(p.xCoord) <= OVERSIZED && Math.abs(p.yCoord) <= OVERSIZED) {
        result.addPoint((int) p.xCoord, (int) p.yCoord);
      }
    }
    return result;
  }

  /** The colour of selection handles: the theme's handle colour. */
  public static final Color getHandleColor()
  {
    return GuiSettings.forWindow(null).getHandleColor();
  }

  /** Newline tags and escaped newlines of stored text as newline characters. */
  public static final String decodeNewlines(String text)
  {
    return replaceEscapedNewlines(decodeNewlineTag(text));
  }

  /** Whether an annotation mode is enabled: modes above 0 are on, 0 means off. */
  public static final boolean isEnabledFor(int annotationMode, String name)
  {
    return annotationMode > 0;
  }

  /** Scale of screen pixels to image pixels (screen dpi / 96). */
  public static final double getBrightnessFactor()
  {
    return getScreenDpi() / 96.0;
  }

  private static int getScreenDpi()
  {
    try {
      return Toolkit.getDefaultToolkit().getScreenResolution();
    } catch (Throwable t) {
      return 96;
    }
  }

  /** Default width of a new annotation (pixels). */
  public static final int getDefaultWidth()
  {
    return 100;
  }

  /** Default height of a new annotation (pixels). */
  public static final int getDefaultHeight()
  {
    return 100;
  }

  /** Whether the annotation mode is the content-engine mode (2). */
  public static final boolean isCeMode(int annotationMode, String name)
  {
    return annotationMode == 2;
  }

  /** Remembers a password accepted for the viewer. */
  public static final void rememberPassword(String password, String name)
  {
    synchronized (passwords) {
      List<String> list = passwords.get(name);
      if (list == null) {
        list = new ArrayList<>();
        passwords.put(name, list);
      }
      if (!list.contains(password)) {
        list.add(password);
      }
    }
  }

  /** Whether the password was accepted before for the viewer. */
  public static final boolean isRememberedPassword(String password, String name)
  {
    synchronized (passwords) {
      List<String> list = passwords.get(name);
      return list != null && list.contains(password);
    }
  }

  /** The key bindings of the annotation tools. */
  public static final app.annotate.KeyMapping getAnnotationStore()
  {
    return annotationKeys;
  }

  /** Clears the clipboard-ready state before a paste request is sent. */
  public static final void clearReportState()
  {
    clipboardReady = false;
  }

  public static final void setClipboardReady(boolean ready)
  {
    clipboardReady = ready;
  }

  /** Whether the host has answered the paste request. */
  public static final boolean isClipboardReady()
  {
    return clipboardReady;
  }

  /** The text on the system clipboard, or null. */
  public static final String getClipboardText()
  {
    try {
      java.awt.datatransfer.Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
      return (String) clip.getData(java.awt.datatransfer.DataFlavor.stringFlavor);
    } catch (Throwable t) {
      return null;
    }
  }

  /** A reference text with %XX escapes decoded (UTF-8); the text itself when it cannot be decoded. */
  public static final String unescapeReference(String text)
  {
    if (text == null) {
      return null;
    }
    try {
      return java.net.URLDecoder.decode(text, "UTF-8");
    } catch (Exception e) {
      return text;
    }
  }

  /** Reads the lines of a text; no lines (an empty array) when the text is empty. */
  public static final String[] readTextLinesSafe(String text, Component parent, String kind, String name,
      boolean allowCancel, boolean quiet)
  {
    if (text == null || text.isEmpty()) {
      if (!quiet) {
        jiLogManager.logText(name, kind + ": empty text");
      }
      return new String[0];
    }
    return text.split("\r\n|\r|\n");
  }

  /** Whether a thumbnail or the named buffer may use memory beyond the limit. */
  public static final boolean isLoosePolicy(boolean thumbnail, String name)
  {
    return thumbnail;
  }

  /** Loads a class by name with this class's loader and creates it with its no-argument constructor. */
  public static final Object newInstanceInContext(String className, String name) throws Exception
  {
    return loadClassInContext(className, name).getDeclaredConstructor().newInstance();
  }

  public static final Object createInstance(String className, String name) throws Exception
  {
    return newInstanceInContext(className, name);
  }

  /** Loads a class by name with this class's loader. */
  public static final Class<?> loadClassInContext(String className, String name) throws ClassNotFoundException
  {
    return Class.forName(className, true, ViewerUtil.class.getClassLoader());
  }

  /** Whether the viewer has a code base to fetch resources from. */
  public static final boolean hasCodeBase(String name)
  {
    return ThreadUtil.codebaseOf(name) != null;
  }

  public static final void setAborted(boolean value)
  {
    aborted = value;
  }

  /** Whether the current document load was aborted. */
  public static final boolean isAborted()
  {
    return aborted;
  }

  public static final void setDownloadAborted(boolean value)
  {
    downloadAborted = value;
  }

  /** Whether the current library download was aborted. */
  public static final boolean isDownloadAborted()
  {
    return downloadAborted;
  }

  /** The page number given by the owner (an Integer or a numeric text), or the default. */
  public static final int getPageNumberFrom(Object owner, int defValue, String name)
  {
    if (owner instanceof Number) {
      return ((Number) owner).intValue();
    }
    if (owner instanceof String) {
      return parseInt((String) owner, defValue);
    }
    return defValue;
  }

  /** A line with control characters removed. */
  public static final String cleanLine(String line)
  {
    if (line == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(line.length());
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c >= ' ' || c == '\t') {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /** A line trimmed, with tabs as spaces. */
  public static final String normalizeLine(String line)
  {
    return (line == null) ? null : line.replace('\t', ' ').trim();
  }

  /**
   * The header of a "[TAG]" line with its brackets, the tag trimmed inside (upper-cased when upper
   * is set), or null when the line has no header.
   */
  public static final String extractTag(String line, boolean upper)
  {
    if (line == null) {
      return null;
    }
    int start = line.indexOf('[');
    int end = line.indexOf(']', start + 1);
    if (start < 0 || end < 0) {
      return null;
    }
    String tag = line.substring(start + 1, end).trim();
    return "[" + (upper ? toUpperAscii(tag) : tag) + "]";
  }

  public static final void setDefaultPermissions(ji.secure.SecurityEntry[] entries)
  {
    defaultPermissions = entries;
  }

  /** The default permissions read from the annotation data, or null. */
  public static final ji.secure.SecurityEntry[] getDefaultPermissions()
  {
    return defaultPermissions;
  }

  /** Prefix of stamp resources that are text stamps. */
  public static final String getTextStampPrefix()
  {
    return "text:";
  }

  /** A stamp's text as drawn: its resource less the text-stamp prefix. */
  public static final String stampText(String resource)
  {
    return resource != null && TextUtil.toLowerCase2(resource).startsWith(getTextStampPrefix())
        ? resource.substring(getTextStampPrefix().length()) : resource;
  }

  /** Whether parsed annotations are stored as saved at once: in server mode, where no user edits them. */
  public static final boolean isSaveMode()
  {
    return isServerMode();
  }

  /** The security dialog text transformer configured for the viewer, or null when none is set. */
  public static final ji.annotate.api.TextTransformer getTextTransformer(String name, Object context)
  {
    return loadSecurityInterface(name, context);
  }

  /** Loads the configured security dialog class (securityDialogClass); null when unset or not loadable. */
  public static final ji.annotate.api.TextTransformer loadSecurityInterface(String name, Object document)
  {
    String className = ViewerSettings.getString(name, ViewerSettings.securityDialogClass);
    if (isEmpty(className)) {
      return null;
    }
    try {
      Object o = newInstanceInContext(className, name);
      return (o instanceof ji.annotate.api.TextTransformer) ? (ji.annotate.api.TextTransformer) o : null;
    } catch (Exception e) {
      jiLogManager.logText(name, "Unable to load " + className + ": " + e);
      return null;
    }
  }

  /** The annotation security model of the settings (0 none, 2 per-annotation security). */
  public static final int getSecurityType(ViewerSettings settings)
  {
    return (settings == null) ? 0 : settings.getIntOption(ViewerSettings.annotationSecurityModel);
  }

  /** A number, or the default when the text is not one. */
  public static final double parseDouble(String text, double defValue)
  {
    return parseNumber(text, defValue);
  }

  /** Whether the text is an absolute URL (it has a scheme of two or more letters). */
  public static final boolean isUrl(String text)
  {
    if (text == null) {
      return false;
    }
    int colon = text.indexOf(':');
    if (colon < 2) {
      return false;
    }
    try {
      new java.net.URL(text);
      return true;
    } catch (java.net.MalformedURLException e) {
      return false;
    }
  }

  /** A menu text as a label: the '&' mnemonic marks removed. */
  public static final String toLabel(String text)
  {
    return (text == null) ? null : text.replace("&&", "\u0000").replace("&", "").replace('\u0000', '&');
  }

  /** The signature URL with the document's master id added as the "masterid" query parameter. */
  public static final String signatureUrl(String name, String masterId, String url)
  {
    if (url == null || masterId == null) {
      return url;
    }
    try {
      return url + ((url.indexOf('?') < 0) ? "?" : "&") + "masterid="
          + java.net.URLEncoder.encode(masterId, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      return url;
    }
  }

  public static final void setUnderlineColor(String color)
  {
    underlineColor = color;
  }

  /** The colour of text underlines, or null for the text colour. */

  /** Transfer encoding mode: URL encoding (UTF-8). */
  private static final int URL_ENCODED = 4;

  /** Decodes a URL-encoded text (mode 4); other modes leave it as it is. */
  public static final String decode(String text, int mode)
  {
    if (text == null || mode != URL_ENCODED) {
      return text;
    }
    return unescapeReference(text);
  }

  /** URL-encodes a text (mode 4); other modes leave it as it is. */
  public static final String encode(String text, int mode)
  {
    if (text == null || mode != URL_ENCODED) {
      return text;
    }
    try {
      return java.net.URLEncoder.encode(text, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      return text;
    }
  }

  /** A document id in its comparable form: trimmed and lower-cased. */
  public static final String normalizeId(String id)
  {
    return (id == null) ? null : toLowerCase2(id.trim());
  }

  /** A token of a toolbar spec line (its attributes are comma separated) without surrounding blanks. */
  public static final String decodeToken(String token)
  {
    return (token == null) ? null : token.trim();
  }

  /** Passes of a print job outside single-thread mode (the print copies). */
  public static final int getIconMode()
  {
    return printCopies;
  }

  /** The viewer mode of each viewer name (1 = legacy P4P rendering). */
  private static final Map<String, Integer> viewerModes = new HashMap<>();

  public static final void setViewerMode(String name, int mode)
  {
    synchronized (viewerModes) {
      viewerModes.put(name, Integer.valueOf(mode));
    }
  }

  /** The viewer mode set for the name; without one, 1 when defaultLegacy is set, else 0. */
  public static final int getViewerMode(boolean defaultLegacy, String name)
  {
    synchronized (viewerModes) {
      Integer mode = viewerModes.get(name);
      return (mode != null) ? mode.intValue() : (defaultLegacy ? 1 : 0);
    }
  }

  /** Whether painting the print page may use the offscreen image (not headless). */
  public static final boolean isAvailable()
  {
    return !isHeadless();
  }

  /** Whether the program runs without a display. */
  public static final boolean isHeadless()
  {
    return java.awt.GraphicsEnvironment.isHeadless();
  }

  /** The render cache size (bytes) of the session for the given kind of rendering. */
  public static final long getCacheSizeAlias(boolean ramRendering, boolean forImpression, boolean hardwareDevice,
      String name)
  {
    long size = ViewerSettings.getLongValue(name, ViewerSettings.EmbeddedImageMaxBufferSize);
    return (ramRendering || hardwareDevice) ? size : size * 2;
  }

  /**
   * A row of runs (alternate white and black lengths, white first) as one byte a pixel (0 white,
   * 1 black), width pixels wide; count runs (-1 all), placed xShift pixels to the right.
   */
  public static final byte[] decodeRuns(short[] runs, int width, int count, int xShift)
  {
    byte[] out = new byte[Math.max(0, width)];
    if (runs == null) {
      return out;
    }
    int n = (count < 0) ? runs.length : Math.min(count, runs.length);
    int x = xShift;
    boolean black = false;
    for (int i = 0; i < n; i++) {
      int len = runs[i] & 0xffff;
      if (black) {
        for (int k = Math.max(0, x); k < Math.min(width, x + len); k++) {
          out[k] = 1;
        }
      }
      x += len;
      black = !black;
    }
    return out;
  }

  /** One byte a pixel (non-zero black) as runs: alternate white and black lengths, white first. */
  public static final short[] bytesToRuns(byte[] row)
  {
    List<Short> runs = new ArrayList<>();
    boolean black = false;
    int len = 0;
    for (byte b : row) {
      boolean pixelBlack = b != 0;
      if (pixelBlack != black) {
        runs.add((short) len);
        len = 0;
        black = pixelBlack;
      }
      len++;
    }
    runs.add((short) len);
    short[] out = new short[runs.size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = runs.get(i);
    }
    return out;
  }

  /** A 64-bit hash of the object's text (0 for null). */
  public static final long hashObject(Object o)
  {
    return (o == null) ? 0L : hashString(o.toString());
  }

  /** Frees the image's resources (quietly). */
  public static final void flushImageOptional(Image image, boolean quiet)
  {
    try {
      if (image != null) {
        image.flush();
      }
    } catch (Throwable t) {
      if (!quiet) {
        throw t;
      }
    }
  }

  /** Lower case independent of the default locale. */
  public static final String toLowerCase(String text)
  {
    return (text == null) ? null : toLowerCase2(text);
  }

  /** A byte count for logs: "512 bytes", "12 KB", "3 MB". */
  public static final String formatSize(long size, String name)
  {
    if (size < 1024) {
      return size + " bytes";
    }
    if (size < 1024 * 1024) {
      return (size / 1024) + " KB";
    }
    return (size / (1024 * 1024)) + " MB";
  }

  /** The cache key of a downloaded resource: the hash of its URL, its file name and extension. */
  public static final String buildCacheKey(String url, String fileName, String ext)
  {
    String base = (fileName == null) ? "" : fileName;
    int dot = base.lastIndexOf('.');
    if (dot > 0) {
      base = base.substring(0, dot);
    }
    return Long.toHexString(hashString(url)) + "_" + base + ((ext == null) ? "" : "." + ext);
  }

  /** Whether a mime type text has its type/subtype separator. */
  public static final boolean hasPathSeparator(String mime)
  {
    return mime != null && mime.indexOf('/') > 0;
  }

  /** Whether the text equals (ignoring case) one of the values. */
  public static final boolean matchesAnyPath(String text, String[] values)
  {
    if (text == null || values == null) {
      return false;
    }
    for (String v : values) {
      if (text.equalsIgnoreCase(v)) {
        return true;
      }
    }
    return false;
  }

  /** The code base of the first registered viewer, or null. */
  public static final java.net.URL getCodeBase()
  {
    synchronized (owners) {
      for (String name : owners.keySet()) {
        java.net.URL url = ThreadUtil.codebaseOf(name);
        if (url != null) {
          return url;
        }
      }
    }
    return null;
  }

  /** A file name with the characters that are not allowed in file names replaced by '_'. */
  public static final String toSafeFileName(String name, String logName)
  {
    if (name == null) {
      return null;
    }
    return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
  }

  /** A header value for display: line breaks and tabs as spaces, trimmed. */
  public static final String toDisplayText(String text)
  {
    return (text == null) ? "" : text.replaceAll("[\r\n\t]+", " ").trim();
  }

  /** Text escaped for HTML content. */
  public static final String escapeHtml(String text)
  {
    return encodeString(text);
  }

  // ---------------------------------------------------------------------------------------------
  // Encoded values. Passwords and values the server sends encoded are not decoded in this build
  // (the format is not available); the callers take their failure path.

  private static UnsupportedOperationException noEncodedValues()
  {
    return new UnsupportedOperationException("Encoded values are not available in this build");
  }

  /** Refuses: encoded passwords are not available in this build. */
  public static final String decodePassword(String encoded)
  {
    throw noEncodedValues();
  }

  /** Refuses: encrypted values are not available in this build. */
  public static final String decryptValue(String encrypted)
  {
    throw noEncodedValues();
  }

  /** Mode 4 is URL encoding; other modes (password encodings) are not available in this build. */
  public static final String encode(String text, int mode, String name)
  {
    if (mode == URL_ENCODED) {
      return encode(text, mode);
    }
    throw noEncodedValues();
  }

  /** Refuses: password verification needs the encoded password format, not available in this build. */
  public static final boolean verifyPassword(String password, String oldPassword, app.net.DataSourceLoader loader,
      app.document.Document2 document, String name, ji.v1event.StatusListener2 listener)
  {
    throw noEncodedValues();
  }

  /** The locales dates may be parsed with: those of the platform. */
  public static final Locale[] getAvailableLocales(String name, boolean trace)
  {
    Locale[] locales = Locale.getAvailableLocales();
    if (trace) {
      jiLogManager.logText(name, locales.length + " locales available");
    }
    return locales;
  }

  /**
   * Fetches a text by HTTP GET: the URL (absolute, or relative to the applet's code base) and
   * returns the response body, or null when the request fails. With noCache the response is not
   * taken from a cache.
   */
  public static final String fetchHttpText(String url, viewer.applet.ViewONE_AppletImpl applet, Object unused,
      boolean noCache, String name, boolean quiet)
  {
    try {
      java.net.URL base = (applet != null) ? applet.getCodeBase() : null;
      java.net.URL target = (base != null) ? new java.net.URL(base, url) : new java.net.URL(url);
      URLConnection connection = target.openConnection();
      connection.setUseCaches(!noCache);
      setClientCodebaseHeader(connection, name);
      try (InputStream in = connection.getInputStream()) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
        }
        String charset = "UTF-8";
        String type = connection.getContentType();
        if (type != null && type.toLowerCase(Locale.ENGLISH).contains("charset=")) {
          charset = type.substring(type.toLowerCase(Locale.ENGLISH).indexOf("charset=") + 8).trim();
        }
        return out.toString(charset);
      }
    } catch (Exception e) {
      if (!quiet) {
        jiLogManager.logText(name, "Request failed: " + url + ": " + e);
      }
      return null;
    }
  }

  /** The language code of the viewer's user interface. */
  private static String languageOf(String name)
  {
    return ViewerSettings.getString(name, ViewerSettings.language);
  }

  /** The date in the viewer's language (the locale's default style). */
  public static final String formatDate(java.util.Date date, String name)
  {
    return formatDate(date, getLocale(name));
  }

  /** The date and time in the viewer's language (the locale's default date style). */
  public static final String formatDateTime(java.util.Date date, String name)
  {
    return formatDateTime(date, java.text.DateFormat.DEFAULT, languageOf(name));
  }

  /** The date in the viewer's language (the locale's default date style). */
  public static final String formatDateOnly(java.util.Date date, String name)
  {
    return formatDateOnly(date, java.text.DateFormat.DEFAULT, languageOf(name));
  }
}
