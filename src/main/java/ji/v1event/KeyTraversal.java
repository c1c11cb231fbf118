/*
 * Routes keyboard events within a component tree. Each press, release or typed key is first
 * offered to target listeners whose component lies in the same frame as the event source, unless a
 * key handler claims that key code. An unconsumed press is then recorded as the last key and, for
 * Tab, drives focus traversal through the ComponentTree given to setTree. Key handlers and target
 * listeners are kept in two separate lists, and neither list takes duplicates on add. Disabling
 * stops all routing and clears the recorded key.
 */
package ji.v1event;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import ui.awt.ComponentUtils;
import app.util.ThreadUtil;

import valritor.logging.jiLogManager;

/**
 * Forwards key events to target listeners and handles tab traversal.
 *
 */

public class KeyTraversal implements KeyListener {

	/**
	 * Supplies traversal order and must be set with setTree before a Tab press; otherwise the
	 * lookup throws inside the traversal try block and focus goes back to the event source.
	 */
	ComponentTree tree;
    /**
     * Created on the first addTargetListener call, so every reader checks it for null.
     */
    private List<TargetListener> listeners;
    /**
     * Registered key code and component pairs; any entry for a key code blocks target-listener
     * delivery for that code, whatever its component.
     */
    private List<KeyHandler> keyHandlers;
    private boolean enabled = true;
    /**
     * -1 means no key is currently recorded as held.
     */
    private int lastKeyCode = -1;
    private String logTag;

    public KeyTraversal(String par) {
        keyHandlers = new ArrayList<KeyHandler>();
        logTag = par;
    }

    final public void setEnabled(boolean value) {
        enabled = value;
        // Clearing here keeps a key pressed before disabling from still being reported by
        // getLastKeyCode after re-enabling.
        if (!enabled) {
            lastKeyCode = -1;
        }
    }

    final public void resetLastKey() {
        lastKeyCode = -1;
    }

    final public void setTree(ComponentTree cht) {
        tree = cht;
    }

    public void addKeyHandler(int keyCode, Component c) {
        // A null component is ignored, and a pair already present is not added a second time.
        if ((c != null) && (indexOfKeyHandler(keyCode, c) < 0)) {
            keyHandlers.add(new KeyHandler(keyCode, c));
        }
    }

