package ji.res;

import valritor.util.VersionInfo;
import valritor.util.VersionUtil;

/**
 * Version facts of the viewer's resources: the version data a page hands over is kept as
 * VersionInfo.sharedData, and describe gives the viewer's version text (for thread names and the
 * X-Client-Version request header).
 */
public class ResourceAccess {

    /** Keeps the page's version data for the whole JVM. */
    public static void setCachedVersion(byte[] data) {
        VersionInfo.sharedData = data;
    }

    /**
     * The viewer's full version with its build tag (VersionUtil.getFullVersion of jiv2); the
     * same in server mode.
     */
    public static String describe(String logName, boolean serverMode) {
        return VersionUtil.getFullVersion(jiv2.class);
    }
}
