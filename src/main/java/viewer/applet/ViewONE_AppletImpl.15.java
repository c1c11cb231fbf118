package viewer.applet;

import app.document.DocumentModel;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import ji.document.datasource.FileSource;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.ViewerEventListener;

import app.io.PropertiesLoader;
import valritor.io.CacheManager;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ViewerCallback;

/**
 * Bridge between JavaScript calls and the loaded document. Most calls do nothing, or return a
 * fixed fallback, until isDocumentReady() is true. Each entry point writes a trace line first,
 * prefixed with the active flag, so calls can be followed in the log even when they are ignored.
 */
public class ViewONE_AppletImpl extends jiAppletContainer implements ViewerEventListener, ViewerCallback, jiTraceParameterProvider, AppletProvider, jiJavaScriptAPI
{
	protected DocumentModel document;
	private String[] paramNames;
	private String[] attributeNames;
    private String annotationHideFlag;
    private JsSecurityPolicy permissions;
    private PropertyAccess featureSet;
	protected boolean active;
	private String[] cacheKeys;
	private PropertiesLoader fileIo;
    protected String logName;
	
	private class StringHolder {
		String value;
	}
	
	@Override
	public void setCacheMenus(boolean cacheMenus)
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: setCacheMenus(" + cacheMenus + ")");
        // Readiness is tested first, so no permission is consulted while the document is not
        // ready. Both permission checks must pass, and evaluation stops at the first one that
        // fails.
        if (isDocumentReady() && permissions.checkPermission("setCacheMenus", 4)
                && permissions.checkPermission("setCacheMenus", 9)
        )
        {
            document.setCacheMenus(cacheMenus);
        }
    }

	@Override
	public boolean isCacheMenus()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: isCacheMenus()");

        // All menu and option getters report false before the document is ready, so false can mean
        // either "off" or "not ready".
        if (isDocumentReady()) return document.isCacheMenus();
        else return false;
    }

    @Override
    public void setImageMenus(boolean imageMenus)
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: setImageMenus(" + imageMenus + ")");

        if (isDocumentReady()) document.setImageMenus(imageMenus);
    }

    @Override
    public boolean isImageMenus()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: isImageMenus()");

        if (isDocumentReady()) return document.isImageMenus();
        else return false;
    }

    @Override
    public void setViewMenus(boolean viewMenus)
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: setViewMenus(" + viewMenus + ")");

        if (isDocumentReady()) document.setViewMenus(viewMenus);
    }

    @Override
    public boolean isViewMenus()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: isViewMenus()");

        if (isDocumentReady()) return document.isViewMenus();
        else return false;
    }

    @Override
    public void setPageMenus(boolean pageMenus)
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: setPageMenus(" + pageMenus + ")");

        if (isDocumentReady()) document.setPageMenus(pageMenus);
    }

    @Override
    public boolean isPageMenus()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: isPageMenus()");

        if (isDocumentReady()) return document.isPageMenus();
        else return false;
    }

    @Override
    public void setSelectMenus(boolean selectMenus)
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: setSelectMenus(" + selectMenus + ")");

        if (isDocumentReady()) document.setSelectMenus(selectMenus);
    }

    @Override
    public boolean isSelectMenus()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: isSelectMenus()");

        if (isDocumentReady()) return document.isSelectMenus();
        else return false;
    }
    
    @Override
    public void setAllMenus(boolean allMenus)
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: setAllMenus(" + allMenus + ")");

        // This is gated like setCacheMenus: readiness first, then both permission checks. The
        // individual menu setters below need only readiness.
        if (isDocumentReady() 
                && permissions.checkPermission("setAllMenus", 4)
                && permissions.checkPermission("setAllMenus", 9)
        ) document.setAllMenus(allMenus);
    }

    @Override
    public boolean isAllMenus()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: isAllMenus()");

        if (isDocumentReady()) return document.isAllMenus();
        else return false;
    }

    public final String getVersion()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: getVersion()");

        // An empty string is returned before the document is ready. Callers receive "" rather than
        // null.
        if (isDocumentReady()) return document.getVersion();
        else return "";
    }

    @Override
    public final String getCompany()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: getCompany()");

        // Before the document is ready, this also returns "".
        if (isDocumentReady()) return document.getCompany(true);
        else return "";
    }

    @Override
    public final String getCacheFile()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: getCacheFile()");

        if (isDocumentReady() && permissions.checkPermission("getCacheFile", 1))
        {
            DocumentSource docSource = document.getDataSource();
            // A path is only available when the document came from a file source. Any other source
            // type falls through to the empty string.
            if (docSource instanceof FileSource) return ((FileSource) docSource).getFullPath();
        }
        return "";
    }
    
    @Override
    public final String getCacheRoot()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: getCacheRoot()");

		// This stays null unless the document is ready, the permission passes and a cache manager
		// exists for this log name. Unlike getCacheFile, which returns "", callers here can get
		// null.
		String result = null;

        if (isDocumentReady()
                && permissions.checkPermission("getCacheRoot", 1)
        )
        {
            final CacheManager cacheManager = CacheManager.getInstance(logName);
            if (cacheManager != null)
				result = cacheManager.getRootPath();
        }

        if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: getCacheRoot() result: "+result);
        
		return result;
    }

    @Override
    public void setAppletBorder(boolean border)
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: setAppletBorder(" + border + ")");

        if (isDocumentReady()) document.setAppletBorder(border);
    }

    @Override
    public boolean isAppletBorder()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: isAppletBorder()");

        if (isDocumentReady()) return document.isAppletBorder();
        else return false;
    }

    @Override
    public int getXScroll()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: getXScroll()");

        return document.getXScroll();
    }

    @Override
    public int getYScroll()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: getYScroll()");

        return document.getYScroll();
    }

    @Override
    public void setYScroll(int y)
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: setYScroll(" + y + ")");

        document.setYScroll(y);
    }

    @Override
    public void setXYScroll(int x, int y)
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: setXYScroll(" + x + ", " + y + ")");

        if (isDocumentReady())
        {
            // The current zoom is kept and only the scroll position changes. The header-tag
            // setting is read from the feature set on every call, so a change to it applies to the
            // next call.
            boolean allowTags = featureSet.getBoolean(ViewerSettings.allowHeaderTags);
            document.applyViewState(document.createViewState(document.getZoom(), x, y, allowTags), true);
        }
    }

    @Override
    public void setZoomAndXYScroll(double zoom, int x, int y)
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: setZoomAndXYScroll(" + zoom + ", " + x + ", " + y + ")");

        if (isDocumentReady())
        {
            boolean allowTags = featureSet.getBoolean(ViewerSettings.allowHeaderTags);
            // Unlike setXYScroll, this replaces the zoom and the scroll position in a single view
            // state.
            document.applyViewState(document.createViewState(zoom, x, y, allowTags), true);
        }
    }

    @Override
    public final void setZoomRate(double rate)
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: setZoomRate(" + rate + ")");

        if (isDocumentReady()) document.setZoomRate(rate);
    }

    @Override
    public final double getZoomRate()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: getZoomRate()");

        // 25 is the rate reported before the document is ready.
        if (isDocumentReady()) return document.getZoomRate();
        else return 25;
    }

    @Override
    public final void setZoom(double zoom)
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: setZoom(" + zoom + ")");

        if (isDocumentReady()) document.setZoom(zoom);
    }

    @Override
    public final double getZoom()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: getZoom()");

        // 0 is reported as the zoom before the document is ready.
        if (isDocumentReady()) return document.getZoom();
        else return 0;
    }

    @Override
    public final void zoomIn()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: zoomIn()");

        if (isDocumentReady()) document.zoomIn();
    }

    @Override
    public final void zoomArea(int x1, int y1, int x2, int y2, boolean centered, int padding)
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: zoomArea(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + ", " + centered + ", " + padding + ")");

        // A negative padding is clamped to 0 before it reaches the document. For example, -5
        // becomes 0, and 10 is passed through.
        if (isDocumentReady()) document.zoomArea(x1, y1, x2, y2, centered, Math.max(padding, 0));
    }

    @Override
    public final void zoomOut()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: zoomOut()");

        if (isDocumentReady()) document.zoomOut();
    }

    @Override
    public final void zoom100()
    {
		if (jiLogManager.isTrace(31))
			jiLogManager.logText(logName, active+">JS: zoom100()");

        if (isDocumentReady()) document.zoom100();
    }

