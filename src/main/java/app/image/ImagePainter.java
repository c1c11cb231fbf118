/*
 * Paints an annotation's offscreen image onto a Graphics for the viewer it was built with, reading
 * and updating that viewer's fields directly. The three short paint methods all call paintRegion
 * with a null area, no clip, and zero margin or offset where they take none. paintRegion sets the
 * host's annotationsChanged flag for the whole call and clears it in a finally block. It draws the
 * offscreen image over the host's dirty rectangle and also handles a pending region from the
 * annotation model. Edge strips are drawn when the view ends inside the component, and the
 * annotation panel and layer are then released.
 */
package app.image;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import ji.annotate.api.Annotation;
import ui.awt.AwtRectangle;
import app.graphic.GraphicsWrapper;
import app.util.ViewerUtil;
import valritor.logging.jiLogManager;

public class ImagePainter
{
    /**
     * Set by the constructor and cleared by detach; paintRegion reads host.disposed before its try
     * block, so calls must not follow detach.
     */
    ImageViewer host = null;
    public boolean active = false;
    private String owner = null;
    
    public ImagePainter(final ImageViewer host, final String owner) {
        super();
        this.host = null;
        this.host = host;
        this.owner = owner;
    }
    
    public final void paint(final Graphics graphics, final Annotation annotation) {
        this.paintRegion(graphics, annotation, null, 0, 0, 0, null);
    }
    
    public final void paintAt(final Graphics graphics, final Annotation annotation, final int offsetX, final int offsetY) {
        this.paintRegion(graphics, annotation, null, 0, offsetX, offsetY, null);
    }
    
    /**
     * The margin widens the bounds on every side: a margin of 3 moves x and y back by 3 and adds 6
     * to width and height.
     */
    public final void paintWithMargin(final Graphics graphics, final Annotation annotation, final Rectangle area, final int margin) {
        this.paintRegion(graphics, annotation, area, margin, 0, 0, null);
    }
    
