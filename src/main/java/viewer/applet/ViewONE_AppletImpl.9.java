package viewer.applet;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import ji.applet.support.JsCaller;
import ui.awt.AnnotationGroup;
import app.document.Command;
import app.document.Document2;
import app.document.ViewerSettings;
import app.io.PropertiesLoader;
import app.util.ThreadUtil;
import app.util.UrlPaths;
import app.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.EventMessage;
import ji.v1event.ViewerEventListener;
import netscape.javascript.JSException;
import netscape.javascript.JSObject;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.AppletListener;
import valritor.util.TextUtil;

public class ViewONE_AppletImpl extends jiAppletContainer
    implements ViewerEventListener, AppletListener, jiTraceParameterProvider, AppletProvider, jiJavaScriptAPI {

    protected Document2 document;

    private String contextFlag;
    private String[] paramNames;
    private String[] customParams;

    private String docRefName;
    private String[] backgroundColorSpecs;
    private String[] docIndexes;
    private String[] docNames;
    private String baseTarget;
    private String areaZoom;
    private String fileBase;
    private String docBase;
    private String mayscriptTag;
    private String windowName;
    private String bpName;
    private String keepAliveTime;
    private String bootScript;
    private String enhanceButton;
    private String bundleName;
    private String eventHandler;
    private String annotationHideFlag;
    private String serverEventHandler;
    private String openOnClick;
    private String imageName;
    private String openOnClickTarget;
    private String defaultRotateDoc;
    private String mayScript;

    private String errorText;
    private JsSecurityPolicy permissions;
    private String eventHandlerError;
    protected boolean active;

    private boolean mayScriptValue;
    private boolean mayScriptChecked;
    private boolean stopping;
    private CommandProcessor commandQueue;
    private AnnotationGroup eventPropagation;
    private AnnotationGroup eventFilter;
    private String eventHandlerResponse;
    private PropertiesLoader fileIo;
    private boolean applicationReady;
    protected String logName;

    private final Map<Integer, EventMessage.EventCallback> callbacks = new HashMap<>();
    private int callbackId = -1;
    private boolean callbackRequired;
    private int callbackCounter;

    /**
     * Routes one viewer event and returns the text handed back to the caller. An empty string
     * means no response, and any exception is returned as its toString() text.
     */
    private final String handleEvent(EventMessage event) {
        String response = "";

        try {
            if ((event.getType() == 49)) {
                dispatchLinkCommand(event);
            } else if (event.getType() == 16) {
                nextDocAction2();
                event.setStatus(20);
                event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
            } else if (event.getType() == 17) {
                prevDocAction2();
                event.setStatus(20);
                event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
            } else if (event.getType() == 18) {
                firstDocAction2();
                event.setStatus(20);
                event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
            } else if (event.getType() == 19) {
                lastDocAction2();
                event.setStatus(20);
                event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
            } else if (event.getType() == 20) {
                openDoc(event.getIntParam());
            }

            // Type 11 runs a script and returns at once. It never reaches the event handlers
            // below.
            if (event.getType() == 11) {
                boolean useCommandProcessor = false;

                // An eventHandler of "*" sends the script to invokeScript instead of evaluating it
                // in the page.
                if ((eventHandler != null) && (eventHandler.equals("*"))) {
                    useCommandProcessor = true;
                }

                boolean newInstance = event.isNewWindow();
                // Cleared first, so that if the parent id lookup throws, no id from an earlier
                // event stays on this thread.
                ViewONE_AppletImpl.viewerWindowId.set(null);

                if (newInstance) {
                    ViewONE_AppletImpl.viewerWindowId.set(this.document.getNestedDocument().getParentId());
                } else {
                    ViewONE_AppletImpl.viewerWindowId.set(this.document.getParentId());
                }

                // The script must call getEventHandlerCallbackId while it runs to keep the
                // callback. Otherwise the entry is dropped after the call.
                this.callbackRequired = false;

                if (event.getCallback() != null) {
                    callbackId = nextCallbackId();
                    callbacks.put(callbackId, event.getCallback());

                    if (jiLogManager.isTrace(31)) {
                        jiLogManager.logText(logName, "JavaScript event contains a callback, setting up id: "
                                + callbackId);
                    }
                }

                if (!useCommandProcessor) {
                    this.callCustomJSFunction(event.getScript());
                } else {
                    this.invokeScript(event.getScript());
                }

                if (!callbackRequired) {
                    if (jiLogManager.isTrace(31)) {
                        jiLogManager.logText(logName, "JavaScript event callback not required, removing: "
                                + callbackId);
                    }

                    callbacks.remove(callbackId);
                }

                return response;
            }

            // With none of the four settings present, no handler runs and the empty response is
            // returned.
            if (eventHandler == null && serverEventHandler == null && annotationHideFlag == null
                    && openOnClick == null) {
                // no local or server event handler specified - return value
            } else if (eventHandler == null && serverEventHandler == null && annotationHideFlag != null
                    && openOnClick == null) {
                return "Javascript event handler has not been defined";
            } else if (eventHandler == null && serverEventHandler == null && openOnClick == null) {
                // no handler to call
            } else {

                // Without a MayScript value, only the openOnClick case may go on, and then only
                // for events other than type 23.
                if (mayScript == null) {
                    if (openOnClick != null) {
                        if (event.getType() == 23) {
                            String errorTxt1 = "The MayScript tag needs to be included in your HTML, and set "
                                    + "to a value of 'TRUE' for your EventHandler to work (" + eventHandler
                                    + ").";
                            jiLogManager.logText(logName, errorTxt1);
                            return errorTxt1;
                        }
                    } else {
                        String errorTxt1 = "The MayScript tag needs to be included in your HTML, and set "
                                + "to a value of 'TRUE' for your EventHandler to work (" + eventHandler + ").";
                        jiLogManager.logText(logName, errorTxt1);
                        return errorTxt1;
                    }
                } else if (!this.isMayScriptEnabled()) {
                    String errorTxt2 = "The MayScript tag needs to be set to a value of 'TRUE' "
                            + "for your EventHandler to work ("
                            + eventHandler + ").";
                    jiLogManager.logText(logName, errorTxt2);
                    return errorTxt2;
                }

                boolean ok;
                if (serverEventHandler != null) {
                    // these event types are not routed to the server event handler
                    if (event.getType() != 34 && event.getType() != 44
                            && event.getType() != 45) {
                        ok = true;

                        if (eventFilter != null) {
                            ok = eventFilter.contains("" + event.getType());
                        }
                        if (ok) {
                            // Creates the command queue on first use only.
                            initEventHandler();
                            commandQueue.submit(new Command(174, event, serverEventHandler));
                        }
                    }
                }

                if (eventHandler != null) {
                    // Only event types listed in eventPropagation reach the script handler. With
                    // no list, none do.
                    ok = false;

                    if ((eventPropagation != null) && (eventPropagation.find("" + event.getType()) != null)) {
                        ok = true;
                    }

                    if (jiLogManager.isTrace(31)) {
                        jiLogManager.logText(logName, active + ">JS: Event propogate = " + ok
                                + ", event = " + event);
                    }

                    if (ok) {
                        String params = event.getScript();

                        // Escapes quotes so the text survives inside a quoted script string, e.g.
                        // it's becomes it\'s. Each line break becomes the two characters \n.
                        if (this.document.isEnabled(ViewerSettings.escapeCallbackParams)) {
                            // make script safe to pass to javascript
                            params = ViewerUtil.replaceAll(params, "'", "\\'");

                            // remove line breaks
                            params = ViewerUtil.replaceAll(params, "\n", "\\n");
                        }

                        Object[] vals;

                        // The handler receives (type, params), or (type, params, json) when
                        // eventHandlerJSON is enabled.
                        if (!this.document.isEnabled(ViewerSettings.eventHandlerJSON)) {
                            vals = new Object[2];
                        } else {
                            String json = event.getJsonArg();
                            vals = new Object[3];
                            vals[2] = json;

                            if (jiLogManager.isTrace(31)) {
                                jiLogManager.logText(logName, active
                                        + ">JS: JSON event handler chosen; third parameter = " + vals[2]);
                            }
                        }

                        vals[0] = new Integer(event.getType());
                        vals[1] = params;

                        // Events from a new window are tagged, e.g. "page2" becomes "page2 (NW)".
                        // A null params value first becomes "" so the tag never reads "null (NW)".
                        if (event.isNewWindow() && event.getType() != 23) {
                            if (vals[1] == null) {
                                vals[1] = "";
                            }

                            vals[1] = (String) vals[1] + " (NW)";
                        }

                        response = this.callEventHandler(eventHandler, vals, event.getType(), event
                                .getCallback());
                    }
                }

                if (openOnClick != null) {
                    // Types 23, 44 and 45 never open a URL.
                    if ((event.getType() != 23) && (event.getType() != 44)
                            && (event.getType() != 45)) {
                        ok = true;

                        // When contextFlag is a true value, only type 8 opens the URL. When it is
                        // absent or false, only type 7 does.
                        if (contextFlag != null) {
                            boolean tb = !this.isTrueValue(contextFlag);
                            ok = tb;
                        }

                        if (ok) {
                            ok = false;

                            if (event.getType() == 7) {
                                ok = true;
                            }
                        } else if (event.getType() == 8) {
                            ok = true;
                        }

                        if (ok) {
                            String targetType = event.getTargetType();

                            // Only clicks on an image target open the URL. The target type is
                            // compared without regard to case.
                            if ((targetType != null) && targetType.toLowerCase().equals("image")) {
                                ok = true;

                                if (imageName != null) {
                                    // With imageName set, the event's key char must match its
                                    // first letter in either case. An empty imageName throws here,
                                    // and the outer catch returns the exception text.
                                    char[] cl = imageName.toLowerCase().toCharArray();
                                    ok = false;

                                    if (event.getKeyChar() == cl[0]) {
                                        ok = true;
                                    }

                                    cl = imageName.toUpperCase().toCharArray();

                                    if (event.getKeyChar() == cl[0]) {
                                        ok = true;
                                    }

                                    if (ok) {
                                        ViewerUtil.flushCount();
                                    }
                                }
                                if (ok) {
                                    // Placeholders are filled in after the URL is resolved against
                                    // the code base. For example, "show?x=<x>&y=<y>" with x=10 and
                                    // y=20 gives "show?x=10&y=20". <f> is the full file and <fo>
                                    // only its last path segment.
                                    String serverObject = new String(openOnClick);
                                    URL codeBaseAndObject = ViewerUtil.resolveUrl(getCodeBase(), serverObject, logName);
                                    serverObject = codeBaseAndObject.toString();
                                    serverObject = ViewerUtil.replaceAll(serverObject, "<x>",
                                        "" + event.getX());
                                    serverObject = ViewerUtil.replaceAll(serverObject, "<y>",
                                        "" + event.getY());
                                    serverObject = ViewerUtil.replaceAll(serverObject, "<r>",
                                        "" + event.getRotation());
                                    serverObject = ViewerUtil.replaceAll(serverObject, "<f>",
                                        "" + event.getFile());
                                    String fileName = UrlPaths.lastSegment(event.getFile().toString());
                                    serverObject = ViewerUtil.replaceAll(serverObject, "<fo>", "" + fileName);
                                    serverObject = ViewerUtil.replaceAll(serverObject, "<z>",
                                        "" + event.getZ());

                                    // Spaces are encoded after substitution, so spaces that come
                                    // from inserted values are covered too.
                                    serverObject = ViewerUtil.encodeSpaces(serverObject);

                                    if (jiLogManager.isTrace(11)) {
                                        jiLogManager.logText(logName, "Server object = " + serverObject);
                                    }

                                    if (openOnClickTarget != null) {
                                        ThreadUtil.openUrlInTarget(new URL(serverObject), openOnClickTarget,
                                            document, null, logName, "AppletOpenOnClick1");
                                    } else {
                                        ThreadUtil.openUrl(new URL(serverObject), document, null, logName,
                                            "AppletOpenOnClick2");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ee) {
            response = ee.toString();
            ee.printStackTrace();
        }

        return response;
    }

    /**
     * Synchronized so ids stay unique across threads. The first id is 1, and -1 in callbackId
     * means none has been assigned.
     */
    private synchronized int nextCallbackId() {
        return ++callbackCounter;
    }

    /**
     * Called by the page script during a handler call to keep its callback. Throws to the script
     * when no callback has been set up.
     */
    @Override
    public int getEventHandlerCallbackId() {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, ">JS: getEventHandlerCallbackId()");
        }

        if (callbackId != -1) {
            callbackRequired = true;

            if (jiLogManager.isTrace(31)) {
                jiLogManager.logText(logName, ">JS: getEventHandlerCallbackId() returning " + callbackId);
            }

            return callbackId;
        }

        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, ">JS: This event does not support callbacks");
        }

        throw new JSException("This event does not support callbacks");
    }

    private synchronized void initEventHandler() {
        if (commandQueue == null) {
            commandQueue = CommandProcessor.create(HttpCommandProcessor.class, this, logName);
        }
    }

    /**
     * The MayScript setting is read once and cached. Later changes to mayScript are not seen, and
     * a missing value counts as false.
     */
    private final boolean isMayScriptEnabled() {
        try {
            if (!mayScriptChecked) {
                if (mayScript != null) {
                    mayScriptValue = this.isTrueValue(mayScript);
                } else {
                    mayScriptValue = false;
                }

                mayScriptChecked = true;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return mayScriptValue;
    }

    /**
     * Tries the window for this container first, then for the wrapped applet. Returns null when
     * neither can be found or the JSObject classes are not available.
     */
    private Object getJSWindow() {
        try {
            JSObject jsWindow = null;

            try {
                this.getActualApplet();
                jsWindow = JSObject.getWindow(this);
            } catch (Throwable tt) {
                jiLogManager.handleException(logName, tt);
            }

            if (jsWindow != null) {
                return jsWindow;
            }

            try {
                return JSObject.getWindow(this.getActualApplet());
            } catch (Exception ie) {
                // A JSException here usually means the page did not allow scripting, hence the
                // hint about the applet tag.
                if (ie instanceof JSException) {
                    jiLogManager.logText(logName, "Unable to retrieve JS parent window. Ensure that"
                            + " a mayscript=\"true\" element is listed in the <applet> tag");
                }

                return null;
            }
        } catch (NoClassDefFoundError ex) {
            jiLogManager.logText(logName, "getJSWindow failed: " + ex.getMessage());
            jiLogManager.handleException(logName, ex);
            return null;
        } catch (Throwable tt) {
            jiLogManager.handleException(logName, tt);
            return null;
        }
    }

    @Override
    public void traceJavaScript(String message) {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, "---> JS: " + message);
        }
    }

    @Override
    public final void setEventHandlerResponse(String resp) {
        eventHandlerResponse = resp;
    }

    /**
     * Responding does not release the id. The page must call releaseEventHandlerCallback for that.
     * Unknown ids throw back to the script.
     */
    @Override
    public final void setEventHandlerCallbackResponse(int id, String response) {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, ">JS: setEventHandlerCallbackResponse(" + id + "," + response + ")");
        }

        if (callbacks.containsKey(id)) {
            callbacks.get(id).respond(response);
        } else {
            if (jiLogManager.isTrace(31)) {
                jiLogManager.logText(logName, ">JS: callback id " + id + " not recognised");
            }

            throw new JSException("Callback id " + id + " not recognised");
        }
    }

    @Override
    public void releaseEventHandlerCallback(int id) {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(logName, ">JS: releaseEventHandlerCallback(" + id + ")");
        }

        if (callbacks.containsKey(id)) {
            if (jiLogManager.isTrace(31)) {
                jiLogManager.logText(logName, ">JS: releasing " + id);
            }

            callbacks.remove(id);
        } else {
            throw new JSException("Callback id " + id + " not recognised - not relasing");
        }
    }

    /**
     * Holds the window id for the event being handled on the current thread, for scripts that call
     * getViewerWindowInstanceId.
     */
    static ThreadLocal<String> viewerWindowId = new ThreadLocal<String>();

    @Override
    public String getViewerWindowInstanceId() {
        return viewerWindowId.get() == null ? null : String.valueOf(viewerWindowId.get());
    }

    /**
     * Matches the id against this viewer's window, then the nested document's window. Returns null
     * if neither matches.
     */
    @Override
    public Object getViewerWindow(String parentWindowId) {
        if (document.getParentId().equals(parentWindowId)) {
            return this;
        } else if (document.getNestedDocument() != null
                && document.getNestedDocument().getParentId().equals(parentWindowId)) {
            return document.getChildWindow();
        } else {
            return null;
        }
    }

    /**
     * Evaluates the script in the page window. Returns null when permission is refused, MayScript
     * is off, or the call fails. Errors are not logged while stopping.
     */
    @Override
    public Object callCustomJSFunction(String scriptObject) {
        String scriptAndParams = scriptObject;

        try {
            if (permissions.checkPermission(scriptAndParams, 7)) {
                boolean ok1 = this.isMayScriptEnabled();

                if (ok1) {
                    String evalFcn = null;

                    JSObject jsRefParent = (JSObject) this.getJSWindow();
                    evalFcn = "eval";

                    if (jiLogManager.isTrace(31)) {
                        jiLogManager.logText(logName, "Calling custom function: " + scriptObject);
                    }

                    Object result = JsCaller.callJs(jsRefParent, jsRefParent, evalFcn, new String[]{
                            scriptObject}, logName);

                    if (jiLogManager.isTrace(31)) {
                        jiLogManager.logText(logName, "Calling custom function: " + scriptObject
                                + " returned <" + result + ">");
                    }

                    return result;
                }
            }
        } catch (Exception err) {
            if (!stopping) {
                jiLogManager.logText(logName, "Error processing : " + scriptAndParams);
                err.printStackTrace();
                jiLogManager.handleException(logName, err);
            }
        }

        return null;
    }

    /**
     * Calls the named script function with vals. A name of "*" calls callJavaEventHandler instead.
     */
    private final String callEventHandler(String scriptFcn, Object[] vals, int type,
            EventMessage.EventCallback callback) {
        String scriptAndParams = scriptFcn;

        try {
            if (permissions.checkPermission(scriptAndParams, 7)) {
                boolean ok = this.isMayScriptEnabled();

                if (ok) {
                    String evalFcn = null;

                    // Cleared so that only a response set through setEventHandlerResponse during
                    // this call is used.
                    eventHandlerResponse = null;
                    Object result = null;

                    boolean useCommandProcessor;

                    if ((scriptFcn != null) && (scriptFcn.equals("*"))) {
                        useCommandProcessor = true;
                    } else {
                        useCommandProcessor = false;
                    }
                    callbackRequired = false;

                    if (callback != null) {
                        callbackId = nextCallbackId();
                        callbacks.put(callbackId, callback);

                        if (jiLogManager.isTrace(31)) {
                            jiLogManager.logText(logName, "JavaScript event contains a callback, setting up id: "
                                    + callbackId);
                        }
                    }

                    if (!useCommandProcessor) {
                        JSObject jsRefParent = (JSObject) this.getJSWindow();
                        evalFcn = scriptFcn;
                        result = JsCaller.callJs(jsRefParent, jsRefParent, evalFcn, vals, logName);
                    } else {
                        result = callJavaEventHandler(type, vals);
                    }

                    if (!callbackRequired) {
                        if (jiLogManager.isTrace(31)) {
                            jiLogManager.logText(logName, "JavaScript event callback not required, removing: "
                                    + callbackId);
                        }

                        callbacks.remove(callbackId);
                    }

                    if (jiLogManager.isTrace(31)) {
                        jiLogManager.logText(logName, "EventHandler: " + scriptFcn + " returned <" + result
                                + ">");
                        jiLogManager.logText(logName, "EventHandler: " + scriptFcn + " response <"
                                + eventHandlerResponse + ">");
                    }

                    // A null result, or one whose text starts with "undefined" in any case, falls
                    // back to the response the script set.
                    if (result == null) {
                        result = eventHandlerResponse;
                    } else if (result.toString() != null) {
                        if (result.toString().toLowerCase().startsWith("undefined")) {
                            result = eventHandlerResponse;
                        }
                    } else {
                        result = eventHandlerResponse;
                    }

                    if (jiLogManager.isTrace(31)) {
                        jiLogManager.logText(logName, "EventHandler: " + scriptFcn + " final response <"
                                + result + ">");
                    }

                    try {
                        if (result == null) {
                            return "";
                        }

                        // Type 23 always returns "", whatever the handler produced.
                        if (type == 23) {
                            return "";
                        }

                        // return the handler's response as a string
                        return result.toString();
                    } catch (Exception err10) {
                        jiLogManager.handleException(logName, err10);
                    }
                }
            }
        } catch (Exception err) {
            // Errors are recorded and returned as text, except while the applet is stopping. Then
            // "" is returned.
            if (!stopping) {
                jiLogManager.logText(logName, "Error processing : " + scriptAndParams);
                eventHandlerError = err.toString();
                err.printStackTrace();
                jiLogManager.handleException(logName, err);
                return err.toString();
            }
        }

        return "";
    }

    /**
     * Hook for subclasses that handle events in Java. This default returns null, so the response
     * set by the script is used.
     */
    protected Object callJavaEventHandler(int type, Object[] vals) {
        return null;
    }

    /**
     * Hook for subclasses that run scripts themselves. This default does nothing.
     */
    protected Object invokeScript(String script) {
        return null;
    }

    private static boolean isTrueValue(String value) {
        return TextUtil.parseBooleanOr(value, false);
    }

    private static int parseIntValue(String value) {
        return ViewerUtil.parseInt(value);
    }

    /**
     * Text that does not parse as a number gives 0.0.
     */
    private static double parseDoubleValue(String value) {
        return ViewerUtil.parseNumber(ViewerUtil.trimText(value), 0.0);
    }

    /**
     * Expects exactly four comma-separated values x,y,w,h, e.g. "10,20,300,400". Any other count
     * gives null. Empty fields are skipped by StringTokenizer, so "10,,20,30" counts as three and
     * also gives null.
     */
    private Rectangle parseRectangle(String val) {
        Rectangle rect = null;
        val = ViewerUtil.trimText(val);

        if (val != null) {
            String rx = null;
            String ry = null;
            String rw = null;
            String rh = null;

            final String delim = ",";

            StringTokenizer rtk = new StringTokenizer(val, delim);

            if (rtk.countTokens() == 4) {
                rx = rtk.nextToken();
                ry = rtk.nextToken();
                rw = rtk.nextToken();
                rh = rtk.nextToken();
            } else {
                return null;
            }

            if ((rx != null) && (ry != null) && (rw != null) && (rh != null)) {
                // Each field that does not parse falls back to its own default: x 40, y 40, width
                // 200, height 220.
                rect = new Rectangle(ViewerUtil.parseIntOrDefault(rx, 40), ViewerUtil.parseIntOrDefault(ry,
                        40), ViewerUtil.parseIntOrDefault(rw, 200),
                        ViewerUtil.parseIntOrDefault(rh, 220));
            }
        }

        return rect;
    }

    @Override
    public final void print(Graphics g) {
        try {
            if (document != null) {
                document.print(g);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Sets stopping before closing, so errors raised by handlers during shutdown are not logged.
     */
    private void stopApplet() {
        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods
                || jiLogManager.showClose || jiLogManager.isTraceTime()) {
            jiLogManager.logText(logName, "jiStop1 ");
        }

        try {
            stopping = true;

            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods
                    || jiLogManager.showClose || jiLogManager.isTraceTime()) {
                jiLogManager.logText(logName, "jiStop1a ");
            }

            if (document != null) {
                document.setClosing(true);
                document.setFloatingThumbs(false);
                // notifyAppletStopped is only reached when there is a document and closing did not
                // throw.
                document.closeDocument(false, null, -1, false);

                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods
                        || jiLogManager.showClose || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStop1b1 ");
                }

                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods
                        || jiLogManager.showClose || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStop1b2 ");
                }

                notifyAppletStopped();

                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods
                        || jiLogManager.showClose || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStop1d ");
                }
            }
        } catch (Exception error) {
            jiLogManager.handleException(logName, error);
        } finally {
            // The closing flag is reset even when closing fails.
            if (document != null) {
                document.setClosing(false);
            }

            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods
                    || jiLogManager.showClose || jiLogManager.isTraceTime()) {
                jiLogManager.logText(logName, "jiStop2 ");
            }
        }
    }

    /**
     * Requests focus for the document once it is ready, otherwise for the applet itself.
     */
    final class FocusRequest implements Runnable {
        /**
         * Falls back to the applet itself until the document is ready, or when there is no
         * document.
         */
        @Override
        public void run() {
            if (isDocumentReady()) {
                if (document != null) {
                    document.requestFocus();
                } else {
                    ViewONE_AppletImpl.super.requestFocus();
                }
            } else {
                ViewONE_AppletImpl.super.requestFocus();
            }
        }
    }

    private class StringHolder {
        String value;
    }
}
