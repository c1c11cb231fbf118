package ji.res;

import valritor.util.VersionUtil;

/**
 * Paths of resources on the viewer's server, relative to the server URL.
 */
public class ServerPaths {

    /** The version resource (see VersionUtil.getVersionResourceName). */
    public static String getVersionPath() {
        return VersionUtil.getVersionResourceName();
    }
}
