/*
 * AWT container that forwards the ItemContainer calls to a delegate built by ObjectTree.create,
 * shows it inside a ScrollPanel, and keeps the scroll bars in step when items change or the panel
 * moves. A delegate is made only when native mode is requested and the document is not headless;
 * otherwise, or if creation throws, the forwarding methods do nothing or return defaults such as
 * -1, 0 or null. The panel registers itself as a listener on the delegate, so additions and
 * removals reported there refresh the scroll bars.
 */
package ui.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import app.document.Document2;
import app.util.ComponentUtil;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

public class ItemPanel extends Container implements ItemContainer, ItemListener2 {

    /**
     * Set only in the constructor and cleared by dispose; callers check it for null because
     * creation may be skipped or fail.
     */
    private ItemContainer delegate;

    private String name;

    /**
     * Last rectangle passed to setBounds, compared so repeated identical calls skip relayout; it
     * also serves as the lock for that comparison.
     */
    private Rectangle lastBounds = new Rectangle();
    ScrollPanel scroll;

    /**
     * True once the delegate was created, which is also what isActive reports; makeVisible then
     * scrolls the ScrollPanel itself.
     */
    private boolean nativeMode = false;

    private boolean pendingUpdate = false;

    public ItemPanel(Document2 document, String name, boolean useNative) {
        this.name = name;
        if (useNative && !document.isHeadless()) {
            try {
                delegate = ji.awt.swing.ObjectTree.create(document, name);
                nativeMode = true;
            } catch (Exception ex) {
                jiLogManager.handleException(name, ex);
            }

            // With a null layout the scroll panel is placed explicitly in setBounds.
            setLayout(null);
            if (delegate != null) {
                scroll = new ScrollPanel(delegate, nativeMode, name);
                add(scroll);
                // Registering this panel lets onItemAdded and onItemRemoved from the delegate
                // recalculate the scroll bars.
                delegate.addListener(this);
            }
            // Seeds lastBounds with the current bounds so a later setBounds to the same rectangle
            // is skipped.
            lastBounds.setBounds(getBounds());
        }
    }

    public void setBounds(int x, int y, int w, int h) {
        boolean refresh = true;
        if (lastBounds != null) {
            // Locking makes the compare-and-store one step, so concurrent calls with the same
            // rectangle relayout once.
            synchronized (lastBounds) {

                Rectangle check = new Rectangle(x, y, w, h);
                // Example: calling setBounds(0, 0, 200, 100) twice relayouts once; the second call
                // finds equal bounds and leaves refresh false.
                if (!lastBounds.equals(check)) {
                    lastBounds.setBounds(check);
                } else {
                    refresh = false;
                }
            }
        }

        if (refresh) {
            super.setBounds(x, y, w, h);

            refresh(true);
            if (scroll != null) {
                ComponentUtil.applyBounds(scroll, new Rectangle(x, y, w, h));
            }
        }
    }

    /**
     * When a delegate component exists it carries the colour, both for reads here and writes in
     * setBackground.
     */
    public Color getBackground() {
        if (delegate != null && delegate.getComponent() != null) {
            return delegate.getComponent().getBackground();
        } else {
            return super.getBackground();
        }
    }

    public void setBackground(Color color) {
        if (delegate != null && delegate.getComponent() != null) {
            delegate.getComponent().setBackground(color);
        } else {
            super.setBackground(color);
        }
    }

    /**
     * Whatever the argument, refreshing only recalculates the scroll bars, and does nothing
     * without a scroll panel.
     */
    private void refresh(boolean value) {
        if (scroll != null) {
            scroll.updateScrollBars();
        }
    }

    public boolean isActive() {
        return nativeMode;
    }

    public void replaceItem(Item oldItem, Item newItem) {
        if (delegate != null) {
            delegate.replaceItem(oldItem, newItem);
        }

        refresh(true);
    }

    public void addItem(Item item) {
        if (delegate != null) {
            delegate.addItem(item);
        }
        refresh(true);
    }

    /**
     * Unlike addItem there is no direct refresh; onItemRemoved refreshes when the delegate reports
     * the removal.
     */
    public void removeItem(Item item) {
        if (delegate != null) {
            delegate.removeItem(item);
        }
    }

    public void clear() {
        if (delegate != null) {
            delegate.clear();
        }
    }