    public void removeKeyHandler(int keyCode, Component c) {
        try {
            if (c != null) {
                int idx = indexOfKeyHandler(keyCode, c);
                if (idx >= 0) {
                    keyHandlers.remove(idx);
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(logTag, e);
        }
    }

    /**
     * Drops each handler whose component is null, has no parent, or is matched against c by
     * ComponentUtils.isAncestorOf, then drops null entries; failures are printed to the console
     * rather than logged.
     */
    public void removeComponent(Component c) {
        try {
            if (c != null) {
                int i = 0;
                Component hc;
                boolean reiterate = true;
                boolean found = false;
                // Each pass restarts from index 0 after a removal, because removing shifts later
                // entries down and the cached size no longer matches the list.
                while (reiterate) {
                    int size = keyHandlers.size();
                    reiterate = false;
                    // set to true if found and removed
                    found = false;
                    // A pass stops at its first match; a pass that finds nothing ends the outer
                    // loop.
                    for (i = 0; i < size && !found; i++) {
                        // try next component
                        hc = keyHandlers.get(i).getComponent();
                        // possible non existing component
                        if (hc == null || ComponentUtils.isAncestorOf(hc, c, logTag) || (hc != null && hc.getParent() == null)) {
                            keyHandlers.remove(i);
                            found = true;
                            reiterate = true;
                        }
                    }
                }
                // validate the structure
                for (int x = 0; x < keyHandlers.size(); x++) {
                    if (keyHandlers.get(x) == null) {
                        keyHandlers.remove(x);
                    }
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    public int getLastKeyCode() {
        return lastKeyCode;
    }

    /**
     * Returns the first index whose key code and component both match, with components compared by
     * equals, or -1; a failure during the scan is logged and also yields -1.
     */
    private int indexOfKeyHandler(int keyCode, Component c) {
        int retval = -1;
        try {
            int size = keyHandlers.size();
            KeyHandler kh;
            for (int x = 0; x < size; x++) {
                kh = keyHandlers.get(x);
                if (kh.getKeyCode() == keyCode && kh.getComponent().equals(c)) {
                    retval = x;
                    break;
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(logTag, e);
        }
        return retval;
    }

    /**
     * Matches on key code alone, so a handler registered for any component blocks notification for
     * that code.
     */
    private int indexOfKeyCode(int keyCode) {
        int retval = -1;
        try {
            int size = keyHandlers.size();
            for (int x = 0; x < size; x++) {
                if (keyHandlers.get(x).getKeyCode() == keyCode) {
                    retval = x;
                    break;
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(logTag, e);
        }
        return retval;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        if (!enabled) {
            return;
        }
        // Target listeners run first; if one of them consumes the press, the key is neither
        // recorded nor used for traversal.
        notifyPressed(evt);
        try {
            // if the "if" block below modifies the state then assume done, otherwise process the standard state
            if (!evt.isConsumed()) {
                lastKeyCode = evt.getKeyCode();
                // Logs only when network or key tracing is on, and adds the modifier text only
                // when a modifier is held.
                if (jiLogManager.isTraceNet() || jiLogManager.isTrace(jiLogManager.TRACE_KEYS)) {
                    if (evt.getModifiers() != 0) {
                        jiLogManager.logText(logTag, "KeyPressed: " + lastKeyCode + "(" + KeyEvent.getKeyModifiersText(evt.getModifiers()) + "/" + evt.getKeyChar() + "-" + KeyEvent.getKeyText(lastKeyCode) + ")");
                    } else {
                        jiLogManager.logText(logTag, "KeyPressed: " + lastKeyCode + "(" + evt.getKeyChar() + "-" + KeyEvent.getKeyText(lastKeyCode) + ")");
                    }
                }
                // Traversal needs a Component source so its neighbour can be looked up in the
                // tree.
                if (evt.getKeyCode() == KeyEvent.VK_TAB && evt.getSource() instanceof Component) {
                     
                    try {
                        boolean flag = true;
                        Component next = null;
                        Component comp = (Component) evt.getSource();
                        Component cref = comp;  // the complete ref
                        // Walks backwards while Shift is held and forwards otherwise, skipping
                        // candidates that are hidden, blocking or entirely off-screen, and
                        // continuing from each skipped one until a candidate qualifies or the tree
                        // returns null.
                        while (flag) { // flag if need to loop
                            flag = false;
                            if (evt.isShiftDown()) {
                                next = tree.getPrevious(cref);
                            } else {
                                next = tree.getNext(cref);
                            }
                            // there is a next
                            if (next != null) {
                                // verify visible
                                if (!next.isVisible()) {
                                    flag = true;
                                } else {
                                    // verify not blocking
                                    if (((Focusable) next).isBlocking()) {
                                        flag = true;
                                    } else {
                                        // none of the above
                                        Rectangle r = next.getBounds();
                                        // not one pixel visible
                                        if ((r.x + r.width) <= 0 || (r.y + r.height) <= 0) {
                                            flag = true;
                                        }
                                    }
                                }
                            }
                            // Moves the walk past the skipped candidate; when next is null the
                            // loop ends anyway because flag stayed false.
                            cref = next;
                        }
                        
                        // if null then assume getting out
                        if (next == null) {
                            // With no qualifying neighbour, the source is removed from the tree
                            // before focus is sent back to it.
                            tree.remove(comp);
                        }
                        if (next != null) { // redirect focus to next component
                            // The event is consumed in every branch so AWT's own traversal does
                            // not act on the same Tab; focus moves only if
                            // ThreadUtil.shouldRedirectFocus allows it.
                            evt.consume();
                            if (ThreadUtil.shouldRedirectFocus()) {
                                ThreadUtil.redirectFocus(next);
                            }
                        } else {
                            evt.consume(); // don't let AWT have it again
                            if (ThreadUtil.shouldRedirectFocus()) {
                                ThreadUtil.redirectFocus((Component) evt.getSource());
                            }
                        }
                    } catch (Exception e) { // if error then assume current
                        // On any traversal error the source keeps focus, as in the no-neighbour
                        // case, but the tree is left unchanged.
                        try {
                            evt.consume();
                            if (ThreadUtil.shouldRedirectFocus()) {
                                ThreadUtil.redirectFocus((Component) evt.getSource());
                            }
                        } catch (Exception ex) {
                            jiLogManager.handleException(logTag, ex);
                        }
                    }
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(logTag, e);
        }
    }

    @Override
    public void keyReleased(KeyEvent k) {
        // Cleared before the enabled check, so a release always ends the recorded key, even while
        // disabled.
        lastKeyCode = -1;
        if (!enabled) {
            return;
        }
        notifyReleased(k);
    }

    @Override
    public void keyTyped(KeyEvent k) {
        if (!enabled) {
            return;
        }
        notifyTyped(k);
    }

    final public void addTargetListener(KeyListener listener, Component target) {
        try {
            if (listeners == null) {
                listeners = new ArrayList<TargetListener>(2);
            }
            // Duplicates are judged by listener alone, so adding the same listener again with
            // another target keeps the first target.
            if (indexOfListener(listener) < 0) {
                listeners.add(new TargetListener(listener, target));
            }
        } catch (Exception e) {
            jiLogManager.handleException(logTag, e);
        }
    }

    final public void removeTargetListener(KeyListener listener) {
        try {
            if (listeners != null) {
                int idx = indexOfListener(listener);
                if (idx >= 0) {
                    listeners.remove(idx);
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(logTag, e);
        }
    }

    /**
     * Linear scan comparing stored listeners by equals; returns -1 when the listener is absent or
     * the list has not been created.
     */
    private final int indexOfListener(KeyListener listener) {
        int retval = -1;
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i).getListener().equals(listener)) {
                    retval = i;
                    break;
                }
            }
        }
        return retval;
    }

    private final void notifyPressed(KeyEvent evt) {
        TargetListener ob;
        // only when no key handler is registered for this key code
        if (listeners != null && indexOfKeyCode(evt.getKeyCode()) < 0) {
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                if (!evt.isConsumed()) {
                    ob = listeners.get(i);
                    if (evt != null && ob != null) {
                        // check if target component is in scope
                        if (sameSource(evt.getSource(), ob.getComponent())) {
                            ob.getListener().keyPressed(evt);
                        }
                    }
                }
            }
        }
    }

    private final void notifyReleased(KeyEvent evt) {
        TargetListener ob;
        // only when no key handler is registered for this key code
        if (listeners != null && indexOfKeyCode(evt.getKeyCode()) < 0) {
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                if (!evt.isConsumed()) {
                    ob = listeners.get(i);
                    if (evt != null && ob != null) {
                        // check if target component is in scope
                        if (sameSource(evt.getSource(), ob.getComponent())) {
                            ob.getListener().keyReleased(evt);
                        }
                    }
                }
            }
        }
    }

    private final void notifyTyped(KeyEvent evt) {
        TargetListener ob;
        // only when no key handler is registered for this key code
        if (listeners != null && indexOfKeyCode(evt.getKeyCode()) < 0) {
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                if (!evt.isConsumed()) {
                    ob = listeners.get(i);
                    if (evt != null && ob != null) {
                        // check if target component is in scope
                        if (sameSource(evt.getSource(), ob.getComponent())) {
                            ob.getListener().keyTyped(evt);
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when both components resolve to the same containing frame; a source that is not a
     * Component gives false, and any exception from the lookup or the comparison is logged and
     * gives false.
     */
    private final boolean sameSource(Object eventSource, Component target) {
        boolean retval = false;
        try {
            if (eventSource instanceof Component) {
                if (ComponentUtils.getContainingFrame((Component) eventSource).equals(ComponentUtils.getContainingFrame(target))) {
                    retval = true;
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(logTag, e);
        }
        return retval;
    }

    /**
     * Plain pair of a key code and the component that claims it; it has no behaviour beyond its
     * getters and serves only lookups.
     */
    class KeyHandler {

        int keyCode = -999;
        Component component = null;

        public KeyHandler(int keyCode, Component c) {
            this.keyCode = keyCode;
            component = c;
        }

        final public int getKeyCode() {
            return keyCode;
        }

        final public Component getComponent() {
            return component;
        }
    }

    /**
     * Pairs a forwarded listener with the component whose frame scopes its delivery.
     */
    class TargetListener {

        private KeyListener listener = null;
        private Component component = null;

        public TargetListener(KeyListener listener, Component c) {
            this.listener = listener;
            component = c;
        }

        final public KeyListener getListener() {
            return listener;
        }

        final public Component getComponent() {
            return component;
        }
    }
}
