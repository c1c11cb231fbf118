/*
 * Declares a repository that opens a ConversationStore from a key and password, and looks up
 * entries, indexes and archives.
 */
package app.conversation;

/**
 * this interface defines a repository component.
 */
public interface Repository {
	public ConversationStore openSession(String key, String password) throws Exception;

	public boolean hasEntry(String id);

	public Index findNode(String key, String namespace);

	public Archive openArchive(String id);
}
