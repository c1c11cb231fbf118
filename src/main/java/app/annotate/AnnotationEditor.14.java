package app.annotate;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.annotate.api.ApiAnnotation;
import ui.awt.AwtRectangle;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import ui.awt.Worker;
import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.DialogBox;
import app.image.ImageResult;
import app.image.ImageViewer;
import ji.secure.SecureSettings;
import ji.secure.SecurityResult;
import app.util.ScaleUtils;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.BaseDialog;
import ji.v1base.JiPanel;
import ji.v1event.StatusListener2;
import ji.v1event.ViewEvent;
import valritor.logging.jiLogManager;

public class AnnotationEditor {
    private final ItemToggleListener activeTool;
    private double zoom;
    private int activeId = -1;
    private long startTime = -1;
    private int currentIndex = -1;
    private final ImageViewer view;

    private int hitIndex = 0;


    private boolean enabled2 = true;
    private boolean dirty = false;
    private Worker currentAnnotation = null;

    private boolean busy = false;
    private boolean closing = false;
    private boolean dragConfirmed = false;

    private boolean multiPoint = false;
    private int dragStepCount = 0;

    private static int TOLERANCE = 2;

    private int activeHandle = -1;
    private int hoverSub = -1;

    private DialogBox currentHandle = null;
    private final List<DialogBox> dialogs = new ArrayList<>();

    private final AtomicBoolean annotationAllowed =new AtomicBoolean(true);
    
    private boolean busy2 = false;
    private boolean closed = false;
    private boolean closing2 = false;
    private boolean clearing =false;
    private boolean active = true;
    private BaseDialog dialog = null;
    private JiPanel contentPanel = null;
    private Annotation annotation = null;
    private String text = null;
    private final String logName;
    private final int annotationMode;
    private final Object lock=new Object();
    private LongPoint anchorPoint;
 
    /**
     * The library is loaded and closed again on every call. Returns sec unchanged; any policy text
     * is added as an entry to the annotation's own security settings.
     */
    private SecureSettings showCustomSecurityDialog(ApiAnnotation annotation, SecureSettings sec, Document2 process) {
        // Call the custom library and inform it of the new annotation.
        FilterContext dialog = loadSecurityLibrary(logName, process);
        if (dialog != null) {
            String docID = process.getPageURL0Based(annotation.getPage(-1));
            String dialogInfo = process.getStringSetting(ViewerSettings.annotationSecurityDialogDataString);
            String policy = null;
            try {
                if (jiLogManager.isTrace(12)) jiLogManager.logText(logName, "Calling Custom Security dialog for new annotation - docID=" + docID + " annotationID=null requestURL=" + dialogInfo + " show:" + false);
                policy = dialog.showDialog(docID, annotation.getAnnotationData(), dialogInfo, false);
                if (jiLogManager.isTrace(12)) jiLogManager.logText(logName, "Data returned from security dialog:" + policy);
            }
            catch (Exception e) {
                if (jiLogManager.isTrace(12)) jiLogManager.logText(logName, "Failed during call to Custom Security library: " + e.getMessage());
                jiLogManager.handleException(policy, e);
            }
            // No entry is added when the dialog returns null or throws.
            if (policy != null) {
                SecurityResult result = new SecurityResult(policy, 1, 0);
                annotation.getSecuritySettings().addEntry(result);
            }
            try {
                // A failure while closing is only logged at trace level.
                dialog.close();
                dialog = null;
            }
            catch (Exception e) {
                if (jiLogManager.isTrace(12)) jiLogManager.logText(logName, "Failed during call to clean up Custom Security library");
            }
        }

        return sec;
    }    


    /**
     * Both the double-click flag and the server-burn check must hold. A null document gives false.
     */
    public static boolean isAnnotationAllowed(Document2 m, Annotation item) {
        if (m != null) {
            boolean redactEnabled = m.isFlagSet(ViewerSettings.annRedactToggleDblClick);
            boolean xmlRedaction = AnnotationDataParser.isBurnWithServer(m, item);
            if (xmlRedaction && redactEnabled) {
                return true;
            }
        }

        return false;
    }


