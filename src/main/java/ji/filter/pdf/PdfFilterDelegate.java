/*
 * Chooses one of two PDF filter implementations when constructed and forwards nearly every filter,
 * annotation and text-location call to it unchanged. PdfJavaFilter is picked only for server-side
 * burning back to PDF when that option is enabled for the parent; otherwise PdfFilter is built
 * with the filter context. Some methods answer by themselves instead of forwarding: revision,
 * encryption, character name, parameters, option map and options return fixed values. The
 * TileSource and FilterParams calls forward only when the chosen filter implements those
 * interfaces, and openDocument first waits on RecombineLocks before the delegate opens the
 * document.
 */
package ji.filter.pdf;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import app.annotate.AnnotationContext;
import app.annotate.AnnotationList;
import app.document.ViewerConfig;
import app.document.ImageRef;
import app.document.RecombineLocks;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.AnnotationHost;
import app.filter.FilterContext2;
import app.filter.FilterParams;
import app.filter.FilterRequest;
import app.filter.FilterCapabilities;
import app.filter.LabelSource;
import app.filter.SearchHit;
import app.filter.TileSource;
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

public class PdfFilterDelegate implements AnnotationHost, FilterParams, TileSource {

    /**
     * Set by the constructor and never null afterwards, which every forwarding method relies on.
     */
    private AnnotationHost delegate = null;

    /**
     * Example: a server burning with burnPDFToPDF enabled for the parent id and checkContext
     * returning false gets PdfJavaFilter; if any one of those four tests fails, the second branch
     * builds PdfFilter instead.
     */
    public PdfFilterDelegate(FilterContext2 filterContext) {

        // burning back to PDF on a server goes through the Java PDF filter
        if (!PdfFilter.checkContext(filterContext, false, false) && filterContext.isBurning() && ViewerUtil.isServerMode() && PropertyAccess.isOptionEnabled(filterContext.getParentId(), ViewerSettings.burnPDFToPDF)) {
            // PdfJavaFilter is built without the filter context.
            delegate = new PdfJavaFilter();
        }
        // Fallback for every other case, so the delegate is always set.
        if (delegate == null) {
            delegate = new PdfFilter(filterContext);
        }
    }

    @Override
    public void releaseImage(ImageResult r) {
        delegate.releaseImage(r);
    }

    @Override
    public boolean hasOption(String st) {
        return delegate.hasOption(st);
    }

    @Override
    public boolean isReady() {
        return delegate.isReady();
    }

    @Override
    public void setOutputFormat(ImageResult r, String st) {
        delegate.setOutputFormat(r, st);
    }

    @Override
    public void attachDecoder(ImageResult request, FilterContext2 filterContext) {
        delegate.attachDecoder(request, filterContext);
    }

    @Override
    public ImageCanvas postProcess(ImageCanvas canvas, FilterRequest request, boolean finalImage) throws Exception {
        return delegate.postProcess(canvas, request, finalImage);
    }

    @Override
    public void search(SearchNode node, FilterContext2 filterContext, SearchListener searchResults, ImageResult request, String details, int count) throws Exception {
        delegate.search(node, filterContext, searchResults, request, details, count);
    }

