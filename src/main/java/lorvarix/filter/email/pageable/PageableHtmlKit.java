package lorvarix.filter.email.pageable;

import java.awt.Dimension;
import java.awt.print.PageFormat;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import app.filter.FilterContext2;

/**
 * An HTML editor kit whose content is laid out on pages. Installed in a PageableEditorPane, its
 * pages have the pane's page format; otherwise they are US Letter at 72 dots per inch.
 */
public class PageableHtmlKit extends HTMLEditorKit {

	private static final long serialVersionUID = 1L;

	private static final Dimension DEFAULT_PAGE = new Dimension(612, 792);

	protected final String documentId;
	protected final FilterContext2 context;
	private JEditorPane pane;

	public PageableHtmlKit(String documentId, FilterContext2 context) {
		this.documentId = documentId;
		this.context = context;
	}

	@Override
	public void install(JEditorPane c) {
		super.install(c);
		pane = c;
	}

	@Override
	public void deinstall(JEditorPane c) {
		super.deinstall(c);
		if (pane == c)
			pane = null;
	}

	/** The format of the pages, or null when the kit is not installed in a pageable pane. */
	public PageFormat getPageFormat() {
		return pane instanceof PageableEditorPane ? ((PageableEditorPane) pane).getPageFormat() : null;
	}

	/** The size of page pageIndex in pixels: the paper of the page format. */
	public Dimension getPageSize(int pageIndex) {
		PageFormat pf = getPageFormat();
		if (pf == null)
			return new Dimension(DEFAULT_PAGE);
		return new Dimension((int) Math.round(pf.getWidth()), (int) Math.round(pf.getHeight()));
	}

	/** The view factory of paged content; list blocks paint their markers. */
	public class PagedViewFactory extends HTMLEditorKit.HTMLFactory implements PrintableView {

		@Override
		public View create(Element elem) {
			Object tag = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
			if (tag == HTML.Tag.UL || tag == HTML.Tag.OL)
				return new ListBlockView(elem);
			return super.create(elem);
		}

		@Override
		public PageFormat getPageFormat() {
			return PageableHtmlKit.this.getPageFormat();
		}
	}
}
