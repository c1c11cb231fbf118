/*
 * Declares the method set that a viewer component exposes for scripting from a page: lifecycle,
 * document and page navigation, display transforms, visibility of buttons, keys and menus,
 * printing, saving, annotations, event handler callbacks and cached installation data. Only
 * signatures appear here, with no fields or default bodies, so every implementer chooses its own
 * state and call order. Many members come as set/is or set/get pairs over one value. Several array
 * features share one shape: an initializer that takes a size, a setter that takes an item and an
 * index, and a use or open method.
 */
package valritor;

import java.applet.Applet;
import java.awt.Graphics;

import netscape.javascript.JSObject;

/**
 * Every member is abstract with no body, so an implementing class must supply all of them before
 * it can be instantiated.
 */
public interface jiJavaScriptAPI
{

    // core JavaScript interface functions ------------------------------------------------------
    public void init();

    /**
     * start, stop and destroy, like init, take no arguments and return nothing, so any required
     * order among them is left to the implementer.
     */
    public void start();

    public void stop();

    public void destroy();

    public void releaseResources();

    public int getHeight();

    public int getWidth();

    public boolean isInterfaceOK();

    public int getInstanceCount();

    public String getInstanceId();

    /**
     * This flag is passed in by the caller rather than detected, so the implementation depends on
     * it being set correctly.
     */
    public void setUsingCustomClassLoader(boolean isUsingCustomClassLoader);

    /**
     * jsObject is typed as Object rather than JSObject, so an implementation has to cast or
     * inspect it before use.
     */
    public void performLinkCommand(Object jsObject, String commandName);

    public String getRenderedImageChecksum();

    public String getParameterDecode(String targetName);


    // storage folder listing interface ---------------------------------------------------------

    public String getMyName();

    public void nextDoc();

    public void prevDoc();

    public void firstDoc();

    public void lastDoc();

    /**
     * openDoc takes an int index of the same type that getDocIndex returns and that getNumDocs
     * bounds in count. The valid range and base are not fixed by this interface.
     */
    public void openDoc(int docIndex);

    public int getDocIndex();

    public String getDocReference();

    public int getNumDocs();

    public void setAppletMessage(String message, int num);


    // applet properties ------------------------------------------------------------------------

    public void setAnnotationHideButtons(String buttonList);

    public void setAnnotationHideContextButtons(String buttonList);

    public void setAnnotationHideContextButtonsIds(String buttonList);

    public void setDocumentCookies(String cookieList);

    /**
     * The int returned here has the same type as the key that setEventHandlerCallbackResponse and
     * releaseEventHandlerCallback take, so one value can flow through all three calls.
     */
    public int getEventHandlerCallbackId();

    public void traceJavaScript(String s);

    public void setEventHandlerResponse(String response);

    public void setEventHandlerCallbackResponse(int key, String response);

    public void releaseEventHandlerCallback(int key);

    public String getViewerWindowInstanceId();

    /**
     * Both this method and callCustomJSFunction return plain Object, so callers must cast the
     * result to a concrete type.
     */
    public Object getViewerWindow(String url);

    public Object callCustomJSFunction(String s);

    /**
     * Takes a java.awt Graphics to draw into, unlike the printDocument family, which takes no
     * target.
     */
    public void print(Graphics g);

    public boolean isMSJVM();

    public void setPrintAutoRotate(boolean auto);

    public void setPrintJobName(String name);

    public void waitForAnnotationSave();

    public void closeDocument();

    /**
     * The four values set here in one call are read back separately by getInnerX, getInnerY,
     * getInnerWidth and getInnerHeight.
     */
    public void setInnerBounds(int x, int y, int width, int height);

    public int getImageWidth();

    public int getImageHeight();

    public int getXResolution();

    public int getYResolution();

    public int getInnerWidth();

    public int getInnerHeight();

    public int getInnerX();

    public int getInnerY();

    public int getLoadCount();

    public boolean isEventHandlerOK();

    public String getEventHandlerError();

    public void setDescription(String description);

    public String getDescription();

    /**
     * The PDF, DOCX and PPTX burn settings each come as a boolean setter and an is-getter, with no
     * combined setter.
     */
    public void setBurnPDFToPDF(boolean bBurnPDFToPDF);

    public boolean isBurnPDFToPDF();

    public void setBurnDOCXToPDF(boolean bBurnDOCXToPDF);

