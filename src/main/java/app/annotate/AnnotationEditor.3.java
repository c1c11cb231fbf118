package app.annotate;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.awt.AwtRectangle;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import ui.awt.Worker;
import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.GraphicsWrapper;
import app.image.ImageResult;
import app.image.ImageViewer;
import app.net.DataSourceLoader;
import app.util.AnnotationLimits;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * Paints annotations over a page image and scales them while the user drags a handle. Painting,
 * hit testing and scaling share the display state held in these fields.
 */
public class AnnotationEditor {
    /**
     * Static, so every editor in the process shares this one monitor. In server mode it serializes
     * image annotation painting across all instances.
     */
    private static Object LOCK = new Object();
    private final ImageAnnotationPainter imagePainter;
    private final boolean readOnly;
    private final String documentKey;
    private double zoom;
    private int displayMode;
    private int rotation;
    private AwtRectangle clipRect;
    private int flip;
    private boolean burnEnabled;
    private boolean active3 = false;
    /**
     * Set by hitTest when the hit handle moves the whole annotation rather than resizing it.
     */
    private boolean active4 = false;
    // keep the page image so that annotations can be recalled if necessary
    private ImageResult pageImage = null;
    private int activeId = -1;
    private long startTime = -1L;
    private final ImageViewer view;
    private double scale = 0.0;
    private long lastTime = 0L;
    private long offsetY = 0L;
    /**
     * Static, so it applies to every editor. When true, scaleAnnotation forces a uniform scale on
     * most annotation types.
     */
    private static boolean visibleEnabled = true;
    private boolean locked = false;
    private int heightOffset = 0;
    private Worker currentAnnotation = null;
    private boolean multiPoint = false;
    private boolean busy = false;
    private final AtomicBoolean annotationAllowed = new AtomicBoolean(true);
    private Checkbox checkbox = null;
    private Checkbox checkSixth = null;
    private String originalSource = null;
    private boolean dirty2 = false;
    private boolean moved = false;
    private CachedIcon rotateHandle = null;
    private CachedIcon angleFlipButton = null;
    private CachedIcon arrowHandle = null;
    private final String logName;
    private double scale2 = 1.0;
    private final int annotationMode;
    private boolean dragging = false;
    private String pendingText = null;
    private int pendingCount = 0;
    private final List<ToolbarButton> toolbarButtons = new ArrayList<>();
    private AnnotationLayerAdapter layerAdapter;
    private final boolean securityEnabled;

