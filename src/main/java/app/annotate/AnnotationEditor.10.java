package app.annotate;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ui.awt.AwtRectangle;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.GraphicsWrapper;
import app.image.ImageResult;
import app.image.ImageViewer;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;
import valritor.logging.jiLogManager;

public class AnnotationEditor {

    private final boolean readOnly;
    private final String documentKey;
    private int rotation;
    private int displayMode;
    private boolean burnEnabled;
    private final ImageViewer view;
    private double scale = 0d;
    private int flipFlags = 0;
    private int dragCount = 0;
    private int innerSize = 0;
    private boolean locked = false;
    private boolean dirty = false;
    private List<CachedIcon> items;
    private static int instanceCount2 = 0;
    private static int instanceCount = 0;
    private int mode = 0;
    private final int defaultTolerance = 2;
    private CachedIcon activeSelection = null;
    private boolean active = true; // false once no toolbar button is left visible
    private Button editButton = null;
    private String text = null;
    private CachedIcon rotateHandle = null;
    private CachedIcon angleFlipButton = null;
    private CachedIcon arrowHandle = null;
    private final String logName;
    private boolean highlightAsSelected = true; // set from the toolbar focus state on each paint
    private final Object cacheLock = new Object();
    private String pendingText = null;
    private int caretPosition = 0;
    private final List<ToolbarButton> groups = new ArrayList<>();
    private AnnotationLayerAdapter activeAnnotation;

    class RefreshTask implements Runnable {
        @Override
        public void run() {
            try {
                // Re-queues selection of the current item; any exception is logged so a failure
                // never escapes run().
                view.queueSelect(view.getCurrentItem(), false, ViewerUtil.du);
            }
            catch (Exception e) {
                jiLogManager.handleException(logName, e);
            }
        }
    }

