package lorvarix.filter.email.pageable;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import app.document.ViewerSettings;
import app.util.PropertyAccess;

/**
 * An HTML document laid out on pages for a viewer. It is laid out as a single page when the
 * viewer's singlePageLayout setting is on.
 */
public class PageableHtmlDocument extends HTMLDocument {

	private static final long serialVersionUID = 1L;

	/** Id of the viewer the document belongs to. */
	protected final String owner;

	public PageableHtmlDocument(String owner) {
		super();
		this.owner = owner;
	}

	public PageableHtmlDocument(StyleSheet styles, String owner) {
		super(styles);
		this.owner = owner;
	}

	public boolean isSinglePage() {
		return PropertyAccess.getBoolean(owner, ViewerSettings.singlePageLayout);
	}
}
