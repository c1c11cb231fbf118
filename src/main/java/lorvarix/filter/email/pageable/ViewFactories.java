package lorvarix.filter.email.pageable;

import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Finds the view factory a view was created by: the one of its parent.
 */
public final class ViewFactories {

	private ViewFactories() {
	}

	/** The parent's view factory, or null for a view without a parent. */
	public static ViewFactory forView(View view) {
		View parent = view.getParent();
		return parent == null ? null : parent.getViewFactory();
	}
}
