package ji.v1event;

import java.util.EventObject;

/**
 * Progress report of a server job (burning, searching ...): a status code, a percentage and a
 * message (text or data) as read from the server's feedback lines.
 */
public class FeedbackEvent extends EventObject {

    private final int status;
    private final int percent;
    private final String message;

    public FeedbackEvent(Object source, int status, int percent, String message) {
        super(source);
        this.status = status;
        this.percent = percent;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public int getPercent() {
        return percent;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "jiFeedbackEvent(" + status + ", " + percent + "%, " + message + ")";
    }
}
