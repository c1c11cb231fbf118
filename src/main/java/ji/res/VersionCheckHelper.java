package ji.res;

import valritor.logging.jiLogManager;
import valritor.util.VersionUtil;

/**
 * Version arithmetic for ModuleVersionChecker: a module found on the server must have the
 * viewer's own version (the fields of jiv2).
 */
public class VersionCheckHelper {

    /** The viewer's version, which every module must match. */
    private static int[] getLocalVersion() {
        try {
            return VersionUtil.getVersionArray(jiv2.class);
        } catch (VersionUtil.VersionException e) {
            return VersionUtil.zeroVersion();
        }
    }

    /** The parts joined with dots, e.g. "4.0.5". */
    public static String formatVersion(int[] version) {
        return VersionUtil.joinVersion(version);
    }

    /** The version the module is expected to have, logged when showMessage is set. */
    public static String formatVersionLabel(String productName, String moduleName, boolean showMessage, boolean isMaven) {
        String label = formatVersion(getLocalVersion());
        if (showMessage) {
            jiLogManager.logText(productName, moduleName + ": Expected version " + label + (isMaven ? " (maven)" : ""));
        }
        return label;
    }

    /** A module can be checked only when it names its group and artifact. */
    public static boolean isVersionAllowed(String groupName, String artifactName, boolean isMaven, String productName) {
        return groupName != null && groupName.length() > 0 && artifactName != null && artifactName.length() > 0;
    }

    /** True when the remote version equals the viewer's version in every part it has. */
    public static boolean isUpToDate(String moduleName, int[] remoteVersion, String productName) {
        if (remoteVersion == null) {
            return false;
        }
        int[] local = getLocalVersion();
        int n = Math.max(local.length, remoteVersion.length);
        int[] a = VersionUtil.resizeVersion(local, n);
        int[] b = VersionUtil.resizeVersion(remoteVersion, n);
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
