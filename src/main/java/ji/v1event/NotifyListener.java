/*
 * Callback contract for receiving NotifyEvent notifications through onNotify.
 */
package ji.v1event;

import java.util.EventListener;

public interface NotifyListener extends EventListener {

    public void onNotify(NotifyEvent evt);

}