    /**
     * Records which of the edit or cancel buttons received the press, so later handling knows its
     * source component.
     */
    class ClickSelector extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent event) {
            try {
                if (event.getSource().equals(AnnotationEditor.this.editButton)
                        || event.getSource().equals(AnnotationEditor.this.cancelButton2)) {
                    AnnotationEditor.this.component = (Component) event.getSource();
                }
            } catch (Exception exception) {
                jiLogManager.handleException(AnnotationEditor.this.logName, exception);
            }
        }

        @Override
        public void mouseReleased(MouseEvent event) {}
    }

    class KeyHandler extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent event) {
            try {
                // 27 is KeyEvent.VK_ESCAPE and 10 is KeyEvent.VK_ENTER. Enter is handled only
                // while an OK button exists.
                if (event.getKeyCode() == 27) {
                    AnnotationEditor.this.close();
                } else if (event.getKeyCode() == 10 && AnnotationEditor.this.okButton != null) {
                    if (event.getSource().equals(AnnotationEditor.this.okButton)) {
                        AnnotationEditor.this.cancelEdit();
                    } else {
                        AnnotationEditor.this.close();
                    }
                }
            } catch (Exception exception) {
                jiLogManager.handleException(AnnotationEditor.this.logName, exception);
            }
        }
    }

    /**
     * Queues a refresh of the current document's selection. Failures are logged here so none reach
     * the thread running the task.
     */
    class RefreshTask implements Runnable {
        @Override
        public void run() {
            try {
                AnnotationEditor.this.view.queueSelect(AnnotationEditor.this.view.getDocument(), false,
                        ViewerUtil.REFRESH_SELECTION);
            } catch (Exception exception) {
                jiLogManager.handleException(AnnotationEditor.this.logName, exception);
            }
        }
    }

    /**
     * Paints one annotation onto the given graphics, or draws its selection frame when selected is
     * true. Items marked painted are those that passed every filter below. A filtered or failed
     * item is left unmarked, and RenderAbortedException is passed on to the caller.
     */
    private final void paintAnnotation(ImageResult image, Graphics graphics, AnnotationItem item, AnnotationHost host,
            int pageNumber, StatusListener2 listener, DataSourceLoader loader, boolean selected, boolean focused,
            int selectionStyle, boolean forceRender) throws Exception {
        // Java precedence groups this as (local render and server rendering off) or forceRender or
        // (neither rendered nor burned on the server). In every other case the server has drawn
        // the item, so nothing is painted.
        if (!ViewerUtil.isServerMode() && !host.getDocumentConfig().getBoolean(ViewerSettings.SERVER_RENDERING)
                || forceRender || !item.isRenderedOnServer() && !item.isBurnedOnServer()) {
            // Items with visibility 2 are left out of burned output.
            if (host.isBurning() && item.getVisibility() == 2) {
                return;
            }
            GraphicsWrapper wrapper = new GraphicsWrapper(graphics, view, annotationAllowed,
                    host.getDocumentConfig().getBoolean(ViewerSettings.ANTIALIAS));
            boolean annotationSemiTransparent = host.isAnnotationSemiTransparent(item, active3);
            // 1 when the item's permissions deny "saveable" outside burn and server modes. Such an
            // item is masked like a burned one.
            int restricted = !host.isBurnMode() && !ViewerUtil.isServerMode() && item.hasPermissions()
                    && !AnnotationPolicy.isAllowed(host, null, item.getId(), "saveable", true) ? 1 : 0;
            if (host.isBurnMode() || restricted != 0) {
                boolean canEdit = item.canEdit(documentKey, readOnly);
                int applyMask = 1;
                // Masking needs the item to be editable or selectable; otherwise it is painted
                // normally.
                if (!canEdit && !isSelectable()) {
                    applyMask = 0;
                }
                // Already burned items are not masked again unless the restriction above applies.
                if (applyMask != 0 && (!item.isBurned() || restricted != 0)) {
                    int burnStyles = host.getDocumentConfig().getInt(ViewerSettings.BURN_STYLE);
                    int style;
                    // the low byte holds the style of primary annotations, the next byte that of the others
                    if (item.isPrimary()) {
                        // Example: burnStyles 0x0100 gives primary items style 0 and other items
                        // style 1.
                        style = burnStyles & 0xff;
                    } else {
                        style = (burnStyles & 0xff00) >> 8;
                    }
                    // Style 0 masks with the current offset and style 1 masks without one. Any
                    // other style leaves the item unmasked.
                    if (style == 0) {
                        wrapper.setMasked(true);
                        wrapper.setMaskOffset(true, (int) lastTime, (int) offsetY);
                    } else if (style == 1) {
                        wrapper.setMasked(true);
                    }
                }
            }
            try {
                // These returns occur before setPainted, so filtered items stay marked as
                // unpainted.
                if (active3) {
                    if (item.isHidden()) {
                        return;
                    }
                } else if (locked) {
                    // Under locked mode, hidden items are shown only when flagged, and flagged
                    // ones need SHOW_HIDDEN_ANNOTATIONS too.
                    boolean flagged = item.hasFlag(1);
                    if (item.isHidden() && !flagged) {
                        return;
                    }
                    if (host != null && flagged
                            && !host.getDocumentConfig().getBoolean(ViewerSettings.SHOW_HIDDEN_ANNOTATIONS)) {
                        return;
                    }
                }
                // A frame's own closing state takes precedence over the global shutdown flag when
                // the view has a frame.
                boolean closing = ViewerUtil.isShuttingDown();
                if (view != null && view.getFrame() != null) {
                    closing = view.getFrame().isClosing();
                }
                if (closing) {
                    return;
                }
                if (locked) {
                    boolean separateThumbnails = false;
                    if (host != null) {
                        separateThumbnails = host.isSeparateThumbnails();
                    }
                    try {
                        // In locked mode the base size comes from the document's page geometry
                        // rather than from the view.
                        if (item.getBaseSize() == null && host instanceof Document2) {
                            Document2 document = (Document2) host;
                            item.setBaseSize(document.getPageSize(pageNumber), document.getImageWidth(),
                                    document.getImageHeight(), document.getProfile().getResolution());
                        }
                    } catch (Exception exception) {
                        jiLogManager.handleException(logName, exception);
                    }
                    // With separate thumbnails an item cannot be placed without a base size, so it
                    // is skipped.
                    if (separateThumbnails && item.getBaseSize() == null) {
                        return;
                    }
                } else {
                    item.setImageInfo(image.getImageWidth(), image.getImageHeight(), image.getResolution());
                    Dimension canvasSize = item.getCanvasSize();
                    if (!ViewerUtil.isEmpty(host.getParentId()) && canvasSize == null && image != null
                            && image.getCanvas() != null) {
                        Dimension size = image.getCanvas().getSize();
                        if (size != null) {
                            item.setCanvasSize(size);
                        }
                    }
                    Dimension baseSize = item.getBaseSize();
                    Dimension viewSize = getViewDimension();
                    // The first paint records the current view size as the item's base. A rescale
                    // or size adjustment is done first when needed, and dirty2 records that the
                    // item changed.
                    if (baseSize == null) {
                        if (item.needsRescale()) {
                            item.rescale(viewSize, image.getImageWidth(), image.getImageHeight());
                            updateLayout(host.getComponent(), listener, item, image, host);
                        } else {
                            Dimension size = image.getCanvas().getSize();
                            if (!size.equals(viewSize)) {
                                item.adjustForSize(size, pageNumber);
                            }
                            item.setBaseSize(viewSize, image.getImageWidth(), image.getImageHeight(),
                                    image.getResolution());
                            item.setSizeChanged(true);
                            if (!size.equals(viewSize)) {
                                updateLayout(host.getComponent(), listener, item, image, host);
                            }
                        }
                        dirty2 = true;
                    } else if (baseSize != null && viewSize != null && !baseSize.equals(viewSize)) {
                        item.setBaseSize(viewSize, image.getImageWidth(), image.getImageHeight(),
                                image.getResolution());
                        item.setSizeChanged(true);
                        updateLayout(host.getComponent(), listener, item, image, host);
                    }
                }
                // A clip already set on the wrapper takes precedence over the editor's clipRect.
                if (!wrapper.hasClip() && clipRect != null) {
                    wrapper.setClip(clipRect.toRectangle());
                }
                if (item != null) {
                    // Page numbers below 1 are treated as page 1.
                    int page = Math.max(pageNumber, 1);
                    // While the host drags the selected annotation it is drawn as a selection
                    // frame even if the caller passed selected false.
                    if (item.isSelected() && host.isDraggingSelectedAnnotation()) {
                        selected = true;
                    }
                    if (item.isVisible() && item.isLoaded() && item.getPage(page) == page
                            && item.isViewable(active3, documentKey, readOnly)) {
                        item.setLockedMode(locked);
                        // Unselected items must not keep drag or resize state from an earlier
                        // interaction.
                        if (!selected) {
                            item.setDragging(false);
                            item.setResizing(false);
                        }
                        switch (item.getType()) {
                            case 1:
                                if (selected) {
                                    drawSelection(wrapper, item, host.getComponent(), focused, listener, selectionStyle);
                                    break;
                                }
                                paintRectangle(image, wrapper, item, host, listener, annotationSemiTransparent);
                                break;
                            case 2:
                                if (selected) {
                                    drawSelection(wrapper, item, host.getComponent(), focused, listener, selectionStyle);
                                    break;
                                }
                                paintEllipse(image, wrapper, item, host, listener, true, annotationSemiTransparent);
                                break;
                            case 3:
                            case 6:
                                {
                                    if (item.hasToggle()) {
                                        boolean toggleOn = item.isShapeToggleOn();
                                        // Keeps the toolbar button in step with the item's toggle.
                                        // The toolbar is repainted only on a change and never
                                        // during multi-point input.
                                        if (angleFlipButton != null && angleFlipButton.isPressed() != toggleOn) {
                                            angleFlipButton.setPressed(toggleOn);
                                            if (!multiPoint) {
                                                paintToolbar(null, host.getComponent(), listener, item);
                                            }
                                        }
                                    }
                                    // subtype 8 is painted without flipping
                                    int savedFlip = this.flip;
                                    if (item.getSubtype() == 8) {
                                        this.flip = 0;
                                    }
                                    try {
                                        if (selected) {
                                            drawSelection(wrapper, item, host.getComponent(), focused, listener,
                                                    selectionStyle);
                                        } else {
                                            paintPolygon(image, wrapper, item, host, listener,
                                                    annotationSemiTransparent);
                                        }
                                    } finally {
                                        if (item.getSubtype() == 8) {
                                            this.flip = savedFlip;
                                        }
                                    }
                                    break;
                                }
                            case 4:
                                if (selected) {
                                    drawSelection(wrapper, item, host.getComponent(), focused, listener, selectionStyle);
                                    break;
                                }
                                paintLine(image, wrapper, item, host, listener, annotationSemiTransparent);
                                break;
                            case 5:
                                if (selected) {
                                    drawSelection(wrapper, item, host.getComponent(), focused, listener, selectionStyle);
                                    break;
                                }
                                if (annotationSemiTransparent) {
                                    paintTranslucentLine(image, wrapper, item, host, listener,
                                            annotationSemiTransparent);
                                    break;
                                }
                                paintLine(image, wrapper, item, host, listener, annotationSemiTransparent);
                                break;
                            case 7:
                            case 9:
                                if (selected) {
                                    drawSelection(wrapper, item, host.getComponent(), focused, listener, selectionStyle);
                                    break;
                                }
                                if (ViewerUtil.isServerMode()) {
                                    // The break inside the synchronized block leaves the switch,
                                    // so the unsynchronized paint below runs only outside server
                                    // mode.
                                    synchronized (LOCK) {
                                        if (imagePainter != null) {
                                            imagePainter.paint(image, wrapper, item, host, listener, loader, page, this,
                                                    logName, clipRect, active3, rotation, zoom, scale, activeId,
                                                    startTime, annotationMode, locked, moved, isEditable(),
                                                    isSelectable(), burnEnabled, scale2, dragging, displayMode,
                                                    annotationSemiTransparent);
                                        }
                                        break;
                                    }
                                }
                                if (imagePainter != null) {
                                    imagePainter.paint(image, wrapper, item, host, listener, loader, page, this,
                                            logName, clipRect, active3, rotation, zoom, scale, activeId, startTime,
                                            annotationMode, locked, moved, isEditable(), isSelectable(), burnEnabled,
                                            scale2, dragging, displayMode, annotationSemiTransparent);
                                }
                                break;
                            default:
                                break;
                        }
                        // Image annotations (types 7 and 9) drive both handle buttons from the
                        // primary item's toggle states.
                        if (item.getType() == 7 || item.getType() == 9) {
                            if (rotateHandle != null && item.isPrimary()) {
                                boolean primaryOn = item.isPrimaryToggleOn();
                                if (rotateHandle.isPressed() != primaryOn) {
                                    rotateHandle.setPressed(primaryOn);
                                    if (!multiPoint) {
                                        paintToolbar(null, host.getComponent(), listener, item);
                                    }
                                }
                            }
                            if (arrowHandle != null && item.isPrimary()) {
                                boolean secondaryOn = item.isSecondaryToggleOn();
                                if (arrowHandle.isPressed() != secondaryOn) {
                                    arrowHandle.setPressed(secondaryOn);
                                    if (!multiPoint) {
                                        paintToolbar(null, host.getComponent(), listener, item);
                                    }
                                }
                            }
                        }
                        if (ViewerUtil.clearNewAfterPaint && item.isNewInMode(displayMode)) {
                            item.setNew(false);
                        }
                    } else if (item.getType() != 16 && item.getType() != 17 && moved && !locked) {
                        item.setActive(false);
                    }
                }
                item.setPainted(true);
                item.setRepaintPending(false);
            } catch (RenderAbortedException abort) {
                throw abort;
            } catch (Exception exception) {
                jiLogManager.handleException(logName, exception);
            }
            return;
        }
    }

    private boolean isSelectable() {
        return securityEnabled;
    }

    /**
     * Returns the type of the first handle containing (x, y), or -1 when nothing is hit, the item
     * is null, or an error occurs. A hit also sets the item's active handle index.
     */
    public final int hitTest(int x, int y, AnnotationItem item) {
        int result = -1;
        active4 = false;
        if (item != null) {
            try {
                int handleCount = item.getHandleCount();
                for (int index = 0; index < handleCount; index++) {
                    if (item.getHandle(index).contains(x, y)) {
                        int handleType = item.getHandleType(index);
                        // 999 stands for moving the whole annotation
                        if (handleType < 0) {
                            handleType = 999;
                            active4 = true;
                        }
                        // Handle 2 of a line (types 4 and 5) moves the whole line rather than
                        // resizing it.
                        if ((item.getType() == 4 || item.getType() == 5) && handleType == 2) {
                            handleType = 999;
                            active4 = true;
                        }
                        // A move hit on an immovable item counts as no hit, and active4 is reset.
                        if (active4 && !item.isMovable()) {
                            active4 = false;
                            return -1;
                        }
                        item.setActiveHandle(index);
                        return handleType;
                    }
                }
                return result;
            } catch (Exception exception) {
                jiLogManager.handleException(logName, exception);
                return result;
            }
        }
        return result;
    }

    // remembers the shape the annotation had before scaling started
    private final void ensureOriginalShape(AnnotationItem item) {
        try {
            if (item != null) {
                switch (item.getType()) {
                    case 1:
                        if (item.getOriginalShape() == null) {
                            AwtRectangle bounds = item.getBoundsRect();
                            // Corners are stored clockwise from top-left. scaleAnnotation reads
                            // width from points 0 and 1 and height from points 0 and 3.
                            PolygonShape shape = new PolygonShape();
                            shape.addPoint((int) bounds.x, (int) bounds.y);
                            shape.addPoint((int) (bounds.x + bounds.width), (int) bounds.y);
                            shape.addPoint((int) (bounds.x + bounds.width), (int) (bounds.y + bounds.height));
                            shape.addPoint((int) bounds.x, (int) (bounds.y + bounds.height));
                            item.setOriginalShape(shape);
                        }
                        break;
                    case 2:
                        if (item.getOriginalShape() == null) {
                            PolygonShape shape = new PolygonShape();
                            LongPoint start = item.getStartPoint();
                            long radiusX = item.getRadiusX();
                            long radiusY = item.getRadiusY();
                            // Point 0 is the ellipse's start point. Point 1 holds the two radii,
                            // not a position.
                            shape.addPoint(start);
                            shape.addPoint((int) radiusX, (int) radiusY);
                            item.setOriginalShape(shape);
                        }
                        break;
                    case 3:
                    case 6:
                        if (item.getOriginalShape() == null) {
                            item.setOriginalShape(item.getPolygon());
                        }
                        break;
                    case 4:
                    case 5:
                        if (item.getOriginalShape() == null) {
                            LongPoint start = item.getStartPoint();
                            LongPoint end = item.getEndPoint();
                            PolygonShape shape = new PolygonShape();
                            shape.addPoint(start);
                            shape.addPoint(end);
                            item.setOriginalShape(shape);
                        }
                        break;
                    case 9:
                        if (item.getOriginalShape() == null) {
                            double imageScale = item.getImageScale();
                            AwtRectangle bounds = item.getBoundsRect();
                            // Type 9 bounds are stored unscaled, so the image scale is applied to
                            // width and height. The position is kept as is.
                            AwtRectangle scaled = new AwtRectangle(bounds.x, bounds.y,
                                    (int) (bounds.width * imageScale), (int) (bounds.height * imageScale));
                            // Until the size is initialized, the displayed bounds on the page
                            // image stand in for the stored ones.
                            if (!item.isSizeInitialized()) {
                                scaled = new AwtRectangle(getDisplayBounds(item, pageImage).toRectangle());
                            }
                            PolygonShape shape = new PolygonShape();
                            shape.addPoint((int) scaled.x, (int) scaled.y);
                            shape.addPoint((int) (scaled.x + scaled.width), (int) scaled.y);
                            shape.addPoint((int) (scaled.x + scaled.width), (int) (scaled.y + scaled.height));
                            shape.addPoint((int) scaled.x, (int) (scaled.y + scaled.height));
                            item.setOriginalShape(shape);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
    }

    /**
     * Scales the item about its original shape by scaleX and scaleY. A result smaller than
     * AnnotationLimits.MIN_SIZE, or one reaching any image edge, is discarded and the item keeps
     * its geometry. The delta sizes are used only by type 9.
     */
    public final void scaleAnnotation(AnnotationItem item, double scaleX, double scaleY, ImageResult image,
            int deltaWidth, int deltaHeight) {
        try {
            if (item != null) {
                // Example of averaging: scaleX 1.2 and scaleY 0.8 give 1.0 on both axes.
                if (item.getSubtype() == 9) {
                    scaleX = (scaleX + scaleY) / 2.0;
                    scaleY = scaleX;
                } else if (visibleEnabled) {
                    // Lines scale each axis on its own when only one axis changes, so a drag along
                    // the line can stretch it in one direction.
                    if (item.getType() != 4 && item.getType() != 5) {
                        scaleX = (scaleX + scaleY) / 2.0;
                        scaleY = scaleX;
                    } else if (scaleX != 1.0 && scaleY != 1.0) {
                        scaleX = (scaleX + scaleY) / 2.0;
                        scaleY = scaleX;
                    }
                }
                // Set even if the new geometry is rejected below.
                item.setScaling(true);
                switch (item.getType()) {
                    case 1:
                        {
                            ensureOriginalShape(item);
                            PolygonShape original = item.getOriginalShape();
                            AwtRectangle bounds = item.getBoundsRect();
                            int[] xs = original.getXPoints();
                            int[] ys = original.getYPoints();
                            AwtRectangle originalRect = new AwtRectangle(xs[0], ys[0], xs[1] - xs[0], ys[3] - ys[0]);
                            AwtRectangle previous = new AwtRectangle(bounds);
                            bounds.width = (long) (originalRect.width * scaleX);
                            bounds.height = (long) (originalRect.height * scaleY);
                            // Keeps the rectangle centred on its previous position. Example: a
                            // width growing from 100 to 150 shifts x left by 25.
                            bounds.x -= (bounds.width - previous.width) / 2L;
                            bounds.y -= (bounds.height - previous.height) / 2L;
                            // The edge checks are strict. A rectangle touching x 0 or the image's
                            // right edge is rejected just as one outside it is.
                            if (bounds.width >= AnnotationLimits.MIN_SIZE && bounds.height >= AnnotationLimits.MIN_SIZE) {
                                int inside = 1;
                                if (bounds.x <= 0L) {
                                    inside = 0;
                                }
                                if (bounds.y <= 0L) {
                                    inside = 0;
                                }
                                if (bounds.x + bounds.width >= image.width) {
                                    inside = 0;
                                }
                                if (bounds.y + bounds.height >= image.height) {
                                    inside = 0;
                                }
                                if (inside != 0) {
                                    if (item.getSubtype() == 9) {
                                        // Subtype 9 also stores its scale relative to the base
                                        // width. Example: width 300 over base width 200 gives 1.5.
                                        item.setScale((double) bounds.width / item.getBaseWidth());
                                    }
                                    item.setRect(bounds.x, bounds.y, bounds.width, bounds.height);
                                    item.setScaleX(scaleX);
                                    item.setScaleY(scaleY);
                                }
                            }
                            break;
                        }
                    case 2:
                        {
                            ensureOriginalShape(item);
                            PolygonShape original = item.getOriginalShape();
                            LongPoint start = item.getStartPoint();
                            item.getRadiusX();
                            item.getRadiusY();
                            int[] xs = original.getXPoints();
                            int[] ys = original.getYPoints();
                            // The radii scale from the recorded originals, and the centre stays at
                            // the start point.
                            long radiusX = (long) (xs[1] * scaleX);
                            long radiusY = (long) (ys[1] * scaleY);
                            if (radiusX >= AnnotationLimits.MIN_SIZE && radiusY >= AnnotationLimits.MIN_SIZE) {
                                int inside = 1;
                                if (start.x - radiusX <= 0L) {
                                    inside = 0;
                                }
                                if (start.y - radiusY <= 0L) {
                                    inside = 0;
                                }
                                if (start.x + radiusX >= image.width) {
                                    inside = 0;
                                }
                                if (start.y + radiusY >= image.height) {
                                    inside = 0;
                                }
                                if (inside != 0) {
                                    item.setRadii(radiusX, radiusY);
                                    item.setScaleX(scaleX);
                                    item.setScaleY(scaleY);
                                }
                            }
                            break;
                        }
                    case 3:
                    case 6:
                        {
                            ensureOriginalShape(item);
                            PolygonShape original = item.getOriginalShape();
                            PolygonShape polygon = item.getPolygon();
                            int count = polygon.getPointCount();
                            int[] xs = polygon.getXPoints();
                            int[] ys = polygon.getYPoints();
                            int[] originalXs = original.getXPoints();
                            int[] originalYs = original.getYPoints();
                            Rectangle bounds = original.getBounds();
                            int centerX = bounds.x + bounds.width / 2;
                            int centerY = bounds.y + bounds.height / 2;
                            for (int index = 0; index < count; index++) {
                                // Each point moves relative to the centre of the original bounds.
                                // Example: centre 50, original x 70 and scale 2 give 90. The
                                // original shape needs at least as many points as the current
                                // polygon.
                                xs[index] = centerX + (int) ((originalXs[index] - centerX) * scaleX);
                                ys[index] = centerY + (int) ((originalYs[index] - centerY) * scaleY);
                            }
                            PolygonShape scaled = new PolygonShape(xs, ys, count);
                            Rectangle newBounds = scaled.getBounds();
                            if (newBounds.width >= AnnotationLimits.MIN_SIZE && newBounds.height >= AnnotationLimits.MIN_SIZE) {
                                int inside = 1;
                                if (newBounds.x <= 0) {
                                    inside = 0;
                                }
                                if (newBounds.y <= 0) {
                                    inside = 0;
                                }
                                if (newBounds.x + newBounds.width >= image.width) {
                                    inside = 0;
                                }
                                if (newBounds.y + newBounds.height >= image.height) {
                                    inside = 0;
                                }
                                if (inside != 0) {
                                    item.setPolygon(scaled);
                                    item.setScaleX(scaleX);
                                    item.setScaleY(scaleY);
                                }
                            }
                            break;
                        }
                    case 4:
                    case 5:
                        {
                            ensureOriginalShape(item);
                            PolygonShape original = item.getOriginalShape();
                            LongPoint start = item.getStartPoint();
                            LongPoint end = item.getEndPoint();
                            int[] xs = original.getXPoints();
                            int[] ys = original.getYPoints();
                            // Each endpoint keeps its side of the original midpoint, and only its
                            // distance from the midpoint is scaled.
                            int centerX = (xs[0] + xs[1]) / 2;
                            int centerY = (ys[0] + ys[1]) / 2;
                            long startDx = Math.abs((long) ((centerX - xs[0]) * scaleX));
                            if (start.x <= centerX) {
                                start.x = centerX - startDx;
                            } else {
                                start.x = centerX + startDx;
                            }
                            long startDy = Math.abs((long) ((centerY - ys[0]) * scaleY));
                            if (start.y <= centerY) {
                                start.y = centerY - startDy;
                            } else {
                                start.y = centerY + startDy;
                            }
                            long endDx = Math.abs((long) ((xs[1] - centerX) * scaleX));
                            if (end.x >= centerX) {
                                end.x = centerX + endDx;
                            } else {
                                end.x = centerX - endDx;
                            }
                            long endDy = Math.abs((long) ((ys[1] - centerY) * scaleY));
                            if (end.y >= centerY) {
                                end.y = centerY + endDy;
                            } else {
                                end.y = centerY - endDy;
                            }
                            // A line is too small only when both extents are under the minimum. A
                            // horizontal or vertical line of any length can therefore pass.
                            if (Math.abs(end.x - start.x) < AnnotationLimits.MIN_SIZE
                                    && Math.abs(end.y - start.y) < AnnotationLimits.MIN_SIZE) {
                                break;
                            }
                            int inside = 1;
                            // Both endpoints must lie strictly inside the image; a point on the
                            // edge rejects the change.
                            if (start.x <= 0L) {
                                inside = 0;
                            }
                            if (start.y <= 0L) {
                                inside = 0;
                            }
                            if (end.x <= 0L) {
                                inside = 0;
                            }
                            if (end.y <= 0L) {
                                inside = 0;
                            }
                            if (start.x >= image.width) {
                                inside = 0;
                            }
                            if (start.y >= image.height) {
                                inside = 0;
                            }
                            if (end.x >= image.width) {
                                inside = 0;
                            }
                            if (end.y >= image.height) {
                                inside = 0;
                            }
                            if (inside != 0) {
                                item.setStartPoint(start.x, start.y);
                                item.setEndPoint(end.x, end.y);
                                item.setScaleX(scaleX);
                                item.setScaleY(scaleY);
                            }
                            break;
                        }
                    case 9:
                        {
                            ensureOriginalShape(item);
                            if (!item.isSizeInitialized()) {
                                item.initializeSize();
                            }
                            AwtRectangle bounds = item.getBoundsRect();
                            if (bounds.width >= AnnotationLimits.MIN_SIZE && bounds.height >= AnnotationLimits.MIN_SIZE) {
                                Dimension imageSize = item.getImageSize();
                                double imageScale = item.getImageScale();
                                // The drag deltas are converted by the image scale before they are
                                // added to the stored size.
                                long newWidth = (long) (bounds.width + deltaWidth * imageScale);
                                long newHeight = (long) (bounds.height + deltaHeight * imageScale);
                                // The larger delta decides which side follows the image's aspect
                                // ratio. Example: for a 200 x 100 image, a new width of 300 gives
                                // a height of 150.
                                if (item.isKeepAspectRatio()) {
                                    if (deltaWidth > deltaHeight) {
                                        newHeight = (int) ((double) newWidth * imageSize.height / imageSize.width);
                                    } else {
                                        newWidth = (int) ((double) newHeight * imageSize.width / imageSize.height);
                                    }
                                }
                                // Type 9 gets no image-edge check, so it can grow past the page.
                                item.setRect(bounds.x, bounds.y, newWidth, newHeight);
                                // The scale is relative to the image's own size. Example: width
                                // 300 for a 200 pixel image at image scale 1.0 gives 1.5.
                                double newScaleX = (double) newWidth / imageSize.width / imageScale;
                                double newScaleY = (double) newHeight / imageSize.height / imageScale;
                                item.setScale(newScaleX);
                                item.setScaleX(newScaleX);
                                item.setScaleY(newScaleY);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
        // Outside the try, so it runs even when item is null, when the change was rejected, or
        // when scaling threw.
        annotationChanged(item);
    }
}
