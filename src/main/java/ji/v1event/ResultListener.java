/*
 * Callback contract that passes an EventTarget result to onResult.
 */
package ji.v1event;

import java.util.EventListener;

public interface ResultListener extends EventListener {

    public void onResult(EventTarget evt);
}
