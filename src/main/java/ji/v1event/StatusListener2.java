/*
 * Callback interface that receives StatusEvent notifications through statusChanged.
 */
package ji.v1event;

import java.util.EventListener;

public interface StatusListener2 extends EventListener { 
    public void statusChanged(StatusEvent se);
}
