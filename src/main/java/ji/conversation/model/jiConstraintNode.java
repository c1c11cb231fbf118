package ji.conversation.model;

import ji.conversation.validation.ValidationFactory;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiExcludesNode;
import ji.parser.xml.tag.jiIncludesNode;
import ji.parser.xml.tag.jiValidationNode;

public abstract class jiConstraintNode extends XmlNode {
	/**
	 * A constraint may hold validation, includes and excludes children; subclasses give the
	 * concrete types.
	 */
	private static final Object[][] childTypes = { { "validation", new jiValidationNode().getClass() }, { "includes", new jiIncludesNode().getClass() }, { "excludes", new jiExcludesNode().getClass() } };

	/** Makes the checks the constraints hand their work to. */
	protected static final ValidationFactory factory = new ValidationFactory();

	/*
	 * Default constructor for the parser.
	 */
	public jiConstraintNode() {
		super("constraint");
		registerChildTypes(childTypes);
	}

	/**
	 * Gets the id of the question this constraint applies to.
	 */
	public String getQuestionId() {
		return getAttribute("questionId");
	}

	/**
	 * The name of a constraint is the id of its question.
	 */
	public String getName() {
		return getQuestionId();
	}

	public void setQuestionId(String str) {
		// Stored as the questionId attribute, which addDefaultConstraints sets on each default it
		// adds.
		setAttribute("questionId", str);
	}
}
