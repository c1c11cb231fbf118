package ji.v1base;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import ui.awt.AnnotationGroup;
import app.graphic.Activatable;
import app.graphic.Border;
import app.graphic.GraphicsUtil;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.ComponentTree;
import ji.v1event.Event;
import ji.v1event.EventHandler;
import ji.v1event.Focusable;
import ji.v1event.MouseTracker;
import ji.v1event.MouseWheelHandler;

import valritor.logging.jiLogManager;

/**
 * This class provides a panel with a custom border.
 *
 */
public class JiPanel extends Panel implements Focusable, KeyListener, EventHandler {

    /**
     * Tree used for keyboard traversal; stays null until setComponentTree is called.
     */
    ComponentTree componentTree;

    private final Border border = new Border();
    private boolean painting;
    private Insets margins;

    private boolean focused;
    private boolean disposed;
    private boolean enabled = true;

    /**
     * Shared by every panel built with a constructor that assigns an id; ids are "1", "2", ... in
     * construction order.
     */
    private static int instanceCount;
    private String instanceId;
    private boolean blocking;

    private MouseWheelHandler mouseWheelHandler;
    private String tooltip;
    private boolean borderVisible = true;


    protected final String parentId;
    private static Object lock = new Object();

    protected boolean customPaint = false;
    // ------------------------------------------------------

    /**
     * Create a new panel.
     *
     * @param par the jili id
     */
    public JiPanel(final String par) {
        // The first panel built this way gets instance id "1", the next one "2".
        super();
        instanceCount++;
        instanceId = String.valueOf(instanceCount);
        parentId = par;
        init(parentId);
    }

    /**
     * Create a panel without assigning an instance id.
     *
     * @param par the jili id
     * @param isDoubleBuffered not used
     */
    public JiPanel(final String par, final boolean isDoubleBuffered) {
        // This constructor leaves instanceId null until setInstanceId is called.
        super();
        parentId = par;
        init(parentId);
    }

    public JiPanel(final String par, final LayoutManager l) {
        super();
        instanceCount++;
        instanceId = String.valueOf(instanceCount);
        parentId = par;
        init(parentId);
        // The layout is applied after init, so registration and handler setup run before the panel
        // has its final layout.
        super.setLayout(l);
    }

    public void setBorderVisible(boolean value) {
        borderVisible = value;
    }

    /**
     * Get this window's tooltip
     *
     * @return returns this component's tooltip text
     */
    @Override
    public String getDescription() {
        return tooltip;
    }

    // ------------------------------------------------------
    @Override
    public ComponentTree getComponentTree() {
        return componentTree;
    }

    // ------------------------------------------------------
    @Override
    public void setComponentTree(ComponentTree tree) {
        this.componentTree = tree;
    }

    @Override
    public void handleEvent(Event event) {
        dispatchPanelEvent(event);
    }
    // =========================================================================
    //                         RESOURCE ACCESS METHODS
    // =========================================================================

