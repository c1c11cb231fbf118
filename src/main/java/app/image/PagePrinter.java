package app.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import app.document.DocumentView;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

/**
 * Renders pages of a document viewer for a PrinterJob. The printing system may call print several
 * times for the same page index, so full layout is done only once per page.
 */
public class PagePrinter implements Printable {

	private final boolean fit;

	private final int pageCount;

	/**
	 * Index of the page last laid out; -1 so the first call always takes the full layout path.
	 */
	private int lastPage = -1;

	private int progress = 0;

	public final int scale;

	private final PrinterJob printJob;

	private final PageFormat pageFormat;

	private final DocumentView document;

	private final boolean autoSize;
	private final boolean showMarks;
	public final boolean alternate;

	private final String jobName;

	public PagePrinter(final DocumentView doc, final PrinterJob pj, final boolean fit, final int pageCount, final PageFormat pageFormat, final int scale, final boolean autoSize, final boolean showMarks, final boolean alternate,
			final String jobName) {

		this.jobName = jobName;
		this.document = doc;
		this.printJob = pj;
		this.fit = fit;
		this.pageCount = pageCount;
		this.pageFormat = pageFormat;
		this.scale = scale;
		this.autoSize = autoSize;
		this.showMarks = showMarks;
		this.alternate = alternate;

	}

	@Override
	public int print(final Graphics graphics, final PageFormat pageFormat, final int pageIndex) {

		try {

			// A cancel was requested: cancel the print job and stop here
			//
			if (document.printStopped) {
				printJob.cancel();
				return Printable.NO_SUCH_PAGE;
			}

			ImageViewer viewer = null;

			// Validate page count...
			//
			if (pageIndex > pageCount - 1) {
				return Printable.NO_SUCH_PAGE;
			}

			if (alternate) {
				viewer = document.overlayImage;
			}
			else {
				viewer = document.imageOptions;
			}

			// Cancel the job if the document does not allow printing this viewer ...
			//
			if (viewer != null) {

				if (viewer.isAutoScroll()) {
					if (!document.isPrintAllowed()) {
						try {
							printJob.cancel();
						}
						catch (final Exception e) {
							jiLogManager.handleException(jobName, e);
						}
						return Printable.NO_SUCH_PAGE;
					}
				}

			}

			// Set the origin of graphics context so (0,0) is in upper left
			// corner of the printable area ...
			//
			graphics.translate((int) pageFormat.getImageableX(), (int) pageFormat.getImageableY());

			int rotation = 0;

			// Create a frame for printing ...
			//
			final Dimension pf = new Dimension((int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());

			graphics.setColor(Color.black);

			// Orientation comes from the page format given at construction, not the one passed to
			// this call.
			if (this.pageFormat.getOrientation() == PageFormat.PORTRAIT) {
				rotation = 0;
			}
			else {
				rotation = 90;
			}

			// If we have already sent this page to the printer, then all we need to
			// do is print the offscreen image
			//
			if (pageIndex == lastPage && ViewerUtil.isAvailable()) {

				final Rectangle cb = graphics.getClipBounds();

				// A clip that starts within 50 units of the top clears the offscreen image before
				// drawing.
				if (cb.y < 50) {
					viewer.clearOffscreen();
				}

				viewer.print2(graphics, cb, pf);

			}
			else {

				progress = 0; // reset progress statistics

				// Recorded before drawing, so later calls for this index take the redraw path.
				lastPage = pageIndex;

				// Seeking and resizing happen only when the view is not auto-sized, or for the
				// overlay viewer.
				if (!autoSize || alternate) {
					viewer.seekTo(scale, 2);
				}

				final Dimension dd = viewer.getImageSize();

				if (!autoSize || alternate) {
					viewer.setBounds(0, 0, dd.width, dd.height);
				}

				ViewerUtil.pageCounter++;

				viewer.setComplete(ViewerUtil.isAvailable(), pf);

				ImageViewer.setWaitCursor(true);

				viewer.clearOffscreen();

				// A print as shown (DocumentView.lastRotation set) turns the page by the page view's rotation too, fitted to the paper.
				viewer.printPage(null, graphics, 300, pf, true, fit || document.lastRotation >= 0,
						(rotation + Math.max(document.lastRotation, 0)) % 360, null, showMarks);

				document.lookupText(3, "printpage: page " + (pageIndex + 1) + " of " + pageCount, false);

			}

			try {
				graphics.dispose();
			}
			catch (final Exception e) {
			}

		}
		catch (final Exception e) {
			// Any failure is printed and PAGE_EXISTS is still returned, so one bad page does not
			// end the job.
			e.printStackTrace();
		}

		return Printable.PAGE_EXISTS;

	}

}
