/*
 * Specialises OfficeRenderer for a spreadsheet engine. The superclass constructor creates the
 * engine and wires up logging, the decoder, status and fonts, and this constructor then sends view
 * settings taken from its arguments and from the viewer properties for logId. Every other method
 * forwards one named call through the inherited proxy, boxing primitive arguments. A null reply
 * becomes -1, false, true or null, depending on the method. Sheet queries take sheet indexes, and
 * page queries take page numbers.
 */
package ji.filter.office.asp.xslx;

import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.StatusListener;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.InputStream;

import ui.awt.LongPoint;
import app.document.ViewerSettings;
import app.filter.FontLookup;
import app.io.WorkbookHandle;
import app.util.PropertyAccess;

import doc.filter.office.OfficeRenderer;

import ji.logging.jiLogger;

public class ExcelRenderer extends OfficeRenderer
{
    private WorkbookHandle workbook = null;

    /**
     * Constructor
     *
     * @param logId
     *        Log id for messages
     * @param preferedDecoder
     *        Preferred image decoder
     * @param pageLogger
     *        Logging interface
     * @param sslistener
     *        Status updates
     */
    public ExcelRenderer(String logId, MultiFormatImageDecoder preferedDecoder, jiLogger pageLogger, StatusListener sslistener, FontLookup ff, boolean sheetView,
            boolean showHiddenCells, boolean forcedPageMode) throws Exception
    {
        // The engine type, the description used in errors and the "[MSExcel] " prefix for
        // exception messages are fixed here; the superclass throws if the engine cannot be
        // created.
        super("com.daeja.asposecells.api.ExcelRenderer", "Excel renderer", logId, preferedDecoder, pageLogger, "[MSExcel] ", sslistener, ff);
        if (proxy == null)
        {
            logMessage("Unable to create Excel renderer 3");
            throw new Exception("Unable to create Excel renderer 3");
        }
        logMessage("Setting sheet view mode: " + sheetView);
        // Sheet view and hidden-cell flags are always sent, whatever their value.
        proxy.callOneArg("setSheetViewMode", new Boolean(sheetView));

        logMessage("Setting show hidden cells: " + showHiddenCells);
        proxy.callOneArg("setShowHiddenCells", new Boolean(showHiddenCells));

        // Forced page mode is sent only when true; when false, no call is made and the engine
        // keeps its own setting.
        if (forcedPageMode) {
            logMessage("Setting forced page mode: " + true);
            proxy.callOneArg("setForcedPageMode", new Boolean(true));        	
        }
        
        // The maximum sheet view height and width come from the viewer properties for this logId,
        // not from constructor arguments, and are boxed as Double.
        double maxSheetViewHeight = PropertyAccess.getDoubleProperty(logId, ViewerSettings.excelMaxSheetViewHeight);
        logMessage("Setting maximum height for sheet view mode: " + maxSheetViewHeight);
        proxy.callOneArg("setMaxSheetViewHeight", new Double(maxSheetViewHeight));

        double maxSheetViewWidth = PropertyAccess.getDoubleProperty(logId, ViewerSettings.excelMaxSheetViewWidth);
        logMessage("Setting maximum width for sheet view mode : " + maxSheetViewWidth);
        proxy.callOneArg("setMaxSheetViewWidth", new Double(maxSheetViewWidth));

        // The debug flag is also read from the viewer properties and is always sent.
        boolean isExcelDebug = PropertyAccess.getBooleanProperty(ViewerSettings.excelDebug, logId);
        logMessage("Setting debug mode : " + isExcelDebug);
        proxy.callOneArg("setDebug", new Boolean(isExcelDebug));

    }

    @Override
    public int renderStream(InputStream d, String renderMethod) throws Exception
    {
        // Same forwarding as the superclass: the reply is cast to Integer and null becomes -1.
        Integer ret = (Integer) proxy.callOneArg(renderMethod, d);
        return ret == null ? -1 : ret.intValue();
    }

