/*
 * Draws a fixed-size message box on an AWT Canvas: a white area holding the newline-separated
 * detail lines, a separator, and a centred button beneath, all painted by hand. Callers set the
 * width and height and then the detail text; passing force repaints at once through repaintNow
 * instead of waiting for AWT. The button's rectangle is recorded during paint, and ButtonListener
 * uses it to draw the pressed state and to end the whole JVM with System.exit(0) when the mouse is
 * released over it.
 */
package viewer.applet;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

import valritor.logging.jiLogManager;

public class MessagePanel extends Canvas
{
   int width = 330;
   /**
    * Nothing is drawn while this stays 0, its starting value.
    */
   int height = 0;
   int progress = 0;
   String text = null;
   String detailText = null;

   Rectangle buttonBounds = null;
   String buttonLabel = null;
   boolean buttonPressed = false;
   Color buttonColor = null;

   public MessagePanel(String buttonLabel)
   {
      this.buttonLabel = buttonLabel;
      setSize(width, height);
      addMouseListener(new ButtonListener());
   }

   /**
    * Reports the width and height fields rather than the component's real bounds, so paint lays
    * itself out against these values.
    */
   public Dimension getSize()
   {
      return new Dimension(width, height);
   }

   /**
    * Only stores the value; nothing is repainted until the next paint.
    */
   public void setWidth(int width)
   {
      this.width = width;
   }

   public void setHeight(int height)
   {
      this.height = height;
   }

   public final void setText(String text, boolean force)
   {
      this.text = text;

      if (force)
      {
         repaintNow();
      }
   }

   public final void setDetail(String detailText, boolean force)
   {
      this.detailText = detailText;

      if (force)
      {
         repaintNow();
      }
   }

   /**
    * Paints synchronously on the caller's thread through getGraphics, then syncs the toolkit so
    * the result shows at once.
    */
   private final void repaintNow()
   {
      try
      {
         Graphics g = getGraphics();
         paint(g);
         g.dispose();
         Toolkit.getDefaultToolkit().sync();
      }
      catch (Exception e)
      {
         jiLogManager.handleException("", e);
      }
   }

   public void paint(Graphics graphics)
   {
      int diff = progress * (width - 1) / 100;
      if (text != null || detailText != null)
      {
         // A placeholder string keeps the stringWidth call below, which sits outside the try, from
         // receiving null.
         if ((detailText != null) && (text == null))
         {
            text = "X";
         }

         int textTop = 10;
         int textHeight = graphics.getFontMetrics().getHeight();
         int textWidth = graphics.getFontMetrics().stringWidth(text);
         Dimension d = getSize();

         if (text != null)
         {
            // Any text containing "null" in any letter case, for example "Null value", is dropped.
            if (text.toLowerCase().indexOf("null") >= 0)
            {
               text = null;
            }
         }

         try
         {
            // Layout example: with a 330 by 100 size and a 15-pixel font, y is 100 - 15 - 10 = 75.
            // Rows 0 to 70 are white, the separator is at row 71, rows 72 to 93 take the
            // background colour, and the button is 100 wide at x = 115 with height 19.
            if (height > 0)
            {
               // Shadows the height field with an inner height one pixel smaller.
               int height = d.height - 1;
               int buttonWidth = d.width - 12;
               int buttonHeight = height;
               buttonWidth = Math.min(100, buttonWidth);
               int x = (d.width - buttonWidth) / 2;
               int y = d.height - textHeight - textTop;
               buttonHeight = textHeight + 4;

               graphics.setColor(Color.white);
               graphics.fillRect(0, 0, d.width, (y - 0 - 4));

               graphics.setColor(getBackground());
               graphics.fillRect(0, (y - 0 - 3), d.width, (d.height - y - 3));

               graphics.setColor(Color.black);
               graphics.drawLine(0, y - 4, d.width - 1, y - 4);

               graphics.drawRect(0, 0, d.width - 1, d.height - 1);

               if (detailText != null)
               {
                  if (detailText.toLowerCase().indexOf("null") >= 0)
                  {
                     detailText = null;
                  }
               }

               if (detailText != null)
               {
                  StringTokenizer tok = new StringTokenizer(detailText, "\n");

                  int linesOfText = tok.countTokens();
                  int stringHeight = graphics.getFontMetrics().getHeight();
                  // Example: an inner height of 99, two lines and 15-pixel lines give (99 - 30) /
                  // 2 - 15 / 2 - 15 = 34 - 7 - 15 = 12, so the baselines fall at 27 and 42.
                  int space = (height - linesOfText * stringHeight) / 2 - (stringHeight / linesOfText) - textHeight;

                  for (int a = 0; a < linesOfText; ++a)
                  {
                     String currentText = tok.nextToken();
                     int pos = (space + (a * textHeight)) + textHeight;

                     graphics.drawString(currentText, (d.width - graphics.getFontMetrics().stringWidth(currentText)) / 2, pos);
                  }

                  // The button rectangle exists only after a detail text has been painted, which
                  // is why the mouse handlers test it for null.
                  buttonBounds = new Rectangle(x, y, buttonWidth, buttonHeight);

                  if (buttonColor == null)
                  {
                     buttonColor = getBackground();
                  }
                  drawButton(graphics, buttonColor, buttonPressed);
               }
            }
         }
         catch (Exception e)
         {
            jiLogManager.handleException("", e);
         }
      }
   }

