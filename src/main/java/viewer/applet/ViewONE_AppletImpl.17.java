package viewer.applet;
import java.awt.Rectangle;

import app.document.Document2;
import app.document.PageList;
import app.document.ViewerSettings;
import ji.document.pool.jiDocumentPoolItemDefaults;
import app.io.PropertiesLoader;
import ji.pool.DefaultPoolSettings;
import ji.pool.ObjectPool;
import ji.pool.ResourcePool;
import app.util.AppEnvironment;
import app.util.CommonUtil;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.ViewerEventListener;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.AppletListener;
import valritor.util.ScriptException;

/**
 * This is the JavaScript-facing applet entry point. Most methods log at trace level 31, then act
 * on the document only when it is ready and, where checked, when the named permission is granted.
 */
public class ViewONE_AppletImpl extends jiAppletContainer implements
        ViewerEventListener, AppletListener, jiTraceParameterProvider, AppletProvider, jiJavaScriptAPI {

    protected Document2 document;
    /**
     * This static field is shared by every applet instance loaded by the same class loader. It is
     * created lazily by getAppletPool.
     */
    static ResourcePool pool;
    private String[] arguments;
    private String currentFileName;
    private String baseName;
    private String extraInfo;
    private String appletName;
    private boolean initialised;
    private String errorText;
    private JsSecurityPolicy permissions;

    private PropertyAccess featureSet;

    protected boolean active;
    private static boolean sharedFlag;
    private PropertiesLoader propertiesLoader;
    private boolean started;
    protected String logName;

    PageList currentDocument;
    boolean layoutEnabled = true;

    private class StringHolder {
        String value;
    }



    ///////////////////////////////////////////////// JS API /////////////////////

    /**
     * Requests to terminate annotation editing.
     */
    @Override
    public void endAnnotation() {
        // The trace level is tested before building the message, so string concatenation is
        // skipped when tracing is off. Every JS entry point below follows this pattern.
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: endAnnotation()");
        }

        // Readiness is tested first, so the permission check is never consulted when no document
        // is ready.
        if (isDocumentReady() && permissions.checkPermission("endAnnotation", 8)) {
            document.finishAnnotation();
        }
    }

    /**
     * Queues an annotation stamp with the given type and identifier.
     *
     * @param type stamp type
     * @param id   stamp identifier
     */
    @Override
    public void addAnnotationStamp(String type, String id) {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: addAnnotationStamp(" + type + "," + id + ")");
        }

        if (permissions.checkPermission("addAnnotationStamp", 8)) {
            // No properties string is supplied, so all delimiter arguments are passed as null.
            document.addAnnotationStamp(type, id, null, null, null, null);
        }
    } // addAnnotationStamp

    /**
     * Sets text on a pending annotation stamp.
     *
     * @param stem stamp text
     * @param flags flags
     *
     * @return whether the operation was successful or not
     */
    @Override
    public boolean setAnnotationStampText(String stem, int flags) {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: setAnnotationStampText(" + stem  + "," + flags + ")");
        }

        return document.setAnnotationStampText(stem, flags);
    }

    /**
     * Clears the pending stamps
     */
    @Override
    public void clearAnnotationStamps() {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: clearAnnotationStamps");
        }
        document.clearAnnotationStamps();
    }

    /**
     * Inserts (or replaces) a stamp in the pending batch.
     *
     * @param id stamp identifier
     * @param annotationIndex index at which the given stamp should be inserted/replaced
     * @param text text of the annotation
     *
     * @return whether the request could be fulfilled
     */
    @Override
    public boolean insertAnnotationStamp(String id, int annotationIndex, String text) {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: insertAnnotationStamp(" + id + "," + annotationIndex + ")");
        }

        // All three delimiter levels are read at call time rather than cached. The document
        // receives whatever values are current for this insert.
        String delim = getDelimiter2(1);
        String delim2 = getDelimiter2(2);
        String delim3 = getDelimiter2(3);

        return document.insertAnnotationStamp(id, annotationIndex, text, delim, delim2, delim3);
    }

    /**
     * Removes a pending annotation stamp
     * @param annotationIndex zero-based index of the annotation in the pending queue
     * @return whether the stamp was removed
     */
    @Override
    public boolean removeAnnotationStamp(int annotationIndex) {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: removeAnnotationStamp(" + annotationIndex + ")");
        }
        return document.removeAnnotationStamp(annotationIndex);
    }

    /**
     * Queues an annotation stamp with the given type, identifier and properties.
     *
     * @param type stamp type
     * @param id   stamp identifier
     * @param properties stamp properties
     */
    @Override
    public void addAnnotationStampWithProperties(String type, String id, String properties) {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: addAnnotationStamp(" + type + "," + id + ")");
        }

        if (permissions.checkPermission("addAnnotationStampWithProperties", 8)) {
            String delim = getDelimiter2(1);
            String delim2 = getDelimiter2(2);
            String delim3 = getDelimiter2(3);
            document.addAnnotationStamp(type, id, properties, delim, delim2, delim3);
        }
    } // addAnnotationStampWithProperties

    @Override
    public final String getAnnotationError() {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: getAnnotationError()");
        }

        // A refused permission returns the literal "OPTION DISABLED" rather than null or "".
        // Callers must compare against this string, whereas getSelectedAnnotations returns "" in
        // the same case.
        if (permissions.checkPermission("getAnnotationError", 8)) {
            return document.getAnnotationError();
        } else
            return "OPTION DISABLED";
    } // getAnnotationError

    /**
     * Obtains the metadata about selected annotations.
     *
     * @return the selected annotations, or an empty string when the document is not ready
     * or the option is disabled
     */
    @Override
    public final String getSelectedAnnotations() {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: getSelectedAnnotations()");

        // Returns "" both when no document is ready and when permission is refused. Callers cannot
        // tell these cases apart.
        if (isDocumentReady() && permissions.checkPermission("getSelectedAnnotations", 8))
            return document.getSelectedAnnotations();

        return "";
    }

    @Override
    public boolean selectAnnotation(String id) {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: selectAnnotation(" + id + ")");

        if (isDocumentReady() && permissions.checkPermission("selectAnnotation", 8))
            return document.selectAnnotation(id);

        return false;
    }

