package lorvarix.filter.email.pageable;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

import javax.swing.JEditorPane;

import app.filter.FilterContext2;

/**
 * An editor pane that lays its content out at the imageable width of a page format and splits it
 * into pages of the imageable height. Each page is printed at the imageable origin.
 */
public class PageableEditorPane extends JEditorPane implements Pageable, Printable {

	private static final long serialVersionUID = 1L;

	private final PageFormat pageFormat;
	protected final FilterContext2 context;

	public PageableEditorPane(PageFormat pageFormat, FilterContext2 context) {
		this.pageFormat = pageFormat;
		this.context = context;
	}

	public PageFormat getPageFormat() {
		return pageFormat;
	}

	private int contentWidth() {
		return Math.max(1, (int) Math.floor(pageFormat.getImageableWidth()));
	}

	private int contentHeight() {
		return Math.max(1, (int) Math.floor(pageFormat.getImageableHeight()));
	}

	/** Lays the content out at the page width; returns its height. */
	private int layoutContent() {
		int width = contentWidth();
		setSize(width, Integer.MAX_VALUE / 2);
		Dimension pref = getPreferredSize();
		int height = Math.max(1, pref.height);
		setSize(width, height);
		return height;
	}

	@Override
	public int getNumberOfPages() {
		int height = layoutContent();
		return Math.max(1, (height + contentHeight() - 1) / contentHeight());
	}

	@Override
	public PageFormat getPageFormat(int pageIndex) {
		return pageFormat;
	}

	@Override
	public Printable getPrintable(int pageIndex) {
		return this;
	}

	/** Paints page pageIndex at the imageable origin of the page format. */
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		int height = layoutContent();
		int pageHeight = contentHeight();
		if (pageIndex < 0 || pageIndex * pageHeight >= Math.max(height, 1) && pageIndex > 0)
			return NO_SUCH_PAGE;
		PageFormat format = pf != null ? pf : pageFormat;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.translate(format.getImageableX(), format.getImageableY());
			g2.clipRect(0, 0, contentWidth(), pageHeight);
			g2.translate(0, -pageIndex * pageHeight);
			paint(g2);
		} finally {
			g2.dispose();
		}
		return PAGE_EXISTS;
	}
}