    /**
     * Show hidden cells permanently
     */
    public int showHiddenCells() throws Exception
    {
        // showHiddenCells and hideHiddenCells take no argument, while setShowHiddenCells sends a
        // flag; all three return the engine's reply or -1.
        Integer ret = (Integer) proxy.callNoArgs("showHiddenCells");
        return ret == null ? -1 : ret.intValue();
    }

    /**
     * Set show gridlines flag for rendering
     *
     * @param show
     *        Show gridlines
     */
    public int setShowGridlines(boolean show) throws Exception
    {
        // Setter calls return the engine's Integer reply rather than void, with -1 when there is
        // none.
        Integer ret = (Integer) proxy.callOneArg("setShowGridlines", new Boolean(show));
        return ret == null ? -1 : ret.intValue();
    }

    /**
     * Set sheet view mode
     *
     * @param sheetViewMode
     *        Sheet view mode on or off
     */
    public int setSheetViewMode(boolean sheetViewMode) throws Exception
    {
        Integer ret = (Integer) proxy.callOneArg("setSheetViewMode", new Boolean(sheetViewMode));
        return ret == null ? -1 : ret.intValue();
    }

    public int setShowHiddenCells(boolean showHiddenCells) throws Exception
    {
        Integer ret = (Integer) proxy.callOneArg("setShowHiddenCells", new Boolean(showHiddenCells));
        return ret == null ? -1 : ret.intValue();
    }

    /**
     * Hide hidden cells permanently
     */
    public int hideHiddenCells() throws Exception
    {
        Integer ret = (Integer) proxy.callNoArgs("hideHiddenCells");
        return ret == null ? -1 : ret.intValue();
    }

    /**
     * Set force recalculation flag for rendering
     *
     * @param force
     *        Force recalculation of document
     */
    public int setForceRecalc(boolean force) throws Exception
    {
        Integer ret = (Integer) proxy.callOneArg("setForceRecalc", new Boolean(force));
        return ret == null ? -1 : ret.intValue();
    }

    /**
     * Render a page of the excel document
     *
     * @param g
     *        Graphics2D to paint to
     * @param pageNum
     *        Page number to render
     * @param r
     *        Area to paint
     * @param flags
     *        Render flags
     * @return Result of the call, or -1 if none was returned
     */
    public int renderExcel(Graphics2D g, int pageNum, Rectangle r, int flags, boolean removeGrey) throws Exception
    {
        // All five arguments are boxed, with removeGrey passed last as a Boolean after the flags.
        Integer ret = (Integer) proxy.callFiveArgs("renderExcel", g, new Integer(pageNum), r, new Integer(flags), new Boolean(removeGrey));
        return ret == null ? -1 : ret.intValue();
    }

    /**
     * Get the name of a sheet/tab
     *
     * @param sheet
     *        Sheet no.
     */
    public String getSheetName(int sheet) throws Exception
    {
        // No fallback here: a null reply is returned as null.
        return (String) proxy.callOneArg("getSheetName", new Integer(sheet));
    }

    @Override
    public int blockForPage(int pageNumber) throws Exception
    {
        // pageNumber is autoboxed instead of being wrapped explicitly, which yields the same
        // Integer argument.
        Integer page = (Integer) proxy.callOneArg("blockForPage", pageNumber);
        return page == null ? -1 : page.intValue();
    }

    /**
     * Get page count
     *
     * @return Page count
     */
    @Override
    public int getPageCount() throws Exception
    {
        Integer count = (Integer) proxy.callNoArgs("getPageCount");
        return count == null ? -1 : count.intValue();
    }

    /**
     * Get sheet count
     *
     * @return Sheet count
     */
    public int getSheetCount() throws Exception
    {
        Integer count = (Integer) proxy.callNoArgs("getSheetCount");
        return count == null ? -1 : count.intValue();
    }

