/*
 * Fans mouse and mouse-motion events out, in registration order, to two separate listener lists.
 * Each add ignores a listener already present, and each remove does nothing for an absent one.
 * Delivery of one event runs inside a single try, so an exception from a listener stops delivery
 * to the remaining listeners for that event and is logged with a null tag. A listener that adds or
 * removes listeners during delivery makes the for-each iterator throw, which is caught and logged
 * in the same way.
 */
package ji.v1event;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import valritor.logging.jiLogManager;

/**
 * Forwards mouse and mouse motion events to registered listeners.
 */
public class MouseDispatcher implements MouseListener, MouseMotionListener {

    // ----------------------------------------------------------
    private List<MouseListener> mouseListeners;
    /**
     * Only mouseMoved and mouseDragged use this list; the five button and crossing callbacks use
     * mouseListeners.
     */
    private List<MouseMotionListener> mouseMotionListeners;

    // ----------------------------------------------------------
    public MouseDispatcher() {
        // Both lists exist from construction onwards, so no method needs a null check.
        mouseListeners = new ArrayList<MouseListener>();
        mouseMotionListeners = new ArrayList<MouseMotionListener>();
    }

    // ----------------------------------------------------------
    @Override
    public void mouseReleased(MouseEvent evt) {
        try {
            // Listeners after a throwing one do not receive this event.
            for (MouseListener l : mouseListeners) {
                l.mouseReleased(evt);
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    // ----------------------------------------------------------
    @Override
    public void mousePressed(MouseEvent evt) {
        try {
            for (MouseListener l : mouseListeners) {
                l.mousePressed(evt);
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    // ----------------------------------------------------------
    @Override
    public void mouseEntered(MouseEvent evt) {
        try {
            for (MouseListener l : mouseListeners) {
                l.mouseEntered(evt);
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    // ----------------------------------------------------------
    @Override
    public void mouseExited(MouseEvent evt) {
        try {
            for (MouseListener l : mouseListeners) {
                l.mouseExited(evt);
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    // ----------------------------------------------------------
    @Override
    public void mouseClicked(MouseEvent evt) {
        try {
            for (MouseListener l : mouseListeners) {
                l.mouseClicked(evt);
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    // ----------------------------------------------------------
    @Override
    public void mouseMoved(MouseEvent evt) {
        try {
            for (MouseMotionListener l : mouseMotionListeners) {
                l.mouseMoved(evt);
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    // ----------------------------------------------------------
    @Override
    public void mouseDragged(MouseEvent evt) {
        try {
            for (MouseMotionListener l : mouseMotionListeners) {
                l.mouseDragged(evt);
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    // ----------------------------------------------------------
    public void addMouseListener(MouseListener l) {
        try {
            // contains compares by equals, so a listener equal to one already registered is not
            // added.
            if (!mouseListeners.contains(l)) {
                mouseListeners.add(l);
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    // ----------------------------------------------------------
    public void removeMouseListener(MouseListener l) {
        try {
            // remove drops only the first equal entry, and add's check keeps that the only one.
            if (mouseListeners.contains(l)) {
                mouseListeners.remove(l);
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    // ----------------------------------------------------------
    public void addMouseMotionListener(MouseMotionListener l) {
        try {
            if (!mouseMotionListeners.contains(l)) {
                mouseMotionListeners.add(l);
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }

    // ----------------------------------------------------------
    public void removeMouseMotionListener(MouseMotionListener l) {
        try {
            if (mouseMotionListeners.contains(l)) {
                mouseMotionListeners.remove(l);
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
    }
}
