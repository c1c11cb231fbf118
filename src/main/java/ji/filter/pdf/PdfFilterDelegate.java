package ji.filter.pdf;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

import app.annotate.AnnotationContext;
import app.annotate.AnnotationList;
import app.document.DocumentOptions;
import app.document.ImageRef;
import app.document.RecombineLocks;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.AnnotationHost;
import app.filter.FilterContext2;
import app.filter.FilterParams;
import app.filter.FilterRequest;
import app.filter.FilterSettings;
import app.filter.LabelSource;
import app.filter.search.SearchListener;
import app.filter.search.SearchNode;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.net.DataSourceLoader;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import ji.logging.jiLogger;
import ji.v1event.StatusListener2;

/**
 * Wraps one filter chosen at construction and forwards most calls to it. A few methods answer here
 * instead, returning null or false.
 */
public class PdfFilterDelegate implements AnnotationHost, FilterParams {

    /**
     * Never null once the constructor has run.
     */
    private AnnotationHost delegate = null;

    public PdfFilterDelegate(FilterContext2 filterContext) {

        // burning back to PDF on a server goes through the Java PDF filter
        if (!PdfFilter.checkContext(filterContext, false, false) && filterContext.isBurning() && ViewerUtil.isServerMode() && PropertyAccess.isOptionEnabled(filterContext.getParentId(), ViewerSettings.burnPDFToPDF)) {
            // The Java PDF filter is used only when all four hold: the context fails
            // PdfFilter.checkContext with both flags false, the context is burning, the viewer
            // runs in server mode, and burnPDFToPDF is enabled for the parent id.
            delegate = new PdfJavaFilter();
        }
        // In every other case PdfFilter handles the work.
        if (delegate == null) {
            delegate = new PdfFilter();
        }
    }

    @Override
    public void prepare(ImageResult r) {
        delegate.prepare(r);
    }

    @Override
    public boolean isSupported(String st) {
        return delegate.isSupported(st);
    }

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @Override
    public void apply(ImageResult r, String st) {
        delegate.apply(r, st);
    }

    @Override
    public void configure(ImageResult request, FilterContext2 filterContext) {
        delegate.configure(request, filterContext);
    }

    @Override
    public ImageCanvas render(ImageCanvas canvas, FilterRequest request, boolean finalImage) throws Exception {
        return delegate.render(canvas, request, finalImage);
    }

    @Override
    public void search(SearchNode node, FilterContext2 filterContext, SearchListener searchResults, ImageResult request, String details, int count) throws Exception {
        delegate.search(node, filterContext, searchResults, request, details, count);
    }

    @Override
    public AnnotationList process(BinaryReader imageLoader, AnnotationList existing, ImageResult request, StatusListener2 job, AnnotationContext extraData, String foldername, int pages, boolean showNotes, int height) throws Exception {
        return delegate.process(imageLoader, existing, request, job, extraData, foldername, pages, showNotes, height);
    }

    @Override
    public ImageRef[] getItems() throws Exception {
        return delegate.getItems();
    }

    @Override
    public ImageRef[] getAlternates() throws Exception {
        return delegate.getAlternates();
    }

    @Override
    public boolean isAvailable() {
        return delegate.isAvailable();
    }

    @Override
    public String getTypeName() {
        return delegate.getTypeName();
    }

    @Override
    public int[] readOffsets(BinaryReader io, ImageResult request, String dir_name) throws Exception {
        return delegate.readOffsets(io, request, dir_name);
    }

    @Override
    public String getDescription() {
        return delegate.getDescription();
    }

    @Override
    public String getAlias(String type) {
        return delegate.getAlias(type);
    }

    @Override
    public boolean accepts(ImageResult request, String arg_command) {
        return delegate.accepts(request, arg_command);
    }

    @Override
    public boolean isMultiPage() {
        return delegate.isMultiPage();
    }

    @Override
    public boolean isStreamable() {
        return delegate.isStreamable();
    }

