package ji.applet.support;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.ext.LifecycleListener;

/**
 * The shutdown handler used when the page offers no script handler: it watches the window that
 * holds the applet and tells the registered lifecycle listener when that window opens or closes.
 */
public class JavaShutdownHandler implements AppletCallback
{
  private final String logName;
  private Window window;
  private final int containerType;
  private final int containerMode;
  private boolean shuttingDown;
  private LifecycleListener listener;

  private final WindowAdapter windowWatcher = new WindowAdapter()
  {
    @Override
    public void windowOpened(WindowEvent e)
    {
      LifecycleListener l = listener;
      if (l != null) {
        l.onWindowOpened(e.getWindow());
      }
    }

    @Override
    public void windowClosed(WindowEvent e)
    {
      DebugLog.log(logName, "Java shutdown handler: window closed");
      LifecycleListener l = listener;
      if (l != null) {
        l.onWindowClosed(e.getWindow());
      }
    }
  };

  /**
   * Returns true when the container is a window whose events can be watched: any container
   * DebugLog.getContainerType recognised.
   */
  public static boolean isSupportedContainer(int containerType, int containerMode, String logName)
  {
    DebugLog.log(logName, "Container type " + containerType + ", mode " + containerMode);
    return containerType != DebugLog.CONTAINER_NONE;
  }

  public JavaShutdownHandler(String logName, Window window, int containerType, int containerMode)
  {
    this.logName = logName;
    this.window = window;
    this.containerType = containerType;
    this.containerMode = containerMode;
    if (window != null) {
      window.addWindowListener(windowWatcher);
    }
  }

  /** Dialogs can be shown while the window is there and the applet is not yet shutting down. */
  @Override
  public boolean isActive()
  {
    return window != null && !shuttingDown;
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    shuttingDown = enabled;
  }

  /** Stops watching the window and tells the listener, once, that the handler is released. */
  @Override
  public void onHide()
  {
    try {
      if (window != null) {
        window.removeWindowListener(windowWatcher);
        window = null;
      }
    } finally {
      LifecycleListener l = listener;
      listener = null;
      if (l != null) {
        l.shutdown2();
      }
    }
  }

  @Override
  public void onShow()
  {
    DebugLog.log(logName, "Java shutdown handler: stop finished (container type " + containerType
        + ", mode " + containerMode + ")");
  }

  @Override
  public void onExtension(LifecycleListener l)
  {
    listener = l;
  }
}
