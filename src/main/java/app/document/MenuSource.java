package app.document;

import app.graphic.ToolbarItem;

/**
 * Supplies the items of a button menu.
 */
public interface MenuSource
{
  /** The menu's items, down to the given depth of sub-menus. */
  ToolbarItem[] getItems(int depth);
}