    /**
     * The result depends only on the document flag; item is not read. A null document gives false.
     */
    public static boolean isLocked(Document2 m, Annotation item) {
        if (m != null) {
            boolean support = m.isFlagSet(ViewerSettings.annRedactTooltip);
            if (support) return true;
        }

        return false;
    }


    /**
     * Returns null when the class cannot be loaded or built. The failure is logged with its stack
     * trace rather than thrown.
     */
    private final FilterContext loadSecurityLibrary(String logName, Document2 process) {
        FilterContext dialog = null;

        String libName = process.getDocumentConfig().getStringOption(ViewerSettings.securityDialogClass);  
        // A blank class name means no custom library, and null is returned without logging.
        if (ViewerUtil.isBlank(libName)) return dialog;
        try {
            if (jiLogManager.isTrace(12)) jiLogManager.logText(logName, "Loading " + libName + "...");
            Class lib = Class.forName(libName);
            dialog = new FilterContext(lib, logName);
        }
        catch (Exception e) {
            jiLogManager.logText(logName, "Failed to load Custom Security library: " + libName);
            jiLogManager.logTraceStackTrace(logName, e);
        }

        return dialog;
    }


    
    /**
     * Exceptions are logged, not passed to the caller, so drawing steps carry on.
     */
    private final void finishDrawing() {

        try {
            view.setGridVisible(true);

        }
        catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }

    }
    
    
    /**
     * Returns true when the annotation was handled by sending event 21 for activeId, and then it
     * is not added to holders. Returns false after adding it. Type 7 with blank text, and shapes
     * within ThreadUtil.sizeLimit, fall through to be added.
     */
    public boolean checkAnnotationBounds(Annotation ann, AnnotationList holders, AnnotationContext ctx) {
        if (ann != null) {
            ann.setPending(false);

            // busy is set for every non-null annotation, whether or not it is handled.
            busy = true;
            if (ann.getType() == 7) {
                String text = ann.getText();
                if (!(ViewerUtil.isBlank(text))) {
                    view.dispatchEvent(new ViewEvent(view, 21, this.activeId));
                    return true;  // have handled it
                }
            }
            else if (ann.getType() == 9) {
                view.dispatchEvent(new ViewEvent(view, 21, this.activeId));

                return true;  // have handled it
            }
            else if (ann.getKind() == 8) {
                view.dispatchEvent(new ViewEvent(view, 21, this.activeId));

                return true;
            }
            else if (ann.getType() == 3 || ann.getType() == 6) {
                if (ann.getPolygon() != null) {
                    PolygonShape poly = ann.getPolygon();
                    if (poly.size() > 0) {
                        Rectangle bounds = poly.getBoundingBox();
                        if (bounds != null) {
                            if (bounds.width > ThreadUtil.sizeLimit || bounds.height > ThreadUtil.sizeLimit) {
                                repaintAnnotation(ann);
                                view.dispatchEvent(new ViewEvent(view, 21, this.activeId));
                                return true;
                            }
                        }
                    }
                }
            }
            else {
                AwtRectangle bounds = ann.getRect();
                if (bounds != null) {
                    if (bounds.width > ThreadUtil.sizeLimit || bounds.height > ThreadUtil.sizeLimit) {
                        repaintAnnotation(ann);
                        view.dispatchEvent(new ViewEvent(view, 21, this.activeId));
                        return true;
                    }
                }

            }
        }
        holders.addAnnotation(ann);
        return false;
    }
    
     /**
      * True while the tool toggle is checked or the editor is dirty. A null tool counts as
      * unchecked.
      */
     public final boolean isBusy() {
         boolean toggle = false;
         if (activeTool != null) {
             toggle = activeTool.isChecked();
         }
        return (toggle || dirty);
    }


     /**
     * Ends any annotation drawing in progress and clears the drag state.
     */
    public void reset3() {

        // disable runs first. Event 20 is sent only when a drawing was active, and the drag
        // reference is always cleared.
        AnnotationEditor.this.disable();

        if ((activeId >= 0)) {
                view.dispatchEvent(new ViewEvent(view, 20, activeId));
                activeId = -1;
                currentIndex = -1;
                multiPoint = false;
                startTime = -1;
        }

        activeHandle = -1;
        hoverSub = -1;

    }
    

    /**
     * Method to process a double click on the Document2 when the active annotation is drawn
     *
     */
    public boolean handleMultiClick(ImageResult raw, int page, int mX, int mY, Annotation ann, int clickCount,
            int brightness, boolean highlight, Document2 m, StatusListener2 listener) {

        // Single clicks are ignored here and go through handleSingleClick.
        if (activeId < 0) {
            return false;
        }


        else if (clickCount > 1) {
            return processAndRefresh(raw, page, mX, mY, ann, clickCount, brightness, highlight, m, listener);
        }
        
        else return false;
    }

    /**
     * Method to process a mouse click on the Document2 when the active annotn tool is selected.
     *
     */
    public boolean handleSingleClick(ImageResult raw, int page, int mX, int mY, Annotation ann,
            int brightness, boolean highlight, Document2 m, StatusListener2 listener) {

        if (activeId < 0) {
            return false;
        }

        return processAndRefresh(raw, page, mX, mY, ann, 1, brightness, highlight, m, listener);
    }

    

    /** Has user interacted with the Document2 when the active annotation is drawn */

    public boolean hasInteracted() {
        return !enabled2;
    }

    
    /** Gets the approx image width size, in proportion to the images pixel size. */
    static final int scaledWidth(ImageResult raw){
        // When the pixel height is larger, the width is stretched. Width 1000 with pixel width 200
        // and pixel height 300 gives 1000 * 300 / 200 = 1500.
        if (raw.getPixelWidth() == raw.getPixelHeight()) return raw.getWidth();
        else if (raw.getPixelWidth() > raw.getPixelHeight()) return raw.getWidth();
        else return (int)(raw.getWidth() * raw.getPixelHeight() / raw.getPixelWidth());
    }


    /**
     * Mirror of scaledWidth. Height 800 with pixel width 300 and pixel height 200 gives 1200.
     * Square pixels return the height unchanged.
     */
    static final int scaledHeight(ImageResult raw){
        if (raw.getPixelWidth() == raw.getPixelHeight()) return raw.getHeight();
        else if (raw.getPixelWidth() > raw.getPixelHeight()) return (int)(raw.getHeight() * raw.getPixelWidth() / raw.getPixelHeight());
        else return raw.getHeight();
    }

    
   /**
    * The event carries the current marker count. Failures are logged.
    */
   private final void postRefreshEvent(){
        try {
            if (view != null) {
                view.dispatchEvent(new ViewEvent(view, 23, view.getMarkerCount()));
            }
        }
        catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }

   }
   
   
    private boolean processAndRefresh(ImageResult raw, int page, int mX, int mY, Annotation ann, 
        int clickCount, int brightness, boolean highlight, Document2 m, StatusListener2 listener){
        // currentIndex is read before processing so that a refresh event goes out only when the
        // step index actually changed.
        int current = currentIndex;
        boolean change = processMouseAction(raw, page, mX, mY, ann, clickCount, brightness, highlight, m, listener);
        
        if (currentIndex != current) postRefreshEvent();
       
        return change;
    }
    
    
   private boolean processMouseAction(ImageResult raw, int page, int mX, int mY, Annotation ann,
        int clickCount, int brightness, boolean highlight, Document2 m, StatusListener2 listener) {
    
        try {
            boolean isXML = m.isNoteMode();
            ann.setRedrawNeeded(false);
            
            // Coordinates are clamped to the aspect-corrected image size before mirroring, so
            // clicks past the right or bottom edge land on the edge.
            mX = Math.min(mX, scaledWidth(raw));
            mY = Math.min(mY, scaledHeight(raw));
            
            int actX = mirrorX(raw, mX, page);
            int actY = mirrorY(raw, mY, page);
          
            ann.setInProgress(true);
            ann.setX(mX);
            ann.setY(mY);
            boolean onPage = true;
            
            // In note mode, onPage is false unless annotationMode is enabled. Rotation is then
            // applied through setRotation, and only when filenetTextAnnotationRotation is set.
            if (isXML && !ViewerUtil.isEnabledFor(annotationMode, logName)) onPage = false;

            switch (ann.getType()) {
                case 1:
                    // currentIndex 0 or below means the first click, which starts the shape. 1
                    // means the second click, which finishes it. Higher values do nothing for
                    // these types.
                    if (currentIndex <= 0) {
                        ann.startRect(actX, actY,1,1);
                        currentIndex = 1;
                    }
                    else if (currentIndex == 1) finishDrawing();

                    break;

                case 2:
                    if (currentIndex <= 0) {
                        ann.setFirstPoint(actX, actY);
                        ann.setExtent(1,1);
                        currentIndex = 1;
                    }
                    else if (currentIndex == 1) finishDrawing();

                    break;

                case 3:
                case 6:
                    if (ann.getKind() == 8) {
                        int sclWidth = -1;
                        int sclHeight = -1;
                        if (m.isXmlMode() && m.isAllowXML() ) {

                            sclWidth = ScaleUtils.roundProduct(ViewerUtil.getBrightnessFactor(), raw.getPixelWidth());
                            sclHeight = ScaleUtils.roundProduct(ViewerUtil.getBrightnessFactor(), raw.getPixelWidth());

                            if (ViewerSettings.isSettingSet(logName, ViewerSettings.tiff1dpiAllowed) && raw.getPixelWidth() < 100.0) {
                                // Scale the size up when the image's pixel width is below 100
                                double size = 100.0 / raw.getPixelWidth();
                                // Compound assignment on an int truncates the double result. A
                                // width of 37 with a pixel width of 72 gives 37 * 1.388... =
                                // 51.38, which is stored as 51.
                                sclWidth *= size;
                                sclHeight *= size;
                            }
                        }
                        else {
                            sclWidth = ViewerUtil.getDefaultWidth();
                            sclHeight = ViewerUtil.getDefaultHeight();
                        }                    

                        // The size in image units is multiplied by the result scale before the
                        // rectangle is built.
                        ann.setShape(ann.buildRectangle(actX, actY, sclWidth * raw.getScale(), sclHeight * raw.getScale()));
                        closing = false;
                        dragConfirmed = false;

                        // Returns before currentIndex changes, so processAndRefresh posts no
                        // refresh for this shape.
                        return true;
                    }
                    else if (currentIndex <= 0) {
                        
                        PolygonShape poly = ann.getPolygon();
                        int size = poly.size();
                        // A polygon with fewer than two points is replaced by one holding the
                        // click point twice. The second copy is the vertex that later input moves
                        // or extends.
                        if (size < 2) {
                            PolygonShape actual = new PolygonShape();
                            actual.addLongPoint(new LongPoint(actX, actY));
                            actual.addLongPoint(new LongPoint(actX, actY));
                            ann.setShape(new PolygonShape(actual));
                            currentIndex = 1;
                        }
                        else if (size > 0) {
                            // For an existing polygon, the first two points are moved to the click
                            // and the point count is kept.
                            int[] xPoints = poly.getXPoints();
                            int[] yPoints = poly.getYPoints();

                            xPoints[0] = actX;
                            yPoints[0] = actY;
                            xPoints[1] = actX;
                            yPoints[1] = actY;
                            ann.setShape(new PolygonShape(xPoints, yPoints, size));
                            currentIndex = 1;

                        }
                    }
                    else {

                        if (clickCount <= 1) {
                            PolygonShape poly = ann.getPolygon();
                            int size = poly.size();

                            if (size > 0) {

                                // See if size of (multi-kind) shape exceeds limit whereby complexity disallowed
                                if (multiPoint) {
                                    int limit = m.getIntSetting(ViewerSettings.annotationFreeHandLimit);
                                    // A limit of zero or less means no limit. Once the limit is
                                    // reached, the point is dropped and false is returned.
                                    if (limit > 0 && size >= limit) return false;
                                }

                                int[] xPoints = poly.getXPoints();
                                int[] yPoints = poly.getYPoints();

                                // A click within 3 pixels of the first point finishes the shape
                                AwtRectangle rect = new AwtRectangle(xPoints[0] - 3, yPoints[0] - 3, 6, 6);
                                boolean remove = false;
                                
                                // Clicking near the first point closes the shape only outside
                                // multi-point mode. In multi-point mode every point goes through
                                // the distance check below.
                                if (rect.contains(actX, actY) && !multiPoint) {
                                    finishDrawing();
                                }

                                // See if the latest point is within tolerance of the existing points
                                else {

                                    int last = size - 1;
                                    int tolerance = 2;

                                    if (!multiPoint) {
                                        // The last vertex is left out of the check. A click within
                                        // 2 pixels of any earlier vertex ends the polygon without
                                        // that last vertex.
                                        for (int i = 0; i < last; i++) {
                                            rect = new AwtRectangle(xPoints[i] - tolerance, yPoints[i] - tolerance, 2 * tolerance, 2 * tolerance);
                                            if (rect.contains(actX, actY)) {
                                                remove = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (remove && !multiPoint) {
                                        // try to remove bad last point for polygon ..
                                        ann.setShape(new PolygonShape(xPoints, yPoints, size - 1));
                                        finishDrawing();
                                    }
                                    else {
                                        boolean add = true;
                                        // The distance is scaled by zoom, so the threshold is in
                                        // screen pixels. At zoom 1.5, a move of 2 image pixels
                                        // gives (int)3.0 = 3, which is added, while 1 pixel gives
                                        // 1, which is skipped.
                                        if (multiPoint) {
                                            // Skip points closer than 3 pixels (scaled by zoom) to the last point
                                            int dx = (int) (Math.abs(actX - xPoints[xPoints.length - 1]) * zoom);
                                            int dy = (int) (Math.abs(actY - yPoints[yPoints.length - 1]) * zoom);
                                            add = (dx >= 3 || dy >= 3);
                                        }
                                        if (add) {

                                            // Corner mode finishes at three points by restoring
                                            // the pending points. Two-point mode sets a scaled
                                            // size instead of adding a third point.
                                            if (ann.isCornerMode() && size == 3) {
                                                ann.restorePoints(ann.getPendingPoints());
                                                finishDrawing();
                                            }
                                            else if (ann.isTwoPointMode() && size == 2) {
                                                ann.setScaledSize(ann.getPendingSize() / raw.getScale());
                                            }
                                            else {
                                                poly.addLongPoint(new LongPoint(actX, actY));
                                                ann.setShape(new PolygonShape(poly));
                                                currentIndex++;
                                            }
                                        }
                                    }
                                }

                                // In multi-point mode the event counts as handled even when the
                                // point was skipped or the limit was hit.
                                if (multiPoint) return true;
                            }
                        }
                        else {
                            finishDrawing();
                        }
                    }

                    break;

                case 4:
                case 5:
                    if (currentIndex <= 0) {
                        ann.setFirstPoint(actX, actY);
                        ann.setLastPoint(actX, actY);
                        currentIndex = 1;
                    }
                    else if (currentIndex == 1) finishDrawing();

                    break;

                case 7:

                    if (ann.isMultiLine()) {
                        
                        if (currentIndex <= 0) {

                            ann.setBounds(new AwtRectangle(actX, actY, 1, 1));
                            currentIndex = 1;
                            ann.setFirstPoint(actX, actY);

                            if (ViewerSettings.isSettingSet(logName, ViewerSettings.allowResizeAnnotationRotatedDocument) && ann.getKind() == 7) {
                                // The start point is kept so later moves can resize from it when
                                // resizing on rotated documents is allowed.
                                anchorPoint = new LongPoint(actX, actY);
                            }

                            if (!isXML) {
                                if (onPage) {
                                    ann.setAngle(-brightness);
                                }
                            }
                            else if (onPage) {
                                ann.setAngle(-brightness);
                                
                            }
                            else if (m.isFlagSet(ViewerSettings.filenetTextAnnotationRotation)) {
                                ann.setRotation(brightness);
                            }

                            ann.setPageIndex(page);

                            ann.setHighlighted(highlight);
                            
                        }
                        else if (currentIndex == 1) {

                            LongPoint anchor = ann.getAnchor();
                            if (ViewerSettings.isSettingSet(logName, ViewerSettings.allowResizeAnnotationRotatedDocument) && ann.getKind() == 7) {
                                // This is the same LongPoint object stored on the first click, not
                                // a copy. The min/max updates below move anchorPoint itself, so
                                // later drags measure from the corner that was moved.
                                anchor = anchorPoint;
                            }

                            // The size is taken from the anchor before the anchor moves to the
                            // top-left corner. With the anchor at (100,100) and the pointer at
                            // (60,130), the size is 40 x 30 and the anchor becomes (60,100).
                            long width = (long) Math.abs(actX - anchor.xCoord);
                            long height = (long) Math.abs(actY - anchor.yCoord);

                            if (ViewerSettings.isSettingSet(logName, ViewerSettings.allowResizeAnnotationRotatedDocument) && ann.getKind() == 7) {

                                // brightness is compared only against 0, 90, 180 and 270, and
                                // together with the quadrant it decides which edges follow the
                                // pointer. Any other value leaves the anchor as it is.
                                if (brightness == 0) {
                                    if (actX < anchor.xCoord) {
                                        anchor.xCoord = actX;
                                    }
                                    if (actY < anchor.yCoord) {
                                        anchor.yCoord = actY;
                                    }
                                }
                                else if (brightness == 90) {
                                    // When page is 2 and the quadrant is 2, the anchor is left
                                    // unchanged.
                                    if (ann.getQuadrant() == 3) {
                                        if (actX < anchor.xCoord) {
                                            anchor.xCoord = actX;
                                        }
                                        if (actY < anchor.yCoord) {
                                            anchor.yCoord = actY;
                                        }
                                    }
                                    else if (page == 2 && ann.getQuadrant() == 2) {

                                    }
                                    else {
                                        if (actX < anchor.xCoord) {
                                            anchor.xCoord = actX;
                                        }
                                        if (actY > anchor.yCoord) {
                                            anchor.yCoord = actY;
                                        }
                                    }
                                }
                                else if (brightness == 180) {

                                    if (ann.getQuadrant() == 2 || ann.getQuadrant() == 3) {
                                        if (actX < anchor.xCoord) {
                                            anchor.xCoord = actX;
                                        }
                                        if (actY < anchor.yCoord) {
                                            anchor.yCoord = actY;
                                        }
                                    }
                                    else {
                                        if (ann.getQuadrant() == 1) {
                                            if (actX < anchor.xCoord) {
                                                anchor.xCoord = actX;
                                            }
                                        }
                                        else if (actX > anchor.xCoord) {
                                            anchor.xCoord = actX;
                                        }
                                        if (actY > anchor.yCoord) {
                                            anchor.yCoord = actY;
                                        }
                                    }
                                }
                                else if (brightness == 270) {
                                    if (ann.getQuadrant() == 1 || ann.getQuadrant() == 3) {
                                        if (actX < anchor.xCoord) {
                                            anchor.xCoord = actX;
                                        }
                                    }
                                    else if (actX > anchor.xCoord) {
                                        anchor.xCoord = actX;
                                    }
                                    if (actY < anchor.yCoord) {
                                        anchor.yCoord = actY;
                                    }
                                }
                            }
                            else {

                                if (actX < anchor.xCoord) {
                                    anchor.xCoord = actX;
                                }
                                if (actY < anchor.yCoord) {
                                    anchor.yCoord = actY;
                                }
                            }

                            ann.setBounds(new AwtRectangle(anchor.xCoord, anchor.yCoord, width, height));
                            // A value above 5 is what lets shouldHandleMove pass later moves on to
                            // processAndRefresh while closing is set.
                            dragStepCount = 6;

                            // A box at least 20 in both directions is kept as drawn. A smaller one
                            // is either grown to ThreadUtil.sizeLimit or committed as it is.
                            if (width >= 20 && height >= 20) {
                                ann.setDragConfirmed(false);
                                ann.setMoved(false);
                            }
                            else {
                                boolean headerOnly = true;
                                // Only type-7 kinds with text other than "" or " " get the minimum
                                // size, and only while reEnableTextAnnotClipping is not set.
                                // Everything else is committed at its current size.
                                if (ann.getKind() == 7 && !m.isFlagSet(ViewerSettings.reEnableTextAnnotClipping)) {
                                    String text = ann.getText();
                                    if (text != null && !text.equals(" ") && !text.equals("")) {

                                        if (((AnnotationDefaults) ann).minHeight < ThreadUtil.sizeLimit) {
                                            // Enforce the minimum height
                                            ((AnnotationDefaults) ann).minHeight = ThreadUtil.sizeLimit;
                                            ann.setBounds(new AwtRectangle(ann.getBounds().x, ann.getBounds().y, ann.getBounds().width, ThreadUtil.sizeLimit));
                                        }
                                        if (((AnnotationDefaults) ann).minWidth < ThreadUtil.sizeLimit) {
                                            // Enforce the minimum width
                                            ((AnnotationDefaults) ann).minWidth = ThreadUtil.sizeLimit;
                                            ann.setBounds(new AwtRectangle(ann.getBounds().x, ann.getBounds().y, ThreadUtil.sizeLimit, ann.getBounds().height));
                                        }
                                        headerOnly = false;
                                    }
                                }
                                if (headerOnly) ann.commit();
                            }

                            // From here hasInteracted reports true.
                            enabled2 = false;
                            
                            return true;
                        }
                    }
                    else {
                        
                        // The first click places the annotation and clears enabled2. The next
                        // click disables the editor and finishes drawing.
                        if (enabled2) {
                            ann.setFirstPoint(actX, actY);

                            if (!isXML) {
                                if (onPage) {
                                    ann.setAngle(-brightness);
                                }
                            }
                            else if (onPage) {
                                ann.setAngle(-brightness);
                            }
                            else if (m.isFlagSet(ViewerSettings.filenetTextAnnotationRotation)) {
                                ann.setRotation(brightness);
                            }

                            ann.setPageIndex(page);
                            ann.setHighlighted(highlight);
                            closing = false;
                            dragConfirmed = false;
                            enabled2 = false;
                            return true;
                        }
                        else {
                            disable();
                            finishDrawing();
                        }
                    }
                    break;

                case 9:
                    if (enabled2) {
                        ann.setFirstPoint(actX, actY);

                        if (!isXML) {
                            if (onPage) {
                                ann.setAngle(-brightness);
                            }
                        }
                        else if (onPage) {
                            ann.setAngle(-brightness);
                        }
                        else if (m.isFlagSet(ViewerSettings.filenetTextAnnotationRotation)) {
                            ann.setRotation(brightness);
                        }
                        ann.setPageIndex(page);
                        ann.setHighlighted(highlight);

                        closing = false;
                        dragConfirmed = false;
                        enabled2 = false;

                        // Type 9 never changes currentIndex, so processAndRefresh would post no
                        // refresh. The event is sent here instead.
                        try {
                            view.dispatchEvent(new ViewEvent(view, 23, view.getMarkerCount()));
                        }
                        catch (Exception e1) {
                            jiLogManager.handleException(logName, e1);
                        }

                        return true;

                    }
                    else {
                        finishDrawing();

                    }
                    break;
            }

            // Reached only through break. The early returns above set or keep these flags
            // themselves. An exception is logged and the method returns false.
            closing = false;
            dragConfirmed = false;

        }

        catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }

        return false;
    }
   
    
    public boolean shouldHandleMove(ImageResult raw, int page, int mX, int mY, Annotation ann, 
        int brightness, boolean highlight, Document2 m, StatusListener2 listener){

        if (activeId < 0) {
            return false;
        }

        ann.setRedrawNeeded(false);

       // Kinds 8 and 9 claim the move without processing it.
       if (ann.getKind() == 8) {
            return true;
        }               
        else if (ann.getKind() == 9) {
            return true;
        }

        else if (ann.getKind() == 7 && ann.isMultiLine()) {
            return processAndRefresh(raw, page, mX, mY, ann, 1, brightness, highlight, m, listener);
        }
        else {
            int clickCount=1;
            if (multiPoint) {
                  clickCount = 2;
            }
            // Moves are forwarded only after a drag has set dragStepCount above 5 while closing is
            // set, or in multi-point mode once the drag is confirmed.
            if (closing && dragStepCount > 5) {
           
                return processAndRefresh(raw, page, mX, mY, ann, clickCount, brightness, highlight, m, listener);

            }
            else if (multiPoint && dragConfirmed) {

                return processAndRefresh(raw, page, mX, mY, ann, clickCount, brightness, highlight, m, listener);
            }
        }
        return false;
    }
    
    public boolean handleMove(ImageResult raw, int page, int mX, int mY, Annotation ann,
            int brightness, boolean highlight, Document2 m, StatusListener2 listener) {
        
        return processAndRefresh(raw, page, mX, mY, ann, 1, brightness, highlight, m, listener);

    }


    /** Has the drag operation moved beyond allowed margin of error. */
    private final boolean hasMovedBeyondThreshold(int newX, int newY) {
        // Tracks the last accepted drag point in activeHandle (x) and hoverSub (y). When either is
        // negative, as after reset3, that axis starts at TOLERANCE + 1, so the first move always
        // counts as movement and becomes the new reference point.
        int xDiff = TOLERANCE + 1;
        int yDiff = TOLERANCE + 1;

        // Ignore small movements.
        if (activeHandle >= 0) {
            xDiff = newX - activeHandle;
        }

        if (hoverSub >= 0) {
            yDiff = newY - hoverSub;
        }

        // Both axes must stay within TOLERANCE for a move to be ignored. With the reference at
        // (10,10) and TOLERANCE 2, a move to (12,11) returns false and keeps (10,10); a move to
        // (13,10) returns true.
        if (Math.abs(xDiff) <= TOLERANCE && Math.abs(yDiff) <= TOLERANCE) {
            return false;
        }

        // The reference point is only updated when the movement counts, so small moves add up
        // until they pass the tolerance.
        activeHandle = newX;
        hoverSub = newY;
        return true;

    }

     /** Has the drag operation moved beyond allowed margin of error. */
    public final boolean exceedsThreshold( int xDiff, int  yDiff) {
        // Uses the same rule as hasMovedBeyondThreshold but on differences the caller has already
        // worked out. (2,-2) returns false and (3,0) returns true.
        if (Math.abs(xDiff) <= TOLERANCE && Math.abs(yDiff) <= TOLERANCE) {
            return false;
        }
        return true;

    }
   
    
    
}
