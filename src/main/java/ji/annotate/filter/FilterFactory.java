package ji.annotate.filter;

import java.util.Arrays;
import java.util.Locale;

import app.annotate.AnnotationContext;
import ji.annotate.api.AnnotationFilter;

/**
 * Creates AnnotationFilters based on a supplied String name.
 */
public class FilterFactory {

	/**
	 * isValidName compares against these entries exactly, without lowercasing.
	 */
	private static String[] NAMES = new String[] {"burnable", "redacttypes", "burn", "editable", "all" };

	/**
	 * Creates a filter by name.
	 *
	 * @param iName String
	 *
	 * @return AnnotationFilter, or null if the name is unknown.
	 */
	public static final AnnotationFilter createFilter(
			AnnotationContext iAnnotationContext,
		 	String iName)
	{

		AnnotationFilter filter = null;

		if (iName != null) {
			// Locale.ENGLISH keeps lowercasing independent of the default locale. A null name
			// stays null, matches nothing, and yields null.
			iName = iName.toLowerCase(Locale.ENGLISH);
		}

		if ("burnable".equals(iName)) {
			filter = new BurnableFilter(iAnnotationContext);
		}else if ("redacttypes".equals(iName)) {
			filter = new RedactTypesFilter(iAnnotationContext);
		}else if ("editable".equals(iName) || "all".equals(iName)) {
			// "editable" and "all" both produce a plain UserFilter.
			filter = new UserFilter(iAnnotationContext);
		} else if ("burn".equals(iName)) {
			filter = new BurnFilter(iAnnotationContext);
		}

		return filter;
	}

	/**
	 * Returns the name assigned to the given filter or null if the filter is not one of the
	 * named filters.
	 *
	 * @param iFilter AnnotationFilter
	 *
	 * @return String
	 */
	public static String nameOf(AnnotationFilter iFilter)
	{
		String result = null;

		if (iFilter != null) {
			// Subclasses must be tested before UserFilter, because every filter here extends it. A
			// filter created from "all" reports "editable".
			if (iFilter instanceof BurnableFilter) {
				result = "burnable";
			} else if ( iFilter instanceof RedactTypesFilter) {
				result = "redacttypes";
			} else if (iFilter instanceof BurnFilter) {
				result = "burn";
			} else if (iFilter instanceof UserFilter) {
				result = "editable";
			}
		}

		return result;
	}

	/**
	 * isValidName
	 *
	 * @param name String
	 * @return boolean
	 */
	public static boolean isValidName(String name) {
		// Null and differently cased names return false, since the match is exact.
		if (Arrays.asList(NAMES).contains(name)) {
			return true;
		} else {
			return false;
		}
	}

}
