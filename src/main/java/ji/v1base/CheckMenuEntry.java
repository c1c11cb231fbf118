/*
 * AWT check box menu item that is built from its label text alone.
 */
package ji.v1base;

import java.awt.CheckboxMenuItem;

public class CheckMenuEntry extends CheckboxMenuItem
{
  public CheckMenuEntry(String text)
  {
    super(text);
  }
}
