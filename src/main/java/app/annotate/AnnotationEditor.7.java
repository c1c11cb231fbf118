package app.annotate;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import ji.annotate.api.AnnotationList;
import ui.awt.AwtRectangle;
import ui.awt.Described;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.GraphicsWrapper;
import app.image.ImageResult;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

public class AnnotationEditor {
    private final ItemToggleListener activeTool;
    private final String documentKey;
    private int rotation;
    private double scale = 0.0;
    private int flipFlags = 0;
    private int hitIndex = 0;
    private int hitCount = 0;
    private int baseX = 0;
    private int baseY = 0;
    private long timeRangeStart = 0L;
    private long timeRangeEnd = 0L;
    private static boolean enabled = true;
    private static boolean visibleEnabled = true;
    private int currentIndex = -1;
    private int viewOffsetX = 0;
    private int viewOffsetY = 0;
    private int paintOffset = 0;
    private boolean hoverFlag = false;
    private boolean locked = false;
    private static int instanceCount = 0;
    private int lastTime = 0;
    private Button toolButton = null;
    private boolean resetBusyFlag = false;
    private final String logName;
    private double zoom = 1.0;
    private final Object paintLock = new Object();
    private final Object layoutLock = new Object();
    private int repaintCount = 0;

    class RefreshTask implements Runnable {
        @Override
        public void run() {
            // Exceptions are caught and logged so that none escape run() into the thread that
            // executes this task.
            try {
                AnnotationEditor.this.viewer.queueSelect(AnnotationEditor.this.viewer.getAnnotationTarget(), false,
                        ViewerUtil.defaultSelectMode);
            } catch (Exception ex) {
                jiLogManager.handleException(AnnotationEditor.this.logName, ex);
            }
        }
    }

    private final PolygonShape transformShape(PolygonShape shape, GraphicsWrapper wrapper) {
        return transformShapeWith(shape, wrapper.getGraphics());
    }

    /**
     * A null shape yields an empty polygon, never null.
     */
    private final PolygonShape transformShapeWith(PolygonShape shape, Graphics g) {
        PolygonShape result = new PolygonShape();
        if (shape != null) {
            int size = shape.pointCount();
            for (int i = 0; i < size; i++) {
                result.appendPoint(offsetForGraphics(shape.pointAt(i), g));
            }
        }
        return result;
    }

    /**
     * The length is scaled by the view scale and truncated toward zero. When locked, it is also
     * rescaled from the item's stored dimension to the result's pixel size. Width is checked
     * first; height is used only when the widths match. Example: 50 at scale 2.0 gives 100, and
     * with a stored width of 1000 and a pixel width of 500 that becomes 100 * 500 / 1000 = 50.
     */
    public final long scaleLength(long dimension, AnnotationItem item, ImageResult result) {
        long base = (long) (dimension * this.scale);
        Dimension dim = null;
        if (!locked)
            return base;
        dim = item != null ? item.getDimension() : null;
        if (dim == null || result == null)
            return base;
        if (dim.width != result.getPixelWidth())
            return base * result.getPixelWidth() / dim.width;
        if (dim.height != result.getPixelHeight())
            return base * result.getPixelHeight() / dim.height;
        return base;
    }

    public final void drawAnnotation(Component c, StatusListener2 listener, AnnotationItem item, double scale, int hitIndex,
            int flipFlags, int hitCount, ImageResult result, Document2 doc2) throws Exception {
        boolean updated = updateViewState(scale, hitIndex, flipFlags, hitCount, result);
        // The item is repainted when the view state reports a change or the item itself asks for
        // an update.
        if (updated || item.requiresUpdate()) {
            paintAnnotation(c, listener, item, result, doc2);
        }
    }

