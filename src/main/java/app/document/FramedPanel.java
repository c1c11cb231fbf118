/*
 * Wraps one search panel in a framed container with no layout manager, and passes search text,
 * focus, zoom, visibility and listener calls on to that panel. Either setBounds overload re-runs
 * the manual layout, and getContentHeight reports the height that layout needs. Each forwarding
 * method checks contentPanel for null, so after a failed construction or after flush these calls
 * do nothing. A separate group of action listeners is created on first use and never reaches the
 * search panel.
 */
package app.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import ui.awt.AnnotationGroup;
import ui.awt.SearchPanel;
import app.util.ThreadUtil;
import ji.v1base.JiPanel;
import ji.v1event.StateListener;
import valritor.logging.jiLogManager;

public class FramedPanel extends JiPanel {
    /**
     * Id used for exception logging and for the color-scheme lookups; the constructor sets it from
     * parentId.
     */
    private String ownerId = null;
    private SearchPanel contentPanel;
    private AnnotationGroup imageButton;
    private boolean pending = false;
    private Document2 model = null;

    public FramedPanel(String parentId, Document2 model) {
        super(parentId);
        this.model = model;

        // If building the search panel throws, the exception is logged and contentPanel stays
        // null, which every delegating method below tolerates.
        try {
            ownerId = parentId;

            // With no layout manager, the child's position comes only from layoutContent, which
            // runs on each setBounds call.
            setLayout(null);
            super.setBorderWidth(0);


            contentPanel = new SearchPanel(parentId, model);
            // The model both feeds the search panel and listens to the searches it runs.
            contentPanel.addSearchListener(model);
            add(contentPanel);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public void setContent(String term, boolean search) {
        if (contentPanel != null) {
            contentPanel.setSearchText(term, search);
        }
    }

    /** The search field takes the keyboard focus. */
    @Override
    public void requestFocus() {
        if (contentPanel != null) {
            contentPanel.requestFocus();
        }
    }

    /**
     * Re-runs the search panel's search; nothing in this class is cleared.
     */
    public void reset() {
        if (contentPanel != null) {
            contentPanel.performSearch();
        }
    }

    @Override
    public final void flush() {
        // The model reference is dropped first, so it is released even if tearing down the search
        // panel throws.
        model = null;
        try {
            if (contentPanel != null) {
                // The child is removed before its own flush, and the field is then nulled so later
                // delegating calls do nothing.
                remove(contentPanel);
                contentPanel.flush();
                contentPanel = null;
            }
        } catch (Exception e) {
            jiLogManager.handleException(ownerId, e);
        }
        // Sits outside the try, so the superclass cleanup runs even when the search panel's flush
        // fails.
        super.flush();
    }

    public final void removeButtonListener(ActionListener listener) {
        // Until addButtonListener has created the group there is nothing to remove.
        if (imageButton != null && imageButton.contains(listener)) {
            imageButton.remove(listener);
        }
    }

    public final void addButtonListener(ActionListener listener) {
        // The group is created on the first registration, and a listener already in it is not
        // added twice.
        if (imageButton == null) {
            imageButton = new AnnotationGroup("jiImageButton1", 2);
        }
        if (!imageButton.contains(listener)) {
            imageButton.add(listener);
        }
    }

    @Override
    public void paintComponentBody(Graphics g) {
        // Custom painting draws only the frame; the search panel is a child component and is not
        // painted here.
        try {
            // paint panel
            paintBorder(g);

        } catch (Exception e) {
            jiLogManager.handleException(ownerId, e);
        }
    }

    @Override
    public void paint(Graphics g) {
        try {
            super.paint(g);
            // paint panel if not custom painting
            if (!isCustomPainted()) {
                paintBorder(g);
            }
        } catch (Exception e) {
            jiLogManager.handleException(ownerId, e);
        }
    }

    public void paintBorder(Graphics g) {
        try {
            Dimension d = getSize();
            // Panels narrower than 10 pixels get no frame at all.
            if (d.width < 10)
                return;

            Color shadow = ThreadUtil.getColorScheme(ownerId).getShadowColor();

            // raised frame: highlight on top and left, shadow on bottom and right

            g.setColor(ThreadUtil.getColorScheme(ownerId).getHighlightColor());
            g.drawLine(0, 0, 0, d.height);
            g.drawLine(0, 0, d.width, 0);

            g.setColor(shadow);
            // For a 100x40 panel the shadow lines sit at x=99 and y=39, and the fill below covers
            // the 98x38 interior from (1,1), which leaves a one-pixel frame.
            g.drawLine(d.width - 1, 0, d.width - 1, d.height);
            g.drawLine(0, d.height - 1, d.width, d.height - 1);

            g.setColor(getBackground());
            g.fillRect(1, 1, d.width - 2, d.height - 2);
        } catch (Exception e) {
            jiLogManager.handleException(ownerId, e);
        }
    }

    @Override
    public final void setBounds(Rectangle r) {
        // Layout runs after the superclass stores the new size, because layoutContent reads
        // getSize.
        super.setBounds(r);
        layoutContent();
    }

    @Override
    public final void setBounds(int x, int y, int w, int h) {
        // Same order as the Rectangle overload, so both resize paths lay out the content.
        super.setBounds(x, y, w, h);
        layoutContent();
    }

    /**
     * Returns true if reading the size throws; a square panel counts as not wide.
     */
    private final boolean isWide() {
        boolean wide = true;
        try {
            Dimension d = getSize();
            wide = (d.width > d.height);
        } catch (Exception e) {
            jiLogManager.handleException(ownerId, e);
        }
        return wide;
    }

    private final void layoutContent() {
        try {
            Dimension d = getSize();
            // A wide panel insets the content by 5 at top and left and by 6 on the right, so a
            // 200x60 panel places it at (5,5) with width 189. Any other panel insets it by 1 on
            // each side. In both branches the height is the content's preferred height.
            if (isWide()) {
                int top = 5;
                int left = 5;
                if (contentPanel != null) {
                    ThreadUtil.setBounds(contentPanel, left, top, d.width - left - 6, contentPanel
                            .getPreferredSize().height);
                }
            } else {
                int left = 1;
                int top = 1;
                if (contentPanel != null) {
                    ThreadUtil.setBounds(contentPanel, top, left, d.width - 2, contentPanel
                            .getPreferredSize().height);
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(ownerId, e);
        }
    }

    /**
     * Adds the 5-pixel top inset and 5 pixels below it, but only when the preferred height is
     * positive: a preferred height of 24 gives 34, and 0 gives 0.
     */
    public int getContentHeight() {
        int height = 0;
        if (contentPanel != null) {
            height += contentPanel.getPreferredSize().height;
            if (height > 0) {
                height += 5;
                height += 5;
            }
        }
        return height;
    }

    /**
     * The zoom is truncated to an int, so 1.75 becomes 1 and -0.5 becomes 0.
     */
    public void setZoom(double value) {
        if (contentPanel != null) {
            contentPanel.setZoomLevel((int) value);
        }
    }

    public final void setExpanded(boolean flag) {
        if (contentPanel != null) {
            contentPanel.setExpanded(flag);
        }
    }

    public final void setSuggestionsVisible(boolean flag) {
        if (contentPanel != null) {
            contentPanel.setSuggestionsVisible(flag);
        }
    }

    public final void setNavigatorVisible(boolean flag) {
        if (contentPanel != null) {
            contentPanel.setNavigatorVisible(flag);
        }
    }

    /**
     * Registers with the search panel's navigation events; when there is no search panel the
     * listener is ignored.
     */
    public final void addListener(StateListener stateListener) {
        if (contentPanel != null) {
            contentPanel.addNavigationListener(stateListener);
        }
    }

    public final void removeListener(StateListener stateListener) {
        if (contentPanel != null) {
            contentPanel.removeNavigationListener(stateListener);
        }
    }

    /**
     * Reports false when there is no search panel.
     */
    public final boolean isSuggestionVisible() {
        if (contentPanel != null) {
            return contentPanel.isSuggestionVisible();
        }
        return false;
    }
}
