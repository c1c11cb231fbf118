package ji.annotate.filter;

import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFilter;
import app.util.ViewerUtil;

/**
 * A filter for deciding which annotations to include.
 */
public class AnnotationFilterImpl implements AnnotationFilter {

	/** Types accepted when all types are included. */
	private static final int[] ALL_TYPES =
		new int[] {1, 2, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14};

	/** Types accepted otherwise. */
	private static final int[] BURN_TYPES =
		new int[] {11};

	/**
	 * When true, keepAnnotation also keeps marked annotations. Otherwise marked annotations are
	 * dropped.
	 */
	private boolean hideOwn = false;

	/** Restrict annotations to those the current user may edit. */
	private boolean restrictToUser = false;

	/** User name to use when restricting to a single user. */
	private String userName;

	/** Allow admin users when restricting to a single user. */
	private boolean includeAdmin;

	/**
	 * When true, keepAnnotation accepts unburned annotations outside server mode.
	 */
	private boolean allowHidden = false;

	/**
	 * Selects the type table. True uses the one-entry BURN_TYPES and false uses ALL_TYPES.
	 */
	private boolean includeSelf = false;

	/**
	 * When true, matchesType skips its burned/server-mode check and goes straight to the type
	 * table.
	 */
	private boolean includeROPedOff = false;

	public AnnotationFilterImpl(boolean iIncludeSelf, boolean iIncludeROPedOff) {
		includeSelf = iIncludeSelf;
		includeROPedOff = iIncludeROPedOff;
	}

	/**
	 * setHideOwn
	 *
	 * @param iHide boolean
	 */
	public void setHideOwn(boolean iHide) {
		hideOwn = iHide;
	}

	/**
	 * setUser
	 *
	 * @param iRestrict boolean
	 * @param iUserId String
	 * @param iAllowAdmin boolean
	 */
	public void setUser(boolean iRestrict, String iUserId, boolean iAllowAdmin) {
		restrictToUser = iRestrict;
		userName = iUserId;
		includeAdmin = iAllowAdmin;
	}

	/**
	 * @param iAnnotation  - Annotation.
	 *
	 * @return int  1 = keep, 0 = do not keep, -1 = the user may not edit it.
	 */
	@Override
	public int matchAnnotation(Annotation iAnnotation) {
		// Category 3 never matches and falls through to 0.
		if (iAnnotation.getCategory() != 3) {
			boolean isBurned = iAnnotation.isBurned();
			boolean isBurnable = true;
			// Restrict annotations to those the current user may edit?
			if (restrictToUser) {
				// Hidden state 2 is rejected before the edit permission is checked.
				if (iAnnotation.getHiddenState() == 2) {
					return 0;
				}
				// Burned annotations bypass the edit check entirely.
				if (!isBurned
						&& !iAnnotation.canEdit(
							userName,
								includeAdmin)) {
					// A result of -1 means the user may not edit the annotation. Flag 1 or flag 2
					// turns that into a plain 0.
					int annotationResult = -1;
					if (iAnnotation instanceof Annotation
							&& (iAnnotation.hasFlag(1)
								|| iAnnotation.hasFlag(2))) {
						annotationResult = 0;
					}
					return annotationResult;
				}
			}
			if (!isBurned && !isBurnable) {
				return -1;
			}
			if (matchesType(iAnnotation.getType(), isBurned, includeROPedOff, includeSelf) ) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * keepAnnotation  - do we keep this annotation.
	 *
	 * @param iAnnotation Annotation
	 *
	 * @return boolean
	 */
	@Override
	public boolean keepAnnotation(Annotation iAnnotation) {
		boolean result = false;
		if (iAnnotation.getCategory() != 3) {
			boolean isBurned = iAnnotation.isBurned();
			// An annotation the user may not edit is treated as burned, so it passes the
			// visibility condition below.
			if (restrictToUser
					&& !iAnnotation.canEdit(
						userName,
							includeAdmin)) {
				isBurned = true;
			}
			// Kept only when all three hold: the type matches; the annotation is burned, hidden
			// ones are allowed, or the viewer is in server mode; and it is unmarked unless hideOwn
			// is set.
			if (matchesType(iAnnotation.getType(), isBurned, includeSelf == includeSelf ? includeROPedOff : includeROPedOff, includeSelf)
					&& (isBurned || allowHidden || ViewerUtil.isServerMode())
					&& (!iAnnotation.isMarked() || hideOwn)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * matchesType - Does this type match the options set.
	 *
	 * @param iAnnotationType
	 * @param isBurned
	 * @param includeROPOnlyNotes
	 * @param include1x1s  - use the full type list.
	 *
	 * @return boolean  - true if the type should be included.
	 */
	public static final boolean matchesType(int iAnnotationType, boolean isBurned, boolean includeROPOnlyNotes, boolean include1x1s)
	{
		// The type table is consulted only after this gate passes. For example, an unburned
		// annotation outside server mode with the flag false returns false without any type
		// lookup.
		boolean result = includeROPOnlyNotes;

		if (!result) 
		{
			result = isBurned || ViewerUtil.isServerMode();
		}

		if (result) {
			result = inTypeList(iAnnotationType, include1x1s);
		}

		return result;
	}

	/**
	 * @param iAnnotationType
	 * @param include1x1s
	 * @return
	 */
	public static boolean inTypeList(int iAnnotationType, boolean include1x1s) {
		boolean ret = false;
		// Type 12 is found when include1x1s is false and missed when it is true, because
		// BURN_TYPES holds only 11.
		int[] type = 
			(include1x1s) ?
				BURN_TYPES : ALL_TYPES;
		for (int i = 0; i < type.length; i++) {
			if (iAnnotationType == type[i]) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	@Override
	public int getJumpIndex(Annotation iAnnotation) 
	{
		// Mirrors the category test in matchAnnotation: 1 unless the category is 3.
		return
			(iAnnotation.getCategory() != 3) ?
					1  :
					0;
	}
}
