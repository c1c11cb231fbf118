/*
 * A checkbox field tied to one ImageRef and labelled with its display name, with the ImageRef kept
 * in document.
 */
package ui.awt;

import app.document.ImageRef;
import app.util.GuiSettings;

public class AttachmentButton extends CheckboxField {

   public ImageRef document;

   public AttachmentButton(String name, ImageRef attach, boolean flag) {
      super(name, attach.displayName, flag, null, true);
      this.document = attach;
      // Outlook message attachments are listed but can't be toggled, and are drawn in the window's
      // disabled color.
      if ("application/vnd.ms-outlook".equals(document.mimeType)) {
         setEnabled(false);
         setForeground(GuiSettings.forWindow(name).getDisabledColor());
      }
   }

   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer(getClass().getName());
      sb.append(": ").append(document).append(super.toString());
      return sb.toString();
   }
}