@Override
public final void printDocument()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: printDocument()");

        // Printing requires both permission checks. Like the other print entry points, it does not
        // test readiness.
        if (permissions.checkPermission("printDocument", 6)
                && permissions.checkPermission("printDocument", 9)
        ) document.printDocument();
}

@Override
public final void printTransformed()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: printTransformed()");

        if (permissions.checkPermission("printTransformed", 6)
                && permissions.checkPermission("printTransformed", 9)
        ) document.printTransformed();
}

@Override
public final void printPage()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: printPage()");

        if (permissions.checkPermission("printPage", 6)
                && permissions.checkPermission("printPage", 9)
        ) document.printPage();
}

@Override
public final void setPrintCopies(int copies)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setPrintCopies(" + copies + ")");

        // The copy count goes to a shared utility rather than the document, so it can be set
        // before any document is loaded.
        ViewerUtil.setPrintCopies(copies); 
}

@Override
public final void clearSelections()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: clearSelections()");

        if (isDocumentReady()) document.clearSelections();
}

@Override
public final void printSelected()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: printSelected()");

        if (permissions.checkPermission("printSelected", 6)
                && permissions.checkPermission("printSelected", 9)
        ) document.printSelected();
}

@Override
public final void printRange()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: printRange()");

        if (permissions.checkPermission("printRange", 6)
                && permissions.checkPermission("printRange", 9)
        ) document.printRange();
}

