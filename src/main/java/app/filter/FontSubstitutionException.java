package app.filter;

/**
 * Thrown when a font is missing and the font substitution policy does not allow a substitute.
 */
public class FontSubstitutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public FontSubstitutionException() {
		super();
	}
}
