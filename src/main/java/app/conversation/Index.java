package app.conversation;

import java.util.Iterator;

/**
 * this interface defines an index component.
 */
public interface Index {
	public String lookup(String key);

	/**
	 * entries returns a raw Iterator, so the element type is not fixed here.
	 */
	public Iterator entries();
}
