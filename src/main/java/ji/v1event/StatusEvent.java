package ji.v1event;

import java.util.EventObject;

/**
 * Status change sent to a StatusListener2: a type code, a message and a progress value. A progress
 * event (type 4) may carry its value as the message, as in {@code new StatusEvent(this, 4, "0")}.
 * Decoders keep one event and update it (setMessage, setProgress) before each notification.
 */
public class StatusEvent extends EventObject {

    private int type;
    private String text;
    private int value;
    private boolean valueSet;
    private boolean indeterminate = false;
    private boolean progressVisible = true;
    private boolean active = true;

    public StatusEvent(Object source, int type) {
        this(source, type, "");
    }

    public StatusEvent(Object source, int type, String text) {
        super(source);
        this.type = type;
        this.text = text;
    }

    /** A status with or without a progress display (progressVisible). */
    public StatusEvent(Object source, int type, String text, boolean progressVisible) {
        this(source, type, text);
        this.progressVisible = progressVisible;
    }

    public StatusEvent(Object source, int type, int value) {
        this(source, type, String.valueOf(value), value);
    }

    public StatusEvent(Object source, int type, String text, int value) {
        this(source, type, text);
        setProgress(value);
    }

    /** The context (of the listener that reports) is not kept. */
    public StatusEvent(Object source, int type, String text, int value, Object context) {
        this(source, type, text, value);
    }

    public int getType() {
        return type;
    }

    /** An event for the listener to update during a long operation (source: the listener, type 4). */
    public static StatusEvent forListener(StatusListener2 listener) {
        return new StatusEvent(listener, 4, "");
    }

    public String getMessage() {
        return text;
    }

    public void setMessage(String message) {
        this.text = message;
    }

    /**
     * The progress value; when none was given, the message read as a whole number (0 if it is
     * not one).
     */
    public int getProgress() {
        if (valueSet) {
            return value;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public void setProgress(int value) {
        this.value = value;
        this.valueSet = true;
    }

    /** Progress of unknown length (no percentage). */
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public void setProgressVisible(boolean visible) {
        this.progressVisible = visible;
    }

    /** False once the operation the event reports on has ended. */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return "jiStatusEvent(" + type + "/" + text + ", " + getSource() + ")";
    }
}
