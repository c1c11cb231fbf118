package ji.v1event;

import java.util.EventListener;

/**
 * Told when the page count of a document changes (type 10), is final (11) or a page is updated
 * (12).
 */
public interface DocumentChangeListener extends EventListener {
    public void documentChanged(PageCountEvent event);
}
