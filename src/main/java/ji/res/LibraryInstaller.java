package ji.res;

import java.awt.Component;
import java.io.File;
import java.net.URL;

import ji.v1event.StatusListener2;
import valritor.io.CacheManager;

/**
 * Place of the extension libraries (jars) the viewer downloads from its code base (see
 * app.util.Downloader): the "lib" folder of the viewer cache. A library counts as installed when
 * its jar is there.
 */
public class LibraryInstaller {

    /** The folder the library jars are downloaded to (made when missing). */
    public static String getInstallDir() {
        File dir = new File(CacheManager.getCacheDirectory(), "lib");
        dir.mkdirs();
        return dir.getPath();
    }

    /** Libraries can be downloaded when the viewer has a code base and an owner (its applet). */
    public static boolean canInstall(String id, URL codeBase, Object owner) {
        return codeBase != null && owner != null;
    }

    /**
     * Checks that the library jar is installed, in libPath or in the install folder; null when it
     * is, else the reason.
     */
    public static String install(String libPath, String libName, URL codeBase, boolean force, String id) {
        if (libPath != null && new File(libPath, libName).isFile()) {
            return null;
        }
        if (new File(getInstallDir(), libName).isFile()) {
            return null;
        }
        return "Library " + libName + " is not installed";
    }

    /**
     * Installs the office library of a viewer: nothing to do when it loads already, which
     * LibraryLoader.fetch reports; the folder is made ready for the download.
     */
    public static void install(boolean force, Component parent, String id, StatusListener2 listener) {
        getInstallDir();
    }
}
