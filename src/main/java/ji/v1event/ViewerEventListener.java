package ji.v1event;

/**
 * The viewer's host (the applet), told by the document of every viewer event; it passes the event
 * to the page's scripts and returns their answer.
 */
public interface ViewerEventListener {
    public String javaScriptUpdate(EventMessage message);
}