    private final PolygonShape drawCircle(GraphicsWrapper gc, int startx, int starty, int xradius, int yradius, int borderwidth, AnnotationItem s, AnnotationHost callback, StatusListener2 status, double startAngle, double endAngle, boolean makePreview) throws Exception {

        // This local hides the field of the same name, so drawing here is gated on whether the
        // graphics wrapper is active, not on toolbar focus.
        boolean highlightAsSelected = gc.isActive();

        PolygonShape pageShape = new PolygonShape();

        int posx = startx;
        int posy = starty;

        int xaxis = xradius;
        int yaxis = yradius;

        boolean fillShape = (makePreview || s.isRounded());
        Color fillColor = borderColor(s, makePreview, callback, displayMode, burnEnabled);
        Color fillColor2 = fillColor(s, makePreview, callback, displayMode, burnEnabled);

        // The origin moves up and left by half the border and the axes grow by the same amount,
        // but every point adds halfBorder back, so the centre stays put and only the radii grow.
        // Border 6, radii 30x20 gives radii 33x23 about the same centre.
        if (borderwidth > 1) {
            posx = posx - (borderwidth / 2);
            posy = posy - (borderwidth / 2);
            xaxis = xaxis + (borderwidth / 2);
            yaxis = yaxis + (borderwidth / 2);
        }

        // One outline point per three pixels of circumference on the larger axis, kept between 2
        // and 360. Radius 30 gives about 188.5, so 62 points; radius 0 gives 2; radius 600 is
        // capped at 360.
        double circumference = ((2 * Math.PI) * Math.max(xaxis, yaxis));
        int minSize = (int) (circumference / 3d);
        minSize = Math.max(minSize, 2);
        minSize = Math.min(minSize, 360);//cant be more than full circle

        PolygonShape arc = new PolygonShape();

        int halfBorder = (borderwidth / 2);
        PolygonShape furthestPoints = new PolygonShape();
        // Unequal angles draw an open arc; equal angles draw the whole ellipse.
        if (endAngle != startAngle) {
            double sweep;
            // The sweep runs from startAngle down to endAngle, wrapping through 2*PI when endAngle
            // is larger. Start PI/2 and end PI give 3*PI/2.
            if (endAngle > startAngle) {
                sweep = startAngle - (endAngle - (2 * Math.PI));
            }
            else {
                sweep = startAngle - endAngle;
            }
            // For arcs the point count is one per degree of sweep and replaces the circumference
            // count. A 3*PI/2 sweep gives 270 points; a sweep under one degree gives 0, so the arc
            // stays empty.
            minSize = (int) (360 * sweep / (2 * Math.PI));
            // -100 is off the top-left edge, where points are dropped anyway, so this start value
            // never suppresses a point that would be kept.
            int pointX = -100;
            int pointY = -100;
            for (int i = 0; i < minSize; i++) {
                // The angle steps down from startAngle, offset by -PI.
                double angle = -Math.PI + (startAngle - i * sweep / minSize);
                int s1 = posy + halfBorder + ((int) (yaxis * Math.sin(angle)));
                int c1 = posx + halfBorder + ((int) (xaxis * Math.cos(angle)));

                // skip repeated points and points off the top/left edge
                if ((c1 != pointX || s1 != pointY)) {
                    // Points at or beyond the top or left edge are not added, but the last-point
                    // tracker still moves so that the next repeat is still skipped.
                    if (c1 > 0 && s1 > 0) {
                        arc.addPoint(c1, s1);
                    }
                    pointX = c1;
                    pointY = s1;
                }
            }
        }
        else {
            // Full ellipse, starting at angle 0, which is the rightmost point at centre height.
            // furthestPoints collects the same outline for the preview outline below.
            for (int y = 0; y < minSize; y++) {
                double angle = y * 2.0 * Math.PI / minSize;
                int s2 = posy + halfBorder + ((int) (yaxis * Math.sin(angle)));
                int c2 = posx + halfBorder + ((int) (xaxis * Math.cos(angle)));
                arc.addPoint(c2, s2);
                furthestPoints.addPoint(c2, s2);
            }
        }

        if (highlightAsSelected) {
            gc.setColorIfActive(fillColor);
        }

        // The filled ring is built only for full ellipses with a border wider than 2; arcs and
        // thin borders take the outline path below.
        if (borderwidth > 2 && endAngle == startAngle) {
            if (s.hasShadow() && !makePreview) {
                PolygonShape shadow = new PolygonShape();
                // The shadow fill uses radii reduced by half the border, so it fills inside the
                // ring. Radii 33x23 with border 6 give 30x20.
                int innerX = xaxis - borderwidth / 2;
                int innerY = yaxis - borderwidth / 2;
                for (int y = 0; y < minSize; y++) {
                    int s3 = posy + halfBorder + ((int) (innerY * Math.sin(y * 2 * Math.PI / minSize)));
                    int c3 = posx + halfBorder + ((int) (innerX * Math.cos(y * 2 * Math.PI / minSize)));
                    shadow.addPoint(c3, s3);
                    furthestPoints.addPoint(c3, s3);
                }
                if (highlightAsSelected) {
                    if (fillShape) {
                        setFillColor(gc, callback, fillColor2, null);
                    }
                    else {
                        gc.setColorIfActive(fillColor2);
                    }
                    // The fill is finished with endXor and the border colour is restored before
                    // the ring is drawn, so the ring does not pick up the fill colour.
                    gc.fillPolygon(shadow);
                    gc.endXor();
                    gc.setColorIfActive(fillColor);
                }
            }

            // inner edge of the ring, appended to the outer edge
            int ringX = xaxis - borderwidth;
            // Border 6 on radii 33x23 gives an inner edge of 27x17, so the polygon is the outer
            // loop followed by the inner loop.
            int ringY = yaxis - borderwidth;
            for (int y = 0; y < minSize; y++) {
                int s5 = posy + halfBorder + ((int) (ringY * Math.sin(y * 2 * Math.PI / minSize)));
                arc.addPoint(posx + halfBorder + ((int) (ringX * Math.cos(y * 2 * Math.PI / minSize))), s5);
            }

            // A filled preview draws only the outline of furthestPoints, which is the outer edge
            // plus the shadow points when a shadow was built, instead of filling the ring.
            if (makePreview && fillShape) {
                if (highlightAsSelected) {
                    if (s.hasShadow()) {
                        setFillColor(gc, callback, fillColor2, null);
                        gc.fillPolygon(furthestPoints);
                        gc.endXor();
                        gc.setColorIfActive(fillColor);
                    }
                    gc.drawPolygon(furthestPoints);
                }
            }
            else {
                if (highlightAsSelected) {
                    gc.fillPolygon(arc);
                }
                int y1 = posy - 2 + halfBorder; //go in one thickness below top of the arc..
                // Both loops start at angle 0, so this 2-pixel-high block spans from the inner
                // radius almost to the outer radius at centre height, covering the join between
                // the outer and inner loops.
                int x1 = posx + halfBorder + xaxis - borderwidth;

                if (highlightAsSelected) {
                    gc.fillRectangle(x1, y1, borderwidth - 1, 2);
                }
            }
            // The annotation bounds come from the outline polygon, including the inner loop when a
            // ring was built.
            s.setBoundsRect(new AwtRectangle(arc.getBoundingBox()));
        }
        else {
            if (s.hasShadow() && endAngle == startAngle && highlightAsSelected) {
                if (fillShape) {
                    setFillColor(gc, callback, fillColor2, null);
                }
                else {
                    gc.setColorIfActive(fillColor2);
                }

                gc.fillPolygon(arc);
                gc.endXor();
                gc.setColorIfActive(fillColor);
            }

            if (highlightAsSelected) {
                //if not a complete circle..
                if (startAngle != endAngle) {
                    // An open arc is drawn as a polyline so it is not closed back to its first
                    // point.
                    gc.drawPolyline(arc.getXPoints(), arc.getYPoints(), arc.size());
                }
                else {
                    gc.drawPolygon(arc);
                }
            }
            s.setBoundsRect(new AwtRectangle(arc.getBoundingBox()));
        }

        // The returned shape is the four edge midpoints of the outline bounds, in the order top,
        // right, left, bottom. Its bounds equal the outline bounds: bounds (10,20,40,30) give
        // (30,20), (50,35), (10,35), (30,50).
        Rectangle r2 = arc.getBounds();
        pageShape.addPoint(r2.x + (r2.width / 2), r2.y);
        pageShape.addPoint(r2.x + r2.width, r2.y + (r2.height / 2));

        pageShape.addPoint(r2.x, r2.y + (r2.height / 2));
        pageShape.addPoint(r2.x + (r2.width / 2), r2.y + r2.height);

        // The clip is applied only on render graphics.
        if (gc.isRenderGraphics()) {
            Rectangle r3 = pageShape.getBounds();

            Graphics gc1 = gc.getGraphics();

            clipToGraphics(s, gc1, r3.x, r3.y, r3.width, r3.height);
        }
        return pageShape;
    }

