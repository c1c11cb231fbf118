package app.document;

import ji.v1event.StatusListener2;

/**
 * A request queued for a viewer's command processor: its request number (code), an argument, and
 * for some requests a number (arg) or a text (data). The processor marks it complete or failed,
 * which calls the hooks onFinished and onException; a cancelled command is completed as cancelled.
 * Threads that wait for a command synchronize on it.
 */
public class Command
{
  /** The request number. */
  public final int code;

  /** The request's argument: a page list, an event message or a status listener. */
  public Object argument;

  /** The request's number argument (for request 88, the document index). */
  public int arg;

  /**
   * The request's data: for request 174 the server event handler URL; for document requests a
   * text, the bytes or the source to open, or a search listener or term.
   */
  public Object data;

  /** Document requests: the first and second value (a page, zoom, angle, name, flag...). */
  public String parameter;
  public String secondParameter;
  /** Document requests: the target (a URL, page or region id) and a second one. */
  public String target;
  public String secondTarget;
  /** Document requests: a URL or path taken as given, and its options. */
  public String rawTarget;
  public String options;
  public String rawOptions;
  /** Document requests: further arguments. */
  public Object secondArgument;
  public Object thirdArgument;
  public Object extraArgument;
  public Object additionalArgument;
  /** Document requests: a list of values (names, URLs, flags) and a second list. */
  public Object[] values;
  public Object[] secondValues;
  /** Document requests: colours that go with values and secondValues. */
  public Object[] colors;
  public Object[] secondColors;
  /** Document requests: an argument whose type the request tells (bytes, a text, a URL...). */
  public Object payload;
  /** Document requests: a region of the page. */
  public java.awt.Rectangle bounds;
  /** Document requests: the cursor to show. */
  public java.awt.Cursor cursor;
  /** Search requests: the two search options. */
  public String searchOption;
  public String secondSearchOption;
  /** The command this one was made for, or null. */
  public Command parent;
  /** With true, a caller waits on this command for its outcome. */
  public boolean waitingForResult;
  /** With false, cancelling the pending commands leaves this one queued. */
  public boolean cancellable = true;

  private boolean succeeded;
  private Throwable exception;
  private Object result;

  /** With true, the viewer is left open when the command has run. */
  protected boolean keepOpen = false;

  private boolean cancelled = false;
  private boolean pending = false;
  private boolean interrupted = false;

  public Command(int code)
  {
    this.code = code;
  }

  public Command(int code, StatusListener2 listener)
  {
    this.code = code;
    this.argument = listener;
  }

  public Command(int code, Object argument, int arg)
  {
    this.code = code;
    this.argument = argument;
    this.arg = arg;
  }

  public Command(int code, Object argument, String data)
  {
    this.code = code;
    this.argument = argument;
    this.data = data;
  }

  /** Called by the processor when the command has run; calls onFinished. */
  public void complete()
  {
    onFinished();
  }

  /** Called by the processor when the command failed; calls onException. */
  public void fail(Throwable error)
  {
    onException(error);
  }

  /** Completes the command as cancelled, without running it. */
  public void cancel()
  {
    setCancelled(true);
    complete();
  }

  public synchronized void setCancelled(boolean cancelled)
  {
    this.cancelled = cancelled;
  }

  /**
   * Marks the command as waiting for its outcome to be approved (for a close request, that the
   * unsaved annotations were saved); setPending(false) approves it.
   */
  public synchronized void setPending(boolean pending)
  {
    this.pending = pending;
  }

  /** Whether the command may go ahead: it is not waiting for approval and was not cancelled. */
  public synchronized boolean isApproved()
  {
    return !pending && !cancelled;
  }

  /** Whether the command runs at once on the calling thread instead of being queued. */
  public boolean isImmediate()
  {
    return false;
  }

  /** Asks the running command to stop early; a command checks isInterrupted while it runs. */
  public synchronized void interrupt()
  {
    interrupted = true;
  }

  public synchronized boolean isInterrupted()
  {
    return interrupted;
  }

  public synchronized boolean isCancelled()
  {
    return cancelled;
  }

  /** Whether cancelling the pending commands may cancel this one. */
  public boolean isCancellable()
  {
    return cancellable;
  }

  /** The command this one was made for, or null. */
  public Command getParentCommand()
  {
    return parent;
  }

  /** Whether a caller waits on this command for its outcome. */
  public boolean isWaitingForResult()
  {
    return waitingForResult;
  }

  /** Records that the command ran; completes it. */
  public void markSucceeded()
  {
    succeeded = true;
    complete();
  }

  /** Records that the command failed with the error; fails it. */
  public void markFailed(Throwable error)
  {
    succeeded = false;
    exception = error;
    fail(error);
  }

  /** Records the error the command ended with. */
  public void setException(Throwable error)
  {
    exception = error;
  }

  /** The outcome of a request that answers yes or no. */
  public void setResult(Boolean value)
  {
    result = value;
  }

  /** The outcome of a request that answers with a text. */
  public void setResultText(String text)
  {
    result = text;
  }

  /** The outcome of a request that answers with an object. */
  public void setResultObject(Object value)
  {
    result = value;
  }

  /** Drops the command's arguments and outcome once no caller waits for it. */
  public void dispose()
  {
    release();
    values = null;
    secondValues = null;
    colors = null;
    secondColors = null;
    payload = null;
    secondArgument = null;
    thirdArgument = null;
    extraArgument = null;
    additionalArgument = null;
    parent = null;
    result = null;
    exception = null;
  }

  /** Drops the command's arguments once it has left the queue. */
  public void release()
  {
    argument = null;
    data = null;
  }

  /** Called when the command has been completed (also when cancelled). */
  public void onFinished()
  {
  }

  /** Called when the command failed with the error. */
  public void onException(Throwable error)
  {
  }

  @Override
  public String toString()
  {
    return "Command " + code + (cancelled ? " (cancelled)" : "");
  }
}
