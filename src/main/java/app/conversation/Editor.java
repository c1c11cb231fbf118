/*
 * Declares an editable field with text, keyed values and flags, size, items, selected index and
 * editability.
 */
package app.conversation;

public interface Editor {
	public String getText();

	public void setFlag(String key, boolean value);

	public String getValue(String key);

	public void setSize(int size);

	public void setItems(String[] items);

	public void setIndex(int index);

	public void setEditable(boolean value);
}
