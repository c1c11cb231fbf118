package ji.v1event;

import java.util.EventObject;

/**
 * A navigation state change, sent to StateListeners.
 */
public class NavigationEvent extends EventObject {

    public NavigationEvent(Object source) {
        super(source);
    }
}
