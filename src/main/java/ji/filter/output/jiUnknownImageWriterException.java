/*
 * Checked exception carrying only a message, which getMessage returns unchanged from the
 * superclass.
 */
package ji.filter.output;

public class jiUnknownImageWriterException extends Exception {
	public jiUnknownImageWriterException(String msg) {
		super(msg);
	}
	
	@Override
	public String getMessage() {
		return super.getMessage();
	}
}
