/*
 * Checked exception for a deliberate cancellation, whose string form shows a fixed label.
 */
package app.io;

/**
 * Exception signalling a deliberate cancellation.
 */
public class CancelException extends Exception {
	@Override
	public String toString() {
		// With a null message, only the label is returned.
		if (getMessage() != null )
			return "Cancel Exception: " + getMessage();
		else
			return "Cancel Exception";
	}
	
	public CancelException(String cancelMessage) {
		super(cancelMessage);
	}
}
