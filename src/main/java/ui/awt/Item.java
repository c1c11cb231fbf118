/*
 * Contract for a selectable entry exposing a value, a count and a Vector of items.
 */
package ui.awt;

import java.util.Vector;

public interface Item {

	public Vector getItems();

	public int getCount();

	public Object getValue();

	public boolean isSelected();

	public void select();
}
