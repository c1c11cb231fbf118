package app.annotate;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.awt.AwtRectangle;
import ui.awt.Described;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import app.document.Document2;
import app.graphic.GraphicsWrapper;
import app.image.ImageResult;
import app.image.ViewerPane;
import app.render.RenderGraphics;
import app.util.ViewerUtil;
import ji.v1base.BaseDialog;
import ji.v1base.JiPanel;
import ji.v1event.ViewEvent;

import valritor.logging.jiLogManager;

public class AnnotationEditor {
    private ImageResult pageImage = null;
    private AwtRectangle bounds;
    private int handleSize = 4;
    private double scale = 0.0;
    private int flipFlags = 0;
    private int applyScaleFlag = 0;
    private int hitIndex = 0;
    private int maxIndex = 0;
    private int lineWidth = 0;
    private int baseX = 0;
    private int baseY = 0;
    private int handleBox = 0;
    private int savedX = 0;
    private int savedY = 0;
    private boolean printing = false;
    private long lastTime = 0L;
    private boolean dragging = false;
    private long offsetY = 0L;
    private boolean locked = false;
    private static int limit = 100;
    private boolean rotated = false;
    private double angle = 0.0;
    private final ViewerPane view;
    private Map<String, AnnotationItem> annotationsById = null;
    private AwtRectangle currentView = null;
    private boolean active2 = false;
    private AwtRectangle altBounds = null;
    private boolean done = false;
    private AwtRectangle baseTransform = null;
    private BaseDialog dialog = null;
    private JiPanel annotationPanel = null;
    private final String logName;
    private final String documentKey;
    private final boolean readOnly;
    private final AtomicBoolean busy4 = new AtomicBoolean();
    private double zoom;
    private int rotation;
    private int flip;

