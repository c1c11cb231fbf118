package ji.applet.support;

import ji.ext.LifecycleListener;

/**
 * A shutdown handler of the applet: it tells whether shutdown dialogs can be shown, is told when
 * the applet shuts down, and is notified when stop and destroy have finished.
 */
public interface AppletCallback
{
  /** Returns true when the handler can still show dialogs while the applet shuts down. */
  boolean isActive();

  /** Tells the handler whether the applet is shutting down. */
  void setEnabled(boolean enabled);

  /** Called when destroy has finished; the handler releases what it holds. */
  void onHide();

  /** Called when stop has finished. */
  void onShow();

  /** Registers the listener that is told once the handler is released. */
  void onExtension(LifecycleListener l);
}
