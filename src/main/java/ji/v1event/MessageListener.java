package ji.v1event;

import java.util.EventListener;

/**
 * Receives the ViewEvents of a view.
 */
public interface MessageListener extends EventListener {
    public void handleViewEvent(ViewEvent event);
}
