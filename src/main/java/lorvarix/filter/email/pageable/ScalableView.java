package lorvarix.filter.email.pageable;

/**
 * A view whose content can be scaled down to fit the page.
 */
public interface ScalableView {

	/** Sets the scale (at most 1) the view is drawn at. */
	void setScale(double scale);
}
