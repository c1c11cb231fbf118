/*
 * AWT menu item that is built from its label text alone.
 */
package ji.v1base;

import java.awt.MenuItem;

public class MenuEntry extends MenuItem
{
  public MenuEntry(String text)
  {
    super(text);
  }
}
