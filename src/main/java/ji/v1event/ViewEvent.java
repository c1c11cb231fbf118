package ji.v1event;

import java.awt.AWTEvent;

/**
 * Event of a view (drag start/end of a resize handle, repaint requests, annotation changes ...)
 * sent to MessageListeners or dispatched to a view component: an id and an optional value (a
 * Point, a number, a flag or a text). The ids are below the AWT event ids.
 */
public class ViewEvent extends AWTEvent {

    private final Object data;
    private boolean consumed = false;

    public ViewEvent(Object source, int id, Object data) {
        super(source, id);
        this.data = data;
    }

    public int getId() {
        return getID();
    }

    @Override
    public void consume() {
        consumed = true;
    }

    @Override
    public boolean isConsumed() {
        return consumed;
    }

    @Override
    public String toString() {
        return "jiViewEvent(" + getID() + "/" + data + ", " + getSource() + ")";
    }
}