    public boolean isBurnDOCXToPDF();

    public void setBurnPPTXToPDF(boolean bBurnPPTXToPDF);

    public boolean isBurnPPTXToPDF();

    /**
     * The save variants return void. isSaveComplete returns a boolean that a caller can query
     * after starting a save.
     */
    public void save(String sFilePath);

    public void saveAsFormat(String sFilePath, String sFormat);

    public void savePage(String sFilePath);

    public void saveSelected(String sFilePath);

    public boolean isSaveComplete();

    public void setDefaultSaveFilename(String sValue);

    public boolean isMultipageTif();

    public boolean isMultipageSingleFile();

    public void openDirectory(String sPath);

    public void setRedactionIsSemiTransparent(boolean redactionIsSemiTransparent);

    /**
     * The setter takes a comma-separated list of annotation ids, while
     * isAnnotationsSemiTransparent takes a single id.
     */
    public void setAnnotationsSemiTransparent(boolean semiTransparent, String annotationIdCSV);

    public boolean isAnnotationsSemiTransparent(String annotationId);

    public void copyPageToClipboard();

    public void startCopyAreaToClipboard();

    public void startCopyTextToClipboard();

    public void setBackgroundImageEnabled(boolean backgroundImageEnabled);

    public boolean isBackgroundImageEnabled();

    public void setBackgroundImageMode(int backgroundImageMode);

    public void setBackgroundImage(String backgroundImage, int backgroundImageWidth);

    /**
     * Starts a three-step array setup: this call takes the size, setBackgroundImageArrayItem fills
     * one index, and useBackgroundImageArray takes only a width.
     */
    public void initializeBackgroundImageArray(int backgroundImageArraySize);

    public void setBackgroundImageArrayItem(String backgroundImage, int backgroundImageArrayIndex);

    public void useBackgroundImageArray(int backgroundImageWidth);

    public void setOverrideImageForeColor(String overrideImageForeColorCSV);

    public void initializeOverrideForeColorArray(int overrideForeColorArraySize);

    /**
     * Follows the same size, item-at-index, then use shape as the background image array. Here
     * each item is a comma-separated color string and useOverrideForeColorArray takes no
     * arguments.
     */
    public void setOverrideForeColorArrayItem(String foreColorCSV, int overrideForeColorArrayIndex);

    public void useOverrideForeColorArray();

    // show Image Back Color Dialog
    public void showImageBackColorDialog();

    public void showImageForeColorDialog();

    public void setStickyAnnotations(boolean trueOrFalse);

    public void openFile(String sFileRef, int index);

    /**
     * The length is passed apart from the array, so the count of bytes to read need not match the
     * array's own length.
     */
    public void openByteArray(byte[] byteArray, int byteArrayLength);

    public void openList(String sValue, int callId);

    public void reloadList();

    /**
     * Document, page and separator arrays each have an initializer taking a size and a setter
     * taking an entry and an index. Thumbnails have no initializer of their own;
     * initializePageAndThumbsArray takes one size.
     */
    public void initializeDocumentArray(int documentArraySize);

    public void setDocumentArray(String documentURL, int documentArrayIndex);

    public void openDocumentArray(int documentArrayIndex);

    public void initializePageArray(int pageArraySize);

    public void initializePageAndThumbsArray(int pageAndThumbArraySize);

    public void initializeLabels(int pageLabelsSize);

    public void initializeSeparatorArray(int separatorArraySize);

    public void setImageSaveURL(String imageSaveUrl, int callId, boolean enabled);

    public void clearLabels();

    /**
     * Takes several strings plus a page count, so one label can span more than one page.
     * clearLabels and useLabels bracket a series of these calls.
     */
    public void setLabel(String labelText, String labelImageFile, String colorCodes, String magColorCodes, int numPagesLabeled);

    public void useLabels();

    public void clearDocLabels();

    public void initializeDocLabels(int docLabelsSize);

    /**
     * setDocLabel is the per-document counterpart, taking an index in place of a page count and
     * sized by initializeDocLabels.
     */
    public void setDocLabel(String labelText, String bgColor, int labelIndex);

    public void useDocLabels();

    public void setPageArray(String pageURL, int pageArrayIndex);

    public void setSeparatorArray(String separatorURL, int separatorArrayIndex);

    public void setThumbsArray(String thumbsURL, int thumbsArrayIndex);

