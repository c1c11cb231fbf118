package app.annotate;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.KeyAdapter;
import java.util.ArrayList;
import java.util.List;

import ji.annotate.api.TextTransformer;
import ui.awt.AnnotationGroup;
import ui.awt.AwtPanel;
import ui.awt.AwtRectangle;
import ui.awt.ComponentUtils;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.Dialogs;
import app.image.ImageResult;
import app.image.ImageViewer;
import app.net.DataSourceLoader;
import ji.secure.SecureSettings;
import ji.secure.SecurityEntry;
import app.util.ViewerUtil;
import ji.v1base.BaseFrame;
import ji.v1base.BaseLabel;
import ji.v1base.BasePanel;
import ji.v1base.BaseTextField;
import ji.v1event.StatusListener2;

import valritor.io.StreamHandle;
import valritor.logging.jiLogManager;

/**
 * Edits annotations shown in an ImageViewer: per-kind drag handling, plus the password, built-in,
 * CE and custom security dialogs.
 */
public class AnnotationEditor {
    private final boolean readOnly;
    private final String documentKey;
    private int rotation;
    private boolean burnEnabled;
    private int activeId = -1;
    private int currentIndex = -1;
    private final ImageViewer view;
    private double scaleFactor = 0.0;
    private int clickCount = 0;
    private AwtPanel editPanel = null;
    private boolean closing = false;
    private boolean dragConfirmed = false;
    private boolean multiPoint = false;
    private int dragStepCount = 0;
    private int selectedHandle = -1;
    private boolean resizing = false;
    private double startAngle = 0.0;
    private AwtRectangle dragBounds = null;
    private List<EditRecord> editRecords = new ArrayList<>();
    private StreamHandle stream = null;
    private EditorListener editorListener = null;
    private boolean modified = false;
    private AwtRectangle lastBounds = null;
    private BasePanel basePanel = null;
    private BaseLabel baseLabel = null;
    private BaseTextField firstField = null;
    private BaseTextField secondField = null;
    private KeyAdapter keyHandler = null;
    private FocusAdapter focusHandler = null;
    private static String cachedLabel = null;
    private final String logName;
    private AnnotationSecurityDialog dialog2 = null;
    protected SecurityContext securityHandler = null;
    private final int annotationMode;
    private LongPoint anchorPoint;

    /**
     * Reselects the viewer's current item with the default selection option.
     */
    class RefreshTask implements Runnable {
        @Override
        public void run() {
            // Exceptions are logged here so that none escapes run().
            try {
                final ImageViewer v = AnnotationEditor.this.view;
                v.queueSelect(v.getSelectedItem(),
                        false,
                        ViewerUtil.selectDefault);
            } catch (Exception e) {
                jiLogManager.handleException(AnnotationEditor.this.logName, e);
            }
        }
    }

