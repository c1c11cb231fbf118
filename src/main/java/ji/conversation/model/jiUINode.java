package ji.conversation.model;

import ji.parser.xml.XmlNode;
import ji.parser.xml.type.jiTranslatableNode;

/**
 * A node of a conversation layout (page, component): translatable text, settings taken from its
 * attributes or those of the nearest ancestor that has them, and text with "{name}" placeholders
 * filled from those settings.
 */
public class jiUINode extends jiTranslatableNode {

   public jiUINode(String tagName) {
      super(tagName);
   }

   /**
    * The attribute of this node, or else of the nearest ancestor that has it.
    */
   public String getSetting(String key) {
      for (XmlNode n = this; n != null; n = n.getParent()) {
         if (n.hasAttribute(key)) {
            return n.getAttribute(key);
         }
      }
      return null;
   }

   public String getHome() {
      return getSetting("home");
   }

   /**
    * The "port" setting, or -1 when it is absent or not a number.
    */
   public int getPort() {
      try {
         String port = getSetting("port");
         return port == null ? -1 : Integer.parseInt(port.trim());
      } catch (NumberFormatException e) {
         return -1;
      }
   }

   /**
    * Replaces each "{name}" in the text by the setting of that name; unknown names stay as they are.
    */
   public String formatText(String text) {
      if (text == null) {
         return null;
      }
      StringBuilder result = new StringBuilder();
      int pos = 0;
      while (pos < text.length()) {
         int open = text.indexOf('{', pos);
         int close = open < 0 ? -1 : text.indexOf('}', open);
         if (close < 0) {
            result.append(text.substring(pos));
            break;
         }
         String value = getSetting(text.substring(open + 1, close));
         result.append(text, pos, open).append(value != null ? value : text.substring(open, close + 1));
         pos = close + 1;
      }
      return result.toString();
   }
}
