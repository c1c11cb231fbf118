package lorvarix.filter.email.pageable;

import javax.swing.text.html.StyleSheet;

/**
 * The style sheet of a pageable HTML document; the document's rules are added to it.
 */
public class PageableStyleSheet extends StyleSheet {

	private static final long serialVersionUID = 1L;
}
