package viewer.applet;
import java.awt.Point;
import java.net.URL;

import app.document.Document2;
import app.document.ViewerSettings;
import app.io.IoResource;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.ViewerEventListener;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.Callback;

/**
 * Implements the JavaScript API on top of the applet container. Nearly every call first checks
 * isDocumentReady(), so a call made before a document is ready does nothing and a getter returns a
 * fixed default. Every call is traced at level 31, prefixed with the active flag.
 */
public class ViewONE_AppletImpl extends jiAppletContainer
											   implements  ViewerEventListener, 
											   Callback, 
											   jiTraceParameterProvider,
											   AppletProvider,
											   jiJavaScriptAPI
{
	protected Document2 document;
	private String[] stringValues;
	private String textValue;
	private String otherTextValue;
	private JsSecurityPolicy permissions;
	int[] rotations;
	protected boolean active;
	private IoResource ioResource;
	private boolean statusFlag;
	protected String logName;

	private class StringHolder{
		String value;
	}

	@Override
	public final String getPageObject() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: getPageObject()");
		// Before the document is ready this returns the text "unknown". When the document has no
		// page object, it returns null.
		if(isDocumentReady()) {
			Object o = document.getPageObject();
			return o == null? null : o.toString();
		}
		else
			return "unknown";
	}
	
	@Override
	public final String[] getPageObjects() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: getPageObjects()");
		// This checks the active flag and the load flag rather than isDocumentReady(). Null is
		// returned unless all three conditions pass. The permission check runs only after the
		// first two pass.
		if (!this.active || ViewerUtil.isLoadFlagOne(logName) || !permissions.checkPermission("getPageObjects", 9))
			return null;
		String result[] = this.document.getPageObjects();
		return result;
	}

	/**
	 * Sets the link for the current document
	 */
	@Override
	public void setHyperlink(String link, boolean newFrame) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setHyperlink(" + link + ", "+ newFrame +")");
		if (isDocumentReady()) {
			// The link is resolved against the applet code base. If it cannot be resolved, the
			// current hyperlink is left as it is.
			URL url = ViewerUtil.resolveUrl(
							getCodeBase(), 
							link, 
							this.logName);
			if (url != null)
				document.setHyperlink(url, getAppletContext(), newFrame);
		}
	}

	/**
	 * Gets the selected pages if any are so
	 * if no pages or the document doesn't exist 
	 * then it returns an empty string
	 * @return the comma delimited selected pages
	 */
	@Override
	public String getSelection() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: getSelection()");
		// Pages are numbered from 1 and joined by commas, so {true, false, true} gives "1,3". The
		// result is an empty string if no page is selected or the document is not ready. If an
		// exception occurs, it is logged and whatever was built so far is returned.
		String result = "";
		try {
			if (isDocumentReady()) {
				boolean[] sel = document.getSelectedPages();
				if (sel != null) {
					for (int i = 0; i < sel.length; i++) {
						if (sel[i]) {
							if (result.length() > 0)
								result += ",";
							result += (i+1);
						}
					}
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(this.logName, ex);
		}
		return result;
	}
	
	@Override
	public void clearHyperlink() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: clearHyperlink()");
		if (isDocumentReady()) {
			// A null URL clears the hyperlink.
			document.setHyperlink(null, getAppletContext(), false);
		}
	}
	
	@Override
	public void invert() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: invert()");
		if (isDocumentReady())
			document.setInverted(!document.isInverted());
	}
	
	@Override
	public void setInverted(boolean status) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setInverted()");
		if (isDocumentReady())
			document.setInverted(status);
	}
	
	@Override
	public boolean isInverted() {
		// Before the document is ready, the image is reported as not inverted.
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: isInverted()");
		if (isDocumentReady()) {
			boolean result = document.isInverted();
			return result;
		}
		return false;
	}
	
	@Override
	public void toggleAdjustTool() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: toggleAdjustTool()");
		if (isDocumentReady())
			document.toggleAdjustTool(new Point(0,0));
	}
	
	@Override
	public boolean isAdjustToolVisible() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: isAdjustTool()");
		if (isDocumentReady())
			return document.isAdjustToolVisible();
		return false;
	}
	
	@Override
	public void setAdjustToolVisible(boolean flag) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setAdjustToolVisible(" + flag + ")");
		if (isDocumentReady())
			document.setAdjustToolVisible(flag, new Point(0,0));
	}
	
	@Override
	public void setEnhance(boolean flag) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setEnhance(" + flag + ")");
		if (isDocumentReady())
			document.setEnhance(flag);
	}
	
	@Override
	public boolean isEnhance() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: isEnhance()");
		if (isDocumentReady())
			return document.isEnhance();
		return false;
	}
	
	@Override
	public void setEnhanceMode(int mode) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setEnhance(" + mode + ")");
		if (isDocumentReady()) {
			boolean testapi = PropertyAccess.getBooleanProperty(ViewerSettings.javascriptTestAPI, this.logName);
			// In test-API mode only, -1 turns enhance on at mode 0. Otherwise every mode is
			// clamped to 0..3, and 0 turns enhance off. For example, 7 becomes 3, and -1 without
			// the test API becomes 0, which turns enhance off.
			boolean us = testapi && (mode == -1);
			if(mode < 0) mode = 0;
			if(mode > 3) mode = 3;
			if(us || mode != 0) document.setEnhanceMode(true, mode);
			else document.setEnhanceMode(false , 0);
		}
		// In test-API mode the call waits for pending document work before returning, so a
		// script's next read sees the result.
		if (PropertyAccess.getBooleanProperty(ViewerSettings.javascriptTestAPI, this.logName)) {
			document.waitForPendingWork();
			if (jiLogManager.isTrace(31))
				jiLogManager.logText(logName, this.active + ">JS: setEnhance(" + mode + ") finished");
		}
	}
	
	@Override
	public int getEnhanceMode() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: getEnhanceMode()");
		int mode = 1;
		if (isDocumentReady()) {
			// Only the state 0 is remapped. In test-API mode an enhance that is on with state 0 is
			// reported as -1, which matches what setEnhanceMode(-1) sets up. When the document is
			// not ready, this method reports 1.
			mode = 0;
			if(document.isEnhance()) {
				mode = document.getEnhanceState();
				boolean testapi = PropertyAccess.getBooleanProperty(ViewerSettings.javascriptTestAPI, this.logName);
				if(testapi && mode == 0) mode = -1;
			}
		}
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: getEnhanceMode() returning " + mode);
		return mode;
	}
	
	@Override
	public void setFlip(int flip) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setFlip(" + flip + ")");
		if (isDocumentReady()) {
			document.setFlip(flip);
		}
	}
	
	@Override
	public int getFlip() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: getFlip()");
		if (isDocumentReady())
			return document.getFlip();
		// Before the document is ready, this reports no flip.
		return 0;
	}
	
	@Override
	public void setDocumentId(String id) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setDocumentId(" + id + ")");
		if (isDocumentReady())
			document.setDocumentId(id);
	}
	
	@Override
	public String getDocumentId() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: getDocumentId()");
		if (isDocumentReady()) {
			return document.getDocumentId();
		} else {
			// Before the document is ready, this reports an empty id instead of null.
			return "";
		}
	}
	
	@Override
	public void setAllowTextRubberband(boolean allow) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setAllowTextRubberband(" + allow + ")");
		if (isDocumentReady())
			this.document.setBooleanProperty(ViewerSettings.allowTextRubberband, allow);
	}
	
	@Override
	public void setShowExternalEmailImages(boolean flag) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setShowExternalEmailImages(" + flag + ")");
		if (isDocumentReady())
			document.setShowExternalEmailImages(flag);
	}
	
	@Override
	public void setRotationAll(int rotation) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setRotationAll(" + rotation + ")");
		if (isDocumentReady()) {
			document.setRotationAll(rotation);
		}
	}
	
	@Override
	public void setRotation(int rotation) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setRotation(" + rotation + ")");
		if (isDocumentReady()) {
			document.setRotation(rotation);
		}
	}

	@Override
	public final void setShowAnnotations(boolean flag) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setShowAnnotations(" + flag + ")");
		if(isDocumentReady())
			document.setShowAnnotations(flag);
		return;
	}

	@Override
	public final boolean isShowAnnotations() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: isShowAnnotations()");
		if(isDocumentReady())
			return document.isShowAnnotations();
		// Before the document is ready, annotations are reported as shown.
		return true;
	}
	
	@Override
	public void initializeRotationArray(int size) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: initializeRotationArray(" + size + ")");
		if(isDocumentReady()){
			// This replaces any previously staged rotations with a zeroed array. A negative size
			// throws, the exception is logged, and the old array is kept.
			try {
				rotations = new int[size];
			}		
			catch (Exception ex) {
				jiLogManager.handleException(this.logName, ex);				
			}
		}
	}
	
	@Override
	public boolean setRotationArray(int rotation, int repetition) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setRotation(" + rotation + "," + repetition + ")");
		boolean result = false;
		if (isDocumentReady()) {
			try {
				// Repetition is the index into the array staged by initializeRotationArray. The
				// call returns false when no array is staged or the index is past the end. A
				// negative index throws, the exception is logged, and false is returned.
				if(rotations != null && rotations.length > repetition){
					rotations[repetition] = rotation;
					result = true;
				}
			} catch (Exception e) {
				jiLogManager.logText(logName, "Could not set rotation for " + repetition + " because " + e.toString());
			}
		}
		return result;
	}
	
	@Override
	public void applyRotationArray(){
		try {
			// This needs only a non-null document, not isDocumentReady(). A missing or empty
			// staged array does nothing.
			if(rotations != null && rotations.length > 0 && document != null)
				document.setRotations(rotations);
		} catch (Exception ex) {
			jiLogManager.handleException(this.logName, ex);
		}
	}
	
	@Override
	public int getRotation() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: getRotation()");
		if (isDocumentReady())
			return document.getRotation();
		return 0;
	}
	
	@Override
	public final int getRotationTransformation(int cooridinate) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: getRotationTransformation()");
		if (isDocumentReady())
			return document.getRotationTransformation(cooridinate);
		return 0;
	}
	
	/**
	 * Rotates the document clockwise
	 */
	@Override
	public final void rotateClockwise() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: rotateClockwise()");
		if (isDocumentReady())
			document.setRotation(document.getRotation() + 90);
	}
	
	/**
	 * Rotates the document anti-clockwise
	 */
	@Override
	public final void rotateAnticlockwise() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: rotateAnticlockwise()");
		if (isDocumentReady())
			document.setRotation(document.getRotation() - 90);
	}
	
	/**
	 * Rotates the document counterclockwise
	 */
	@Override
	public final void rotateCounterclockwise() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: rotateCounterclockwise()");
		// This delegates to rotateAnticlockwise(), so both names behave alike, and the call is
		// traced twice.
		this.rotateAnticlockwise();
	}

	/**
	 * Rotates the document by 180 degress
	 */
	@Override
	public final void rotate180() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: rotate180()");
		if (isDocumentReady())
			document.rotate180();
	}

	/**
	 * Sets the scale of the document
	 */
	@Override
	public void setScale(int scale) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setScale(" + scale + ")");
		if (isDocumentReady()) {
			// Script scale values run in the opposite order to the document's zoom modes: 0 maps
			// to 2, 1 to 1, and 2 to 0. Any other value is traced and ignored. getScale() applies
			// the reverse mapping.
			switch (scale) {
				case 0 :
					document.setZoomMode(2);
					break;
				case 1 :
					document.setZoomMode(1);
					break;
				case 2 :
					document.setZoomMode(0);
					break;
				default :
					if (jiLogManager.isTrace(31))
						jiLogManager.logText(logName, this.active + ">JS: Scale value specified (" + scale + ") not accepted; accepted values are 0, 1, 2");
					return;
			}
			if (PropertyAccess.getBooleanProperty(ViewerSettings.javascriptTestAPI, this.logName)) {
				document.waitForPendingWork();
				if (jiLogManager.isTrace(31))
					jiLogManager.logText(logName, this.active + ">JS: setScale(" + scale + ") finished");
			}
		}
	}

	/**
	 * Gets the scale of the document
	 */
	@Override
	public int getScale() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: getScale()");
		if (isDocumentReady()) {
			// Any zoom mode other than 0 or 1 is reported as script scale 0.
			int zoom = document.getZoomMode();
			if (zoom == 1)
				return 1;
			else if (zoom == 0)
				return 2;
			else
				return 0;
		}
		return 0;
	}

	@Override
	public void setView(int view) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setView(" + view + ")");
		if (isDocumentReady()) {
			// Script view numbers and document view modes differ: 0 to 0, 1 to 6, 2 to 5, 3 to 1,
			// 4 to 3, 5 to 2, and 6 to 4. A value outside 0..6 is ignored. getView() must keep the
			// inverse of this table.
			switch (view) {
				case 0 :
					document.setViewMode(0);
					break;
				case 1 :
					document.setViewMode(6);
					break;
				case 2 :
					document.setViewMode(5);
					break;
				case 3 :
					document.setViewMode(1);
					break;
				case 4 :
					document.setViewMode(3);
					break;
				case 5 :
					document.setViewMode(2);
					break;
				case 6 :
					document.setViewMode(4);
					break;
			}
		}
	}

	@Override
	public void findMultiple(String[] asTerms, boolean abCaseSensitive, boolean abWholeWord) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: findMultiple(" + asTerms + ", " + abCaseSensitive + ", " + abWholeWord + ")");
		if (isDocumentReady()) {
			StringBuffer sbTerms = new StringBuffer();
			// Each term is kept as a single phrase. A term containing a space is wrapped in quotes
			// unless it already starts and ends with one. A null array or null entries are
			// skipped. Every term is followed by a space, so {"a b", "c"} becomes "\"a b\" c ".
			if (asTerms != null) {
				for (int i = 0; i < asTerms.length; i++) {
					if (asTerms[i] != null) {
						if (asTerms[i].indexOf(" ") > -1) {
							if (asTerms[i].indexOf("\"") > -1) {
								if (asTerms[i].charAt(0) == '"' && asTerms[i].charAt(asTerms[i].length() - 1) == '"') {
									sbTerms.append(asTerms[i]);
								} else {
									sbTerms.append('"');
									sbTerms.append(asTerms[i].replaceAll("\"", "\\\""));
									sbTerms.append('"');
								}
							} else {
								sbTerms.append('"');
								sbTerms.append(asTerms[i]);
								sbTerms.append('"');
							}
						} else {
							sbTerms.append(asTerms[i]);
						}
						sbTerms.append(' ');
					}
				}
			}
			// The last argument is true here and false in find(), which separates a multi-term
			// search from a single-term one.
			this.document.find(sbTerms.toString(), abCaseSensitive, abWholeWord, true);
		}
	}

	@Override
	public void find(String term, boolean caseSensitive, boolean wholeWord) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: find(" + term + ", " + caseSensitive + ", " + wholeWord + ")");
		if (isDocumentReady()) {
			this.document.find(term, caseSensitive, wholeWord, false);
		}
	}

	@Override
	public void clearFindResults() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: clearFindResults()");
		if (isDocumentReady()) {
			this.document.cancelFind();
			this.document.showFindResults(false, this.document.getParentId());
		}
	}

	@Override
	public void cancelFind() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: cancelFind()");
		if (isDocumentReady()) {
			this.document.cancelFind();
		}
	}

	@Override
	public void nextFindResult() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: nextFindResult()");
		if (isDocumentReady()) {
			// Each direction makes the two moves in this order, first with true and then with
			// false.
			this.document.moveToFindResult(false, true);
			this.document.moveToFindResult(false, false);
		}
	}

	@Override
	public void prevFindResult() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: prevFindResult()");
		if (isDocumentReady()) {
			this.document.moveToFindResult(true, true);
			this.document.moveToFindResult(true, false);
		}
	}

	@Override
	public int getView() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: getView()");
		if (isDocumentReady()) {
			// This is the inverse of setView(). An unmapped mode is reported as 0.
			switch (document.getViewMode()) {
				case 6 :
					return 1;
				case 5 :
					return 2;
				case 1 :
					return 3;
				case 3 :
					return 4;
				case 2 :
					return 5;
				case 4 :
					return 6;
				default :
					return 0;
			}
		} else
			return 0;
	}

	/**
	 * Set Scrollbars
	 */
	@Override
	public void setScrollbars(boolean flag) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setScrollbars(" + flag +")");
		if (isDocumentReady())
			document.setScrollbars(flag);
	}

	/**
	 * Is Scrollbars on 
	 */
	@Override
	public boolean isScrollbars() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: isScrollbars()");
		if (isDocumentReady())
			return document.isScrollbars();
		else
			return false;
	}	

	/**
	 * Set Dragging Enabled
	 */
	@Override
	public void setDraggingEnabled(boolean flag) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setDraggingEnabled(" + flag +")");
		if (isDocumentReady())
			document.setDraggingEnabled(flag);
	}

	/**
	 * Is Dragging Enabled 
	 */
	@Override
	public boolean isDraggingEnabled() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: isDraggingEnabled()");
		if (isDocumentReady())
			return document.isDraggingEnabled();
		else
			return false;
	}	

	/**
	 * Set Area Zoom Enabled
	 */
	@Override
	public void setAreaZoomEnabled(boolean flag) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setAreaZoomEnabled(" + flag +")");
		if (isDocumentReady())
			document.setAreaZoomEnabled(flag);
	}

	/**
	 * Is Area Zoom Enabled
	 */
	@Override
	public boolean isAreaZoomEnabled() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: isAreaZoomEnabled()");
		if (isDocumentReady())
			return document.isAreaZoomEnabled();
		else
			return false;
	}	

	/**
	 * Set Area Zoom
	 */
	@Override
	public void setAreaZoom(boolean flag) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setAreaZoom(" + flag +")");
		if (isDocumentReady())
			document.setAreaZoom(flag);
	}

	/**
	 * Toggle Area Zoom
	 */
	@Override
	public final void toggleAreaZoom()
	{
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: toggleAreaZoom()");
		if (isDocumentReady())
			document.toggleAreaZoom();
	}
	
	/**
	 * Is Area Zoom
	 */
	@Override
	public boolean isAreaZoom() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: isAreaZoom()");
		if (isDocumentReady())
			return document.isAreaZoom();
		else
			return false;
	}	

	@Override
	public String getStates() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: getStates()");
		if (isDocumentReady())
			return document.getStates();
		else
			return "";
	}
        
	@Override
	public void setStates(String states) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setStates(" + states + ")");
                if(isDocumentReady()){
                    // In test-API mode the call waits for pending work to finish before returning.
                    document.setStates(states);
                
                    if (PropertyAccess.getBooleanProperty(ViewerSettings.javascriptTestAPI, this.logName)) {
                            document.waitForPendingWork();
                            if (jiLogManager.isTrace(31)) {
                                    jiLogManager.logText(logName, this.active + ">JS: setStates(" + states + ") finished");
                            }
                    }
                }
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, this.active + ">JS: setStates(" + states + ") finished");
		}
	}


	/**
	 * Set statusbar Enabled
	 */
	@Override
	public void setStatusBar(boolean flag) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setStatusBar(" + flag +")");
		if (isDocumentReady())
			document.setStatusBar(flag);
	}

	/**
	 * Is statusbar Enabled 
	 */
	@Override
	public boolean isStatusBar() {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: isStatusBar()");
		if (isDocumentReady())
			return document.isStatusBar();
		else
			return false;
	}
	/**
	 * Set printer name
	 */
	@Override
	public void setPrinter(String name) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setPrinter(" + name +")");
		if (isDocumentReady())
			this.document.setStringProperty(ViewerSettings.printer, name);
	}
	/**
	 * Set print dialog, boolean for showing/hiding
	 */
	@Override
	public void setPrintDialog(boolean flag) {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, this.active + ">JS: setPrintDialog(" + flag +")");
		if (isDocumentReady())
			this.document.setBooleanProperty(ViewerSettings.printDialog, flag);
	}
}