    /**
     * Callers get this container, which already holds the scroll panel, rather than the delegate's
     * component.
     */
    public Component getComponent() {
        return this;
    }

    /**
     * The delegate is detached from the scroll panel before being dropped, which requires the
     * delegate to be a Component for the cast; then the scroll panel is released and removed.
     */
    public void dispose() {
        if (delegate != null) {
            delegate.dispose();

            if (scroll != null) {
                scroll.remove((Component) delegate);
            }
            delegate = null;
        }

        if (scroll != null) {
            scroll.release();
            remove(scroll);
        }
    }

    public int getIndex() {
        if (delegate != null) {
            return delegate.getIndex();
        } else {
            return -1;
        }
    }

    public void beginUpdate() {
        if (delegate != null) {
            delegate.beginUpdate();
        }

        synchronized (this) {
            pendingUpdate = true;
        }
    }

    public void endUpdate() {
        synchronized (this) {
            pendingUpdate = false;
        }

        if (scroll != null) {
            scroll.invalidate();
        }

        if (delegate != null) {
            delegate.endUpdate();

            // The constructor creates scroll whenever it creates a delegate, so scroll is present
            // here; the delegate is repainted only when no vertical bar shows.
            if (!scroll.hasVerticalBar()) {
                delegate.repaint();
            }
        }

        refresh(true);
    }

    public void addListener(ItemListener2 listener) {
        if (delegate != null) {
            delegate.addListener(listener);
        }
    }

    public void setImageProvider(ImageProvider provider) {
        if (delegate != null) {
            delegate.setImageProvider(provider);
        }
    }

    /**
     * In server mode visibility changes are ignored; otherwise the flag goes to this container,
     * the delegate and the scroll panel.
     */
    public void setVisible(boolean value) {
        if (ViewerUtil.isServerMode()) {
            return;
        }
        super.setVisible(value);

        if (delegate != null) {
            delegate.setVisible(value);
        }

        if (scroll != null) {
            scroll.setVisible(value);
        }
    }

    public int getRows() {
        if (delegate != null) {
            return delegate.getRows();
        } else {
            return 0;
        }
    }

    public void makeVisible(int index) {
        // Out-of-range indexes return without scrolling, including every index when there is no
        // delegate, since getRows is then 0.
        if(index < 0 || index >= getRows()) {
            return;
        }
        try {
            if (nativeMode) {
                Rectangle rect = delegate.getRowBounds2(index);

                Rectangle bounds = delegate.getBounds();
                Rectangle scrollBounds = scroll.getBounds();
                // Row position is the row's y plus the delegate's y, checked against scrollEdge
                // (scroll height minus scroll y); example: scroll y 0, height 200, delegate y 0,
                // row y 190, height 20 gives yVal 210, so the vertical value rises by 10, while a
                // row at y -30 gives yVal2 -30 and the value drops by 30.
                int scrollEdge = scrollBounds.height - scrollBounds.y;
                int yVal = rect.y + bounds.y + rect.height;
                int yVal2 = rect.y + bounds.y;
                if (yVal > scrollEdge) {
                    int verticalValue = scroll.getVerticalScrollValue();

                    int offset = yVal - scrollEdge;
                    int newValue = verticalValue + offset;
                    scroll.setVerticalScrollValue(newValue);
                } else if (yVal2 < scrollBounds.y) {
                    int verticalValue = scroll.getVerticalScrollValue();

                    int offset = scrollBounds.y - yVal2;
                    int newValue = verticalValue - offset;

                    scroll.setVerticalScrollValue(newValue);
                }
            } else {
                delegate.makeVisible(index);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(name, ex);
        }
    }

    public Rectangle getRowBounds2(int index) {
        if (delegate != null) {
            return delegate.getRowBounds2(index);
        } else {
            return null;
        }
    }

    public void setToggleClickCount(int count) {
        if (delegate != null) {
            delegate.setToggleClickCount(count);
        }
    }

    public void onItemDeselected(Item i) {
    }

    public void onItemSelected(Item i) {
    }

    public void onItemUpdated(Item i) {
        if (delegate != null) {
            delegate.onItemUpdated(i);
        }
    }

    /**
     * Both additions and removals change the row count, so either one recalculates the scroll
     * range.
     */
    public void onItemRemoved(Item i) {
        refresh(true);
    }

    public void onItemAdded(Item i) {
        refresh(true);
    }

    public void onItemRefreshed(Item i) {
    }
}
