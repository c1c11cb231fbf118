package viewer.applet;

import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.net.URL;

import app.document.PageList;
import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.Dialogs;
import app.io.BuildInfo;
import app.io.BuildInfoStore;
import ji.res.StringResources;
import ji.res.MessageResources;
import ji.res.Messages;
import ji.res.ProductNames;
import ji.res.ImageOps;
import app.util.PropertyAccess;
import app.util.LocalInstall;
import app.util.ViewerUtil;
import app.util.ThreadUtil;
import app.util.WritablePropertyMap;
import app.util.UrlReader;
import ji.v1base.jiAppletContainer;
import ji.v1event.ViewerListener;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.Callback;
import valritor.util.FileInfo;
import valritor.util.MessageDecoder;
import valritor.util.ProductInfo;
import valritor.util.ProductNameFormat;

public class ViewONE_AppletImpl extends jiAppletContainer implements ViewerListener, Callback, jiTraceParameterProvider,
        AppletProvider, jiJavaScriptAPI {
    private static BuildInfoStore localCache;
    protected Document2 document;
    private String language;
    private String codeName;
    private String[] paramNames;
    private String[] alternateUrls;
    private String[] paramValues;
    private String startPage;
    private String fontFaceDefault;
    private String emphasisThreshold;
    private String fontBoldFlag;
    private String path;
    private String errorText;
    private String proportionalFont;
    private String layoutMode;
    private String searchLevel;
    private String docnPart2;
    private String searchTime;
    private String bootScript;
    private String bootState;
    private String nameFormat;
    private PropertyAccess featureSet;
    private String[] configNames;
    private Dimension appletSize;
    private boolean destroying;
    private boolean stopping;
    private static boolean browserRestartRequired;
    private boolean localInstalled;
    protected String logName;
    private byte[] cacheSeed;

    private class StringHolder {
        String value;
    }

    /**
     * Returns the page's cached parameters when present; otherwise reads and parses the file once
     * and caches the result, failure included.
     */
    private WritablePropertyMap loadDocumentParams(PageList pages, int pageNo, boolean extMode) throws Exception {
        // Load the page's parameters unless they are already cached
        WritablePropertyMap params = pages.getParameters(pageNo);
        if (params == null) {
            String filename = pages.getFileName(pageNo);
            FileInfo location = new FileInfo();
            if (jiLogManager.isTrace(24))
                jiLogManager.logText(logName, "Reading document parameters from: " + filename);
            byte[] data = ImageOps.readResource(9, filename, getDocumentBaseText(), 3, null, null, logName, location);

            if (data == null) {
                String temp = ViewerUtil.getLastError();
                // Without a recorded last error, the dialog detail is the filename with a leading
                // slash.
                if (temp == null)
                    temp = "/" + filename;
                Dialogs.showDialog(
                        ProductNames.resolveProductName(logName),
                        filename + "\n ----- " + Messages.getMessage(260, logName) + " -----\n" + temp,
                        this, 30, null, null, logName);
                params = new WritablePropertyMap();
                params.put("filename", ThreadUtil.describeException(new FileNotFoundException(filename), filename, null, logName));
                pages.setParameters(pageNo, params);
            } else {
                params = ViewerUtil.parseParameters(data, logName, ViewerSettings.getSetting(logName, ViewerSettings.ProcessDocnBOM));
                pages.setParameters(pageNo, params);
            }
        }
        return params;
    }

    private String[] splitParams(String cfgNamesVal) {
        return ViewerUtil.splitNames(cfgNamesVal, this);
    }

    /**
     * Exceptions from startApplet are swallowed here; the finally trace is logged either way.
     */
    private void start2() {
        try {
            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose) jiLogManager.logText(logName, "jiStartAA1");
            this.startApplet();
            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose) jiLogManager.logText(logName, "jiStartAA2");


            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose) jiLogManager.logText(logName, "jiStartAA3");


        } catch (Exception e) {
            return;
        } finally {
            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose) jiLogManager.logText(logName, "jiStartAA4");
        }
    }

    /**
     * If the check throws, the previous value of localInstalled is returned, false until a check
     * succeeds.
     */
    private final boolean hasLocalInstall() {
        try {
            localInstalled = LocalInstall.isInstalled(getCodeBase(), this, logName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localInstalled;
    }

    private final void removeLocalInstall() {
        try {
            jiLogManager.logText(logName, "Removing local installation...");
            LocalInstall.remove(getCodeBase(), this, logName);
            jiLogManager.logText(logName, "Removed...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startApplet() {
        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
            jiLogManager.logText(logName, "jiStart");

        // Cleared on every start so a stop or destroy from an earlier cycle does not block this
        // one; checked again after the dialogs.
        destroying = false;
        stopping = false;
        try {

            // Static flag, so it survives into new applet instances in the same JVM. The text is
            // literal English because the translation files were removed along with the local
            // install.
            if (browserRestartRequired) {
                jiLogManager.logText(logName, "*** User did not restart all browser instances as requested before trying to use viewONE!");
                jiLogManager.logText(logName, "*** Re-promtping user (in English - because local langiage files have been removed)");
                Dialogs.showMessage("Please restart your browser!", null, logName);
                try {
                    // A sandboxed runtime may refuse exit with a SecurityException; it is logged
                    // and start still returns without initializing.
                    System.exit(0);
                } catch (Exception e) {
                    jiLogManager.handleException(logName, e);

                }
                return;
            }

            // Language is set before the cache is opened and before any translated message is
            // fetched.
            Messages.setLanguage(language, logName);

            BuildInfo info = openDocumentCache(logName);

            if (info.isTestBuild())
                Dialogs.showMessage("WARNING: This is a test build", null, logName);

            if (hasLocalInstall()) {
                if (PropertyAccess.getBooleanProperty(ViewerSettings.CanRemoveCachedVersion, logName)) {
                    if (jiLogManager.isTrace(11)) {
                        jiLogManager.logText(logName, "Local removal required....");
                    }
                    processUpdates();
                    // Must load before removeLocalInstall below, because it may read the
                    // translation from the local install; the second dialog reuses these keys
                    // after the files are gone.
                    StringResources httpKeys = loadMessages();
                    Dialogs.showMessage(Messages.getMessageFrom(684, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(685, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(686, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(687, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(688, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(689, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(690, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(691, logName, httpKeys),
                            null, logName);
                    removeLocalInstall();
                    jiLogManager.logText(logName, "Requesting user restarts browser.");
                    Dialogs.showMessage(Messages.getMessageFrom(692, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(693, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(694, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(695, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(696, logName, httpKeys) + "\n" +
                            Messages.getMessageFrom(697, logName, httpKeys),
                            null, logName);
                    // Set before exiting so that, if exit is refused, any later start in this JVM
                    // hits the early re-prompt instead of running on a removed install.
                    browserRestartRequired = true;
                    jiLogManager.logText(logName, "User clicked OK. Ending applet to permit restart.");
                    LocalInstall.release(getCodeBase(), logName);
                    try {
                        System.exit(0);
                    } catch (Exception e) {
                        jiLogManager.handleException(logName, e);

                    }
                    return;
                } else {
                    jiLogManager.logText(logName, "Unable to remove cached version due to ACMCanRemoveCachedVersion=FALSE");
                    jiLogManager.logText(logName, "Continuing...");
                }
            }
            // A stop or destroy that arrives while the dialogs above are open skips layout.
            if (!destroying && !stopping) {

                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                    jiLogManager.logText(logName, "jiStartA");

                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                    jiLogManager.logText(logName, "jiStartB");
                // Only a null appletSize gets the full image initialization; otherwise only the
                // bounds are reapplied.
                if (appletSize == null) {

                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                        jiLogManager.logText(logName, "jiStartC");

                    initializeImage(false, info, featureSet);
                } else {

                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                        jiLogManager.logText(logName, "jiStartD");
                    applyBounds();
                }
            }

            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                jiLogManager.logText(logName, "jiStartF");
        } finally {
            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                jiLogManager.logText(logName, "jiStartD");
        }

        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
            jiLogManager.logText(logName, "jiStartE2");
    }

    /**
     * Reads "<code>.v1" from the local install (code "xyz" gives "xyz.v1"). Only an exception
     * falls back to the server; a null local read just logs and returns an empty map.
     */
    private StringResources loadMessages() {
        String iso3 = Messages.getLanguageCode(logName);

        MessageResources httpKeys = new MessageResources(logName, "lanMessages");

        String url = iso3 + "." + "v1";
        try {
            byte[] data = LocalInstall.readFile(getCodeBase(), url, this, logName);
            if (data != null) {
                httpKeys.load(null, data, null, false);
            } else {
                jiLogManager.logText(logName, "Local translation " + iso3 + " not loaded, using server messages.");
            }
        } catch (Exception ex) {
            // Fall back to the translation on the server
            try {
                byte[] data = UrlReader.readUrlBytes(new URL(getCodeBase(), url), null, logName, false);
                if (data != null) {
                    new FileInfo();
                    // Server data passes through the decoder first; local data is loaded as read.
                    httpKeys.load(null, MessageDecoder.decode(data, url, null, logName), null, false);
                } else {
                    jiLogManager.logText(logName, "Server based, local translation " + iso3 + " not loaded, using server messages.");
                }
            } catch (Exception e) {
                // If the server read also fails, the first (local) exception is printed and the
                // empty map is returned.
                ex.printStackTrace();
            }
        }
        return httpKeys;
    }

    /**
     * A null document is allowed; stop failures are logged and not rethrown.
     */
    private final void stopDocument() {
        try {
            if (document != null)
                document.stop();
        } catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }
    }

    private final void processUpdates() {
        applyDocumentEvent(ViewerSettings.ProductOverride);
        applyDocumentEvent(ViewerSettings.ProductFamily);
        applyDocumentEvent(ViewerSettings.ProductFormFactor);

        // The override name is built from family and form factor, and only when ProductOverride is
        // set; all three settings are applied first.
        if (featureSet.isSet(ViewerSettings.ProductOverride)) {
            ProductInfo.setOverrideProductName(ProductNameFormat.format(featureSet.getValue(ViewerSettings.ProductFamily),
                    featureSet.getValue(ViewerSettings.ProductFormFactor)));
        }
    }

    /**
     * The store is created and loaded once per class, shared by every instance; later calls reuse
     * it as loaded with the first caller's cacheSeed.
     */
    private synchronized BuildInfo openDocumentCache(String appName) {
        if (localCache == null) {
            localCache = new BuildInfoStore(ViewerUtil.getStoreLocation(appName), null, true);
            localCache.load(appName, null, cacheSeed, true);
        }
        if (localCache != null)
            return localCache.getBuildInfo(appName);
        return null;
    }
}
