/*
 * Checked exception for a failed image save, carrying an int reason code that is UNKNOWN unless
 * the caller supplies one.
 */
package ji.filter.output;

public class jiImageSaveFailedException extends Exception {
	public static final int UNKNOWN = 0;
	public static final int WRITER_NO_MULTI_PAGE_SUPPORT = 1;

	private int reason = UNKNOWN;

	public jiImageSaveFailedException(String msg) {
		this(msg, UNKNOWN);
	}
	
	public jiImageSaveFailedException(String msg, int r) {
		super(msg);
		
		reason = r;
	}

	public int getReason()
	{
		return reason;
	}
}
