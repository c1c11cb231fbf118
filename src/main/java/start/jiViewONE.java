/*
 * Hosts one viewer component inside a browser applet and routes the calls it receives to that
 * component. The constructor builds the component, gives it this applet as its parent and lays it
 * out to fill the applet. The applet container then drives init, start, stop and destroy, and each
 * of these is passed straight on. Apart from getjiApplet, every public method is a one-line
 * forwarder for the script-facing and provider interfaces and returns the component's answer
 * unchanged. The only state is the final impl reference, and nothing here checks arguments or call
 * order, so each call reaches the component exactly as the caller made it.
 */
package start;

import java.applet.Applet;
import java.awt.BorderLayout;

import netscape.javascript.JSObject;

import valritor.jiJavaScriptAPI;
import viewer.applet.AppletProvider;
import viewer.applet.ViewONE_AppletImpl;

/**
 * The applet a page loads: it creates the viewer implementation, makes itself the
 * implementation's parent applet (parameters, code and document base, context and status go
 * through this applet's stub), shows it, passes the applet lifecycle on to it and forwards the
 * page-script API to it.
 */
public class jiViewONE extends Applet implements jiJavaScriptAPI, AppletProvider
{
  /**
   * The single component every forwarder calls. It is final and assigned in the constructor, so it
   * is never null once construction ends and is never replaced, even if setParentApplet is later
   * called with a different applet.
   */
  private final ViewONE_AppletImpl impl;

  /**
   * Runs before the container calls init, so impl already has this applet as its parent when
   * impl.init runs. impl is the only child added here and sits in BorderLayout.CENTER, so it takes
   * the whole applet area at each layout.
   */
  public jiViewONE()
  {
    impl = new ViewONE_AppletImpl();
    impl.setParentApplet(this);
    setLayout(new BorderLayout());
    add(impl, BorderLayout.CENTER);
  }

