/*
 * Callback interface that receives PointerEvent notifications.
 */
package ji.v1event;

import java.util.EventListener;

public interface PointerListener extends EventListener { 
    public void onPointer(PointerEvent pe);
}
