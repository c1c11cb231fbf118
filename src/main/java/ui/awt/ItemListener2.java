package ui.awt;

/**
 * a listener to listen for item events
 */

public interface ItemListener2 {

	/**
	 * ItemPanel listens through this to update its scroll bars.
	 */
	public void onItemSelected(Item item);

	public void onItemRefreshed(Item item);

	public void onItemUpdated(Item item);

	public void onItemDeselected(Item item);

	public void onItemAdded(Item item);

	public void onItemRemoved(Item item);
}
