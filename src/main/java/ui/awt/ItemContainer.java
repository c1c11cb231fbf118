/*
 * Viewable that also holds Items, taking add, remove and replace calls, listener registration, an
 * image provider and a toggle click count.
 */
package ui.awt;

public interface ItemContainer extends Viewable {

	public void removeItem(Item item);

	public void replaceItem(Item oldItem, Item newItem);

	public void addItem(Item item);

	public void addListener(ItemListener2 listener);

	public void setImageProvider(ImageProvider provider);

	public void setToggleClickCount(int count);

	public void onItemUpdated(Item item);
}
