/*
 * Callback interface through which DispatchEvent payloads reach their handlers.
 */
package ji.v1event;

import java.util.EventListener;

public interface DispatchListener extends EventListener {
    public void onDispatch(DispatchEvent de);
}
