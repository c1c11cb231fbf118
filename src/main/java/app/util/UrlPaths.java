package app.util;

import java.io.File;
import java.net.URL;
import java.util.Locale;

import valritor.util.PathUtil;
import valritor.util.StringUtil;
import valritor.util.TextUtil;

/**
 Provides useful URL- and path-related utilities.
 */
public final class UrlPaths extends PathUtil {

    /**
     * Returns the decoded path. Unless doInetConversion is set, its file
     * extension is stripped; a path without an extension is returned
     * unchanged.
     */
    public static final String toPath(String urlOrFile, boolean doInetConversion) {
        urlOrFile = urlToPath(urlOrFile);
        return (doInetConversion ? urlOrFile : stripExtension(urlOrFile));
    }

    /**
     Converts a file URL to a local or network path; other values are
     only decoded.

     @param		urlOrFile url or filepath
     */
    public static final String urlToPath(String urlOrFile) {
        String path = decodeUrl(urlOrFile);
        path = StringUtil.replaceIgnoreCase(path, "|/", ":/");
        path = StringUtil.replaceIgnoreCase(path, "|\\", ":\\");
        // Locale.ENGLISH keeps the scheme test independent of the default locale.
        if (path.toLowerCase(Locale.ENGLISH).startsWith("file:")) {
            try {
                URL url = new URL(path);
                String filepath = url.getPath();
                String host = url.getHost();
                if (TextUtil.isEmpty(host)) {
                    path = filepath.substring(1);
                } else {
                    path = "//" + host + filepath;
                }
            }
            catch (Exception ex) {
                // Text that does not parse as a URL loses its first six characters, which are
                // "file:/" in the usual form.
                path = path.substring(6);
            }
        }

        return path;
    }

    /**
     * Scans back only within the last segment, stopping at File.separatorChar. A dot found there
     * is cut off along with what follows it, but only when at least one character follows: "b.txt"
     * becomes "b", while "b." and "b" stay unchanged.
     */
    private static String stripExtension(String file) {
        String s = file;
        String ext = null;
        int i = file.length() - 1;
        while ((i >= 0) && (file.charAt(i) != File.separatorChar)) {
            if (file.charAt(i) == '.') {
                // only strip when something follows the dot
                if (ext != null) {
                    s = file.substring(0, i);
                }
                break;
            }
            else if (ext != null) {
                ext = file.charAt(i) + ext;
            }
            else {
                ext = new Character(file.charAt(i)).toString();
            }
            i--;
        }

        return s;
    }

    /**
     Extracts the final path or URL segment.
     */
    public static final String lastSegment(String urlOrFile) {
        if (urlOrFile == null) {
            return null;
        }
        else {
            String url = decodeUrl(urlOrFile);

            String s = null;
            String last = "";
            String fileSep = getSeparator();
            // Stops at '/', '\\', '?' or the separator from getSeparator(). So "h/a/b.pdf" gives
            // "b.pdf", a trailing slash gives "", and "a/b?x=1" gives "x=1".
            for (int i = url.length() - 1; (i >= 0); i--) {
                if ((url.charAt(i) != '/') && (url.charAt(i) != '\\')
                        && (url.charAt(i) != '?') && (url.charAt(i) != fileSep.charAt(0))) {
                    last = url.charAt(i) + last;
                }
                else {
                    break;
                }
            }
            return last;
        }
    }


    /**
     * The folder that holds the path, or null when it has none. id names the caller in the log.
     */
    public static final String getParent(String path, String id) {
        return (path == null) ? null : new File(path).getParent();
    }
}