    private final void drawShape(ImageResult frameImage, GraphicsWrapper gc, AnnotationItem s, AnnotationHost callback, StatusListener2 status, boolean big, boolean makePreview) throws Exception {

        LongPoint origin = s.getOrigin();

        LongPoint centre = offsetForGraphic(s.getCenter(), gc);

        long halfWidth = s.getHalfWidth();
        long halfHeight = s.getHalfHeight();

        // Half extents are scaled to screen length before drawing.
        long nww = scaleLength(halfWidth, s, frameImage);
        long hwww = scaleLength(halfHeight, s, frameImage);

        // At 90 and 270 degrees the screen axes are swapped, so half height becomes the horizontal
        // radius and half width the vertical one.
        if ((rotation == 90 || rotation == 270)) {
            nww = scaleLength(halfHeight, s, frameImage);
            hwww = scaleLength(halfWidth, s, frameImage);
        }

        // This page-space box is built from the origin and the unscaled half extents. Origin
        // (100,50) with half extents 20x10 gives (80,40,40,20).
        AwtRectangle r = new AwtRectangle(origin.xCoord - halfWidth, origin.yCoord - halfHeight, 2L * halfWidth, 2L * halfHeight);

        if (isRepaintNeeded(r, s, gc, frameImage)) {
            // While locked, an annotation in the repaint area is not marked in view, but one
            // outside it is always marked out of view.
            if (!locked) {
                s.setInView(true);
            }
            if ((s.isEditingPoints())) {
                s.resetPoints();
            }

            int borderwidth = layoutPosition(s, frameImage);

            // Equal start and end angles request the full ellipse. Long screen values are cast to
            // int here.
            PolygonShape arc2 = drawCircle(gc, (int) centre.xCoord, (int) centre.yCoord, (int) nww, (int) hwww, borderwidth, s, callback, status, 0.0, 0.0, makePreview);

            if ((s.isEditingPoints())) {
                // The returned shape always has four points, so this records point indices 0 to 3.
                int vl = arc2.size();

                for (int i = 0; i < vl; i++) {
                    s.setPointAt(i, i);
                }

                AwtRectangle box1 = getBounds4(gc, s, arc2, callback.getComponent(), callback, AnnotationGeometry.computeBounds(1, s, frameImage, scale, locked), status);

                // The bounding box is stored only for big drawing and when bounds were returned.
                if (box1 != null && big) {
                    s.setBoundingBox(box1.x, box1.y, box1.width, box1.height);
                }
            }
        }
        else {
            s.setInView(false);
        }
    }