   /**
    * Stores the pressed state and colour in the fields so a later paint redraws the same state.
    * Light top and left edges with dark bottom and right edges look raised; pressing swaps them
    * and shifts the label one pixel right and down.
    */
   private final void drawButton(Graphics graphics, Color buttonColor, boolean pressed)
   {
      try
      {
         this.buttonPressed = pressed;
         this.buttonColor = buttonColor;
         int height = graphics.getFontMetrics().getHeight();

         int x = buttonBounds.x;
         int y = buttonBounds.y;
         int width = buttonBounds.width;
         int height2 = buttonBounds.height;

         graphics.setColor(buttonColor);
         graphics.fillRect(x + 1, y + 1, width - 1, height2 - 1);

         if (pressed)
         {
            graphics.setColor(buttonColor.darker().darker());
         }
         else
         {
            graphics.setColor(buttonColor.brighter());
         }
         graphics.drawLine(x, y, x + width, y);
         graphics.drawLine(x, y, x, y + height2);

         if (pressed)
         {
            graphics.setColor(buttonColor.brighter());
         }
         else
         {
            graphics.setColor(buttonColor.darker().darker());
         }
         graphics.drawLine(x + width, y + 1, x + width, y + height2);
         graphics.drawLine(x + 1, y + height2, x + width, y + height2);

         graphics.setColor(Color.black);

         int textWidth = graphics.getFontMetrics().stringWidth(buttonLabel);

         if (pressed)
         {
            x++;
            y++;
         }

         // The label baseline sits one font height, less an eighth of it, below the button top: 15
         // - 1 = 14 pixels for a 15-pixel font.
         graphics.drawString(buttonLabel, x + (width - textWidth) / 2, y + height - (height / 8));
      }
      catch (Exception e)
      {
         jiLogManager.handleException("", e);
      }
   }

   class ButtonListener extends MouseAdapter
   {
      public ButtonListener()
      {
      }

      public void mouseReleased(MouseEvent event)
      {
         // The button is redrawn raised wherever the release happens, even outside it.
         Graphics g = getGraphics();
         drawButton(g, buttonColor, false);
         if (g != null)
         {
            g.dispose();
         }
         Toolkit.getDefaultToolkit().sync();

         Point cursor = event.getPoint();

         // the button only exists once a detail text has been painted
         if (buttonBounds != null && buttonBounds.inside(cursor.x, cursor.y))
         {
            // Ends the whole Java process, not only this panel.
            System.exit(0);
         }
      }

      public void mousePressed(MouseEvent event)
      {
         Point cursor = event.getPoint();

         // Only a press inside the button draws it sunken.
         if (buttonBounds != null && buttonBounds.inside(cursor.x, cursor.y))
         {
            Graphics g = getGraphics();
            drawButton(g, buttonColor, true);
            if (g != null)
            {
               g.dispose();
            }
            Toolkit.getDefaultToolkit().sync();
         }
      }
   }
}
