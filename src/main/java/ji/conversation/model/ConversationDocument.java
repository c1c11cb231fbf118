/*
 * Keeps a conversation definition as a persistent XML tree whose root is a jiConversationNode, and
 * answers store queries by building node paths from a question id and selecting nodes under that
 * root. Question groups are addressed by position through getContext and count.
 * responseConstraints nodes keyed by questionId supply each question's response type, its rule,
 * and its fixed or boolean values. questionConstraints nodes supply the available and enable
 * constraints. The document id is kept in the root's id attribute rather than a field, so getId,
 * getExternalId and the copy constructor all read it back from the tree.
 */
package ji.conversation.model;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.conversation.Condition;
import app.conversation.Context;
import app.conversation.ConversationInfo;
import app.conversation.ConversationStore;
import app.conversation.Editor;
import app.conversation.Report;
import app.conversation.Template;
import ji.parser.xml.NodePath;
import ji.parser.xml.XmlText;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiValidationValueNode;
import ji.persistence.PersistentDocument;
import app.util.MultiValueMap;

public class ConversationDocument extends PersistentDocument implements ConversationStore {

	/**
	 * Built the same way as the lookup in addDefaultConstraints (tag, attribute, value), so labels
	 * collects the responseConstraints nodes whose cdyn attribute is "true".
	 */
	private static NodePath responseConstraintsPath = new NodePath("responseConstraints", "cdyn", "true");
	/**
	 * Only setNew changes this flag, and it is not written into the tree.
	 */
	private boolean newFlag;

	/**
	 * @param file
	 * @throws Exception
	 */
	public ConversationDocument(String file) throws Exception {
		super(800, null, null);
		// The id becomes the root's id attribute, so an id of "intro" later yields getId() "intro"
		// and getExternalId() "intro.xml".
		setId(file);
	}

	public ConversationDocument(ConversationDocument doc, jiConversationLayout layouts) throws Exception {
		// The copy takes its id from the source, then copies the source root into its own root
		// before the layouts node is appended as an extra root child.
		this(doc.getId());
		doc.root.copyInto(root);
		h_addLayout(layouts);
	}

	private void h_addLayout(jiConversationLayout layouts) {
		root.addChild(layouts);
	}

	@Override
	protected XmlNode makeRoot(String name) {
		// The name is ignored, and the root has no parent; its registered child types decide which
		// node class each child tag parses into.
		return new jiConversationNode(null);
	}

	@Override
	public boolean isReady() {
		String type = root.getAttribute("type");
		// The constant is on the left, so a root with no type attribute is simply not ready.
		return "message".equals(type);
	}

	public String getDialogFile() {
		// A dialogType of "wizard" gives "wizard.xml"; with no attribute the result stays null.
		String file = root.getAttribute("dialogType");
		if (file != null) {
			file = file + ".xml";
		}
		return file;
	}

	/**
	 * Gets the localized title for the given locale.
	 * 
	 * @param id
	 *            lookup name.
	 */
	@Override
	public String lookup(String id) {
		return XmlText.translate(root.getChild("title"), id);
	}

	/**
	 * Gets the question with the given id.
	 */
	@Override
	public Report openReport(String attribute) {
		// For id q7 the path is questionGroup/question[@id=q7], and the selected node is cast, so
		// question nodes must implement Report.
		String path = "questionGroup/question[@id=" + attribute + "]";
		return (Report) root.selectNode(NodePath.parse(path));
	}

	/**
	 * Get the layout definition for this conversation document.
	 */
	@Override
	public ConversationInfo getInfo() {
		return (ConversationInfo) root.getChild("conversationLayout");
	}

	@Override
	public String getPath() {
		// Same rule as getDialogFile: a styleSpec of "plain" gives "plain.xml", and a missing
		// attribute gives null.
		String file = root.getAttribute("styleSpec");
		if (file != null) {
			file = file + ".xml";
		}
		return file;
	}

	@Override
	public String getId() {
		return root.getAttribute("id");
	}

