package ji.applet.support;

import app.document.Command;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

/**
 * Follows the status of the shutdown handler's close command and writes it to the handler's log.
 */
public class SaveStatusListener implements StatusListener2
{
  private final JsShutdownHandler handler;
  private Command command;

  public SaveStatusListener(JsShutdownHandler handler)
  {
    this.handler = handler;
  }

  /** Sets the command whose status this listener follows. */
  public void setDocument(Command command)
  {
    this.command = command;
  }

  @Override
  public void statusChanged(StatusEvent se)
  {
    if (handler != null && command != null) {
      handler.logMessage("close command status: " + se);
    }
  }
}
