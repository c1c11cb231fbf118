/*
 * Node class for a conversation document's root. It maps the child tags title, questionGroup,
 * responseConstraints, questionConstraints and conversationLayout to their node classes.
 */
package ji.conversation.model;

import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiTitleNode;
import ji.parser.xml.type.jiSelectiveMultiChildNode;

public class jiConversationNode extends jiSelectiveMultiChildNode {

	private static final Object[][] childTypes = { { "title", new jiTitleNode().getClass() }, { "questionGroup", new jiQuestionGroupNode().getClass() }, { "responseConstraints", new jiResponseConstraintsNode().getClass() }, { "questionConstraints", new jiQuestionConstraintsNode().getClass() }, { "conversationLayout", new jiConversationLayout().getClass() } };

	public jiConversationNode(XmlNode parent) {
		super(parent, "conversation");
		// Every registered child tag except "title" is added to selectedTags.
		super.selectedTags.add("questionGroup");
		super.selectedTags.add("responseConstraints");
		super.selectedTags.add("questionConstraints");
		super.selectedTags.add("conversationLayout");
		registerChildTypes(childTypes);
	}
}