	public void setId(String id) {
		root.setAttribute("id", id);
	}

	@Override
	public PersistentDocument create(String name) throws Exception {
		return new ConversationDocument(name);
	}

	@Override
	public String getExternalId() {
		return root.getAttribute("id") + ".xml";
	}

	@Override
	public boolean isNew() {
		return newFlag;
	}

	@Override
	public void setNew(boolean newFlag) {
		this.newFlag = newFlag;
	}

	@Override
	public boolean isClosed() {
		return root.attributeEquals("cdyn", "true");
	}

	@Override
	public String[] labels() {
		// One entry per matching node, in selection order; a node without questionId contributes
		// null.
		List cdyn = root.selectAll(responseConstraintsPath);
		String[] result = new String[cdyn.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((XmlNode) cdyn.get(i)).getAttribute("questionId");
		}
		return result;
	}

	@Override
	public void process(MultiValueMap units) throws Exception {
		List values = null;
		String prName = null;
		// For key q1 with values, the target is
		// responseConstraints[@questionId=q1]/constraint[@type=fixed]/validation[@dynamic=true].
		// Keys with null or empty lists are skipped. When a path is missing, values added for
		// earlier keys stay in place and the exception ends the loop.
		for (Iterator iter = units.keySet().iterator(); iter.hasNext();) {
			prName = (String) iter.next();
			values = units.getList(prName);
			if ((values != null) && !values.isEmpty()) {
				// This is where we want to add the values to be displayed.
				NodePath ruleRoot = NodePath.parse(new StringBuilder("responseConstraints[@questionId=").append(prName).append("]/").append("constraint").append("[@type=fixed]/").append("validation").append("[@dynamic=true]").toString());
				XmlNode scratch = root.findNode(ruleRoot);
				if (scratch == null) {
					throw new IllegalStateException("Inconsistent or missing conversation definition path:  " + ruleRoot);
				}
				scratch.addValues(values);
			}
		}
	}

	@Override
	protected String getDocType() {
		return "conversation";
	}

	@Override
	protected String getPublicId() {
		return "-//DAEJA//DTD conversation 1.0 XML//EN";
	}

	/**
	 * Gets the response type declared by the response constraints of the
	 * question with the given id.
	 * 
	 * @param attribute
	 *            question id.
	 */
	@Override
	public String encode(String attribute) {
		// Reads the type attribute of the question's responseConstraints node;
		// ConversationPageBuilder uses it as the verb that inputs must match.
		return root.getAttributeAt(NodePath.parse("responseConstraints[@questionId=" + attribute + "]"), "type");
	}

	/**
	 * Gets the list of response constraints for the question with the given
	 * id.
	 * 
	 * @param name
	 *            question id
	 * @return A list of all constraints for this id.
	 */
	@Override
	public List listItems(String name) {
		// ConversationPageBuilder casts each returned constraint to Condition when it looks for a
		// negated rule.
		String path = new StringBuilder("responseConstraints[@questionId=").append(name).append("]/").append("constraint").toString();
		return root.selectNodes(NodePath.parse(path));
	}

	// Collects the distinct titles of the questions of all question groups.
	@Override
	public String[] names() {
		Iterator allQuestions;
		int n = 0;
		List sections;
		// The HashSet drops duplicate titles, so the array order is the set's iteration order and
		// not the group order.
		HashSet result = new HashSet();
		if ((n = count()) != 0) {
			for (int i = 0; i < n; i++) {
				sections = getContext(i).getSections();
				for (int x = 0, size = sections.size(); x < size; x++)
					result.add(((Report) sections.get(x)).getTitle());
			}
		}
		String[] array = new String[result.size()];
		allQuestions = result.iterator();
		for (int x = 0; allQuestions.hasNext(); x++)
			array[x] = (String) allQuestions.next();
		return array;
	}

	@Override
	public List listChildren(String qName) {
		// Selects only the constraints of type "available" under the question's
		// questionConstraints node.
		String path = new StringBuilder("questionConstraints[@questionId=").append(qName).append("]/").append("constraint").append("[@type=available]").toString();
		return root.selectNodes(NodePath.parse(path));
	}