    @Override
    public String getVariant() {
        return delegate.getVariant();
    }

    /**
     * Answered here and not delegated: always null, whichever filter was chosen.
     */
    @Override
    public String getPrefix() {
        return null;
    }

    @Override
    public boolean supportsRetrieval() {
        return delegate.supportsRetrieval();
    }

    @Override
    public boolean isPreferred(String type) {
        return delegate.isPreferred(type);
    }

    @Override
    public boolean isEnabledFor(String type) {
        return delegate.isEnabledFor(type);
    }

    @Override
    public int convert(BinaryReader objStore, String inPath, String outPath, FilterContext2 c, boolean bOverWrite, String userAction, DocumentSource jf, StatusListener2 status, boolean bInSwingWorker) {
        // Blocks until any recombine held for this source and parent id is finished. Only then may
        // the chosen filter convert, so it does not read a document that is still being
        // recombined.
        RecombineLocks.awaitRecombine(jf, c.getParentId());
        return delegate.convert(objStore, inPath, outPath, c, bOverWrite, userAction, jf, status, bInSwingWorker);
    }

    @Override
    public boolean isExcluded(String contextType) {
        return delegate.isExcluded(contextType);
    }

    @Override
    public boolean isInteractive() {
        return delegate.isInteractive();
    }

    @Override
    public ImageResult loadImage(FilterRequest request, boolean externalCall) throws Exception {
        return delegate.loadImage(request, externalCall);
    }

    @Override
    public void setVerbose(boolean b) {
        delegate.setVerbose(b);
    }

    @Override
    public void setLabel(String label) {
        delegate.setLabel(label);
    }

    @Override
    public void setLimit(int s) {
        delegate.setLimit(s);
    }

    @Override
    public int getPriority() {
        return delegate.getPriority();
    }

    @Override
    public void writeDocument(ImageRef imageRef, OutputStream out, DataSourceLoader imageLoader) throws Exception {
        delegate.writeDocument(imageRef, out, imageLoader);
    }

    @Override
    public boolean isFast() {
        return delegate.isFast();
    }

    @Override
    public boolean isCached() {
        return delegate.isCached();
    }

    @Override
    public boolean isColor() {
        return delegate.isColor();
    }

    @Override
    public boolean isGray() {
        return delegate.isGray();
    }

    @Override
    public void copyImage(ImageResult r, ImageResult newArg) {
        delegate.copyImage(r, newArg);
    }

    @Override
    public int getChannels() {
        return delegate.getChannels();
    }

    @Override
    public boolean isAllowed(String mode) {
        return delegate.isAllowed(mode);
    }

    /**
     * Always false here, not taken from the chosen filter.
     */
    @Override
    public boolean isCompressed() {
        return false;
    }

    /**
     * Always null for every page number, not delegated.
     */
    @Override
    public String getSuffix(int page) {
        return null;
    }

    @Override
    public void setListener(LabelSource messages) {
        delegate.setListener(messages);
    }

    @Override
    public FilterSettings getSettings() {
        return delegate.getSettings();
    }

    @Override
    public void setLogger(jiLogger log) {
        delegate.setLogger(log);
    }

    /**
     * Always null. Callers wanting values should use getDefaults, which does consult the chosen
     * filter.
     */
    @Override
    public Map<String, String> getParameters() {
        return null;
    }

    @Override
    public Map<String, String> getDefaults() {
        Map<String, String> fullSet = null;
        // The chosen filter is only known as an AnnotationHost. Defaults are returned only when it
        // also implements FilterParams; otherwise the result is null.
        if (delegate instanceof FilterParams) {
            fullSet = ((FilterParams) delegate).getDefaults();
        }

        return fullSet;
    }

    /**
     * Always null, not delegated.
     */
    @Override
    public Hashtable getOptionMap() {
        return null;
    }

    /**
     * Always null, not delegated.
     */
    @Override
    public DocumentOptions.Option[] getOptionList() {
        return null;
    }

}