    public void openPageArray(int pageArrayIndex);

    public void openSeparatorArray();

    public void makeThumbnailVisible(int thumbVisibleIndex);

    public void selectPage(int selectPageNum);

    public int getPrefetchPages();

    public void setPrefetchPages(int prefetchCount);

    public int getPrefetchThumbs();

    public void setPrefetchThumbs(int prefetchCount);

    public void setPage(int pageNum);

    public void nextPage();

    public void previousPage();

    public int getPage();

    public String getPageObject();

    /**
     * Returns an array of strings, where getPageObject returns one string.
     */
    public String[] getPageObjects();

    public void setHyperlink(String url, boolean openNewWindow);

    public String getSelection();

    public void clearHyperlink();

    public void invert();

    public void setInverted(boolean isInverted);

    public boolean isInverted();

    public void toggleAdjustTool();

    public boolean isAdjustToolVisible();

    public void setAdjustToolVisible(boolean visible);

    public void setEnhance(boolean enhance);

    public boolean isEnhance();

    public void setEnhanceMode(int mode);

    public int getEnhanceMode();

    public void setFlip(int flip);

    public int getFlip();

    public void setDocumentId(String sValue);

    public String getDocumentId();

    public void setAllowTextRubberband(boolean allowTextRubberband);

    public void setShowExternalEmailImages(boolean showExternalEmailImages);

    /**
     * setRotationAll and setRotation take the same int. The per-page route is
     * initializeRotationArray, then setRotationArray, then applyRotationArray.
     */
    public void setRotationAll(int rotation);

    public void setRotation(int rotation);

    public void setShowAnnotations(boolean show);

    public boolean isShowAnnotations();

    public void initializeRotationArray(int rotationArraySize);

    /**
     * Unlike the other array setters here, this one returns a boolean, so a caller can tell
     * whether the value for that page index was accepted.
     */
    public boolean setRotationArray(int rotation, int pageIndex);

    public void applyRotationArray();

    public int getRotation();

    /**
     * Maps one int rotation to another int; the mapping is left to the implementer.
     */
    public int getRotationTransformation(int rotation);

    public void rotateClockwise();

    public void rotateAnticlockwise();

    /**
     * Has the same signature as rotateAnticlockwise, so an implementation must provide both.
     */
    public void rotateCounterclockwise();

    public void rotate180();

    public void setScale(int scale);

    public int getScale();

    public void setView(int initialView);

    /**
     * Takes an array of patterns with the same match-case and whole-word flags that the
     * single-pattern find takes.
     */
    public void findMultiple(String[] findPatterns, boolean isMatchCase, boolean isWholeWord);

    public void find(String findPattern, boolean isMatchCase, boolean isWholeWord);

    public void clearFindResults();

    public void cancelFind();

    public void nextFindResult();

    public void prevFindResult();

    public int getView();

    public void setScrollbars(boolean showScrollbars);

    public boolean isScrollbars();

    public void setDraggingEnabled(boolean draggingEnabled);

    public boolean isDraggingEnabled();

    public void setAreaZoomEnabled(boolean areaZoomEnabled);

    public boolean isAreaZoomEnabled();

    public void setAreaZoom(boolean areaZoom);

    public void toggleAreaZoom();

    public boolean isAreaZoom();

    public String getStates();

    /**
     * Takes a String, the same type getStates returns.
     */
    public void setStates(String stateList);

    public void setStatusBar(boolean showStatusBar);

    public boolean isStatusBar();

    public void setPrinter(String printerName);

    public void setPrintDialog(boolean showDialog);

    public boolean isPrintDialog();

    public void toggleMagnifier();

    public void setMagnifier(boolean trueOrFalse);

    public boolean isMagnifier();

    public void setMagnifierInternal(boolean isMagnifierInternal);

    public void setMagFactor(int newMagFactor);

    public int getMagFactor();

    /**
     * Takes the magnifier area as left, top, width and height, in the same order as
     * setInnerBounds.
     */
    public void setMagBounds(int left, int top, int magWidth, int magHeight);

    public void setPDFPixelDepth(int pixelDepth);

    public int getPDFPixelDepth();

    public void setPDFResolution(int pdfResolution);

    public int getPDFResolution();

    public void setAutoLimitPDFResolution(boolean autoLimit);

    public boolean isAutoLimitPDFResolution();

