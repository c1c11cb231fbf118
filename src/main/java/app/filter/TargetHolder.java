package app.filter;

/**
 * A filter copy that keeps the filter it was made from as its target.
 */
public interface TargetHolder {

	void setTarget(FilterContext target);
}