    /**
     * Handle drag from parent. Return true if handled.
     */
    public boolean handleDrag(
            final ImageResult p,
            final int displayMode,
            final int x,
            final int y,
            final Annotation activeAnnotation,
            final Document2 document,
            final StatusListener2 statusListener) {

        if (isBusy()) {
            return false;
        }

        // Pointer coordinates are mirrored for the display mode. The shape math below uses sx and
        // sy, while tips are positioned with the raw x and y.
        final int sx = mirrorX(p, x, displayMode);
        final int sy = mirrorY(p, y, displayMode);

        closing = false;

        // A negative currentIndex means no point is being dragged, and the call returns false.
        if (currentIndex >= 0) {
            // Small moves are not treated as drags: nothing changes, and dragConfirmed is not set
            // until the pointer passes the threshold.
            if (!hasMovedBeyondThreshold(sx, sy)) {
                return false;
            }
            dragConfirmed = true;

            switch (activeAnnotation.getDrawKind()) {
            case 1: {
                // Index 0 starts a new shape: a 1x1 rectangle at the pointer whose anchor is the
                // fixed corner for later drags.
                if (currentIndex == 0) {
                    activeAnnotation.setBounds(sx, sy, 1, 1);
                    activeAnnotation.setAnchorX(sx);
                    activeAnnotation.setAnchorY(sy);
                } else {
                    final AwtRectangle rect = activeAnnotation.getBounds();

                    // Every rotation value takes the default branch, so the rectangle is
                    // normalised the same way whatever the rotation.
                    switch (rotation) {
                    default:
                        // Width and height stay non-negative because they are measured from the
                        // anchor; the origin moves to the pointer only when the pointer is left of
                        // or above the anchor. Example: anchor (100, 50) and pointer (80, 70) give
                        // x 80, width 20 and height 20, with y left as it was.
                        if (sy < activeAnnotation.getAnchorY()) {
                            rect.height =
                                    (activeAnnotation.getAnchorY() -
                                    sy);
                            rect.y = sy;
                        } else {
                            rect.height =
                                    (sy - activeAnnotation.getAnchorY());
                        }

                        if (sx < activeAnnotation.getAnchorX()) {
                            rect.width =
                                    (activeAnnotation.getAnchorX() -
                                    sx);
                            rect.x = sx;
                        } else {
                            rect.width =
                                    (sx - activeAnnotation.getAnchorX());
                        }

                        // Ensure non-zero size.
                        if (rect.width == 0) {
                            rect.width = 1;
                        }

                        if (rect.height == 0) {
                            rect.height = 1;
                        }

                        activeAnnotation.setBounds(rect.x, rect.y, rect.width, rect.height);
                        break;
                    }
                }

                return true;
            }

            case 2: {
                if (currentIndex == 0) {
                    activeAnnotation.setPoint(sx, sy);
                    activeAnnotation.setRadii(1, 1);
                } else {
                    final LongPoint origin =
                            activeAnnotation.getPoint();
                    long incX = Math.abs(sx - origin.xCoord);
                    long incY = Math.abs(sy - origin.yCoord);

                    if (incX == 0) {
                        incX = 1;
                    }

                    if (incY == 0) {
                        incY = 1;
                    }

                    // These clamps run after the minimum of 1, so a centre at x = 1 (or y = 1)
                    // still ends with a radius of 0.
                    if (origin.xCoord - incX < 1) {
                        incX = (origin.xCoord - 1);
                    }

                    // The radii are clamped so the ellipse stays inside the image with a one-pixel
                    // margin: the left edge stays at x >= 1 and the right edge at x <= width - 1.
                    // Example: width 200, centre x 190 and pointer x 100 give incX 90, then 190 +
                    // 90 >= 200 cuts it to 200 - 190 - 1 = 9.
                    if (origin.xCoord + incX >= p.width) {
                        incX = p.width - origin.xCoord - 1;
                    }

                    if (origin.yCoord - incY < 1) {
                        incY = (origin.yCoord - 1);
                    }

                    if (origin.yCoord + incY >= p.height) {
                        incY = p.height - origin.yCoord - 1;
                    }

                    activeAnnotation.setRadii(incX,
                        incY);
                }

                return true;
            }

            case 3:
            case 6: {
                // In multi-point mode the raw x and y go to handleMove along with displayMode, not
                // the mirrored sx and sy.
                if (multiPoint) {
                    return handleMove(p, displayMode, x, y,
                        activeAnnotation,
                        rotation, burnEnabled, document, statusListener);
                }

                if (currentIndex == 0) {
                    final PolygonShape poly =
                            activeAnnotation.getPolygon();
                    final int polySize = poly.size();

                    // An empty polygon is left unchanged, yet the drag is still reported as
                    // handled.
                    if (polySize > 0) {
                        final int[] x1 = poly.getXPoints();
                        final int[] y1 = poly.getYPoints();

                        x1[0] = sx;
                        y1[0] = sy;
                        activeAnnotation.setPolygon(new PolygonShape(x1, y1, polySize));
                    }
                } else if (currentIndex > 0) {
                    final PolygonShape poly =
                            activeAnnotation.getPolygon();
                    final int polySize = poly.size();

                    if (polySize > 0) {
                        final int[] x1 = poly.getXPoints();
                        final int[] y1 = poly.getYPoints();

                        // currentIndex must be an index inside the arrays from getXPoints and
                        // getYPoints, or this throws ArrayIndexOutOfBoundsException.
                        x1[currentIndex] = sx;
                        y1[currentIndex] = sy;
                        activeAnnotation.setPolygon(
                            new PolygonShape(x1, y1, polySize));

                        if (activeAnnotation.isAngleMeasure()) {
                            // The angle is recomputed only when the polygon has exactly three
                            // points.
                            if (polySize == 3) {
                                activeAnnotation.setMeasuredAngle(
                                    activeAnnotation.computeAngle());
                                view.showTip(activeAnnotation.getTipText(), x, y,
                                    activeAnnotation);
                            }
                        }
                    }
                }

                return true;
            }

            case 4:
            case 5: {
                // A line starts with both ends at the pointer. After that only the first point
                // follows the pointer and the second stays fixed.
                if (currentIndex == 0) {
                    activeAnnotation.setPoint(sx, sy);
                    activeAnnotation.setSecondPoint(sx, sy);
                } else {
                    activeAnnotation.setPoint(sx, sy);
                }

                if (activeAnnotation.isLengthMeasure()) {
                    // The computed length is divided by the image resolution before it is stored
                    // and shown.
                    activeAnnotation.setMeasuredLength(activeAnnotation.computeLength() / p.getResolution());
                    view.showTip(activeAnnotation.getTipText(), x, y,
                        activeAnnotation);
                }

                return true;
            }

            case 7: {
                // Annotations that are not resizable fall through to break, and the method returns
                // false.
                if (activeAnnotation.isResizable()) {
                    final LongPoint pt = activeAnnotation.getPoint();
                    // Width and height are taken from the annotation point before it may be moved,
                    // so they span from that point to the pointer. Example: point (100, 100) and
                    // pointer (60, 140) give w 40 and h 40, the point moves to x 60, and the
                    // resize bounds become (60, 100, 40, 40).
                    long w = Math.abs(sx - pt.xCoord);
                    long h = Math.abs(sy - pt.yCoord);

                    if (ViewerUtil.isOptionEnabled(logName,
                                ViewerSettings.allowResizeAnnotationRotatedDocument) &&
                            (activeAnnotation.getAnnotationType() == 7)) {

                        // With the rotated-resize option on a type 7 annotation, size is measured
                        // from anchorPoint instead of the current point. anchorPoint must be set
                        // by then or this throws NullPointerException.
                        final LongPoint startPt = anchorPoint;

                        w = Math.abs(sx - startPt.xCoord);
                        h = Math.abs(sy - startPt.yCoord);

                        // Which side of the anchor moves the origin depends on the full-page
                        // rotation and displayMode together. The rotation is compared for exact
                        // equality with 0, 90, 180 and 270; any other value, or a displayMode not
                        // listed for that rotation, leaves pt unchanged.
                        if (document.getFullPageFullImageRotation() == 0.0) {
                            if (sx < startPt.xCoord) {
                                pt.xCoord = sx;
                            }

                            if (sy < startPt.yCoord) {
                                pt.yCoord = sy;
                            }
                        } else if (document.getFullPageFullImageRotation() == 90.0) {
                            if ((displayMode == 0) ||
                                    (displayMode == 1)) {
                                if (sx < startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy > startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            } else if ((displayMode == 2) ||
                                    (displayMode == 3)) {
                                if (sx < startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy < startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            }
                        } else if (document.getFullPageFullImageRotation() == 180.0) {
                            if (displayMode == 0) {
                                if (sx > startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy > startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            } else if (displayMode == 1) {
                                if (sx < startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy > startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            } else if ((displayMode == 2) ||
                                    (displayMode == 3)) {
                                if (sx < startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy < startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            }
                        } else if (document.getFullPageFullImageRotation() == 270.0) {
                            if ((displayMode == 0) ||
                                    (displayMode == 2)) {
                                if (sx > startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy < startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            } else if ((displayMode == 1) ||
                                    (displayMode == 3)) {
                                if (sx < startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy < startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            }
                        }
                    } else {
                        if (sx < pt.xCoord) {
                            pt.xCoord = sx;
                        }

                        if (sy < pt.yCoord) {
                            pt.yCoord = sy;
                        }
                    }

                    activeAnnotation.setResizeBounds(new AwtRectangle(pt.xCoord,
                            pt.yCoord, w, h));

                    return true;
                }

                break;
            }

            default:
                break;
            }
        }

        return false;
    }

    /**
     * Handle single drag from parent. Return true if handled.
     */
    public boolean handleDragStep(final ImageResult p,
            final int displayMode,
            final int x,
            final int y,
            final Annotation activeAnnotation,
            final Document2 document,
            final StatusListener2 statusListener) {

        if (isBusy()) {
            return false;
        }

        // A negative activeId means no annotation is active; the step is rejected before any state
        // is touched.
        if (activeId < 0) {
            return false;
        }

        // dragStepCount restarts only when the previous call was not a step. handleDrag clears
        // closing at its start and this method sets it afterwards, so back-to-back steps keep
        // counting. Any plain handleDrag call in between that gets past isBusy makes the next step
        // start again from 0.
        if (!closing) {
            dragStepCount = 0;
        }

        // Cleared before the call so that afterwards it is true only if this step moved past the
        // threshold and reached the per-kind switch.
        dragConfirmed = false;
        boolean removeEventConsumed = handleDrag(p,
                displayMode,
                x,
                y,
                activeAnnotation,
                document,
                statusListener);

        // Counted even when handleDrag returned false, so this counts steps taken, not steps that
        // changed the annotation.
        dragStepCount++;
        closing = true;

        return removeEventConsumed;
    }

    public long getStrokeCount(final Annotation annotation) {
        return annotation.getStrokeCount();
    }

    public PolygonShape getPoints(final Annotation annotation) {
        return annotation.getPoints();
    }

    public boolean isLocked(final Annotation annotation) {
        return annotation.isLocked();
    }

    public boolean isVisible2(final Annotation annotation) {
        return annotation.isVisible();
    }

    public AwtRectangle getBounds2(final Annotation annotation) {
        return annotation.getDisplayBounds();
    }

    public boolean isFlagged(final Annotation annotation) {
        return annotation.isFlagged();
    }

    private void resetPending(final Annotation annot) {
        if (annot.getAnnotationType() == 7) {
            annot.setPending(false);
        }
    }

    public void setSelected(final Annotation annotation, final boolean value) {
        annotation.setSelected(value);
        // Deselecting drops the overlay and forces a repaint; selecting only clears the pending
        // flag, and only for type 7.
        if (!value) {
            annotation.setOverlay(null);
            annotation.setNeedsRepaint(true);
        } else {
            resetPending(annotation);
        }
    }

    public void setPoints(final Annotation annotation,
            final PolygonShape points) {
        annotation.setPoints(points);
    }

    public double getZoom(final Annotation annotation) {
        return annotation.getZoom();
    }

    public double getOpacity(final Annotation annotation) {
        return annotation.getOpacity();
    }

    public void setZoom(final Annotation annotation, final double level) {
        annotation.setZoom(level);
    }

    public void setOpacity(final Annotation annotation, final double opacity) {
        annotation.setOpacity(opacity);
    }

    private final void releaseSecurity() {
        try {
            // securityHandler is cleared only after release() returns; if release() throws, the
            // exception is logged and the handler stays set.
            if (securityHandler != null) {
                securityHandler.release();
                securityHandler = null;
            }

        } catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }
    }

    /**
     * Gets a valid security context if not already stored.
     */
    protected final boolean ensureSecurity(
            final DataSourceLoader loader,
            final Document2 document,
            final StatusListener2 statusListener,
            final String logName) {
        // The logName parameter shadows the field: errors here are reported under the parameter,
        // but releaseSecurity logs under the field.
        boolean found = false;

        try {
            // A stored context is reused only while isValid() holds. Otherwise, even when the one
            // just created is not valid, it is replaced by a fresh context initialised with
            // cachedLabel, and that one is dropped again if it fails.
            if (securityHandler == null) {
                securityHandler = new SecurityContext(logName);
            }

            found = securityHandler.isValid();

            if (!found) {
                securityHandler = new SecurityContext(logName);
                found = securityHandler.initialize(document,
                        statusListener,
                        loader,
                        cachedLabel);

                if (!securityHandler.isValid() || !found) {
                    releaseSecurity();
                }
            }
        } catch (Exception e) {
            // The exception is reported and the context released, so the next call starts from a
            // new context.
            Dialogs.reportExceptionAt(e, "Security Problem", document,
                30,
                statusListener, logName);
            e.printStackTrace();
            releaseSecurity();
        }

        return found;
    }
    private String getFirstSecurityXml(SecureSettings settings) {
        String previousXml = null;
        if (settings != null) {
            AnnotationGroup securityGroup = settings.getEntries(0);
            if (securityGroup != null)
            {
                // Text is returned only when the group holds exactly one entry. An empty group or
                // a null text gives null; more than one entry also gives null and is traced.
                if (securityGroup.size() <=1)
                {
                    if (securityGroup.size() > 0) {
                        SecurityEntry item = (SecurityEntry)securityGroup.get(0);
                        if (item.text != null)
                            previousXml = item.text;
                    }
                }
                else
                {
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(logName,"There are "+securityGroup.size()+" securityXML present. There should be just one");
                }
            }
        }
        return previousXml;
    }
    private String getSecondSecurityXml(SecureSettings settings) {
        String previousText = null;
        if (settings != null) {
            // Same rule as getFirstSecurityXml, but for group 1; applyCustomSecurity builds its
            // entries with 1 as the second SecurityEntry argument.
            AnnotationGroup securityGroup = settings.getEntries(1);
            if (securityGroup != null)
            {
                if (securityGroup.size() <=1)
                {
                    if (securityGroup.size() > 0) {
                        SecurityEntry item = (SecurityEntry)securityGroup.get(0);
                        if (item.text != null)
                            previousText = item.text;
                    }
                }
                else
                {
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(logName,"There are "+securityGroup.size()+" securityXML present. There should be just one");
                }
            }
        }
        return previousText;
    }

    public boolean checkSecurity(final Annotation annotation,
            final DataSourceLoader loader, final Document2 document2,
            final StatusListener2 statusListener,
            final String selLogName) {

        // Secured documents skip the password prompt entirely and go to the CE or protected path.
        if (document2.isSecuredDocument()) {
            boolean isCe = ViewerUtil.isCeMode(annotationMode, selLogName);
            if (isCe)
                return applyCeSecurity(annotation, document2,selLogName);
            else {
                return applyProtectedSecurity(annotation, loader, document2, statusListener, selLogName);
            }
        }

        boolean showDialog = true;

        final SecureSettings secureSettings = annotation.getSecureSettings();
        String stringValue = secureSettings.getModifyPassword();


        // Password fallback order: the modify password first, then the general password, then, for
        // type 7 only, the area password. The fallbacks apply only when the editor is not
        // read-only.
        if (ViewerUtil.isEmpty(stringValue) && (!readOnly)) {
            stringValue = secureSettings.getPassword();
        }

        if (ViewerUtil.isEmpty(stringValue) && (!readOnly) &&
                (annotation.getAnnotationType() == 7)) {
            stringValue = secureSettings.getAreaPassword();
        }

        // Check for password access.
        if ((!ViewerUtil.isEmpty(stringValue)) &&
                (!readOnly) &&
                secureSettings.isPasswordProtected() &&
                (!annotation.isNew()) &&
                !ViewerUtil.isRememberedPassword(stringValue, selLogName)) {
             // The prompt appears only for an existing, password-protected annotation in an
             // editable editor whose stored password is non-empty and not already remembered.
             String myProvidedPassword = Dialogs.promptString(getMessage(569),
                getMessage(653),
                "",
                false,
                true,
                selLogName,
                20,
                '*',
                true,
                false,
                null,
                false,
                0);

            // Clean.
            myProvidedPassword = ViewerUtil.clean(myProvidedPassword);

            // An empty answer cancels: no dialog is shown and the method returns false.
            if (ViewerUtil.isEmpty(myProvidedPassword)) {
                showDialog = false;
            } else {
                // Both passwords are encoded with the same mode 2 before verifyPassword compares
                // them; on success the encoded entry is remembered.
                final String p = ViewerUtil.encode(myProvidedPassword,
                        2, selLogName);
                final String oldp = ViewerUtil.encode(stringValue,
                        2, selLogName);

                if (!ViewerUtil.verifyPassword(p, oldp,
                        loader, document2, selLogName, statusListener)) {
                    showDialog = false;
                    Dialogs.showMessageOn(getMessage(569),
                        getMessage(654), statusListener,
                        selLogName);
                } else {
                    ViewerUtil.rememberPassword(p, selLogName);
                }
            }
        }


        // showDialog is still true when no prompt was needed.
        if (showDialog) {
            // An empty securityDialogClass option selects the built-in dialog; any other value
            // switches to applyCustomSecurity.
            final String alt = document2.getDocumentConfig().getStringOption(ViewerSettings.securityDialogClass);

            if (ViewerUtil.isEmpty(alt)) {
                showAnnotationDialog(annotation, loader, document2, statusListener, selLogName,null);

                // Returns true only when the dialog changed the security; the new passwords are
                // remembered and the annotation repainted first.
                if (annotation.isSecurityChanged()) {
                    final SecureSettings ss =annotation.getSecureSettings();

                    ViewerUtil.rememberPassword(ss.getPassword(), selLogName);
                    ViewerUtil.rememberPassword(ss.getModifyPassword(), selLogName);
                    ViewerUtil.rememberPassword(ss.getAreaPassword(), selLogName);

                    repaintAnnotation(annotation);

                    return true;
                }
                return false;
            } else {
                // Use the code that displays custom security.
                return applyCustomSecurity(annotation, loader, document2, statusListener, selLogName);
             }
        }

        return false;
    }
    private boolean applyProtectedSecurity(Annotation annotation, DataSourceLoader loader, Document2 document2, StatusListener2 statusListener, String selLogName) {
            boolean contextOk = true;
            // Only mode 0 needs a security context here. Mode 1 shows the dialog even with no
            // context, and other modes need a context left from an earlier call.
            if (annotationMode == 0) {
                contextOk = ensureSecurity(loader,
                    document2,
                    statusListener,
                    selLogName);
            }
            if ((securityHandler != null || annotationMode == 1) && contextOk) {
                showAnnotationDialog(annotation, loader, document2, statusListener, selLogName ,securityHandler);

                if (annotation.isSecurityChanged()) {
                    repaintAnnotation(annotation);

                    return true;
                }
            }
            return false;
    }

    private boolean applyCeSecurity(Annotation item, Document2 parent,String selLogName)  {
        // These checks sit outside the try, so null arguments reach the caller as an exception.
        if (item  == null || parent == null )
            throw new IllegalArgumentException("Item or parent is null");

        boolean newDataSet = false;

        try {

            final String previousXml = getFirstSecurityXml(item.getSecureSettings());

            TextTransformer securityDialog = ViewerUtil.loadSecurityInterface(selLogName,parent);
            if (securityDialog != null)
            {
                String requestURL = parent.getDocumentConfig().getStringOption(ViewerSettings.fnSecURL);

                String docId  = item.getDocumentId();
                String annotId = item.getAnnotationId();
                String newXml = null;

                if (previousXml == null)
                {
                    // This IllegalArgumentException is inside the try, so it is only traced and
                    // the method returns false.
                    if (annotId == null)
                        throw new IllegalArgumentException("fn_AnnotatedId paramater not set");
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(selLogName,"Calling P8 Security dialog for annotation (no previous xml) - docID="+docId+" annotationID="+annotId+" requestURL="+requestURL+" show:true");
                    newXml = securityDialog.showNew(docId, annotId, requestURL, true);

                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(selLogName, "XML returned from security dialog:" + newXml);
                } else {
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(selLogName,"Calling P8 Security dialog for annotation (existing xml) - docID="+docId+" annotationID="+annotId+" requestURL="+requestURL+" xml:"+previousXml);
                    newXml = securityDialog.showExisting(docId, annotId, requestURL, previousXml);
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(selLogName, "XML returned from security dialog:" + newXml);
                }

                // Any non-null result replaces the stored entry, even when it equals the previous
                // XML; null leaves the settings untouched.
                if (newXml != null)
                {
                    if (previousXml != null)
                    {
                        // Removal passes a newly built entry holding the previous text, not the
                        // stored object.
                        SecurityEntry entry =new SecurityEntry(previousXml,0, 0);
                        item.getSecureSettings().removeEntry(entry);

                    }
                    // Now add the new setting
                    SecurityEntry entry = new SecurityEntry(newXml, 0, 0);
                    item.getSecureSettings().addEntry(entry);
                    newDataSet = true;
                }
                // A cleanup failure is only traced and does not undo newDataSet.
                try {
                    securityDialog.cleanup();
                    securityDialog = null;
                } catch (Exception e) {
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(selLogName, "Failed during call to clean up Ce Security library");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (jiLogManager.isTrace(12))
                jiLogManager.logText(selLogName, "Failed during call to Filenet Ce Security library");
        }
        return newDataSet;
    }

    private void showAnnotationDialog(final Annotation annotation,
            final DataSourceLoader loader,
            final Document2 parent2,
            final StatusListener2 statusListener,
            final String selLogName,
            SecurityContext securityHandlerP) {
        BaseFrame frame = null;
        Window window = ComponentUtils.getWindowAncestor(parent2);

        // The dialog is owned by the window holding the document. When that window is neither a
        // Frame nor a Dialog, a temporary BaseFrame is used.
        if ( window instanceof Frame) {
            dialog2 = new AnnotationSecurityDialog((Frame) window, annotation, selLogName, securityHandlerP, annotationMode, this, loader, statusListener, parent2,readOnly,documentKey);
        }
        else if ( window instanceof Dialog)
        {
            dialog2 = new AnnotationSecurityDialog((Dialog) window, annotation, selLogName, securityHandlerP, annotationMode, this, loader, statusListener, parent2,readOnly,documentKey);
        }
        else
        {
             frame = new BaseFrame();
             dialog2 = new AnnotationSecurityDialog(frame, annotation, selLogName, securityHandlerP, annotationMode, this, loader, statusListener, parent2,readOnly,documentKey);
        }
        dialog2.show();
        dialog2.awaitResult();

        // The temporary frame is released only after awaitResult returns; dialog2 stays set until
        // disposeDialog.
        if (frame != null) {
            frame.release();
            frame = null;
        }
    }

    private boolean applyCustomSecurity(Annotation annotation, DataSourceLoader siDialogLoader, Document2 parent2, StatusListener2 siDialogListener, String secLogName) {
        if (annotation == null || parent2 == null)
            throw new IllegalArgumentException("Item or parent is null");

        boolean newDataSet = false;

        try {
            final String previousText = getSecondSecurityXml(annotation.getSecureSettings());

            FilterContext securityDialog = loadSecurityLibrary(secLogName, parent2);
            if (securityDialog != null) {
                String requestURL = parent2.getParameter( ViewerSettings.annotationSecurityDialogDataString);

                // docId here is the page URL of the annotation's page, and annotId is the
                // annotation's unique id.
                String docId = parent2.getPageURL0Based(annotation.getPageIndex(-1));
                String annotId = annotation.getUniqueId();

                String newText = null;

                if (previousText == null) {
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(secLogName, "Calling Custom Security dialog for annotation (no previous text) - docID=" + docId + " annotationID=" + annotId + " requestURL=" + requestURL + " show:true");
                    newText = securityDialog.showNew(docId, annotId, requestURL, true);

                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(secLogName, "XML returned from security dialog:" + newText);
                } else {
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(secLogName, "Calling P8 Security dialog for annotation (existing xml) - docID=" + docId + " annotationID=" + annotId + " requestURL=" + requestURL + " xml:" + previousText);
                    newText = securityDialog.showExisting(docId, annotId, requestURL, previousText);
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(secLogName, "Text returned from security dialog:" + newText);
                }

                // Unlike the CE path, an unchanged result is ignored here; with no previous text,
                // any non-null result counts as a change.
                boolean updateAnnotation = newText != null;
                if (updateAnnotation && previousText != null)
                    updateAnnotation = !newText.equals(previousText);

                if (updateAnnotation) {
                    if (previousText != null) {
                        SecurityEntry entry = new SecurityEntry(previousText, 1, 0);
                        annotation.getSecureSettings().removeEntry(entry);

                    }
                    // Now add the new setting
                    SecurityEntry entry = new SecurityEntry(newText, 1, 0);
                    annotation.getSecureSettings().addEntry(entry);
                    newDataSet = true;
                }
                try {
                    securityDialog.cleanup();
                    securityDialog = null;
                } catch (Exception e) {
                    if (jiLogManager.isTrace(12))
                        jiLogManager.logText(secLogName, "Failed during call to clean up Custom Security library");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (jiLogManager.isTrace(12))
                jiLogManager.logText(secLogName, "Failed during call to Custom Security library");
        }
        return newDataSet;
    }

    private final void disposeDialog() {
        try {
            // dialog2 is cleared only after close() succeeds.
            if (dialog2 != null) {
                dialog2.close();
                dialog2 = null;
            }

        } catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }
    }

}
