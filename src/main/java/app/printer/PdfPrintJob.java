/*
 * Print task that writes pages into a PDF stream through a PdfBookWriter, acting as that writer's
 * progress listener and page renderer. The constructor builds the writer from paper size and
 * margins, configure stores the viewers, document and options in the inherited task fields and
 * takes the page format from the writer when none is set, and printBook hands the finished Book to
 * the writer. Page positions reported by the writer are kept in two fields and returned to
 * callers, and renderPage reports each page's content size and current page from the document's
 * image viewers.
 */
package app.printer;

import java.awt.print.Book;
import java.awt.print.Printable;
import java.io.OutputStream;

import app.document.Document2;
import app.document.DocumentPages;
import app.document.DocumentView;
import app.document.ViewerSettings;
import app.image.ImageStreamView;
import app.image.ImageViewer;
import app.image.PagePrinter;
import app.image.PrintTask;
import ji.res.PaperSize;
import ji.v1event.StatusListener2;

public class PdfPrintJob extends PrintTask
        implements PageProgressListener, PageRenderer {

    /**
     * Created once in the constructor and used by isReady, configure and printBook.
     */
    private final BookWriter bookWriter;
    private Integer minPage;
    private Integer maxPage;
    private PrintSettings printSettings;

    protected PdfPrintJob(OutputStream ostream, PaperSize sz, float mt, float mr, float mb, float ml, boolean printOriginalSize) {
        // This object is passed twice, as the writer's progress listener and as its page renderer.
        bookWriter = new PdfBookWriter(ostream, sz, mt, mr, mb, ml, printOriginalSize, this, ViewerSettings.find(jobName), this);
    }

    /**
     * Margins are passed in top, right, bottom, left order, matching the protected constructor.
     */
    public PdfPrintJob(OutputStream ostream, PrintSettings settings) {
        this(ostream, settings.getPaperSize(), settings.getMarginTop(),
                settings.getMarginRight(), settings.getMarginBottom(),
                settings.getMarginLeft(), settings.isPrintOriginalSize());
        printSettings = settings;
    }

    @Override
    public void configure(ImageViewer input, ImageViewer second, Object[] subImages, ImageViewer rightIn, DocumentPages rightPages, DocumentView output, boolean reverse, boolean all, int copies, boolean target[], boolean confirmOptions, boolean showPreview, Document2 doc, StatusListener2 jobWatch, String jobName, int imageType, String compression) {
        // Missing secondary viewers and page sets are created from doc, jobWatch and jobName
        // before being stored, so the stored values are non-null here.
        this.jobName = jobName;
        if (rightIn == null) {

            rightIn = new ImageViewer(doc, jobWatch, jobName, true, false, false);
        }
        if (rightPages == null) {

            rightPages = new DocumentPages(doc, jobWatch, jobName);
        }
        this.printer = input;
        secondaryPrinter = second;
        fallbackPrinter = rightIn;
        documentPages = rightPages;
        document = output;
        collate = reverse;
        this.copies = copies;
        pageSelection = target;
        interactive = confirmOptions;
        this.showPreview = showPreview;
        pageObjects = subImages;
        firstPageFlag = false;
        if (doc != null) {
            // Only a non-null doc supplies a document configuration; otherwise the writer keeps
            // whatever it already had.
            bookWriter.setDocumentConfig(doc.getDocumentConfig());
        }
        if (pageFormat == null) {

            // An existing pageFormat is kept; only a null one is taken from the writer.
            pageFormat = bookWriter.getPageFormat();
        }
    }

    @Override
    protected boolean isReady() {
        return bookWriter.hasOutput();
    }

    @Override
    protected void printBook(Book book) {
        // Without settings the job counts as not printing to a file, so true is passed to the
        // writer.
        boolean printToFile = (printSettings != null) ? printSettings.isPrintToFile() : false;
        bookWriter.writeBook(book, !printToFile);
    }

    @Override
    protected void onStart(ImageStreamView result) {
        // The output image stream is set to 24 bits per pixel.
        result.bitDepth = 24;
    }

    @Override
    public Integer getFirstPage() {
        // Returns the value that pageFormatFor records.
        return maxPage;
    }

    @Override
    public Integer getLastPage() {
        // Returns the value that setCurrentPage records.
        return minPage;
    }

    @Override
    public void pageFormatFor(int pageno) {
        this.maxPage = pageno;
    }

    @Override
    public void setCurrentPage(int pageno) {
        this.minPage = pageno;
    }

    @Override
    public RenderedPage renderPage(Printable printable, int imageno) throws Exception {
        // Anything other than a PagePrinter is logged and yields null, with no page rendered.
        if (!(printable instanceof PagePrinter)) {
            (new Exception("Not jiPrintablePage.")).printStackTrace();
            return null;
        }
        PagePrinter p = (PagePrinter) printable;
        // The alternate flag selects the overlay viewer; only the main viewer is moved to the
        // page's scale position first.
        ImageViewer jiPrinter = (p.alternate) ? document.overlayImage : document.imageOptions;
        if (!p.alternate) {
            document.imageOptions.seekTo(p.scale, 2);
        }
        // canRender is cleared before the content size is read, and the returned page carries that
        // size and the viewer's current page.
        jiPrinter.canRender = false;
        long w = jiPrinter.getContentWidth();
        long h = jiPrinter.getContentHeight();
        return new RenderedPage(w, h, jiPrinter.getCurrentPage());

    }

}