    /**
     * The int memory limit pairs with getAutoLimitPDFMemoryValue; the boolean switch is the
     * separate setAutoLimitPDFResolution.
     */
    public void setAutoLimitPDFMemoryValue(int memoryLimitValue);

    public int getAutoLimitPDFMemoryValue();

    /**
     * The button, key and menu visibility settings are boolean set/is pairs. setAllButtons,
     * setAllKeys and setAllMenus each set their whole group with one flag.
     */
    public void setFileButtons(boolean showFileButtons);

    public boolean isFileButtons();

    public void setPrintButtons(boolean showPrintButtons);

    public boolean isPrintButtons();

    public void setImageButtons(boolean showImageButtons);

    public boolean isImageButtons();

    public void setTopButtons(boolean showTopButtons);

    public boolean isTopButtons();

    public void setViewAndTopButtons(boolean showViewAndTopButtons);

    public boolean isViewAndTopButtons();

    public void setEventHandler(String path);

    /**
     * Interest is registered one int id at a time here, or as a String list in
     * registerEventsInterest. It is removed per id or all at once with clearEventInterest.
     */
    public void registerEventInterest(int id);

    public void registerEventsInterest(String idList);

    public void unregisterEventInterest(int id);

    public void clearEventInterest();

    public void setServerEventHandler(String path);

    public void setNewWindowVisible(boolean newWindowVisible);

    public boolean isNewWindowVisible();

    public void setNewWindowButtons(boolean newWindowButtonsVisible);

    public boolean isNewWindowButtons();

    public void setViewButtons(boolean viewButtonsVisible);

    public boolean isViewButtons();

    public void setAllButtons(boolean allButtonsVisible);

    public boolean isAllButtons();

    public void setPageButtons(boolean pageButtonsVisible);

    public boolean isPageButtons();

    public void setFileKeys(boolean fileKeysEnabled);

    public boolean isFileKeys();

    public void setPrintKeys(boolean printKeysEnabled);

    public boolean isPrintKeys();

    public void setImageKeys(boolean imageKeysEnabled);

    public boolean isImageKeys();

    public void setPageKeys(boolean pageKeysEnabled);

    public boolean isPageKeys();

    public void setSelectKeys(boolean selectKeysEnabled);

    public boolean isSelectKeys();

    public void setViewKeys(boolean viewKeysEnabled);

    public boolean isViewKeys();

    public void setAllKeys(boolean allKeysEnabled);

    public boolean isAllKeys();

    public void setFileMenus(boolean fileMenusEnabled);

    public boolean isFileMenus();

    public void setPreferenceMenus(boolean preferenceMenusEnabled);

    public boolean isPreferenceMenus();

    public void setPrintMonoAllowed(boolean printMonoAllowed);

    public boolean isPrintMonoAllowed();

    public void setPrintMenus(boolean printMenusEnabled);

    public boolean isPrintMenus();

    public void setCacheMenus(boolean cacheMenusEnabled);

    public boolean isCacheMenus();

    public void setImageMenus(boolean imageMenusEnabled);

    public boolean isImageMenus();

    public void setViewMenus(boolean viewMenusEnabled);

    public boolean isViewMenus();

    public void setPageMenus(boolean pageMenusEnabled);

    public boolean isPageMenus();

    public void setSelectMenus(boolean selectMenusEnabled);

    public boolean isSelectMenus();

    public void setAllMenus(boolean allMenusEnabled);

    public boolean isAllMenus();

    public String getCompany();

    public String getCacheFile();

    public String getCacheRoot();

    public void setAppletBorder(boolean hasAppletBorder);

    public boolean isAppletBorder();

    /**
     * The scroll offsets are read per axis. The setters are setYScroll alone, or setXYScroll for
     * both axes; there is no separate setter for X.
     */
    public int getXScroll();

    public int getYScroll();

    public void setYScroll(int yScroll);

    public void setXYScroll(int xScroll, int yScroll);

    /**
     * Sets a double zoom rate together with both int scroll offsets in one call.
     */
    public void setZoomAndXYScroll(double zoomRate, int xScroll, int yScroll);

    public void setZoomRate(double zoomRate);

    public double getZoomRate();

    public void setZoom(double zoom);

    public double getZoom();

    public void zoomIn();

