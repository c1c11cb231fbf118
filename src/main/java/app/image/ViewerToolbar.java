package app.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import app.document.Document2;
import app.graphic.ImageButton;
import app.graphic.StatusField;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.BasePanel;
import ji.v1base.JiPanel;
import ji.v1event.MouseActionListener;
import ji.v1event.StatusEvent;

import valritor.logging.jiLogManager;

/**
 * Toolbar strip with eight ToolButtons and a StatusField. The layout is null, so every child gets
 * its position from layoutButtons(). Button slots: 0 info, 1 pixeldepth, 2 resolution, 3 enhance, 4
 * attachview, 5 annot, 6 printabort, 7 burnannot.
 */
public class ViewerToolbar extends JiPanel implements ToolbarView {
    private ToolButton[] buttons = null;
    JiPanel container;
    ImageViewer settings;
    Document2 document;
    StatusField viewComponent;
    private boolean active;
    public ViewerToolbar(String name, ImageViewer settings, Document2 document) {
        super(name);
        // With no layout manager, nothing is placed unless layoutButtons() sets bounds for it.
        setLayout(null);
        setBorderWidth(6);
        setFocused(false);
        this.settings = settings;
        this.document = document;
        container = this;
    }
    @Override
    public Component component() {return this;}
    @Override
    public void refresh() {
        int i = 0;
        // Builds a new set of buttons on every call after disposing the previous set and status
        // field; flush() releases the current set only.
        if (viewComponent != null) {
            container.remove(viewComponent);
            viewComponent.release();
            viewComponent = null;
        }
        if (buttons != null) {
            for (int k = 0; k < buttons.length; k++) {
                if (buttons[k] != null) buttons[k].dispose();
            }
        }
        buttons = new ToolButton[8];
        buttons[0] = new ToolButton(settings, parentId);
        buttons[0].init("info", 12, 12, 13, false, true, 2, 246, 246);
        buttons[1] = new ToolButton(settings, parentId);
        buttons[1].init("pixeldepth", 13, 12, 13, false, true, 2, 786, 786);
        buttons[1].setWidgetVisible(false);
        buttons[2] = new ToolButton(settings, parentId);
        buttons[2].init("resolution", 14, 12, 13, false, true, 2, 790, 790);
        buttons[2].setWidgetVisible(false);
        buttons[3] = new ToolButton(settings, parentId);
        buttons[3].init("enhance", settings.getPrintQuality(), 12, 13, false, true, 2, 163, 163);
        buttons[4] = new ToolButton(settings, parentId);
        // Created with visible false; layoutButtons() decides whether to show it through canUseFilterC().
        buttons[4].init("attachview", 15, 14, 14, false, false, 2, 1383, 1383);
        buttons[5] = new ToolButton(settings, parentId);
        // The button's state argument is 1 when the setting is on and 2 otherwise. Slot 7 uses the
        // same rule with isScrollable().
        int j = settings.isWordWrap()? 1 :2;
        buttons[5].init("annot", 7, 13, 13, true, true, j, 461, 462);
        buttons[7] = new ToolButton(settings, parentId);
        j = settings.isScrollable() ? 1 :2;
        buttons[7].init("burnannot", 18, 13, 13, true, true, j, 1712, 1713);
        buttons[6] = new ToolButton(settings, parentId);
        buttons[6].init("printabort", 1, 14, 14, false, true, 2, 141, 141);
        // Print-abort is attached but hidden; layoutButtons() shows it only while dirty is set.
        buttons[6].setAttached(true);
        buttons[6].setWidgetVisible(false);
        // Runs before slots 0-4 are attached. It attaches 5 and 7 hidden the first time painting
        // is possible; they are not tied to isSnapToGrid().
        resetAnnot();
        resetBurnAnnot();
        buttons[0].setAttached(settings.isSnapToGrid());
        buttons[1].setAttached(settings.isSnapToGrid());
        buttons[2].setAttached(settings.isSnapToGrid());
        // Enhance also needs isActive(), the same rule setButtonsAttached() applies.
        buttons[3].setAttached(settings.isActive() && settings.isSnapToGrid());
        buttons[4].setAttached(settings.isSnapToGrid());
        updateAnnot();
        viewComponent = new StatusField(document, parentId, document, true);
        viewComponent.setMode(0);
        container.add(viewComponent);
    }

