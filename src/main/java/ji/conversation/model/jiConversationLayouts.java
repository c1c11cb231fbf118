/*
 * Container node for "conversationLayouts" elements, whose conversationLayout children parse as
 * jiConversationLayout.
 */
package ji.conversation.model;

import ji.parser.xml.type.jiMultiChildNode;

public class jiConversationLayouts extends jiMultiChildNode {
	private static final Object[][] childTypes = { { "conversationLayout", new jiConversationLayout().getClass() } };

	/**
	 * Default constructor for the parser.
	 */
	public jiConversationLayouts() {
		super(null, "conversationLayouts");
		registerChildTypes(childTypes);
	}
}
