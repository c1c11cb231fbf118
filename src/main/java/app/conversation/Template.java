package app.conversation;

/**
 * this interface defines an data source component.
 */
public interface Template {
	/**
	 * Returned by ConversationStore.fetchEntry, which takes a name and an int index.
	 */
	public String getName();

	public String resolve(String path);
}
