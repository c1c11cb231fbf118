/*
 * Provides a FilterContext2 for rendering without a user interface. It answers display, dialog and
 * burn queries with fixed values, logs in place of showing dialogs, and takes document facts from
 * the values it was built with. Most fields are final. withParentId, withLocalDocumentSource,
 * withRenderControl and withAnnotations build a new instance that changes only the named values
 * and shares every other reference, including documentConfig. The copy constructor adapts any
 * FilterContext2 and takes the extra fields only from another SimpleFilterContext.
 * EmbeddedImageDecoderImpl, created by getEmbeddedImageDecoder, uses such derived contexts to open
 * each embedded image as its own local document.
 */
package com.ibm.dv.render;

import java.awt.Color;
import java.awt.Component;
import java.awt.Panel;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.annotate.AnnotationContext;
import app.annotate.AnnotationSubstitution;
import app.annotate.DefaultAnnotationFactory;
import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFactory;
import app.annotate.AnnotationList;
import viewer.applet.ViewONE_AppletImpl;
import app.document.DocumentTag;
import app.document.MonoPrintModel;
import app.document.PageCountProvider;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.FilterContext2;
import app.filter.ImageDecoder;
import app.filter.RenderControl;
import ji.filter.pagination.PaginationEvent;
import font.FontResolver;
import font.FontSpec;
import font.FontUtils;
import ji.font.api.FontService;
import ji.font.api.TextRenderer;
import app.image.ImageHeader;
import app.io.ProductInfo;
import app.io.StreamOpener;
import ji.logging.jiLogger;
import app.util.AppEnvironment;
import app.util.ServerJarLocator;
import ji.v1event.PageCountEvent;
import ji.v1event.DocumentChangeListener;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;

public class SimpleFilterContext implements FilterContext2 {

    /**
     * One static Panel is shared by all instances; getComponent returns it and getFontResource
     * passes it to FontUtils.
     */
    private static final Component placeholderComponent = new Panel();
    final private boolean burning;
    final private DocumentSource localDocumentSource;
    final private ViewerSettings documentConfig;
    final private jiLogger logger;
    final private ProductInfo license;
    final private String parentId;
    final private DocumentChangeListener statusListener;
    final private PageCountProvider document;
    final private String documentId;
    final private String mimeType;
    final private StreamOpener temporaryFileCreator;
    final private String cachePath;
    final private jiLogWriter logWriter;
    final private String userId;
    /**
     * Not final because setUserAdmin may change it after construction.
     */
    private boolean userAdmin;
    /**
     * -1 marks enhancement as off; any other value is reported as it is.
     */
    final private int enhanceState;
    final private RenderControl renderControl;
    final private AnnotationList annotations;
    /**
     * Set through setAnnotationParseError and not carried into the instances built by the with
     * methods.
     */
    private String annotationParseError;
    /**
     * Created lazily by getLock; each instance, including every with copy, gets its own lock.
     */
    private Lock lock = null;

    public SimpleFilterContext(boolean burning, DocumentSource localDocumentSource,
                               ViewerSettings documentConfig, jiLogger logger, jiLogWriter logWriter,
                               PageCountProvider document, DocumentChangeListener statusListener, String parentId,
                               String documentId,
                               String mimeType, StreamOpener temporaryFileCreator, ProductInfo license,
                               String cachePath, boolean userAdmin, String userId, int enhanceState,
                               AnnotationList annotations, RenderControl renderControl) {
        this.burning = burning;
        this.localDocumentSource = localDocumentSource;
        this.documentConfig = documentConfig;
        this.logger = logger;
        this.parentId = parentId;
        this.statusListener = statusListener;
        this.document = document;
        this.documentId = documentId;
        this.mimeType = mimeType;
        this.license = license;
        this.temporaryFileCreator = temporaryFileCreator;
        this.cachePath = cachePath;
        this.logWriter = logWriter;
        this.userAdmin = userAdmin;
        this.userId = userId;
        this.enhanceState = enhanceState;
        this.annotations = annotations;
        this.renderControl = renderControl;
    }

