package app.annotate;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.awt.AwtRectangle;
import ui.awt.LongDimension;
import ui.awt.PolygonShape;
import ui.awt.ThreadLauncher;
import ui.awt.Worker;
import app.document.CustomPageSource;
import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.GraphicsUtil;
import app.graphic.GraphicsWrapper;
import app.graphic.LayerState;
import app.image.ImageResult;
import app.image.ImageViewer;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.BasePanel;
import ji.v1base.JiPanel;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

public class AnnotationEditor {
    private final ItemToggleListener activeTool;
    private final boolean readOnly;
    private final String documentKey;
    private int rotation;
    private AwtRectangle anchorRect;
    private boolean active4 = false;
    private ImageResult pageImage = null;
    private final ImageViewer view;
    private static int dashGapFactor = 3;
    private static int borderWidth = 2;
    private AwtRectangle bounds;
    private double scale = 0.0;
    private long lastTime = 0;
    private int caseIndex = -1;
    private boolean burnMode = false;
    private boolean locked = false;
    private List<CachedIcon> items;
    private int heightOffset = 0;
    private final int originX = 0;
    private final int defaultTolerance = 2;
    private BasePanel buttonLayout = null;
    private JiPanel toolbar;
    private CachedIcon activeSelection = null;
    private boolean hasSelection = false;
    private boolean initialized = false;
    private Worker currentAnnotation = null;
    private long lastClickTime = 0;
    private boolean busy = false;
    private boolean bf = false;
    private int activeHandle = -1;
    private int hoverSub = -1;
    private final AtomicBoolean annotationAllowed = new AtomicBoolean(true);
    private boolean active = true;
    private Checkbox checkbox = null;
    private boolean painted = false;
    private final String logName;
    private final int annotationMode;
    private boolean repaintEnabled = false;
    private final AtomicBoolean busy4 = new AtomicBoolean();
    private final Object lock = new Object();
    private final Object cacheLock = new Object();
    private String pendingText = null;
    private int caretPosition = 0;
    SaveWaiter deferredPainter = null;
    private boolean enabled3;

