package ji.conversation.control;

/**
 * A document could not be converted (saved or rendered into another format).
 */
public class ConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConversionException(String message) {
		super(message);
	}
}