    /**
     * Recomputes every button state first, then counts the visible items. On an exception the
     * count reached so far is returned.
     */
    private final int countSelected(AnnotationItem s, AnnotationHost callback) {
        int selected = 0;
        try {
            updateButtonStates(s, callback);

            for (CachedIcon c : items) {
                if (c.isVisible()) {
                    selected++;
                }
            }
        }
        catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }
        return selected;
    }

    /**
     * Initialise button visibility and disablement for the given annotation.
     *
     * @param s
     */
    public final void updateButtonStates(AnnotationItem s, AnnotationHost callback) {
        // A null annotation leaves every button unchanged.
        if (s != null) {
            try {
                // Every change below is made while holding cacheLock.
                synchronized (cacheLock) {

                    for (CachedIcon c : items) {
                        if (!(c instanceof ToolbarButton)) {
                            c.setVisible(true);
                        }
                    }

                    // In burn mode, keys are reset by setButtonVisible only when the annotation
                    // needs burning; otherwise the burn-mode pass at the end hides all but
                    // annburn.
                    if (!view.isBurnMode() || AnnotationDataParser.needsBurn(s, callback)) {
                        for (CachedIcon c : items) {//initialise them all to visible, then hide those which are irrelevant
                            setButtonVisible(c.getKey(), true);
                        }
                    }

                    // The following are defaults; the type switch below re-enables what each type
                    // supports, so this block must stay ahead of it.
                    setButtonEnabled("annedittext", false);

                    setButtonEnabled("anneditsecurity", s.hasEditPermission(documentKey, readOnly) && s.getPermissionLevel() == 2);

                    setButtonVisible("annfont", ViewerSettings.forDocument(logName).isOptionEnabled(ViewerSettings.extendedFonts) && isReadOnlyAnnotation(s));
                    setButtonVisible("annlinewidthmore", true);
                    setButtonVisible("annlinewidthmore2", true);
                    setButtonVisible("annlinewidthless", true);
                    setButtonVisible("annlinewidthless2", !s.isWidthLocked(callback));
                    setButtonEnabled("annfont", false);
                    setButtonEnabled("annlinewidthmore2", false);
                    setButtonEnabled("annlinewidthless2", false);
                    setButtonEnabled("anntransparent", false);
                    setButtonEnabled("annalignmentleft", false);
                    setButtonEnabled("annalignmentcentre", false);

                    setButtonEnabled("annalignmentright", false);
                    setButtonEnabled("annheadmore", false);
                    setButtonEnabled("annheadless", false);
                    setButtonEnabled("annrotatel", false);
                    setButtonEnabled("annrotater", false);
                    setButtonEnabled("anndelete", s.canDelete(documentKey, readOnly));
                    setButtonEnabled("anntxColor", false);
                    setButtonEnabled("annangleflip", false);
                    setButtonEnabled("annstrikethrough", false);

                    setButtonEnabled("annburn", false);

                    // This local hides the burnEnabled field. It is true unless the document has a
                    // burn toggle, in which case annburn is offered only in burn mode.
                    boolean burnEnabled = true;

                    if (view.getDocument().getBurnToggleEnabled()) { //if current mode is burn
                        burnEnabled = view.isBurnMode();
                    }

                    if (burnEnabled) {

                        boolean burningSupported = AnnotationDataParser.isBurnWithServer(view.getDocument(), s);

                        if (burningSupported) {
                            setButtonEnabled("annburn", true);
                            setButtonVisible("annburn", true);
                            if (s != null) {
                                setButtonSelected("annburn", s.isBurned());
                            }
                        }

                    }

                    // True only on page row 0, column 0; it drives the rotate buttons for subtype
                    // 9 when rotation is not allowed.
                    boolean readOnlyDoc = view.getPageRow() == 0 && view.getPageColumn() == 0;
                    boolean rotationAllowed = view.getDocument().isRotationAllowed();

                    // types 1 and 3 continue to the sub type checks below, the others leave the block
                    typeChecks: {
                        switch (s.getType()) {
                            case 1:
                                break;
                            case 3:
                                switch (s.getSubType()) {
                                    case 8:
                                        setButtonEnabled("annlinewidthmore", false);
                                        setButtonEnabled("annlinewidthless", false);
                                        setButtonEnabled("annlinecolor", false);
                                        setButtonEnabled("annedittext", true);
                                        if (rotationAllowed) {
                                            setButtonEnabled("annfillcolor", false);
                                        }
                                        break;
                                    case 14:
                                        setButtonEnabled("annedittext", false);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                setButtonEnabled("annfillcolor", false);
                                if (s.isFixedWidth()) {
                                    setButtonEnabled("annlinewidthmore", false);
                                    setButtonEnabled("annlinewidthless", false);
                                }
                                break typeChecks;
                            case 5:
                                setButtonEnabled("annfillcolor", false);
                                setButtonEnabled("annheadmore", true);
                                setButtonEnabled("annheadless", true);
                                break typeChecks;
                            case 6:
                                setButtonEnabled("annfillcolor", false);
                                if (s.isFixedAngle()) {
                                    setButtonEnabled("annlinewidthmore", false);
                                    setButtonEnabled("annlinewidthless", false);
                                    setButtonEnabled("annangleflip", true);
                                }
                                break typeChecks;
                            case 7:
                                setButtonEnabled("annlinewidthmore", false);
                                setButtonEnabled("annlinewidthless", false);
                                setButtonEnabled("annlinewidthmore2", true);
                                setButtonEnabled("annlinewidthless2", true);
                                if (ViewerSettings.forDocument(logName).isOptionEnabled(ViewerSettings.extendedFonts) && isReadOnlyAnnotation(s)) {
                                    setButtonEnabled("annfont", true);
                                }
                                setButtonEnabled("anntransparent", true);
                                if (ViewerUtil.isAlignmentSupported(callback.getDocumentConfig())) {
                                    setButtonEnabled("annalignmentleft", true);
                                    setButtonEnabled("annalignmentright", true);
                                    setButtonEnabled("annalignmentcentre", true);
                                }
                                setButtonEnabled("annstrikethrough", true);

                                // When document rotation is not allowed, type 7 enables both
                                // rotate buttons outright; otherwise they depend on the annotation
                                // or the document setting.
                                if (!rotationAllowed) {
                                    setButtonEnabled("annrotatel", true);
                                    setButtonEnabled("annrotater", true);
                                    break typeChecks;
                                }
                                boolean allowAnnotationRotation = s.getType() == 9 || s.isTextRotatable();
                                if (!allowAnnotationRotation) {
                                    allowAnnotationRotation = view.getDocument().isSettingEnabled(ViewerSettings.filenetAllowUserDefinedTextAnnotationRotation);
                                }
                                if (allowAnnotationRotation) {
                                    setButtonEnabled("annrotatel", true);
                                    setButtonEnabled("annrotater", true);
                                }
                                break typeChecks;
                            case 9:
                                switch (s.getSubType()) {
                                    case 7:
                                        setButtonEnabled("annlinewidthmore", false);
                                        setButtonEnabled("annlinewidthless", false);
                                        setButtonEnabled("annlinewidthmore2", true);
                                        setButtonEnabled("annlinewidthless2", true);
                                        if (callback.getDocumentConfig().isOptionEnabled(ViewerSettings.extendedFonts) && isReadOnlyAnnotation(s)) {
                                            setButtonEnabled("annfont", true);
                                        }
                                        setButtonEnabled("anntransparent", true);
                                        if (ViewerUtil.isAlignmentSupported(callback.getDocumentConfig())) {
                                            setButtonEnabled("annalignmentleft", true);
                                            setButtonEnabled("annalignmentcentre", true);
                                            setButtonEnabled("annalignmentright", true);
                                        }
                                        setButtonEnabled("annrotatel", true);
                                        setButtonEnabled("annrotater", true);
                                        setButtonEnabled("annstrikethrough", true);
                                        break;
                                    case 9:
                                        setButtonEnabled("annlinewidthmore", false);
                                        setButtonEnabled("annlinewidthless", false);
                                        setButtonEnabled("annlinecolor", false);
                                        setButtonEnabled("annfillcolor", false);
                                        setButtonEnabled("annedittext", false);

                                        if (!rotationAllowed) {
                                            // The rotate buttons follow readOnlyDoc here.
                                            setButtonEnabled("annrotatel", readOnlyDoc);
                                            setButtonEnabled("annrotater", readOnlyDoc);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break typeChecks;
                            default:
                                break typeChecks;
                        }

                        // Reached only by types 1 and 3. For type 3, subtypes 8 and 14 were
                        // handled above, so only 9, 11 and 13 change anything here.
                        switch (s.getSubType()) {
                            case 9:
                                setButtonEnabled("annlinewidthmore", false);
                                setButtonEnabled("annlinewidthless", false);
                                setButtonEnabled("annlinecolor", false);
                                setButtonEnabled("annfillcolor", false);
                                setButtonEnabled("annedittext", false);

                                if (!rotationAllowed) {
                                    setButtonEnabled("annrotatel", readOnlyDoc);
                                    setButtonEnabled("annrotater", readOnlyDoc);
                                }
                                break;
                            case 11:
                                setButtonEnabled("annedittext", false);
                                break;
                            case 13:
                                setButtonEnabled("annedittext", false);
                                break;
                            default:
                                break;
                        }
                    }

                    String[] names = null;
                    Map map = null;

                    if (view.getDocument() != null) {
                        map = view.getDocument().getFieldSubstitutions();
                    }
                    // The substitution map is keyed by button label and holds an array of style
                    // keys. The style key and each entry are folded with the same flag, so
                    // matching ignores case as the button helpers do.
                    if (map != null && map.size() > 0) {
                        String toMatch = s.getStyleKey(s.getSubType(), false);

                        byte FOLD = 4;

                        toMatch = ViewerUtil.toLowerForFlags(toMatch, FOLD, logName);

                        for (CachedIcon cc : items) {
                            names = (String[]) map.get(cc.getLabel());

                            if (names != null) {
                                // An empty array disables the button for every subtype; otherwise
                                // the button is disabled only when one entry equals the
                                // annotation's style key.
                                if (names.length == 0) {//if 0, then ignore any subtype
                                    setButtonEnabled(cc.getKey(), false);
                                    continue;
                                }
                                for (int i = 0; i < names.length; i++) {

                                    String name = names[i];

                                    name = ViewerUtil.toLowerForFlags(name, FOLD, logName);

                                    if (name.equals(toMatch)) {
                                        setButtonEnabled(cc.getKey(), false);
                                    }

                                }
                            }
                        }

                        // active is recomputed only when the map has entries; with no map it keeps
                        // its previous value.
                        active = false;

                        for (CachedIcon cc : items) {
                            if (cc.isVisible()) {
                                active = true;
                                break;
                            }
                        }
                    }

                    // This runs last, so in burn mode it overrides every earlier visibility
                    // change. Unlike setButtonVisible, it compares the key to annburn with exact
                    // case.
                    if (view.isBurnMode() && !AnnotationDataParser.needsBurn(s, callback)) {
                        for (CachedIcon cc : items) {

                            String key = cc.getKey();

                            if (("annburn").equals(key) == false) {

                                setButtonVisible(key, false);

                            }

                        }
                    }

                }
            }
            catch (Exception e) {
                jiLogManager.handleException(logName, e);
            }
        }
    }

    /**
     * Sets the visible flag of the buttons whose key matches, ignoring case.
     */
    private final void setButtonEnabled(String buttonKey, boolean enable) {
        // Every item whose folded key matches is changed, not just the first; items with a null
        // key are skipped and a null buttonKey does nothing.
        if (buttonKey != null) {
            try {
                String key2 = ViewerUtil.toLowerForFlags(buttonKey, 4, logName);

                for (CachedIcon cc : items) {

                    String label2 = cc.getKey();

                    if (label2 != null && ViewerUtil.toLowerForFlags(label2, 4, logName).equals(key2)) {
                        cc.setVisible(enable);
                    }
                }
            }
            catch (Exception e) {
                jiLogManager.handleException(logName, e);
            }
        }
    }

    private final void setButtonSelected(String buttonKey, boolean checked) {
        if (buttonKey != null) {
            try {
                String key2 = ViewerUtil.toLowerForFlags(buttonKey, 4, logName);

                for (CachedIcon cc : items) {

                    String label2 = cc.getKey();

                    // Same key matching as setButtonEnabled; only the highlight flag changes.
                    if (label2 != null && ViewerUtil.toLowerForFlags(label2, 4, logName).equals(key2)) {
                        cc.setHighlighted(checked);
                    }
                }
            }
            catch (Exception e) {
                jiLogManager.handleException(logName, e);
            }
        }
    }

    /**
     * Sets the enabled flag of the buttons whose key matches; a disabled button loses the selection and its state.
     */
    private final void setButtonVisible(String buttonKey, boolean visible) {
        if (buttonKey != null) {

            try {
                String key2 = ViewerUtil.toLowerForFlags(buttonKey, 4, logName);

                for (CachedIcon cc : items) {

                    String label2 = cc.getKey();

                    if (label2 != null && ViewerUtil.toLowerForFlags(label2, 4, logName).equals(key2)) {
                        cc.setEnabled(visible);
                        // A button switched off also stops being the active selection and has its
                        // state reset to 0, so it is not painted pressed afterwards.
                        if (!visible) {
                            if (cc == activeSelection) {
                                activeSelection = null;
                            }
                            if (cc.getState() != 0) {
                                cc.setState(0);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                jiLogManager.handleException(logName, e);
            }
        }
    }

    public final void refreshHandles(AnnotationItem s, Graphics g, Document2 doc, StatusListener2 status) {

        try {

            // Repaints a handle only when its pressed state actually changes, so an unchanged
            // handle causes no redraw.
            if (this.activeSelection != null) {
                CachedIcon selection = this.activeSelection;

                // keep the pressed state of the handle buttons in step with the annotation
                if (rotateHandle != null && selection.equals(rotateHandle)) {
                    // The rotate handle tracks types 7 and 9. The arrow handle is checked only for
                    // type 7, and only while the rotate handle is the selection.
                    if (s.getType() == 7 || s.getType() == 9) {
                        boolean enabled = s.isRotateEnabled();

                        if (rotateHandle.isPressed() != enabled) {
                            rotateHandle.setPressed(enabled);
                            paintItem(selection, g, view, status, false, s);
                        }

                    }
                    if (s.getType() == 7) {
                        boolean enabled2 = s.isArrowEnabled();
                        if (arrowHandle.isPressed() != enabled2) {
                            arrowHandle.setPressed(enabled2);
                            paintItem(selection, g, view, status, false, s);
                        }
                    }
                }
                // The angle flip button tracks type 6 only.
                if (angleFlipButton != null && selection.equals(angleFlipButton) && s.getType() == 6) {
                    boolean enabled3 = s.isFlipEnabled();
                    if (angleFlipButton.isPressed() != enabled3) {
                        angleFlipButton.setPressed(enabled3);
                        paintItem(selection, g, view, status, false, s);
                    }
                }
            }

        }
        catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }
    }

    /**
     * Paints every keyed toolbar button; the selected one is painted pressed.
     *
     * @param toolbarFocussed
     * @param g
     */
    public final synchronized void paintButtons(boolean toolbarFocussed, Graphics g, Document2 doc, StatusListener2 status) {

        try {

            // Stored before painting so that paintItem calls made during this pass see the current
            // focus state.
            this.highlightAsSelected = toolbarFocussed;

            if (isToolbarShown()) {

                for (CachedIcon c : items) {
                    if (c.getKey() != null) {

                        // Unavailable buttons are forced back to state 0; the available active
                        // selection is forced to state 2. Items with a null key are neither
                        // updated nor painted.
                        if (!c.isAvailable()) {
                            if (c.getState() != 0) {
                                c.setState(0);
                            }
                        }
                        else if (c == activeSelection && c.getState() != 2) {
                            c.setState(2);
                        }

                        // The current item is read once per button, so a change made during the
                        // loop is seen by later buttons.
                        AnnotationItem current = view.getCurrentItem();
                        boolean selectedItem = c == activeSelection; //only got a pressed appearance if selected

                        if (selectedItem) {
                            paintItem(c, g, view, status, true, current);
                        }
                        else {
                            paintItem(c, g, view, status, false, current);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }

    }

    /**
     * Returns the availability of the first matching item. It returns true when nothing matches,
     * the key is null, or an exception occurs.
     */
    private final boolean isButtonEnabled(String buttonKey) {

        if (buttonKey != null) {
            try {
                String key2 = ViewerUtil.toLowerForFlags(buttonKey, 4, logName);

                for (CachedIcon cc : items) {

                    String label2 = cc.getKey();

                    if (label2 != null && ViewerUtil.toLowerForFlags(label2, 4, logName).equals(key2)) {
                        return cc.isAvailable();
                    }
                }
            }
            catch (Exception e) {
                jiLogManager.handleException(logName, e);
            }
        }
        return true;
    }

    private static final boolean isEditable(AnnotationItem s, String documentKey, boolean readOnly, AnnotationHost callback) {
        //dont allow editing if protected or hidden
        if (s.isProtected() || s.isHiddenFromUser()) {
            return false;
        }
        return (AnnotationDataParser.isPermittedBurn(s, documentKey, readOnly, callback));
    }

    /**
     * Unlike isEditable, this check does not reject annotations hidden from the user; only
     * protection and the burn permission apply.
     */
    private static final boolean isEditableStrict(AnnotationItem s, String documentKey, boolean readOnly, AnnotationHost callback) {
        //dont allow editing if protected..
        if (s.isProtected()) {
            return false;
        }
        return (AnnotationDataParser.isPermittedBurn(s, documentKey, readOnly, callback));
    }

    protected final AwtRectangle getBounds4(GraphicsWrapper g, final AnnotationItem selectedItem, final PolygonShape polygon, final Component comp, final AnnotationHost callback, int size, final StatusListener2 status) {

        // Runs the annotation painter in bounds mode with no target; drawShape checks the result
        // for null before using it.
        AwtRectangle bounds = paintAnnotation(g, selectedItem, polygon, comp, callback, size, null, true, status, false, false);
        return bounds;

    }
}