    /**
     * Takes two corner points, a boolean fit flag and an int alignment, with no zoom value of its
     * own.
     */
    public void zoomArea(int x1, int y1, int x2, int y2, boolean fitWithin, int alignment);

    public void zoomOut();

    public void zoom100();

    public void printDocument();

    public void printTransformed();

    public void printPage();

    public void setPrintCopies(int printCopies);

    public void clearSelections();

    public void printSelected();

    public void printRange();

    public void printVisible();

    public void setPrintHeader(String printHeader);

    public void setImageTooLargePrintHeader(String imageTooLargePrintHeader);

    public String getTransformation();

    /**
     * Brightness, contrast and luminance each have an int setter, a no-argument reset and an int
     * getter.
     */
    public void setBrightness(int newBrightness);

    public void resetBrightness();

    public int getBrightness();

    public void setContrast(int newContrast);

    public void resetContrast();

    public int getContrast();

    public void setLuminance(int newLuminance);

    public void resetLuminance();

    public void wakeUp();

    public boolean isTimedOut();

    /**
     * Takes an int of the same type getTimeout and getTimeLeft return; the unit is not fixed here.
     */
    public void setTimeout(int newTimeout);

    public int getTimeout();

    public void stopTimeout();

    public int getTimeLeft();

    public int getLuminance();

    public void setMagOptions(boolean isMagOptions);

    public boolean isMagOptions();

    public void setZoom100Options(boolean isZoom100Options);

    public boolean isZoom100Options();

    public void setFlipOptions(boolean isFlipOptions);

    public boolean isFlipOptions();

    public void setInfoOptions(boolean isInfoOptions);

    public boolean isInfoOptions();

    public void setClipOptions(boolean isClipOptions);

    public boolean isClipOptions();

    public void setAdjustOptions(boolean isAdjustOptions);

    public boolean isAdjustOptions();

    public void setInvertButtons(boolean invertButtonsEnabled);

    public void setInvertMenus(boolean invertMenusEnabled);

    public void setInvertKeys(boolean invertKeysEnabled);

    public boolean isInvertButtons();

    public boolean isInvertKeys();

    public boolean isInvertMenus();

    public boolean isImageOK();

    public boolean isCacheAccessFailed();

    public void setImageForeColor(String foreColor);

    public void setImageBackColor(String backColor);

    public void addDocumentIndexItem(String indexName, int docIndex);

    public void removeDocumentIndexItem(String indexName);

    public void setIndexListFile(String listFile);

    public void setDocumentIndexListFile(String docListFile);

    public void setAnnotationBurnURL(String annotationBurnUrl);

    public void setFileNetCOLDTemplateResource(String resolvedPath);

    public void setStreamerURL(String streamerUrl);

    public void setStreamerEnabled(boolean streamerEnabled);

    public void setAnnotationFile(String annotationFile);

    public void setAnnotationTemplate(String annotationTemplateRef);

    public void reloadAnnotations();

    public void saveAnnotations();

    public void burnAnnotations(boolean burnOnSave);

    public boolean isAnnotationsUpdated();

    public void setAnnotationSave(String annotationSave);

    public void setAnnotationSaveServlet(String annotationSaveServlet);

    public void setAnnotationSavePost(String annotationSavePost);

    public void setAnnotationPostPrefix(String annotationPostPrefix);

    public void setAnnotateEdit(boolean annotateEdit);

    public boolean isAnnotateEdit();

    public void setImageToolbarCollapsed(boolean imageToolbarCollapsed);

    public void setViewToolbarCollapsed(boolean viewToolbarCollapsed);

    public void showAnnotationToolbar(boolean show);

    public boolean isAnnotationToolbar();

    /**
     * Counts are asked for by annotation type code and page number; getAnnotationLabels adds an
     * index within that type and page.
     */
    public int getNumAnnotations(String annotationTypeCode, int pageNum);

    public String getAnnotationLabels(String annotationTypeCode, int pageNum, int annotationIndex);

    public String getAnnotation(String annotationRef);

    public String getAnnotationByID(String annotationId);

    public String getActiveAnnotation();

    public String getAnnotationOnPage(String extendedAnnotationRef, int pageNum);


    // annotation utility functions
    public void signalRender();

    /**
     * Add, modify and delete return booleans. getAnnotationError is the String accessor beside
     * them for reporting.
     */
    public boolean addAnnotation(String annotationProperties);

