package ji.v1event;

import java.util.EventObject;

/**
 * A delivered result, sent to ResultListeners.
 */
public class EventTarget extends EventObject {

    public EventTarget(Object source) {
        super(source);
    }
}
