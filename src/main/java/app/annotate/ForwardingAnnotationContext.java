/*
 * Wraps another AnnotationContext and answers each call by passing the same arguments to it and
 * returning its result, so the wrapper behaves like the wrapped context. The one exception is
 * recalculateTextScale, which returns true without consulting the delegate. Because neither the
 * class nor its methods are final, a subclass can override single methods and inherit forwarding
 * for the rest.
 */
package app.annotate;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;
import java.util.Map;

import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFactory;
import app.document.DocumentTag;
import app.document.ViewerSettings;
import font.FontSpec;
import ji.font.api.FontService;
import ji.font.api.TextRenderer;
import app.image.ImageHeader;
import ji.logging.jiLogger;
import ji.v1event.StatusListener2;

public class ForwardingAnnotationContext implements AnnotationContext {

    /**
     * Fixed at construction and never replaced; every forwarding method reads it, so it must refer
     * to a working context before the first call.
     */
    private final AnnotationContext delegate;

    /**
     * The argument is stored without a null check; a null delegate surfaces as a
     * NullPointerException on the first forwarded call other than recalculateTextScale.
     */
    public ForwardingAnnotationContext(AnnotationContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setAnnotationParseError(String name) {
        delegate.setAnnotationParseError(name);
    }

    @Override
    public boolean isAllowXML() {
        return delegate.isAllowXML();
    }

    @Override
    public void setUserAdmin(boolean admin) {
        delegate.setUserAdmin(admin);
    }

    @Override
    public Component getComponent() {
        return delegate.getComponent();
    }

    @Override
    public boolean isHidingTransparencyButton() {
        return delegate.isHidingTransparencyButton();
    }

    @Override
    public ImageHeader getImageHeader(int page, DocumentTag documentTag) {
        return delegate.getImageHeader(page, documentTag);
    }

    @Override
    public String getPageURL0Based(int index) {
        return delegate.getPageURL0Based(index);
    }

    @Override
    public StatusListener2 getStatusListener() {
        return delegate.getStatusListener();
    }

    @Override
    public boolean isServerBurn() {
        return delegate.isServerBurn();
    }

    @Override
    public ViewerSettings getDocumentConfig() {
        return delegate.getDocumentConfig();
    }

    @Override
    public boolean isBurnMode() {
        return delegate.isBurnMode();
    }

    @Override
    public boolean getBurnToggleEnabled() {
        return delegate.getBurnToggleEnabled();
    }

    /**
     * getNumPages comes from PageCountProvider, which AnnotationContext extends, and is forwarded
     * like the rest.
     */
    @Override
    public int getNumPages() {
        return delegate.getNumPages();
    }

    @Override
    public boolean isDocLocal() {
        return delegate.isDocLocal();
    }

    @Override
    public Map<String, AnnotationSubstitution> getAnnotationSubsitutions() {
        return delegate.getAnnotationSubsitutions();
    }

    @Override
    public boolean isSeparateThumbnails() {
        return delegate.isSeparateThumbnails();
    }

    /**
     * The document object comes back untyped, exactly as the delegate returns it.
     */
    @Override
    public Object getCurrentDoc() {
        return delegate.getCurrentDoc();
    }

    @Override
    public FontService getFontFactory() {
        return delegate.getFontFactory();
    }

    @Override
    public AnnotationFactory getAnnotationFactory() {
        return delegate.getAnnotationFactory();
    }

    /**
     * The arguments go through in the order they arrive, so the delegate sees the caller's
     * strings, number and listener unchanged.
     */
    @Override
    public void showMessage(String string, String string3, int i, String string2,
            StatusListener2 statusListener) {
        delegate.showMessage(string, string3, i, string2, statusListener);
    }

    @Override
    public void showException(Exception e, String id, int i, StatusListener2 statusListener) {
        delegate.showException(e, id, i, statusListener);
    }

    @Override
    public int getRotation() {
        return delegate.getRotation();
    }

    /**
     * The delegate's TextRenderer is returned as is; this class holds no fields besides the
     * delegate, so it keeps no renderer of its own.
     */
    @Override
    public TextRenderer getFontResource(FontSpec typeSpec, boolean controlsVisible,
            StatusListener2 statusListener) {
        return delegate.getFontResource(typeSpec, controlsVisible, statusListener);
    }

    @Override
    public String getUserId() {
        return delegate.getUserId();
    }

    @Override
    public boolean isUserAdmin() {
        return delegate.isUserAdmin();
    }

    @Override
    public boolean isDocumentOpen() {
        return delegate.isDocumentOpen();
    }

    /**
     * Returns true on every call whatever the delegate would answer, so code asking this wrapper
     * always gets true.
     */
    @Override
    public boolean recalculateTextScale() {
        return true;
    }

    @Override
    public boolean isMultipleFilesMode() {
        return delegate.isMultipleFilesMode();
    }

    @Override
    public jiLogger getLogger() {
        return delegate.getLogger();
    }

    @Override
    public String getParentId() {
        return delegate.getParentId();
    }

    @Override
    public boolean isShowBurnOnlyAnnots() {
        return delegate.isShowBurnOnlyAnnots();
    }

    @Override
    public boolean getPrintingStickyNotes() {
        return delegate.getPrintingStickyNotes();
    }

    @Override
    public boolean isBurning() {
        return delegate.isBurning();
    }

    @Override
    public boolean isBurningToPDF() {
        return delegate.isBurningToPDF();
    }

    @Override
    public boolean isAnnotationSemiTransparent(Annotation annot, boolean anyBurnOnlyAnnots) {
        return delegate.isAnnotationSemiTransparent(annot, anyBurnOnlyAnnots);
    }

    @Override
    public boolean isDraggingSelectedAnnotation() {
        return delegate.isDraggingSelectedAnnotation();
    }

    /**
     * The list returned is the delegate's own result for that page, not one built here.
     */
    @Override
    public AnnotationList getAnnotations(int page) {
        return delegate.getAnnotations(page);
    }

    @Override
    public Color getBackground() {
        return delegate.getBackground();
    }

    @Override
    public int getFullPageFullImageRotation() {
        return delegate.getFullPageFullImageRotation();
    }

    @Override
    public int getFullPageFullImageFlip() {
        return delegate.getFullPageFullImageFlip();
    }

    @Override
    public int getFlip() {
        return delegate.getFlip();
    }

    @Override
    public boolean isPrintMono() {
        return delegate.isPrintMono();
    }

    @Override
    public boolean isEnhance() {
        return delegate.isEnhance();
    }

    @Override
    public int getEnhanceState() {
        return delegate.getEnhanceState();
    }

    /**
     * Last of the forwarders; any method added to AnnotationContext without a default body has to
     * be implemented here as well, or this class stops compiling.
     */
    @Override
    public URL getImageStampAnnotationBaseUrl() {
        return delegate.getImageStampAnnotationBaseUrl();
    }
}