    protected final void paintAnnotation(Component c, StatusListener2 listener, AnnotationItem item, ImageResult result,
            AnnotationHost host2) throws Exception {
        if (item != null) {
            // Geometry is recomputed only for active items whose index lookup for the current
            // hitCount returns that same hitCount. The outline below is set for every non-null
            // item.
            if (item.isActive() && item.getIndexOf(this.hitCount) == this.hitCount) {
                item.applyFilter(host2, listener, result, this.documentKey, host2);
                switch (item.getKind()) {
                    case 1:
                        item.setPrimaryBounds(transformRect(item.getBoundsRect(), item, result));
                        break;
                    case 3:
                    case 6:
                        item.setShapeBounds(transformPath(item.getShapeSource(), item, result));
                        break;
                    case 2:
                        item.setPointA(transformPoint(item.getPointA(), item, result));
                        item.setWidthValue(scaleLength(item.getWidthSource(), item, result));
                        item.setHeightValue(scaleLength(item.getHeightSource(), item, result));
                        break;
                    case 4:
                    case 5:
                        item.setPointA(transformPoint(item.getPointA(), item, result));
                        item.setPointB(transformPoint(item.getPointB(), item, result));
                        break;
                    case 7:
                    case 9:
                        item.setPointA(transformPoint(item.getPointA(), item, result));
                        if (item.hasExtra()) {
                            long ew;
                            long eh;
                            if (item.isSquareMode()) {
                                // The extra region is kept at least 1 by 1 in square mode and at
                                // least 20 by 20 otherwise. For example, an extra width of 5
                                // becomes 20.
                                ew = Math.max(item.getExtraWidth(), 1L);
                                eh = Math.max(item.getExtraHeight(), 1L);
                            } else {
                                ew = Math.max(item.getExtraWidth(), 20L);
                                eh = Math.max(item.getExtraHeight(), 20L);
                            }
                            LongPoint origin = item.getPointA();
                            // The region is anchored at pointA as returned after the setPointA
                            // call above.
                            AwtRectangle region = new AwtRectangle(origin.xCoord, origin.yCoord, ew, eh);
                            item.setExtraBounds(new AwtRectangle(transformRect(region, item, result)));
                        }
                        break;
                    default:
                        break;
                }
            }
            if (item.getKind() == 9 && !item.isOutlineEnabled()) {
                if (item.getKind() == 9)
                    item.setOutline(computeScale(item, result, host2.isSeparateThumbnails(), host2));
            } else {
                item.setOutline(computeScale(item, result, host2.isSeparateThumbnails(), host2));
            }
        }
    }

    public final void setTimeRange(long start, long end) {
        this.timeRangeStart = start;
        this.timeRangeEnd = end;
    }

