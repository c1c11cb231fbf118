package viewer.applet;
import java.awt.Color;
import java.awt.Rectangle;
import java.net.URL;

import app.document.PageList;
import app.document.Document2;
import app.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.ViewerEventListener;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.AppletCallback;
import app.io.PropertiesLoader;
import app.document.ViewerSettings;
import app.image.BackgroundImageMode;

/**
 * Bridges JavaScript API calls to the viewer document. Each API method logs its call when trace 31
 * is on. Most act only when isDocumentReady() holds; otherwise setters do nothing and getters
 * return a fixed default, which differs per method.
 */
public class ViewONE_AppletImpl extends jiAppletContainer implements ViewerEventListener, AppletCallback, jiTraceParameterProvider, AppletProvider, jiJavaScriptAPI
{
	protected Document2 document;
	private String[] paramNames;

	private String alternateDocument;
	
	private String[] backgroundImages;
	private String bgName;
	
	private String mayscriptTag;
	private String secondaryName;
	private String bootState;
	
	private String eventHandler;
	private String annotationHideFlag;
	private String foreColorKey;
	private String[] foregroundColors;
	private String errorText;
	
	/** Permission set which manages operation of JS API calls */
	private JsSecurityPolicy permissions;
	private String eventHandlerError;
	/** Bounds given to the document; when null the document fills the applet. */
	private Rectangle innerBounds;
	
	/**
	 * Whether the applet is up; logged with each JS call and reported by isReady().
	 */
	protected boolean active;
	
	private PropertiesLoader fileIo;

	private boolean applicationReady;
	
	protected String logName;
	
	PageList currentDocument;
	
	private class StringHolder {
   		String value;
   	}
	