    /**
     * Shows the annot button only when settings are modified, its feature is on, events are not
     * suppressed, and rendering is possible. Exceptions are logged under parentId and not
     * rethrown.
     */
    public final void updateAnnot() {
        boolean flag;
        try {
            if (this.buttons == null || this.buttons[5] == null) return;
            flag = settings.isModified();
            if (flag && settings.isFeatureEnabled(buttons[5].optionKey) && !settings.isEventsSuppressed()
                    && (settings.isDoubleBuffered2() || settings.canRenderNow())) {
                resetAnnot();
                if (buttons[5].isWidgetVisible()) return;
                setAnnotVisible(true);
            }
        } catch (Exception e) {jiLogManager.handleException(parentId, e);}
    }

    /**
     * One-time attach: once attached, isAttached() returns true and later calls do nothing. Skipped
     * while events are suppressed or the viewer is busy.
     */
    private final void resetAnnot() {
        boolean flag = false;
        try {
            if (!settings.isEventsSuppressed()) {
                boolean flag1 = settings.isBusy();
                if (flag1) return;
                flag = settings.canPaint();
                if (flag && this.buttons != null && this.buttons[5] != null && !this.buttons[5].isAttached()) {
                    this.buttons[5].setWidgetVisible(false);
                    this.buttons[5].setAttached(true);
                    return;
                }
            }
        } catch (Exception e) {jiLogManager.handleException(parentId, e);}
    }

    @Override
    public void setAnnotVisible(boolean flag) {
        try {
            if (!settings.isEventsSuppressed()) {
                boolean flag2 = settings.canPaint();
                if (flag2 && this.container != null && this.buttons != null && this.buttons[5] != null) {
                    resetAnnot();
                    if (flag) {
                        if (!this.buttons[5].isWidgetVisible()) {
                            this.buttons[5].setWidgetVisible(true);
                            return;
                        }
                    } else if (this.buttons[5].isWidgetVisible()) {
                        this.buttons[5].setWidgetVisible(false);
                        Dimension dimension = this.buttons[5].getSize();
                        // Parks the hidden button at -100,-100 with its current size. layoutButtons()
                        // gives it real bounds again on its next pass.
                        this.buttons[5].setBounds(-100, -100, dimension.width, dimension.height);
                        return;
                    }
                }
            }
        } catch (Exception e) {jiLogManager.handleException(parentId, e);}
    }

