package ji.annotate.api;

import java.util.Date;

/**
 * Adds a name and a date-and-user stamp to a selection state.
 */
public interface DatedState extends SelectionState {

	public void setName(String name);

	/**
	 * dateAndStamp
	 *
	 * @param date Date
	 * @param user String
	 */
	public void dateAndStamp(Date date, String user);

}