@Override
public void setDefaultSelectAnnotation(boolean select) {
    if (jiLogManager.isTrace(31))
        jiLogManager.logText(logName, active + ">JS: setDefaultSelectAnnotation(" + select + ")");

    if (isDocumentReady() &&
            permissions.checkPermission("setDefaultSelectAnnotation", 8))
        document.setDefaultSelectAnnotation(select);
}


    @Override
    public final String parseProperty(String annotationError, String property) {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: parseProperty(" + annotationError + ", " + property + ")");

        // This is a pure string lookup on the given text. It needs no document, permission or
        // readiness.
        return ViewerUtil.findPropertyValue(annotationError, property);
    }

    @Override
    public final void setDelimiter(String delim) {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: setDelimiter(" + delim + ")");

        // No readiness or permission check is made here, so the delimiter can be set before any
        // document is loaded. It is written straight into the feature set.
        featureSet.setValue(ViewerSettings.delimiter, delim);
    } // setDelimiter

    @Override
    public final String getDelimiter() {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: getDelimiter()");

        return featureSet.getValue(ViewerSettings.delimiter);
    } // getDelimiter

    /**
     * Returns the number of pages in the document.
     * @return the number of pages, or 0 when the document is not ready
     */
    @Override
    public final int getNumPages() {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: getNumPages()");
        // Returns 0 before the document is ready, which is indistinguishable from a document with
        // no pages.
        if (isDocumentReady())
            return document.getNumPages(true);

        return 0;
    } // getNumPages

// RULER Scale
    @Override
    public final void setRulerScale(double scale) {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: setRulerScale(" + scale + ")");

        // This checks only for a document object, not isDocumentReady(). The scale is therefore
        // stored even while the document is still loading.
        if (document!=null) {
            document.setSetting(ViewerSettings.rulerScale, scale);
        }
    } // end setRulerScale

// RULER Units
    @Override
    public final void setRulerUnits(String units) {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: setRulerUnits(" + units + ")");

        applyRulerUnits(units);
    } // end setRulerUnits

    private String rulerUnits;

    /**
     * Prefix matching means "cm" and "cmx" both map to 1. Any unrecognised prefix, such as
     * "inches", maps to 0. "inchesandcm" does not start with "cm", so the check order does not
     * change its result. units must be non-null because startsWith is called on it directly.
     */
    private final void applyRulerUnits(String units) {
        rulerUnits = units;
        if (rulerUnits.startsWith("cm"))
            ViewerUtil.setLastCount(1);
        else if (rulerUnits.startsWith("mm"))
            ViewerUtil.setLastCount(2);
        else if (rulerUnits.startsWith("inchesandcm"))
            ViewerUtil.setLastCount(3);
        else
            ViewerUtil.setLastCount(0);
    } // end applyRulerUnits

    /**
     * Reads the browser cookies again.
     */
    @Override
    public void refreshBrowserCookies() {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: refreshBrowserCookies()");

        // Cookies are reloaded only for a ready document with permission. Otherwise the current
        // lookup list stays as it is.
        if (isDocumentReady() &&
            permissions.checkPermission("refreshBrowserCookies", 9))
             loadBrowserCookies();
    }

