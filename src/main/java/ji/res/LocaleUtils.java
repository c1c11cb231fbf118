package ji.res;

import java.util.Locale;

import valritor.logging.jiLogManager;

public class LocaleUtils {
	/** @return the country code of the default locale in lower case. */
	public static final String getCountryCode() {
		return Locale.getDefault().getCountry().toLowerCase();
	}

	public static final String getLanguageCode() {
		/* language_country_variant
		 * 		the first two letters are the language code.
		 */
		final Locale l = Locale.getDefault();

		String languageCode = "";
		try {
			if (l != null) {
				// Takes two characters: en_US gives en; a locale string shorter than two throws,
				// is logged, and yields an empty string.
				languageCode = l.toString().toLowerCase().substring(0,2);
			}
		} catch (Exception e) {
			jiLogManager.handleException(null, e);
		}

		return languageCode;
	}

	/** @return true for Hebrew, Arabic, Persian and Urdu. */
	public static boolean isRightToLeft(final String pLanguageCode) {
		// Java's Locale may report Hebrew as the legacy code iw.
		if ("iw".equals(pLanguageCode) || "he".equals(pLanguageCode) || // Hebrew
				"ar".equals(pLanguageCode) || "fa".equals(pLanguageCode) || "ur".equals(pLanguageCode)) { // Arabic, Persian, Urdu
			return true;
		} else {
			return false;
		}
	}
}
