/*
 * Loads a JavaScript shutdown script once per class loader and evaluates it in the browser window.
 * It then obtains a per-id JavaScript handler object and imports an applet proxy into it. When the
 * browser is about to unload, beforeUnload queues a CloseDialogCommand on the applet's command
 * queue. The calling thread then blocks in waitForDialogMessage until the command's DialogHandler
 * receives a message, finishes or times out, and the resulting string is returned to the script.
 * The DialogHandler is shared through DialogRegistry under handlerId, and its own monitor
 * coordinates the command thread with the script-calling thread. Calls run in this order: create,
 * which runs the constructor; install; beforeUnload or answerDialog, possibly repeated; then
 * onHide, which clears the references that every JavaScript call needs.
 */
package ji.applet.support;

import java.applet.Applet;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import viewer.applet.ViewONE_AppletImpl;
import app.document.Command;
import app.document.ViewerSettings;
import ji.ext.LifecycleListener;
import app.graphic.DialogRegistry;
import ji.res.LocaleUtils;
import ji.res.MessageResources;
import ji.res.Messages;
import app.util.LayoutUtil;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;

import netscape.javascript.JSObject;

import valritor.logging.jiLogManager;
import valritor.res.LanguageManager;
import valritor.util.CodecException;
import valritor.util.ContentCodec;
import valritor.util.FileInfo;

/**
 * Bridges the applet and the shutdown script: Java calls go out through JsCaller on handlerObject
 * or window, and the script calls back into beforeUnload, answerDialog and setCommandMessage.
 */
public class JsShutdownHandler implements AppletCallback {

    // Reference to JS handler object
    Object handlerObject = null;
    // Applet and document window
    JSObject window = null;
    // Application callback
    private LifecycleListener completionListener;
    // Our identification (string)
    String handlerId;
    // Installation result
    @SuppressWarnings("unused")
	private boolean installed = false;
    // Applet stub for JS
    private jiAppletProxyStub appletStub = null;

    // Shutdown dialog command
    private CloseDialogCommand closeCommand;

	/**
	 * Applet whose Graphics is handed to every new DialogHandler; when it is null the handlers get
	 * null Graphics and right-to-left padding is skipped.
	 */
	private ViewONE_AppletImpl applet = null;

    /**
     * Processed script text shared by all instances; once filled it is never reloaded, and while
     * it stays null each loadScript call tries the resources again.
     */
    static String scriptCache = null;

