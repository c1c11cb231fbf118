/*
 * Collects style elements and looks them up by their name attribute, returning a style's
 * layoutConstraints child as an Index.
 */
package ji.conversation.model;

import java.util.HashMap;

import app.conversation.Archive;
import app.conversation.Index;
import ji.parser.xml.XmlNode;
import ji.parser.xml.type.jiMultiChildNode;

public class jiStylesNode extends jiMultiChildNode implements Archive {
	private static final Object[][] childTypes = { { "style", new jiStyleNode().getClass() } };
	private HashMap stylesByName;

	public jiStylesNode() {
		super("styles");
		setChildTypes(childTypes);
		stylesByName = new HashMap();
	}

	/**
	 * Each added child is also registered under its name attribute; a later style with the same
	 * name replaces the earlier one in the lookup.
	 */
	@Override
	public synchronized void addChild(XmlNode node) {
		super.addChild(node);
		stylesByName.put(node.getAttribute("name"), node);
	}

	/**
	 * Returns null when the name is unknown or the style has no layoutConstraints child.
	 */
	@Override
	public Index open(String style) {
		Index constraints = null;
		XmlNode styleNode = null;

		styleNode = (XmlNode) stylesByName.get(style);
		if (styleNode != null) {
			constraints = (Index) styleNode.getFirstChild("layoutConstraints");
		}
		return constraints;
	}
}