@Override
public final void printVisible()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: printVisible()");

        // This print entry point needs only the single permission check used throughout.
        if (permissions.checkPermission("printVisible", 9)) document.printVisible();
}

@Override
public final void setPrintHeader(String header)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setPrintHeader(" + header + ")");

        // The header is stored as a string property, and only after both permission checks pass.
        if (permissions.checkPermission("setPrintHeader", 6)
                && permissions.checkPermission("setPrintHeader", 9)
        ) document.setStringProperty(ViewerSettings.printHeader, header);
}

@Override
public final void setImageTooLargePrintHeader(String header)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setIMageTooLargePrintHeader(" + header + ")");

        // Only readiness is required here. No permission check applies to this header.
        if (isDocumentReady()) document.setStringProperty(ViewerSettings.imageTooLargePrintHeader, header);
}

@Override
public final String getTransformation()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: getTransformation()");

        // Before the document is ready, the empty string stands in for the transformation.
        if (isDocumentReady()) return document.getTransformation();
        else return "";
}

// Brightness, contrast and luminance are given in percent and scaled to the model's 512-based values.
@Override
public final void setBrightness(int v)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setBrightness(" + v + ")");

        // Integer division truncates toward zero: 50 gives 256, and 33 gives 16896/100 = 168.
        // Inputs above 4194303 overflow int before the division.
        if (isDocumentReady()) document.setBrightness((v * 512) / 100);
}

@Override
public final void resetBrightness()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: resetBrightness()");

        if (isDocumentReady()) document.resetBrightness();
}

@Override
public final int getBrightness()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: getBrightness()");

        // This reverses the scaling with truncation, so a set/get round trip can lose a point: set
        // 33 stores 168, and 16800/512 reads back as 32. The fallback of 50 is what is reported
        // before the document is ready.
        if (isDocumentReady())
        return (100 * document.getBrightness()) / 512;
        else return 50;
}

@Override
public final void setContrast(int value)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setContrast(" + value + ")");

        if (isDocumentReady()) document.setContrast((value * 512) / 100);
}

@Override
public final void resetContrast()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: resetContrast()");

        if (isDocumentReady()) document.resetContrast();
}

@Override
public final int getContrast()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: getContrast()");

        // The same percent scaling as brightness, with the same truncation. 256 reads back as 50,
        // which is also the fallback before the document is ready.
        if (isDocumentReady()) return (100 * document.getContrast()) / 512;
        else return 50;
}

 @Override
 public final void setLuminance(int value)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setLuminance(" + value + ")");

        if (isDocumentReady()) document.setLuminance((value * 512) / 100);
}

@Override
public final void resetLuminance()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: resetLuminance()");

        if (isDocumentReady()) document.resetLuminance();
}

@Override
public final void wakeUp()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: wakeUp()");

        // Only a non-null document is required here, not a ready one, so the timeout controls work
        // while the document is still loading. The permission is checked before the null test.
        if (permissions.checkPermission("wakeUp", 9) && document != null) document.wakeUp();
}

@Override
public final boolean isTimedOut()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: isTimedOut()");

                if (isDocumentReady()) {
                  return document.isTimedOut();
                }
                return false;
}

