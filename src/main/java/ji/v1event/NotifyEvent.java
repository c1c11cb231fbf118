package ji.v1event;

import java.util.EventObject;

/**
 * Notification sent to NotifyListeners: a type code and a value (a text, a flag or a Point).
 * A notification made with a text only has type 1.
 */
public class NotifyEvent extends EventObject {

    private final int type;
    private final Object value;

    public NotifyEvent(Object source, int type, Object value) {
        super(source);
        this.type = type;
        this.value = value;
    }

    public NotifyEvent(Object source, String text) {
        this(source, 1, text);
    }

    /** 1 for a text (the value), 4 for a menu request (the value is its screen location). */
    public int getType() {
        return type;
    }

    /** The text, the flag (true on a key's press, false on its release) or the Point. */
    public Object getValue() {
        return value;
    }
}
