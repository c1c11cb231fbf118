package ji.res;

import valritor.util.VersionUtil;

/**
 * Texts by id for a viewer (see Messages), and the version lines of the About box.
 */
public class ResourceStrings {

    public static String get(int id, String parentId) {
        return Messages.getMessage(id, parentId);
    }

    /** Message 45 ("Version ") followed by the short version, e.g. "4.0". */
    public static String getTitleText(String parentId, boolean serverMode) {
        return Messages.getMessage(45, parentId) + VersionUtil.getShortVersion(jiv2.class);
    }

    /** Message 45 followed by the full version with its build tag. */
    public static String getBodyText(String parentId, boolean serverMode) {
        return Messages.getMessage(45, parentId) + VersionUtil.getFullVersion(jiv2.class);
    }
}
