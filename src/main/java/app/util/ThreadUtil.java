package app.util;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valritor.logging.jiLogManager;

/**
 * Static helpers for the viewer's user interface threads: running work on the event thread, the
 * per-viewer look (GuiSettings), and the registry of the components each viewer shows, which
 * ones take part in keyboard focus, and which one has it.
 */
public final class ThreadUtil
{
  /** The components registered for each viewer name. */
  private static final Map<String, List<Component>> components = new HashMap<>();

  /** The components that take part in keyboard focus, by viewer name. */
  private static final Map<String, List<Component>> focusables = new HashMap<>();

  /** The components that listen for focus changes, by viewer name. */
  private static final Map<String, List<Component>> focusListening = new HashMap<>();

  /** The component that has the focus, by viewer name. */
  private static final Map<String, Component> focused = new HashMap<>();

  private ThreadUtil()
  {
  }

  private static void add(Map<String, List<Component>> map, String name, Component component)
  {
    synchronized (map) {
      List<Component> list = map.get(name);
      if (list == null) {
        list = new ArrayList<>();
        map.put(name, list);
      }
      if (!list.contains(component)) {
        list.add(component);
      }
    }
  }

  private static void remove(Map<String, List<Component>> map, String name, Component component)
  {
    synchronized (map) {
      List<Component> list = map.get(name);
      if (list != null) {
        list.remove(component);
        if (list.isEmpty()) {
          map.remove(name);
        }
      }
    }
  }

  private static boolean contains(Map<String, List<Component>> map, String name, Component component)
  {
    synchronized (map) {
      List<Component> list = map.get(name);
      return list != null && list.contains(component);
    }
  }

  public static void registerComponent(Component component, String name)
  {
    add(components, name, component);
  }

  public static void bindComponent(String name, Component component)
  {
    add(components, name, component);
  }

  public static void addComponent(String name, Component component)
  {
    add(components, name, component);
  }

  public static void unregisterComponent(String name, Component component)
  {
    remove(components, name, component);
    remove(focusables, name, component);
    remove(focusListening, name, component);
    synchronized (focused) {
      if (focused.get(name) == component) {
        focused.remove(name);
      }
    }
  }

  public static void removeComponent(String name, Component component)
  {
    unregisterComponent(name, component);
  }

  public static boolean isRegistered(String name, Component component)
  {
    return contains(components, name, component);
  }

  /** Drops what the viewer has registered. */
  public static void clearRegistration(String name)
  {
    synchronized (components) {
      components.remove(name);
    }
    synchronized (focusables) {
      focusables.remove(name);
    }
    synchronized (focusListening) {
      focusListening.remove(name);
    }
    clearFocus(name);
  }

  /** Adds the component to the viewer's registry (track true) or takes it out (track false). */
  public static void trackComponent(String name, Component component, boolean track)
  {
    if (track) {
      add(components, name, component);
    } else {
      remove(components, name, component);
    }
  }

  /** Takes the component out of every viewer's registry. */
  public static void clearComponent(Component component)
  {
    synchronized (components) {
      for (List<Component> list : components.values()) {
        list.remove(component);
      }
    }
  }

  public static void addFocusable(String name, Component component)
  {
    add(focusables, name, component);
  }

  public static void removeFocusable(String name, Component component)
  {
    remove(focusables, name, component);
    setFocusState(name, component, false);
  }

  public static void setFocusListening(String name, Component component, boolean listening)
  {
    if (listening) {
      add(focusListening, name, component);
    } else {
      remove(focusListening, name, component);
    }
  }

  /** Records that the component has gained (true) or lost (false) the viewer's focus. */
  public static void setFocusState(String name, Component component, boolean hasFocus)
  {
    synchronized (focused) {
      if (hasFocus) {
        focused.put(name, component);
      } else if (focused.get(name) == component) {
        focused.remove(name);
      }
    }
  }

  public static boolean hasFocus(String name, Component component)
  {
    synchronized (focused) {
      return focused.get(name) == component;
    }
  }

