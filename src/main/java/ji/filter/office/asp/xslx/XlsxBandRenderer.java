/*
 * Builds an ExcelRenderer engine from viewer settings when a document opens, then paints each
 * requested page into an image canvas. The constructor fixes the band memory limit in bytes.
 * createEngine resolves the view-mode and hidden-cell preferences and writes them back into the
 * owning filter's settings. fillBitmap reapplies the gridline and recalculation options on every
 * call, then sizes bands and renders each one through the engine while holding a lock on it.
 * getPageCount and loadPageSize pick sheet or page metrics according to the owning filter's sheet
 * mode.
 */
package ji.filter.office.asp.xslx;

import com.renririx.util.api.StatusListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import app.annotate.AnnotationCallbacks;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.FilterRequest;
import app.filter.FilterContext2;
import app.filter.ImageDecoder;
import app.filter.PageView;
import app.filter.AbortCheck;
import doc.filter.office.OfficeDecoder;
import doc.filter.office.OfficeHook;
import doc.filter.office.OfficeRenderer;
import app.image.ColorMode;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.image.PageRenderer;
import ji.logging.jiLogger;
import app.render.RenderGraphics;
import ji.res.Messages;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * Renders Excel pages into an image canvas. A page that does not fit in the
 * band memory limit is split into horizontal bands which are drawn one after another.
 */