    public final void paintAnnotations(Component c, StatusListener2 listener, DocumentModel items, double scale, int hitIndex,
            int flipFlags, int hitCount, ImageResult result, AnnotationHost host2) {
        try {
            // A null model or result skips painting entirely. Any failure while painting is
            // printed and not rethrown.
            if (items == null || result == null) return;
            boolean updated = updateViewState(scale, hitIndex, flipFlags, hitCount, result);
            if (updated && items.size() > 0) {
                Described iterator = items.iterator();
                while (iterator.isActive()) {
                    paintAnnotation(c, listener,
                            (AnnotationItem) items.get(iterator.getTitle()),
                            result, host2);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean updateViewState(double scale, int hitIndex, int flipFlags, int hitCount,
            ImageResult result) {
        boolean res = false;
        try {
            if (result != null) {
                int newX;
                int newY;
                if (result.getDisplayWidth() >= result.getDisplayHeight()) {
                    newX = Math.max(result.imageWidth, result.getPixelHeight());
                    newY = result.getPixelWidth();
                } else {
                    newX = result.getPixelHeight();
                    newY = Math.max(result.imageHeight, result.getPixelWidth());
                }
                // The comparison pairs baseX with newY and baseY with newX, exactly as the
                // assignments below do. Keep the two in step, or the change check will always
                // fire.
                if (this.scale != scale || this.hitIndex != hitIndex || this.flipFlags != flipFlags
                        || this.hitCount != hitCount || this.baseX != newY || this.baseY != newX) {
                    this.scale = scale;
                    this.hitIndex = hitIndex;
                    this.flipFlags = flipFlags;
                    // hitCount is stored as at least 1, even when a smaller value was passed.
                    this.hitCount = Math.max(hitCount, 1);
                    this.baseX = newY;
                    this.baseY = newX;
                    res = true;
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }
        return true;
    }

    public static final Color borderColor(AnnotationItem annotation,
            boolean selected, AnnotationHost host, int x, boolean dragging) {
        Color color = annotation.getRawValues();
        // Selection or translucency both cause the color to be adjusted as translucent.
        boolean flag = selected || annotation.isTranslucent();
        return AnnotationDefaults2.adjustColor(color, flag, x, dragging);
    }

    public static final Color fillColor(AnnotationItem annotation, boolean selected,
            AnnotationHost host, int x, boolean dragging) {
        Color color = annotation.getDefaultColor();
        // When selected, the configured transparent redaction color replaces the item's default
        // color.
        if (selected)
            color = host.getDocumentConfig()
                    .getColor(ViewerSettings.transparentRedactionColor);
        boolean flag = selected || annotation.isTranslucent();
        return AnnotationDefaults2.adjustColor(color, flag, x, dragging);
    }

    public final void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public final void refresh() {
        // With no active tool, refresh does nothing.
        if (this.activeTool != null) {
            this.activeTool.refreshState();
        }
    }

    private final void drawAnnotationBody(ImageResult result, GraphicsWrapper wrapper, AnnotationItem item,
            AnnotationHost host, StatusListener2 listener, boolean persist) throws Exception {
        AwtRectangle oldBounds = item.getCurrentBounds();
        if (isRepaintNeeded(oldBounds, item, wrapper, result)) {
            // When locked, the busy flag is left untouched here. It is cleared only on the
            // no-repaint branch, and only when resetBusyFlag is set.
            if (!locked)
                item.setBusyFlag(true);
            if (item.isMarked()) {
                item.beginEdit();
            }
            PolygonShape mask = getRotatedBounds(wrapper, item);
            AwtRectangle bounds = new AwtRectangle();
            int offset = layoutPosition(item, result);
            if (item.isGroupHead() && (ViewerUtil.isRedactionAllowed()
                    || host.getDocumentConfig().getBoolean(ViewerSettings.allowAnnotationReverseRedaction))) {
                // Clip regions come from the group's peers that are editable, unmarked and not
                // suppressed. In burn-only mode they must also be burn annotations. Each peer's
                // bounds are transformed with the head item's transform.
                List clipRegions = new ArrayList<>();
                AnnotationList peers = host.getAnnotations(item.getIndexOf(-1));
                Described iterator = peers.iterator();
                boolean burnOnly = host.isBurnMode() && host.isShowBurnOnlyAnnots();
                while (iterator.isActive()) {
                    AnnotationItem peer = (AnnotationItem) peers.get(iterator.getTitle());
                    boolean include = peer.isEditableFlag() && !peer.isMarked() && !peer.isSuppressed();
                    if (include && burnOnly) {
                        include = peer.isBurnAnnotation();
                    }
                    if (include) {
                        AwtRectangle peerBounds = transformRect(peer.getBoundsRect(), item, result);
                        peer.setPrimaryBounds(peerBounds);
                        clipRegions.add(getRotatedBounds(wrapper, peer));
                    }
                }
                // Clipping is set only when at least one peer qualified. Otherwise the shape is
                // drawn unclipped.
                if (!clipRegions.isEmpty()) {
                    wrapper.setElements(
                            (PolygonShape[]) clipRegions.toArray(new PolygonShape[clipRegions.size()]));
                }
            }
            int paintMode;
            // paintMode 1 is chosen for marked, suppressed or inactive items, or for non-burn
            // items in burn mode, but only when redaction or reverse redaction is allowed. In
            // every other case the item's fixed flag alone decides.
            if (item.isEditableFlag()) {
                if (ViewerUtil.isRedactionAllowed() || host.getDocumentConfig()
                        .getBoolean(ViewerSettings.allowAnnotationReverseRedaction)) {
                    boolean visual = item.isMarked() || item.isSuppressed()
                            || item.isInactive() || host.isBurnMode() && !item.isBurnAnnotation();
                    paintMode = visual ? 1 : 0;
                } else {
                    paintMode = item.isFixed() ? 1 : 0;
                }
            } else {
                paintMode = item.isFixed() ? 1 : 0;
            }
            PolygonShape frame = drawShape(wrapper, mask, item, item.getLayerId(), paintMode != 0,
                    host, offset, false, bounds, null, 0, persist, persist);
            // Clip elements are cleared right after drawing, so they do not affect the selection
            // or later annotations painted with this wrapper.
            wrapper.clearElements();
            if (item.isMarked()) {
                AwtRectangle area = paintSelection(wrapper, item, frame,
                        host.getComponent(), host,
                        AnnotationGeometry.handleSize(1, item, result, scale, locked),
                        listener);
                if (area != null) {
                    item.setRect(area.x, area.y, area.width, area.height);
                }
            }
            item.setBoundsRect(bounds);
        } else if (resetBusyFlag && !locked) {
            item.setBusyFlag(false);
        }
    }

    /**
     * Returns the four corners in clockwise screen order (tl, tr, br, bl), rotated so the first
     * point is the corner that ends up top-left. Any angle other than 90, 180 or 270 keeps the
     * unrotated order.
     */
    private PolygonShape getRotatedBounds(GraphicsWrapper wrapper, AnnotationItem item) {
        AwtRectangle raw = boundsForGraphic(item.getBaseBounds(), wrapper, item);
        LongPoint tl = new LongPoint(raw.x, raw.y);
        LongPoint tr = new LongPoint(raw.x + raw.width, raw.y);
        LongPoint br = new LongPoint(raw.x + raw.width, raw.y + raw.height);
        LongPoint bl = new LongPoint(raw.x, raw.y + raw.height);
        PolygonShape shape = new PolygonShape();
        // corners start at the one that is top-left after rotation
        int angle = ViewerUtil.normalizeAngle(rotation + item.getRotationValue());
        switch (angle) {
            case 90:
                shape.appendPoint(tr);
                shape.appendPoint(br);
                shape.appendPoint(bl);
                shape.appendPoint(tl);
                break;
            case 180:
                shape.appendPoint(br);
                shape.appendPoint(bl);
                shape.appendPoint(tl);
                shape.appendPoint(tr);
                break;
            case 270:
                shape.appendPoint(bl);
                shape.appendPoint(tl);
                shape.appendPoint(tr);
                shape.appendPoint(br);
                break;
            default:
                shape.appendPoint(tl);
                shape.appendPoint(tr);
                shape.appendPoint(br);
                shape.appendPoint(bl);
                break;
        }
        return shape;
    }

    private final void paintLineAnnotation(ImageResult result, GraphicsWrapper wrapper, AnnotationItem item,
            AnnotationHost host, StatusListener2 listener, boolean persist) throws Exception {
        LongPoint pointA = item.getPointA();
        LongPoint pointB = item.getPointB();
        LongPoint start3 = offsetForGraphic(item.getStartPoint(), wrapper);
        LongPoint end3 = offsetForGraphic(item.getEndPoint(), wrapper);
        // A zero-length line (A equal to B) is never drawn. It only has its busy flag cleared when
        // resetBusyFlag is set.
        boolean hasMovement = pointA.xCoord != pointB.xCoord || pointA.yCoord != pointB.yCoord;
        AwtRectangle oldBounds = item.getOldBounds();
        // With stored old bounds, whether those bounds still need repainting decides the redraw.
        // Without them, any line of non-zero length is redrawn.
        if (hasMovement && oldBounds != null) {
            hasMovement = isRepaintNeeded(oldBounds, item, wrapper, result);
        }
        if (hasMovement) {
            if (!locked)
                item.setBusyFlag(true);
            item.clearOldBounds();
            if (item.isMarked()) {
                item.beginEdit();
            }
            PolygonShape line = new PolygonShape();
            line.appendPoint(start3);
            line.appendPoint(end3);
            PolygonShape mainBounds = line.copy();
            PolygonShape arrow1Shape = null;
            PolygonShape arrow2Shape = null;
            PolygonShape outline;
            if (item.getKind() != 5 && !item.isArrow()) {
                outline = line.copy();
            } else {
                outline = new PolygonShape();
                outline.appendPoint(start3);
                arrow1Shape = new PolygonShape();
                int deltaX = (int) (pointB.xCoord - pointA.xCoord);
                int deltaY = (int) (pointB.yCoord - pointA.yCoord);
                // The angle is measured so that cosine drives the y offset and sine the x offset,
                // which is why p2 and p3 subtract c1y from x and c1x from y. Dividing by a zero
                // deltaX is a double division, so it yields an infinity and atan gives plus or
                // minus half pi instead of throwing. deltaX and deltaY are never both zero here,
                // because hasMovement excludes equal end points. Example for a rightward line
                // (deltaX > 0, deltaY == 0): 1.5pi, plus pi, is 2.5pi, which wraps to 0.5pi.
                double angle = Math.PI * 1.5D - Math.atan((double) deltaY / deltaX);
                if (deltaX > 0 && deltaY > 0) {
                    angle = Math.PI + angle;
                }
                if (deltaX > 0 && deltaY < 0) {
                    angle = Math.PI + angle;
                }
                if (deltaX == 0 && deltaY != 0) {
                    angle = Math.PI + angle;
                }
                if (deltaY == 0 && deltaX > 0) {
                    angle = Math.PI + angle;
                }
                if (angle > 2 * Math.PI) {
                    angle -= 2 * Math.PI;
                }
                // half the opening angle of the arrow head (25 degrees)
                double bandwidth = 0.4363323129985824;
                int headSize = item.getDepthValue();
                if (host.getDocumentConfig().getBoolean(ViewerSettings.filenetGroup)) {
                    headSize *= 2;
                    if (result.getDisplayWidth() <= 100.0) {
                        headSize = headSize * 100 / 125;
                    }
                }
                // Example: depth 5 and width scale 2 give 20, and the unlocked padding adds 15,
                // for 35. When the doubling setting is on, depth 5 first becomes 10, then 10 * 100
                // / 125 = 8 if the display width is at most 100.
                int arrowSize = headSize * 2 * item.getWidthScale();
                if (!locked) {
                    if (result.isScaled()) {
                        arrowSize += 15 * result.getDpiValue();
                    } else {
                        arrowSize += 15;
                    }
                }
                // Worked example with arrowSize 40 at angle 0.5pi: c1 = (-16, 36) and c2 = (16,
                // 36) after int truncation. That puts the barbs at B + (-36, +16) and B + (-36,
                // -16), pointing back along the shaft and symmetric about it.
                int c1x = (int) (arrowSize * Math.cos(angle + bandwidth));
                int c1y = (int) (arrowSize * Math.sin(angle + bandwidth));
                int c2x = (int) (arrowSize * Math.cos(angle - bandwidth));
                int c2y = (int) (arrowSize * Math.sin(angle - bandwidth));
                LongPoint p1 = new LongPoint(pointB.xCoord, pointB.yCoord);
                LongPoint p2 = new LongPoint(pointB.xCoord - c1y, pointB.yCoord - c1x);
                LongPoint p3 = new LongPoint(pointB.xCoord - c2y, pointB.yCoord - c2x);
                PolygonShape shaft = new PolygonShape();
                if (!item.isArrow()) {
                    // a single head: the shaft stops at the middle of the head's base
                    shaft.appendPoint(pointA);
                    shaft.addPoint((int) (pointB.xCoord - arrowSize / 2 * Math.cos(Math.PI / 2 - angle)),
                            (int) (pointB.yCoord - arrowSize / 2 * Math.sin(Math.PI / 2 - angle)));
                } else {
                    shaft.appendPoint(pointA);
                    shaft.appendPoint(pointB);
                }
                line = transformShape(transformPath(shaft, item, result), wrapper);
                LongPoint head1 = offsetForGraphic(transformPoint(p1, item, result), wrapper);
                LongPoint head2 = offsetForGraphic(transformPoint(p2, item, result), wrapper);
                LongPoint head3 = offsetForGraphic(transformPoint(p3, item, result), wrapper);
                arrow1Shape.appendPoint(head1);
                arrow1Shape.appendPoint(head2);
                arrow1Shape.appendPoint(head3);
                mainBounds.appendPoint(head1);
                mainBounds.appendPoint(head2);
                mainBounds.appendPoint(head3);
                outline.appendPoint(head1);
                Rectangle arrowBb = arrow1Shape.getBoundingBox();
                Rectangle bb = mainBounds.getBoundingBox();
                // The head's box always lies inside mainBounds' box, so an equal or larger area
                // means the head spans the whole line.
                if (arrowBb.width * arrowBb.height >= bb.width * bb.height) {
                    item.setHeadCoversLine(true);
                } else {
                    item.setHeadCoversLine(false);
                }
                if (item.isArrow()) {
                    LongPoint q1 = new LongPoint(pointA.xCoord, pointA.yCoord);
                    LongPoint q2 = new LongPoint(pointA.xCoord + c1y, pointA.yCoord + c1x);
                    LongPoint q3 = new LongPoint(pointA.xCoord + c2y, pointA.yCoord + c2x);
                    LongPoint tail1 = offsetForGraphic(transformPoint(q1, item, result), wrapper);
                    LongPoint tail2 = offsetForGraphic(transformPoint(q2, item, result), wrapper);
                    LongPoint tail3 = offsetForGraphic(transformPoint(q3, item, result), wrapper);
                    arrow2Shape = new PolygonShape();
                    arrow2Shape.appendPoint(tail1);
                    arrow2Shape.appendPoint(tail2);
                    arrow2Shape.appendPoint(tail3);
                    mainBounds.appendPoint(tail1);
                    mainBounds.appendPoint(tail2);
                    mainBounds.appendPoint(tail3);
                    outline.appendPoint(tail1);
                    try {
                        // The length is taken from the untransformed shaft, so it is in item
                        // coordinates, not screen coordinates.
                        LongPoint pt1 = shaft.pointAt(0);
                        LongPoint pt2 = shaft.pointAt(1);
                        long dx = pt2.xCoord - pt1.xCoord;
                        long dy = pt2.yCoord - pt1.yCoord;
                        item.setLength(Math.sqrt(dx * dx + dy * dy));
                    } catch (Exception e1) {
                        jiLogManager.handleException(logName, e1);
                    }
                }
            }
            PolygonShape allPoints = new PolygonShape(line);
            if (arrow1Shape != null) {
                for (int i = 0; i < arrow1Shape.pointCount(); i++) {
                    allPoints.appendPoint(arrow1Shape.pointAt(i));
                }
            }
            if (arrow2Shape != null) {
                for (int i = 0; i < arrow2Shape.pointCount(); i++) {
                    allPoints.appendPoint(arrow2Shape.pointAt(i));
                }
            }
            AwtRectangle totalBounds = new AwtRectangle(allPoints.getBounds());
            boolean visible = isRepaintNeeded(totalBounds, item, wrapper, result);
            item.setBoundsRect(totalBounds);
            if (visible) {
                boolean drawLine = true;
                AwtRectangle headBounds = null;
                AwtRectangle previousArrowBounds = null;
                if (arrow1Shape != null) {
                    if (headBounds == null) {
                        headBounds = new AwtRectangle();
                    }
                    if (item.isArrow()) {
                        PolygonShape side1 = new PolygonShape();
                        side1.appendPoint(arrow1Shape.pointAt(0));
                        side1.appendPoint(arrow1Shape.pointAt(1));
                        drawShape(wrapper, side1, item, false, false, host, 1, false, headBounds, null, 0, persist, persist);
                        PolygonShape side2 = new PolygonShape();
                        side2.appendPoint(arrow1Shape.pointAt(0));
                        side2.appendPoint(arrow1Shape.pointAt(2));
                        drawShape(wrapper, side2, item, false, false, host, 1, false, headBounds, null, 0, persist, persist);
                    } else {
                        drawShape(wrapper, arrow1Shape, item, true, true, host, 1, false, headBounds, null, 0, persist,
                                persist);
                        // Clipping is attempted only on a two-point line, the form the shaft has
                        // here.
                        if (line.pointCount() == 2) {
                            int[] xpoints = line.xpoints;
                            int[] ypoints = line.ypoints;
                            LongPoint lineStart = line.pointAt(0);
                            LongPoint lineEnd = line.pointAt(1);
                            if (arrow1Shape.contains(lineStart.xCoord, lineStart.yCoord)
                                    && arrow1Shape.contains(lineEnd.xCoord, lineEnd.yCoord)) {
                                // the line lies entirely inside the filled head
                                drawLine = false;
                            } else {
                                // clip the line where it meets the base of the head
                                LongPoint crossing = segmentIntersection(arrow1Shape.pointAt(1), arrow1Shape.pointAt(2),
                                        lineStart, lineEnd);
                                // Whichever end lies inside the head is moved onto the head's
                                // base. If neither end is inside, end 1 is moved.
                                if (crossing != null) {
                                    if (arrow1Shape.contains(lineStart.xCoord, lineStart.yCoord)) {
                                        xpoints[0] = (int) crossing.xCoord;
                                        ypoints[0] = (int) crossing.yCoord;
                                    } else {
                                        xpoints[1] = (int) crossing.xCoord;
                                        ypoints[1] = (int) crossing.yCoord;
                                    }
                                }
                            }
                        }
                    }
                    previousArrowBounds = item.getArrowBounds();
                }
                if (arrow2Shape != null) {
                    if (headBounds == null) {
                        headBounds = new AwtRectangle();
                    }
                    if (item.isArrow()) {
                        PolygonShape side1 = new PolygonShape();
                        side1.appendPoint(arrow2Shape.pointAt(0));
                        side1.appendPoint(arrow2Shape.pointAt(1));
                        drawShape(wrapper, side1, item, false, false, host, 1, false, headBounds, null, 0, persist, persist);
                        PolygonShape side2 = new PolygonShape();
                        side2.appendPoint(arrow2Shape.pointAt(0));
                        side2.appendPoint(arrow2Shape.pointAt(2));
                        drawShape(wrapper, side2, item, false, false, host, 1, false, headBounds, null, 0, persist, persist);
                    }
                    previousArrowBounds = item.getArrowBounds();
                }
                AwtRectangle lineBounds = new AwtRectangle();
                if (drawLine) {
                    drawShape(wrapper, line, item, false, true, host, layoutPosition(item, result), false, lineBounds,
                            null, 0, persist,
                            persist && item.getLineStyle() != 4 && item.getLineStyle() != 5);
                }
                // The union keeps the arrow area recorded before the line was drawn, together with
                // whatever the line draw left in it.
                if (previousArrowBounds != null) {
                    AwtRectangle merged = item.getArrowBounds().union(previousArrowBounds);
                    item.setArrowBounds(merged.x, merged.y, merged.width, merged.height);
                }
                // Only two opposite corners of each rectangle are added. That is enough for
                // getBounds to return the box enclosing the head, plus the line when it was drawn.
                if (headBounds != null) {
                    PolygonShape combined = new PolygonShape();
                    combined.addPoint((int) headBounds.x, (int) headBounds.y);
                    combined.addPoint((int) (headBounds.x + headBounds.width), (int) (headBounds.y + headBounds.height));
                    if (drawLine) {
                        combined.addPoint((int) lineBounds.x, (int) lineBounds.y);
                        combined.addPoint((int) (lineBounds.x + lineBounds.width),
                                (int) (lineBounds.y + lineBounds.height));
                    }
                    lineBounds = new AwtRectangle(combined.getBounds());
                }
                item.setBoundsRect(lineBounds);
                if (item.isMarked()) {
                    item.setSelectionBounds(lineBounds);
                    // A horizontal or vertical line is passed to selection painting as
                    // non-diagonal.
                    boolean diagonal = true;
                    if (pointA.xCoord == pointB.xCoord || pointA.yCoord == pointB.yCoord) {
                        diagonal = false;
                    }
                    // Selection handles are never painted while printing.
                    if (!wrapper.isPrinting()) {
                        AwtRectangle area = paintLineSelection(wrapper, item, outline, host.getComponent(), host,
                                AnnotationGeometry.handleSize(1, item, result, scale, locked), allPoints, diagonal,
                                listener, false, false);
                        if (area != null) {
                            item.setRect(area.x, area.y, area.width, area.height);
                        }
                    }
                }
            }
        } else if (resetBusyFlag && !locked) {
            item.setBusyFlag(false);
        }
    }
}
