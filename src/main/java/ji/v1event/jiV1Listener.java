package ji.v1event;

/**
 * Listener of a filter's work: status changes (StatusListener2) and page count changes
 * (DocumentChangeListener).
 */
public interface jiV1Listener extends StatusListener2, DocumentChangeListener {
}