/**
 * Reads document.cookie from the browser window and stores it in the feature set.
 */
private void loadBrowserCookies() {

    // Collect related cookies
    try {
        if (jiLogManager.isTrace(11))
            jiLogManager.logText(logName, "Obtaining cookies via JS");

        // Cookies are read only when the window is a JSObject. Any other value, including null, is
        // just logged.
        Object jsWindow = getJSWindow();

        if (jsWindow instanceof JSObject) {
            JSObject docObject = (JSObject) ((JSObject)jsWindow).getMember("document");
            String cookies = (String) docObject.getMember("cookie");

            if (cookies != null) {
                if (jiLogManager.isTrace(11))
                    jiLogManager.logText(logName, "Cookies obtained via JS (" + cookies.length() + " characters)");
                // The whole document.cookie string replaces any previous value of
                // defaultLookupList.
                featureSet.setValue(ViewerSettings.defaultLookupList, new String(cookies));
            } else {
                if (jiLogManager.isTrace(11))
                    jiLogManager.logText(logName, "No value for document.cookie");
            }
        } else {
            if (jiLogManager.isTrace(11))
                jiLogManager.logText(logName, "JS window is: " + jsWindow);

        }
    } catch (Exception e) {
        if (jiLogManager.isTrace(11))
            jiLogManager.logText(logName, "A failure was detected when trying to obtain them from the parent browser window: " + e.getMessage());
        jiLogManager.handleException(logName, e);
    } catch (NoClassDefFoundError er) {
        // this way we intercept the fact that JSObject stuff is not present
        jiLogManager.logText(logName, "getCookies failed: " + er.getMessage());
        jiLogManager.handleException(logName, er);
    }

} // loadBrowserCookies

    /**
     * Disables or enables the applet.
     *
     * @param state working state
     */
    @Override
    public final void setAppletEnabled(boolean state) {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: setAppletEnabled(" + state + ")");

        if (isDocumentReady() && document != null) {
            if (state)
                document.enableViewer();
            else
                document.disableViewer();
        }
    } // setAppletEnabled


    @Override
    public final void regenerateImage() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active + ">JS: regenerateImage()");

		if (isDocumentReady() && document != null)
			document.regenerateImage();
	} // regenerateImage

    /**
     * The class-level lock ensures that concurrent first calls from several applet instances
     * create only one pool. Every later call returns the same static instance.
     */
    private static synchronized ResourcePool getAppletPool() {
        if (pool == null) {
            jiDocumentPoolItemDefaults defaults = new jiDocumentPoolItemDefaults("appletpool");
            DefaultPoolSettings defaultSettings = new DefaultPoolSettings(120000L, 0L, 0L, 0L, defaults);
            pool = new ObjectPool("global-appletpool", defaultSettings, true);
        }

        return pool;
    }

    public PageList getDocN() {
        return currentDocument;
    }

    @Override
    public void evaluateCustomButtons() {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: evaluateCustomButtons()");
        }

        if (isDocumentReady())
            document.evaluateCustomButtons();
    } // evaluateCustomButtons


    @Override
    public void setViewerActive(boolean mode) {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: setViewerActive(" + mode + ")");
        }

        // layoutEnabled changes only when the mode is actually applied to a ready document. It
        // therefore reflects the last mode the document accepted.
        if (isDocumentReady()) {
            document.setViewerActive(mode, logName, getJSWindow());
            layoutEnabled = mode;
        }
    } // setViewerActive

    @Override
    public void setBase64Supported(boolean mode)//start setBase64Supported
    {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: setBase64Supported(" + mode + ")");
        }

        if (isDocumentReady())
            document.setBase64Supported(mode);
    }//end setBase64Supported

    /**
     * paramString is ignored, and the document is always asked to start dragging with true.
     */
    @Override
    public boolean startUserDragMode(String paramString) {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: startUserDragMode()");

        if (isDocumentReady())
            return document.startUserDragMode(true);
        else
            return false;
    }

    @Override
    public void endUserDragMode(String scriptName) {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: endUserDragMode(" + scriptName + ")");

        // Ending a drag is a no-op when none is in progress. A stray call from script therefore
        // leaves no effect on the document.
        if (isDocumentReady() && document.isDragInProgress())
            document.endUserDragMode(scriptName);
    }

    @Override
    public boolean isUserDragMode() {
        // Unlike the other entry points, the trace line is written only when the document is
        // ready.
        if (isDocumentReady()) {
            if (jiLogManager.isTrace(31))
                jiLogManager.logText(logName, active + ">JS: isUserDragMode()");
            return document.isUserDragMode();
        } else
            return false;
    }


    /**
     * @return the ViewONE applet instance running
     */
    @Override
    public ViewONE_AppletImpl getjiApplet() {
        return this;
    } // getjiApplet





    @Override
    public void grabImage(String mimeType, JSObject js_context, String encoding,
                          JSObject imageShape, JSObject imageState) {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: grabImage(" + mimeType +
                    "," + js_context +
                    "," + encoding +
                    "," + imageShape +
                    "," + imageState +
                    ")");
        }


        // If the document is not ready or the permission is refused, the call returns without any
        // validation or error. Only a ready, permitted call can throw.
        if (isDocumentReady() &&
                permissions.checkPermission("grabImage", 11)) {

            String actualimageType = null;
            Rectangle shape = null;
            Object state = null;

            // Validation runs in a fixed order: mime type, encoding, shape, then state. The first
            // failure throws a ScriptException back to the script, so document.grabImage is
            // reached only when every check passes. A null mimeType is allowed and leaves
            // actualimageType null, so the document keeps the page's own type.
            if (mimeType == null) {
                if (jiLogManager.isTrace(31))
                    jiLogManager.logText(logName, active + ">JS: Provided mimeType is null, the original mimeType will be used.");
            }
            else {
                actualimageType = mimeType.toLowerCase();

                if (!"image/tiff".equalsIgnoreCase(actualimageType) &&
                        !"image/png".equalsIgnoreCase(actualimageType) &&
                        !"image/jpeg".equalsIgnoreCase(actualimageType)) {
                    String message = "Image type requested (" + actualimageType +") not supported" +
                            " ('" + "image/png" + "', " +
                            "'" + "image/tiff" + "' or " +
                            "'" + "image/jpeg" + "' expected)" +
                            ", can't continue.";
                    if (jiLogManager.isTrace(31))
                        jiLogManager.logText(logName, active + ">JS: " + message);

                    message = "Image format requested (" + actualimageType +") not supported " +
                            " ('" + "image/png" + "', " +
                            "'" + "image/tiff" + "' or " +
                            "'" + "image/jpeg" + "' expected)" +
                            "('png', 'tif' or 'jpg' expected), can't continue";
                    throw new ScriptException(message);
                }
            }


        if (encoding == null) {
            if (jiLogManager.isTrace(31))
                jiLogManager.logText(logName, active + ">JS: Image encoding is null, can't continue.");

            throw new ScriptException("Image encoding is null, can't continue");
        }

        // Only the lowercased copy is compared. The caller's original string is what gets passed
        // to document.grabImage, so "BASE64" reaches the document unchanged.
        String outputEncoding = encoding.toLowerCase();
        if (!"base64".equalsIgnoreCase(outputEncoding)) {
            String message = "Image format requested (" + outputEncoding +") not supported " +
                    "('base64' expected), can't continue.";
            if (jiLogManager.isTrace(31))
                jiLogManager.logText(logName, active + ">JS: " + message);
            throw new ScriptException("Image format requested (" + outputEncoding +") not supported " +
                    "('base64' expected), can't continue");
        }


        if (imageShape == null) {
            if (jiLogManager.isTrace(31))
                jiLogManager.logText(logName, active + ">JS: clipObject is null, cannot continue");
            throw new ScriptException("clipObject is null, cannot continue");
        }

        // get the data from the "imageShape" JSObject
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: about to read the js object defining the shape..");
        try {
            // Each coordinate is parsed as a double and then truncated toward zero, so "12.9"
            // becomes 12 and "-0.5" becomes 0, which passes the check below. A value that is not a
            // number raises NumberFormatException, which is reported to the script as a
            // ScriptException.
            int x = (int) Double.parseDouble(imageShape.getMember("x").toString());
            int y = (int) Double.parseDouble(imageShape.getMember("y").toString());
            int width = (int) Double.parseDouble(imageShape.getMember("width").toString());
            int height = (int) Double.parseDouble(imageShape.getMember("height").toString());

            if (jiLogManager.isTrace(31))
                jiLogManager.logText(logName, active + ">JS: the parsed shape object is [" +
                        "x = " + x +
                        ", y = " + y +
                        ", width = " + width +
                        ", height = " + height);

            // perform some sanity check about the values and their validity
            if (x < 0) {
                if (jiLogManager.isTrace(31))
                    jiLogManager.logText(logName, active + ">JS: invalid X value : " + x + "; needs to be grater or equal to 0");
                throw new ScriptException("invalid X value : " + x + "; needs to be grater than 0");
            }
            if (y < 0) {
                if (jiLogManager.isTrace(31))
                    jiLogManager.logText(logName, active + ">JS: invalid Y value : " + y + "; needs to be grater or equal to 0");
                throw new ScriptException("invalid Y value : " + y + "; needs to be grater than 0");
            }

            // if up to this point we have not generated any exception, let's create the final shape object
            shape = new Rectangle(x, y, width, height);
            if (jiLogManager.isTrace(31))
                jiLogManager.logText(logName, active + ">JS: correcly converted the js rectangle in the Java rectangle " + shape.toString());
        }// end try
        catch (JSException jsex) {
            jiLogManager.logText(logName, active + ">JS: JSException caught while extracting the values from the " +
                    "shape object.");
            throw new ScriptException("JSException caught while extracting the values from the " +
                    "shape object.");
        }// end catch
        catch (NumberFormatException jex) {
            jiLogManager.logText(logName, active + ">JS: NumberFormatException caught while extracting the values " +
                    "from the shape object.");
            throw new ScriptException("NumberFormatException caught " +
                    "while extracting the values from the shape object.");
        }// end catch

        // These defaults apply when the state object leaves "scale" or "rotate" unset. A missing
        // scale means 1.0 (no scaling) and a missing rotation means 0 degrees.
        double scaleFactor = 1.0;
        int rotationDegree = 0;
        if (imageState == null) {
            if (jiLogManager.isTrace(31))
                jiLogManager.logText(logName, active + ">JS: stateObject is null, cannot continue");
            throw new ScriptException("stateObject is null, cannot continue");
        }

        // "scale" is read only after imageState has been checked for null.
        String strScaleFactor = imageState.getMember("scale").toString();

        if (!ViewerUtil.isUnset(strScaleFactor)) {
            // scale passed; check the validity and either extract the value or throw an exception
            if (jiLogManager.isTrace(31))
                jiLogManager.logText(logName, active + ">JS: scale factor passed from the client: " + strScaleFactor);
            try {
                scaleFactor = Double.parseDouble(strScaleFactor);
                if (jiLogManager.isTrace(31))
                    jiLogManager.logText(logName, active + ">JS: correcly extracted the scale factor: " + scaleFactor);
            }
            catch (NumberFormatException nex) {
                if (jiLogManager.isTrace(31))
                    jiLogManager.logText(logName, active + ">JS: trying to extract scale factor - " +
                            nex.getMessage());
                throw new ScriptException("trying to extract scale factor - " +
                        nex.getMessage());
            }// end catch
        }
        else {
            // if scale is not passed, we don't perform any scaling
            if (jiLogManager.isTrace(31))
                jiLogManager.logText(logName, active + ">JS: scale factor not specified - default to " + 1);
        }


        // check if rotation was passed
        String strRotationDegrees = imageState.getMember("rotate").toString();
        if (!ViewerUtil.isUnset(strRotationDegrees)) {
            // the degree value was passed, try to apply it
            if (jiLogManager.isTrace(31))
                jiLogManager.logText(logName, active + ">JS: rotation factor passed from the client: " + strRotationDegrees);

            try {
                // Only values that snapToRightAngle leaves unchanged are accepted. "90" passes,
                // while a value the snap moves to another angle is rejected. The parsed value is
                // never rounded silently.
                int orig_rotationDegree = CommonUtil.parseDegrees(strRotationDegrees);
                rotationDegree = CommonUtil.snapToRightAngle(orig_rotationDegree);
                // the rotation has to be one of the accepted right angles
                if (rotationDegree != orig_rotationDegree) {
                    if (jiLogManager.isTrace(31))
                        jiLogManager.logText(logName, active + ">JS: invalid rotation value; only accepted values are " +
                                "0deg, 90deg, 180deg, 270deg. " +
                                "Provided value : " + rotationDegree);
                    throw new ScriptException("invalid rotation value; only accepted values are " +
                            "0deg, 90deg, 180deg, 270deg. " +
                            "Provided value : " + rotationDegree);
                }


                if (jiLogManager.isTrace(31))
                    jiLogManager.logText(logName, active + ">JS: correcly extracted the rotation factor (in degrees): " +
                            rotationDegree);
            }
            catch (NumberFormatException nex) {
                if (jiLogManager.isTrace(31))
                    jiLogManager.logText(logName, active + ">JS: " + nex.getMessage());
                throw new ScriptException(nex.getMessage());
            }// end catch
        }
        else {
            // if rotation is not passed, we don't perform any rotation
            if (jiLogManager.isTrace(31))
                jiLogManager.logText(logName, active + ">JS: rotation factor not specified - default to " + 0);
        }
            // finally hand the request to the document
            document.grabImage(actualimageType, encoding,
                    scaleFactor, shape, rotationDegree);

        }
    } // end grabImage

    /**
     * Adds a page to the current document
     * @param imageURL page URL
     */
    @Override
    public void addPageToArray(String imageURL)//start addPageToArray
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, active + ">JS: addPageToArray(" + imageURL + ")");

        if (isDocumentReady()) {
            Object image;
            try {
                // The URL is resolved against the applet's code base. A null result or any
                // exception is only logged, so the script gets no sign that the page was not
                // added.
                image = ViewerUtil.resolveUrl(getCodeBase(), imageURL, logName);
                if (image != null)
                    document.addPage(image);
                else
                    jiLogManager.logText(logName, "Could not add page page to document because didn't manage to build its URL");
            }
            catch (Exception e) {
                jiLogManager.logText(logName, "Could not add page page to document because " + e.toString() );
            }
        }
    }//end addPageToArray

    @Override
    public void setDocButtons(boolean enabled)//start setDocButtons
    {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: setDocButtons(" + enabled + ")");
        }

        // The toggle applies only when the document actually has doc buttons. Otherwise the call
        // is silently ignored.
        if (isDocumentReady() && document.hasDocButtons()) {
            document.setDocButtons(enabled,false);
        }
    }//end setDocButtons

    @Override
    public boolean isDocButtons() {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: isDocButtons()");
        }
        if (isDocumentReady())
            return document.isDocButtons();
        else
            return false;
    }//end isDocButtons

    @Override
    public void setZoom100Buttons(boolean enabled)//start setZoom100Buttons
    {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: setZoom100Button(" + enabled + ")");
        }
        // The toggle applies only when the document actually has zoom-100 buttons. Otherwise
        // nothing changes.
        if (isDocumentReady() && document.hasZoom100Buttons()) {
            document.setZoom100Buttons(enabled);
        }
    }//end setZoom100Buttons

    @Override
    public boolean isZoom100Buttons() {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: isZoom100Button()");
        }
        if (isDocumentReady()) {
            return document.isZoom100Buttons();
        }
        return false;
    }//end isZoom100Buttons

    @Override
    public String setCustomAppParameter(String name, String value) {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: setCustomAppParam(" + name + "," + value + ")");
        }

        // Returns null when the document is not ready or permission is refused. Otherwise the
        // document's own result is returned.
        if (isDocumentReady() && permissions.checkPermission("setCustomAppParam", 12))
            return document.setCustomAppParameter(name, value, logName);

        return null;
    }//end setCustomAppParameter

    @Override
    public String getCustomAppParameter(String name) {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, active + ">JS: getCustomAppParam(" + name + ")");
        }

        // The value comes from the application environment for this log name, not from the
        // document. A ready document and permission are still required, and null is returned
        // otherwise.
        if (isDocumentReady() && permissions.checkPermission("getCustomAppParam", 12))
            return AppEnvironment.getInstance(logName).getProperty(name);

        return null;
    }//end getCustomAppParameter

    // end JS API ///////////////////////////////

}// end class ViewONE_AppletImpl
