/*
 * Describes what annotation code can ask of the viewer and document around it: settings, page and
 * image data, fonts, user and burn state, display transforms and the per-page annotation lists. It
 * also offers calls to report parse errors, messages and exceptions. All of this sits on top of
 * the page count it inherits from PageCountProvider. DefaultAnnotationFactory reads getParentId
 * and getDocumentConfig from it for the annotations it builds and hands it to attach.
 * ForwardingAnnotationContext wraps another instance and forwards calls to it.
 */
package app.annotate;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;
import java.util.Map;

import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFactory;
import app.document.DocumentTag;
import app.document.PageCountProvider;
import app.document.ViewerSettings;
import font.FontSpec;
import ji.font.api.FontService;
import ji.font.api.TextRenderer;
import app.image.ImageHeader;
import ji.logging.jiLogger;
import ji.v1event.StatusListener2;

/**
 * class used to pass the state of the document.
 */

public interface AnnotationContext extends PageCountProvider {

    jiLogger getLogger();

    void setAnnotationParseError(String name);

    boolean isAllowXML();
    
    void setUserAdmin(boolean admin);

    Component getComponent();

    boolean isHidingTransparencyButton();

    ImageHeader getImageHeader(int page, DocumentTag documentTag);

    String getPageURL0Based(int index);

    StatusListener2 getStatusListener();

    boolean isServerBurn();

    ViewerSettings getDocumentConfig();

    boolean isBurnMode();

    boolean getBurnToggleEnabled();
	
    boolean isDocLocal();

    Map<String, AnnotationSubstitution> getAnnotationSubsitutions();
    
    boolean isSeparateThumbnails();

    Object getCurrentDoc();

    FontService getFontFactory();

    AnnotationFactory getAnnotationFactory();

    void showMessage(String string, String string3, int i, String string2,
            StatusListener2 statusListener);

    void showException(Exception e, String id, int i, StatusListener2 statusListener);

    int getRotation();

    TextRenderer getFontResource(FontSpec typeSpec, boolean controlsVisible,
            StatusListener2 statusListener);

    String getUserId();

    boolean isUserAdmin();

    boolean isDocumentOpen();

    /**
     * ForwardingAnnotationContext answers true here without asking its delegate, unlike every
     * other method it implements.
     */
    boolean recalculateTextScale();
    
    boolean isMultipleFilesMode();

    /**
     * Declares no members, so it can serve only as a type that classes opt into; nothing else in
     * this interface refers to it.
     */
    public interface AnnotationMarker {
    }

    String getParentId();

    boolean isShowBurnOnlyAnnots();

    boolean getPrintingStickyNotes();

    boolean isBurning();

    boolean isBurningToPDF();

    boolean isAnnotationSemiTransparent(Annotation annot, boolean anyBurnOnlyAnnots);

    boolean isDraggingSelectedAnnotation();

    AnnotationList getAnnotations(int page);

    Color getBackground();
    
    int getFullPageFullImageRotation();
    
    int getFullPageFullImageFlip();

    int getFlip();

    boolean isPrintMono();

    boolean isEnhance();

    int getEnhanceState();

    URL getImageStampAnnotationBaseUrl();
    
}
