/*
 * A "style" element whose layoutConstraints child is what jiStylesNode.open returns for the
 * style's name.
 */
package ji.conversation.model;

import ji.parser.xml.XmlNode;

public class jiStyleNode extends XmlNode {
   private static final Object[][] childTypes = { { "layoutConstraints", new jiLayoutConstraints().getClass() } };

   public jiStyleNode() {
      super(null, "style");
      setChildTypes(childTypes);
   }
}
