/*
 * Searches one page for a search term, either locally through the page's filter context or on a
 * server whose feedback events arrive at feedbackReceived. run returns at once when the viewer has
 * no document view. Otherwise it announces the start and picks a path from the viewer's
 * server-search flag. The server path assigns activeViewer before registering as a listener,
 * because feedback handling forwards results and progress to it. Result handling changes
 * viewer.searchState only while holding its lock. lastPage and currentPage carry the page of
 * earlier results from one event to the next.
 */
package app.document;

import java.awt.Rectangle;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import app.filter.FilterContext;
import app.filter.FilterFactory;
import app.filter.search.SearchListener;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.io.StreamFactory;
import app.net.DataSourceLoader;
import app.net.ServerConnection;
import app.util.ViewerUtil;
import ji.v1event.FeedbackEvent;
import ji.v1event.FeedbackListener;
import valritor.logging.jiLogManager;

class PageSearchTask implements Runnable, FeedbackListener {
    private final Document2 viewer;

    /**
     * The search term being looked for; its value is compared with the number carried by progress
     * events.
     */
    private final SearchTerm2 page;

    /**
     * Receives the local search and the score or progress reports when the local search cannot run
     * or fails.
     */
    private final SearchListener searchFilter;

    /**
     * Set only by startServerSearch; feedbackReceived uses it for every server event.
     */
    private SearchListener activeViewer;

    private final int pageNumber;

    /**
     * Zero means no result page has been scored yet.
     */
    private int lastPage = 0;

    /**
     * The page of the most recent result, reported with every progress event.
     */
    private int currentPage = 0;

    private ServerConnection serverConnection = null;

    /**
     * pageNumber is 1-based. In multiple-files mode, -1 is treated as page 1.
     */
    PageSearchTask(SearchTerm2 page, Document2 viewer, SearchListener searchFilter, int pageNumber) {
        this.viewer = viewer;
        this.page = page;
        this.searchFilter = searchFilter;
        this.pageNumber = pageNumber;
    }

    @Override
    public void run() {
        if (viewer.getDocumentView() == null) {
            return;
        }

        viewer.notifySearchStart(null, page);
        if (!viewer.isServerSearch()) {
            searchLocalPage();
        } else {
            startServerSearch();
        }
    }

    /**
     * Statuses 0, 1 and 5 are progress events and map to progress codes 1, 2 and 3. They are
     * forwarded only when the message does not parse as an int or equals the term's value. Status
     * 2 carries result data, 3 a status message and 4 marks the term; any other status is ignored.
     */
    @Override
    public void feedbackReceived(FeedbackEvent feedback) {
        switch (feedback.getStatus()) {
        case 0:
            int iw = ViewerUtil.parseIntOrDefault(feedback.getMessage(), -1);
            if (iw == -1 || iw == this.page.getValue()) {
                this.activeViewer.onProgress(this.page, currentPage, 1);
            }
            break;

        case 1:
            iw = ViewerUtil.parseIntOrDefault(feedback.getMessage(), -1);
            if (iw == -1 || iw == this.page.getValue()) {
                this.activeViewer.onProgress(this.page, currentPage, 2);
            }
            break;

        case 2:
            // Each result event first marks the shared search state complete, under its lock,
            // before the data is parsed.
            synchronized (viewer.searchState) {
                viewer.searchState.complete = true;
            }

            // Result data format: page!rectangles!total!zoom!url
            String data = feedback.getMessage();
            if (data == null) {
                viewer.reportPosition(feedback.getPercent(), this.page);
                break;
            }

            // Example: "3!2,10,20,30,40,50,60,70,80!5!96.0!u" gives page 3, two rectangles, 5
            // total results, zoom 96.0 and URL "u". Everything after the fourth "!" is the URL, so
            // a URL may itself contain "!". If the data has no "!", nothing is reported.
            int index = data.indexOf("!");
            if (index >= 0) {
                // An unparsable page number becomes 1, an unparsable total becomes 0, and an
                // unparsable zoom becomes 72.0.
                iw = ViewerUtil.parseIntOrDefault(data.substring(0, index), 1);
                currentPage = iw;
                data = data.substring(index + 1);

                index = data.indexOf("!");
                String rectCoords = data.substring(0, index);
                data = data.substring(index + 1);

                index = data.indexOf("!");
                int totalResults = ViewerUtil.parseIntOrDefault(data.substring(0, index), 0);
                data = data.substring(index + 1);

                index = data.indexOf("!");
                double zoomAmount = ViewerUtil.parseDouble(data.substring(0, index), 72.0);

                String pageURL = data.substring(index + 1);

                Vector rectangles = parseRectangles(rectCoords);

                this.activeViewer.onResults(iw, rectangles, pageURL, this.page, totalResults, zoomAmount);
                this.activeViewer.onStart(this.page);
                // The first result page is scored at once. After that, a page is scored only when
                // results move on to a different page, so the previous page is closed when the
                // next begins.
                if (lastPage == 0) {
                    this.activeViewer.onScore(this.page, -1, iw, true);
                    lastPage = iw;
                } else {
                    if (iw != lastPage) {
                        this.activeViewer.onScore(this.page, -1, lastPage, true);
                        lastPage = iw;
                    }
                }
            }

            break;

        case 3:
            synchronized (viewer.searchState) {
                // A message arriving after results have been received clears the stored message
                // instead of replacing it.
                if (!viewer.searchState.complete) {
                    viewer.searchState.message = feedback.getMessage();
                } else {
                    viewer.searchState.message = null;
                }
            }
            viewer.reportPosition(feedback.getPercent(), this.page);
            break;

        case 4:
            this.page.setMarked(true);
            viewer.reportPosition(feedback.getPercent(), this.page);
            break;

        case 5:
            iw = ViewerUtil.parseIntOrDefault(feedback.getMessage(), -1);
            if (iw == -1 || iw == this.page.getValue()) {
                this.activeViewer.onProgress(this.page, currentPage, 3);
            }
            break;
        }
    }