@Override
public final void setTimeout(int timeout)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setTimeout(" + timeout + ")");

        // As with wakeUp, a non-null document is enough, provided the permission passes.
        if (permissions.checkPermission("setTimeout", 9) && document != null) document.setTimeout(timeout);
}


@Override
public final int getTimeout()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: getTimeout()");

        // 0 is returned when no document exists. No readiness or permission check applies.
        if (document != null)
        {
            return document.getTimeout();
        }
        else return 0;
}

@Override
public final void stopTimeout()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: stopTimeout()");

        // This follows the same rule as setTimeout: permission first, then a non-null document.
        if (permissions.checkPermission("stopTimeout", 9) && document != null) document.stopTimeout();
}


@Override
public final int getTimeLeft()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: getTimeLeft()");

        if (isDocumentReady()) {
          return document.getTimeLeft();
        }
        // -1 tells callers that no document is ready, as distinct from a real remaining time.
        return -1;
}

@Override
public final int getLuminance()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: getLuminance()");

        // The same percent scaling as brightness and contrast, including the 50 fallback.
        if (isDocumentReady())
        return (100 * document.getLuminance()) / 512;
        else return 50;
}


@Override
public final void setMagOptions(boolean magOptions)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setMagOptions(" + magOptions + ")");

        if (isDocumentReady()) document.setMagOptions(magOptions);
}

@Override
public boolean isMagOptions()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: isMagOptions()");

        if (isDocumentReady()) return document.isMagOptions();
        else return false;
}

@Override
public final void setZoom100Options(boolean zoom100Options)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setZoom100Options(" + zoom100Options + ")");

        if (isDocumentReady()) document.setZoom100Options(zoom100Options);
}

@Override
public boolean isZoom100Options()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: isZoom100Options()");

        if (isDocumentReady()) return document.isZoom100Options();
        else return false;
}

@Override
public final void setFlipOptions(boolean flipOptions)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setFlipOptions(" + flipOptions + ")");

        if (isDocumentReady()) document.setFlipOptions(flipOptions);
}

@Override
public boolean isFlipOptions()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: isFlipOptions()");

        if (isDocumentReady()) return document.isFlipOptions();
        else return false;
}

@Override
public final void setInfoOptions(boolean infoOptions)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setInfoOptions(" + infoOptions + ")");

        if (isDocumentReady()) document.setInfoOptions(infoOptions);
}

@Override
public boolean isInfoOptions()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: isInfoOptions()");

        if (isDocumentReady()) return document.isInfoOptions();
        else return false;
}

@Override
public final void setClipOptions(boolean clipOptions)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setClipOptions(" + clipOptions + ")");

       if (isDocumentReady())
       {
           // Clip options have no dedicated setter, so the value is written as a generic boolean
           // property. updateOptions follows, so the option state is rebuilt from the properties.
           document.setBooleanProperty(ViewerSettings.clipOptions, clipOptions);
           document.updateOptions();
       }
}

@Override
public boolean isClipOptions()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: isClipOptions()");

        // This reads back the same generic property that setClipOptions writes.
        if (isDocumentReady()) return document.getBooleanProperty(ViewerSettings.clipOptions);
        else return false;
}

@Override
public final void setAdjustOptions(boolean adjustOptions)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setAdjustOptions(" + adjustOptions + ")");

        if (isDocumentReady()) document.setAdjustOptions(adjustOptions);
}

@Override
public boolean isAdjustOptions()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: isAdjustOptions()");

        if (isDocumentReady()) return document.isAdjustOptions();
        else return false;
}

@Override
public final void setInvertButtons(boolean invertButtons)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setInvertButtons(" + invertButtons + ")");

        if (isDocumentReady()) document.setInvertButtons(invertButtons);
}

@Override
public final void setInvertMenus(boolean invertMenus)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setInvertMenus(" + invertMenus + ")");

        if (isDocumentReady()) document.setInvertMenus(invertMenus);
}

@Override
public final void setInvertKeys(boolean invertKeys)
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: setInvertKeys(" + invertKeys + ")");

        if (isDocumentReady()) document.setInvertKeys(invertKeys);
}

@Override
public boolean isInvertButtons()
{
if (jiLogManager.isTrace(31))
	jiLogManager.logText(logName, active+">JS: isInvertButtons()");

        if (isDocumentReady()) return document.isInvertButtons();
        else return false;
}



}
