package app.conversation;

import java.util.List;

/**
 * this interface defines a context component.
 */
public interface Context {
	/**
	 * Returned by ConversationStore.getContext and Session.getContext; getSection yields a Report.
	 */
	public String getValue(String key);

	public Report getSection(String key);

	public List getSections();

	public int size();

	public List getItems();
}