public class XlsxBandRenderer  extends OfficeDecoder
    implements OfficeHook, AnnotationCallbacks
{
    //
    //  Protected Members
    //
    protected int   bandMemoryLimit = -1;

    /**
     * Create the decoder and read the band memory limit.
     * @param fullTitle the path or name
     * @param filterCanvas the filter session
     * @param excelFilter the owning filter
     * @param imageDecoder the image decoder
     * @throws java.lang.Exception if the decoder cannot be created
     */
    public XlsxBandRenderer(String fullTitle, FilterContext2 filterCanvas, ExcelXlsxFilter excelFilter,
                            ImageDecoder imageDecoder)
                    throws Exception {
        // The superclass must be built first, because the settings read below use the title passed
        // in.
        super(fullTitle, filterCanvas, excelFilter, imageDecoder);

        // Read the memory setting for Excel (in MB).
        bandMemoryLimit = ViewerSettings.getIntSetting(fullTitle, ViewerSettings.excelMemoryLimit);
        // The setting is in MB and is multiplied as a long, so large values cannot wrap before the
        // clamp. For example, 64 gives 67108864, and 4096 gives 4294967296, which is clamped to
        // 2147483647. A negative setting stays negative, so -1 gives -1048576 and triggers the
        // fallback below.
        bandMemoryLimit = (int) Math.min((long) bandMemoryLimit * 1024 * 1024, Integer.MAX_VALUE);
        // Fall back to 32 MB when the setting is negative
        if (bandMemoryLimit < 0) {
            // Only negative results fall back, so a setting of 0 keeps a limit of 0 bytes.
            bandMemoryLimit = 33554432;
        }
    }

    //
    //  Create the renderer
    //
    @Override
    protected OfficeRenderer createEngine(jiLogger log, StatusListener listener) throws Exception {
        // Both flags start false. In multiple-files mode, sheetView is never changed and the
        // stored sheet-mode default is left untouched.
        boolean sheetView = false;
        boolean hiddenCells = false;
        boolean multipleFiles = settings.isMultipleFilesMode();
        // The cast requires the filter context to be an ExcelXlsxFilter, whose settings are read
        // and updated below.
        ExcelXlsxFilter excelFilter = (ExcelXlsxFilter) filterContext;


        if (!multipleFiles) {
            //  View mode is only set at document open time
            if (ViewerSettings.isOptionChoice(sourceName, ViewerSettings.excelViewModeOption, 0)) {
                // Choice 0 defers to the stored default. Any other choice is decided here and then
                // saved as the new default.
                sheetView = excelFilter.getSettings().isSheetModeDefault() ;
            }
            else {
                // Choice 1 selects sheet view, and every other choice selects page view.
                if (ViewerSettings.isOptionChoice(sourceName, ViewerSettings.excelViewModeOption, 1)) {
                    sheetView = true ;
                }
                else {
                    sheetView = false ;
                }
                excelFilter.getSettings().setSheetModeDefault(sheetView) ;
            }
        }

        //  Hidden cells preference applied at open
        if (ViewerSettings.isOptionSet(sourceName, ViewerSettings.excelHiddenCellsSupport)) {
            // The hidden-cells option follows the same pattern as view mode: the preference index
            // reads the stored default, show forces on, and anything else forces off.
            if (ViewerSettings.isOptionChoice(sourceName, ViewerSettings.excelHiddenCellsOption,
                    ViewerSettings.PrefHideShowOption.prefIndex)) {
                hiddenCells = excelFilter.getSettings().isHiddenCellsDefault() ;
            }
            else {
                if (ViewerSettings.isOptionChoice(sourceName, ViewerSettings.excelHiddenCellsOption, ViewerSettings.PrefHideShowOption.showIndex)) {
                    hiddenCells = true ;
                }
                else {
                    hiddenCells = false ;
                }
                excelFilter.getSettings().setHiddenCellsDefault(hiddenCells) ;
            }
        }
        else {
            // Without hidden-cell support, cells stay hidden and the stored default is reset to
            // false, so a later document does not inherit an old "show" choice.
            excelFilter.getSettings().setHiddenCellsDefault(false);
        }


        log("Excel options at document open:");
        log("Multiple files   : " + (multipleFiles?"yes":"no")) ;
        log("View mode        : " + (sheetView?"sheet":"page")) ;
        log("Hidden cells     : " + (hiddenCells?"on":"off")) ;
        log("Band memory limit: "  + bandMemoryLimit);

        return new ExcelRenderer(
                                    sourceName,
                                    resources,
                                    this,
                                    this,
                                    fontFinder,
                                    sheetView,
                                    hiddenCells,
                                    multipleFiles);
    }

    // Render the page into the canvas one band at a time
    @Override
    public ImageCanvas fillBitmap( ImageCanvas dib, FilterRequest request, AbortCheck params ) throws Exception {
        // Every exception is logged and swallowed by the outer catch, so the caller always gets
        // dib back, even when nothing was drawn into it.
        try {
            DocumentSource source = request.output.source;
            ExcelRenderer engine = (ExcelRenderer) this.engine;
            StatusListener2 sListener = request.listener ;
            try {
                boolean boolVal = false;

                // Show gridlines option applied at page change
                if (ViewerSettings.isOptionChoice(sourceName, ViewerSettings.excelGridlinesOption,
                                                  ViewerSettings.PrefHideShowOption.prefIndex)) {
                    // The preference index keeps the stored gridline setting. Show or hide
                    // overrides it and overwrites it, so a change made through the filter's
                    // setShowGridlines takes effect on the next render.
                    boolVal = filterContext.getSettings().getShowGridlinesOption();
                }
                else if (ViewerSettings.isOptionChoice(sourceName, ViewerSettings.excelGridlinesOption,
                                                       ViewerSettings.PrefHideShowOption.showIndex)) {
                    boolVal = true ;
                    filterContext.getSettings().setShowGridlinesOption(boolVal);
                }
                else {
                    boolVal = false ;
                    filterContext.getSettings().setShowGridlinesOption(boolVal);
                }
                log("Setting show gridlines: " + boolVal);
                // Gridlines and recalculation are pushed to the engine on every page render, not
                // only at open.
                engine.setShowGridlines(boolVal);

                // Whether or not to force recalculation of Excel formulas
                if (ViewerSettings.isOptionSet(sourceName, ViewerSettings.excelCalculateFormulae)) {
                    boolVal = true;
                    filterContext.getSettings().setForceRecalcOption(boolVal);
                }
                else {
                    boolVal = false ;
                    filterContext.getSettings().setForceRecalcOption(boolVal);
                }
                log("Setting force recalc: " + boolVal);
                engine.setForceRecalc(boolVal);

                int page = request.output.resolvedPage;
                double remainder = 0;
                double div = 0;
                int cnt1 = 0;
                double fScaleFactor = 1.0;
                // The scale factor is the output width over the page width. For example, 1700
                // pixels over 850 gives 2.0.
                fScaleFactor = ((double) request.output.getWidth()) / request.output.pageWidth;
                log("Scale Factor = " + fScaleFactor) ;

                int totalHeight = request.output.getHeight();
                // The height of the band image, chosen from the memory limit and the page size,
                // decides how many bands are needed.
                BufferedImage bandDib = RenderGraphics.createBandImage(bandMemoryLimit, totalHeight,
                                                                10, request.output.getWidth(), fScaleFactor,
                                                                1,
                                                                2);
                int bandHeight = bandDib.getHeight();
                log("Image height: " + totalHeight + ", band height: " + bandHeight);
                // the whole page may not fit in memory so subdivide it
                int totalPage = totalHeight / bandHeight;
                String pageViewType;
                if (((PageView)filterContext).isSheetMode())
                {
                    pageViewType = Messages.getMessage(1724, sourceName);
                }
                else
                {
                    pageViewType = Messages.getMessage(302, sourceName);
                }

                sendStatus( sListener,
                            new StatusEvent( this,
                                             9,
                                             Messages.format(1727, sourceName,
                                                             new Object[]{pageViewType}),
                                             0, request.multiPage), request);
                // For example, a totalHeight of 1000 with a bandHeight of 300 gives 3 whole bands
                // covering 900 rows. The remainder of 100 adds a fourth, partial band, so
                // filledHeight reaches 1000.
                int filledHeight = totalPage * bandHeight;
                boolean diff = totalHeight % bandHeight != 0;
                if (diff) {
                    // add a partial band at the end
                    filledHeight += totalHeight - totalPage * bandHeight;
                    totalPage++;
                }
                int bandSize = bandHeight;
                if (filledHeight < totalHeight) {
                    bandSize += (totalHeight - filledHeight) / totalPage + 1;
                    remainder = (double) (filledHeight + totalPage - bandSize) / (double) totalPage;
                }
                double frequency = 100.0/totalPage/2;
                log("Band count: " + totalPage + ", band size: " + bandSize) ;

                Graphics2D g = null;
                try {
                    // The canvas is sized to the full output and set to 24-bit colour before any
                    // band is copied into it.
                    dib.moveTo (request.output.getWidth(), request.output.getHeight());
                    dib.save(ColorMode.C_24BIT,false);
                    // copy each band from the memory image into the canvas
                    PageRenderer pImage = new PageRenderer(
                                            sourceName,
                                            request.output, null,
                                            bandDib.getSource(),
                                            0, 0, bandDib.getWidth(), bandDib.getHeight(),
                                            0, dib, 1);
                    try {
                        Rectangle rect = new Rectangle(0, 0, request.output.getWidth(), bandSize);
                        // An abort stops the loop between bands, leaving the remaining bands
                        // unrendered.
                        for (int ii = 0; ii < totalPage && !isAborted(); ii++)
                        {
                            g = bandDib.createGraphics();
                            g.setColor(Color.white);
                            // The band is cleared to white one row past bandSize, so no pixels
                            // from the previous band remain.
                            g.fillRect( 0, 0, request.output.getWidth(), bandSize+1);
                            // Shifting up by bandSize*ii makes page rows from bandSize*ii onward
                            // land at the top of the band image. For example, with a bandSize of
                            // 300 and ii of 2, the shift is 600, so rows 600 to 899 are drawn.
                            g.translate( 0, -bandSize*ii );
                            pImage.startBand();     // Prepare to fill the image

                            boolean boolSendPage = false;
                            // Pages are sent only for multi-page requests whose limit is not 6.
                            if (request.multiPage && request.limit!=6)
                                boolSendPage = true;

                            int offset = (int) request.output.getOffset();

                            // Holding the engine's monitor keeps other code that synchronizes on
                            // the same engine from running during this band's render.
                            synchronized(this.engine)
                            {
                                engine.renderExcel( g, page, rect, offset, boolSendPage);
                            }

                            boolVal = pImage.processBand(0, true) ;

                            if( boolVal )
                            {
                                if ((pImage.getStatus() | 0x40) == 64)
                                {
                                    int progress = 0;
                                }
                                else
                                if ((pImage.getStatus() | 0x80) == 128)
                                {
                                    int progress = 0;
                                }
                            }

                            // rect tracks the page region of the current band, which renderExcel
                            // receives on the next pass.
                            rect.translate( 0, bandSize );
                            g.setClip(rect);
                            // div accumulates remainder on each band. When its integer part
                            // changes, the band advances one row less, spreading the rounding
                            // across bands.
                            if((remainder > 0) && ((int) div > (int) (div-remainder))) {
                                pImage.nextBand( 0, bandSize - 1 );
                                cnt1++;
                            } else {
                                pImage.nextBand( 0, bandSize);
                            }
                            div += remainder;
                            g.dispose();
                            log("Completed band " + ii) ;
                        }
                        // The 24-bit depth is recorded only when the page renderer reports the
                        // image as complete.
                        if (pImage.isComplete())
                        {
                            request.output.bitsPerPixel = 24;
                        }
                    }
                    catch (Exception e)
                    {
                        jiLogManager.handleException(sourceName, e);
                    }
                    finally {
                        // The band image and page renderer are released even if a band fails
                        // partway through.
                        if (bandDib!=null)
                        {
                            bandDib.flush();
                            bandDib=null;
                        }
                        if (pImage != null)
                        {
                            pImage.dispose();
                        }
                    }
                }
                finally {
                    // g still refers to the last band's graphics, which stay undisposed if the
                    // loop threw before its own dispose.
                    if(g!=null)
                        g.dispose();
                }
            }
            finally
            {
                log( "Finished Filling Dib") ;
                // The finished status is sent from a finally block, so listeners get it whether or
                // not rendering succeeded.
                sendStatus( sListener, new StatusEvent( this, 10), request );
            }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(sourceName, e);
        }
        return dib;
    }

    //
    //  Get the sheet or page count
    //
    @Override
    public int getPageCount() {
        // In sheet mode the count is sheets, otherwise it is printed pages. The result is 0 when
        // there is no engine yet or when the engine throws.
        ExcelRenderer excel = (ExcelRenderer) engine;

        try {
            if (excel == null) {
                return 0;
            }

            if (((ExcelXlsxFilter)filterContext).isSheetMode()) {
                return excel.getSheetCount();
            }

            return excel.getPageCount();
        }
        catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }

        return 0;
    }

    //
    //  Release resources used by the renderer
    //
    @Override
    public final void releaseResources() {
        super.releaseResources() ;
    }

    //
    //  Close the document
    //
    @Override
    public final void closeDocument(ImageResult  dib) {
        super.closeDocument(dib);
    }

    //
    //  Get name prefix for log file
    //
    @Override
    public final String getLogPrefix() {
        return "[MSExcel] ";
    }

    /**
     * Loads the page and sheet dimensions for the specified page number
     */
    @Override
    protected void loadPageSize(ImageResult prImage, int nPage) {
        ExcelRenderer excel = (ExcelRenderer)engine;
        try {
            // Sheet dimensions are used only when the filter is in sheet mode and the engine has
            // not forced page mode. Otherwise the printed page size is used, and each value is
            // truncated to an int.
            if (((ExcelXlsxFilter)filterContext).isSheetMode() && excel.isForcedPageMode() == false) {
                prImage.pageWidth    = (int)excel.getSheetWidth(nPage);
                prImage.pageHeight   = (int)excel.getSheetHeight(nPage);
            }
            else {
                prImage.pageWidth    = (int)excel.getPageWidth(nPage);
                prImage.pageHeight   = (int)excel.getPageHeight(nPage);
            }
            // Sheet dimensions are filled in whichever mode applies, unless an exception was
            // thrown earlier.
            prImage.sheetWidth = (int)excel.getSheetWidth(nPage);
            prImage.sheetHeight = (int)excel.getSheetHeight(nPage);
        }
        catch (Exception e) {
            jiLogManager.handleException(sourceName, e);
        }
    }
}
