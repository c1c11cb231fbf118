package ji.applet.support;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;

import viewer.applet.ViewONE_AppletImpl;

import valritor.logging.jiLogManager;

/**
 * Debug lines of the applet support code, written to the viewer's log when tracing is on, and the
 * look-up of the window that holds the applet and of the shutdown handler that suits it.
 */
public final class DebugLog
{
  /** No window holds the applet. */
  public static final int CONTAINER_NONE = 0;
  /** A frame of its own, as an applet viewer or a stand-alone host shows. */
  public static final int CONTAINER_FRAME = 1;
  /** A window that is not a frame. */
  public static final int CONTAINER_WINDOW = 2;
  /** The embedded frame of Internet Explorer's classic plug-in. */
  public static final int CONTAINER_IE = 3;
  /** The embedded frame of another browser's classic plug-in. */
  public static final int CONTAINER_BROWSER = 4;
  /** The embedded frame of the next-generation plug-in (the applet treats it as it treats CONTAINER_IE). */
  public static final int CONTAINER_PLUGIN2 = 5;

  /** The applet runs inside a browser page. */
  public static final int MODE_PAGE = 1;
  /** The applet runs in a window of its own. */
  public static final int MODE_STANDALONE = 0;

  private DebugLog()
  {
  }

  /** Logs the text for the named viewer when tracing is on. */
  public static void log(String name, String text)
  {
    if (jiLogManager.isTrace()) {
      jiLogManager.logText(name, text);
    }
  }

  /** Logs the text for the named viewer when debug tracing is on. */
  public static void debug(String name, String text)
  {
    if (jiLogManager.isTraceDebug()) {
      jiLogManager.logText(name, text);
    }
  }

  /**
   * Returns the window the applet sits in, walking up its parents, or null when it has none yet.
   */
  public static Window findParentContainer(String name, Applet applet)
  {
    Container c = applet;
    while (c != null && !(c instanceof Window)) {
      c = c.getParent();
    }
    log(name, "Parent container: " + c);
    return (Window) c;
  }

  /** Classifies the window that holds the applet (one of the CONTAINER_ values). */
  public static int getContainerType(String name, Window window)
  {
    int type;
    if (window == null) {
      type = CONTAINER_NONE;
    } else {
      String cls = window.getClass().getName();
      if (cls.startsWith("sun.plugin2.")) {
        type = CONTAINER_PLUGIN2;
      } else if (cls.indexOf("IExplorer") >= 0) {
        type = CONTAINER_IE;
      } else if (cls.indexOf("EmbeddedFrame") >= 0) {
        type = CONTAINER_BROWSER;
      } else if (window instanceof Frame) {
        type = CONTAINER_FRAME;
      } else {
        type = CONTAINER_WINDOW;
      }
    }
    log(name, "Container type: " + type);
    return type;
  }

  /** Returns MODE_PAGE for the embedded frames of a browser, else MODE_STANDALONE. */
  public static int getContainerMode(int type, Window window, String name)
  {
    int mode = (type == CONTAINER_IE || type == CONTAINER_BROWSER || type == CONTAINER_PLUGIN2)
        ? MODE_PAGE : MODE_STANDALONE;
    log(name, "Container mode: " + mode);
    return mode;
  }

  /**
   * Creates the page-script shutdown handler for an applet in a browser page; null when the
   * applet is not in a page or the page offers no script window.
   */
  public static AppletCallback createShutdownHandler(String name, Applet parent,
      ViewONE_AppletImpl applet, Object window, int mode)
  {
    if (mode != MODE_PAGE) {
      log(name, "No JS shutdown handler outside a browser page (" + parent + ")");
      return null;
    }
    return JsShutdownHandler.create(name, applet, window);
  }
}