    /**
     * The input is a count followed by groups of x, y, width and height. For example,
     * "2,10,20,30,40,50,60,70,80" yields (10,20,30,40) and (50,60,70,80). Input with no comma,
     * such as "0", yields an empty vector. A group cut short ends parsing, and only the complete
     * rectangles before it are returned.
     */
    private Vector parseRectangles(String rectCoords) {
        Vector rectangles = new Vector();
        int index = rectCoords.indexOf(",");

        // Firstly, ensure that there are actually rectangles under the coords:
        if (index != -1) {
            // An unparsable count becomes 0, so no rectangles are read.
            int rectCount = ViewerUtil.parseIntOrDefault(rectCoords.substring(0, index), 0);
            rectCoords = rectCoords.substring(index + 1);
            StringTokenizer rectCoordTokens = new StringTokenizer(rectCoords, ",");
            for (int j = 0; j < rectCount; j++) {
                Rectangle r = new Rectangle();

                // On missing coordinates, return the vector built so far.
                if (rectCoordTokens.hasMoreTokens()) {
                    r.x = ViewerUtil.parseIntOrDefault(rectCoordTokens.nextToken(), 0);
                } else {
                    return rectangles;
                }
                if (rectCoordTokens.hasMoreTokens()) {
                    r.y = ViewerUtil.parseIntOrDefault(rectCoordTokens.nextToken(), 0);
                } else {
                    return rectangles;
                }
                if (rectCoordTokens.hasMoreTokens()) {
                    r.width = ViewerUtil.parseIntOrDefault(rectCoordTokens.nextToken(), 0);
                } else {
                    return rectangles;
                }
                if (rectCoordTokens.hasMoreTokens()) {
                    r.height = ViewerUtil.parseIntOrDefault(rectCoordTokens.nextToken(), 0);
                } else {
                    return rectangles;
                }

                rectangles.addElement(r);
            }

        }

        return rectangles;
    }

    /**
     * Returns false when server search is disabled, the viewer gives no URL, or any exception is
     * thrown; exceptions are logged, not rethrown. Otherwise it returns whatever sendToServer
     * reports.
     */
    private boolean startServerSearch() {
        boolean result = false;
        try {
            if (viewer.isServerSearchEnabled()) {
                page.setMarked(true);
                page.setSearching(true);
                // Must be set before the connection can deliver feedback, because feedbackReceived
                // dereferences it.
                activeViewer = viewer;

                URL url = viewer.getServerSearchUrl(page, false);
                if (url != null) {
                    serverConnection = new ServerConnection(url, viewer, viewer.logId);
                    serverConnection.addFeedbackListener(this);
                    // The status is changed only in a UI session, and only if it is not already 4.
                    if (!viewer.isHeadless()) {
                        if (viewer.getStatus() != 4) {
                            viewer.setStatus(4);
                        }
                    }
                    // Reports a best score of 0 for the term before the request is sent.
                    activeViewer.onBestScore(0, page);

                    result = serverConnection.sendToServer(null, viewer, false, null);
                }
            }
        } catch (Exception e) {
            result = false;
            jiLogManager.handleException(viewer.logId, e);
        }
        return result;
    }

    /**
     * A header is usable only when it has a page URL and a data source.
     */
    private boolean isValidImage(ImageResult v1) {
        if (v1 == null)
            return false;

        if (v1.pageUrl == null)
            return false;

        if (v1.source == null)
            return false;

        return true;
    }

