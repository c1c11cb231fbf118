package ji.annotate.filter;

import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFilter;

/**
 * A filter that keeps included annotations whose hidden state is 0.
 */
public class EditableFilter implements AnnotationFilter {

	/**
	 * @param iAnnotation  - Annotation
	 *
	 * @return  int  always 0.
	 */
	@Override
	public int matchAnnotation(Annotation iAnnotation) {
		// Always 0 whatever the annotation, so keepAnnotation alone decides.
		return 0;
	}

	@Override
	public boolean keepAnnotation(Annotation iAnnotation) {
		boolean result = true;
		
		// Kept only when the annotation is included and its hidden state is 0. The
		// non-short-circuit & evaluates both calls.
		result = result & iAnnotation.isIncluded() & (iAnnotation.getHiddenState() == 0) ;

		return result;
	}

	/**
	 * @param iAnnotation  the current annotation.
	 *
	 * @return 0.
	 */
	@Override
	public int getJumpIndex(Annotation iAnnotation) {
		return 0;
	}

}
