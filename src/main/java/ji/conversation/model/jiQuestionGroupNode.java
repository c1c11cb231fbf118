/*
 * A "questionGroup" element that serves as a Context. Its question children are the sections that
 * jiConversationResponse walks, its summary children are the items, and its title child supplies
 * the translated value. Questions are the selectable children, and the node is indexed through the
 * groupIndex attribute.
 */
package ji.conversation.model;

import java.util.List;

import app.conversation.Context;
import app.conversation.Report;
import ji.parser.xml.NodePath;
import ji.parser.xml.XmlText;
import ji.parser.xml.tag.jiTitleNode;
import ji.parser.xml.type.jiSelectiveMultiChildNode;

public class jiQuestionGroupNode extends jiSelectiveMultiChildNode implements Context {
   private static final Object[][] childTypes = { { "title", new jiTitleNode().getClass() },
		 { "question", new jiQuestionNode().getClass() },
      { "summary", new jiSummaryNode().getClass() } };

   public jiQuestionGroupNode() {
      super("questionGroup");
      super.selectableTags.add("question");
      setChildTypes(childTypes);
      indexed = true;
      indexAttribute = "groupIndex";
   }

   @Override
   public String getValue(String language) {
      return XmlText.translate(getFirstChild("title"), language);
   }

   @Override
   public List getSections() {
      return getChildren("question");
   }

   @Override
   public List getItems() {
      return getChildren("summary");
   }

   /**
    * Looks up a question child by its id attribute.
    */
   @Override
   public Report getSection(String title) {
      return (Report) findChild(new NodePath("question", "id", title));
   }
   
   /**
    * Returns the selected question's index, not a count of children.
    */
   @Override
   public int size() {
	   return getSelectedIndex();
   }
}