  public static void clearFocus(String name)
  {
    synchronized (focused) {
      focused.remove(name);
    }
  }

  /** Whether components can ask for the keyboard focus here (not in a headless run). */
  public static boolean isFocusSupported()
  {
    return !java.awt.GraphicsEnvironment.isHeadless();
  }

  public static boolean isFocusRequired()
  {
    return isFocusSupported();
  }

  /** Whether a Tab key is moved on to the next component by the viewer itself. */
  public static boolean shouldRedirectFocus()
  {
    return isFocusSupported();
  }

  public static void redirectFocus(Component component)
  {
    requestFocus(component);
  }

  public static void requestFocus(Component component)
  {
    if (component != null && isFocusSupported()) {
      component.requestFocus();
    }
  }

  public static void setFocus(Component component)
  {
    requestFocus(component);
  }

  /** Puts the focus in the component once the event thread is free. */
  public static void focusComponent(final Component component)
  {
    EventQueue.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        requestFocus(component);
      }
    });
  }

  public static boolean isDebugEnabled()
  {
    return jiLogManager.isTraceDebug();
  }

  public static boolean isEventThread()
  {
    return EventQueue.isDispatchThread();
  }

  /** Runs the task on the event thread and waits for it; runs it at once when already there. */
  public static void runOnEventThread(Runnable task, String name)
  {
    invokeRunnable(task, true, name);
  }

  /**
   * Runs the task on the event thread: at once when the caller is that thread, else queued, and
   * with wait the caller blocks until it has run.
   */
  public static void invokeRunnable(Runnable task, boolean wait, String name)
  {
    try {
      if (EventQueue.isDispatchThread()) {
        task.run();
      } else if (wait) {
        EventQueue.invokeAndWait(task);
      } else {
        EventQueue.invokeLater(task);
      }
    } catch (InvocationTargetException e) {
      jiLogManager.handleException(name, e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public static void invokeTask(Runnable task, boolean wait, String name)
  {
    invokeRunnable(task, wait, name);
  }

  /** Shows a modal dialog by running its runner on the event thread, waiting or not. */
  public static void showModal(Runnable runner, boolean wait, String name)
  {
    invokeRunnable(runner, wait, name);
  }

  /** The look of the named viewer. */
  public static GuiSettings getTheme(String name)
  {
    return GuiSettings.forWindow(name);
  }

  public static GuiSettings getColorScheme(String name)
  {
    return GuiSettings.forWindow(name);
  }

  public static GuiSettings getSettings(String name)
  {
    return GuiSettings.forWindow(name);
  }

  public static GuiSettings getAppearance(String name)
  {
    return GuiSettings.forWindow(name);
  }

  public static GuiSettings getShade(String name)
  {
    return GuiSettings.forWindow(name);
  }

  /** The colour scheme the viewer's components are drawn with. */
  public static ColorScheme getSchemeFor(String name)
  {
    return GuiUtils.getInstance();
  }

  public static boolean isLightColor(Color color)
  {
    return GuiUtils.isLightColor(color);
  }

  /** The colour treated as transparent in icon images. */
  public static Color getTransparentColor()
  {
    return Color.magenta;
  }

  /** Gives the component the viewer's background and text colours. */
  public static void applyDefaultColors(Component component, String name)
  {
    component.setBackground(GuiSettings.getBackgroundColor());
    component.setForeground(getTheme(name).getTextColor());
  }

  public static void applyColors(Component component, String name)
  {
    applyDefaultColors(component, name);
  }

  /** Sets the background of the component, and with recurse of the components it holds. */
  public static void applyBackground(Component component, Color color, boolean recurse)
  {
    component.setBackground(color);
    if (recurse && component instanceof java.awt.Container) {
      Component[] children = ((java.awt.Container) component).getComponents();
      for (int i = 0; i < children.length; i++) {
        applyBackground(children[i], color, true);
      }
    }
  }

  /** Gives the component the viewer's colours and registers it for the viewer. */
  public static void initComponent(Component component, String name)
  {
    if (component != null) {
      applyDefaultColors(component, name);
      registerComponent(component, name);
    }
  }

  /** Gives the component the reading direction of the viewer's language. */
  public static void applyLocale(Component component, String name)
  {
    if (component != null) {
      component.applyComponentOrientation(java.awt.ComponentOrientation.getOrientation(
          ViewerUtil.toLocale(app.document.ViewerSettings.getString(name, app.document.ViewerSettings.language))));
    }
  }

  /** Names the button by its label, so that it can be found by its text. */
  public static void setLabelKey(Button button, String name)
  {
    button.setName(name + "." + button.getLabel());
  }

  public static void setComponentBounds(Component component, int x, int y, int width, int height)
  {
    component.setBounds(x, y, width, height);
  }

  /** Whether two texts differ; null equals only null. */
  public static boolean isDifferent(String a, String b)
  {
    return (a == null) ? (b != null) : !a.equals(b);
  }

  /** Whether events of the named viewer are handled (false once it shuts down). */
  public static boolean isEnabled(String name)
  {
    return !ViewerUtil.isLoadFlagOne(name);
  }

  /** The code base of the viewer's applet, or null when none is registered. */
  public static URL codebaseOf(String name)
  {
    synchronized (components) {
      List<Component> list = components.get(name);
      if (list != null) {
        for (Component c : list) {
          if (c instanceof java.applet.Applet) {
            try {
              return ((java.applet.Applet) c).getCodeBase();
            } catch (Exception e) {
              return null;
            }
          }
        }
      }
    }
    return null;
  }

  /** The URL the viewer reads from: its code base. */
  public static URL getUrl(String name)
  {
    return codebaseOf(name);
  }

  /** The first component of the given type registered for the viewer name, or null. */
  static Component findComponent(String name, Class<?> type)
  {
    synchronized (components) {
      List<Component> list = components.get(name);
      if (list != null) {
        for (Component c : list) {
          if (type.isInstance(c)) {
            return c;
          }
        }
      }
    }
    return null;
  }

  /** The text of the operation in progress, shown as the viewer's status. */
  private static volatile String operationMessage = "";

  public static void setOperationMessage(String message)
  {
    operationMessage = message;
  }

  public static String getOperationMessage(String name)
  {
    return operationMessage;
  }

  /** The folder for temporary files: the system's temporary folder. */
  public static String getTempDirectory()
  {
    return System.getProperty("java.io.tmpdir");
  }

  /**
   * Marks a cached file as out of date, so that the next use fetches it again: its modification
   * time is set back to the epoch, which every freshness check of the cache sees as stale.
   */
  public static void markForRefresh(String path, String name)
  {
    if (path != null && !new java.io.File(path).setLastModified(0)) {
      jiLogManager.logText(name, "Unable to mark " + path + " for refresh");
    }
  }

  public static URL getCodeBase(String name)
  {
    return codebaseOf(name);
  }

  /** Queues the task on the event thread without waiting. */
  public static void invokeLater(Runnable task, String name)
  {
    invokeRunnable(task, false, name);
  }

  /** Moves and sizes the component, unless it already has those bounds. */
  public static void setBounds(Component component, int x, int y, int width, int height)
  {
    applyBounds(component, x, y, width, height);
  }

  /** Moves and sizes the component unless it already has those bounds; true when they changed. */
  public static boolean applyBounds(Component component, int x, int y, int width, int height)
  {
    java.awt.Rectangle bounds = component.getBounds();
    if (bounds.x != x || bounds.y != y || bounds.width != width || bounds.height != height) {
      component.setBounds(x, y, width, height);
      return true;
    }
    return false;
  }

  /** The text with each "<name>" placeholder of the map replaced by its value. */
  public static String replaceVariables(String text, Map<String, String> variables)
  {
    if (text == null || variables == null) {
      return text;
    }
    String result = text;
    for (Map.Entry<String, String> e : variables.entrySet()) {
      if (e.getKey() != null && e.getValue() != null) {
        result = ViewerUtil.replaceAll(result, "<" + e.getKey() + ">", e.getValue());
      }
    }
    return result;
  }

  /** Lays the component out again and repaints it. */
  public static void refresh(Component component, String name)
  {
    component.invalidate();
    component.validate();
    component.repaint();
  }

  // ---------------------------------------------------------------------------------------------
  // Shared values, the active task, status texts and file registrations.

  /** Milliseconds the annotation toolbar waits before it shows a tooltip. */
  public static int tooltipDelay = 750;

  /** Largest width or height (pixels) an annotation shape may have; larger ones are refused. */
  public static int sizeLimit = Short.MAX_VALUE;

  private static final ThreadUtil INSTANCE = new ThreadUtil();

  /** The task (worker or job) in progress, or null. */
  private static volatile Object activeTask = null;

  /** Open readers and sinks of each viewer name, closed when the viewer is released. */
  private static final Map<String, List<Object>> openStreams = new HashMap<>();

  /** Temporary files in use, by path; a registered file is not deleted. */
  private static final Map<String, String> usedFiles = new HashMap<>();

  /** The one instance, for release(). */
  public static ThreadUtil instance()
  {
    return INSTANCE;
  }

  /**
   * Drops the component, focus and stream registrations of every viewer whose shutdown has
   * begun.
   */
  public void release()
  {
    List<String> names = new ArrayList<>();
    synchronized (components) {
      names.addAll(components.keySet());
    }
    synchronized (openStreams) {
      names.addAll(openStreams.keySet());
    }
    for (String name : names) {
      if (ViewerUtil.isLoadFlagOne(name)) {
        clearRegistration(name);
        synchronized (openStreams) {
          openStreams.remove(name);
        }
      }
    }
  }

  /** Sets (or with null clears) the task in progress. */
  public static void setActiveTask(Object task)
  {
    activeTask = task;
  }

  /** The task in progress, or null. */
  public static Object currentContext()
  {
    return activeTask;
  }

  /** Reports an error text of the annotation service: it is logged and kept as the last error. */
  public static void reportError(String message, Object document, String name)
  {
    ViewerUtil.setLastError(message);
    jiLogManager.logText(name, "Annotation service error: " + message);
  }

  /**
   * Whether the id is a parent id a host gave its document, not a viewer's own id (isRootId): only
   * such a document's save sends the updates of the pages changed; a viewer's save sends them all.
   */
  public static boolean isValidParentId(String id)
  {
    return id != null && id.length() > 0 && !isRootId(id);
  }

  /** Whether the id is the id of a viewer itself (an applet is registered for it). */
  public static boolean isRootId(String id)
  {
    return id != null && ViewerUtil.findAppletForId(id) != null;
  }

  /** Gives the button the viewer's text font. */
  public static void applyFont(Button button, String name)
  {
    java.awt.Font font = getTheme(name).getTextStyle();
    if (font != null) {
      button.setFont(font);
    }
  }

  /** Unit names of a value with a unit (link values of annotations). */
  private static final String[] UNIT_NAMES = {"pixels", "inches", "cm", "mm", "points"};

  /** The unit names a value with a unit may take. */
  public static String[] getUnitNames(String name)
  {
    return UNIT_NAMES.clone();
  }

  /** The index of the unit name in getUnitNames (0 when it is not one). */
  public static int indexOfName(String unit, String name)
  {
    for (int i = 0; i < UNIT_NAMES.length; i++) {
      if (UNIT_NAMES[i].equalsIgnoreCase(unit)) {
        return i;
      }
    }
    return 0;
  }

  /** Whether the platform offers system colours (a Windows desktop reports them). */
  public static boolean hasSystemColors()
  {
    try {
      return java.awt.Toolkit.getDefaultToolkit().getDesktopProperty("win.3d.backgroundColor") != null;
    } catch (Throwable t) {
      return false;
    }
  }

  /** A one-line description of the exception for the user: its kind and message. */
  public static String describeException(Throwable t, String subject, Object unused, String name)
  {
    String kind = t.getClass().getSimpleName();
    String message = t.getMessage();
    if (message == null || message.isEmpty()) {
      message = subject;
    }
    return (message == null) ? kind : kind + ": " + message;
  }

  /**
   * Shows the URL in the browser window target ("_blank", "_self", a frame name) through the
   * applet context of the viewer; without an applet, through the desktop's browser.
   */
  public static void showDocument(URL url, String target, Object document, Object source, String name, String tag)
  {
    Object owner = ViewerUtil.findAppletForId(name);
    try {
      if (owner instanceof java.applet.Applet) {
        java.applet.AppletContext context = ((java.applet.Applet) owner).getAppletContext();
        if (context != null) {
          if (target == null) {
            context.showDocument(url);
          } else {
            context.showDocument(url, target);
          }
          return;
        }
      }
      if (java.awt.Desktop.isDesktopSupported()) {
        java.awt.Desktop.getDesktop().browse(url.toURI());
      } else {
        jiLogManager.logText(name, tag + ": no browser to show " + url);
      }
    } catch (Exception e) {
      jiLogManager.logText(name, tag + ": unable to show " + url + ": " + e);
    }
  }

  /** Marks a temporary file as in use by the named buffer. */
  public static void registerFile(String path, String name)
  {
    if (path != null) {
      synchronized (usedFiles) {
        usedFiles.put(path, name);
      }
    }
  }

  /** Marks a temporary file as no longer in use. */
  public static void releaseFile(String path, String name)
  {
    if (path != null) {
      synchronized (usedFiles) {
        usedFiles.remove(path);
      }
    }
  }

  /** Deletes a temporary file that is not in use; true when it is gone. */
  public static boolean deleteFile(String path, String name)
  {
    if (path == null) {
      return true;
    }
    synchronized (usedFiles) {
      if (usedFiles.containsKey(path)) {
        return false;
      }
    }
    java.io.File f = new java.io.File(path);
    return !f.exists() || f.delete();
  }

  /** Registers an open reader of the named viewer. */
  public static void register(app.io.BinaryReader reader, String name)
  {
    if (reader != null) {
      synchronized (openStreams) {
        List<Object> list = openStreams.get(name);
        if (list == null) {
          list = new ArrayList<>();
          openStreams.put(name, list);
        }
        list.add(reader);
      }
    }
  }

  /** Forgets an open reader of the named viewer. */
  public static void unregister(app.io.BinaryReader reader, String name)
  {
    synchronized (openStreams) {
      List<Object> list = openStreams.get(name);
      if (list != null) {
        list.remove(reader);
        if (list.isEmpty()) {
          openStreams.remove(name);
        }
      }
    }
  }

  /** The folder for files of the viewer when it has no code base: the cache root. */
  public static String getDefaultPath()
  {
    String root = valritor.io.CacheManager.getCacheRoot();
    return (root != null) ? root : getTempDirectory();
  }

  /** An in-memory document source holding the text (UTF-8). */
  public static ji.document.datasource.DocumentSource toDocumentSource(String name, String text)
  {
    byte[] data = (text == null) ? new byte[0] : text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    ji.nio.ByteArrayResource buffer = new ji.nio.ByteArrayResource(name, data, "text/plain");
    return new ji.document.datasource.ByteArraySource(name, false,
        new ji.document.datasource.SimpleStreamBackend(name, buffer));
  }

  /** Whether printed pages of the job carry their annotations (the print settings say so). */
  public static boolean isAnnotationEnabled(String name)
  {
    return app.document.ViewerSettings.isBooleanSet(name, app.document.ViewerSettings.printAnnotations);
  }

  /** Whether printing runs on its own thread (not in server mode). */
  public static boolean isPrintThreaded(String name)
  {
    return !ViewerUtil.isServerMode();
  }

  /** Shows (true) or clears (false) a busy status text; a numeric text is a message id. */
  public static void showBusyMessage(boolean busy, String message)
  {
    if (!busy) {
      setOperationMessage("");
    } else if (message != null && valritor.util.TextUtil.isNumeric(message)) {
      setOperationMessage(ji.res.Messages.getMessage(Integer.parseInt(message), null));
    } else {
      setOperationMessage(message);
    }
  }

  /** Whether a running decode may be cancelled: only while the viewer is interactive. */
  public static boolean isCancelAllowed()
  {
    return ViewerUtil.isInteractive();
  }

  /** Whether the caller runs on the event thread, from which cancel requests come. */
  public static boolean isMainThread()
  {
    return isEventThread();
  }

  /** Whether a parameter name is one of the PDF decoder's parameters (its names start with "pdf"). */
  public static boolean isDecoderParameter(String parameterName)
  {
    return parameterName != null && parameterName.toLowerCase(java.util.Locale.ENGLISH).startsWith("pdf");
  }

  /** The code base URL of the viewer, or null. */
  public static URL getBaseUrl(String name)
  {
    return codebaseOf(name);
  }

  /** Shows or clears the loading state while an extension of the mime type is fetched. */
  public static void setLoading(boolean loading, int mimeType, ji.v1event.StatusListener2 listener, Object document)
  {
    if (listener != null) {
      listener.statusChanged(new ji.v1event.StatusEvent(document != null ? document : INSTANCE, loading ? 9 : 16, ""));
    }
  }

  /** Whether the viewer may ask its user (the filter's owner) about installing libraries. */
  public static boolean isInteractive(String name)
  {
    return ViewerUtil.isInteractive() && !ViewerUtil.isServerMode();
  }

  /** The owner of the viewer (its registered applet), or null. */
  public static Object getOwner(String name)
  {
    return ViewerUtil.findAppletForId(name);
  }

  // File kinds, by extension or mime type.
  private static final String[] WORD = {"doc", "docx", "docm", "dot", "dotx", "dotm", "rtf",
      "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"};
  private static final String[] SHEET = {"xls", "xlsx", "xlsm", "xlt", "xltx", "csv",
      "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
  private static final String[] SLIDES = {"ppt", "pptx", "pptm", "pps", "ppsx", "pot", "potx",
      "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation"};
  private static final String[] MAIL = {"eml", "msg", "message/rfc822", "application/vnd.ms-outlook"};

  private static boolean matches(String format, String[] kinds)
  {
    if (format == null) {
      return false;
    }
    String f = format.trim().toLowerCase(java.util.Locale.ENGLISH);
    int dot = f.lastIndexOf('.');
    String ext = (dot >= 0 && f.indexOf('/') < 0) ? f.substring(dot + 1) : f;
    for (String k : kinds) {
      if (k.equals(ext) || k.equals(f)) {
        return true;
      }
    }
    return false;
  }

  /** Whether the extension or mime type is a Word document. */
  public static boolean isDocFile(String format)
  {
    return matches(format, WORD);
  }

  /** Whether the extension or mime type is a Word, Excel or PowerPoint document. */
  public static boolean isOfficeFile(String format)
  {
    return matches(format, WORD) || matches(format, SHEET) || matches(format, SLIDES);
  }

  /** Whether the extension or mime type is a PowerPoint document. */
  public static boolean isPresentationFile(String format)
  {
    return matches(format, SLIDES);
  }

  /** Whether the extension or mime type is a spreadsheet. */
  public static boolean isSupportedFileType(String type)
  {
    return matches(type, SHEET);
  }

  /** Whether the file name is that of a spreadsheet. */
  public static boolean isSupportedFileName(String fileName)
  {
    return matches(fileName, SHEET);
  }

  /** Whether the extension or mime type is an e-mail message. */
  public static boolean isSupported(String name)
  {
    return matches(name, MAIL);
  }

  /** Whether the file name is that of an e-mail message. */
  public static boolean isAccepted(String name)
  {
    return matches(name, MAIL);
  }

  /** Whether a filter applies in the named viewer (as removeRevision reports): it has not shut down. */
  public static boolean isExcludedType(String name)
  {
    return !ViewerUtil.isLoadFlagOne(name);
  }
}
