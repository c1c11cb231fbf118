package lorvarix.filter.email.pageable;

import java.awt.print.PageFormat;

/**
 * A view factory of paged content, which knows the format of the pages its views are laid out on.
 */
public interface PrintableView {

	/** The page format, or null when the content is not laid out on pages. */
	PageFormat getPageFormat();
}