    public final void paintRegion(final Graphics graphics, final Annotation annotation, final Rectangle area, final int margin, final int offsetX, final int offsetY, final Rectangle clipRect) {
        boolean stripsPainted = false;
        // This return comes before the try block, so a disposed host leaves annotationsChanged
        // untouched and releases nothing.
        if (this.host.disposed) {
            return;
        }
        try {
            // Stays true only while painting; every return inside the try still passes through the
            // finally block, which sets it back to false.
            this.host.annotationsChanged = true;
            Rectangle clip = clipRect;
            // When partial repaint is off and the annotation covers the host's page row, the given
            // clip is dropped and the whole surface is drawn.
            if (!ViewerUtil.partialRepaint && annotation != null) {
                final boolean fullPage = annotation.coversPage(this.host.getPageRow());
                if (fullPage) {
                    clip = null;
                }
            }
            if (annotation == null || !this.host.annotationsVisible) {
                return;
            }
            // With the image missing, rendering runs under the host's lock and the call waits
            // until the host is idle, so offscreenImage is read only after that work ends.
            if (this.host.isImageMissing() && !this.host.disposed) {
                if (jiLogManager.isTracePaint()) {
                    jiLogManager.logText(this.owner, "ia1");
                }
                this.host.renderLocked();
                this.host.waitUntilIdle();
            }
            boolean refresh = false;
            if (this.host.offscreenImage == null) {
                refresh = true;
            }
            // A change time that differs from the host's last paint time means the annotation
            // changed since then, so the highlight is captured again.
            if (annotation.getChangeTime() != this.host.lastPaintTime) {
                refresh = true;
            }
            if (refresh || annotation.isModified()) {
                this.host.captureHighlight(annotation);
            }
            AwtRectangle bounds = this.host.getAnnotationBounds(annotation);
            if (this.host.isAnnotationVisible(annotation) && this.host.getAnnotationRect(annotation) != null) {
                bounds = this.host.getAnnotationRect(annotation);
            }
            else {
                // Without a visible annotation rectangle the general bounds are padded by 2 on
                // each side: x 10 and width 50 become x 8 and width 54, and a margin of 3 then
                // makes them x 5 and width 60.
                bounds.x -= 2L;
                bounds.y -= 2L;
                bounds.width += 4L;
                bounds.height += 4L;
            }
            bounds.x -= margin;
            bounds.y -= margin;
            bounds.width += 2 * margin;
            bounds.height += 2 * margin;
            if (graphics != null) {
                graphics.setClip(null);
            }
            if (graphics == null || bounds == null || this.host.offscreenImage == null) {
                return;
            }
            final Dimension size = this.host.getSize();
            final int stripWidth = 2;
            // repaint the strips along the right and bottom edges when the view ends inside the component
            if (this.host.viewBounds.x + this.host.viewBounds.width <= size.width && this.host.dirtyX + this.host.dirtyWidth >= this.host.visibleRect.x + this.host.visibleRect.width) {
                // The right strip is 2 pixels wide at the visible right edge: visibleRect.x 0 with
                // width 800 puts it at x 798, starting at dirtyY and using host.rotation as its
                // height, the same value this method uses as the dirty height.
                stripsPainted = true;
                this.host.paintStrip(graphics, new Rectangle(this.host.visibleRect.x + this.host.visibleRect.width - stripWidth, this.host.dirtyY, stripWidth, this.host.rotation), false);
            }
            // The bottom strip mirrors the right one: 2 pixels high at the visible bottom edge,
            // spanning dirtyX across dirtyWidth.
            if (this.host.viewBounds.y + this.host.viewBounds.height <= size.height && this.host.dirtyY + this.host.rotation >= this.host.visibleRect.y + this.host.visibleRect.height) {
                stripsPainted = true;
                this.host.paintStrip(graphics, new Rectangle(this.host.dirtyX, this.host.visibleRect.y + this.host.visibleRect.height - stripWidth, this.host.dirtyWidth, stripWidth), false);
            }
            boolean drawImage = true;
            if (clip == null) {
                graphics.setClip(null);
            }
            else {
                graphics.setClip(clip.x, clip.y, clip.width, clip.height);
            }
            final Rectangle clipBounds = graphics.getClipBounds();
            if (drawImage) {
                // With partial repaint, the image is drawn only when there is no clip or when the
                // clip's overlap with the dirty rectangle has a positive width or height.
                if (ViewerUtil.partialRepaint) {
                    boolean intersects = false;
                    if (clipBounds == null) {
                        intersects = true;
                    }
                    else {
                        final Rectangle dirtyRect = new Rectangle(this.host.dirtyX, this.host.dirtyY, this.host.dirtyWidth, this.host.rotation);
                        final AwtRectangle visiblePart = new AwtRectangle(clipBounds.intersection(dirtyRect));
                        if (visiblePart != null && (visiblePart.width > 0L || visiblePart.height > 0L)) {
                            intersects = true;
                        }
                    }
                    if (intersects) {
                        // The offscreen image is drawn at the dirty origin using its own width and
                        // height, not the dirty size.
                        GraphicsWrapper.drawTiledImage(graphics, new Rectangle(this.host.dirtyX, this.host.dirtyY, this.host.offscreenImage.getWidth(null), this.host.offscreenImage.getHeight(null)), this.host.offscreenImage, this.owner);
                    }
                }
                else {
                    GraphicsWrapper.drawTiledImage(graphics, new Rectangle(this.host.dirtyX, this.host.dirtyY, this.host.offscreenImage.getWidth(null), this.host.offscreenImage.getHeight(null)), this.host.offscreenImage, this.owner);
                }
            }
            final AwtRectangle pendingBounds = this.host.annotationModel.getPendingBounds();
            boolean pendingCovered = false;
            // The pending region counts as covered when there is no clip, or when the clip
            // contains all of it, since the full draw above has already painted it; it is then
            // cleared with no second draw.
            if (clipBounds == null) {
                pendingCovered = true;
            }
            else if (pendingBounds != null) {
                final AwtRectangle coveredPart = new AwtRectangle(clipBounds.intersection(pendingBounds.toRectangle()));
                if (coveredPart != null && coveredPart.matches(pendingBounds)) {
                    pendingCovered = true;
                }
            }
            if (pendingCovered) {
                this.host.annotationModel.clearPending();
            }
            // Otherwise a remaining pending region is drawn again on its own, with the clip set to
            // its bounds grown by one pixel (20 by 10 becomes 21 by 11); the pending state is
            // cleared in both cases.
            if (drawImage && !pendingCovered && this.host.annotationModel.hasPending() && annotation.needsRepaint()) {
                final Rectangle pendingRect = pendingBounds.toRectangle();
                if (pendingRect != null) {
                    pendingRect.width++;
                    pendingRect.height++;
                    graphics.setClip(pendingRect);
                    GraphicsWrapper.drawTiledImage(graphics, new Rectangle(this.host.dirtyX, this.host.dirtyY, this.host.dirtyWidth, this.host.rotation), this.host.offscreenImage, this.owner);
                    pendingCovered = true;
                }
                this.host.annotationModel.clearPending();
            }
            // The annotation keeps the dirty rectangle as the area last painted.
            annotation.setPaintedBounds(new AwtRectangle(this.host.dirtyX, this.host.dirtyY, this.host.dirtyWidth, this.host.rotation));
            graphics.setClip(null);
        }
        catch (Exception ex) {
            // Failures are logged under the owner name and are not rethrown, so the finally block
            // still resets the flag.
            jiLogManager.handleException(this.owner, ex);
        }
        finally {
            this.host.annotationsChanged = false;
            try {
                // Only after edge strips were drawn is the annotation panel finished and the layer
                // released, and both are set to null so a later paint does not repeat this.
                if (stripsPainted) {
                    if (this.host.annotationPanel != null) {
                        this.host.annotationPanel.finish(8);
                        this.host.annotationPanel = null;
                    }
                    if (this.host.annotationLayer != null) {
                        this.host.annotationLayer.release();
                        this.host.annotationLayer = null;
                    }
                }
            }
            catch (Exception ex2) {
                jiLogManager.handleException(this.owner, ex2);
            }
        }
    }
    
    public final void detach() {
        this.host = null;
    }
}