    @Override
    public AnnotationList readAnnotations(BinaryReader imageLoader, AnnotationList existing, ImageResult request, StatusListener2 job, AnnotationContext extraData, String foldername, int pages, boolean showNotes, int height) throws Exception {
        return delegate.readAnnotations(imageLoader, existing, request, job, extraData, foldername, pages, showNotes, height);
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
    public boolean isLoaded() {
        return delegate.isLoaded();
    }

    @Override
    public String getFormatName() {
        return delegate.getFormatName();
    }

    @Override
    public int[] readDimensions(BinaryReader io, ImageResult request, String dir_name) throws Exception {
        return delegate.readDimensions(io, request, dir_name);
    }

    @Override
    public String getDescription() {
        return delegate.getDescription();
    }

    @Override
    public String getRevisionName(String type) {
        return delegate.getRevisionName(type);
    }

    @Override
    public boolean canProcess(ImageResult request, String arg_command) {
        return delegate.canProcess(request, arg_command);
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
    public String getVersion() {
        return delegate.getVersion();
    }

    @Override
    public String getRevision() {
        // Answers null without asking the delegate, unlike getRevisionName and hasRevision.
        return null;
    }

    @Override
    public boolean canConvert() {
        return delegate.canConvert();
    }

    @Override
    public boolean hasRevision(String type) {
        return delegate.hasRevision(type);
    }

    @Override
    public boolean selectRevision(String type) {
        return delegate.selectRevision(type);
    }

    @Override
    public int openDocument(BinaryReader objStore, String inPath, String outPath, FilterContext2 c, boolean bOverWrite, String userAction, DocumentSource jf, StatusListener2 status, boolean bInSwingWorker) {
        // Waits on RecombineLocks for this source and parent id first; the delegate's open only
        // starts once that call returns.
        RecombineLocks.awaitRecombine(jf, c.getParentId());
        return delegate.openDocument(objStore, inPath, outPath, c, bOverWrite, userAction, jf, status, bInSwingWorker);
    }

    @Override
    public boolean removeRevision(String contextType) {
        return delegate.removeRevision(contextType);
    }

    @Override
    public boolean supportsSearch() {
        return delegate.supportsSearch();
    }

    @Override
    public ImageResult decode(FilterRequest request, boolean externalCall) throws Exception {
        return delegate.decode(request, externalCall);
    }

    @Override
    public void setCancelled(boolean b) {
        delegate.setCancelled(b);
    }

    @Override
    public void setMode(String label) {
        delegate.setMode(label);
    }

    @Override
    public void setPageCount(int s) {
        delegate.setPageCount(s);
    }

    @Override
    public int getPageCount() {
        return delegate.getPageCount();
    }

    @Override
    public void writeDocument(ImageRef imageRef, OutputStream out, DataSourceLoader imageLoader) throws Exception {
        delegate.writeDocument(imageRef, out, imageLoader);
    }

    @Override
    public boolean isComplete() {
        return delegate.isComplete();
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public boolean supportsTextSelection() {
        return delegate.supportsTextSelection();
    }

    @Override
    public boolean hasText() {
        return delegate.hasText();
    }

    /** The words of a page with their places (TileSource), from a filter that reads them; else null. */
    @Override
    public ArrayList<SearchHit> getItems(int page) {
        return delegate instanceof TileSource ? ((TileSource) delegate).getItems(page) : null;
    }

    @Override
    public String[] getNames(int page, int x1, int y1, int x2, int y2) {
        // Same instanceof guard as getItems, so callers must handle null for names when the
        // delegate is not a TileSource.
        return delegate instanceof TileSource ? ((TileSource) delegate).getNames(page, x1, y1, x2, y2) : null;
    }

    @Override
    public ArrayList<SearchHit> getRegions(int page, int x1, int y1, int x2, int y2, boolean complex) {
        // Regions likewise come back null from a delegate that is not a TileSource.
        return delegate instanceof TileSource ? ((TileSource) delegate).getRegions(page, x1, y1, x2, y2, complex) : null;
    }

    @Override
    public void mergeResults(ImageResult r, ImageResult newArg) {
        delegate.mergeResults(r, newArg);
    }

    @Override
    public int getRevisionCount() {
        return delegate.getRevisionCount();
    }

    @Override
    public boolean isRevisionLoaded(String mode) {
        return delegate.isRevisionLoaded(mode);
    }

    @Override
    public boolean isEncrypted() {
        // Reports false without asking the delegate.
        return false;
    }

    @Override
    public String getCharacterName(int page) {
        // Returns null for every page without consulting the delegate.
        return null;
    }

    @Override
    public void setListener(LabelSource messages) {
        delegate.setListener(messages);
    }

    @Override
    public FilterCapabilities getCapabilities() {
        return delegate.getCapabilities();
    }

    @Override
    public void setLogger(jiLogger log) {
        delegate.setLogger(log);
    }

    @Override
    public Map<String, String> getParameters() {
        // Fixed null, whereas getDefaults below does forward.
        return null;
    }

    @Override
    public Map<String, String> getDefaults() {
        // Stays null unless the delegate also implements FilterParams; such a delegate gives null,
        // not an empty map.
        Map<String, String> fullSet = null;
        if (delegate instanceof FilterParams) {
            fullSet = ((FilterParams) delegate).getDefaults();
        }

        return fullSet;
    }

    @Override
    public Hashtable getOptionMap() {
        // Fixed null, like getParameters.
        return null;
    }

    @Override
    public ViewerConfig.Option[] getOptions() {
        // No options are exposed through the wrapper; callers get null.
        return null;
    }

}