    private final void resetBurnAnnot() {
        boolean flag = false;
        try {
            if (!settings.isEventsSuppressed()) {
                boolean flag1 = settings.isBusy();
                if (flag1) return;
                flag = settings.canPaint();
                if (flag && this.buttons != null && !this.buttons[7].isAttached()) {
                    this.buttons[7].setWidgetVisible(false);
                    this.buttons[7].setAttached(true);
                    return;
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }
    public final void updateBurnAnnot() {
        try {
            if (this.buttons == null || this.buttons[7] == null) return;
            boolean flag = settings.isFeatureEnabled(buttons[7].optionKey);
            if (flag && !settings.isEventsSuppressed() && (settings.isDoubleBuffered2() || settings.canRenderNow())) {
                resetBurnAnnot();
                if (buttons[7].isWidgetVisible()) return;
                setBurnAnnotVisible(true);
            }
        } catch (Exception e) {jiLogManager.handleException(parentId, e);}
    }
    public void setBurnAnnotVisible(boolean flag) {
        try {
            if (!settings.isEventsSuppressed()) {
                boolean flag2 = settings.canPaint();
                if (flag2 && this.container != null && this.buttons != null && this.buttons[7] != null) {
                    resetBurnAnnot();
                    // Changes visibility only when it differs. Unlike setAnnotVisible(), hiding does
                    // not move the button off-screen.
                    if (this.buttons[7].isWidgetVisible() != flag) {
                        this.buttons[7].setWidgetVisible(flag);
                        return;
                    }
                }
            }
        } catch (Exception e) {jiLogManager.handleException(parentId, e);}
    }

    @Override
    public void flush() {
        // Disposes the status field, then the buttons, then the panel itself.
        if (viewComponent != null) {
            viewComponent.release();
            viewComponent = null;
        }
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] != null) buttons[i].dispose();
            }
        }
        super.flush();
    }
    public Component getViewComponent() {return viewComponent;}
    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        if (viewComponent != null) viewComponent.setBackground(color);
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] != null) buttons[i].applyBackground(color);
            }
        }
    }
    @Override
    public void statusChanged(StatusEvent event) {
        if (viewComponent != null) viewComponent.statusChanged(event);
    }
    /**
     * Lays out the buttons left to right, or right to left for RTL documents, and gives the
     * leftover width to the status field. Thumbnail removal always happens; layout happens only
     * when read-only, not busy and paintable.
     */
    @Override
    public void layoutButtons() {
        int buttonY = 1;
        int reservedWidth = 0;
        settings.removeThumbnail();
        if (!settings.isReadOnly() || settings.isBusy() || !settings.canPaint()) {
            return;
        }
        boolean enabled;
        boolean buttonPlaced = false;
        Rectangle rectangle = new Rectangle();
        boolean attached = true;
        int fieldX = 0;
        int buttonHeight = 0;
        int slotWidth = 0;
        int stripWidth = 0;
        if (container != null) {
            buttonHeight = container.getSize().height - 1;
            // Each slot is 1.75 times the strip height. For a height of 20, slotWidth = 35, buttonHeight = 19, and
            // the next slot starts 36 pixels further on.
            slotWidth = (int)(1.75D * (double)container.getSize().height);
            stripWidth = container.getSize().width;
        }
        boolean rightToLeft = document.isRightToLeft();
        // While dirty is set, one slot width is held back for the print-abort button. In LTR it
        // shifts the status field's start; in RTL it only shrinks its width.
        if (settings.dirty) reservedWidth = slotWidth;
        if (!rightToLeft) {
            fieldX += reservedWidth;
        }
        if (container != null) {
            rectangle = new Rectangle(fieldX, buttonY + 1, container.getSize().width - 1 - reservedWidth, buttonHeight - 1);
        }
        // in right-to-left layout the buttons are placed from the right edge
        int buttonX = 0;
        if (rightToLeft) {
            // In RTL the first button sits flush with the right edge, and later slots move left by
            // slotWidth + 1.
            buttonX = stripWidth - slotWidth;
        }
        if (buttons != null) {
            if (buttons[0] != null) {
                if (settings.isFeatureEnabled(buttons[0].optionKey)) {
                    buttons[0].setBounds(buttonX, buttonY, slotWidth, buttonHeight);
                    if (!rightToLeft) {
                        buttonX += slotWidth + 1;
                        // In RTL the field's x stays put and only its width shrinks, because the
                        // buttons occupy the right end.
                        rectangle.x += slotWidth;
                    } else buttonX -= slotWidth + 1;
                    if (container != null) {
                        rectangle.width -= slotWidth;
                    }
                    buttonPlaced = true;
                    // Overrides any state set by setFlags(): slots 0, 1, 2 and 4 end up enabled
                    // only if active and a document id is set.
                    enabled = active && settings.currentDocId != null;
                    buttons[0].setWidgetEnabled(enabled);
                } else buttons[0].detach();
            }
            if (buttons[1] != null) {
                if (settings.isFeatureEnabled(buttons[1].optionKey)) {
                    // Bounds are set even when the filter check fails. The button is then hidden
                    // and the slot is not consumed, so the next button takes the same position.
                    // Slots 2 and 4 work the same way.
                    buttons[1].setBounds(buttonX, buttonY, slotWidth, buttonHeight);
                    attached = settings.canUseFilterB();
                    if (attached) {
                        if (!rightToLeft) {
                            buttonX += slotWidth + 1;
                            rectangle.x += slotWidth;
                        } else buttonX -= slotWidth + 1;
                        if (container != null) {
                            rectangle.width -= slotWidth;
                        }
                        buttonPlaced = true;
                    }
                    enabled = active && settings.currentDocId != null;
                    buttons[1].setWidgetEnabled(enabled);
                    buttons[1].setWidgetVisible(attached);
                } else buttons[1].detach();
            }
            if (buttons[2] != null) {
                if (settings.isFeatureEnabled(buttons[2].optionKey)) {
                    attached = settings.canUseFilterA();
                    buttons[2].setBounds(buttonX, buttonY, slotWidth, buttonHeight);
                    if (attached) {
                        if (!rightToLeft) {
                            buttonX += slotWidth + 1;
                            rectangle.x += slotWidth;
                        } else {
                            buttonX -= slotWidth + 1;
                        }
                        if (container != null) {
                            rectangle.width -= slotWidth;
                        }
                        buttonPlaced = true;
                    }
                    enabled = active && settings.currentDocId != null;
                    buttons[2].setWidgetEnabled(enabled);
                    buttons[2].setWidgetVisible(attached);
                } else {
                    buttons[2].detach();
                }
            }
            if (buttons[3] != null && settings.isFeatureEnabled(buttons[3].optionKey)) {
                buttons[3].setBounds(buttonX, buttonY, slotWidth, buttonHeight);
                if (!rightToLeft) {
                    buttonX += slotWidth + 1;
                    rectangle.x += slotWidth;
                } else buttonX -= slotWidth + 1;
                if (container != null) {
                    rectangle.width -= slotWidth;
                }
                buttonPlaced = true;
            }
            if (buttons[4] != null) {
                if (settings.isFeatureEnabled(buttons[4].optionKey)) {
                    attached = settings.canUseFilterC();
                    buttons[4].setBounds(buttonX, buttonY, slotWidth, buttonHeight);
                    if (attached) {
                        if (!rightToLeft) {
                            buttonX += slotWidth + 1;
                            rectangle.x += slotWidth;
                        } else buttonX -= slotWidth + 1;
                        if (container != null) {
                            rectangle.width -= slotWidth;
                        }
                        buttonPlaced = true;
                    }
                    enabled = active && settings.currentDocId != null;
                    buttons[4].setWidgetEnabled(enabled);
                    buttons[4].setWidgetVisible(attached);
                } else {
                    // When the feature is off, attachview is only hidden, not detached like slots
                    // 0-2.
                    buttons[4].setWidgetVisible(false);
                }
            }
            if (buttons[5] != null) {
                if (settings.isFeatureEnabled(buttons[5].optionKey)) {
                    // May show the button here, so the visibility check below must run after this
                    // call.
                    if (!buttons[5].isWidgetVisible()) updateAnnot();
                    buttons[5].setBounds(buttonX, buttonY, slotWidth, buttonHeight);
                    if (container != null && buttons[5].isWidgetVisible()) {
                        if (!rightToLeft) {
                            buttonX += slotWidth + 1;
                            rectangle.x += slotWidth;
                        } else {
                            buttonX -= slotWidth + 1;
                        }
                        rectangle.width -= slotWidth;
                    }
                    // Counts as placed even if still hidden, which only changes the 1-pixel
                    // adjustment below.
                    buttonPlaced = true;
                } else {
                    setAnnotVisible(false);
                }
            }
            if (buttons[7] != null) {
                if (settings.isFeatureEnabled(buttons[7].optionKey)) {
                    if (!buttons[7].isWidgetVisible()) updateBurnAnnot();
                    buttons[7].setBounds(buttonX, 1, slotWidth, buttonHeight);
                    if (container != null && buttons[7].isWidgetVisible()) {
                        if (!rightToLeft) {
                            buttonX += slotWidth + 1;
                            rectangle.x += slotWidth;
                        } else buttonX -= slotWidth + 1;
                        rectangle.width -= slotWidth;
                    }
                    buttonPlaced = true;
                } else {
                    setBurnAnnotVisible(false);
                }
            }
        }
        Rectangle rectangle1 = new Rectangle(rectangle);
        // Keeps the field from running past the container's right edge.
        rectangle1.width = Math.min(rectangle1.width, container == null ? 0 : container.getSize().width - rectangle1.x);
        // With buttons present, a 1-pixel gap follows them; without buttons, the field is widened
        // by that pixel instead. y goes from 2 back to 1 to align with the buttons.
        if (buttonPlaced) {
            rectangle1.x++;
        } else rectangle1.width++;
        rectangle1.y--;
        ThreadUtil.applyBounds(getViewComponent(), rectangle1.x, rectangle1.y, rectangle1.width, rectangle1.height);
        if (settings.dirty && !settings.isEventsSuppressed() && !settings.isBusy() && settings.canPaint()) {
            if (buttons != null && buttons[6] != null) {
                setPrintAbortVisible(true);
                // Takes the next free slot, one pixel narrower than the others.
                buttons[6].setBounds(buttonX, buttonY, slotWidth - 1, buttonHeight);
            }
        } else {
            setPrintAbortVisible(false);
        }
    }
    private final void setPrintAbortVisible(boolean flag) {
        if (buttons != null && buttons[6] != null && buttons[6].isWidgetVisible() != flag) {
            buttons[6].setWidgetVisible(flag);
        }
    }
    @Override
    public void setFlags(boolean flag, boolean flag1) {
        boolean flag2 = false;
        active = flag;
        // Enabled when a document id is set and flag1 is false, otherwise enabled exactly when
        // flag is true. Print-abort is never touched here.
        flag2 = settings.currentDocId != null && !flag1;
        if (!flag2) flag2 = flag;
        if (buttons != null) {
            if (buttons[0] != null) buttons[0].setWidgetEnabled(flag2);
            if (buttons[2] != null) buttons[2].setWidgetEnabled(flag2);
            if (buttons[1] != null) buttons[1].setWidgetEnabled(flag2);
            if (buttons[3] != null) buttons[3].setWidgetEnabled(flag2);
            if (buttons[4] != null) buttons[4].setWidgetEnabled(flag2);
            if (buttons[5] != null) buttons[5].setWidgetEnabled(flag2);
            if (buttons[7] != null) buttons[7].setWidgetEnabled(flag2);
        }
    }
    @Override
    public void setButtonsAttached(boolean flag) {
        // Slots 5, 6 and 7 are not affected; their attachment is handled by resetAnnot() and
        // resetBurnAnnot().
        if (buttons[3] != null) buttons[3].setAttached(flag && settings.isActive());
        if (buttons[0] != null) buttons[0].setAttached(flag);
        if (buttons[1] != null) buttons[1].setAttached(flag);
        if (buttons[2] != null) buttons[2].setAttached(flag);
        if (buttons[4] != null) buttons[4].setAttached(flag);
    }

    /**
     * Places viewPanel, pagerPanel, this strip and basePanel along the bottom band of height bandHeight in
     * a panel of size dimension. Returns the OR of the applyBounds results for the first three;
     * basePanel's result and layoutButtons() are not included.
     */
    @Override
    public final boolean render(int stripWidth, int bandHeight, int baseWidth, BasePanel basePanel,
                        JiPanel viewPanel, JiPanel pagerPanel, Dimension dimension) {
        int viewX = 0;
        int i1 = baseWidth;
        int j1 = 0;
        int midWidth = 0;
        int narrow = 0;
        int panelWidth = 0;
        int stripHeight = 0;
        if (container != null) stripHeight = container.getSize().height;
        if (settings.isHorizontalScroll() && settings.isPrintable() && settings.isAutoFit()) {
            panelWidth = dimension.width;
            // For a strip height of 20, reserved is 160 (120 when read-only and centered). It is
            // taken from stripWidth only at widths up to 550.
            int reserved = stripHeight * 8;
            if (settings.isReadOnly() && settings.centered) {
                reserved = stripHeight * 6;
            }
            if (settings.isReadOnly()) {
                if (panelWidth <= 450) {narrow = 1; stripWidth -= reserved;}
                else if (panelWidth <= 550) {midWidth = 1; stripWidth -= reserved; }
            }
        }
        if (settings.isHorizontalScroll()) i1 = 0;
        int thumbWidth = 150;
        if (basePanel != null && (ViewerUtil.isPrintAllowed(parentId) || ViewerUtil.isEmbedded())) {
            // The pager width is clamped between 100 and 150 by the room left of basePanel. For a
            // width of 300 and a basePanel of 220, the room is 81, so the result is 100.
            thumbWidth = Math.max(Math.min(thumbWidth, dimension.width - basePanel.getSize().width + 1), 100);
        }
        // Mid-width panels (451-550) get half the pager width, but no less than six strip heights.
        if (midWidth != 0) thumbWidth = Math.max(stripHeight * 6, thumbWidth / 2);
        // No pager unless the document is multi-page and highlighted, and none at all at widths up
        // to 450.
        if (narrow != 0 || !settings.multiPage || !settings.isHighlighted()) thumbWidth = 0;
        if (settings.isReadOnly()) {
            // In RTL the view panel starts after basePanel's width baseWidth. When not read-only it starts
            // at 0.
            if (!document.isRightToLeft()) viewX = stripWidth + thumbWidth;
            else if (settings.isReadOnly()) viewX = baseWidth;
        }
        boolean r = false;
        if (settings.isAutoFit()) {
            int viewWidth = dimension.width - thumbWidth - baseWidth - stripWidth;
            r |= ThreadUtil.applyBounds(viewPanel, viewX, dimension.height - bandHeight, viewWidth, bandHeight);
        }
        int top;
        if (settings.isHighlighted() && settings.multiPage && settings.isReadOnly() && settings.isAutoFit()) {
            int pagerX = 0;
            // In RTL the pager takes the right edge and the bar ends where the pager begins.
            if (document.isRightToLeft()) pagerX = dimension.width - thumbWidth;
            r |= ThreadUtil.applyBounds(pagerPanel, pagerX, dimension.height - bandHeight, thumbWidth, bandHeight);
            if (settings.isHorizontalScroll()) {
                int barWidth = j1 + stripWidth - i1;
                top = dimension.height - bandHeight;
                // The bar may not extend into basePanel's area.
                if (basePanel != null && (ViewerUtil.isPrintAllowed(parentId) || ViewerUtil.isEmbedded()))
                    barWidth = Math.min(barWidth, dimension.width - basePanel.getSize().width + 1 - thumbWidth);
                int barX = thumbWidth;
                if (document.isRightToLeft()) barX = pagerX - barWidth;
                r |= ThreadUtil.applyBounds(container, barX, top, barWidth, bandHeight);
            } else {
                int barWidth = j1 + (dimension.width - thumbWidth) - i1;
                top = dimension.height - bandHeight;
                if (basePanel != null && (ViewerUtil.isPrintAllowed(parentId) || ViewerUtil.isEmbedded()))
                    barWidth = Math.min(barWidth, dimension.width - basePanel.getSize().width + 1 - thumbWidth);
                int barX = thumbWidth;
                if (document.isRightToLeft()) barX = pagerX - barWidth;
                r |= ThreadUtil.applyBounds(container, barX, top, barWidth, bandHeight);
            }
        } else if (settings.isReadOnly()) {
            if (settings.isHorizontalScroll() && settings.isAutoFit()) {
                int barWidth = j1 + stripWidth - i1;
                top = dimension.height - bandHeight;
                if (basePanel != null && (ViewerUtil.isPrintAllowed(parentId) || ViewerUtil.isEmbedded()))
                    barWidth = Math.min(barWidth, dimension.width - basePanel.getSize().width + 1);
                int barX = 0;
                if (document.isRightToLeft()) barX = dimension.width - barWidth;
                r |= ThreadUtil.applyBounds(container, barX, top, barWidth, bandHeight);
            } else {
                int barWidth = j1 + (dimension.width) - i1;
                top = dimension.height - bandHeight;
                if (basePanel != null && (ViewerUtil.isPrintAllowed(parentId) || ViewerUtil.isEmbedded()))
                    barWidth = Math.min(barWidth, dimension.width - basePanel.getSize().width + 1);
                int barX = 0;
                if (document.isRightToLeft()) barX = dimension.width - barWidth;
                r |= ThreadUtil.applyBounds(container, barX, top, barWidth, bandHeight);
            }
        } else {
            top = dimension.height - bandHeight;
        }
        // Must run after the container's bounds are requested, since layoutButtons() sizes everything from
        // container.getSize().
        this.layoutButtons();
        if (basePanel != null && (ViewerUtil.isPrintAllowed(parentId) || ViewerUtil.isEmbedded()) ) {
            int x = dimension.width - baseWidth;
            int width = baseWidth;
            if (document.isRightToLeft()) x = 0;
            // When neither read-only nor horizontally scrolled, basePanel is moved three band
            // heights above the top, out of view.
            if (!settings.isReadOnly() && !settings.isHorizontalScroll()) ThreadUtil.applyBounds(basePanel, x, -(3 * bandHeight), width, bandHeight);
            else ThreadUtil.applyBounds(basePanel, x, top, width, bandHeight);
        }
        return r;
    }
    @Override
    public void addListener(MouseActionListener listener) {
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] != null) buttons[i].forwardPress(listener);
            }
        }
    }

    @Override
    public void removeListener(MouseActionListener listener) {
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] != null) buttons[i].forwardRelease(listener);
            }
        }
    }

    @Override
    public ToolButton getCell(int j) {
        if (buttons == null) return null;
        return buttons[j];
    }
    public class ToolButton {
        ImageViewer viewer;
        String name;
        String optionKey;
        ImageButton widget;
        boolean attached = false;
        
        ToolButton(ImageViewer settings, String s1) {
            viewer = settings;
            name = s1;
        }
        /**
         * Reports whether the widget is attached to the container, not whether it is enabled for
         * input.
         */
        boolean isAttached() {return attached;}
        void setWidgetEnabled(boolean flag) {
            if (widget != null) widget.setEnabled(flag);
        }
        boolean isWidgetVisible() {
            if (widget != null) return widget.isVisible(); 
            return false;
        }
        void setWidgetVisible(boolean flag) {
            if (widget != null) widget.setVisible(flag);
        }
        void init(String s, int i, int j, int k, boolean flag,
                  boolean visible, int l, int i1, int j1) {
            optionKey = s;
            widget = new ImageButton(s, i, j, k, flag, visible, false, false, l,
                    i1 + "", j1 + "", 2, false, null, null, false, null, null, name);
            widget.addActionListener(viewer);
            widget.addMouseListener(viewer);
            widget.setBackground(viewer.getBackground());
        }
        void setBounds(int i, int j, int k, int l) {
            if (widget != null) ThreadUtil.applyBounds(widget, i, j, k, l);
        }
        /**
         * Attaching always adds the widget. Detaching removes it only if it was attached, and
         * hides it first.
         */
        void setAttached(boolean attach) {
            if (widget != null) {
                if (attach) container.add(widget);
                else if (attached) {
                    setWidgetVisible(false);
                    container.remove(widget);
                }
                attached = attach;
            }
        }
        Point getLocation() {
            if (widget != null) return widget.getLocationOnScreen();
            return null;
        }
        private void forwardPress(MouseActionListener mouselistener) {
            if (widget != null) widget.addMouseActionListener(mouselistener);
        }
        private void forwardRelease(MouseActionListener mouselistener) {
            if (widget != null) widget.removeMouseActionListener(mouselistener);
        }

        /**
         * After this, widget is null and every other method does nothing.
         */
        private void dispose() {
            if (widget != null) {
                container.remove(widget);
                widget.removeActionListener(viewer);
                widget.removeMouseListener(viewer);
                widget.dispose();
                widget = null;
                attached = false;
            }
        }
        void dispatchMouse(int i, int j) {
            if (widget != null) try {
                widget.dispatchMouse(i, j);
            } catch (Exception e) {jiLogManager.handleException(name, e);}
        }
        void repaintWidget() {if (widget != null) widget.repaint();}
        Dimension getSize() {
            if (widget != null) return widget.getSize();
            return null;
        }
        void setState(int i) {
            if (widget != null) widget.setState(i);
        }
        /**
         * Removes the widget without hiding it. Unlike setAttached(false), it does not check
         * whether widget is null.
         */
        private void detach() {if (attached) {container.remove(widget); attached = false;}}
        private void applyBackground(Color color) {if (widget != null) widget.setBackground(color);}
    }


}
