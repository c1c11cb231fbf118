/*
 * Callback interface that receives MouseActionEvent notifications fired by MouseTracker.
 */
package ji.v1event;

import java.util.EventListener;

public interface MouseActionListener extends EventListener { 
    public void onMouseAction(MouseActionEvent jme);
}
