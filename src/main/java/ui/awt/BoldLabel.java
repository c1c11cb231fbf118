/*
 * A label that turns its current font bold, keeping its name and size, once its peer exists.
 */
package ui.awt;

import java.awt.Font;
import java.awt.Label;

public class BoldLabel extends Label {

   public BoldLabel(String s, int align) {
      super(s, align);
   }

   @Override
   public void addNotify() {
      super.addNotify();
      Font f = getFont();
      setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
   }

}
