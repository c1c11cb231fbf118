/*
 * Callback contract for NavigationEvent state changes through onStateChanged.
 */
package ji.v1event;

import java.util.EventListener;

public interface StateListener extends EventListener {

    public void onStateChanged(NavigationEvent evt);
}
