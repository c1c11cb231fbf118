package app.graphic;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import ji.res.Messages;
import ji.v1event.MouseActionEvent;
import ji.v1event.MouseActionListener;
import valritor.logging.jiLogManager;

/**
 * Toolbar button drawn from images: one each for the normal, disabled, hover and pressed look.
 * The icon sheet the images come from is not part of this build, so the images are blank
 * placeholders of the button's image size unless a subclass draws them (selfDrawn). A click
 * sends an ActionEvent with the button id; entering and leaving send MouseActionEvents (show and
 * hide tooltip). The tooltip texts are message ids (see Messages).
 */
public class ImageButton extends Container {

    /** Set by subclasses that draw their own images; no 3D frame is painted around them. */
    protected boolean selfDrawn = false;

    private final String id;
    private final boolean toggle;
    private final String tooltip;
    private final String altTooltip;
    private final int tooltipMode;
    private final String name;

    private int state = 0;
    private boolean hover = false;
    private boolean pressed = false;

    private transient ActionListener actionListener = null;
    private final List<MouseActionListener> mouseActionListeners = new ArrayList<MouseActionListener>();
    private final MouseAdapter mouseHandler;

    /**
     * @param id button id, sent as action command
     * @param iconIndex index of the button's icon on the icon sheet
     * @param toggle whether a click toggles the state
     * @param visible initial visibility
     * @param tooltip message id (or text) of the tooltip
     * @param altTooltip message id (or text) of the alternative tooltip
     * @param tooltipMode 2 uses the alternative tooltip
     * @param name the viewer (log name)
     */
    public ImageButton(String id, int iconIndex, int disabledIndex, int hoverIndex, boolean toggle, boolean visible, boolean b7,
            boolean b8, int border, String tooltip, String altTooltip, int tooltipMode, boolean b13, Object o14, Object o15,
            boolean b16, Object o17, Object o18, String name) {
        this.id = id;
        this.toggle = toggle;
        this.tooltip = tooltip;
        this.altTooltip = altTooltip;
        this.tooltipMode = tooltipMode;
        this.name = name;
        setVisible(visible);
        mouseHandler = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                hover = true;
                repaint();
                fireMouseAction(1, e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hover = false;
                pressed = false;
                repaint();
                fireMouseAction(2, e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (isEnabled()) {
                    pressed = true;
                    repaint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                boolean click = pressed && contains(e.getPoint());
                pressed = false;
                repaint();
                if (click && isEnabled()) {
                    if (ImageButton.this.toggle) {
                        state = state == 0 ? 1 : 0;
                    }
                    fireAction();
                }
            }
        };
        addMouseListener(mouseHandler);
    }

    public ImageButton(String id, int iconIndex, int disabledIndex, int hoverIndex, boolean toggle, boolean visible, boolean b7,
            boolean b8, int border, String tooltip, String altTooltip, int tooltipMode, boolean b13, Object o14, Object o15,
            boolean b16, Object o17, Object o18, String name, boolean selfDrawn) {
        this(id, iconIndex, disabledIndex, hoverIndex, toggle, visible, b7, b8, border, tooltip, altTooltip, tooltipMode, b13, o14, o15,
                b16, o17, o18, name);
        this.selfDrawn = selfDrawn;
    }

    public String getId() {
        return id;
    }

    public int getTooltipMode() {
        return tooltipMode;
    }

    public String getTooltip() {
        return resolve(tooltip);
    }

    public String getAltTooltip() {
        return resolve(altTooltip);
    }

    /** A message id gives its text; anything else is returned as it is. */
    private String resolve(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Messages.getMessage(Integer.parseInt(text.trim()), name);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /** 0 is up; any other value shows the button pressed. */
    public void setState(int state) {
        this.state = state;
        repaint();
    }

    // ------------------------------------------------------------------ images

    /** The area inside the insets, where the image is drawn. */
    public Dimension getImageSize() {
        Dimension size = getSize();
        Insets in = getInsets();
        return new Dimension(size.width - in.left - in.right, size.height - in.top - in.bottom);
    }

    private Image blankImage() {
        Dimension d = getImageSize();
        return new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_ARGB);
    }

    protected Image getImage() {
        return blankImage();
    }

    protected Image getDisabledImage() throws Exception {
        return blankImage();
    }

    protected Image getHoverImage() throws Exception {
        return blankImage();
    }

    protected Image getPressedImage() throws Exception {
        return blankImage();
    }

    @Override
    public Insets getInsets() {
        return selfDrawn ? new Insets(0, 0, 0, 0) : new Insets(2, 2, 2, 2);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(24, 24);
    }

    @Override
    public void update(Graphics g) {
        paint(g);
    }

    @Override
    public void paint(Graphics g) {
        try {
            boolean down = pressed || state != 0;
            Image image;
            if (!isEnabled()) {
                image = getDisabledImage();
            } else if (down) {
                image = getPressedImage();
            } else if (hover) {
                image = getHoverImage();
            } else {
                image = getImage();
            }
            Insets in = getInsets();
            if (!selfDrawn) {
                Dimension size = getSize();
                g.setColor(getBackground() == null ? Color.lightGray : getBackground());
                g.fill3DRect(0, 0, size.width, size.height, !down);
            }
            if (image != null) {
                g.drawImage(image, in.left, in.top, this);
            }
        } catch (Exception e) {
            jiLogManager.handleException(name, e);
        }
    }

    // ------------------------------------------------------------------ listeners

    public synchronized void addActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    public synchronized void removeActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }

    public void addMouseActionListener(MouseActionListener l) {
        synchronized (mouseActionListeners) {
            if (!mouseActionListeners.contains(l)) {
                mouseActionListeners.add(l);
            }
        }
    }

    public void removeMouseActionListener(MouseActionListener l) {
        synchronized (mouseActionListeners) {
            mouseActionListeners.remove(l);
        }
    }

    private void fireAction() {
        ActionListener l = actionListener;
        if (l != null) {
            l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, id));
        }
    }

    /** Action 1 (show tooltip) or 2 (hide) at the button's screen location. */
    private void fireMouseAction(int action, MouseEvent e) {
        MouseActionListener[] targets;
        synchronized (mouseActionListeners) {
            targets = mouseActionListeners.toArray(new MouseActionListener[mouseActionListeners.size()]);
        }
        if (targets.length == 0) {
            return;
        }
        Point p = isShowing() ? getLocationOnScreen() : new Point(0, 0);
        MouseActionEvent event = new MouseActionEvent(this, action, p.x, p.y, null, false, name);
        for (MouseActionListener l : targets) {
            if (!event.isConsumed()) {
                l.onMouseAction(event);
            }
        }
    }

    /** Acts as a click at x, y (button coordinates). */
    public void dispatchMouse(int x, int y) {
        long now = System.currentTimeMillis();
        dispatchEvent(new MouseEvent(this, MouseEvent.MOUSE_PRESSED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
        dispatchEvent(new MouseEvent(this, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** Drops the listeners. */
    public void dispose() {
        removeMouseListener(mouseHandler);
        synchronized (this) {
            actionListener = null;
        }
        synchronized (mouseActionListeners) {
            mouseActionListeners.clear();
        }
    }
}
