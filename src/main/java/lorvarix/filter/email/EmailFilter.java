/*
 * Turns an email into HTML and hands it to a content renderer, which then does all the layout and
 * drawing. The constructor builds the renderer through DecoderLoader. It gives the renderer a
 * resolver that looks for referenced resources inside the email first and falls back to the
 * parent's resolver. It then writes the email as HTML with EmailHtmlWriter and passes that stream,
 * wrapped in a StreamDataSource, to the renderer. Later calls delegate to the same renderer: page
 * count and sizes, options, rendering through RendererFilter.renderToDib and release on dispose.
 * stop and resume drive the flag that isAborted reports.
 */
package lorvarix.filter.email;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.Document;

import com.ibm.dv.email.EmailHtmlWriter;
import com.ibm.dv.email.MailFormat;

import ji.document.datasource.DocumentSource;
import app.filter.AbortCheck;
import app.filter.EntryStore;
import app.filter.FilterContext2;
import app.filter.FilterOptions;
import app.filter.DecoderEnvironment;
import app.filter.FilterRequest;
import app.filter.PageProvider;
import app.filter.FilterCapabilities;
import app.filter.PageRenderer;
import app.filter.ResolverProvider;
import app.filter.ResourceResolver;
import ji.filter.external.DecoderDefinition;
import ji.filter.external.DecoderLoader;
import ji.filter.external.RendererFilter;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.util.CacheUtils;
import ji.logging.jiLogger;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * EmailFilter decodes metadata about an email, and passes it as HTML to the nominated content filter.
 */

public class EmailFilter implements EmailFilter2, jiLogger, AbortCheck {

    /**
     * Set once in the constructor from DecoderLoader.createDecoder; the getters further down check
     * it for null and return null, -1 or 0 in that case.
     */
    private final PageRenderer filter;			// Content filter for rendering email body
    /**
     * Taken from the context and used as the logging context for jiLogManager, and also passed to
     * EmailHtmlWriter and renderToDib.
     */
    private final String parentId;
    private final FilterContext2 options;

    // Settings ...
    private float zoomFactor;  // Zoom level of display
    /**
     * Copied from request.raw at construction and forwarded unchanged to renderToDib on each
     * render.
     */
    private boolean strictMode;

    /**
     * Refers to the same object as filter when the renderer implements EntryStore; otherwise null.
     */
    private final EntryStore typedFilter;

    /**
     * Starts false, so a new filter is not reported as aborted until stop has been called.
     */
    private boolean active;

    /**
     * The decoder definition used to build the renderer; it also supplies the timeout for each
     * renderToDib call.
     */
    private final DecoderDefinition externalContext;

    /**
     * The order matters: the renderer must exist before the HTML can be handed to it, so the
     * resolver and renderer are built first. Any exception from decoder creation or HTML writing
     * propagates out of the constructor.
     */
    public EmailFilter(final EmailSource source, final FilterContext2 context,
                       final FilterRequest request, final DecoderDefinition external, final DecoderEnvironment parent) throws Exception {

        this.externalContext = external;
        this.parentId = context.getParentId();
        this.options = context;
        this.strictMode = request.raw;

        // Create content filter for rendering

        DecoderLoader ld = new DecoderLoader(this);
        // Resources referenced by the content are looked up in the email first, then in the parent resolver
        final ResolverProvider wrapper = new ResolverProvider(parent) {
            @Override
            public ResourceResolver getResolver(final String fileType) {
                // The parent's resolver for this file type is fetched once per getResolver call
                // and captured as the fallback used by open.
                final ResourceResolver child = super.getResolver(fileType);
                return new ResourceResolver() {
                    @Override
                    public InputStream open(final String name) throws IOException {
                        // Any failure to read the resource from the email, including a missing
                        // one, falls through to the parent resolver. With no parent, an
                        // IOException is rethrown as it is and any other exception is wrapped in
                        // one.
                        try {
                            return source.openResource(name).getDataSource().openInputStream();
                        } catch (Exception ex) {
                            if (child != null) {
                                return child.open(name);
                            }
                            if (ex instanceof IOException) {
                                throw (IOException) ex;
                            }
                            throw new IOException(ex);
                        }
                    }

                    @Override
                    public String resolveUri(final String uri) {
                        // URIs come back unchanged; no base location is applied.
                        return uri;
                    }

                    @Override
                    public String getResourcePath(String name) {
                        try {
                            // Unlike open, this method has no parent fallback: any failure to find
                            // or read the email resource yields null.
                            return CacheUtils.normalizePath(source.openResource(name).getDataSource().getPath());
                        } catch (Exception ex) {
                            return null;
                        }
                    }
                };
            }
        };
        // In multiple-files mode the renderer gets null here; otherwise it gets the same context
        // as the other two arguments.
        final FilterContext2 childContext = context.isMultipleFilesMode() ? null : context;
        filter = ld.createDecoder(external, wrapper, context, context, childContext);
        if (filter != null && filter instanceof EntryStore) {
            this.typedFilter = (EntryStore) filter;
        } else {
            this.typedFilter = null;
        }

        // Create Stream data source with HTML to pass to content filter
        EmailHtmlWriter emailWriter = new EmailHtmlWriter(source, MailFormat.fromString(request.mimeType), parentId);
        // The HTML is produced from the email source, in the mail format derived from
        // request.mimeType.
        InputStream html = emailWriter.openHtmlStream(true);

        // Render document
        final DocumentSource fileSource = source.getDataSource();
        String location = fileSource.getLocation();
        // The stream keeps the original email file's key. The location is passed separately
        // because StreamDataSource.getLocation returns null.
        StreamDataSource dataSource = new StreamDataSource(html, fileSource.getKey());
        this.filter.acceptsSource(dataSource, location);
    }

