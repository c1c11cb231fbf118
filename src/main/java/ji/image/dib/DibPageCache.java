/*
 * Holds rendered page buffers in an array that stays null until allocatePages is called, so every
 * other method treats an unallocated cache as empty. putPage stores a buffer and may then evict
 * the single oldest other page when the page count limit or byte limit is exceeded. Both limits
 * are read from viewer settings under this cache's name. releasePage closes a buffer, while
 * clearAll and releasePreviousPage reset and drop buffers. Indexes are zero based in releasePage
 * and getPage, and one based in releasePreviousPage and isPageLoaded.
 */
package ji.image.dib;

import app.document.ViewerSettings;
import app.image.ImageBuffer;
import app.image.ImageViewer;
import app.util.PropertyAccess;

import valritor.logging.jiLogManager;

public class DibPageCache {

    /**
     * Also passed to jiLogManager.handleException as the source of logged failures.
     */
    private final String name;          // to access property
    /**
     * A null slot means that page is not cached.
     */
    private ImageBuffer[] pages;


    public DibPageCache(final String name) {
        this.name = name;
    }

    /** Allows explicit invalidation of a page
     *
     * @param page      Zero based page index
     */
    public void releasePage(final int page) throws Exception {

        // An unallocated cache or an index at or past the end is ignored rather than reported.
        if (pages == null || pages.length <= page) {
            return;
        }

        final ImageBuffer buf = pages[page];

        if (buf != null) {
            buf.close();
        }

        pages[page] = null;
    }

    /**
     * Returns null both for an empty slot and for an index past the end, so callers cannot tell
     * the two apart.
     */
    public ImageBuffer getPage(final int page) {

        if (pages == null) {
            return null;
        }

        if (pages.length > page) {
            return pages[page];
        }

        return null;
    }

    /** puts a page into the cache
     *
     * @param buf       Rendered DIB
     * @param pageNo          one based page index
     *
     * @return boolean ok
     */
    public final boolean putPage(final ImageBuffer buf, final int pageNo) {
        boolean ret = false;

        try {
            // Nothing is stored and false is returned for a page number of zero or less, a null
            // buffer or an unallocated cache.
            if ((pageNo <= 0) || (buf == null) || (pages == null)) {
                return ret;
            }

            // A slot already holding a complete, reversed buffer is only replaced by a buffer that
            // is not itself complete and reversed. Otherwise the old one is kept and the call
            // still returns true. The replaced buffer is reset unless it is the very object being
            // stored.
            if ((pages[ImageViewer.clampIndex(pageNo)] != null) &&
                pages[ImageViewer.clampIndex(pageNo)].isComplete() &&
                pages[ImageViewer.clampIndex(pageNo)].isReversed()) {

                final int page = ImageViewer.clampIndex(pageNo);

                if (!(buf.isComplete() && buf.isReversed())) {

                    if (pages[page] != buf) {
                        pages[page].reset();
                    }

                    pages[page] = buf;
                }
            }
            else {
                int deleteIndex = -1;
                // The new buffer is stored before the scan, and its own index is skipped below, so
                // it can never be the page evicted.
                buf.setModified(true);
                pages[ImageViewer.clampIndex(pageNo)] = buf;

                // Starts at the configured page limit and drops by one per other occupied slot.
                // With a limit of 2 and three other pages cached it ends at -1, which triggers
                // eviction.
                int pageCount =
                    PropertyAccess.getIntProperty(ViewerSettings.maxDBCache,
                                                  name);
                // Only pages stamped strictly before now become eviction candidates. If none are,
                // deleteIndex stays -1 and nothing is evicted even when a limit is exceeded.
                long oldestTime = System.currentTimeMillis();
                final int idx = ImageViewer.clampIndex(pageNo);
                // Sums the byte sizes of the other cached pages only; the new buffer's size is not
                // counted.
                long totalSize = 0;

                for (int i = 0; i < pages.length; i++) {

                    if (i != idx) {
                        if (pages[i] != null) {

                            if (pages[i].getTimestamp() < oldestTime) {
                                oldestTime = pages[i].getTimestamp();
                                deleteIndex = i;
                            }
                        }

                        if (pages[i] != null) {
                            pageCount--;
                            totalSize += pages[i].getByteSize();
                        }
                    }
                }

                // evict the oldest other page when the page count or memory limit is exceeded
                if ((pageCount < 0) ||
                    (totalSize >
                     PropertyAccess.getIntProperty(ViewerSettings.maxDBCacheMem,
                                                   name))) {

                    // At most one page is evicted per call, so a cache far over its limits shrinks
                    // by one page per putPage.
                    if (deleteIndex >= 0) {
                        if (pages[deleteIndex] != null) {
                            pages[deleteIndex].reset();
                            pages[deleteIndex] = null;
                        }
                    }
                }
            }

            ret = true;
        }
        catch (Exception e) {
            // The stack trace is printed only when trace logging is on, and the method then
            // returns false.
            if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     *
     * method to clear  pages  from the cache
     *
     */
    public final void clearAll() {

        try {
            if (pages != null) {
                // Each slot has its own try, so a failure while resetting one page is logged and
                // the loop goes on. The array keeps its capacity.
                for (int nPage = 0; nPage < pages.length; nPage++) {
                    try {
                        if (pages[nPage] != null) {
                            // The modified flag is cleared before reset, the reverse of putPage,
                            // which sets it.
                            pages[nPage].setModified(false);
                            pages[nPage].reset();
                            pages[nPage] = null;
                        }
                    }
                    catch (Exception eSub) {
                        jiLogManager.handleException(name, eSub);
                    }
                }
            }
        }
        catch (Exception e) {
            jiLogManager.handleException(name, e);
        }
    }


    /**
     *
     * method to clear a page (one based) from the cache
     *
     *
     */
    public final void releasePreviousPage(final int pageNo) {
        // Converts the one based number. An index outside the array throws inside the inner try
        // and is logged through handleException rather than propagated.
        final int nPage = pageNo - 1;

        try {
            if (pages != null) {
                try {
                    if (pages[nPage] != null) {
                        pages[nPage].setModified(false);
                        pages[nPage].reset();
                        pages[nPage] = null;
                    }
                }
                catch (Exception eSub) {
                    jiLogManager.handleException(name, eSub);
                }
            }
        }
        catch (Exception e) {
            jiLogManager.handleException(name, e);
        }
    }

    /**
     * Allocate the page capacity. Pages is cleared
     * @param capacity The number of pages to allocate
     */
    public void allocatePages(final int capacity) {
        // Any buffers in the previous array are dropped without being reset or closed.
        pages = new ImageBuffer[capacity];
    }

    public boolean isPageLoaded(final int page) {

        // Converts the one based page number to the zero based index getPage expects; a missing or
        // incomplete buffer gives false.
        final ImageBuffer db = getPage(page -1);

        if (db == null) {
            return false;
        }

        return db.isComplete();
    }
}
