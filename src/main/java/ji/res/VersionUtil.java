package ji.res;

/**
 * The version helpers of valritor.util.VersionUtil, plus the check of a server's version against
 * the lowest version the viewer works with.
 */
public class VersionUtil extends valritor.util.VersionUtil {

    /**
     * True when serverVersion (the X-Server-Version header, parts separated by dots or other
     * non-digits, such as "4.0.5" or "04.00.05.00.12.7") is at least requiredVersion; false when
     * the server sent none. The log name and the flag are not used.
     */
    public static boolean isSupported(String logName, int[] requiredVersion, String serverVersion, boolean flag) {
        if (serverVersion == null) {
            return false;
        }
        String[] parts = serverVersion.trim().split("[^0-9]+");
        int[] version = new int[parts.length];
        int count = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                try {
                    version[count++] = Integer.parseInt(parts[i]);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        if (count == 0) {
            return false;
        }
        for (int i = 0; i < requiredVersion.length; i++) {
            int part = i < count ? version[i] : 0;
            if (part != requiredVersion[i]) {
                return part > requiredVersion[i];
            }
        }
        return true;
    }
}
