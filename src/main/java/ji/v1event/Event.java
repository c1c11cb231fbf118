package ji.v1event;

import java.awt.AWTEvent;
import java.util.EventObject;

/**
 * Event that a panel passes on to its EventHandlers, for example a mouse wheel movement reported
 * by a wheel handler. It carries the AWT event it was made from.
 */
public class Event extends EventObject {

    private final AWTEvent cause;

    public Event(Object source, AWTEvent cause) {
        super(source);
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "jiEvent(" + cause + ")";
    }
}
