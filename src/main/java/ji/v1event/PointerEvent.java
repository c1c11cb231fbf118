package ji.v1event;

import java.util.EventObject;

/**
 * A pointer event, sent to PointerListeners.
 */
public class PointerEvent extends EventObject {

    public PointerEvent(Object source) {
        super(source);
    }
}
