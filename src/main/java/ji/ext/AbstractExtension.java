/*
 * Defines a Canvas-based base for extensions; subclasses supply the availability, install, path
 * and state hooks, while runLoad drives one load-and-run pass. runLoad fetches the library into
 * the cache when it is missing and records its location through storeResult. It then writes the
 * fetched bytes to the path from resolvePath, optionally verifies them, and calls execute.
 * setLoaded reports the outcome, and setActive(true) ends every pass.
 */
package ji.ext;

import java.awt.Canvas;

import app.document.Document2;
import app.io.DataSink;
import app.io.StreamFactory;
import ji.res.ImageOps;
import ji.sec.SecurityCheck;
import app.util.LayoutUtil;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;
import valritor.util.FileInfo;
import valritor.util.PathUtils;

/**
 * A generic extension.
 */
public abstract class AbstractExtension extends Canvas {

    public abstract boolean isAvailable();

    public abstract void execute(Document2 doc, String logName, Object[] ROIParams) throws Exception;

    public abstract boolean isOffline();

    public abstract boolean isInstalled();

    public abstract String resolvePath(String logName);

    public abstract void storeResult(String filename, String idx);

    public abstract void setLoaded(boolean state);

    public abstract void setStream(CacheManager bdMgr);

    public abstract CacheManager getResource();

    public abstract void setActive(boolean state);

    /**
     * Installs the extension library when needed, then runs the extension.
     */
    public void runLoad(String libraryUrl, String logName, int mimeType, Document2 doc,
                        StatusListener2 listener, String idx, boolean secFlag, Object[] args) {
        String opMsg = "";
        boolean rejected = false;

        // Loading is skipped when the extension is offline or layout is disabled for idx;
        // execution below is still attempted in that case.
        if (!isOffline() && LayoutUtil.isEnabled(idx)) {
            try {
                byte[] buf = null;
                // The loading flag set here is cleared in the finally block, whether the fetch,
                // write or verification succeeds or throws.
                ThreadUtil.setLoading(true, mimeType, listener, doc);

                // Fetch the library if it is not cached yet
                if (ImageOps.findCached(libraryUrl, ViewerUtil.buildCacheKey(libraryUrl, PathUtils.getFileName(libraryUrl), "v1"), idx) == null) {
                    buf = ImageOps.fetchBytes(2, libraryUrl, ViewerUtil.buildCacheKey(libraryUrl, PathUtils.getFileName(libraryUrl), "v1"), listener, null, idx, true, new FileInfo(), true);
                }

                // The resource read further down comes from the manager set here or, when already
                // installed, from one set earlier.
                if (!isInstalled()) {
                    setStream(CacheManager.forDocument(idx));
                }

                // The cache is looked up again after the fetch. A null result records the resource
                // path instead and leads to the bytes being written to resolvePath.
                String resolvedPath = ImageOps.findCached(libraryUrl, ViewerUtil.buildCacheKey(libraryUrl, PathUtils.getFileName(libraryUrl), "v1"), idx);

                // Record where the library is stored
                if (resolvedPath == null)
                    storeResult(getResource().getPath(), idx);
                else
                    storeResult(resolvedPath, idx);

                // Write the fetched bytes when nothing was cached
                if (resolvedPath == null) {
                    // A write failure is rethrown, so verification and loading are skipped.
                    try {
                        DataSink bd = StreamFactory.getInstance().open(resolvePath(idx), true, false, 0, idx);
                        try {
                            bd.writeBytes(buf);
                        } finally {
                            bd.close();
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                }

                // When secFlag is false, a failed verification sets rejected and clears the loaded
                // state, which stops execute from running below. When secFlag is true,
                // verification is skipped.
                if (!secFlag) {
                    try {
                        SecurityCheck.verify(resolvePath(idx), idx, getResource().getPath(), null);
                    } catch (Throwable e) {
                        rejected = true;
                        setLoaded(false);
                        throw e;
                    }
                }

                // Reached only when the fetch, write and verification steps all completed without
                // throwing.
                setLoaded(true);
            } catch (Throwable e) {
                // Any failure in the load steps is logged against idx and not propagated.
                jiLogManager.handleException(idx, e);
            } finally {
                ThreadUtil.setLoading(false, 0, listener, doc);
            }
        }

        try {
            // execute runs only if verification did not reject the library and isAvailable holds,
            // even after other load failures were logged.
            if (!rejected && isAvailable()) {
                execute(doc, idx, args);
            }
        } catch (Throwable e) {
            // A failure during execution clears the loaded state and is printed, not rethrown.
            setLoaded(false);
            e.printStackTrace();
        }

        // Reached on every path, including when loading or execution failed.
        setActive(true);
    }

}
