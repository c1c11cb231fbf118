package lorvarix.filter.email.pageable;

import javax.swing.text.Element;
import javax.swing.text.html.BlockView;

/**
 * A block view of pageable HTML content. Subclasses that paint list markers set up their list
 * painter in setupListPainter, which runs whenever the view's attributes are read.
 */
public class BoxView extends BlockView {

	public BoxView(Element elem, int axis) {
		super(elem, axis);
	}

	@Override
	protected void setPropertiesFromAttributes() {
		super.setPropertiesFromAttributes();
		setupListPainter();
	}

	/** Sets up the list painter; nothing to set up for a plain block. */
	protected void setupListPainter() {
	}
}