    @Override
    public void layout(ImageResult data, int width, int height, int resolution) throws Exception {
        // Done in decoder
    }

    @Override
    public void stop() {
        // The renderer is reset before the flag is raised.
        this.filter.reset();
        // stop sets active to true and resume sets it to false. isAborted returns the flag as it
        // stands.
        active = true;
    }

    @Override
    public void resume() {
        // The renderer's document is ended before the flag is cleared.
        this.filter.endDocument();
        active = false;
    }

    @Override
    public Document getDocument() throws Exception {
        // Not used
        return null;
    }

    @Override
    public void parseContent(ImageResult callerData, StatusListener2 progress) throws Exception {
        // Is done in decoder
    }

    @Override
    public int getWidth(int page) {
        // If the renderer reports a fractional size, the cast drops the fraction; for example,
        // 612.9 becomes 612.
        return (int) filter.getPageWidth(page);
    }

    @Override
    public int getHeight(int page) {
        return (int) filter.getPageHeight(page);
    }

    @Override
    public int getPageCount() {
        return filter.getPageCount();
    }

    /**
     * Close the file and free all allocated resources
     *
     * @param entry ImageResult
     */
    @Override
    public void dispose(ImageResult entry) {
        // Only the renderer is released; the entry argument is not used.
        this.filter.release();
    }

    @Override
    public ImageCanvas renderImage(String pageLabel, ImageCanvas canvas, ImageResult caller, StatusListener2 progress, FilterContext2 context) throws Exception {
        // Draws into the canvas the caller supplied and returns that same canvas, with the timeout
        // taken from the decoder definition.
        RendererFilter.renderToDib(parentId, this, filter, canvas, strictMode, caller, caller.renderOptions, externalContext.getTimeout(), this);
        return canvas;
    }

    @Override
    public void setScale(double scale) {
        this.zoomFactor = (float) scale;
    }

    @Override
    public void log(String message) {
        // The message is written only when filter tracing is enabled.
        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
            jiLogManager.logText(parentId, message);
        }
    }

    @Override
    public void log(String message, Throwable t) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
            jiLogManager.logText(parentId, message + " " + t.getMessage());
        }
        // The exception is handed on whatever the trace level, while its message is logged only
        // under tracing.
        jiLogManager.handleException(parentId, t);
    }

    @Override
    public FilterOptions getOptions() {
        return filter != null ? filter.getFilter() : null;
    }

    @Override
    public boolean isAborted(ImageResult caller, String label) {
        return active;
    }

    public PageRenderer getFilter() {
        return filter;
    }

    @Override
    public FilterCapabilities getSettings() {
        return filter != null ? filter.getFontFinder() : null;
    }

    @Override
    public int getPageLimit() {
        // Reports the renderer's version as the page limit, or -1 when there is no renderer.
        return filter != null ? filter.getVersion() : -1;
    }

    /**
     * Return the type of filter being used to display this document/page
     *
     * @return The filter type
     */
    @Override
    public String getFilterType() {
        return filter != null ? filter.getName() : null;
    }

    /**
     * The decoder's pages. The decoder lays the message out when it is opened, so the pages are
     * complete; without a decoder the content has failed.
     */
    @Override
    public PageProvider getContent() {
        // A new provider is built on each call. It reads the filter field when asked, so its
        // answers follow the renderer.
        return new PageProvider() {
            @Override
            public int getPageCount() {
                return filter != null ? filter.getPageCount() : 0;
            }

            @Override
            public boolean hasPageChanged(int pageNumber) {
                // Always false: pages are fixed once the renderer has the content.
                return false;
            }

            @Override
            public boolean isComplete() {
                return true;
            }

            @Override
            public boolean isFailed() {
                return filter == null;
            }
        };
    }
}
