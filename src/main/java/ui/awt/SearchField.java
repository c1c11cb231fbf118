/*
 * A search box panel that places a TextInput and a small red cancel button by hand, with no layout
 * manager. setBounds splits the given width between the two, putting the button on the right, or
 * on the left when the window's rtlGUI setting is on. Action listeners added to the panel go to
 * the cancel button, not to the text input. The preferred size adds the two preferred widths and
 * takes the input's height.
 */
package ui.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;

import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.TextInput;
import app.util.GuiSettings;
import ji.v1base.JiPanel;

public class SearchField extends JiPanel {

   private TextInput input;

   private CancelIcon cancelButton;

   private String name;

   private boolean initialized = false;

   /**
    * Listeners hear only the cancel button's actions, and text entry is not reported through this
    * method.
    */
   public final void addActionListener(ActionListener nl) {
      cancelButton.addActionListener(nl);
   }

   public SearchField(Document2 pDocument, String name) {
      super(name, null);
      this.name = name;

      input = new TextInput(pDocument.getInputContext(),
                                      GuiSettings.forWindow(name).getTextStyle(), name, false, true, false);

      cancelButton = new CancelIcon(name, 1298, pDocument);

      // Spacing and internal borders
      setBorderWidth(0);

      // Set layout
      this.setLayout(null);

      // Add to form
      add(input);
      // With a null layout, children stay where setBounds puts them.
      add(cancelButton);
   }

   public final void setMaxLength(int lim) {
      input.setMaxLength(lim);
   }

   public final void clearInput() {
      input.clearText();
   }

   /**
    * For 200x24 left to right, the input gets (0,0,182,24) and the button (182,4,16,20). Right to
    * left, the input gets (18,0,182,24) and the button (0,4,16,20).
    */
   @Override
   public void setBounds(int x, int y, int width, int height) {
      super.setBounds(x, y, width, height);

      // Config once
      final int iconWidth = 16;
      final int iconHeight = height - 4;

      if (!ViewerSettings.isSetFor(name, ViewerSettings.rtlGUI)) {
         // Reserve a chunk on the right for the icon
         input.setBounds(0, 0, width - (iconWidth + 2), height);
         cancelButton.setBounds(width - (iconWidth + 2), 4, iconWidth, iconHeight);
      } else {
         // Reserve a chunk on the left for the icon
         input.setBounds(iconWidth + 2, 0, width - (iconWidth + 2), height);
         cancelButton.setBounds(0, 4, iconWidth, iconHeight);
      }
   }

   public int getPreferredWidth() {
      return input.getPreferredWidth() + cancelButton.getPreferredSize().width;
   }

   public int getPreferredHeight() {
      return input.getPreferredHeight();
   }

   @Override
   public Dimension getPreferredSize() {
      // Built afresh from the children on each call, ignoring any size the superclass would
      // compute.
      Dimension superSize = new Dimension();
      superSize.width = getPreferredWidth();
      superSize.height = getPreferredHeight();
      return superSize;
   }

   /**
    * The image to use for search cancel
    */
   class CancelIcon extends ImageButtonBase {

      /**
       * Its image is the red square from drawCancelIcon, with background-colored pixels made
       * transparent.
       */
      public CancelIcon(String winName, int scale, Document2 pDoc) {
         super("searchcancel", winName, scale, pDoc);
      }

      /**
       * Depends on createBuffer, so the document must still be set. For 16x16 this draws a red
       * frame at 1..14, a white frame at 2..13, then a red fill over 3..12.
       */
      private Image drawCancelIcon(Color bgColor) {
         int width = getImageSize().width;
         int height = getImageSize().height;
         Image iconImage = createBuffer(width, height);
         Graphics graphics = iconImage.getGraphics();
         Color color1 = Color.red;
         Color color2 = Color.white;
         graphics.setColor(bgColor);
         graphics.fillRect(0, 0, width, height);

         int borderWidth = 1;
         int x1 = borderWidth;
         int x2 = width - x1 - 1;
         int y1 = borderWidth;
         int y2 = height - y1 - 1;

         // Cross in shadow
         int i1 = x1 + 2;
         int i2 = x2 - 2;
         int j1 = y1 + 2;
         int j2 = y2 - 2;

         // Paint border in one color
         graphics.setColor(color1);
         graphics.drawLine(x1, y1, x2, y1);
         graphics.drawLine(x2, y1, x2, y2);
         graphics.drawLine(x1, y2, x2, y2);
         graphics.drawLine(x1, y1, x1, y2);
         graphics.setColor(color2);
         // Step one pixel inward so the white frame sits just inside the red one.
         x1++;
         x2--;
         y1++;
         y2--;
         graphics.drawLine(x1, y1, x2, y1);
         graphics.drawLine(x2, y1, x2, y2);
         graphics.drawLine(x1, y2, x2, y2);
         graphics.drawLine(x1, y1, x1, y2);

         // Swap again for solid square
         graphics.setColor(color1);
         x1++;
         y1++;
         // fillRect covers x1 to x2-1, so the white frame's right and bottom edges stay visible.
         graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
         graphics.dispose();

         return iconImage;
      }

      @Override
      public Image createImage2() {
         // The same GUI background fills the buffer and is then made transparent, so the outer
         // edge pixels outside the red frame become see-through.
         Image image = drawCancelIcon(GuiSettings.getBackgroundColor());
         final Color bc = GuiSettings.getBackgroundColor();
         image = makeTransparent(image, bc);
         return image;
      }
   }
}
