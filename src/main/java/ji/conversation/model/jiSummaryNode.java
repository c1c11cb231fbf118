/*
 * A "summary" element with ordered children, identified by its id attribute and exposed through
 * jiQuestionGroupNode.getItems.
 */
package ji.conversation.model;

import app.conversation.Summary;
import ji.parser.xml.XmlNode;

public class jiSummaryNode extends XmlNode implements Summary {
   private static final Object[][] childTypes = new Object[0][];

   public jiSummaryNode() {
      super("summary");
      setOrdered(true);
   }

   @Override
   public String getId() {
      return getAttribute("id");
   }
}