    /**
     * When the source is not a SimpleFilterContext, the local source, status listener, page-count
     * provider, mime type, render control and annotations become null. The temporary file creator,
     * cache path and log writer are then looked up by parent id from AppEnvironment, CacheManager
     * and jiLogManager.
     */
    public SimpleFilterContext(FilterContext2 source) {
        this.burning = source.isBurning();
        this.localDocumentSource = (source instanceof SimpleFilterContext) ? ((SimpleFilterContext) source).getLocalDocumentSource() : null;
        this.documentConfig = source.getDocumentConfig();
        this.logger = source.getLogger();
        this.parentId = source.getParentId();
        this.statusListener = (source instanceof SimpleFilterContext) ? ((SimpleFilterContext) source).statusListener : null;
        this.document = (source instanceof SimpleFilterContext) ? ((SimpleFilterContext) source).document : null;
        // Uses the toString of getDocumentId. For a SimpleFilterContext with a local document
        // source, that is the source object's text, not its id string.
        this.documentId = (source.getDocumentId() == null) ? null : source.getDocumentId().toString();
        this.mimeType = (source instanceof SimpleFilterContext) ? ((SimpleFilterContext) source).getMimeType() : null;
        this.license = source.getLicense();
        this.temporaryFileCreator = (source instanceof SimpleFilterContext) ? ((SimpleFilterContext) source).getTemporaryFileCreator() : AppEnvironment.getInstance(source.getParentId()).getIoConfig();
        this.cachePath = (source instanceof SimpleFilterContext) ? ((SimpleFilterContext) source).getCachePath() : CacheManager.getInstance(source.getParentId()).getCachePath();
        this.logWriter = (source instanceof SimpleFilterContext) ? ((SimpleFilterContext) source).getLogWriter() : jiLogManager.getLogger(source.getParentId());
        this.userAdmin = source.isUserAdmin();
        this.userId = source.getUserId();
        // Read through getEnhanceState, which on a SimpleFilterContext reports -1 as 0.
        this.enhanceState = source.getEnhanceState();
        this.renderControl = (source instanceof SimpleFilterContext) ? ((SimpleFilterContext) source).renderControl : null;
        this.annotations = (source instanceof SimpleFilterContext) ? ((SimpleFilterContext) source).annotations : null;
    }

