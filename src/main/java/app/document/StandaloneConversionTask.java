/*
 * Runs a document through the server's standalone conversion, either in one pass (no depth) or
 * page by page, where depth is the 1-based page being converted. Each finished step builds and
 * runs the next task on the same thread. A burn of the original URL runs once the whole file or
 * the last page has been converted.
 */
package app.document;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import app.annotate.BurnSpecExport;
import app.util.QueryParams;
import ji.worker.CompletedJob;

public class StandaloneConversionTask extends ViewerPollingClient {
    private final URL sourceUrl;

    /**
     * Null selects whole-file conversion; otherwise it is the page this task converts.
     */
    private final Integer depth;

    /**
     * True when the resolved annotations for this depth are null; such a task sends no request and
     * goes straight to the next step.
     */
    private final boolean skipped;

    private final BurnSpecExport annotationSet;

    private final boolean original;

    /**
     * The polling base gets the rewritten standalone URL, while sourceUrl keeps the original for
     * the final burn. Depth defaults to 1 when resolving annotations.
     */
    public StandaloneConversionTask(Document2 p, URL url, BurnSpecExport al, Integer depth, boolean original) {
        super(p, toStandaloneUrl(url));
        this.sourceUrl = url;
        this.original = original;
        this.depth = depth;

        if (original) {
            annotationSet = al.withConversionFormat("original");
            skipped = false;
        } else {
            BurnSpecExport resolved = (BurnSpecExport) p.resolveAnnotations(al, (depth == null ? 1 : depth));
            skipped = (resolved == null);
            annotationSet = (resolved == null ? al : resolved);
        }
    }

    @Override
    public void run() {
        if (skipped) {
            runConversion(null);
        } else {
            super.run();
        }
    }

    @Override
    protected void prepareRequest(URLConnection conn) {
    }

    @Override
    protected void onResult(CompletedJob res) throws Exception {
        runConversion(res.getResultUrl());
    }

    /**
     * With no depth, the previous result replaces the file URL. With a depth, it replaces that
     * page's URL. A null previous URL leaves the model unchanged. Example with 3 pages: depths 1
     * to 3 each start the next depth, and the step at depth 4 starts the burn because 3 <= 3. The
     * conversion format is cleared before burning.
     */
    private void runConversion(URL previousUrl) {
        Runnable task;
        if (depth == null) {
            BurnSpecExport al1;
            if (previousUrl != null) {
                al1 = getAnnotationModel().withFileUrl(previousUrl);
            } else {
                al1 = getAnnotationModel();
            }

            BurnAnnotationTask burn = new BurnAnnotationTask(viewer, sourceUrl, al1.withConversionFormat(null));
            task = burn;
        } else {
            BurnSpecExport al1;
            if (previousUrl != null) {
                al1 = getAnnotationModel().withPageUrl(previousUrl, depth);
            } else {
                al1 = getAnnotationModel();
            }

            if (al1.getPageCount() <= (depth - 1)) {
                BurnAnnotationTask burn = new BurnAnnotationTask(viewer, sourceUrl, al1.withConversionFormat(null));
                task = burn;
            } else {
                StandaloneConversionTask r = new StandaloneConversionTask(viewer, sourceUrl, al1, depth + 1, original);
                task = r;
            }
        }

        // Runs the next task directly, so the chain is a series of nested calls that deepens by
        // one per page.
        task.run();
    }

    @Override
    protected InputStream openStream() throws Exception {
        return getAnnotationModel().openStream();
    }

    /**
     * Rewrites the op query parameter to standalone_conversion. A malformed result is rethrown
     * unchecked.
     */
    public static URL toStandaloneUrl(URL clientUrl) {
        try {
            return new URL(QueryParams.replaceQueryParam(clientUrl.toString(), "op", "standalone_conversion"));
        } catch (MalformedURLException x) {
            throw new RuntimeException(x); // rethrow
        }
    }

    @Override
    protected BurnSpecExport getAnnotationModel() {
        return annotationSet;
    }
}
