package ji.conversation.model;

import app.conversation.ConversationInfo;
import app.conversation.Filter;
import ji.parser.xml.NodePath;
import ji.parser.xml.XmlNode;

/**
 * Layout definition of a conversation, holding its layout pages.
 */
public class jiConversationLayout extends XmlNode implements ConversationInfo {

	private final static Object[][] childTypes = { { "layoutPage", new jiConversationPage().getClass() } };

	public jiConversationLayout() {
		super("conversationLayout");
		registerChildTypes(childTypes);
	}

	@Override
	public String getName() {
		return getAttribute("uiType");
	}

	// Gets the layout page for the page number, falling back to the wildcard page
	@Override
	public Filter getEntry(int pageNumber) {
		// An exact pageNumber match wins; page 3 with no pageNumber="3" page uses the
		// pageNumber="*" page.
		Filter entry = (Filter) selectNode(NodePath.parse("layoutPage[@pageNumber=" + pageNumber + "]"));
		if (entry == null) {
			entry = (Filter) selectNode(NodePath.parse("layoutPage[@pageNumber=*]"));
		}
		return entry;
	}

	public String getClientType() {
		return getAttribute("clientType");
	}

	@Override
	public String getDescription() {
		// writeContext uses this inputFormat as its output style.
		return getAttribute("inputFormat");
	}
}
