/*
 * A "responseConstraints" element whose constraint children are jiResponseConstraintNode
 * instances.
 */
package ji.conversation.model;

import ji.parser.xml.XmlNode;
import ji.parser.xml.type.jiMultiChildNode;

public class jiResponseConstraintsNode extends jiMultiChildNode {
   private static final Object[][] childTypes = { { "constraint", new jiResponseConstraintNode().getClass() } };

   public jiResponseConstraintsNode() {
      super("responseConstraints");
      setChildTypes(childTypes);
   }

   /**
    * After the child is attached, this node's questionId is copied onto it.
    */
   @Override
   public synchronized void addChild(XmlNode node) {
      super.addChild(node);
      node.setAttribute("questionId", getAttribute("questionId"));
   }
}
