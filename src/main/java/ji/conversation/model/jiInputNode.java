/*
 * An "input" element in the layout tree whose only registered child type is component.
 */
package ji.conversation.model;

import ji.parser.xml.type.jiMultiChildNode;

public class jiInputNode extends jiMultiChildNode {

   private static final Object[][] childTypes = { { "component", new jiLayoutComponent().getClass() } };

   public jiInputNode() {
      super(null, "input");
      setChildTypes(childTypes);
   }
}
