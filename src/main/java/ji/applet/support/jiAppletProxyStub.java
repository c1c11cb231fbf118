package ji.applet.support;

import viewer.applet.ViewONE_AppletImpl;

/**
 * The applet object handed to the page's shutdown handler script. The script calls the unload
 * methods on it; they go to the applet until the stub is released.
 */
public class jiAppletProxyStub
{
  private ViewONE_AppletImpl applet;

  public jiAppletProxyStub(ViewONE_AppletImpl applet)
  {
    this.applet = applet;
  }

  /** Returns true while the stub holds an applet. */
  public boolean installed()
  {
    return applet != null;
  }

  /** Drops the applet; later calls from the script do nothing. */
  public void releaseResources()
  {
    applet = null;
  }

  /** Forwarded to the applet's onBeforeUnload; an empty string once released. */
  public Object onBeforeUnload(String reason)
  {
    ViewONE_AppletImpl a = applet;
    return (a == null) ? "" : a.onBeforeUnload(reason);
  }

  /** Forwarded to the applet's onBeforeUnloadResponse; an empty string once released. */
  public Object onBeforeUnloadResponse(boolean leavePage)
  {
    ViewONE_AppletImpl a = applet;
    return (a == null) ? "" : a.onBeforeUnloadResponse(leavePage);
  }
}
