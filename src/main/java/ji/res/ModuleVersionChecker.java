/*
 * Compares the version that a subclass reports for a module with the expected local version, and
 * turns any mismatch or failure into a message. Subclasses supply the group, artifact and module
 * names, the version array and whether to log. checkVersion is final, so this flow stays fixed. It
 * returns null when checking is switched off or not allowed, or when the versions match. Otherwise
 * it returns a text message, logging each step when verbose.
 */
package ji.res;

import app.document.ViewerSettings;
import app.util.PropertyAccess;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

public abstract class ModuleVersionChecker {
    protected String productName;

    public abstract String getGroupName();

    public abstract String getArtifactName();

    public abstract String getModuleName();

    /**
     * The array is formatted for display and passed to VersionCheckHelper.isUpToDate for the
     * comparison.
     */
    public abstract int[] getVersion();

    public abstract boolean isVerbose();

    public ModuleVersionChecker(String productName) {
        this.productName = productName;
    }

    /**
     * The local label is built before the try so both catch blocks can put it in their messages.
     */
    public final String checkVersion(Object guiMgr, boolean isMaven, boolean isVersionIssueReported) {
        String moduleName = getModuleName();
        boolean showMessage = isVerbose();
        String localVersion = VersionCheckHelper.formatVersionLabel(productName, moduleName, showMessage, isMaven);
        String errString;
        int[] remoteVersion;
        try {
            // Both the product setting and the group/artifact rule must pass; otherwise no version
            // is fetched and null is returned.
            if (!PropertyAccess.getBooleanProperty(ViewerSettings.checkComponentVersion, productName)
                    || !VersionCheckHelper.isVersionAllowed(getGroupName(), getArtifactName(), isMaven, productName)) {
                if (showMessage) {
                    jiLogManager.logText(productName, moduleName + ": Module Version Number Not checked");
                }

                return null;
            }

            remoteVersion = getVersion();
            String serverVersion = VersionCheckHelper.formatVersion(remoteVersion);
            if (showMessage) {
                jiLogManager.logText(productName, moduleName + ": Module Version " + serverVersion);
            }

            // Compare local and remote
            if (VersionCheckHelper.isUpToDate(moduleName, remoteVersion, productName)) {
                return null;
            }

            // Message 1291 is a template whose <VERSIONSERVER> and <VERSIONLOCAL> placeholders are
            // replaced one after the other.
            String message = ViewerUtil.replaceValue(Messages.getMessage(1291, productName), "<VERSIONSERVER>", serverVersion);
            errString = moduleName + ": " + ViewerUtil.replaceValue(message, "<VERSIONLOCAL>", localVersion);
            if (showMessage) {
                jiLogManager.logText(productName, moduleName + ": Version " + serverVersion + " of the module has been found on the server. " +
                        "Should be using version " + localVersion);
            }
        } catch (UnsatisfiedLinkError e) {
            // A link error while getting the version is read as a sign of an old module, so
            // message 1292 is used instead of the generic failure text.
            jiLogManager.handleException(productName, e);
            errString = moduleName + ": " + ViewerUtil.replaceValue(Messages.getMessage(1292, productName), "<VERSIONLOCAL>", localVersion);
            if (showMessage) {
                jiLogManager.logText(productName, moduleName + ": An old version of the module has been found on the server. " +
                        "Should be using version " + localVersion);
            }
        } catch (Throwable e) {
            // Any other failure uses the exception's message, or its class name when the message
            // is null, e.g. "Mod: Problem occurred checking version:
            // java.lang.NullPointerException".
            jiLogManager.handleException(productName, e);
            errString = moduleName + ": Problem occurred checking version: ";
            if (e.getMessage() != null) {
                errString = errString + e.getMessage();
            } else {
                errString = errString + e.getClass().getName();
            }

            if (showMessage) {
                jiLogManager.logText(productName, errString);
            }

            return errString;
        }

        return errString;
    }
}