  /**
   * Returns the component itself rather than a wrapper, so a caller holding the provider interface
   * can call impl directly and skip these forwarders.
   */
  @Override
  public ViewONE_AppletImpl getjiApplet() { return impl; }
  /**
   * Each lifecycle call forwards without calling the Applet version first. Applet's own init,
   * start, stop and destroy are empty, so nothing is lost by skipping them.
   */
  @Override
  public void init() { impl.init(); }
  @Override
  public void start() { impl.start(); }
  @Override
  public void stop() { impl.stop(); }
  @Override
  public void destroy() { impl.destroy(); }
  /**
   * Focus requests aimed at the applet go to the viewer component instead. super.requestFocus is
   * never called, so the applet itself does not take focus through this path.
   */
  @Override
  public void requestFocus() { impl.requestFocus(); }
  /**
   * This class holds no resources of its own besides impl, and the impl reference stays set after
   * this call.
   */
  @Override
  public void releaseResources() { impl.releaseResources(); }
  @Override
  public boolean isInterfaceOK() { return impl.isInterfaceOK(); }
  @Override
  public int getInstanceCount() { return impl.getInstanceCount(); }
  @Override
  public String getInstanceId() { return impl.getInstanceId(); }
  /**
   * The flag is handed on as given; this class never reads it.
   */
  @Override
  public void setUsingCustomClassLoader(boolean isUsingCustomClassLoader) { impl.setUsingCustomClassLoader(isUsingCustomClassLoader); }
  /**
   * jsObject is typed Object, so whatever value a script passes reaches impl without a type check,
   * and the command name goes with it unchanged.
   */
  @Override
  public void performLinkCommand(Object jsObject, String commandName) { impl.performLinkCommand(jsObject, commandName); }
  @Override
  public String getRenderedImageChecksum() { return impl.getRenderedImageChecksum(); }
  /**
   * Whatever impl returns comes back unchanged, null included; this class does no decoding of its
   * own.
   */
  @Override
  public String getParameterDecode(String targetName) { return impl.getParameterDecode(targetName); }
  @Override
  public String getMyName() { return impl.getMyName(); }
  /**
   * Document navigation. docIndex in openDoc is passed unchecked, so any range handling for
   * negative or too-large indexes is impl's.
   */
  @Override
  public void nextDoc() { impl.nextDoc(); }
  @Override
  public void prevDoc() { impl.prevDoc(); }
  @Override
  public void firstDoc() { impl.firstDoc(); }
  @Override
  public void lastDoc() { impl.lastDoc(); }
  @Override
  public void openDoc(int docIndex) { impl.openDoc(docIndex); }
  @Override
  public int getDocIndex() { return impl.getDocIndex(); }
  @Override
  public String getDocReference() { return impl.getDocReference(); }
  @Override
  public int getNumDocs() { return impl.getNumDocs(); }
  @Override
  public void setAppletMessage(String message, int num) { impl.setAppletMessage(message, num); }
  @Override
  public void setAnnotationHideButtons(String buttonList) { impl.setAnnotationHideButtons(buttonList); }
  @Override
  public void setAnnotationHideContextButtons(String buttonList) { impl.setAnnotationHideContextButtons(buttonList); }
  @Override
  public void setAnnotationHideContextButtonsIds(String buttonList) { impl.setAnnotationHideContextButtonsIds(buttonList); }
  /**
   * The cookie list arrives as one string and goes on as one string; any splitting is impl's.
   */
  @Override
  public void setDocumentCookies(String cookieList) { impl.setDocumentCookies(cookieList); }
  @Override
  public int getEventHandlerCallbackId() { return impl.getEventHandlerCallbackId(); }
  @Override
  public void traceJavaScript(String s) { impl.traceJavaScript(s); }
  @Override
  public void setEventHandlerResponse(String response) { impl.setEventHandlerResponse(response); }
  /**
   * The int key goes straight to impl. No table of keys is kept here, so a key that was already
   * released or never issued is impl's to handle.
   */
  @Override
  public void setEventHandlerCallbackResponse(int key, String response) { impl.setEventHandlerCallbackResponse(key, response); }
  @Override
  public void releaseEventHandlerCallback(int key) { impl.releaseEventHandlerCallback(key); }
  @Override
  public String getViewerWindowInstanceId() { return impl.getViewerWindowInstanceId(); }
  /**
   * Both this method and callCustomJSFunction return Object, and whatever impl returns, null
   * included, goes back to the caller as is.
   */
  @Override
  public Object getViewerWindow(String url) { return impl.getViewerWindow(url); }
  @Override
  public Object callCustomJSFunction(String s) { return impl.callCustomJSFunction(s); }
  @Override
  public boolean isMSJVM() { return impl.isMSJVM(); }
  @Override
  public void setPrintAutoRotate(boolean auto) { impl.setPrintAutoRotate(auto); }
  @Override
  public void setPrintJobName(String name) { impl.setPrintJobName(name); }
  @Override
  public void waitForAnnotationSave() { impl.waitForAnnotationSave(); }
  @Override
  public void closeDocument() { impl.closeDocument(); }
  /**
   * The four ints keep the order x, y, width, height on the way to impl.
   */
  @Override
  public void setInnerBounds(int x, int y, int width, int height) { impl.setInnerBounds(x, y, width, height); }
  @Override
  public int getImageWidth() { return impl.getImageWidth(); }
  @Override
  public int getImageHeight() { return impl.getImageHeight(); }
  @Override
  public int getXResolution() { return impl.getXResolution(); }
  @Override
  public int getYResolution() { return impl.getYResolution(); }
  @Override
  public int getInnerWidth() { return impl.getInnerWidth(); }
  @Override
  public int getInnerHeight() { return impl.getInnerHeight(); }
  @Override
  public int getInnerX() { return impl.getInnerX(); }
  @Override
  public int getInnerY() { return impl.getInnerY(); }
  @Override
  public int getLoadCount() { return impl.getLoadCount(); }
  @Override
  public boolean isEventHandlerOK() { return impl.isEventHandlerOK(); }
  @Override
  public String getEventHandlerError() { return impl.getEventHandlerError(); }
  @Override
  public void setDescription(String description) { impl.setDescription(description); }
  @Override
  public String getDescription() { return impl.getDescription(); }
  /**
   * Three independent setter and getter pairs, one per source format, each forwarding only its own
   * flag.
   */
  @Override
  public void setBurnPDFToPDF(boolean bBurnPDFToPDF) { impl.setBurnPDFToPDF(bBurnPDFToPDF); }
  @Override
  public boolean isBurnPDFToPDF() { return impl.isBurnPDFToPDF(); }
  @Override
  public void setBurnDOCXToPDF(boolean bBurnDOCXToPDF) { impl.setBurnDOCXToPDF(bBurnDOCXToPDF); }
  @Override
  public boolean isBurnDOCXToPDF() { return impl.isBurnDOCXToPDF(); }
  @Override
  public void setBurnPPTXToPDF(boolean bBurnPPTXToPDF) { impl.setBurnPPTXToPDF(bBurnPPTXToPDF); }
  @Override
  public boolean isBurnPPTXToPDF() { return impl.isBurnPPTXToPDF(); }
  /**
   * The save calls return nothing, so isSaveComplete is the only way shown here to learn their
   * outcome. Paths go on as plain strings.
   */
  @Override
  public void save(String sFilePath) { impl.save(sFilePath); }
  @Override
  public void saveAsFormat(String sFilePath, String sFormat) { impl.saveAsFormat(sFilePath, sFormat); }
  @Override
  public void savePage(String sFilePath) { impl.savePage(sFilePath); }
  @Override
  public void saveSelected(String sFilePath) { impl.saveSelected(sFilePath); }
  @Override
  public boolean isSaveComplete() { return impl.isSaveComplete(); }
  @Override
  public void setDefaultSaveFilename(String sValue) { impl.setDefaultSaveFilename(sValue); }
  @Override
  public boolean isMultipageTif() { return impl.isMultipageTif(); }
  @Override
  public boolean isMultipageSingleFile() { return impl.isMultipageSingleFile(); }
  @Override
  public void openDirectory(String sPath) { impl.openDirectory(sPath); }
  @Override
  public void setRedactionIsSemiTransparent(boolean redactionIsSemiTransparent) { impl.setRedactionIsSemiTransparent(redactionIsSemiTransparent); }
  /**
   * The annotation ids arrive as one comma-separated string; any splitting or id lookup is impl's.
   */
  @Override
  public void setAnnotationsSemiTransparent(boolean semiTransparent, String annotationIdCSV) { impl.setAnnotationsSemiTransparent(semiTransparent, annotationIdCSV); }
  @Override
  public boolean isAnnotationsSemiTransparent(String annotationId) { return impl.isAnnotationsSemiTransparent(annotationId); }
  @Override
  public void copyPageToClipboard() { impl.copyPageToClipboard(); }
  @Override
  public void startCopyAreaToClipboard() { impl.startCopyAreaToClipboard(); }
  @Override
  public void startCopyTextToClipboard() { impl.startCopyTextToClipboard(); }
  @Override
  public void setBackgroundImageEnabled(boolean backgroundImageEnabled) { impl.setBackgroundImageEnabled(backgroundImageEnabled); }
  @Override
  public boolean isBackgroundImageEnabled() { return impl.isBackgroundImageEnabled(); }
  @Override
  public void setBackgroundImageMode(int backgroundImageMode) { impl.setBackgroundImageMode(backgroundImageMode); }
  /**
   * The background image array is filled through separate calls: initialize with a size, set items
   * by index, then use. Each is forwarded on its own, and no order or index range is enforced
   * here.
   */
  @Override
  public void setBackgroundImage(String backgroundImage, int backgroundImageWidth) { impl.setBackgroundImage(backgroundImage, backgroundImageWidth); }
  @Override
  public void initializeBackgroundImageArray(int backgroundImageArraySize) { impl.initializeBackgroundImageArray(backgroundImageArraySize); }
  @Override
  public void setBackgroundImageArrayItem(String backgroundImage, int backgroundImageArrayIndex) { impl.setBackgroundImageArrayItem(backgroundImage, backgroundImageArrayIndex); }
  @Override
  public void useBackgroundImageArray(int backgroundImageWidth) { impl.useBackgroundImageArray(backgroundImageWidth); }
  /**
   * The fore-colour override follows the same pattern as the background array: size, indexed
   * items, then use. Each step is a separate pass-through call.
   */
  @Override
  public void setOverrideImageForeColor(String overrideImageForeColorCSV) { impl.setOverrideImageForeColor(overrideImageForeColorCSV); }
  @Override
  public void initializeOverrideForeColorArray(int overrideForeColorArraySize) { impl.initializeOverrideForeColorArray(overrideForeColorArraySize); }
  @Override
  public void setOverrideForeColorArrayItem(String foreColorCSV, int overrideForeColorArrayIndex) { impl.setOverrideForeColorArrayItem(foreColorCSV, overrideForeColorArrayIndex); }
  @Override
  public void useOverrideForeColorArray() { impl.useOverrideForeColorArray(); }
  @Override
  public void showImageBackColorDialog() { impl.showImageBackColorDialog(); }
  @Override
  public void showImageForeColorDialog() { impl.showImageForeColorDialog(); }
  @Override
  public void setStickyAnnotations(boolean trueOrFalse) { impl.setStickyAnnotations(trueOrFalse); }
  @Override
  public void openFile(String sFileRef, int index) { impl.openFile(sFileRef, index); }
  /**
   * The array reference and the length travel as two separate arguments, and nothing here checks
   * that byteArrayLength fits within byteArray.length.
   */
  @Override
  public void openByteArray(byte[] byteArray, int byteArrayLength) { impl.openByteArray(byteArray, byteArrayLength); }
  /**
   * callId is passed through untouched; any tie between this call and a later reply is kept by
   * impl.
   */
  @Override
  public void openList(String sValue, int callId) { impl.openList(sValue, callId); }
  @Override
  public void reloadList() { impl.reloadList(); }
  /**
   * The document, page, thumbnail and separator arrays below are each sized by an initialize call
   * and filled by an indexed setter. All of these are plain forwards with no bounds checks.
   */
  @Override
  public void initializeDocumentArray(int documentArraySize) { impl.initializeDocumentArray(documentArraySize); }
  @Override
  public void setDocumentArray(String documentURL, int documentArrayIndex) { impl.setDocumentArray(documentURL, documentArrayIndex); }
  @Override
  public void openDocumentArray(int documentArrayIndex) { impl.openDocumentArray(documentArrayIndex); }
  @Override
  public void initializePageArray(int pageArraySize) { impl.initializePageArray(pageArraySize); }
  @Override
  public void initializePageAndThumbsArray(int pageAndThumbArraySize) { impl.initializePageAndThumbsArray(pageAndThumbArraySize); }
  @Override
  public void initializeLabels(int pageLabelsSize) { impl.initializeLabels(pageLabelsSize); }
  @Override
  public void initializeSeparatorArray(int separatorArraySize) { impl.initializeSeparatorArray(separatorArraySize); }
  @Override
  public void setImageSaveURL(String imageSaveUrl, int callId, boolean enabled) { impl.setImageSaveURL(imageSaveUrl, callId, enabled); }
  @Override
  public void clearLabels() { impl.clearLabels(); }
  /**
   * All five label arguments keep their order on the way to impl.
   */
  @Override
  public void setLabel(String labelText, String labelImageFile, String colorCodes, String magColorCodes, int numPagesLabeled) { impl.setLabel(labelText, labelImageFile, colorCodes, magColorCodes, numPagesLabeled); }
  @Override
  public void useLabels() { impl.useLabels(); }
  @Override
  public void clearDocLabels() { impl.clearDocLabels(); }
  @Override
  public void initializeDocLabels(int docLabelsSize) { impl.initializeDocLabels(docLabelsSize); }
  @Override
  public void setDocLabel(String labelText, String bgColor, int labelIndex) { impl.setDocLabel(labelText, bgColor, labelIndex); }
  @Override
  public void useDocLabels() { impl.useDocLabels(); }
  @Override
  public void setPageArray(String pageURL, int pageArrayIndex) { impl.setPageArray(pageURL, pageArrayIndex); }
  @Override
  public void setSeparatorArray(String separatorURL, int separatorArrayIndex) { impl.setSeparatorArray(separatorURL, separatorArrayIndex); }
  @Override
  public void setThumbsArray(String thumbsURL, int thumbsArrayIndex) { impl.setThumbsArray(thumbsURL, thumbsArrayIndex); }
  @Override
  public void openPageArray(int pageArrayIndex) { impl.openPageArray(pageArrayIndex); }
  @Override
  public void openSeparatorArray() { impl.openSeparatorArray(); }
  @Override
  public void makeThumbnailVisible(int thumbVisibleIndex) { impl.makeThumbnailVisible(thumbVisibleIndex); }
  @Override
  public void selectPage(int selectPageNum) { impl.selectPage(selectPageNum); }
  @Override
  public int getPrefetchPages() { return impl.getPrefetchPages(); }
  @Override
  public void setPrefetchPages(int prefetchCount) { impl.setPrefetchPages(prefetchCount); }
  @Override
  public int getPrefetchThumbs() { return impl.getPrefetchThumbs(); }
  @Override
  public void setPrefetchThumbs(int prefetchCount) { impl.setPrefetchThumbs(prefetchCount); }
  @Override
  public void setPage(int pageNum) { impl.setPage(pageNum); }
  @Override
  public void nextPage() { impl.nextPage(); }
  @Override
  public void previousPage() { impl.previousPage(); }
  @Override
  public int getPage() { return impl.getPage(); }
  @Override
  public String getPageObject() { return impl.getPageObject(); }
  /**
   * Returns the array impl returns; no copy is made here.
   */
  @Override
  public String[] getPageObjects() { return impl.getPageObjects(); }
  @Override
  public void setHyperlink(String url, boolean openNewWindow) { impl.setHyperlink(url, openNewWindow); }
  @Override
  public String getSelection() { return impl.getSelection(); }
  @Override
  public void clearHyperlink() { impl.clearHyperlink(); }
  @Override
  public void invert() { impl.invert(); }
  @Override
  public void setInverted(boolean isInverted) { impl.setInverted(isInverted); }
  @Override
  public boolean isInverted() { return impl.isInverted(); }
  @Override
  public void toggleAdjustTool() { impl.toggleAdjustTool(); }
  @Override
  public boolean isAdjustToolVisible() { return impl.isAdjustToolVisible(); }
  @Override
  public void setAdjustToolVisible(boolean visible) { impl.setAdjustToolVisible(visible); }
  @Override
  public void setEnhance(boolean enhance) { impl.setEnhance(enhance); }
  @Override
  public boolean isEnhance() { return impl.isEnhance(); }
  @Override
  public void setEnhanceMode(int mode) { impl.setEnhanceMode(mode); }
  @Override
  public int getEnhanceMode() { return impl.getEnhanceMode(); }
  @Override
  public void setFlip(int flip) { impl.setFlip(flip); }
  @Override
  public int getFlip() { return impl.getFlip(); }
  @Override
  public void setDocumentId(String sValue) { impl.setDocumentId(sValue); }
  @Override
  public String getDocumentId() { return impl.getDocumentId(); }
  @Override
  public void setAllowTextRubberband(boolean allowTextRubberband) { impl.setAllowTextRubberband(allowTextRubberband); }
  @Override
  public void setShowExternalEmailImages(boolean showExternalEmailImages) { impl.setShowExternalEmailImages(showExternalEmailImages); }
  /**
   * setRotationAll and setRotation reach two different impl methods, so they are not
   * interchangeable here.
   */
  @Override
  public void setRotationAll(int rotation) { impl.setRotationAll(rotation); }
  @Override
  public void setRotation(int rotation) { impl.setRotation(rotation); }
  @Override
  public void setShowAnnotations(boolean show) { impl.setShowAnnotations(show); }
  @Override
  public boolean isShowAnnotations() { return impl.isShowAnnotations(); }
  @Override
  public void initializeRotationArray(int rotationArraySize) { impl.initializeRotationArray(rotationArraySize); }
  /**
   * This is the only setter in the rotation group that returns a result, and it passes impl's
   * boolean back.
   */
  @Override
  public boolean setRotationArray(int rotation, int pageIndex) { return impl.setRotationArray(rotation, pageIndex); }
  @Override
  public void applyRotationArray() { impl.applyRotationArray(); }
  @Override
  public int getRotation() { return impl.getRotation(); }
  @Override
  public int getRotationTransformation(int rotation) { return impl.getRotationTransformation(rotation); }
  @Override
  public void rotateClockwise() { impl.rotateClockwise(); }
  /**
   * rotateAnticlockwise and rotateCounterclockwise forward to two separate impl methods rather
   * than one calling the other, so each keeps whatever behaviour impl gives it.
   */
  @Override
  public void rotateAnticlockwise() { impl.rotateAnticlockwise(); }
  @Override
  public void rotateCounterclockwise() { impl.rotateCounterclockwise(); }
  @Override
  public void rotate180() { impl.rotate180(); }
  /**
   * The scale here is an int. It reaches impl unconverted and is separate from the double zoom
   * values used further down.
   */
  @Override
  public void setScale(int scale) { impl.setScale(scale); }
  @Override
  public int getScale() { return impl.getScale(); }
  @Override
  public void setView(int initialView) { impl.setView(initialView); }
  /**
   * The pattern array reference is passed as is, along with both matching flags.
   */
  @Override
  public void findMultiple(String[] findPatterns, boolean isMatchCase, boolean isWholeWord) { impl.findMultiple(findPatterns, isMatchCase, isWholeWord); }
  @Override
  public void find(String findPattern, boolean isMatchCase, boolean isWholeWord) { impl.find(findPattern, isMatchCase, isWholeWord); }
  @Override
  public void clearFindResults() { impl.clearFindResults(); }
  @Override
  public void cancelFind() { impl.cancelFind(); }
  @Override
  public void nextFindResult() { impl.nextFindResult(); }
  @Override
  public void prevFindResult() { impl.prevFindResult(); }
  @Override
  public int getView() { return impl.getView(); }
  @Override
  public void setScrollbars(boolean showScrollbars) { impl.setScrollbars(showScrollbars); }
  @Override
  public boolean isScrollbars() { return impl.isScrollbars(); }
  @Override
  public void setDraggingEnabled(boolean draggingEnabled) { impl.setDraggingEnabled(draggingEnabled); }
  @Override
  public boolean isDraggingEnabled() { return impl.isDraggingEnabled(); }
  @Override
  public void setAreaZoomEnabled(boolean areaZoomEnabled) { impl.setAreaZoomEnabled(areaZoomEnabled); }
  @Override
  public boolean isAreaZoomEnabled() { return impl.isAreaZoomEnabled(); }
  @Override
  public void setAreaZoom(boolean areaZoom) { impl.setAreaZoom(areaZoom); }
  @Override
  public void toggleAreaZoom() { impl.toggleAreaZoom(); }
  @Override
  public boolean isAreaZoom() { return impl.isAreaZoom(); }
  /**
   * The state list is read and written as a single string; any format or parsing belongs to impl.
   */
  @Override
  public String getStates() { return impl.getStates(); }
  @Override
  public void setStates(String stateList) { impl.setStates(stateList); }
  @Override
  public void setStatusBar(boolean showStatusBar) { impl.setStatusBar(showStatusBar); }
  @Override
  public boolean isStatusBar() { return impl.isStatusBar(); }
  @Override
  public void setPrinter(String printerName) { impl.setPrinter(printerName); }
  @Override
  public void setPrintDialog(boolean showDialog) { impl.setPrintDialog(showDialog); }
  @Override
  public boolean isPrintDialog() { return impl.isPrintDialog(); }
  @Override
  public void toggleMagnifier() { impl.toggleMagnifier(); }
  @Override
  public void setMagnifier(boolean trueOrFalse) { impl.setMagnifier(trueOrFalse); }
  @Override
  public boolean isMagnifier() { return impl.isMagnifier(); }
  @Override
  public void setMagnifierInternal(boolean isMagnifierInternal) { impl.setMagnifierInternal(isMagnifierInternal); }
  @Override
  public void setMagFactor(int newMagFactor) { impl.setMagFactor(newMagFactor); }
  @Override
  public int getMagFactor() { return impl.getMagFactor(); }
  @Override
  public void setMagBounds(int left, int top, int magWidth, int magHeight) { impl.setMagBounds(left, top, magWidth, magHeight); }
  @Override
  public void setPDFPixelDepth(int pixelDepth) { impl.setPDFPixelDepth(pixelDepth); }
  @Override
  public int getPDFPixelDepth() { return impl.getPDFPixelDepth(); }
  @Override
  public void setPDFResolution(int pdfResolution) { impl.setPDFResolution(pdfResolution); }
  @Override
  public int getPDFResolution() { return impl.getPDFResolution(); }
  @Override
  public void setAutoLimitPDFResolution(boolean autoLimit) { impl.setAutoLimitPDFResolution(autoLimit); }
  @Override
  public boolean isAutoLimitPDFResolution() { return impl.isAutoLimitPDFResolution(); }
  @Override
  public void setAutoLimitPDFMemoryValue(int memoryLimitValue) { impl.setAutoLimitPDFMemoryValue(memoryLimitValue); }
  @Override
  public int getAutoLimitPDFMemoryValue() { return impl.getAutoLimitPDFMemoryValue(); }
  @Override
  public void setFileButtons(boolean showFileButtons) { impl.setFileButtons(showFileButtons); }
  @Override
  public boolean isFileButtons() { return impl.isFileButtons(); }
  @Override
  public void setPrintButtons(boolean showPrintButtons) { impl.setPrintButtons(showPrintButtons); }
  @Override
  public boolean isPrintButtons() { return impl.isPrintButtons(); }
  @Override
  public void setImageButtons(boolean showImageButtons) { impl.setImageButtons(showImageButtons); }
  @Override
  public boolean isImageButtons() { return impl.isImageButtons(); }
  @Override
  public void setTopButtons(boolean showTopButtons) { impl.setTopButtons(showTopButtons); }
  @Override
  public boolean isTopButtons() { return impl.isTopButtons(); }
  @Override
  public void setViewAndTopButtons(boolean showViewAndTopButtons) { impl.setViewAndTopButtons(showViewAndTopButtons); }
  @Override
  public boolean isViewAndTopButtons() { return impl.isViewAndTopButtons(); }
  @Override
  public void setEventHandler(String path) { impl.setEventHandler(path); }
  @Override
  public void registerEventInterest(int id) { impl.registerEventInterest(id); }
  @Override
  public void registerEventsInterest(String idList) { impl.registerEventsInterest(idList); }
  @Override
  public void unregisterEventInterest(int id) { impl.unregisterEventInterest(id); }
  @Override
  public void clearEventInterest() { impl.clearEventInterest(); }
  @Override
  public void setServerEventHandler(String path) { impl.setServerEventHandler(path); }
  @Override
  public void setNewWindowVisible(boolean newWindowVisible) { impl.setNewWindowVisible(newWindowVisible); }
  @Override
  public boolean isNewWindowVisible() { return impl.isNewWindowVisible(); }
  @Override
  public void setNewWindowButtons(boolean newWindowButtonsVisible) { impl.setNewWindowButtons(newWindowButtonsVisible); }
  @Override
  public boolean isNewWindowButtons() { return impl.isNewWindowButtons(); }
  @Override
  public void setViewButtons(boolean viewButtonsVisible) { impl.setViewButtons(viewButtonsVisible); }
  @Override
  public boolean isViewButtons() { return impl.isViewButtons(); }
  @Override
  public void setAllButtons(boolean allButtonsVisible) { impl.setAllButtons(allButtonsVisible); }
  @Override
  public boolean isAllButtons() { return impl.isAllButtons(); }
  @Override
  public void setPageButtons(boolean pageButtonsVisible) { impl.setPageButtons(pageButtonsVisible); }
  @Override
  public boolean isPageButtons() { return impl.isPageButtons(); }
  @Override
  public void setFileKeys(boolean fileKeysEnabled) { impl.setFileKeys(fileKeysEnabled); }
  @Override
  public boolean isFileKeys() { return impl.isFileKeys(); }
  @Override
  public void setPrintKeys(boolean printKeysEnabled) { impl.setPrintKeys(printKeysEnabled); }
  @Override
  public boolean isPrintKeys() { return impl.isPrintKeys(); }
  @Override
  public void setImageKeys(boolean imageKeysEnabled) { impl.setImageKeys(imageKeysEnabled); }
  @Override
  public boolean isImageKeys() { return impl.isImageKeys(); }
  @Override
  public void setPageKeys(boolean pageKeysEnabled) { impl.setPageKeys(pageKeysEnabled); }
  @Override
  public boolean isPageKeys() { return impl.isPageKeys(); }
  @Override
  public void setSelectKeys(boolean selectKeysEnabled) { impl.setSelectKeys(selectKeysEnabled); }
  @Override
  public boolean isSelectKeys() { return impl.isSelectKeys(); }
  @Override
  public void setViewKeys(boolean viewKeysEnabled) { impl.setViewKeys(viewKeysEnabled); }
  @Override
  public boolean isViewKeys() { return impl.isViewKeys(); }
  @Override
  public void setAllKeys(boolean allKeysEnabled) { impl.setAllKeys(allKeysEnabled); }
  @Override
  public boolean isAllKeys() { return impl.isAllKeys(); }
  @Override
  public void setFileMenus(boolean fileMenusEnabled) { impl.setFileMenus(fileMenusEnabled); }
  @Override
  public boolean isFileMenus() { return impl.isFileMenus(); }
  @Override
  public void setPreferenceMenus(boolean preferenceMenusEnabled) { impl.setPreferenceMenus(preferenceMenusEnabled); }
  @Override
  public boolean isPreferenceMenus() { return impl.isPreferenceMenus(); }
  @Override
  public void setPrintMonoAllowed(boolean printMonoAllowed) { impl.setPrintMonoAllowed(printMonoAllowed); }
  @Override
  public boolean isPrintMonoAllowed() { return impl.isPrintMonoAllowed(); }
  @Override
  public void setPrintMenus(boolean printMenusEnabled) { impl.setPrintMenus(printMenusEnabled); }
  @Override
  public boolean isPrintMenus() { return impl.isPrintMenus(); }
  @Override
  public void setCacheMenus(boolean cacheMenusEnabled) { impl.setCacheMenus(cacheMenusEnabled); }
  @Override
  public boolean isCacheMenus() { return impl.isCacheMenus(); }
  @Override
  public void setImageMenus(boolean imageMenusEnabled) { impl.setImageMenus(imageMenusEnabled); }
  @Override
  public boolean isImageMenus() { return impl.isImageMenus(); }
  @Override
  public void setViewMenus(boolean viewMenusEnabled) { impl.setViewMenus(viewMenusEnabled); }
  @Override
  public boolean isViewMenus() { return impl.isViewMenus(); }
  @Override
  public void setPageMenus(boolean pageMenusEnabled) { impl.setPageMenus(pageMenusEnabled); }
  @Override
  public boolean isPageMenus() { return impl.isPageMenus(); }
  @Override
  public void setSelectMenus(boolean selectMenusEnabled) { impl.setSelectMenus(selectMenusEnabled); }
  @Override
  public boolean isSelectMenus() { return impl.isSelectMenus(); }
  @Override
  public void setAllMenus(boolean allMenusEnabled) { impl.setAllMenus(allMenusEnabled); }
  @Override
  public boolean isAllMenus() { return impl.isAllMenus(); }
  @Override
  public String getCompany() { return impl.getCompany(); }
  public String getVersion() { return impl.getVersion(); }
  /**
   * Overrides Applet.getAppletInfo, the string an applet reports about itself; here the text comes
   * from impl.
   */
  @Override
  public String getAppletInfo() { return impl.getAppletInfo(); }
  @Override
  public String getCacheFile() { return impl.getCacheFile(); }
  @Override
  public String getCacheRoot() { return impl.getCacheRoot(); }
  @Override
  public void setAppletBorder(boolean hasAppletBorder) { impl.setAppletBorder(hasAppletBorder); }
  @Override
  public boolean isAppletBorder() { return impl.isAppletBorder(); }
  @Override
  public int getXScroll() { return impl.getXScroll(); }
  @Override
  public int getYScroll() { return impl.getYScroll(); }
  @Override
  public void setYScroll(int yScroll) { impl.setYScroll(yScroll); }
  @Override
  public void setXYScroll(int xScroll, int yScroll) { impl.setXYScroll(xScroll, yScroll); }
  /**
   * Sets zoom and both scroll offsets in one impl call. Calling setZoomRate and then setXYScroll
   * would instead be two calls with a state in between.
   */
  @Override
  public void setZoomAndXYScroll(double zoomRate, int xScroll, int yScroll) { impl.setZoomAndXYScroll(zoomRate, xScroll, yScroll); }
  @Override
  public void setZoomRate(double zoomRate) { impl.setZoomRate(zoomRate); }
  @Override
  public double getZoomRate() { return impl.getZoomRate(); }
  @Override
  public void setZoom(double zoom) { impl.setZoom(zoom); }
  @Override
  public double getZoom() { return impl.getZoom(); }
  @Override
  public void zoomIn() { impl.zoomIn(); }
  /**
   * The two corner points come first, then fitWithin and alignment, in the same order impl
   * receives them.
   */
  @Override
  public void zoomArea(int x1, int y1, int x2, int y2, boolean fitWithin, int alignment) { impl.zoomArea(x1, y1, x2, y2, fitWithin, alignment); }
  @Override
  public void zoomOut() { impl.zoomOut(); }
  @Override
  public void zoom100() { impl.zoom100(); }
  @Override
  public void printDocument() { impl.printDocument(); }
  @Override
  public void printTransformed() { impl.printTransformed(); }
  @Override
  public void printPage() { impl.printPage(); }
  @Override
  public void setPrintCopies(int printCopies) { impl.setPrintCopies(printCopies); }
  @Override
  public void clearSelections() { impl.clearSelections(); }
  @Override
  public void printSelected() { impl.printSelected(); }
  @Override
  public void printRange() { impl.printRange(); }
  @Override
  public void printVisible() { impl.printVisible(); }
  @Override
  public void setPrintHeader(String printHeader) { impl.setPrintHeader(printHeader); }
  @Override
  public void setImageTooLargePrintHeader(String imageTooLargePrintHeader) { impl.setImageTooLargePrintHeader(imageTooLargePrintHeader); }
  @Override
  public String getTransformation() { return impl.getTransformation(); }
  @Override
  public void setBrightness(int newBrightness) { impl.setBrightness(newBrightness); }
  @Override
  public void resetBrightness() { impl.resetBrightness(); }
  @Override
  public int getBrightness() { return impl.getBrightness(); }
  @Override
  public void setContrast(int newContrast) { impl.setContrast(newContrast); }
  @Override
  public void resetContrast() { impl.resetContrast(); }
  @Override
  public int getContrast() { return impl.getContrast(); }
  @Override
  public void setLuminance(int newLuminance) { impl.setLuminance(newLuminance); }
  @Override
  public void resetLuminance() { impl.resetLuminance(); }
  /**
   * The timeout group forwards each call on its own; no timer runs in this class.
   */
  @Override
  public void wakeUp() { impl.wakeUp(); }
  @Override
  public boolean isTimedOut() { return impl.isTimedOut(); }
  @Override
  public void setTimeout(int newTimeout) { impl.setTimeout(newTimeout); }
  @Override
  public int getTimeout() { return impl.getTimeout(); }
  @Override
  public void stopTimeout() { impl.stopTimeout(); }
  @Override
  public int getTimeLeft() { return impl.getTimeLeft(); }
  @Override
  public int getLuminance() { return impl.getLuminance(); }
  @Override
  public void setMagOptions(boolean isMagOptions) { impl.setMagOptions(isMagOptions); }
  @Override
  public boolean isMagOptions() { return impl.isMagOptions(); }
  @Override
  public void setZoom100Options(boolean isZoom100Options) { impl.setZoom100Options(isZoom100Options); }
  @Override
  public boolean isZoom100Options() { return impl.isZoom100Options(); }
  @Override
  public void setFlipOptions(boolean isFlipOptions) { impl.setFlipOptions(isFlipOptions); }
  @Override
  public boolean isFlipOptions() { return impl.isFlipOptions(); }
  @Override
  public void setInfoOptions(boolean isInfoOptions) { impl.setInfoOptions(isInfoOptions); }
  @Override
  public boolean isInfoOptions() { return impl.isInfoOptions(); }
  @Override
  public void setClipOptions(boolean isClipOptions) { impl.setClipOptions(isClipOptions); }
  @Override
  public boolean isClipOptions() { return impl.isClipOptions(); }
  @Override
  public void setAdjustOptions(boolean isAdjustOptions) { impl.setAdjustOptions(isAdjustOptions); }
  @Override
  public boolean isAdjustOptions() { return impl.isAdjustOptions(); }
  @Override
  public void setInvertButtons(boolean invertButtonsEnabled) { impl.setInvertButtons(invertButtonsEnabled); }
  @Override
  public void setInvertMenus(boolean invertMenusEnabled) { impl.setInvertMenus(invertMenusEnabled); }
  @Override
  public void setInvertKeys(boolean invertKeysEnabled) { impl.setInvertKeys(invertKeysEnabled); }
  @Override
  public boolean isInvertButtons() { return impl.isInvertButtons(); }
  @Override
  public boolean isInvertKeys() { return impl.isInvertKeys(); }
  @Override
  public boolean isInvertMenus() { return impl.isInvertMenus(); }
  @Override
  public boolean isImageOK() { return impl.isImageOK(); }
  @Override
  public boolean isCacheAccessFailed() { return impl.isCacheAccessFailed(); }
  @Override
  public void setImageForeColor(String foreColor) { impl.setImageForeColor(foreColor); }
  @Override
  public void setImageBackColor(String backColor) { impl.setImageBackColor(backColor); }
  /**
   * Index items are added and removed by name; duplicate or unknown names are handled by impl.
   */
  @Override
  public void addDocumentIndexItem(String indexName, int docIndex) { impl.addDocumentIndexItem(indexName, docIndex); }
  @Override
  public void removeDocumentIndexItem(String indexName) { impl.removeDocumentIndexItem(indexName); }
  @Override
  public void setIndexListFile(String listFile) { impl.setIndexListFile(listFile); }
  @Override
  public void setDocumentIndexListFile(String docListFile) { impl.setDocumentIndexListFile(docListFile); }
  @Override
  public void setAnnotationBurnURL(String annotationBurnUrl) { impl.setAnnotationBurnURL(annotationBurnUrl); }
  @Override
  public void setFileNetCOLDTemplateResource(String resolvedPath) { impl.setFileNetCOLDTemplateResource(resolvedPath); }
  @Override
  public void setStreamerURL(String streamerUrl) { impl.setStreamerURL(streamerUrl); }
  @Override
  public void setStreamerEnabled(boolean streamerEnabled) { impl.setStreamerEnabled(streamerEnabled); }
  @Override
  public void setAnnotationFile(String annotationFile) { impl.setAnnotationFile(annotationFile); }
  @Override
  public void setAnnotationTemplate(String annotationTemplateRef) { impl.setAnnotationTemplate(annotationTemplateRef); }
  @Override
  public void reloadAnnotations() { impl.reloadAnnotations(); }
  @Override
  public void saveAnnotations() { impl.saveAnnotations(); }
  @Override
  public void burnAnnotations(boolean burnOnSave) { impl.burnAnnotations(burnOnSave); }
  @Override
  public boolean isAnnotationsUpdated() { return impl.isAnnotationsUpdated(); }
  @Override
  public void setAnnotationSave(String annotationSave) { impl.setAnnotationSave(annotationSave); }
  @Override
  public void setAnnotationSaveServlet(String annotationSaveServlet) { impl.setAnnotationSaveServlet(annotationSaveServlet); }
  @Override
  public void setAnnotationSavePost(String annotationSavePost) { impl.setAnnotationSavePost(annotationSavePost); }
  @Override
  public void setAnnotationPostPrefix(String annotationPostPrefix) { impl.setAnnotationPostPrefix(annotationPostPrefix); }
  @Override
  public void setAnnotateEdit(boolean annotateEdit) { impl.setAnnotateEdit(annotateEdit); }
  @Override
  public boolean isAnnotateEdit() { return impl.isAnnotateEdit(); }
  @Override
  public void setImageToolbarCollapsed(boolean imageToolbarCollapsed) { impl.setImageToolbarCollapsed(imageToolbarCollapsed); }
  @Override
  public void setViewToolbarCollapsed(boolean viewToolbarCollapsed) { impl.setViewToolbarCollapsed(viewToolbarCollapsed); }
  @Override
  public void showAnnotationToolbar(boolean show) { impl.showAnnotationToolbar(show); }
  @Override
  public boolean isAnnotationToolbar() { return impl.isAnnotationToolbar(); }
  /**
   * Annotation queries return strings or counts straight from impl, and no caching is done here.
   */
  @Override
  public int getNumAnnotations(String annotationTypeCode, int pageNum) { return impl.getNumAnnotations(annotationTypeCode, pageNum); }
  @Override
  public String getAnnotationLabels(String annotationTypeCode, int pageNum, int annotationIndex) { return impl.getAnnotationLabels(annotationTypeCode, pageNum, annotationIndex); }
  @Override
  public String getAnnotation(String annotationRef) { return impl.getAnnotation(annotationRef); }
  @Override
  public String getAnnotationByID(String annotationId) { return impl.getAnnotationByID(annotationId); }
  @Override
  public String getActiveAnnotation() { return impl.getActiveAnnotation(); }
  @Override
  public String getAnnotationOnPage(String extendedAnnotationRef, int pageNum) { return impl.getAnnotationOnPage(extendedAnnotationRef, pageNum); }
  @Override
  public void signalRender() { impl.signalRender(); }
  /**
   * The add, modify and delete calls return impl's boolean unchanged, so a false from impl reaches
   * the script as false.
   */
  @Override
  public boolean addAnnotation(String annotationProperties) { return impl.addAnnotation(annotationProperties); }
  /**
   * startModifyAnnotations and endModifyAnnotations are forwarded independently, and nothing here
   * makes sure an end follows a start.
   */
  @Override
  public void startModifyAnnotations() { impl.startModifyAnnotations(); }
  @Override
  public void endModifyAnnotations() { impl.endModifyAnnotations(); }
  @Override
  public boolean modifyAnnotation(String annotationId, String newAnnotationProperties) { return impl.modifyAnnotation(annotationId, newAnnotationProperties); }
  @Override
  public boolean modifyMultipleAnnotation(String annotationIdCSV, String newAnnotationProperties) { return impl.modifyMultipleAnnotation(annotationIdCSV, newAnnotationProperties); }
  @Override
  public boolean deleteAnnotation(String annotationId) { return impl.deleteAnnotation(annotationId); }
  @Override
  public boolean deleteAllAnnotations(String annotationType, int pageNum) { return impl.deleteAllAnnotations(annotationType, pageNum); }
  @Override
  public void startAnnotation(String annotationType) { impl.startAnnotation(annotationType); }
  @Override
  public void setUseDefaultAnnotationPropertyDelimiters(boolean useDefaultDelimiters) { impl.setUseDefaultAnnotationPropertyDelimiters(useDefaultDelimiters); }
  @Override
  public void startAnnotationWithProperties(String annotationType, String defaultProperties) { impl.startAnnotationWithProperties(annotationType, defaultProperties); }
  @Override
  public void endAnnotation() { impl.endAnnotation(); }
  /**
   * The stamp calls pass value, date and index as given; range checks on stampIndex belong to
   * impl.
   */
  @Override
  public void addAnnotationStamp(String stampValue, String stampDate) { impl.addAnnotationStamp(stampValue, stampDate); }
  @Override
  public boolean setAnnotationStampText(String stampValue, int stampIndex) { return impl.setAnnotationStampText(stampValue, stampIndex); }
  @Override
  public void clearAnnotationStamps() { impl.clearAnnotationStamps(); }
  @Override
  public boolean insertAnnotationStamp(String stampValue, int stampIndex, String stampDate) { return impl.insertAnnotationStamp(stampValue, stampIndex, stampDate); }
  @Override
  public boolean removeAnnotationStamp(int stampIndex) { return impl.removeAnnotationStamp(stampIndex); }
  @Override
  public void addAnnotationStampWithProperties(String stampValue, String stampDate, String stampFont) { impl.addAnnotationStampWithProperties(stampValue, stampDate, stampFont); }
  @Override
  public String getAnnotationError() { return impl.getAnnotationError(); }
  @Override
  public String getSelectedAnnotations() { return impl.getSelectedAnnotations(); }
  @Override
  public boolean selectAnnotation(String annotationId) { return impl.selectAnnotation(annotationId); }
  @Override
  public void setDefaultSelectAnnotation(boolean defaultSelectedState) { impl.setDefaultSelectAnnotation(defaultSelectedState); }
  /**
   * Pure pass-through of both strings, with the parsing done by impl.
   */
  @Override
  public String parseProperty(String annotationProperties, String annotationProperty) { return impl.parseProperty(annotationProperties, annotationProperty); }
  @Override
  public void setDelimiter(String delim) { impl.setDelimiter(delim); }
  @Override
  public String getDelimiter() { return impl.getDelimiter(); }
  @Override
  public int getNumPages() { return impl.getNumPages(); }
  @Override
  public void setRulerScale(double pixelsPerInUnit) { impl.setRulerScale(pixelsPerInUnit); }
  @Override
  public void setRulerUnits(String rulerUnits) { impl.setRulerUnits(rulerUnits); }
  @Override
  public void refreshBrowserCookies() { impl.refreshBrowserCookies(); }
  @Override
  public void setAppletEnabled(boolean appletEnabled) { impl.setAppletEnabled(appletEnabled); }
  @Override
  public void regenerateImage() { impl.regenerateImage(); }
  @Override
  public void evaluateCustomButtons() { impl.evaluateCustomButtons(); }
  @Override
  public void setViewerActive(boolean customViewerActive) { impl.setViewerActive(customViewerActive); }
  @Override
  public void setBase64Supported(boolean base64Supported) { impl.setBase64Supported(base64Supported); }
  @Override
  public boolean startUserDragMode(String customCursorUrl) { return impl.startUserDragMode(customCursorUrl); }
  @Override
  public void endUserDragMode(String callbackId) { impl.endUserDragMode(callbackId); }
  @Override
  public boolean isUserDragMode() { return impl.isUserDragMode(); }
  /**
   * The JSObject callbacks come from the page's script engine through netscape.javascript and are
   * handed over as is, alongside the file name and filter name.
   */
  @Override
  public void grabImage(String fileName, JSObject jsCallback, String imageFilter, JSObject imageFilterParams, JSObject jsErrorCallback) { impl.grabImage(fileName, jsCallback, imageFilter, imageFilterParams, jsErrorCallback); }
  @Override
  public void addPageToArray(String refString) { impl.addPageToArray(refString); }
  @Override
  public void setDocButtons(boolean b) { impl.setDocButtons(b); }
  @Override
  public boolean isDocButtons() { return impl.isDocButtons(); }
  @Override
  public void setZoom100Buttons(boolean b) { impl.setZoom100Buttons(b); }
  @Override
  public boolean isZoom100Buttons() { return impl.isZoom100Buttons(); }
  @Override
  public String getImageProperties() { return impl.getImageProperties(); }
  @Override
  public boolean isReady() { return impl.isReady(); }
  @Override
  public boolean isAppletShuttingDown() { return impl.isAppletShuttingDown(); }
  /**
   * Both unload hooks return impl's Object result directly to the calling script.
   */
  @Override
  public Object onBeforeUnload(String event) { return impl.onBeforeUnload(event); }
  @Override
  public Object onBeforeUnloadResponse(boolean shouldStop) { return impl.onBeforeUnloadResponse(shouldStop); }
  /**
   * Lets a caller replace the parent set in the constructor with another applet. The impl field
   * itself stays the same.
   */
  @Override
  public void setParentApplet(Applet parentApplet) { impl.setParentApplet(parentApplet); }
  @Override
  public void setInstallationPath(String installPath) { impl.setInstallationPath(installPath); }
  /**
   * Each byte array is passed by reference, and no copy is taken here.
   */
  @Override
  public void setCachedVersionInfo(byte[] cachedVersionInfo) { impl.setCachedVersionInfo(cachedVersionInfo); }
  @Override
  public void setCachedMessageInfo(byte[] cachedMessageInfo, String mode) { impl.setCachedMessageInfo(cachedMessageInfo, mode); }
  @Override
  public void setCachedLicInfo(byte[] cachedLicInfo) { impl.setCachedLicInfo(cachedLicInfo); }
  /**
   * The set, get and remove calls for custom parameters all return the String impl gives back,
   * null included.
   */
  @Override
  public String setCustomAppParameter(String name, String value) { return impl.setCustomAppParameter(name, value); }
  @Override
  public String getCustomAppParameter(String name) { return impl.getCustomAppParameter(name); }
  @Override
  public String removeCustomAppParameter(String name) { return impl.removeCustomAppParameter(name); }
}