    /**
     * Get sheet width
     *
     * @return width
     */
    public double getSheetWidth(int sheetIdx) throws Exception
    {
        Double width = (Double) proxy.callOneArg("getSheetWidth", new Integer(sheetIdx));
        // Sheet width and height come back as double, with -1 when the engine returns nothing.
        return width == null ? -1 : width.doubleValue();
    }

    /**
     * Get sheet height
     *
     * @return height
     */
    public double getSheetHeight(int sheetIdx) throws Exception
    {
        Double height = (Double) proxy.callOneArg("getSheetHeight", new Integer(sheetIdx));
        return height == null ? -1 : height.doubleValue();
    }

    public int getFirstPageForSheet(int sheetIdx) throws Exception
    {
        // Both sheet and page lookups give -1 when the engine returns null.
        Integer page = (Integer) proxy.callOneArg("getFirstPageForSheet", new Integer(sheetIdx));
        return page == null ? -1 : page.intValue();
    }

    public int getSheetForPage(int page) throws Exception
    {
        Integer sheet = (Integer) proxy.callOneArg("getSheetForPage", new Integer(page));
        return sheet == null ? -1 : sheet.intValue();
    }

    public String getSheetLayoutForPage(int sheet, int page) throws Exception
    {
        // Uses the quiet two-argument call; a null reply comes back as null.
        return (String) proxy.callTwoArgsQuiet("getSheetLayoutForPage", new Integer(sheet), new Integer(page));
    }

    public Rectangle getPageBoundaries(int sheetIdx, int pageNum, int renderOptions) throws Exception
    {
        // The reply is cast to Rectangle, and a null reply is returned as null.
        return (Rectangle) proxy.callThreeArgs("getPageBoundries", new Integer(sheetIdx), new Integer(pageNum), new Integer(renderOptions));
    }

    public int getSheetPageCount(int sheetIndex) throws Exception
    {
        Integer page = (Integer) proxy.callOneArg("getSheetPageCount", new Integer(sheetIndex));
        return page == null ? -1 : page.intValue();
    }

    public int getPageForCoordinate(int sheetIndex, long xCoord, long yCoord, int renderOptions) throws Exception
    {
        // The coordinates stay long and are boxed as Long, unlike in getHiddenCellAdjustment
        // below.
        Integer page = (Integer) proxy.callFourArgs("getPageForCoordinate", new Integer(sheetIndex), new Long(xCoord), new Long(yCoord), new Integer(renderOptions));
        return page == null ? -1 : page.intValue();
    }

    public boolean isHiddenCellsPresent() throws Exception
    {
        Boolean eF = (Boolean) proxy.callNoArgs("isHiddenCellsPresent");
        // When the engine returns null, hidden cells are reported as absent.
        if (null != eF)
            return eF.booleanValue();
        else
            return false;
    }

    public boolean isForcedPageMode() throws Exception
    {
        Boolean eF = (Boolean) proxy.callNoArgs("isForcedPageMode");
        // A null reply means forced page mode is reported as off.
        if (null != eF)
            return eF.booleanValue();
        else
            return false;
    }
    
    public boolean isSheetViewMode() throws Exception
    {
        Boolean eF = (Boolean) proxy.callNoArgs("isSheetViewMode");
        // Unlike the other flag queries, a null reply here gives true, so sheet view is assumed to
        // be on.
        if (null != eF)
            return eF.booleanValue();
        else
            return true;
    }
    
    public LongPoint getHiddenCellAdjustment(int sheetIndex, LongPoint pt, int renderMode) throws Exception 
    {
    	// The long coordinates are narrowed to int for the engine, so an xCoord of 4294967301
    	// (2^32 + 5) becomes 5. The Point reply is then widened back into a LongPoint.
    	Point p = (Point)proxy.callThreeArgs("getHiddenCellAdjustment"  , new Integer( sheetIndex), new Point ( (int) pt.xCoord , (int) pt.yCoord ) , new Integer( renderMode ) ) ;
    	return new LongPoint( p ) ;
    }
}
