/*
 * Declares a titled, owned conversation with messages, participants, a note, flags and translator
 * entries, linked to a ConversationStore. Context objects are the keys for finding, testing,
 * labelling and removing content.
 */
package app.conversation;

import java.io.OutputStream;
import java.util.List;

public interface Conversation {
	public void rename(String value);

	public String getTitle();

	public void setOwner(String owner);

	public String getLocale();

	public int getSize();

	public void setMode(int mode);

	public List getMessages();

	public List findMessages(Context context);

	public Profile getParticipant(String name);

	public void addParticipant(Profile profile);

	public String getCreator();

	public void setNote(String value);

	public String getNote();

	public ConversationStore getStore();

	public void setStore(ConversationStore store);

	public boolean contains(Context context);

	public void setLabel(Context context, String label);

	public void remove(Context context);

	/**
	 * IllegalArgumentException is unchecked, so declaring it only documents it and does not force
	 * callers to catch it.
	 */
	public void writeTo(OutputStream out, String charsetName) throws IllegalArgumentException;

	public boolean isOpen();

	public boolean isActive();

	public boolean hasItem(String name);

	public void setFlag(String key, boolean value);

	public List listEntries();

	public Translator findEntry(String key);

	public void addEntry(Translator entry);
}
