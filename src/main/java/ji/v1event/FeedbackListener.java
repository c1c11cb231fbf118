package ji.v1event;

import java.util.EventListener;

/**
 * Receives the FeedbackEvents of a server connection.
 */
public interface FeedbackListener extends EventListener {
    public void feedbackReceived(FeedbackEvent event);
}
