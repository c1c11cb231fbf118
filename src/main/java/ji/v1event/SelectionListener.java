package ji.v1event;

import java.util.EventListener;

/**
 * Registered with a view to follow its selection. The views keep the listeners (add, remove)
 * but call none of them yet, so the interface declares no method.
 */
public interface SelectionListener extends EventListener {
}
