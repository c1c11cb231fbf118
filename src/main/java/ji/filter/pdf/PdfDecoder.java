/*
 * Contract for a pluggable PDF decoding engine that renders pages, reports page bounds and
 * annotations, runs text searches and tells about encryption, passwords and page count.
 * PdfJavaFilter creates an implementation by class name through ViewerUtil.createInstance and
 * casts it to this type, then calls decode on it.
 */
package ji.filter.pdf;

import java.awt.Component;

import app.annotate.AnnotationContext;
import app.annotate.AnnotationList;
import app.document.Document2;
import app.filter.EntryStore;
import app.filter.FilterRequest;
import app.filter.LabelSource;
import app.filter.search.SearchListener;
import app.filter.search.SearchNode;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BinaryReader;
import ji.logging.jiLogger;

public interface PdfDecoder {
    public void init(String type,Document2 data);
    public void setMessageListener(LabelSource ml);
    public void setLogger(jiLogger log);
    
    /**
     * Renders the requested page into an ImageResult; PdfJavaFilter passes request.label as the
     * key and 0.0 as multiplyer.
     */
    public ImageResult decode(FilterRequest request, final String key, double multiplyer) throws Exception; 
    
    public int[] getBounds(BinaryReader objStore, ImageResult request) throws Exception;
    
    public ImageCanvas filterImage(ImageCanvas canvas, FilterRequest request, String conversion) throws Exception ;
    public void close() throws Exception ;
    /**
     * Builds the annotation list for the given result, with height passed through for the caller's
     * page height.
     */
    public AnnotationList getAnnotations(String contextType,ImageResult request,AnnotationContext searchMode,int height) throws Exception ;
    /**
     * Reports matches for arg_text to searchResults rather than returning them; highlightpage
     * names the page whose hits are marked.
     */
    public void search(SearchNode node, SearchListener searchResults, ImageResult request, String arg_text, int highlightpage) throws Exception ;
    public void start() throws Exception ;
    public void display(Component comp, String applicationName);
    public boolean isReady();
    public void reset();
    public boolean isEncrypted();
    public boolean isPasswordRequired();
    public String getPassword();
    public int getPageCount();
    public void flush();
    void destroy();
    
    void initialize();
    
    boolean isValid();
    
    /**
     * Settings are handed over as an EntryStore instead of through the individual setters above.
     */
    void setParameters(EntryStore c) ;    
}
