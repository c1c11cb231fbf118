package ji.annotate.filter;

import app.annotate.AnnotationContext;
import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFilter;

/**
 * Builds a filter for the specific user context.
 */
public class UserFilter implements AnnotationFilter {

	protected AnnotationContext user;

	public UserFilter(AnnotationContext iAnnotationContext) {
		user = iAnnotationContext;
	}

	/**
	 * @param iAnnotation  - Annotation.
	 *
	 * @return int  1 = keep, 0 = do not keep.
	 */
	@Override
	public int matchAnnotation(Annotation iAnnotation) {
		// Only ever returns 1 or 0, mirroring keepAnnotation.
		return keepAnnotation(iAnnotation) ? 1 : 0;
	}

	@Override
	public boolean keepAnnotation(Annotation iAnnotation) {

		// Exclusion wins before any permission lookup on the context.
		if (iAnnotation.isExcluded())
		{
			return false;
		}
		
		// Keep only annotations the current user may edit.
		return iAnnotation.canEdit(user.getUserId(), user.isUserAdmin());
	}

	@Override
	public int getJumpIndex(Annotation iAnnotation) {
		// The jump index is the raw category with no mapping applied.
		return
			iAnnotation.getCategory();
	}

	/**
	 * Subclasses override this so the copy keeps its concrete type. Without the override nameOf
	 * would report "editable" for the copy.
	 */
	public AnnotationFilter duplicate() {
		return new UserFilter(user);
	}
}
