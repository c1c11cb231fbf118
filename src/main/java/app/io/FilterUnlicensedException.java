package app.io;

/**
 * Exception signalling that a filter is not licensed.
 */
public class FilterUnlicensedException extends Exception {
	/**
	 * The message, when present, follows the fixed prefix.
	 */
	@Override
	public String toString() {
		if (getMessage() != null )
			return "Filter Unlicensed Exception: " + getMessage();
		else
			return "Filter Unlicensed Exception";
	}
	
	public FilterUnlicensedException(String message) {
		super(message);
	}
}