    // ------------------------------------------------------
    /**
     * Sets this panel's border color.
     *
     * @param color the border color
     */
    final public void setBorderColor2(final Color color) {
        try {
            border.setHighlightColor(color);
            repaint();
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    // ------------------------------------------------------
    public void setInstanceId(String id) {
        instanceId = id;
    }

    public String getInstanceId() {
        return instanceId;
    }

    // ------------------------------------------------------
    /**
     * Gets the parent id of this panel.
     *
     * @return the jili id
     */
    public String getParentId() {
        return parentId;
    }

    // ------------------------------------------------------
    /**
     * Reports this panel as opaque unless it is an activatable panel with custom painting.
     *
     * @return false for a custom painted activatable panel, otherwise true
     */
    @Override
    public boolean isOpaque() {
        // Only a custom painted panel that is also Activatable reports itself as transparent;
        // every other panel is opaque.
        return !customPaint || !(this instanceof Activatable);
    }

    // ------------------------------------------------------
    /**
     * Initializes this panel.
     *
     * @param par the jili identifier
     */
    private void init(final String par) {
        try {
            // In server mode nothing is registered or attached and customPaint stays false.
            if (!ViewerUtil.isServerMode()) {
                // The component is registered before it is bound, and handlers are attached only
                // after both steps.
                ThreadUtil.registerComponent(this, par);
                ThreadUtil.bindComponent(par, this);
                // start key event handler
                ViewerUtil.startKeyHandler(par, this);
                // start mouse handlers
                ViewerUtil.addMouseHandlers(this);
                addKeyListener(this);
                customPaint = ThreadUtil.getTheme(par).isCustomPaint(par);
            }
        } catch (final Throwable t) {
            jiLogManager.handleException(par, t);
        }
    }

    private final void initMouseWheel(String parentId) {
        try {
            // Creates the wheel handler at most once; releaseMouseWheel clears it so a later call
            // can create a new one.
            if (mouseWheelHandler == null) {
                mouseWheelHandler = new MouseWheelHandler(this, parentId);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    // =========================================================================
    //                           SETTER/GETTER METHODS
    // =========================================================================
    // ------------------------------------------------------
    /**
     * Detaches the key listener for this component.
     */
    public void detachKeyListener() {
        removeKeyListener(this);
    }

    // ------------------------------------------------------
    /**
     * Sets the enabled status of this panel to the value passed.
     *
     * @param value the enabled value
     */
    @Override
    public void setEnabled(final boolean value) {
        // Only a real change is passed to AWT; repeated calls with the same value do nothing.
        if (enabled != value) {
            enabled = value;
            super.setEnabled(value);
            // clear the registration when a registered panel gets disabled
            if (!value && ThreadUtil.isRegistered(parentId, this)) {
                ThreadUtil.clearRegistration(parentId);
            }
        }
    }

    // ------------------------------------------------------
    /**
     * Sets the margin wrapper around this panel.
     *
     * @param value an insets value the four corners' dimensions
     */
    public void setMargins(final Insets value) {
        // A copy is stored, so later changes to the caller's Insets do not affect this panel; a
        // null value throws.
        margins = new Insets(value.top, value.left, value.bottom, value.right);
    }

    // ------------------------------------------------------
    /**
     * Returns the insets for this panel.
     *
     * @return the insets that should border the panel
     */
    @Override
    public Insets getInsets() {
        // Margins, once set, fully replace the border insets; this class never sets them back to
        // null.
        if (margins == null) {
            return border.getInsets();
        } else {
            return margins;
        }
    }

    // ------------------------------------------------------
    /**
     * Sets the width of the panel border.
     *
     * @param value the user pre-defined border width constant
     */
    public void setBorderWidth(final int value) {
        try {
            // Erase the old border while the old width is still set, otherwise the pixels of a
            // wider old border would stay on screen.
            if (value != border.getStyle()) {
                final Graphics g = getGraphics();
                try {
                    border.clear(this, g);
                } finally {
                    if (g != null) {
                        g.dispose();
                    }
                }
                border.setStyle(value);
                repaint();
            }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    // ------------------------------------------------------
    /**
     * Sets border shade color.
     *
     * @param c the border color
     */
    public void setBorderShade(final Color c) {
        border.setShadowColor(c);
    }

    // ------------------------------------------------------
    /**
     * Returns the second color of the graphical border.
     *
     * @return the second color of the graphical border.
     */
    public Color getBorderColor() {
        return border.getHighlightColor();
    }

    // ------------------------------------------------------
    /**
     * Returns the shade color of the border.
     *
     * @return the shade color of the border.
     */
    public Color getBorderShade() {
        return border.getShadowColor();
    }

    // ------------------------------------------------------
    /**
     * Repaints this window's border.
     */
    public void paintBorder() {
        // Failures, including painting before a graphics context is available, are logged instead
        // of thrown.
        try {
            if (borderVisible) {
                final Graphics g = getGraphics();
                try {
                    border.paintBorder(this, g);
                } finally {
                    if (g != null) {
                        g.dispose();
                    }
                }
            }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    // ------------------------------------------------------
    /**
     * Returns the visible status of this component.
     *
     * @return the visible status of this component
     */
    @Override
    public boolean isVisible() {
        return super.isVisible();
    }

    // ------------------------------------------------------
    /**
     * Sets the visibility unless in server mode and validates this panel.
     *
     * @param b boolean
     */
    @Override
    public void setVisible(final boolean b) {
        // Visibility changes only outside server mode, but validation always runs.
        if (!ViewerUtil.isServerMode()) {
            super.setVisible(b);
        }
        validate();
    }

    // ------------------------------------------------------
    /**
     * Moves this panel only if the location changes.
     *
     * @param x int
     * @param y int
     */
    @Override
    public void setLocation(final int x, final int y) {
        try {
            final Point location = getLocation();
            // Skipping an unchanged location avoids a needless move and relayout in AWT.
            if (location.x != x || location.y != y) {
                super.setLocation(x, y);
            }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    // ------------------------------------------------------
    @Override
    public void update(Graphics g) {
        // Overriding update without calling the AWT default skips the background clear, so the
        // border and body paint over the old content without a flicker.
        if (!painting) {
            try {
                // isCustomPainted is false in this class, so this branch is taken only when a
                // subclass returns true.
                if (isCustomPainted()) {
                    super.update(g);
                } else {
                    paintComponentBody(g);
                }
            } catch (final Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }
    }

    // ------------------------------------------------------
    /**
     * Paints this panel. Classes can overload this method to perform custom painting needs.
     *
     * @param g awt pen
     */
    @Override
    public void paint(Graphics g) {
        // In the custom path Container.paint runs, which paints lightweight children.
        if (isCustomPainted()) {
            // allow user to paint the component
            super.paint(g);
        } else {
            paintComponentBody(g);
        }
    }

    // ------------------------------------------------------
    /**
     * Hook for subclasses; does nothing here.
     */
    public void onAttach(String id) {
    }

    // ------------------------------------------------------
    /**
     * Paints the background, the custom content and the border of this panel.
     *
     * @param g awt pen
     */
    protected void paintComponentBody(Graphics g) {
        // Order is fixed: background, then custom content, then the border on top, so the content
        // never covers the border.
        if (painting) {
            return;
        }
        painting = true;
        try {
            // The background is filled only for custom painted, opaque panels; otherwise whatever
            // is already there shows through.
            if (isCustomPainted() && isOpaque()) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            paintCustom(g);
            if (borderVisible) {
                border.paint(this, g);
            }
        } finally {
            // Reset in finally so an exception while painting cannot leave later paints skipped.
            painting = false;
        }
    }

    protected void paintCustom(Graphics g) {
        // The gradient runs from the theme's start color to its end color across the whole panel
        // and reflects the active state.
        if (this instanceof Activatable && customPaint) {
            GraphicsUtil.fillGradient(g, new Rectangle(getSize()), ThreadUtil.getTheme(parentId).getColorStart(parentId), ThreadUtil.getTheme(parentId).getColorEnd(parentId), ((Activatable) this).isActive());
        }
    }

    public void setBlocking(boolean value) {
        blocking = value;
    }

    @Override
    public boolean isBlocking() {
        return blocking;
    }

    public void setFocused(boolean value) {
        focused = value;
        // The focus flag is also reported to ThreadUtil so that focus state outside this panel
        // matches the field.
        ThreadUtil.setFocusState(parentId, this, value);
    }

    @Override
    public boolean isListening() {
        return focused;
    }

    /**
     * Left empty, so calling transferFocus on this panel never moves focus.
     */
    @Override
    public void transferFocus() {
    }

    public void releaseMouseWheel() {
        try {
            if (mouseWheelHandler != null) {
                mouseWheelHandler.detach(this);
                // Cleared so a later addEventListener creates a new wheel handler.
                mouseWheelHandler = null;
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    // ------------------------------------------------------
    /**
     * Cleans up this panel when in the removal and/or flushing process.
     */
    public void flush() {
        // The disposed flag makes flush run its cleanup only once, however many times it is
        // called.
        if (!disposed) {
            disposed = true;
            releaseMouseWheel();
            removeKeyListener(this);
            // clean up the lookup table
            ThreadUtil.unregisterComponent(parentId, this);
            ViewerUtil.stopKeyHandler(parentId, this);
            ViewerUtil.removeMouseHandlers(this);
            // dispose animator if instanced
            if (animator != null) {
                animator.dispose();
                animator = null;
            }
            if (listeners != null) {
                listeners.dispose();
            }
            // Focus state is cleared last, after all handlers and listeners are released.
            ThreadUtil.setFocusState(parentId, this, false);
        }
    }

    // ------------------------------------------------------
    /**
     * Not used.
     *
     * @param evt in a subclass
     */
    @Override
    public void keyTyped(final KeyEvent evt) {
    }

    // ------------------------------------------------------
    /**
     * Not used.
     *
     * @param evt in a subclass
     */
    @Override
    public void keyPressed(final KeyEvent evt) {
    }

    // ------------------------------------------------------
    /**
     * Not used.
     *
     * @param evt in a subclass
     */
    @Override
    public void keyReleased(final KeyEvent evt) {
    }

    protected final void dispatchPanelEvent(Event event) {
        // The lock is static, so event dispatch is serialized across all panels, and handlers run
        // while holding it.
        synchronized (lock) {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    ((EventHandler) listeners.get(i)).handleEvent(event);
                }
            }
        }
    }

    private AnnotationGroup listeners;

    public void addEventListener(EventHandler handler, String par) {
        // In server mode no listener is added and no wheel handler is created.
        if (!ViewerUtil.isServerMode()) {
            initMouseWheel(par);
            if (listeners == null) {
                listeners = new AnnotationGroup("jiPanel1mwl", 2);
            }
            // A handler that is already registered is not added twice.
            if (!listeners.contains(handler)) {
                listeners.add(handler);
            }
        }
    }

    public void removeEventListener(EventHandler handler) {
        if (listeners != null && listeners.contains(handler)) {
            listeners.remove(handler);
        }
    }

    private MouseTracker animator;

    /**
     * Returns false here; a subclass returns true to route update and paint through the AWT
     * defaults.
     */
    public boolean isCustomPainted() {
        return false;
    }
}
