package app.image;

/**
 * A print job in progress, as the print servlet follows it.
 */
public interface PrintTarget {

	Integer getJobId();

	Integer getPageNumber();

	void cancel();
}