    /**
     * startModifyAnnotations and endModifyAnnotations take no arguments, so any pairing between
     * them is kept by the implementer.
     */
    public void startModifyAnnotations();

    public void endModifyAnnotations();

    public boolean modifyAnnotation(String annotationId, String newAnnotationProperties);

    public boolean modifyMultipleAnnotation(String annotationIdCSV, String newAnnotationProperties);

    public boolean deleteAnnotation(String annotationId);

    public boolean deleteAllAnnotations(String annotationType, int pageNum);

    /**
     * startAnnotation and startAnnotationWithProperties begin by type; endAnnotation takes no type
     * and closes whichever one is open.
     */
    public void startAnnotation(String annotationType);

    public void setUseDefaultAnnotationPropertyDelimiters(boolean useDefaultDelimiters);

    public void startAnnotationWithProperties(String annotationType, String defaultProperties);

    public void endAnnotation();

    public void addAnnotationStamp(String stampValue, String stampDate);

    /**
     * setAnnotationStampText, insertAnnotationStamp and removeAnnotationStamp take an int index
     * into the stamp list and return a boolean result. addAnnotationStamp appends and returns
     * nothing.
     */
    public boolean setAnnotationStampText(String stampValue, int stampIndex);

    public void clearAnnotationStamps();

    public boolean insertAnnotationStamp(String stampValue, int stampIndex, String stampDate);

    public boolean removeAnnotationStamp(int stampIndex);

    public void addAnnotationStampWithProperties(String stampValue, String stampDate, String stampFont);

    public String getAnnotationError();

    public String getSelectedAnnotations();

    public boolean selectAnnotation(String annotationId);

    public void setDefaultSelectAnnotation(boolean defaultSelectedState);

    /**
     * Extracts one named property from a property string. setDelimiter and getDelimiter hold the
     * String delimiter as a set/get pair.
     */
    public String parseProperty(String annotationProperties, String annotationProperty);

    public void setDelimiter(String delim);

    public String getDelimiter();


    // custom function interface
    public int getNumPages();

    public void setRulerScale(double pixelsPerInUnit);

    public void setRulerUnits(String rulerUnits);

    public void refreshBrowserCookies();

    public void setAppletEnabled(boolean appletEnabled);

    public void regenerateImage();

    public void evaluateCustomButtons();

    public void setViewerActive(boolean customViewerActive);

    public void setBase64Supported(boolean base64Supported);

    /**
     * Takes a cursor URL string and returns a boolean. endUserDragMode takes a String callback id.
     */
    public boolean startUserDragMode(String customCursorUrl);

    public void endUserDragMode(String callbackId);

    public boolean isUserDragMode();

    /**
     * Takes JSObject values for the success callback, the filter parameters and the error
     * callback, plus plain strings for the file name and filter.
     */
    public void grabImage(String fileName, JSObject jsCallback, String imageFilter, JSObject imageFilterParams, JSObject jsErrorCallback);

    public void addPageToArray(String refString);

    public void setDocButtons(boolean b);

    public boolean isDocButtons();

    public void setZoom100Buttons(boolean b);

    public boolean isZoom100Buttons();

	public String getImageProperties();

	public boolean isReady();

	public void requestFocus();

	public boolean isAppletShuttingDown();
	
	/**
	 * Both methods return Object. The first takes the event as a String and the second takes a
	 * boolean answer.
	 */
	public Object onBeforeUnload(String event);
	
	public Object onBeforeUnloadResponse(boolean shouldStop);
	
	/**
	 * Takes a java.applet Applet, the only applet-typed parameter in this interface.
	 */
	public void setParentApplet(Applet parentApplet);

	// installation and cached info -------------------------------------------------------------
	void setInstallationPath(String installPath);

	/**
	 * The version, message and license data arrive as raw byte arrays. Members written without
	 * public, like this one, are still public because they are declared in an interface.
	 */
	void setCachedVersionInfo(byte[] cachedVersionInfo);

	void setCachedMessageInfo(byte[] cachedMessageInfo, String mode);

	void setCachedLicInfo(byte[] cachedLicInfo);

	// custom parameter support -----------------------------------------------------------------
	String setCustomAppParameter( String name, String value);
	
	/**
	 * The custom parameter methods key values by String name and each returns a String.
	 */
	String getCustomAppParameter( String name);
	
	String removeCustomAppParameter(String name);
	
}
