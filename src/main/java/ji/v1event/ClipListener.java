/*
 * Callback interface that receives ClipEvent clipboard requests.
 */
package ji.v1event;

import java.util.EventListener;

public interface ClipListener extends EventListener {
    public void onClipEvent(ClipEvent ce);
}
