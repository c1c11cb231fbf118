/*
 * AWT menu bar subclass that adds nothing beyond an empty constructor.
 */
package ji.v1base;

import java.awt.MenuBar;

public class AppMenuBar extends MenuBar
{
  public AppMenuBar()
  {
  }
}