    /**
     * Static and synchronized so that concurrent creates load and post-process the resource only
     * once; returns the cached text, or null when no stream could be read.
     */
    private static synchronized String loadScript(Applet applet, String id) {
        if (scriptCache == null) {
            if (applet == null) {
                DebugLog.log(id, "No base applet");
            } else {
                DebugLog.log(id, "Attemping to retrieve JS code using class: "+applet.getClass());

                InputStream is = null;
                BufferedReader br = null;

                // Production builds read the encoded resource while holding the applet class
                // loader's monitor; a null result is retried below without the lock.
                if (LayoutUtil.isProductionBuild() &&
                        applet.getClass()!=null &&
                        applet.getClass().getClassLoader()!=null) {
                    synchronized (applet.getClass().getClassLoader()) {
                        is = applet.getClass().getResourceAsStream("/ji/applet/support/shutdownhandler.v1");
                    }
                }

                if (LayoutUtil.isProductionBuild() && is==null) {
                    is = applet.getClass().getResourceAsStream("/ji/applet/support/shutdownhandler.v1");
                }

                // A non-production build always has a null stream here and reads the plain script;
                // in production the else branch decodes whatever was found.
                if (!LayoutUtil.isProductionBuild() && is==null) {
                    DebugLog.log(id, "Retrieving JS code dev ...");
                    is = applet.getClass().getResourceAsStream("/ji/applet/support/shutdownhandler.js");
                } else {
                    if (is!=null) {
                        DebugLog.log(id, "Retrieving JS code ...");

                        // Decode content
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);
                        try {
                            int bytesRead = -1;
                            byte[] buffer = new byte[1024];
                            while ((bytesRead=is.read(buffer))>-1) {
                                baos.write(buffer, 0, bytesRead);
                            }
                            baos.close();
                            byte[] finaldata =
                                    ContentCodec
                                            .decode(
                                                    baos.toByteArray()
                                                    , "sh"
                                                    , new FileInfo()
                                                    , id);

                            is = new ByteArrayInputStream(finaldata);

                        } catch (CodecException e) {
                            // A decoding failure nulls the stream, so nothing is cached and the
                            // next create retries the load.
                            jiLogManager.handleException(id, e);
                            is = null;
                        } catch (IOException e) {
                            jiLogManager.handleException(id, e);
                            is = null;
                        }

                    } else {
                        DebugLog.log(id, "Failure retrieving JS v1 code");
                    }
                }

                // The script is rebuilt into a single string; without the JSNewlines property it
                // becomes one long line, which is why comments must be stripped first.
                if (is != null) {
                    try {
                        br = new BufferedReader(new InputStreamReader(is));
                        String line;
                        StringBuffer sbuf = new StringBuffer(10000);

                        // keep newlines in the JS code for debugging if property is set
                        boolean debugJSwithNewLines = false;
                        if (PropertyAccess.getBooleanProperty(ViewerSettings.JSNewlines, id)) {
                            debugJSwithNewLines = true;
                        }

                        while((line = br.readLine())!=null) {
                            // A line starting with "//" is dropped, and any other line is cut at
                            // its first "//"; for example "var a = 1; // note" becomes "var a = 1;
                            // ".
                            int idx = line.indexOf("//");
                            if (idx>-1) {
                                if (idx == 0) {
                                    continue;
                                } else {
                                    line = line.substring(0, idx);
                                }
                            }

                            if (!debugJSwithNewLines) {
                                // Removes runs of three spaces to shrink indentation; a line
                                // indented by six spaces loses all six.
                                line = ViewerUtil.replaceAll(line, "   ", "");
                            }

                            sbuf.append(line);

                            if (debugJSwithNewLines) {
                                sbuf.append("\n");
                            }

                            // A space follows every line so that, with newlines removed, the last
                            // token of one line does not fuse with the first token of the next.
                            sbuf.append(" ");
                        }

                        scriptCache = sbuf.toString();

                    } catch (IOException e) {
                        // A read failure resets the cache so that a partially built script is
                        // never evaluated.
                        DebugLog.log(id, "Can't retrieve JS code: " + e.getMessage());
                        scriptCache = null;
                        jiLogManager.handleException(id, e);
                    } finally {
                        // Closes the reader and the underlying stream in all cases; a close
                        // failure is only logged.
                        try {
                            if (br!=null)
                                br.close();
                            if (is!=null)
                                is.close();

                        } catch (IOException e) {
                            jiLogManager.handleException(id, e);
                        }
                    }
                } else {
                    DebugLog.log(id, "Can't retrieve JS code (null InputStream)");
                }
            }
        }
        return scriptCache;
    }

	@Override
	public boolean isActive() {
		return false;
	}

    /**
     * Attempts to create a JS shutdown handler. Will return null if the window does not support JS, if the js code
     * could not be loaded, or if the handler could not be constructed.
     *
     * @param id applet Id
     * @param applet applet instance
     * @param window may be an object of type JSObject. If not, method will return null.
     *
     * @return null if no JS could be installed
     */
	public static JsShutdownHandler create(String id, ViewONE_AppletImpl applet, Object window) {
        // Anything other than a JSObject, including null, makes create return null without
        // touching the script cache.
        if (window instanceof JSObject) {

            // The script must be evaluated in the window before construction because the
            // constructor immediately calls getShutdownHandler there.
            String jsCode = loadScript(applet, id);

            if (jsCode != null) {
                try {
                    JSObject sw = (JSObject)window;

                    if (jsCode != null)
                        sw.eval(jsCode);

                    // Any Throwable from eval or from the constructor is logged, and the method
                    // falls through to return null.
                    return new JsShutdownHandler(id, sw, applet);
                } catch (Throwable ex) {
                    DebugLog.log(id, "Installation of JS shutdown handler failed: "+ex.getMessage());
                    jiLogManager.handleException(id, ex);
                }
            } else {
                DebugLog.log(id, "Installation of JS shutdown handler failed: Handler not initialized");
            }
        } else {
            DebugLog.log(id, "Installation of JS shutdown handler failed: Applet window is not valid");
        }

        return null;
    }

    /**
     * Constructs a new JS shutdown handler. Obtains the JS handler object, imports the applet object into it
     * and prepares the close command.
     * @param handlerId applet Id
     * @param window JSObject
     * @param applet instance
     */
    public JsShutdownHandler(String handlerId, JSObject window, ViewONE_AppletImpl applet) throws Exception {

        // Save Id and window
        this.handlerId = handlerId;
        this.window = window;

        this.applet = applet;

        // Obtain JS handler object
        Object handler = JsCaller.callJs(window, window, "getShutdownHandler", new String[] { handlerId }, handlerId);

        if (handler == null) {
            DebugLog.log(handlerId, "Shutdown handler not retrieved");
            throw new Exception("Unable to obtain shutdown handler");
        } else {
            DebugLog.log(handlerId, "Obtained JS shutdown handler object: "+handler);
        }

        // Set handler
        this.handlerObject = handler;

        // Failure to import the applet proxy is only logged, so the handler remains usable for the
        // calls that need only handlerObject.
        try {
            // Set up and import applet object into JS handler
            appletStub = new jiAppletProxyStub(applet);
            setApplet(appletStub);

            if (!appletStub.installed()) {
                DebugLog.log(handlerId, "Could not set applet on shutdown object");
            }
        } catch (Throwable e) {
            DebugLog.log(handlerId, "Could not set applet on shutdown object: "+e.getMessage());
        }

        // Look up registered dialog handler (result is not used)
        DialogRegistry.get(handlerId);

        // Status listener for command
        SaveStatusListener statusListener = new SaveStatusListener(this);

        // The property only selects the request code given to Command; both branches build a quiet
        // command with a fresh DialogHandler.
        if (PropertyAccess.getBooleanProperty(ViewerSettings.preventJREUnloadOnShutdown, handlerId)) {
            // use shutdown command to prevent JRE unload
            DebugLog.log(handlerId, "Using shutdown command to prevent JRE unload");

            this.closeCommand = new CloseDialogCommand(156,
                                        new DialogHandler(handlerId, applet!=null?applet.getGraphics():null),
                                        statusListener, true);

        } else {
            DebugLog.log(handlerId, "Using close command");

            this.closeCommand = new CloseDialogCommand(0,
                                        new DialogHandler(handlerId, applet!=null?applet.getGraphics():null),
                                        statusListener, true);
        }

        // The listener is created before the command it reports on, so the command is attached
        // afterwards.
        statusListener.setDocument(closeCommand);
    }

    /**
     * Switches debug mode of the JS handler.
     * @param debugOn
     */
    public void setDebug(boolean debugOn) {
        // Forwarded through callHandler, so the flag arrives in the script as the string "true" or
        // "false".
        callHandler("setDebug", debugOn);
    }

    @Override
	public void setEnabled(boolean enabled) {
        // Enabling maps onto the script's setAppletShuttingDown call, with the same string
        // encoding of the boolean.
        callHandler("setAppletShuttingDown", enabled);
    }

    /**
     * Imports the applet object into the JS handler such that methods may be invoked on it.
     */
    private void setApplet(jiAppletProxyStub applet) {
        // Tries the window function setAppletObject first. Only a non-Boolean result, for example
        // null, switches to the fallback that writes the applet member of handlerList[handlerId]
        // and reads it back. A Boolean false ends the attempt without the fallback.
        if (window != null) {
            boolean success = false;

            try {
                DebugLog.log(handlerId, "Setting applet");

                // Try using set applet function
                Object result = window.call("setAppletObject", handlerId, applet);

                if (result instanceof Boolean) {
                    boolean b = ((Boolean)result).booleanValue();
                    if (b) {
                        success = true;
                        DebugLog.log(handlerId, "Setting applet successful");
                    }
                } else {
                    DebugLog.log(handlerId, "Trying alternative method to set applet object");

                    // Try using global handler object!
                    Object handlerListObj = window.getMember("handlerList");

                    if (handlerListObj instanceof JSObject) {
                        JSObject handlerList = (JSObject)handlerListObj;

                        // Find shutdown handler in list and use member as applet!
                        Object handlerObj = handlerList.getMember(handlerId);
                        if (handlerObj instanceof JSObject) {
                            JSObject handler = (JSObject)handlerObj;

                            handler.setMember("applet", applet);

                            // Test by reading back
                            Object aObj = handler.getMember("applet");

                            if (aObj != null) {
                                success = true;
                                DebugLog.log(handlerId, "Successfully set applet object on shutdown handler");
                            } else {
                                DebugLog.log(handlerId, "Couldn't set applet object on shutdown handler");
                            }
                        } else {
                            DebugLog.log(handlerId, "Couldn't find shutdown handler for id "+handlerId);
                        }
                    } else {
                        DebugLog.log(handlerId, "Couldn't find shutdown handler list inside parent window");
                    }
                }

                // Notify JS about applet
                try {
                    if (success) {
                        // pingApplet is sent only after one of the two strategies reported
                        // success, so the script is never pinged about an applet it does not hold.
                        JsCaller.callJs(window, handlerObject, "pingApplet", null, handlerId);
                    }
                } catch (Throwable t) {
                    jiLogManager.handleException(handlerId, t);
                }

            } catch (Throwable e) {
                DebugLog.log(handlerId, "Unable to set applet");
            }

        } else {
            DebugLog.log(handlerId, "Unable to set debug handler (window null)");
        }
    }

    /**
     * Passes the 'use onUnload' setting to the JS handler.
     *
     * @param useOnUnload
     */
    public void setUseOnUnload(boolean useOnUnload) {
        callHandler("setUseOnUnload", useOnUnload);
    }

    /**
     * Passes the 'use browser alert on shutdown' setting to the JS handler.
     *
     * @param b
     */
    public void setUseBrowserAlertOnShutdown(boolean b) {
        callHandler("setUseBrowserAlertOnShutdown", b);
    }

    /**
     * Delegates to JS to determine if IE was detected.
     * @return
     */
    boolean isIE2() throws Exception {
        // Returns only when the script answers with a Boolean; a null window, a null result or any
        // other type ends in an exception, so callers get no default value.
        if (window != null) {
            DebugLog.log(handlerId, "Calling isIE()");

            Object result = JsCaller.callJs(window, window, "isIE", new String[0], handlerId);

            if (result instanceof Boolean) {
                boolean b = (Boolean)result;

                DebugLog.log(handlerId, "Result: "+b);

                return b;
            } else {
                if (result != null) {
                    DebugLog.log(handlerId, "Result: "+result+" ("+result.getClass()+")");
                } else {
                    DebugLog.log(handlerId, "Result: null");
                }
            }
        } else {
            DebugLog.log(handlerId, "Window is null");
        }

        throw new Exception("Can't determine IE");
    }

    /**
     * Quietly does nothing once onHide or onShow has cleared handlerObject or window; call
     * failures are logged and never propagated.
     */
    private void callHandler(String method, boolean bVal) {
        if (handlerObject != null && window != null) {
            try {

                DebugLog.log(handlerId, "Calling "+method+"("+bVal+") direct");

                JsCaller.callJs(window, handlerObject, method, new String[] { String.valueOf(bVal) }, handlerId);
            } catch (Throwable t) {
                DebugLog.log(handlerId, "Unable to "+method+": "+t.getMessage());
                jiLogManager.handleException(handlerId, t);
            }
        }
    }

    /**
     * Called by applet if desired to set applet information in the shutdownHandler (such as caption, description, page number)
     * @param caption
     * @param description
     * @param pagenum
     */
    public void setAppletInfo(String caption, String description, String pagenum) {
        // Passes caption, description and page number in that order to the script's setApplet
        // function, which is a different call from the private setApplet method.
        if (handlerObject != null && window!=null) {
            try {
                JsCaller.callJs(window, handlerObject, "setApplet", new String[] {caption, description, pagenum}, handlerId);
            } catch (Throwable t) {
                DebugLog.log(handlerId, "Unable to set applet object: "+t.getMessage());
                jiLogManager.handleException(handlerId, t);
            }
        }
    }

    /**
     * Calls the install method of the JS handler.
     * @return true if installation was successful, false otherwise
     */
    public boolean install() {
        // Only a Boolean true from the script's install counts as installed; an exception, a
        // non-Boolean result or missing references all give false.
        boolean bInstalled = false;
        if (handlerObject != null && window != null) {

            Object result = null;
            boolean bFailed = false;

            try {
                // Try to invoke install method on handler object
                result = JsCaller.callJs(window, handlerObject, "install", new String[0], handlerId);
            } catch (Throwable t) {
                bFailed = true;
                DebugLog.log(handlerId, "Unable to install: "+t.getMessage());
                jiLogManager.handleException(handlerId, t);
            }

            if (!bFailed) {
                if (result instanceof Boolean) {

                    Boolean b = (Boolean)result;
                    bInstalled = b;

                } else {
                   DebugLog.log(handlerId, "Got invalid install result: "+result);
                }
            }

        } else {
            DebugLog.log(handlerId, "Couldn't install: handler null");
        }

        // update status
        installed = bInstalled;

        return bInstalled;
    }

    /**
     * Releases references and notifies the listener.
     */
    @Override
	public void onHide() {
        // Releases the proxy stub and the close command, then clears the window references, so
        // later calls through callHandler, install and setAppletInfo become no-ops.
        try {
            if (appletStub != null) {
                 appletStub.releaseResources();
                 appletStub = null;
            }

            if (closeCommand != null) {
                closeCommand.release();
                closeCommand = null;
            }

            handlerObject = null;
            window = null;

        } catch (Throwable t) {
            // The finally block notifies the completion listener even when releasing fails, then
            // clears it so a second onHide does not notify again.
            jiLogManager.handleException(handlerId, t);
        } finally {
            // Notify listener
            if (completionListener!=null)
                completionListener.shutdown2();

            completionListener = null;
        }
    }

    @Override
    public void onExtension(LifecycleListener l) {
        // Stores the listener that onHide notifies once and then drops.
        completionListener = l;
    }

    /**
     * Resurrection of shutdown handlers not supported; references are cleared.
     */
    @Override
	public void onShow() {
        // Only clears references; after this call this instance cannot reach the script again.
        try {
            handlerObject = null;
            window = null;
        } catch (Throwable t) {
            jiLogManager.handleException(handlerId, t);
        }
    }

	/**
	 * Prepends padChar until the pixel width reaches len, then drops one pad again if the
	 * overshoot is larger than the last shortfall. For example, with text 98 wide, target 100 and
	 * a 5-pixel space, the padded text is 103 wide with shortfall 2 and overshoot 3, so one space
	 * is removed and the result is 98 wide. A string already at least len wide is returned
	 * unchanged.
	 */
	private static String padText(char padChar, String s, int len, FontMetrics mi) {
		String ret = s;
		if (s != null) {
			int oldLen = -1;
			int oldWidth = mi.stringWidth(ret);
			while (oldWidth < len) {
				oldLen = len - oldWidth;
				ret = padChar + ret;
				oldWidth = mi.stringWidth(ret);
			}

			if (oldLen > -1) {
				oldWidth = mi.stringWidth(ret);
				int dif1 = Math.abs(len - oldWidth);
				int dif2 = Math.abs(oldLen);
				if (dif1 > dif2) {
					if (ret.length() > 1) {
						ret = ret.substring(1);
					}
				}
			}
		}

		return ret;
	}

	// Right-aligns all lines to the widest one by padding with spaces (used for right-to-left languages)
	private static String wrapText(String s, Graphics g, String lineSeparator) {
		// Without a Graphics there are no font metrics, so the text is returned unpadded.
		if (g == null) return s;

		if (s == null) return s;

		// Widths come from a font built by new Font(null), not from g's current font.
		Font f = new Font(null);

		FontMetrics mi = g.getFontMetrics(f);

		// StringTokenizer treats the separator as a set of delimiter characters, so "\n\n" splits
		// on every single newline and empty lines are dropped.
		StringTokenizer st = new StringTokenizer(s, lineSeparator);

		int maxWidth = 0;
		Vector v = new Vector();
		while (st.hasMoreTokens()) {
			String temp = st.nextToken();

			v.addElement(temp);

			int wt = mi.stringWidth(temp);
			if (wt > maxWidth) {
				maxWidth = wt;
			}
		}

		// If no line has any width, the original text is returned; otherwise every line is
		// right-padded to the widest and followed by the separator, the last one included.
		if (maxWidth > 0) {
            StringBuffer sb = new StringBuffer();
            for (Enumeration e = v.elements();e.hasMoreElements();) {
                String line = (String)e.nextElement();
                String adaptedLine = padText(' ', line, maxWidth, mi);
				sb.append(adaptedLine);
                sb.append(lineSeparator);
			}

            s = sb.toString();
		}

		return s;
	}

    /**
     * Used when the browser alert is off. The first call registers the command's DialogHandler and
     * queues the command. A call that finds a handler already registered aborts it instead, which
     * makes waitForDialogMessage return promptly. A null queue or any Throwable, including a null
     * closeCommand after onHide, yields an empty string.
     */
    private String prepareBeforeUnload(String browserLanguage, ViewONE_AppletImpl.CommandQueue actionQueue, boolean permitsDialogs) {
        String retMessage = "";
        if (actionQueue == null) {
            DebugLog.log(handlerId, "onBeforeUnload() FAILED: null queue");
            return retMessage;
        }

        try {
            // Get dialog handler from registry to prevent more than one dialog handler on closeCommand instance
            DialogRegistry.Entry handlerEntry = DialogRegistry.get(handlerId);

            // Depending on current state, put the dialog handler
            if (handlerEntry == null) {
                if (permitsDialogs) {
                    // Permit dialogs in shutdown context
                    DebugLog.log(handlerId, "Setting applet supports dialogs on shutdown: true");
                    // This flag is set only when the script says dialogs are allowed during
                    // shutdown, while the following flag is set in every case.
                    ViewerUtil.setLoadFlagZero(handlerId, true);
                } else {
                    DebugLog.log(handlerId, "JS shutdown handler won't show dialogs");
                }
                ViewerUtil.setLoadFlagOne(handlerId, true);

                // no dialog handler set on command yet, set one!
                closeCommand.getDialogHandler().setBrowserLanguage(browserLanguage);
                // Registration must precede queuing because the command thread and
                // waitForDialogMessage both find the handler through the registry under handlerId.
                DialogRegistry.put(handlerId, closeCommand.getDialogHandler());

                // queue up the shutdown command to cause dialog to show
                actionQueue.accept(closeCommand);
            } else {
                DebugLog.log(handlerId, "shutdown dialog handler already created, invalid response received from JS");
                if (handlerEntry instanceof DialogHandler) {
                    DialogHandler handler = (DialogHandler)handlerEntry;
                    synchronized (handler) {
                        // Abort
                        handler.abort();
                    }
                }
            }

            return waitForDialogMessage();
        } catch (Throwable e) {
            return retMessage;
        }
    }

    /**
     * Used when the browser alert is on. Each call releases the previous command and builds a new
     * one, so the new DialogHandler starts unfinished with no message. This keeps the earlier
     * handler's finished state from ending the wait immediately.
     */
    private String startBeforeUnload(String browserLanguage, ViewONE_AppletImpl.CommandQueue actionQueue, boolean permitsDialogs) {
        String retMessage = "";
        if (actionQueue == null) {
            DebugLog.log(handlerId, "onBeforeUnload() FAILED: null queue");
            return retMessage;
        }

        try {
            DebugLog.log(handlerId, "shutdown required, send closeCommand on the queue");

            if (permitsDialogs) {
                // Permit dialogs in shutdown context
                DebugLog.log(handlerId, "Setting applet supports dialogs on shutdown: true");
                ViewerUtil.setLoadFlagZero(handlerId, true);
            } else {
                DebugLog.log(handlerId, "JS shutdown handler won't show dialogs");
            }

            // release the old close command and create a new one
            if (closeCommand != null) {
                closeCommand.release();
            }

            // Status listener for command
            SaveStatusListener statusListener = new SaveStatusListener(this);

            if (PropertyAccess.getBooleanProperty(ViewerSettings.preventJREUnloadOnShutdown, handlerId)) {
                // use shutdown command to prevent JRE unload
                DebugLog.log(handlerId, "Using shutdown command to prevent JRE unload");

                this.closeCommand = new CloseDialogCommand(156,
                                            new DialogHandler(handlerId, applet!=null?applet.getGraphics():null),
                                            statusListener, true);

            } else {
                DebugLog.log(handlerId, "Using close command");

                this.closeCommand = new CloseDialogCommand(0,
                                            new DialogHandler(handlerId, applet!=null?applet.getGraphics():null),
                                            statusListener, true);
            }

            // Registration and the flags are set before queuing, because waitForDialogMessage
            // looks the handler up in the registry.
            ViewerUtil.setLoadFlagOne(handlerId, true);
            statusListener.setDocument(closeCommand);

            closeCommand.getDialogHandler().setBrowserLanguage(browserLanguage);
            DialogRegistry.put(handlerId, closeCommand.getDialogHandler());

            // Queue the close command and wait for the dialog message
            actionQueue.accept(closeCommand);

            // In this mode waitForDialogMessage returns either the unsaved-annotation text from
            // Messages or an empty string.
            String retval = waitForDialogMessage();

            // A non-empty result lets the browser block the unload. The flags are reset and the
            // registry entry is cleared so that the next beforeUnload starts from a clean state;
            // the early return in waitForDialogMessage skips its own disposal.
            if (retval != null) {
                if (retval.length() > 0) {
                    DebugLog.log(handlerId, "onBeforeUnload2nd returned a message, which will tell the browser to block the shutdown. Message="+retval);

                    ViewerUtil.setLoadFlagOne(handlerId, false);
                    DialogRegistry.put(handlerId, null);

                    if (permitsDialogs) {
                        ViewerUtil.setLoadFlagZero(handlerId, false);
                    }
                }
            }
            return retval;
        } catch (Throwable e) {
            return retMessage;
        }
    }

    /**
     * The useBrowserAlertOnShutdown property selects between the rebuild-each-time flow and the
     * single-registration flow.
     */
    public String beforeUnload(String browserLanguage, ViewONE_AppletImpl.CommandQueue actionQueue, boolean permitsDialogs) {
        if (PropertyAccess.getBooleanProperty(ViewerSettings.useBrowserAlertOnShutdown, handlerId)) {
            return startBeforeUnload(browserLanguage, actionQueue, permitsDialogs);
        } else {
            return prepareBeforeUnload(browserLanguage, actionQueue, permitsDialogs);
        }
    }

    /**
     * Called by handler or any other instance to answer a dialog message.
     * @param answer
     * @return
     */
    public String answerDialog(boolean answer) {
        // Delivers the user's reply to the waiting awaitAnswer, then waits again, so the script
        // receives the command's next message or an empty string once the close has completed.
        Object handlerEntry = DialogRegistry.get(handlerId);
        if (handlerEntry != null && handlerEntry instanceof DialogHandler) {
            DialogHandler handler = (DialogHandler)handlerEntry;
            synchronized (handler) {
                // Set answer on handler
                handler.setAnswer(answer);
            }
        }

        return waitForDialogMessage();
    }

    /**
     * Waits for the registered dialog handler to provide a message and returns it. If no message is to be
     * returned, disposes the handler in the registry, waits for the close command to complete and returns
     * an empty string.
     */
    private String waitForDialogMessage() {
        // First waits up to 130000 ms, in 10-second slices, for a message or completion; each
        // slice rechecks state, so a missed notify costs at most one slice. If it falls through,
        // it disposes the registry entry and waits up to another 130000 ms for the command to
        // finish, giving about 260 seconds in the worst case.
        DebugLog.log(handlerId, "onBeforeUnload2nd()");
        Object handlerEntry = DialogRegistry.get(handlerId);
        DialogHandler handler = null;

        if (handlerEntry != null && handlerEntry instanceof DialogHandler) {
            handler = (DialogHandler)handlerEntry;
        }

        long lStart;
        long timeout = 130000L;

        // Wait for response on dialog handler if there is one ...
        if (handler != null) {
            synchronized(handler) {
                lStart = System.currentTimeMillis();

                while(!handler.isFinished() && !handler.hasResponse() &&
                        (System.currentTimeMillis()-lStart < timeout)) {
                    DebugLog.log(handlerId, "handler has message: "+handler.hasResponse()+", handler is finished: "+handler.isFinished());

                    try {
                        handler.wait(10000L);
                    } catch (InterruptedException e) {
                        jiLogManager.handleException(handlerId, e);
                    }
                }

                if (handler.hasResponse()) {

                    // Without the browser alert, the message goes straight back to the script. The
                    // handler stays registered and the close is not awaited, so any reply arrives
                    // through answerDialog.
                    if (!PropertyAccess.getBooleanProperty(ViewerSettings.useBrowserAlertOnShutdown, handlerId)) {
                        String msg = handler.getMessage();
                        DebugLog.log(handlerId, "onBeforeUnload2nd(): Got message: "+msg);

                        boolean bCancel = handler.isMessagePending();

                        handler.clearMessage();

                        if (bCancel) {
                            // isMessagePending is true only after showOkCancel, so the caret marks
                            // an OK/Cancel question, whereas a showInfo text is returned without
                            // it.
                            return "^" + msg; // prepended caret to signal cancel
                        } else {
                            return msg;
                        }
                    }

                    // 2-step approach ...
                    String msg = handler.getMessage();
                    handler.clearMessage();

                    handler.setAnswer(false);

                    DebugLog.log(handlerId, "onBeforeUnload2nd(): Got message: " + msg);

                    // The marker is placed by setCommandMessage when it receives a null message;
                    // only then is the localized warning returned, while any other message falls
                    // through to disposal and waiting for close.
                    if (msg.contains("^HAS_UNSAVED_ANNOT^")) {
                        return Messages.getFormatted(1844, handlerId, new String[]{""});
                    }
                } else {
                    DebugLog.log(handlerId, "onBeforeUnload2nd(): No message on dialog");
                }
            }
        }

        // Dispose handler in registry
        DialogRegistry.put(handlerId, null);

        if (handler != null) {
            synchronized (handler) {
                lStart = System.currentTimeMillis();
                while(!handler.isFinished() &&
                        (System.currentTimeMillis() - lStart < timeout)) {
                    DebugLog.log(handlerId, "waiting for close to complete");
                    try {
                        handler.wait(10000L);
                    } catch (InterruptedException e) {
                        jiLogManager.handleException(handlerId, e);
                    }
                }

                DebugLog.log(handlerId, "close completed");
            }

        }

        return "";
    }

    /**
     * Only a CloseDialogCommand carries a DialogHandler, so other commands give false. The result
     * reports only that a handler was found, because showInfo itself ignores calls after abort.
     */
    public boolean setCommandMessage(Command cmd, String msg) {
        boolean success = false;
        if (cmd!=null && cmd instanceof CloseDialogCommand) {
            // Get dialog handler
            DialogHandler handler = ((CloseDialogCommand)cmd).getDialogHandler();

            if (handler != null) {
                // Synchronized on handler
                synchronized(handler) {
                    // Set message
                    if (msg==null) {
                        // A null message becomes the unsaved-annotation marker that
                        // waitForDialogMessage recognises in browser-alert mode.
                        handler.showInfo("", "^HAS_UNSAVED_ANNOT^");
                    } else {
                        handler.showInfo("", msg);
                    }
                    DebugLog.log(handlerId, "setCmdHandlerMessage: Handler message has been set.");
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Lets the script write into this id's debug trace.
     */
    public void logMessage(String msg) {
        // Log message to handlerId trace
        DebugLog.log(handlerId, msg);
    }

    /**
     * Command to close (instance specific). Will hold a dialog handler, and provides a method
     * to access that handler.
     */
    private class CloseDialogCommand extends Command {

        /**
         * The handler whose finished state waitForDialogMessage polls; release sets it to null.
         */
        private DialogHandler dialogHandler;

        public CloseDialogCommand(int request, DialogHandler dialogHandler, StatusListener2 statusListener, boolean isQuiet) {
           super(request, statusListener);

           // isQuiet is stored in the inherited keepOpen field, and every caller here passes true.
           keepOpen = isQuiet;

           // Set dialog handler
           this.dialogHandler = dialogHandler;
       }

        @Override
        public void onFinished() {
            super.onFinished();

            // Notify handler that it is finished!
            DialogHandler dh = dialogHandler;
            if (dh != null) {
                DebugLog.log(handlerId, "notifying dialog handler finished");
                synchronized(dh) {
                    dh.markFinished();
                }
            } else {
                DebugLog.log(handlerId, "no dialog handler to notify");
            }

        }

        @Override
        public void onException(Throwable t) {
            super.onException(t);

            // Notify handler that it is finished!
            DialogHandler dh = dialogHandler;
            if (dh != null) {
                DebugLog.log(handlerId, "notifying dialog handler finished (exception)");
                synchronized(dh) {
                    dh.markFinished();
                }
            }
        }

        @Override
        public void release() {
            super.release();
            dialogHandler = null;
        }

        public DialogHandler getDialogHandler() {
            return dialogHandler;
        }
    }

    /**
     * Dialog handler gets info text and question, and will block until an answer to the question has been set.
     * It also marks the completion of a command execution, to allow the shutdown parent to continue waiting for
     * dialog responses while also waiting for the close to complete.
     */
    private class DialogHandler implements DialogRegistry.Entry {
        // Message
        private String msgText = null;
        // Answer
        private boolean answer = false;
        // Whether an answer was set for the current question
        private boolean answered = false;
        // is message to be taken as cancel
        private boolean bCancel;
        // Synchronization object id
        private String id = null;
        // Whether all handling stopped
        private boolean aborted = false;
        // Whether command finished
        private boolean finished = false;

        /**
         * Set just before queuing and used only by loadLocalizedTexts to choose the OK and Cancel
         * labels.
         */
        private String browserLanguage;
        private String viewerLanguage;
        private String ok;
        private String cancel;
        /**
         * Set to true after the first load, so labels are resolved once per handler even though
         * both show methods call the loader.
         */
        private boolean loadedTexts = false;
        /**
         * Used only to measure widths for right-to-left padding; null leaves texts unpadded.
         */
        private Graphics g;

        public DialogHandler(String id, Graphics g) {
            this.id = id;
            this.g = g;
        }

        public void setBrowserLanguage(String browserLanguage) {
            this.browserLanguage = browserLanguage;
        }

        /**
         * Tries the browser's language file when it differs from the viewer language, then falls
         * back to the viewer's own messages for the same numbers, and finally to the literals "OK"
         * and "Cancel". Any failure in the browser lookup is only logged.
         */
        public synchronized void loadLocalizedTexts() {
            if (loadedTexts) return;

            String id = this.id;
            viewerLanguage = Messages.getViewerLanguage(id);
            DebugLog.log(this.id, "Viewer language determined as: "+viewerLanguage);

            if (browserLanguage!=null) {
                try {
                    if (ViewerUtil.isEmpty(ok) || ViewerUtil.isEmpty(cancel)) {
                        DebugLog.log(this.id, "Browser language determined as: "+browserLanguage);
                        String bl = LanguageManager.findLanguageFile(browserLanguage, id);
                        DebugLog.log(this.id, "Browser language looked up as: "+bl);

                        // When the browser language resolves to the viewer language, the viewer's
                        // messages below already provide the labels.
                        if (!ViewerUtil.isEmpty(bl) && !bl.equals(viewerLanguage)) {
                            MessageResources lt = new MessageResources(id, "lanMessages");
                            String err = lt.loadMessage(bl+"."+"v1",
                                        bl+".txt", ThreadUtil.getTempDirectory(), true, null, null, true, 100);
                            if (err == null) {
                                ok = ViewerUtil.stripSpaces(lt.getString(232));
                                cancel = ViewerUtil.stripSpaces(lt.getString(235));

                            } else {
                                DebugLog.log(this.id, "Could not lookup ok/cancel text: "+err);
                            }
                        }
                    }
                } catch (Throwable t) {
                    jiLogManager.handleException(id, t);
                }
            }

            if (ViewerUtil.isEmpty(ok)) ok = ViewerUtil.stripSpaces(Messages.getText(232, id));
            if (ViewerUtil.isEmpty(cancel)) cancel = ViewerUtil.stripSpaces(Messages.getText(235, id));

            if (ViewerUtil.isEmpty(ok)) ok="OK";
            if (ViewerUtil.isEmpty(cancel)) cancel="Cancel";

            loadedTexts = true;
        }

        @Override
        public synchronized void showOkCancel(String title, String message, String ok_text, String cancel_text) {
                if (aborted) return;
                answered = false;
                msgText = title+"\n\n"+message;

                loadLocalizedTexts();

                if (!ViewerUtil.isEmpty(ok_text) && !ViewerUtil.isEmpty(cancel_text)) {
                    // A text containing "<0>" is passed to Messages.format with the button label
                    // as its argument; otherwise the label is prefixed, as in "OK : save changes".
                    if (ok_text.indexOf("<0>")>-1) {
                        msgText += "\n\n" +Messages.format(ok_text, new Object[]{ok});
                    } else {
                        msgText += "\n\n" + ok + " : " + ok_text;
                    }
                    if (cancel_text.indexOf("<0>")>-1) {
                        msgText += "\n\n" +Messages.format(cancel_text, new Object[]{cancel});
                    } else {
                        msgText += "\n\n" + cancel  + " : " + cancel_text;
                    }

                    // Right-to-left padding applies here only when both button texts were given.
                    if (LocaleUtils.isRightToLeft(viewerLanguage))
                        msgText = wrapText(msgText, g, "\n\n");
                }

                // A pending question makes waitForDialogMessage prefix the text with a caret;
                // notify wakes a thread waiting on this monitor.
                bCancel = true;
                notify();
        }

        @Override
        public synchronized void showInfo(String title, String message) {
            if (aborted) return;
            loadLocalizedTexts();

            msgText = title+"\n\n"+message;

            if (LocaleUtils.isRightToLeft(viewerLanguage))
                msgText = wrapText(msgText, g, "\n\n");

                bCancel = false;
                notify();
        }

        @Override
        public synchronized boolean awaitAnswer() {
            if (!aborted && !answered) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    jiLogManager.handleException(id, ex);
                }
            }
            return aborted?false:answer;
        }

        /**
         * Records the reply and wakes one waiter; the timed waits in waitForDialogMessage recheck
         * state on their own every 10 seconds.
         */
        public synchronized void setAnswer(boolean a) {
            DebugLog.log(id, "JS dialog handler got answer: "+a);
            answer = a;
            answered = true;
            notify();
        }

        /**
         * A response means any stored text, whether a question or information; clearMessage resets
         * it.
         */
        public synchronized boolean hasResponse() {
            return (msgText != null);
        }

        public synchronized String getMessage() {
            return msgText;
        }

        public synchronized boolean isMessagePending() {
            return bCancel;
        }

        /**
         * Clears the pending-question flag together with the text, so a stale caret cannot attach
         * to a later message.
         */
        public synchronized void clearMessage() {
            msgText = null;
            bCancel = false;
        }

        /**
         * Set status to 'finished'
         */
        public synchronized void markFinished() {
            // Uses notifyAll because the command thread and one or more waitForDialogMessage
            // callers may share this monitor.
            DebugLog.log(id, "finished called");
            finished = true;
            notifyAll();
        }

        public synchronized boolean isFinished() {
            return finished;
        }

        /**
         * Marks the handler finished as well, so both wait loops in waitForDialogMessage end at
         * once. Later show calls are then ignored, and awaitAnswer returns false.
         */
        public synchronized void abort() {
            DebugLog.log(id, "aborting JS dialog handler");
            aborted = true;
            finished = true;
            clearMessage();
            notify();
        }
    }
}