    /**
     * A null mime type keeps the current one, so only the local document source is dropped.
     */
    public SimpleFilterContext withoutLocalDocumentSource() {
        return withLocalDocumentSource(null, null);
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDocId() {
        return documentId;
    }

    @Override
    public Component getComponent() {
        return placeholderComponent;
    }

    @Override
    public boolean isBurning() {
        return burning;
    }

    @Override
    public boolean isBurningToPDF() {
        return false;
    }

    @Override
    public ViewONE_AppletImpl getParentjiApplet() {
        return null;
    }

    @Override
    public boolean isEncryptedParameters() {
        return false;
    }

    @Override
    public ProductInfo getLicense() {
        return license;
    }

    public DocumentSource getLocalDocumentSource() {
        return this.localDocumentSource;
    }

    @Override
    public Object getCurrentDoc() {
        // Returns the local source when one is set, otherwise the id string.
        // EmbeddedImageDecoderImpl hashes this value for its cache file names, so each local
        // source gets its own key.
        return (localDocumentSource == null) ? documentId : localDocumentSource;
    }

    @Override
    public Object getDocumentId() {
        return (localDocumentSource == null) ? documentId : localDocumentSource;

    }

    @Override
    public void documentChanged(PageCountEvent event) {
        // Events are dropped when no listener was given, as in a copy made from a different
        // context type.
        if (statusListener != null)
            statusListener.documentChanged(event);
    }

    @Override
    public boolean isAllowPageCountInSeparateThread() {
        return true;
    }

    /**
     * Does nothing on purpose; getStatusListener returns this object, so status events sent to it
     * are discarded.
     */
    @Override
    public void statusChanged(StatusEvent evt) {
    }

    @Override
    public boolean isShuttingDown() {
        return false;
    }

    @Override
    public boolean isClosing() {
        return false;
    }

    @Override
    public boolean isAjax() {
        return true;
    }

    @Override
    public boolean isMultipleFilesMode() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    @Override
    public boolean isEnhance() {
        // True for every state except -1; for example, state 2 gives true here and 2 from
        // getEnhanceState, while -1 gives false and 0.
        return this.enhanceState != -1;
    }

    @Override
    public int getEnhanceState() {
        return (this.enhanceState == -1) ? 0 : this.enhanceState;
    }

    @Override
    public jiLogger getLogger() {
        return this.logger;
    }

    @Override
    public ViewerSettings getDocumentConfig() {
        return this.documentConfig;
    }

    @Override
    public String getParentId() {
        return this.parentId;
    }

    public StreamOpener getTemporaryFileCreator() {
        return temporaryFileCreator;
    }

    public String getCachePath() {
        return this.cachePath;
    }

    /**
     * The parent id also serves as the decoder instance id in getEmbeddedImageDecoder and as the
     * logging id in showMessage and getFontResource.
     */
    public SimpleFilterContext withParentId(String alternativeId) {
        return new SimpleFilterContext(burning, localDocumentSource, documentConfig, logger, logWriter, document, statusListener,
                                       alternativeId, documentId, mimeType, temporaryFileCreator, license, cachePath, userAdmin, userId, enhanceState, annotations, renderControl);
    }

    /**
     * A null newMimeType keeps the current one, and a null documentSource makes getCurrentDoc fall
     * back to the id string.
     */
    public SimpleFilterContext withLocalDocumentSource(DocumentSource documentSource, String newMimeType) {
        if (newMimeType == null) {
            newMimeType = this.mimeType;
        }
        return new SimpleFilterContext(burning, documentSource, documentConfig, logger, logWriter, document, statusListener,
                                       parentId, documentId, newMimeType, temporaryFileCreator, license, cachePath, userAdmin, userId, enhanceState, annotations, renderControl);
    }

    public SimpleFilterContext withRenderControl(RenderControl alternative) {
        return new SimpleFilterContext(burning, localDocumentSource, documentConfig, logger, logWriter, document, statusListener,
                                       parentId, documentId, mimeType, temporaryFileCreator, license, cachePath, userAdmin, userId, enhanceState, annotations, alternative);
    }

    @Override
    public ImageDecoder getEmbeddedImageDecoder(boolean s, String logPrefix) {
        // Creates a new decoder on each call, using parentId as its instance id and this context
        // for its settings and temporary files.
        return new EmbeddedImageDecoderImpl(logPrefix, logger, parentId, this);
    }

    public jiLogWriter getLogWriter() {
        return logWriter;
    }

    @Override
    public void setAnnotationParseError(String annotationParseError) {
        this.annotationParseError = annotationParseError;
    }

    public String getAnnotationParseError() {
        return annotationParseError;
    }

    @Override
    public boolean isAllowXML() {
        return true;
    }

    @Override
    public void setUserAdmin(boolean isAdmin) {
        this.userAdmin = isAdmin;
    }

    @Override
    public boolean isHidingTransparencyButton() {
        return false;
    }

    @Override
    public ImageHeader getImageHeader(int index, DocumentTag dt) {
        return null;
    }

    @Override
    public String getPageURL0Based(int pageNumber) {
        return null;
    }

    @Override
    public StatusListener2 getStatusListener() {
        return this;
    }

    @Override
    public boolean isHeadless() {
        return true;
    }

    @Override
    public boolean isServerBurn() {
        return burning;
    }


    @Override
    public boolean isBurnMode() {
        return false;
    }


    @Override
    public boolean getBurnToggleEnabled() {
        return false;
    }


    @Override
    public int getNumPages() {
        // One page is assumed when no page-count provider was given.
        if (document != null) {
            return document.getNumPages();
        } else {
            return 1;
        }
    }


    @Override
    public boolean isDocLocal() {
        return false;
    }


    @Override
    public Map<String, AnnotationSubstitution> getAnnotationSubsitutions() {
        return null;
    }


    @Override
    public boolean isSeparateThumbnails() {
        return false;
    }


    @Override
    public FontService getFontFactory() {
        return new FontResolver();
    }

    @Override
    public AnnotationFactory getAnnotationFactory() {
        return DefaultAnnotationFactory.getInstance();
    }


    @Override
    public void showMessage(String title, String dataString, int typeOfMessage, String helpKey, StatusListener2 parent) {
        // Dialogs are not shown; the title and text are logged under the parent id instead.
        jiLogManager.logText(parentId, "Dialogs disabled: message dialog title: " + title + ", text: " + dataString);
    }


    @Override
    public void showException(Exception e, String dataString, int typeOfException, StatusListener2 parent) {
        logger.log(dataString, e);
    }

    @Override
    public int getRotation() {
        return 0;
    }

    @Override
    public TextRenderer getFontResource(FontSpec inRequest, boolean allowFailure, StatusListener2 statusListener) {
        try {
            return FontUtils.loadFontResource(getComponent(), parentId, inRequest,
                                                             allowFailure, statusListener);
        }
        catch (Exception ex) {
            // Returns null on any failure, but logs it only when the caller did not allow failure.
            if (!allowFailure)
                logger.log("Font resource could not be loaded", ex);
            return null;
        }

    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public boolean isUserAdmin() {
        return userAdmin;
    }

    public URL resolveImageStampURL(String tiffLayerId, Color pixelColor) {
        return null;
    }

    @Override
    public boolean isDocumentOpen() {
        return true;
    }

    public MonoPrintModel getModel() {
        return null;
    }

    @Override
    public boolean recalculateTextScale() {
        return false;
    }

    public void showYesNo(String title, String text, StatusListener2 statusListener, AnnotationContext.AnnotationMarker ar) {
    }

    public String getAttachmentId() {
        return null;
    }

    @Override
    public boolean isShowBurnOnlyAnnots() {
        return true;
    }

    @Override
    public boolean getPrintingStickyNotes() {
        return true;
    }

    @Override
    public boolean isAnnotationSemiTransparent(Annotation ia, boolean isWatermark) {
        return false;
    }

    @Override
    public boolean isDraggingSelectedAnnotation() {
        return false;
    }

    @Override
    public AnnotationList getAnnotations(int page0) {
        // Requires an annotation list. A copy made from a different context type has none, and
        // this call then throws NullPointerException.
        return annotations.forPage(page0, this);
    }

    public SimpleFilterContext withAnnotations(AnnotationList replacement) {
        return new SimpleFilterContext(burning, localDocumentSource, documentConfig, logger, logWriter, document, statusListener,
                                       parentId, documentId, mimeType, temporaryFileCreator, license, cachePath, userAdmin, userId, enhanceState, replacement, renderControl);
    }


    @Override
    public Color getBackground() {
        return Color.BLACK;
    }

    @Override
    public int getFullPageFullImageRotation() {
        return 0;
    }

    @Override
    public int getFullPageFullImageFlip() {
        return 0;
    }

    @Override
    public int getFlip() {
        return 0;
    }

    @Override
    public boolean isPrintMono() {
        return false;
    }

    @Override
    public URL getImageStampAnnotationBaseUrl() {
        return ServerJarLocator.getCodeBase();
    }

    @Override
    public RenderControl getRenderControl() {
        return renderControl;
    }

    @Override
    public void paginationChanged(PaginationEvent evt) {
        // Forced and unforced pagination events map to different PageCountEvent codes. The event
        // goes through documentChanged, so it reaches a listener only when one is set.
        documentChanged(new PageCountEvent(this, evt.isForced() ? 10 : 11,
                                                           evt.getPage(), -1));
    }

    /**
     * Synchronized so that concurrent first calls all receive the same lock.
     */
    @Override
    public synchronized Lock getLock() {
        if (lock == null)
            lock = new ReentrantLock();
        return lock;
    }

    public void setMimeType(String mimeType) {
        // The mime type is fixed after construction; use withLocalDocumentSource to get a context
        // with another one.
        throw new UnsupportedOperationException();

    }
}
