/*
 * Wraps a payload for delivery to a DispatchListener and tracks its progress. Listeners can mark
 * it handled or consumed, and the processing side ends it with finish or fail. checkDone lets
 * another thread poll for completion; once a failure has been recorded, it rethrows that failure
 * wrapped in ExceptionWrapper.
 */
package ji.v1event;

import java.util.EventObject;

import app.util.ExceptionWrapper;

public class DispatchEvent extends EventObject {
    Object payload = null;
    boolean async = false;
    boolean consumed  = false;
    boolean handled  = false;

    private boolean cancelled = false;
    /**
     * Volatile, so a polling thread sees finish or fail without locking. fail writes error before
     * done, so a reader that sees done also sees error.
     */
    private volatile boolean done = false;
    private String tag = null;
    private Throwable error = null;

    public DispatchEvent(Object userObject, Object payload, boolean async) {
      super(userObject);
      this.payload = payload;
      this.async = async;
    }

    public final void setHandled(boolean h) {
      handled = h;
    }

    public final void markConsumed() {
      consumed  = true;
    }

    public final boolean isConsumed() {
      return this.consumed ;
    }

    public final boolean isAsync() {
      return async;
    }

    @Override
    public final String toString() {
      return "jiDispatchEvent(" + payload + ")";
    }

    public final Object getPayload() {
      return payload;
    }

    public final boolean isCancelled() {
      return cancelled;
    }

    public void finish() {
        done = true;
    }

    public void fail(Throwable x) {
        this.error = x;
        done = true;
    }

    public boolean checkDone() {
        boolean d = done;
        if (d && error != null) throw new ExceptionWrapper(error);
        return d;
    }
}