    public final AnnotationItem findAnnotationAt(AnnotationItem current, ImageResult pageImage, int x, int y,
            DocumentModel documentModel, double zoom, AwtRectangle rectA, AwtRectangle rectB, int rotation,
            int flip, boolean includeMarked, boolean includeUnmarked, int layer, boolean filterType8, boolean markOverlap,
            boolean exactOnly, Document2 document) {
        AnnotationItem firstHit = null;

        try {
            if (documentModel == null) {
                return null;
            }
            // This skips the whole scan and keeps the current item while the point stays inside
            // the stored bounds. It needs a non-null current.
            if (this.bounds != null && this.bounds.contains(x, y) && current != null) {
                return current;
            }
            int maxLevel = 0;
            int minLevel = 0;
            // The cache is built only once and kept until reset2 clears it, so the layer and
            // filterType8 values only take effect on that first call; later calls with other
            // values reuse the old map and range.
            if (this.annotationsById == null) {
                this.annotationsById = new HashMap<>();
                documentModel.refresh();
                // The lower bound starts at the item count, not at zero. For three items with
                // z-orders 5, 6 and 7, minLevel is min(3, 5, 6, 7) = 3, and the scan walks 7 down
                // to 3.
                minLevel = documentModel.count();
                try {
                    Described iter = documentModel.elements();
                    while (iter.isActive()) {
                        firstHit = (AnnotationItem) documentModel.getItem(iter.getTitle());
                        if (firstHit.layerFlags(layer) == layer) {
                            if (!filterType8) {
                                if (this.isVisible(firstHit)) {
                                    // The key is the z-order as a decimal string, so two items
                                    // with equal z-order share one slot and the later one wins.
                                    // Only visible items are stored, but every item matching the
                                    // layer widens the scanned range.
                                    this.annotationsById.put("" + firstHit.getZOrder(), firstHit);
                                }

                                maxLevel = Math.max(maxLevel, firstHit.getZOrder());
                                minLevel = Math.min(minLevel, firstHit.getZOrder());
                            } else if (firstHit.getType() == 8) {
                                if (this.isVisible(firstHit)) {
                                    this.annotationsById.put("" + firstHit.getZOrder(), firstHit);
                                }

                                maxLevel = Math.max(maxLevel, firstHit.getZOrder());
                                minLevel = Math.min(minLevel, firstHit.getZOrder());
                            }
                        }
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(this.logName, ex);
                }

                this.maxIndex = maxLevel;
                this.lineWidth = minLevel;
            } else {
                maxLevel = this.maxIndex;
                minLevel = this.lineWidth;
            }

            firstHit = null;
            Object candidate = null;
            int padding = 6;
            int halfPad = padding / 2;
            if (this.annotationsById != null) {
                // A layer of 0 is checked as 1 for each candidate, while the cache build above
                // used the raw layer.
                int layerFloor = Math.max(layer, 1);
                this.pageImage = pageImage;
                this.zoom = zoom;
                this.rotation = rotation;
                this.flip = flip;
                int idx = maxLevel;
                ++maxLevel;
                // The floor is lowered by one because isAbove is a strict comparison; this keeps
                // the original minimum z-order inside the scan.
                --minLevel;

                // Walk from the topmost z-order downwards
                while (this.isAbove(idx, minLevel)) {
                    boolean ok = true;
                    AnnotationItem candidate_loop = null;

                    try {
                        candidate_loop = this.annotationsById.get("" + idx);
                    } catch (Exception ex) {
                        jiLogManager.handleException(this.logName, ex);
                    }

                    // The index is decremented before any filtering, so the continue statements
                    // below still move the scan down one z-order; moving this line after them
                    // would loop forever on a skipped item.
                    --idx;
                    if (candidate_loop != null && candidate_loop.getType() < 15 && candidate_loop.layerFlags(layerFloor) == layerFloor) {
                        // When both include flags are false, every candidate is rejected.
                        if (!includeMarked && candidate_loop.isMarked()) {
                            ok = false;
                        }

                        if (!includeUnmarked && !candidate_loop.isMarked()) {
                            ok = false;
                        }

                        if (document.isBurnMode() && document.isShowBurnOnlyAnnots() && !candidate_loop.isBurnAnnotation()) {
                            ok = false;
                        }

                        if (ok) {
                            AwtRectangle candidateBounds = this.computeBounds(candidate_loop, candidate_loop.isLinked(), true, pageImage);
                            if (candidateBounds == null) {
                                continue;
                            }

                            // Widen the hit box so thin annotations stay easy to pick
                            if (candidateBounds.width < padding || candidate_loop.isLinked()) {
                                candidateBounds.x -= halfPad;
                                candidateBounds.width += padding;
                            } else {
                                --candidateBounds.x;
                                candidateBounds.width += 2L;
                            }

                            if (candidateBounds.height >= padding && !candidate_loop.isLinked()) {
                                --candidateBounds.y;
                                candidateBounds.height += 2L;
                            } else {
                                candidateBounds.y -= halfPad;
                                candidateBounds.height += padding;
                            }

                            // The handle box grows only the right and bottom edges, because x and
                            // y are left unchanged.
                            if (candidate_loop.isLinked()) {
                                candidateBounds.width += this.handleBox;
                                candidateBounds.height += this.handleBox;
                            }

                            --candidateBounds.x;
                            --candidateBounds.y;
                            ++candidateBounds.width;
                            ++candidateBounds.height;
                            if (rotation == 180) {
                                candidateBounds.width += 4L;
                                candidateBounds.height += 4L;
                            }

                            // The scan runs from the highest z-order down, so the topmost item
                            // whose padded box holds the point wins.
                            if (candidateBounds.contains(x, y)) {
                                if (markOverlap) {
                                    this.view.dispatchEvent(new ViewEvent(this.view, 51, candidate_loop.getEventData(document)));
                                    boolean overlapped = false;

                                    try {
                                        Described iter = documentModel.elements();
                                        long groupId = candidate_loop.getGroupId();
                                        AwtRectangle refRect = candidate_loop.getRect();
                                        int depth = candidate_loop.getZOrder();

                                        scan:
                                        while (true) {
                                            AnnotationItem other;
                                            do {
                                                if (!iter.isActive()) {
                                                    break scan;
                                                }

                                                other = (AnnotationItem) documentModel.getItem(iter.getTitle());
                                            } while (other.getGroupId() == groupId || depth > other.getZOrder());

                                            AwtRectangle otherRect = other.getRect();
                                            if (otherRect != null) {
                                                AwtRectangle diff = otherRect.intersection(refRect);
                                                // A zero width or height still counts, so rectangles
                                                // that only touch edges are treated as overlapping.
                                                if (diff != null && diff.width >= 0L && diff.height >= 0L) {
                                                    overlapped = true;
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // A failure while scanning is treated as an overlap, so
                                        // the style is still applied when the other checks pass.
                                        overlapped = true;
                                    }

                                    if (documentModel.isEditable(candidate_loop, false, document) && !document.isReadOnly() && overlapped) {
                                        this.view.setAnnotationStyle(candidate_loop);
                                    }
                                }

                                AnnotationItem picked = documentModel.resolve(candidate_loop);
                                if (exactOnly) {
                                    if (firstHit == null) {
                                        firstHit = picked;
                                    }

                                    if (firstHit == null) {
                                        return null;
                                    }

                                    // An unselectable hit falls through to the next lower item. If
                                    // no selectable hit follows, the first resolved hit is
                                    // returned after the loop without the access check.
                                    if (!picked.isSelectable()) {
                                        continue;
                                    }

                                    if (!picked.isAccessible(this.documentKey, this.readOnly)) {
                                        return null;
                                    }

                                    return picked;
                                }

                                firstHit = documentModel.resolve(candidate_loop);
                                if (firstHit == null) {
                                    return null;
                                }

                                // Outside exactOnly mode the first containing hit decides. An
                                // inaccessible hit gives null rather than trying lower items.
                                if (firstHit.isAccessible(this.documentKey, this.readOnly)) {
                                    return firstHit;
                                }

                                return null;
                            }
                        }
                    }
                }
            }

            if (firstHit == null) {
                return null;
            }

            return firstHit;
        } catch (Exception ex) {
            // Any failure drops the cache, so the next call rebuilds it from the model.
            this.reset2();
            jiLogManager.handleException(this.logName, ex);
        }

        return null;
    }

    private boolean isAbove(int idx, int low) {
        return idx > low;
    }

    /**
     * Dropping the map makes the next findAnnotationAt rebuild it and the z-order range from the
     * model.
     */
    public final void reset2() {
        try {
            if (this.annotationsById != null) {
                this.annotationsById.clear();
                this.annotationsById = null;
            }
        } catch (Exception ex) {
            jiLogManager.handleException(this.logName, ex);
        }

    }

    public final AwtRectangle boundsOf(AnnotationItem annotation, ImageResult image) {
        return this.computeBounds(annotation, false, true, image);
    }

    /**
     * Drawn bounds are used for types 9 and 7, and for type 5 only when acceptFlagged is set.
     * Empty drawn bounds fall back to the transformed rectangle, which is clamped to at least 1 x
     * 1.
     */
    private final AwtRectangle computeBounds(AnnotationItem annotation, boolean unionLinks, boolean acceptFlagged, ImageResult image) {
        AwtRectangle result = null;
        if (annotation.getType() == 9 || annotation.getType() == 7 || annotation.getType() == 5) {
            if (annotation.getType() == 5) {
                if (acceptFlagged) {
                    result = annotation.getDrawnBounds();
                    if (result != null && (result.width <= 0L || result.height <= 0L)) {
                        result = null;
                    }
                }
            } else {
                result = annotation.getDrawnBounds();
                if (result != null && (result.width <= 0L || result.height <= 0L)) {
                    result = null;
                }
            }
        }

        if (result == null) {
            AwtRectangle tmp = this.transformRect(annotation.getRect(), annotation, image);
            result = this.rotatedBounds(tmp, (Graphics) null, annotation);
            result.width = Math.max(result.width, 1L);
            result.height = Math.max(result.height, 1L);
        }

        if (unionLinks && annotation.getType() != 9 && annotation.getType() != 7) {
            AwtRectangle linkBounds = annotation.getLinkBounds();
            if (linkBounds != null && result != null) {
                // The union is computed in int, so long coordinates are truncated before they are
                // combined.
                int minX = Math.min((int) linkBounds.x, (int) result.x);
                int minY = Math.min((int) linkBounds.y, (int) result.y);
                int maxX = Math.max((int) (linkBounds.x + linkBounds.width), (int) (result.x + result.width));
                int maxY = Math.max((int) (linkBounds.y + linkBounds.height), (int) (result.y + result.height));
                result.x = minX;
                result.y = minY;
                result.width = maxX - minX;
                result.height = maxY - minY;
            }
        }

        return result;
    }

    private final LongPoint transformPoint(LongPoint in, AnnotationItem annotation, ImageResult image) {
        return this.transformCoords(in.xCoord, in.yCoord, annotation, image);
    }

    /**
     * This copies the live scale and origin aside for transformCoords. restoreState copies them
     * back and zeroes angle, which switches transformCoords back to the live fields.
     */
    public final void saveState(AwtRectangle state) {
        this.angle = this.scale;
        this.savedX = this.baseX;
        this.savedY = this.baseY;
        this.currentView = new AwtRectangle(state);
    }

    public final void restoreState() {
        this.scale = this.angle;
        this.baseX = this.savedX;
        this.baseY = this.savedY;
        this.angle = 0.0;
        this.savedX = 0;
        this.savedY = 0;
        this.currentView = null;
    }

    /**
     * Steps run in a fixed order: page-to-image rescale when locked, then flip, then rotation by
     * hitIndex, then scaling with truncation toward zero. Flip must come before rotation, because
     * swapping them changes the result.
     */
    private final LongPoint transformCoords(long xCoord, long yCoord, AnnotationItem annotation, ImageResult image) {
        long outX = xCoord;
        long outY = yCoord;
        if (this.locked) {
            Dimension size = null;
            if (annotation != null) {
                size = annotation.getPageSize();
            }

            if (size != null && image != null) {
                if (size.width != image.getWidth()) {
                    // This uses integer division, so the value is truncated. Example: x 100 on a
                    // page 200 wide drawn on an image 150 wide gives 75.
                    outX = outX * image.getWidth() / size.width;
                }

                if (size.height != image.getHeight()) {
                    outY = outY * image.getHeight() / size.height;
                }
            }
        }

        long scaledX;
        long scaledY;
        // A non-zero angle means saveState is active. The saved origin and scale are then used
        // instead of the live ones, so saving while scale is 0.0 looks the same as no saved state.
        if (this.angle != 0.0 && this.rotated) {
            if ((this.flipFlags & 1) > 0) {
                outX = this.savedX - outX;
            }

            if ((this.flipFlags & 2) > 0) {
                outY = this.savedY - outY;
            }

            switch (this.hitIndex) {
                // A quarter turn maps (x, y) to (origin Y − y, x). Example: (100, 50) with an
                // origin Y of 800 becomes (750, 100). Any other hitIndex value leaves the point
                // unrotated.
                case 90: {
                    long swap = outX;
                    outX = this.savedY - outY;
                    outY = swap;
                    break;
                }
                case 180:
                    outX = this.savedX - outX;
                    outY = this.savedY - outY;
                    break;
                case 270: {
                    long swap = outY;
                    outY = this.savedX - outX;
                    outX = swap;
                    break;
                }
                default:
                    break;
            }

            scaledX = (long) (outX * this.angle);
            scaledY = (long) (outY * this.angle);
        } else {
            if ((this.flipFlags & 1) > 0) {
                outX = this.baseX - outX;
            }

            if ((this.flipFlags & 2) > 0) {
                outY = this.baseY - outY;
            }

            switch (this.hitIndex) {
                case 90: {
                    long swap = outX;
                    outX = this.baseY - outY;
                    outY = swap;
                    break;
                }
                case 180:
                    outX = this.baseX - outX;
                    outY = this.baseY - outY;
                    break;
                case 270: {
                    long swap = outY;
                    outY = this.baseX - outX;
                    outX = swap;
                    break;
                }
                default:
                    break;
            }

            scaledX = (long) (outX * this.scale);
            scaledY = (long) (outY * this.scale);
        }

        return new LongPoint(scaledX, scaledY);
    }

    private final PolygonShape transformPath(PolygonShape in, AnnotationItem annotation, ImageResult image)
            throws Exception {
        PolygonShape result = new PolygonShape();
        LongPoint pt;
        // A null input gives an empty shape, not null.
        if (in != null) {
            int count = in.size();

            for (int i = 0; i < count; ++i) {
                pt = in.getPoint(i);
                LongPoint converted = this.transformPoint(pt, annotation, image);
                result.addLongPoint(converted);
            }
        }

        return result;
    }

    /**
     * All four corners are transformed because a flip or rotation can move any of them to the top
     * left. The result is their bounding box.
     */
    private final AwtRectangle transformRect(AwtRectangle rect, AnnotationItem annotation, ImageResult image) {
        LongPoint corner1 = this.transformCoords(rect.x, rect.y, annotation, image);
        LongPoint corner2 = this.transformCoords(rect.x + rect.width, rect.y, annotation, image);
        LongPoint corner3 = this.transformCoords(rect.x + rect.width, rect.y + rect.height, annotation, image);
        LongPoint corner4 = this.transformCoords(rect.x, rect.y + rect.height, annotation, image);
        PolygonShape path = new PolygonShape();
        path.addLongPoint(corner1);
        path.addLongPoint(corner2);
        path.addLongPoint(corner3);
        path.addLongPoint(corner4);
        return new AwtRectangle(path.getBounds());
    }

    /**
     * Only one axis is used. The width ratio is taken when the widths differ, otherwise the height
     * ratio.
     */
    private final double computeScale(AnnotationItem annotation, ImageResult image, boolean applyFlip, AnnotationHost host) {
        double scaleFactor = 1.0;
        if (this.locked) {
            Dimension size = null;
            if (annotation != null) {
                size = annotation.getPageSize();
            }

            if (size != null && image != null) {
                if (size.width != image.getWidth()) {
                    scaleFactor = scaleFactor * image.getWidth() / size.width;
                } else if (size.height != image.getHeight()) {
                    scaleFactor = scaleFactor * image.getHeight() / size.height;
                }
            }
        }

        return scaleFactor;
    }

    protected final LongPoint offsetForGraphic(LongPoint pt, GraphicsWrapper gw) {
        return this.offsetForClip(pt.xCoord, pt.yCoord, gw.getGraphics());
    }

    protected final LongPoint offsetForGraphics(LongPoint pt, Graphics g) {
        return this.offsetForClip(pt.xCoord, pt.yCoord, g);
    }

    public final void onResize(int width, int height) {
    }

    public final void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    private final LongPoint offsetForClip(long xCoord, long yCoord, Graphics g) {
        long outX = 0L;
        long outY = 0L;
        long clipX;
        long clipY;
        Rectangle r;
        // Only a RenderGraphics uses its clip origin. Other graphics, and null, use lastTime and
        // offsetY as the offset.
        if (g != null && g instanceof RenderGraphics) {
            r = g.getClipBounds();
            clipX = r.x;
            clipY = r.y;
            if (this.active2) {
                // altBounds must be non-null while active2 is set. Its origin is negated to give
                // the offset.
                clipX = (int) (-this.altBounds.x);
                clipY = (int) (-this.altBounds.y);
            } else if (this.done) {
                if (!this.dragging) {
                    // A clip origin of zero or more is forced to −1, so the offset is never
                    // positive on this path.
                    if (clipX >= 0L) {
                        clipX = -1L;
                    }

                    if (clipY >= 0L) {
                        clipY = -1L;
                    }

                    if (this.printing) {
                        clipX = this.view.getScrollX();
                        clipY = this.view.getScrollY();
                    }
                } else if (this.dragging) {
                    if (this.printing) {
                        // Without baseTransform, printing while dragging falls back to the same −1
                        // clamping.
                        if (this.baseTransform != null) {
                            clipX = (int) this.baseTransform.x;
                            clipY = (int) this.baseTransform.y + this.view.getScrollY();
                        } else {
                            if (clipX >= 0L) {
                                clipX = -1L;
                            }

                            if (clipY >= 0L) {
                                clipY = -1L;
                            }
                        }
                    } else {
                        if (clipX >= 0L) {
                            clipX = -1L;
                        }

                        if (clipY >= 0L) {
                            clipY = -1L;
                        }
                    }
                } else {
                    clipX = (int) this.baseTransform.x;
                    clipY = (int) this.baseTransform.y;
                    if (this.printing && this.view.isFitWidth()) {
                        clipX = this.view.getScrollX();
                        clipY = this.view.getScrollY();
                    }
                }
            } else {
                if (clipX >= 0L) {
                    clipX = -1L;
                }

                if (clipY >= 0L) {
                    clipY = -1L;
                }
            }
        } else {
            clipX = this.lastTime;
            clipY = this.offsetY;
        }

        if (this.locked) {
            // When locked, both offsets move by 2 px after every branch above.
            clipX += 2L;
            clipY += 2L;
        }

        return new LongPoint(xCoord + clipX, yCoord + clipY);
    }

    protected final AwtRectangle boundsForGraphic(AwtRectangle rect, GraphicsWrapper gw, AnnotationItem annotation) {
        return this.rotatedBounds(rect, gw.getGraphics(), annotation);
    }

    class RefreshTask implements Runnable {
        @Override
        public void run() {
            try {
                AnnotationEditor.this.view.queueSelect(AnnotationEditor.this.view.getSelection(), false, ViewerUtil.DEFAULT_MODE);
            } catch (Exception ex) {
                jiLogManager.handleException(AnnotationEditor.this.logName, ex);
            }

        }
    }
}