    /**
     * Finds a filter context for the page by trying, in order, the document view's current header,
     * the cached header for pageNo, and a header built by loading the page and creating a filter.
     * The search runs only if the context supports it. Any exception is logged and reported to
     * searchFilter as progress code 2.
     */
    private void searchLocalPage() {
        try {
            DocumentView docView = viewer.getDocumentView();

            ImageResult v1 = null;
            FilterContext filterCtx = null;
            int pageNo = pageNumber;

            if (this.viewer.isMultipleFilesMode()) {
                if (pageNo == -1) {
                    pageNo = 1;
                }

                // In multiple-files mode, the current header belongs only to the current page, so
                // it is reused only when the requested page is the one on display.
                if (pageNo == this.viewer.getCurrentPageNumber()) {
                    v1 = docView.getCurrentImageHeader();
                    filterCtx = docView.getCurrentFilter();
                }
            } else {
                v1 = docView.getCurrentImageHeader();
                filterCtx = docView.getCurrentFilter();
            }

            boolean searchedFromSource = false;
            if (v1 == null && filterCtx == null) {
                v1 = docView.getImageHeader(pageNo, false);

                if (!isValidImage(v1)) {
                    v1 = new ImageResult();

                    // getPageURL0Based takes a 0-based index, so the 1-based pageNo is reduced by
                    // one.
                    v1.pageUrl = viewer.getPageURL0Based(pageNo - 1);

                    DataSourceLoader loader = new DataSourceLoader(viewer.logId);
                    try {
                    if (ViewerUtil.isUrl(v1.pageUrl)) {
                        URL url = new URL(v1.pageUrl);
                        v1.source = loader.loadUrl(url, false, true, null, viewer, false, viewer);

                        // When loadUrl returns no source, a second attempt is made with progress
                        // messages that name the page number.
                        if (v1.source == null) {
                            v1.source = loader.loadWithProgress(0, url, false, true, null,
                                    viewer.getResourceString(1094) + " " + pageNo + "...",
                                    viewer.getResourceString(1095) + " " + pageNo + "...",
                                    true,
                                    viewer, viewer, viewer);
                        }
                    } else {
                        // Page paths that are not URLs are loaded locally
                        v1.source = loader.loadLocal(v1.pageUrl, null, viewer, viewer);
                    }

                    v1.encodingHint = loader.getEncodingHint();
                    v1.resolution = loader.getResolution();
                    } finally {
                        // The loader is released even if loading throws. Its encoding hint and
                        // resolution are read before this point.
                        loader.release();
                    }
                } else
                    filterCtx = v1.filterContext;

                // Reached both for a freshly loaded page and for a cached header that has no
                // filter context; a filter is built only if a data source exists.
                if (filterCtx == null) {
                    if (v1.source != null) {
                        BinaryReader reader = StreamFactory.getInstance().openDatasourceOpt(v1.source,
                            false, false, 0, false, viewer.logId);

                        v1 = FilterFactory.create(
                            v1.pageUrl, reader, v1.pageUrl,
                            v1.source, viewer, viewer, null, v1.encodingHint,
                            viewer.logId, false, v1.resolution, -1, pageNo, false, 1, null,
                            false, false, false,
                            null, null, false, false, false,
                            null, null, null, null, null);

                        if (v1 != null) {
                            filterCtx = v1.filterContext;
                            // Marks a filter built here, so attachDecoder runs on its header after
                            // the search.
                            searchedFromSource = true;
                        }
                    } else {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_SEARCH)) {
                            jiLogManager.logText(this.viewer.logId, "Unable to obtain myParent for " + v1.pageUrl);
                        }
                    }
                }
            }

            if (((v1 != null) && (filterCtx != null))) {
                boolean start = filterCtx.supportsSearch();
                // Resets the viewer's progress marker before a new search starts.
                viewer.lastProgress = -1;

                if (start) {
                    if (!viewer.isHeadless()) {
                        if (viewer.getStatus() != 4) {
                            viewer.setStatus(4);
                        }
                    }

                    try {
                        if (pageNo != -1) {
                            // The score is the page's position as a percentage of the document,
                            // never below 1. For example, page 3 of 10 gives 30.0, and page 1 of
                            // 200 gives 0.5, which is raised to 1.
                            double score = 100.0 / viewer.getNumPages() * pageNo;
                            score = Math.max(score, 1);
                            if (!viewer.isHeadless() || (score > 0))
                                viewer.onBestScore(score, this.page);
                        } else {
                            if (!viewer.isHeadless())
                                viewer.onBestScore(-1, this.page);
                        }
                    } catch (Exception e) {
                    }

                    filterCtx.search(this.page, this.viewer, this.searchFilter, v1, this.viewer.getParentId(), pageNo);
                }

                // Only filters created within this method get a decoder attached, and only after
                // the search has run.
                if (searchedFromSource) {
                    filterCtx.attachDecoder(v1, this.viewer);
                }

                if (!viewer.isHeadless()) {
                    docView.flushThumbs();
                }
            } else {
                if (jiLogManager.isTrace(jiLogManager.TRACE_SEARCH)) {
                    jiLogManager.logText(this.viewer.logId, "Unable to create image header for "
                        + (v1 != null ? v1.pageUrl : null) + " skipping search on this page.");
                }
                // The same percentage score as above is reported with a false flag, so a page that
                // cannot be searched still counts as scored.
                double score = 100.0 / this.viewer.getNumPages() * pageNo;
                score = Math.max(score, 1);

                this.searchFilter.onScore(this.page, score, pageNo, false);
            }
        } catch (Exception e) {
            this.searchFilter.onProgress(this.page, currentPage, 2);
            jiLogManager.handleException(this.viewer.logId, e);
        }
    }
}
