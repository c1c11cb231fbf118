package ji.v1event;

import java.util.EventListener;

/**
 * Marks a view that follows the navigation state of its document. Its implementer (the annotation
 * host) is told through its own view methods, so the interface declares no method.
 */
public interface StateListener2 extends EventListener {
}