	/**
	 * Sizes the document inside the applet. With no innerBounds the document fills the applet at
	 * the origin. An innerBounds of zero width and height keeps the document's current size but
	 * moves it to the origin. Any other innerBounds is applied only when it differs from the
	 * current bounds, so repeated calls do not reset the document's bounds. Exceptions are
	 * printed, not thrown.
	 */
	private synchronized void applyBounds()
	{
		try
		{
			if (innerBounds == null) {
				if (document != null)
				{
					Rectangle rect = getBounds();
					document.setBounds(0, 0, rect.width, rect.height);
				}
				
			} else {
				if (document != null) {
					Rectangle rect = document.getBounds();
					// A null bounds is treated as an empty rectangle so the comparisons below can
					// run.
					if (rect == null) rect = new Rectangle(0, 0, 0, 0);
					if ((innerBounds.width == 0) && (innerBounds.height == 0)) document.setBounds(0, 0, rect.width, rect.height);
					else if ((rect.width != innerBounds.width) || (rect.height != innerBounds.height) ||
							(rect.x != innerBounds.x) || (rect.y != innerBounds.y)) document.setBounds(innerBounds);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isEventHandlerOK() {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isEventHandlerOK()"); }
		// Cleared before the test call, so a non-null value afterwards comes from this call alone.
		eventHandlerError = null;
		// The checks run in order: a Mayscript tag, then an EventHandler tag, then a test call.
		// The first to fail sets the error text that getEventHandlerError() returns.
		if (isMayScriptEnabled()) {
			if (eventHandler != null) {
				// Call the event handler routine, passing a 0 id and a "test" string.
				callEventHandler(eventHandler, new Object[] {0, "test"}, -1, null);
				// Any error from the test call is replaced with a message naming the handler
				// function.
				if (eventHandlerError != null) eventHandlerError = "function " + eventHandler + "(id, text) not found";
				else return true;
			} else eventHandlerError = "No EventHandler tag";
		} else eventHandlerError = "No Mayscript tag";
		return false;
	}
	
	// jiJavaScriptAPI
	@Override
	public String getEventHandlerError() {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: getEventHandlerError()"); }
		return eventHandlerError;
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isReady() {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isReady()"); }
		// When active and an original document exists, the answer is the document's load state.
		// When active with no original document, this returns true. When inactive, it returns
		// false.
		if (active) {
			if (document.getOriginalDocument() != null) {
				boolean loaded = document.isLoaded();
				if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, ">JS: doc loaded? " + loaded); }
				return loaded;
			} else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, ">JS: originaldoc is null"); }
		}
		return active;
	}

	// jiJavaScriptAPI
	@Override
	public void setDescription(String description) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setDescription(" + description + ")"); }
		if (isDocumentReady()) {
			if (description != null) document.setDescription(description);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public String getDescription() {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: getDescription()"); }
		String description = null;
		if (isDocumentReady()) {
			try
			{
				if (document == null) description = null;
				else description = document.getDescription();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(logName, e);
				description = null;
			}
		}
		
		// Null when the document is not ready, absent, or throws while reading the description.
		return description;
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBurnPDFToPDF(boolean value) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setBurnPDFToPDF(" + value + ")"); }
		if (isDocumentReady()) {
			if (document != null) document.setBooleanSetting(ViewerSettings.burnPDFToPDF, value);
			else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setBurnPDFToPDF(" + value + ") failed - viewer not ready"); }
		} else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setBurnPDFToPDF(" + value + ") failed - JS not ready"); }
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isBurnPDFToPDF() {
		boolean burn = false;
		
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isBurnPDFToPDF()"); }
		if (isDocumentReady()) {
			if (document != null) burn = document.getBooleanSetting(ViewerSettings.burnPDFToPDF);
			else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isBurnPDFToPDF() failed - viewer not ready"); }
		} else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: istBurnPDFToPDF() failed - JS not ready"); }
		
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: istBurnPDFToPDF() result: " + burn); }
		return burn;
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBurnDOCXToPDF(boolean value) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setBurnDOCXToPDF(" + value + ")"); }
		if (isDocumentReady()) {
			if (document != null) document.setBooleanSetting(ViewerSettings.burnDOCXToPDF, value);
			else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setBurnDOCXToPDF(" + value + ") failed - viewer not ready"); }
		} else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setBurnDOCXToPDF(" + value + ") failed - JS not ready"); }
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isBurnDOCXToPDF() {
		boolean burn = false;
		
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isBurnDOCXToPDF()"); }
		if (isDocumentReady()) {
			if (document != null) burn = document.getBooleanSetting(ViewerSettings.burnDOCXToPDF);
			else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isBurnDOCXToPDF() failed - viewer not ready"); }
		} else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isBurnDOCXToPDF() failed - JS not ready"); }
		
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isBurnDOCXToPDF() result: " + burn); }
		return burn;
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBurnPPTXToPDF(boolean value) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setBurnPPTXToPDF(" + value + ")"); }
		if (isDocumentReady()) {
			if (document != null) document.setBooleanSetting(ViewerSettings.burnPPTXToPDF, value);
			else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setBurnPPTXToPDF(" + value + ") failed - viewer not ready"); }
		} else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setBurnPPTXToPDF(" + value + ") failed - JS not ready"); }
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isBurnPPTXToPDF() {
		boolean burn = false;
		
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isBurnPPTXToPDF()"); }
		if (isDocumentReady()) {
			if (document != null) burn = document.getBooleanSetting(ViewerSettings.burnPPTXToPDF);
			else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isBurnPPTXToPDF() failed - viewer not ready"); }
		} else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isBurnPPTXToPDF() failed - JS not ready"); }
		
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isBurnPPTXToPDF() result: " + burn); }
		return burn;
	}
	
	// jiJavaScriptAPI
	@Override
	public void save(String url)
	{
		try
		{
			if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: save(" + url + ")"); }
			// Needs both a ready document and permission level 3. Exceptions are printed and not
			// passed back to the JavaScript caller.
			if (isDocumentReady() && permissions.checkPermission("save", 3)) {
				document.save(url);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	// jiJavaScriptAPI
	@Override
	public void saveAsFormat(String url, String format)
	{
		try
		{
			if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: saveAsFormat(" + url + ", " + format + ")"); }
			if (isDocumentReady() && permissions.checkPermission("saveAsFormat", 3)) {
				document.saveAsFormat(url, format);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	// jiJavaScriptAPI
	@Override
	public void savePage(String url)
	{
		try
		{
			if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: savePage(" + url + ")"); }
			if (isDocumentReady() && permissions.checkPermission("savePage", 3)) {
				document.savePage(url);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	// jiJavaScriptAPI
	@Override
	public void saveSelected(String url)
	{
		try
		{
			if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: saveSelected(" + url + ")"); }
			if (isDocumentReady() && permissions.checkPermission("saveSelected", 3)) {
				document.saveSelected(url);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isSaveComplete()
	{
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isSaveComplete()"); }
		if (isDocumentReady()) {
			return document.isSaveComplete();
		}

		// Reports true when no document is ready, so a caller polling for completion does not wait
		// forever.
		return true;
	}
	
	// jiJavaScriptAPI
	@Override
	public void setDefaultSaveFilename(String fileName)
	{
		try
		{
			if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setDefaultSaveFilename(" + fileName + ")"); }
			if (isDocumentReady() && permissions.checkPermission("setDefaultSaveFilename", 3)) {
				document.setStringSetting(ViewerSettings.defaultSaveFilename, fileName);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isMultipageTif()
	{
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isMultipageTif()"); }
		if (isDocumentReady()) {
			return document.isMultipageTif();
		}

		// Defaults to true when no document is ready.
		return true;
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isMultipageSingleFile()
	{
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isMultipageSingleFile()"); }
		if (isDocumentReady()) {
			return document.isMultipageSingleFile();
		}

		// Defaults to true when no document is ready.
		return true;
	}
	
	// jiJavaScriptAPI
	@Override
	public void openDirectory(String url)
	{
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: openDirectory(" + url + ")"); }
		if (isDocumentReady() && permissions.checkPermission("openDirectory", 2)) {
			if (document != null) {
				Object source = ViewerUtil.resolveUrl(getCodeBase(), url, logName);
				if (source != null) {
					// Only a resolved path string is opened; a URL result is logged as an invalid
					// path.
					if (source instanceof String) {
						document.openDirectory((String)source, 1);
					} else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: invalid path specified"); }
				} else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: invalid path specified"); }
			} else if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: image not ready"); }
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setRedactionIsSemiTransparent(boolean value)
	{
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setRedactionIsSemiTransparent(" + value + ")"); }
		if (isDocumentReady() && permissions.checkPermission("setRedactionIsSemiTransparent", 8)) {
			document.setRedactionSemiTransparent(value);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setAnnotationsSemiTransparent(boolean value, String type)
	{
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setAnnotationsSemiTransparent(" + value + ", " + type + ")"); }
		if (isDocumentReady() && permissions.checkPermission("setAnnotationsSemiTransparent", 8)) {
			document.setAnnotationsSemiTransparent(value, type);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isAnnotationsSemiTransparent(String type)
	{
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isAnnotationsSemiTransparent(" + type + ")"); }
		if (isDocumentReady() && permissions.checkPermission("isAnnotationsSemiTransparent", 8)) {
			return document.isAnnotationsSemiTransparent(type);
		}
		
		return false;
	}
	
	// jiJavaScriptAPI
	@Override
	public void copyPageToClipboard()
	{
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: copyPageToClipboard()"); }
		// Both permission checks must pass before anything reaches the clipboard.
		if (isDocumentReady() && permissions.checkPermission("copyPageToClipboard", 5) &&
				permissions.checkPermission("copyPageToClipboard", 9)) {
			document.copyPageToClipboard();
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void startCopyAreaToClipboard()
	{
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: startCopyAreaToClipboard()"); }
		if (isDocumentReady() && permissions.checkPermission("startCopyAreaToClipboard", 5) &&
				permissions.checkPermission("startCopyAreaToClipboard", 9)) {
			document.startCopyAreaToClipboard();
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void startCopyTextToClipboard()
	{
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: startCopyTextToClipboard()"); }
		if (isDocumentReady() && permissions.checkPermission("startCopyTextToClipboard", 5) &&
				permissions.checkPermission("startCopyTextToClipboard", 9)) {
			document.startCopyTextToClipboard();
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBackgroundImageEnabled(boolean value) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setBackgroundImageEnabled(" + value + ")"); }
		if (isDocumentReady()) {
			document.setBackgroundImageEnabled(value);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public boolean isBackgroundImageEnabled() {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: isBackgroundImageEnabled()"); }
		if (isDocumentReady()) {
			return document.isBackgroundImageEnabled();
		}
		// Defaults to true when no document is ready.
		return true;
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBackgroundImageMode(int mode) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setBackgroundImage(" + mode + ")"); }
		if (isDocumentReady()) {
			// The numeric code from JavaScript is converted to a BackgroundImageMode before it
			// reaches the document.
			BackgroundImageMode bgMode = BackgroundImageMode.fromCode(mode);
			document.setBackgroundImageMode(bgMode);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBackgroundImage(String url, int mode) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setBackgroundImage(" + url + ", " + mode + ")"); }
		if (isDocumentReady() && permissions.checkPermission("setBackgroundImage", 2)) {
			// Resolved against the code base, while the background image array below is resolved
			// against the file base.
			Object newImageUrl = ViewerUtil.resolveUrl(getCodeBase(), url, logName);
			if (newImageUrl != null) {
				if (newImageUrl instanceof String) document.setBackgroundImage(url, mode);
				else document.setBackgroundImage((URL)newImageUrl, mode);
			}
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void initializeBackgroundImageArray(int items) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: initializeBackgroundImageArray(" + items + ")"); }
		try {
			if (isDocumentReady()) {
				// Replaces any earlier array, so items set before this call are lost. A negative
				// count throws NegativeArraySizeException, which the catch logs. Slots never set
				// stay null.
				backgroundImages = new String[items];
				// Starting a new background array also clears alternateDocument.
				alternateDocument = null;
			}
		} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setBackgroundImageArrayItem(String url, int index) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setBackgroundImageArrayItem(" + url + ", " + index + ")"); }
		try {
			if (isDocumentReady()) {
				// Out-of-range or early calls are logged and ignored, never thrown.
				if (backgroundImages == null) jiLogManager.logText(logName, "Cannot set the background image " + index + " as the background images array has not been initialized.");
				else if ((index < 0) || (index >= backgroundImages.length)) {
					jiLogManager.logText(logName, "Cannot set the background image " + index + " as it is outside the range of the background image array.");
				} else backgroundImages[index] = url;
			}
		} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void useBackgroundImageArray(int match) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: useBackgroundImageArray(" + match + ")"); }
		// Needs an initialized array and permission level 2; otherwise nothing happens.
		try { if (isDocumentReady() && (backgroundImages != null) && permissions.checkPermission("useBackgroundImageArray", 2)) {
			Object[] imageArray = new Object[backgroundImages.length];
			// If one entry fails to resolve, the loop stops. The entries after it stay null, and
			// the partly filled array is still handed to the document.
			try {
				for (int index = 0; index < backgroundImages.length; index++) {
						imageArray[index] = ViewerUtil.resolveUrl(getFileBase(), backgroundImages[index], logName);
				}
			} catch (Exception e) {
				jiLogManager.handleException(logName, e);
			}
			
			document.setBackgroundImageArray(imageArray, match);
		}} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setOverrideImageForeColor(String color) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setOverrideImageForeColor(" + color + ")"); }
		if (isDocumentReady()) {
			document.setOverrideImageForeColor(ViewerUtil.toColor(color));
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void initializeOverrideForeColorArray(int items) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: initializeOverrideForeColorArray(" + items + ")"); }
		try {
			if (isDocumentReady()) {
				// Replaces any earlier colors and clears foreColorKey. Slots never set stay null
				// until filled.
				foregroundColors = new String[items];
				foreColorKey = null;
			}
		} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void setOverrideForeColorArrayItem(String color, int index) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setOverrideForeColorArrayItem(" + color + ", " + index + ")"); }
		try {
			if (isDocumentReady()) {
				// An index out of range, or a call before the array exists, throws an exception
				// that the catch logs; the array is left unchanged.
				foregroundColors[index] = color; 
			}
		} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void useOverrideForeColorArray() {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: useOverrideForeColorArray()"); }
		try { if (isDocumentReady() && (foregroundColors != null)) {
			Color[] colorArray = new Color[foregroundColors.length];
			// If one color fails to convert, later entries stay null, and the partial array is
			// still passed on.
			try {
				for (int index = 0; index < foregroundColors.length; index++) {
					colorArray[index] = ViewerUtil.toColor(foregroundColors[index]);
				}
			} catch (Exception e) {
				jiLogManager.handleException(logName, e);
			}
			
			document.setOverrideForeColorArray(colorArray);
		}} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	}

	// jiJavaScriptAPI
	@Override
	public final void showImageBackColorDialog() {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: showImageBackColorDialog()"); }
		if (isDocumentReady()) {
			document.showImageBackColorDialog();
		}
	}

	// jiJavaScriptAPI
	@Override
	public final void showImageForeColorDialog() {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: showImageForeColorDialog()"); }
		if (isDocumentReady()) {
			document.showImageForeColorDialog();
		}
	}

	// jiJavaScriptAPI
	@Override
	public void setStickyAnnotations(boolean value) {
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: setStickyAnnotations(" + value + ")"); }
		if (isDocumentReady()) {
			document.setBooleanSetting(ViewerSettings.annotationsSticky, value);
		}
	}
	
	// jiJavaScriptAPI
	@Override
	public void openFile(String url, int index)
	{
		if (jiLogManager.isTrace(31)) { jiLogManager.logText(logName, active + ">JS: openFileName(" + url + ", " + index + ")"); }
		if (isDocumentReady() && permissions.checkPermission("openFile", 2)) {
			// The previous page list is dropped even when the new url fails to resolve.
			if (currentDocument != null) currentDocument.clear();
			currentDocument = null;
			
			Object source = ViewerUtil.resolveUrl(getCodeBase(), url, logName);
			if (source != null) {
				// An open document is closed before the new file is opened, so a failed open
				// leaves no document shown. Exceptions from the open are printed, not thrown.
				if (document.hasOpenDocument()) document.closeDocument(false, true);
				try {
					if (source instanceof String) document.openFile((String)source, index);
					else document.openFile((URL)source, index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