	@Override
	public List listFilters(String qName) {
		// Same lookup as listChildren, but for constraints of type "enable".
		String path = new StringBuilder("questionConstraints[@questionId=").append(qName).append("]/").append("constraint").append("[@type=enable]").toString();
		return root.selectNodes(NodePath.parse(path));
	}

	@Override
	public Context getContext(int n) {
		// Groups are addressed by position, so valid indexes run from 0 to count() - 1, the range
		// isEnabled accepts.
		return (Context) root.getChildAt("questionGroup", n);
	}

	@Override
	public boolean isEnabled(int page) {
		// Accepts 0 through count() - 1.
		return ((page >= 0) && (page < count()));
	}

	@Override
	public int count() {
		return root.getChildCount("questionGroup");
	}

	@Override
	public void writeTo(OutputStream out, String id) throws IllegalArgumentException {
		root.write(out, id);
	}

	@Override
	public String describe(String prName) {
		String text = null;
		// Returns null when the question has no fixed rule or the rule has no editor.
		Condition statement = openRule(prName);
		if (statement != null) {
			Editor eval = statement.getEditor();
			if (eval != null) {
				text = eval.getText();
			}
		}
		return text;
	}

	@Override
	public Condition openRule(String prName) {
		Condition result = null;
		// The validation child is selected, and its parent is returned, so the result is the fixed
		// constraint node itself cast to Condition.
		XmlNode eval = root.selectNode(NodePath.parse(new StringBuilder("responseConstraints[@questionId=").append(prName).append("]/").append("constraint").append("[@type=fixed]/").append("validation").toString()));
		if (eval != null) {
			result = (Condition) eval.getParent();
		}
		return result;
	}

	@Override
	public Template fetchEntry(String key, int index) {
		Template result = null;
		// For key q2 and index 3, the value is first looked up at
		// .../constraint[@type=fixed]/validation/value[@index=3]. The boolean constraint is tried
		// only when that finds nothing. A node that already implements Template is returned as is,
		// and any other node is wrapped.
		NodePath path = NodePath.parse(new StringBuilder("responseConstraints[@questionId=").append(key).append("]/").append("constraint").append("[@type=fixed]/").append("validation").append("/").append("value").append("[@index=").append(index).append("]").toString());
		XmlNode node = root.selectNode(path);
		if (node == null) {
			path = NodePath.parse(new StringBuilder("responseConstraints[@questionId=").append(key).append("]/").append("constraint").append("[@type=boolean]/").append("validation").append("/").append("value").append("[@index=").append(index).append("]").toString());
			node = root.selectNode(path);
		}
		if (node != null) {
			if (node instanceof Template)
				result = (Template) node;
			else
				result = new ValidationValueWrapper((jiValidationValueNode) node);
		}
		return result;
	}

	/**
	 * Adds a default response constraint to every question that has none.
	 */
	public void addDefaultConstraints() throws Exception {
		// Each question id in every group must already have a matching responseConstraints node,
		// because the findNode result is cast and used directly. A question whose node has no
		// constraint child gains one of type "default" that carries its id.
		List sections = root.getChildren("questionGroup");
		jiResponseConstraintsNode constraints = null;
		XmlNode section;
		List questions = null;
		String questId = null;
		for (Iterator iter = sections.iterator(); iter.hasNext();) {
			section = (XmlNode) iter.next();
			questions = section.getChildren("question");
			for (Iterator qiter = questions.iterator(); qiter.hasNext();) {
				questId = ((XmlNode) qiter.next()).getAttribute("id");
				constraints = (jiResponseConstraintsNode) root.findNode(new NodePath("responseConstraints", "questionId", questId));
				if (!constraints.hasChild("constraint")) {
					jiResponseConstraintNode constraint = new jiResponseConstraintNode();
					constraint.setQuestionId(questId);
					constraint.setAttribute("type", "default");
					constraints.addChild(constraint);
				}
			}
		}
	}
}
