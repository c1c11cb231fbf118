/*
 * Binds an EventHandler to a NativeWheelHandler created for the given id, and unbinds it on
 * detach. If the native handler cannot be built, the failure is logged once across all instances
 * and this object does nothing.
 */
package ji.v1event;

import valritor.logging.jiLogManager;

/**
 * Attaches an event handler to the native mouse wheel listener.
 *
 */

public class MouseWheelHandler {

    WheelHandler wheelHandler = null;
    WheelHandler extWheelHandler = null;
    /**
     * Shared by all instances, so a load failure is logged only the first time.
     */
    static boolean warned = false;

    // ----------------------------------------------------------
    public MouseWheelHandler(EventHandler handler, String par) {
        try {
            try {
                wheelHandler = new NativeWheelHandler(par);
            } catch (Throwable ta) {
                wheelHandler = null;
                if (!warned) {
                    warned = true;
                    jiLogManager.logText(par, "Unable to load mouse wheel listener: " + ta.getMessage());
                }
            }
            if (wheelHandler != null) {
                wheelHandler.attach(handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ----------------------------------------------------------
    public void detach(EventHandler handler) {
        if (wheelHandler != null) {
            wheelHandler.detach(handler);
            // Cleared so a second detach call no longer reaches the native handler.
            wheelHandler = null;
        } else if (extWheelHandler != null) {
            extWheelHandler.detach(handler);
        }
    }
}
