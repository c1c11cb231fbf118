/*
 * Connects EventHandlers that are AWT components to mouse wheel input. attach registers one
 * MouseWheelListener per handler and records it, so detach can remove that same listener later.
 * Each wheel movement is wrapped in an Event and given to the handler's handleEvent.
 */
package ji.v1event;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashMap;
import java.util.Map;

import valritor.logging.jiLogManager;

/**
 * WheelHandler built on the AWT mouse wheel listener: a handler that is a Component gets a
 * MouseWheelListener that passes each wheel movement to handleEvent as an Event.
 */
public class NativeWheelHandler implements WheelHandler {

    private final String logTag;
    /**
     * Handler to its listener, locked on itself; a second attach of the same handler adds no
     * duplicate listener.
     */
    private final Map<EventHandler, MouseWheelListener> attached = new HashMap<EventHandler, MouseWheelListener>();

    public NativeWheelHandler(String par) {
        logTag = par;
    }

    @Override
    public void attach(final EventHandler handler) {
        // Non-component handlers get no listener, so detach later finds nothing to remove.
        if (!(handler instanceof Component)) {
            return;
        }
        synchronized (attached) {
            if (attached.containsKey(handler)) {
                return;
            }
            MouseWheelListener listener = new MouseWheelListener() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    // Exceptions from handleEvent are logged under the tag instead of reaching the
                    // AWT event thread.
                    try {
                        handler.handleEvent(new Event(handler, e));
                    } catch (Exception x) {
                        jiLogManager.handleException(logTag, x);
                    }
                }
            };
            attached.put(handler, listener);
            ((Component) handler).addMouseWheelListener(listener);
        }
    }

    @Override
    public void detach(EventHandler handler) {
        synchronized (attached) {
            // Detaching a handler that was never attached finds no listener and does nothing.
            MouseWheelListener listener = attached.remove(handler);
            if (listener != null) {
                ((Component) handler).removeMouseWheelListener(listener);
            }
        }
    }
}
