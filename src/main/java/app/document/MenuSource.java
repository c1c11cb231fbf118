package app.document;

import app.graphic.ToolbarItem;

/**
 * Supplies the items of a button menu.
 */
public interface MenuSource
{
  /** The menu's items, down to the given depth of sub-menus. */
  ToolbarItem[] getItems(int depth);

  /**
   * The key shortcuts of a menu: maps key names such as "S-ADD" (S- shift, C- control) to
   * commands and to key codes.
   */
  interface Shortcuts
  {
    /** The key map to use: the given defaults, as the menu's own key settings change them. */
    java.util.Hashtable resolve(java.util.Hashtable defaults);

    /** The key names the map gives the command, or null when it has none. */
    java.util.Vector keysFor(java.util.Hashtable keys, String command);

    /** Fills keyCodes and modifierMasks (1 shift, 2 control) from the key names, one each. */
    void fillKeyCodes(java.util.Vector keyNames, int[] keyCodes, int[] modifierMasks);
  }
}
