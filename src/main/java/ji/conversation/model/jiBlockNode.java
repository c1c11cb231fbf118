/*
 * Node class for layout "block" elements, which may contain nested blocks, inputs and components
 * and is marked repeatable.
 */
package ji.conversation.model;

import ji.parser.xml.type.jiMultiChildNode;

public class jiBlockNode extends jiMultiChildNode {
	/**
	 * The child tags "block", "input" and "component" are mapped to their node classes.
	 */
	private static final Object[][] childTypes = { { "block", new jiBlockNode().getClass() }, { "input", new jiInputNode().getClass() }, { "component", new jiLayoutComponent().getClass() } };

	/**
	 * Default constructor for the parser.
	 */
	public jiBlockNode() {
		super(null, "block");
		registerChildTypes(childTypes);
		setRepeatable(true);
	}
}
