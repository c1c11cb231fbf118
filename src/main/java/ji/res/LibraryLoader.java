package ji.res;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

import app.util.LibraryInstaller;

/**
 * Loads an extension library, named by its version class (e.g. "daeja5.office.jiv2"): from the
 * class path when it is there (bundled engines), else from its jar in the install folder. A
 * viewer whose last load failed needs the library installed, if it can ask its user.
 */
public class LibraryLoader {

    private static final Set<String> failed = new HashSet<String>();

    /** True when the viewer's last fetch failed and it may install (interactive, not a server). */
    public static boolean needsInstall(String id, boolean serverMode, boolean interactive) {
        synchronized (failed) {
            return !serverMode && interactive && failed.contains(id);
        }
    }

    /**
     * Loads the library's version class; null when it loads, else the reason. location is the
     * library's jar, or the folder it is in.
     */
    public static String fetch(String libraryId, String location, boolean serverMode, boolean flag, String id) {
        String error = load(libraryId, location);
        synchronized (failed) {
            if (error == null) {
                failed.remove(id);
            } else {
                failed.add(id);
            }
        }
        return error;
    }

    private static String load(String libraryId, String location) {
        try {
            Class.forName(libraryId);
            return null;
        } catch (ClassNotFoundException e) {
            // not on the class path: try the installed jar
        } catch (LinkageError e) {
            return "Library " + libraryId + " could not be loaded: " + e;
        }
        if (location != null) {
            File jar = new File(location);
            if (!jar.isFile()) {
                jar = new File(LibraryInstaller.getInstallDir(), location);
            }
            if (jar.isFile()) {
                URLClassLoader loader = null;
                try {
                    loader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
                            LibraryLoader.class.getClassLoader());
                    Class.forName(libraryId, true, loader);
                    return null;
                } catch (Exception | LinkageError e) {
                    if (loader != null) {
                        try {
                            loader.close();
                        } catch (IOException ignored) {
                            // the load failure is what gets reported
                        }
                    }
                    return "Library " + libraryId + " could not be loaded from " + jar + ": " + e;
                }
            }
        }
        return "Library " + libraryId + " is not available";
    }
}
