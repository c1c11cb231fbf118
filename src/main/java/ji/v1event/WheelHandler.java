package ji.v1event;

/**
 * Passes mouse wheel movements of a panel on to its EventHandler.
 */
public interface WheelHandler {

    public void attach(EventHandler handler);

    public void detach(EventHandler handler);
}