    class CloseWindowListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent event) {
            close();
        }
    }

    class DocumentCloseTask implements Runnable {
        @Override
        public void run() {
            try {
                view.updateView(false, false);
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            }
        }
    }

    class ButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                if (event.getSource().equals(okButton)) {
                    applyEdit();
                } else if (event.getSource().equals(cancelButton)) {
                    close();
                } else if (event.getSource().equals(editButton)) {
                    // With autoSave the document's current text is applied. Otherwise null is
                    // passed to applyText.
                    if (autoSave) {
                        currentText = document.getCurrentText();
                    } else {
                        currentText = null;
                    }
                    annotation.applyText(currentText, document);
                    refreshFromAnnotation(annotation, document);
                } else if (event.getSource().equals(cancelButton2)) {
                    // The annotation's edit state is handed back to the document before the edit
                    // is cancelled.
                    document.setEditState(annotation.getEditState());
                    cancelEdit();
                }
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            }
        }
    }

    class ButtonMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent event) {
            try {
                if (event.getSource().equals(editButton) || event.getSource().equals(cancelButton2)) {
                    // Only the edit button and the second cancel button are recorded as the
                    // pressed component.
                    AnnotationEditor.this.component = (Component) event.getSource();
                }
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            }
        }

        @Override
        public void mouseReleased(MouseEvent event) {
        }
    }

    private class NoXmlContext extends ForwardingAnnotationContext {
        public NoXmlContext(AnnotationHost view) {
            super(view);
        }

        @Override
        public boolean isAllowXML() {
            // Forces XML off whatever the wrapped host allows.
            return false;
        }
    }

    class ScrollToSelectionTask implements Runnable {
        @Override
        public void run() {
            try {
                view.scrollToAnnotation(view.getSelectedAnnotation(), false, ViewerUtil.scrollMode);
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            }
        }
    }

    public enum ButtonState {
        ENABLED,
        DISABLED,
        ENABLED_ACTIVE
    }

    public class AnnotationLayerAdapter extends CustomPageSource {
        public AnnotationLayerAdapter(int num) {
            super(num);
        }

        // Flag bits: 1 = visible, 4 = enabled, 2 = highlighted.
        @Override
        public boolean applyPageFlags(Document2 document, int page, int pageCode, LayerState layerState) {
            // Returns true only when the stored state differs from page. Page 5 shows an enabled,
            // unhighlighted button.
            boolean changed = false;
            // The entry for pageCode must be a ToolbarButton, or the cast throws.
            ToolbarButton btn = (ToolbarButton) groups.get(pageCode);
            if (btn.state != page) {
                changed = true;
                btn.state = page;
            }
            if ((page & 1) == 1) {
                btn.setVisible(true);
                if ((page & 4) == 4) {
                    btn.setEnabled(true);
                } else {
                    btn.setEnabled(false);
                }
                if ((page & 2) == 2) {
                    btn.setHighlighted(true);
                } else {
                    btn.setHighlighted(false);
                }
            } else {
                // A hidden button keeps its previous enabled and highlight states.
                btn.setVisible(false);
            }
            return changed;
        }

        @Override
        public void setHeaderRow(String[][] headerRow) {
        }
    }

    private final void paintFocusRing(GraphicsWrapper wrapper, AnnotationItem item, Component annotComp, boolean drawDashedOutline,
            StatusListener2 observer, int mode, int hoverState) {
        if (!item.isDisplayed() || !item.hasFocusRing()) {
            return;
        }
        GraphicsWrapper clip = wrapper.create();
        Graphics g = clip.getGraphics();
        Color bkColor = Color.white;
        AwtRectangle loc = item.getDisplayBounds();
        // The switch is on mode & hoverState, so only a result of exactly 1, 2 or 4 draws
        // anything. A result of 0, or a combination such as 3, leaves the ring untouched.
        switch ((mode & hoverState)) {
        case 1:
            int dashSize = 1;
            int outlineThickness = 1;
            AwtRectangle debugRect = new AwtRectangle(loc.toRectangle());
            // Grows the box by 2 pixels on every side, so a 10 by 10 item at (50, 50) is outlined
            // at (48, 48, 14, 14).
            debugRect.x -= outlineThickness + dashSize;
            debugRect.y -= outlineThickness + dashSize;
            debugRect.width += (2 * (outlineThickness + dashSize));
            debugRect.height += (2 * (outlineThickness + dashSize));
            clip.setPaintMode();
            Color dashColor = Color.gray;
            clip.setColor(dashColor);
            if (!item.showsDragOutline()) {
                drawDashedRectangle(clip, debugRect, dashColor, annotComp, borderWidth);
            } else {
                // Instead of drawing, this repaints the content pane inside the grown box to wipe
                // an earlier outline, then records that no outline is shown.
                Rectangle oldclip = clip.getClip();
                clip.setClip(debugRect.toRectangle());
                view.getContentPane().paint(g);
                clip.setClip(oldclip);
                item.setOutlineShown(false);
            }
            break;
        case 2:
            clip.setXorMode(Color.black);
            int segmentLength = 12;
            int minSize = 4;
            int margin = 5;
            // diagLength is 2*4 + 2*12 + 4 = 36 pixels. An item narrower or shorter than that
            // raises the margin to a quarter of the shortfall. A width of 0 gives a margin of 9,
            // while any width from 13 up keeps 5.
            int diagLength = 2 * minSize + segmentLength * 2 + 4;
            if (loc.width < diagLength) {
                margin = (int) Math.max(margin, (long) (diagLength - loc.width) / 4);
            }
            if (loc.height < diagLength) {
                margin = (int) Math.max(margin, (long) (diagLength - loc.height) / 4);
            }
            // The box grows by margin + minSize on each side, plus one pixel. With margin 5, a
            // 10-pixel-wide item gets a bracket box 29 pixels wide that starts 9 pixels to its
            // left.
            Rectangle rect = new Rectangle(loc.toRectangle());
            rect.x -= margin + minSize;
            rect.y -= margin + minSize;
            rect.width += 1 + ((margin + minSize) * 2);
            rect.height += 1 + ((margin + minSize) * 2);
            g.setColor(bkColor);
            // Each corner gets a 12 by 4 bar along the edge and a 4 by 8 bar running from it down
            // or up the side, forming an L-shaped bracket.
            g.fillRect(rect.x, rect.y, segmentLength, minSize);
            g.fillRect(rect.x, rect.y + rect.height - minSize, segmentLength, minSize);
            g.fillRect(rect.x + rect.width - segmentLength, rect.y, segmentLength, minSize);
            g.fillRect(rect.x + rect.width - segmentLength, rect.y + rect.height - minSize, segmentLength, minSize);
            g.fillRect(rect.x, rect.y + minSize, minSize, segmentLength - minSize);
            g.fillRect(rect.x + rect.width - minSize, rect.y + minSize, minSize, segmentLength - minSize);
            g.fillRect(rect.x, rect.y + rect.height - segmentLength, minSize, segmentLength - minSize);
            g.fillRect(rect.x + rect.width - minSize, rect.y + rect.height - segmentLength, minSize, segmentLength - minSize);
            // Returns the wrapper to paint mode so later drawing through it is not XORed.
            clip.setPaintMode();
            break;
        case 4:
            int magnifierBorder = 1;
            int magnifierWidth = 4;
            AwtRectangle magnifierRect = new AwtRectangle(loc.toRectangle());
            magnifierRect.x -= magnifierWidth + magnifierBorder;
            magnifierRect.y -= magnifierWidth + magnifierBorder;
            magnifierRect.width += (2 * (magnifierWidth + magnifierBorder));
            magnifierRect.height += (2 * (magnifierWidth + magnifierBorder));
            clip.setPaintMode();
            Color focusColor = Color.blue;
            clip.setColor(focusColor);
            // Unlike case 1, the outline is drawn when the flag is set and the area is repainted
            // when it is clear. A border width of 0 makes the outline a solid line.
            if (item.showsFocusOutline()) {
                drawDashedRectangle(clip, magnifierRect, focusColor, annotComp, 0);
            } else {
                Rectangle oldclip = clip.getClip();
                clip.setClip(magnifierRect.toRectangle());
                view.getContentPane().paint(g);
                clip.setClip(oldclip);
                item.setOutlineShown(false);
            }
            break;
        }
    }

    public final void paintAnnotations(Graphics g, Component observer, StatusListener2 statuslistener, AnnotationItem selAnnot) {
        if (selAnnot.isHidden()) {
            return;
        }
        if (view.isDragEnded() || !selAnnot.isPaintable() || !selAnnot.isVisibleFor(documentKey, readOnly)) {
            return;
        }
        try {
            painted = true;
            // While the annotation still has pending work, painting is handed to a background painter.
            if (ViewerUtil.rotationSupported && (selAnnot.isRotated(rotation))) {
                // Rotated annotations only consult getRotatedPaintDelay. When it is 0 they paint
                // at once, without checking getPaintDelay.
                if (selAnnot.getRotatedPaintDelay() > 0) {
                    // Only one background painter is started. Later calls hand it the newest
                    // annotation and bounds, and drop the update when bounds is null.
                    if (deferredPainter == null) {
                        deferredPainter = new SaveWaiter(bounds, observer, view, statuslistener, selAnnot);
                        ThreadLauncher.createThread(logName, deferredPainter);
                        return;
                    } else {
                        if (bounds != null) {
                            deferredPainter.update(selAnnot, bounds);
                        }
                        return;
                    }
                }
            } else if (selAnnot.getPaintDelay() > 0) {
                if (deferredPainter == null) {
                    deferredPainter = new SaveWaiter(bounds, observer, view, statuslistener, selAnnot);
                    ThreadLauncher.createThread(logName, deferredPainter);
                    return;
                } else {
                    if (bounds != null) {
                        deferredPainter.update(selAnnot, bounds);
                    }
                    return;
                }
            }

            final AwtRectangle annotBounds = new AwtRectangle(bounds);
            if (active) {
                try {
                    if (view != null) {
                        // AWT drawing must happen on the event thread. Off that thread, the work
                        // is queued and uses the view's own graphics, fetched when the task runs,
                        // since g belongs to the caller's paint.
                        if (ThreadUtil.isEventThread() && g != null) {
                            paintContent(view, g, statuslistener, annotBounds);
                        } else {
                            ThreadUtil.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    Graphics g2 = view.getGraphics2();
                                    paintContent(view, g2, statuslistener, annotBounds);
                                }
                            }, logName);
                        }
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(logName, ex);
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
        }
    }

    /**
     * repaintEnabled is cleared even when enabled3 keeps the toolbar, so isToolbarShown reports
     * false while the panel stays attached.
     */
    public final void hideToolbar() {
        repaintEnabled = false;
        if (toolbar != null && !enabled3) {
            toolbar.removeAll();
            if ((toolbar != null) && toolbar.getParent() != null) {
                toolbar.getParent().remove(toolbar);
            }
            toolbar = null;
        }
    }

    /**
     * Marks the toolbar as shown even when there is no parent to put it in. With a parent, the
     * panel is created once and later calls only move it.
     */
    private void showToolbar(Container parentComp, AwtRectangle annotBounds) {
        repaintEnabled = true;
        if (parentComp == null) {
            return;
        }

        if (toolbar == null) {
            toolbar = new JiPanel(logName);
            toolbar.setName("gwt-debug-viewone-ANNOTCONTEXT-toolbar");
            toolbar.setBounds(annotBounds.toRectangle());
            parentComp.add(toolbar);
        } else {
            toolbar.setBounds(annotBounds.toRectangle());
        }
    }

    /**
     * Adds at most one child panel per key, matched by component name. Does nothing until
     * showToolbar has created the toolbar.
     */
    private void ensureToolbarItem(AwtRectangle annotBounds, String key) {
        if (toolbar == null) {
            return;
        }

        Component[] comps = toolbar.getComponents();
        boolean found = false;
        for (Component comp : comps) {
            if (key.equals(comp.getName())) {
                found = true;
                break;
            }
        }

        if (!found) {
            JiPanel header = new JiPanel(logName);
            header.setName(key);
            toolbar.add(header);
            header.setBounds(annotBounds.toRectangle());
        }
    }

    public final boolean isToolbarShown() {
        return repaintEnabled;
    }

    private final void paintContent(Container parentComp, Graphics graphics, StatusListener2 statuslistener, AwtRectangle annotBounds) {
        // Without a graphics context nothing can be drawn now, so a repaint of the content pane is
        // requested instead.
        if (graphics == null) {
            view.getContentPane().repaint();
            return;
        }

        GraphicsWrapper gw = new GraphicsWrapper(graphics, view, annotationAllowed, view.getDocument().isOptionSet(
                ViewerSettings.HIGH_QUALITY));
        boolean isActive = gw.isActive();
        // busy4 keeps paints from overlapping. It is claimed last, so the early returns before the
        // try never leave it set. Once claimed, the finally releases it on every exit, including
        // the return when active is false.
        if (view.isDragEnded() || view.queuedKeyCount() != 0 || !busy4.compareAndSet(false, true)) {
            return;
        }

        try {
            Color bkgcolor;
            synchronized (cacheLock) {
                if (!active) {
                    return;
                }

                AnnotationItem selAnnot = null;
                selAnnot = view.getSelectedAnnotation();
                boolean col = true;
                // col is cleared on entry, so this body runs at most once per call, and not at all
                // when nothing is selected.
                while (col && selAnnot != null) {
                    col = false;
                    layoutItems(annotBounds);
                    bkgcolor = view.getBackground();
                    if (!busy) {
                        evaluateButtonStates();
                    }

                    showToolbar(parentComp, annotBounds);
                    if (isActive) {
                        gw.setColor(bkgcolor);
                        // drawRect covers width + 1 by height + 1 pixels, so the fill starts one
                        // pixel in. The outline is drawn after the fill so it stays on top.
                        gw.fillRect((int) annotBounds.x + 1, (int) annotBounds.y + 1, (int) annotBounds.width, (int) annotBounds.height);

                        gw.setColor(bkgcolor.darker());
                        gw.drawRect((int) annotBounds.x, (int) annotBounds.y, (int) annotBounds.width, (int) annotBounds.height);
                    }

                    for (CachedIcon ci : items) {
                        if (ci instanceof ToolbarButton) {
                            ToolbarButton cb = (ToolbarButton) ci;
                            cb.setComponent(view);
                        }

                        paintItem(ci, gw.getGraphics(), view, statuslistener, (ci.getState() == 2), selAnnot);
                    }

                    if (selAnnot != null) {
                        selAnnot.setSelectionPainted(true);
                        if (!selAnnot.isPaintSuppressed() && ViewerUtil.rotationSupported && (selAnnot.isRotated(rotation))) {
                            PolygonShape rotatedSelection = selAnnot.getRotatedOutline();
                            if (rotatedSelection != null) {
                                paintAnnotation(gw, selAnnot, rotatedSelection, view, view.getDocument(), PaintFlags.compute(1, selAnnot,
                                        pageImage, scale, locked), selAnnot.getOriginalOutline(), false, statuslistener, true, false);
                            }

                            if (selAnnot.hasTextBox() && (selAnnot.getTextBoxColor() != null) && (selAnnot.getTextBoxLeft() >= 0)
                                    && (selAnnot.isPaintSuppressed())) {
                                gw.setColor(selAnnot.getTextBoxColor());

                                int tx1 = selAnnot.getTextBoxLeft();
                                int tx2 = selAnnot.getTextBoxRight();
                                int ty1 = selAnnot.getTextBoxTop();
                                int ty2 = selAnnot.getTextBoxBottom();

                                // Inset of the corners when the box is drawn rounded.
                                int cs = 0;
                                if (selAnnot.hasRoundedTextBox()) {
                                    cs = 5;
                                }

                                if (isActive) {
                                    if ((!selAnnot.hasRoundedTextBox()) && ViewerUtil.rotationSupported) {
                                        gw.drawLine(tx1 + cs + 1, ty1, tx2 - cs - 1, ty1);
                                        gw.drawLine(tx1 + 1, ty1 + cs + 1, tx1 + 1, ty2 - cs - 1);
                                        gw.drawLine(tx2 - 1, ty1 + cs + 1, tx2 - 1, ty2 - cs - 1);
                                        gw.drawLine(tx1 + cs + 1, ty2 - 1, tx2 - cs - 2, ty2 - 1);
                                    } else {
                                        gw.drawLine(tx1 + cs, ty1, tx2 - cs, ty1);
                                        gw.drawLine(tx1, ty1 + cs, tx1, ty2 - cs);
                                        gw.drawLine(tx2, ty1 + cs, tx2, ty2 - cs);
                                        gw.drawLine(tx1 + cs, ty2, tx2 - cs, ty2);
                                    }
                                }

                                selAnnot.setTextBoxPainted(true);
                            }

                            PolygonShape psel = selAnnot.getSelectionOutline();
                            if (psel != null && isActive) {
                                if (activeTool != null) {
                                    activeTool.paintHandles(psel, gw, selAnnot.getHandleColor(), selAnnot.getHandleStyle(),
                                            (ViewerUtil.rotationSupported && selAnnot.isRotated(rotation)), anchorRect, this, selAnnot);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            jiLogManager.handleException(logName, t);
        } finally {
            busy4.set(false);
        }
    }

    private final void paintItem(CachedIcon citem, Graphics g, Component observer, StatusListener2 statuslistener,
            boolean borderedOnly, AnnotationItem selected) {
        boolean allow = annotationAllowed.get();
        if (!citem.isVisible()) {
            return;
        }
        // While an annotation is selected, buttons are drawn only when the toolbar is shown.
        if (selected != null && !repaintEnabled) {
            return;
        }
        Image img = null;
        AwtRectangle bounds = citem.getBounds5();
        if (allow) {
            if (g == null) {
                g = view.getGraphics2();
            }
            g.setColor(observer.getBackground());
            g.fillRect((int) bounds.x, (int) bounds.y, (int) bounds.width, (int) bounds.height);
        }
        try {
            int dispCode;
            // dispCode sets the icon offset. Idle buttons draw the icon at (x + 3, y + 2), and
            // pressed or highlighted ones at (x + 4, y + 3), so the icon appears pushed in.
            if (citem.getState() != 1 && !citem.isHighlighted()) {
                dispCode = 2;
            } else {
                dispCode = 3;
            }

            if (allow) {
                if (ViewerSettings.isEnabled(logName, ViewerSettings.STYLED_BUTTONS)) {
                    if (borderedOnly && citem.isAvailable()) {
                        g.setColor(ThreadUtil.getTheme(logName).getSelectedColor(logName));
                        img = citem.getTintedImage(statuslistener, ThreadUtil.getTheme(logName).getSelectedColor(logName));
                        if (ThreadUtil.getTheme(logName).useGradient(logName)) {
                            Rectangle gi = bounds.toRectangle();
                            gi.width -= 2;
                            gi.height -= 1;
                            GraphicsUtil.fillGradient(g, gi, ThreadUtil.getTheme(logName).getSelectedColor(logName),
                                    ThreadUtil.getTheme(logName).getGradientEndColor(logName), true);
                        } else {
                            g.fillRect((int) bounds.x, (int) bounds.y, (int) bounds.width, (int) bounds.height);
                        }
                    } else {
                        g.setColor(observer.getBackground());
                        img = citem.getImage(statuslistener);
                        g.fillRect((int) bounds.x, (int) bounds.y, (int) bounds.width, (int) bounds.height);
                    }
                } else {
                    img = citem.getImage(statuslistener);
                }
                // The result of drawImage is not acted upon.
                if (img == null ? false : !g.drawImage(img, (int) (bounds.x + 1 + dispCode),
                        (int) (bounds.y + dispCode), null)) {
                }
            }
        } catch (Throwable t) {
            jiLogManager.handleException(logName, t);
        }

        // These run whether or not drawing is allowed. buttonLayout is dereferenced without a null
        // check, so it must be set before any visible item is painted.
        ensureToolbarItem(bounds, citem.key);
        buttonLayout.setBounds(bounds.toRectangle());
        if (allow && citem.isAvailable() && (borderedOnly || citem.isHighlighted())) {
            Color c = buttonLayout.getHighlightColor();
            if (c == null) {
                c = ThreadUtil.getTheme(logName).getHighlightColor();
            }
            Color c2 = buttonLayout.getShadowColor();
            if (c2 == null) {
                c2 = ThreadUtil.getTheme(logName).getShadowColor();
            }

            int x1 = (int) bounds.x;
            int y1 = (int) bounds.y;
            int x2 = (int) (bounds.x + bounds.width - 1);
            int y2 = (int) (bounds.y + bounds.height - 1);

            // Raised look for idle buttons, sunken look for pressed or highlighted ones.
            if (citem.getState() != 1 && !citem.isHighlighted()) {
                g.setColor(c);
            } else {
                g.setColor(c2);
            }
            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x1, y1, x2, y1);

            if (citem.getState() != 1 && !citem.isHighlighted()) {
                g.setColor(c2);
            } else {
                g.setColor(c);
            }
            g.drawLine(x2, y1, x2, y2);
            g.drawLine(x1, y2, x2, y2);
        }
    }

    private boolean isMirrorLayout() {
        if (view == null) {
            return false;
        }
        if (view.getDocument() == null) {
            return false;
        }
        return view.getDocument().isOptionSet(ViewerSettings.RIGHT_TO_LEFT);
    }

    /**
     * Flags on the annotation itself are checked first, so they count even when there is no view
     * or document. A null annotation is never read-only.
     */
    private boolean isReadOnlyAnnotation(AnnotationItem a) {
        if (a == null) {
            return false;
        }
        if (a.isLocked()) {
            return true;
        }
        if (a.isReadOnly()) {
            return true;
        }
        if (view == null) {
            return false;
        }
        if (view.getDocument() == null) {
            return false;
        }
        if (view.getDocument().isOptionSet(ViewerSettings.ANNOTATIONS_READ_ONLY)) {
            return true;
        }
        return false;
    }

    /**
     * busy marks a pending relayout. Items are laid out once and the flag is cleared, so later
     * paints reuse the stored item bounds until busy is set again.
     */
    private final void layoutItems(AwtRectangle bounds) {
        if (!busy) {
            return;
        }
        busy = false;
        boolean mirror = isMirrorLayout();
        long startX = bounds.x + originX;
        if (mirror) {
            startX = bounds.x + bounds.width - originX;
        }
        long xp = startX;
        long yp = bounds.y;
        long fudge = defaultTolerance;
        long yoffset = 0;
        for (CachedIcon citem : items) {
            if (citem.isVisible()) {
                LongDimension d = citem.getSize2();
                long x0 = xp + 1;
                if (mirror) {
                    x0 = xp - d.width - 3;
                }
                // Each cell is the item size plus the tolerance of 2, offset one pixel in. For
                // bounds at x 100 with a 30 by 20 item, the first cell is (101, y + 1, 33, 22),
                // and the next item starts 33 pixels further along.
                AwtRectangle cbounds = new AwtRectangle(x0, yp + 1, d.width + fudge + 1, d.height + fudge);
                yoffset = Math.max(yoffset, d.height);

                // Wrap to the next row when the row is full.
                if (!mirror) {
                    xp += d.width + 1 + 2;
                    // The test runs after the item is placed, so an item that crosses the margin
                    // keeps its place on the current row and only the next one wraps. Rows advance
                    // by the tallest item in them plus 3.
                    if (xp > bounds.x + bounds.width - 2 - 2) {
                        xp = startX;
                        yp += (yoffset + 1 + 2);
                        yoffset = 0;
                    }
                } else {
                    xp -= (d.width + 1 + 2);
                    if (xp < bounds.x + originX + 2 + 2) {
                        xp = startX;
                        yp += (yoffset + 1 + 2);
                        yoffset = 0;
                    }
                }
                citem.setBounds(cbounds);
            }
        }
    }

    public final Rectangle getBounds3() {
        if (bounds != null) {
            return bounds.toRectangle();
        } else {
            return null;
        }
    }

    public final AwtRectangle getAnnotationBounds() {
        return bounds;
    }

    public final int getSelectedIndex() {
        return caseIndex;
    }

    public final boolean canAttachTo(ImageViewer viewer) {
        return false;
    }

    /**
     * Clears selection and drag state but leaves the toolbar and the laid-out item bounds
     * untouched.
     */
    public final void reset() {
        burnMode = false;
        activeSelection = null;
        active4 = false;
        clearSelection();
        activeHandle = -1;
        hoverSub = -1;
    }

    private void drawDashedLine(GraphicsWrapper g, long fx0, long fy0, long fx1, long fy1, Color borderColor, Component annotComp,
            int borderWidth) {
        if (annotationAllowed.get()) {
            g.setColor(borderColor);
        }

        if (borderWidth > 0) {
            // The dash count comes from the longer axis, because drawDashedRectangle only passes
            // horizontal or vertical lines. Each period is dashGapFactor + borderWidth pixels.
            // With the defaults of 3 and 2, a line from x 0 to 50 gives 10 periods of 5 pixels: a
            // 3-pixel dash followed by a 2-pixel gap.
            int dimension = Math.max((int) ((fx1 - fx0) / (dashGapFactor + borderWidth)), (int) ((fy1 - fy0) / (dashGapFactor + borderWidth)));
            double x1 = (((double) (fx1)) - fx0) / dimension;
            double x2 = Math.max(x1 - borderWidth, 0.0);

            double y1 = (((double) (fy1)) - fy0) / dimension;
            double y2 = Math.max(y1 - borderWidth, 0.0);

            double x0 = fx0;
            double y0 = fy0;
            for (int i = 0; i < dimension; i++) {
                if (annotationAllowed.get()) {
                    g.drawLine((int) x0, (int) y0, (int) (x0 + x2), (int) (y0 + y2));
                }
                x0 += x1;
                y0 += y1;
            }
            // Because dimension is rounded down, the loop can stop up to a period short of the
            // end. This closes the line with a last dash that ends exactly on the end point. It is
            // skipped in XOR mode, where pixels drawn twice would be erased again.
            if (!g.isXorMode() && annotationAllowed.get()) {
                g.drawLine((int) (fx1 - x2), (int) fy0, (int) fx1, (int) fy0);
                g.drawLine((int) fx1, (int) (fy1 - y2), (int) fx1, (int) fy1);
            }
        } else {
            g.drawLine((int) fx0, (int) fy0, (int) fx1, (int) fy1);
        }
    }

    private void drawDashedRectangle(GraphicsWrapper g, AwtRectangle rect, Color borderColor, Component annotComp, int borderWidth) {
        if (borderColor == null) {
            borderColor = Color.gray;
        }
        if (borderWidth > 0) {
            drawDashedLine(g, rect.x, rect.y, rect.x + rect.width, rect.y, borderColor, annotComp, borderWidth);
            drawDashedLine(g, rect.x + rect.width, rect.y, rect.x + rect.width, rect.y + rect.height, borderColor, annotComp, borderWidth);
            drawDashedLine(g, rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height, borderColor, annotComp, borderWidth);
            drawDashedLine(g, rect.x, rect.y, rect.x, rect.y + rect.height, borderColor, annotComp, borderWidth);
        } else {
            drawDashedLine(g, rect.x, rect.y, rect.x + rect.width, rect.y, borderColor, annotComp, borderWidth);
            drawDashedLine(g, rect.x + rect.width, rect.y + 1, rect.x + rect.width, rect.y + rect.height, borderColor, annotComp, borderWidth);
            drawDashedLine(g, rect.x, rect.y + rect.height, rect.x + rect.width - 1, rect.y + rect.height, borderColor, annotComp, borderWidth);
            drawDashedLine(g, rect.x, rect.y + 1, rect.x, rect.y + rect.height, borderColor, annotComp, borderWidth);
        }
    }

    public void repaintAnnotation(AnnotationItem selAnnot) {
        try {
            view.setAnnotationStyle(selAnnot);
        } catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
        }
    }

    /**
     * Bit 1 of mode flips x against the image width. With a width of 800, 100 becomes 700 and 0
     * becomes 800.
     */
    private final int mirrorX(ImageResult image, int ax, int mode) {
        if ((mode & 1) > 0) {
            return image.getImageWidth() - ax;
        }
        return ax;
    }

    /**
     * Bit 2 of mode flips y the same way, against the image height.
     */
    private final int mirrorY(ImageResult image, int ay, int mode) {
        if ((mode & 2) > 0) {
            return image.getImageHeight() - ay;
        }
        return ay;
    }
}
