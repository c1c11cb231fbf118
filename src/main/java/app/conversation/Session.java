/*
 * Declares a keyed session around one conversation, holding string key-value pairs, a
 * ConversationStore, a status, a label, tags and a lock flag. It offers load, save, refresh and
 * clear, new and stale checks, context writing and Renderer2 handlers.
 */
package app.conversation;

import java.io.OutputStream;
import java.util.HashSet;

public interface Session {
	public Conversation getConversation();

	public String getKey();

	public void put(String key, String value);

	public String get(String key);

	public ConversationStore getStore();

	public void setStore(ConversationStore store);

	public Context getContext(Conversation peer);

	public void bindStore(ConversationStore store);

	public void load();

	public void save();

	public String getStatus();

	public void setStatus(String value);

	public boolean isNew();

	public boolean isLocked();

	public void setLocked(boolean value);

	public boolean isStale();

	public void refresh();

	public void setOptions(CorrespondenceListener options);

	public void setLabel(String label);

	public String getLabel();

	public void writeContext(Context value, OutputStream out);

	public void clear();

	public void setTags(HashSet value);

	public void addHandler(Renderer2 r);
}
