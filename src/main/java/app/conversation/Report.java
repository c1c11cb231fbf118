package app.conversation;

/**
 * this interface defines a context view component.
 */
public interface Report {
	/**
	 * Returned by ConversationStore.openReport, Context.getSection and Profile.getReport.
	 */
	public String format(String v);

	public String escape(String p);

	public String unescape(String s);

	public String getTitle();

	public boolean isValid();
}
