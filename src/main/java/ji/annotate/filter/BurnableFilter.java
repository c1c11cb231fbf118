/*
 * Tests isBurnable where BurnFilter tests isBurned: an annotation is kept only if UserFilter keeps
 * it and its type is not 8. The inherited matchAnnotation dispatches to this override, and
 * duplicate shares the same context object.
 */
package ji.annotate.filter;

import app.annotate.AnnotationContext;
import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFilter;

/**
 * User based filter restricted to burnable annotations that are not of type 8.
 */
public class BurnableFilter extends UserFilter {

	public BurnableFilter(AnnotationContext iAnnotationContext) {
		super(iAnnotationContext);
	}

	@Override
	public boolean keepAnnotation(Annotation iAnnotation) {

		boolean result = false;

		if (super.keepAnnotation(iAnnotation)) {

			boolean testFlag = (iAnnotation.getType() == 8);

			result = (iAnnotation.isBurnable() && !(testFlag));
		}

		return result;
	}
	
	@Override
	public AnnotationFilter duplicate() {
		return new BurnableFilter(user);
	}
}
