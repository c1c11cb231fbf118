/*
 * Expands a page's layout tree into virtual component copies for the current question group and
 * collects them in a list. buildNodes builds a PageNodeWalker tree mirroring the page nodes, then
 * walks it from the root. Question, summary and message blocks repeat their children once per
 * item, and inputs survive only when the response type matches. Copied components attach to the
 * nearest enclosing copied component, or else to the result list. A shared WalkState tracks
 * whether an input was found for the current item, and each walker's walkCount caps visits at its
 * node's occurs value.
 */
package ji.conversation.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.conversation.Condition;
import app.conversation.Context;
import app.conversation.Conversation;
import app.conversation.ConversationStore;
import app.conversation.Index;
import app.conversation.Report;
import app.conversation.Repository;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiMessageData;

public class ConversationPageBuilder {

	/**
	 * Only the first of these names present on a component is overwritten with the current
	 * question title.
	 */
	private final static String[] attributeNames = { "questionId", "response", "errorId", "propertyId" };
	/**
	 * Only the first of these keys present on a component receives the message index.
	 */
	private final static String[] messageKeys = { "msgId", "msgText" };
	private Repository styleLookup;
	private String styleSheet;
	private ConversationStore document;

	ConversationPageBuilder(Repository lookup, ConversationStore doc) {
		styleLookup = lookup;
		// The style file name is read once here, so later changes to the store's styleSpec do not
		// affect this builder.
		styleSheet = doc.getPath();
		document = doc;
	}

	public Collection buildNodes(Context cntx, jiConversationPage page, Conversation negotiation) {
		PageNodeWalker walker = new PageNodeWalker(page, cntx, negotiation, document.count());
		ArrayList results = new ArrayList();
		// The walk starts with no question, rule, verb or message, and with index -1, which means
		// components get no index attribute.
		walker.walk(null, null, new WalkState(), null, results, -1, null);
		return results;
	}

	// Local class for walking the layout tree of a page
	private class PageNodeWalker {
		XmlNode node;
		// This is just a convenience for setting components
		XmlNode componentNode;
		List blocks;
		List summaries;
		List messages;
		Conversation document;
		PageNodeWalker parent;
		/**
		 * Counts successful walks since the last resetWalk; canWalk compares it with the node's
		 * occurs value.
		 */
		int walkCount = 0;
		ArrayList children;
		int childIndex = 0;
		int pageIndex;
		int pageCount;

		PageNodeWalker(XmlNode n, Context cntx, Conversation negotiation, int pages) {
			this(n, null, cntx, negotiation, pages);
		}

		PageNodeWalker(XmlNode n, PageNodeWalker p, Context cntx, Conversation negotiation, int pages) {
			node = n;
			parent = p;
			children = new ArrayList();
			pageCount = pages;
			if (cntx != null) {
				// The context's size is used as the current page index for the isfirst, islast,
				// hasprev and hasnext checks.
				pageIndex = cntx.size();
				blocks = cntx.getSections();
				// Empty lists are turned into null, so walk only needs a null test to decide
				// whether a block type repeats.
				if ((blocks != null) && blocks.isEmpty()) {
					blocks = null;
				}
				summaries = cntx.getItems();
				if ((summaries != null) && summaries.isEmpty()) {
					summaries = null;
				}
				if (negotiation != null) {
					messages = negotiation.listEntries();
					if ((messages != null) && messages.isEmpty()) {
						messages = null;
					}
				}
			}
			document = negotiation;
			// The whole walker tree is built eagerly, and each child receives the same context,
			// conversation and page count.
			if (n.hasChildren()) {
				for (Iterator iter = n.childIterator(); (iter != null) && iter.hasNext();)
					children.add(new PageNodeWalker((XmlNode) iter.next(), this, cntx, negotiation, pages));
			}
		}

		// Passes a generated component up the parent chain until a walker
		// holding a component node accepts it as a child.
		boolean extendRule(XmlNode component) {
			// A component nested in another component's subtree is added to the outer copy. The
			// request climbs until some ancestor holds a component node; if none does, the caller
			// adds the copy to the result list.
			boolean result = false;
			if ((componentNode != null) && "component".equals(componentNode.getTagName())) {
				componentNode.addChild(component);
				result = true;
			}
			if (!result && (parent != null)) {
				result = parent.extendRule(component);
			}
			return result;
		}

		PageNodeWalker walk(Report group, Condition statement, WalkState state, String verb, List view,
				int index, jiMessageData msg) {
			PageNodeWalker result = null;
			boolean walk = false;
			int n = 1;
			String subtype = node.getTagName();
			// A question block runs its children once per question not already answered. Before
			// each pass the state is reset, the first negated constraint becomes the rule, and the
			// response type becomes the verb. The recursive call passes a non-null group, so this
			// walker then falls through to the ordinary block rules.
			if ((group == null) && (blocks != null) && "block".equals(subtype) && node.attributeEquals("type", "questions")) {
				// Walk the children once for each question
				Iterator iter = blocks.iterator();
				Report descriptor = null;
				List options = null;
				while (iter.hasNext()) {
					// A new question resets all state
					state.reset();
					statement = null;
					state.setInputFound(false);
					descriptor = (Report) iter.next();
					if ((document != null) && document.hasItem(descriptor.getTitle())) {
						continue;
					}
					options = ConversationPageBuilder.this.document.listItems(descriptor.getTitle());
					if (!options.isEmpty()) {
						Iterator scan = options.iterator();
						while (scan.hasNext()) {
							statement = (Condition) scan.next();
							// Get the first negated rule
							if (statement.isNegated()) {
								break;
							}
							statement = null;
						}
					}
					verb = ConversationPageBuilder.this.document.encode(descriptor.getTitle());
					// Now walk children
					walk(descriptor, statement, state, verb, view, index, msg);
					state.complete();
				}
			} else if ((group == null) && (summaries != null) && "block".equals(subtype) && node.attributeEquals("type", "summary")) {
				// Walk the children once for each summary
				Iterator iter = summaries.iterator();
				while (iter.hasNext()) {
					state.setInputFound(false);
					String title = ((jiSummaryNode) iter.next()).getAttribute("id");
					if ((document != null) && document.hasItem(title)) {
						continue;
					}
					group = ConversationPageBuilder.this.document.openReport(title);
					verb = ConversationPageBuilder.this.document.encode(title);
					// Now walk children
					walk(group, statement, state, verb, view, index, msg);
					state.complete();
				}
			} else if ((group == null) && (msg == null) && (messages != null) && "block".equals(subtype) && node.attributeEquals("type", "message")) {
				// Walk the children once for each message
				Iterator iter = messages.iterator();
				jiMessageData message = null;
				int n_msg = -1;
				while (iter.hasNext()) {
					message = (jiMessageData) iter.next();
					n_msg++;
					walk(group, statement, state, verb, view, n_msg, message);
				}
			} else if ("component".equals(subtype)) {
				// The assignment also decides whether the copied component's children are walked.
				if (walk = matchesPageConstraint(node)) {
					componentNode = node.copy();
					componentNode.setVirtual(true);
					applyStyle(componentNode);
					// Allow upper nodes the opportunity to take the component
					if (parent != null) {
						if (!parent.extendRule(componentNode)) {
							view.add(componentNode);
						}
					} else {
						view.add(componentNode);
					}
					if (index != -1) {
						componentNode.setIntAttribute("index", index);
					}
					for (int i = 0; i < messageKeys.length; i++) {
						if (componentNode.hasAttribute(messageKeys[i])) {
							// The index is written even when it is -1.
							componentNode.setIntAttribute(messageKeys[i], index);
							break;
						}
					}
					for (int i = 0; (group != null) && (i < attributeNames.length); i++) {
						if (componentNode.hasAttribute(attributeNames[i])) {
							componentNode.setAttribute(attributeNames[i], group.getTitle());
							break;
						}
					}
				}
			} else if ("input".equals(subtype) && (((verb == null) && (group != null)) || ((verb != null) && verb.equals(node.getAttribute("type"))))) {
				// Inputs are allowed by default when there is no verb, otherwise
				// only when the verb matches the input type.
				walk = true;
				state.setInputFound(true);
			} else {
				if (parent == null) {
					walk = true;
				} else if ("block".equals(subtype)) {
					if (group == null) {
						walk = true;
					} else {
						// An unconstrained block, or a block with no rule, is walked only until an
						// input has been found for the current item. A constrained block with a
						// rule repeats once per rule argument, and each pass sets the index to the
						// pass number.
						if ((statement == null) || !node.attributeEquals("mode", "constrained")) {
							// Walk the block only while no input was found
							walk = !state.isInputFound();
						} else {
							n = statement.getArguments().size();
							walk = true;
						}
					}
				}
			}
			// Each pass resets the walk counts of the whole subtree, so occurs limits apply within
			// a pass rather than across passes.
			for (int l = 0; l < n; l++) {
				childIndex = 0;
				resetWalk();
				if (n != 1) {
					index = l;
				}
				while (walk && (childIndex < children.size())) {
					result = (PageNodeWalker) children.get(childIndex++);
					if (result.canWalk()) {
						result.walk(group, statement, state, verb, view, index, msg);
					}
				}
			}
			// A successful walk increments the walk count for repeated processing.
			if (walk) {
				walkCount++;
			}
			// Returns the last child visited, or null when no child was visited.
			return result;
		}

		// Reinitialize the node for repeated walks
		void resetWalk() {
			walkCount = 0;
			for (int i = 0; i < children.size(); i++) {
				((PageNodeWalker) children.get(i)).resetWalk();
			}
		}

		boolean canWalk() {
			// Visits are allowed while fewer walks than the node's occurs value have happened
			// since the last reset.
			return walkCount < node.getOccurs();
		}

		/**
		 * Dumps the walker tree together with its walk state.
		 */
		@Override
		public String toString() {
			StringBuffer str = new StringBuffer();
			dump(str, 0);
			return str.toString();
		}

		private void dump(StringBuffer str, int off) {
			for (int i = 0; i < off; i++)
				str.append("\t");
			str.append(node.getTagName()).append(": walkCount=").append(walkCount).append(", childIndex=").append(childIndex).append(", ").append(node.attributesToString()).append("\n");
			for (Iterator citer = children.iterator(); citer.hasNext();) {
				((PageNodeWalker) citer.next()).dump(str, off + 1);
			}
		}

		private void applyStyle(final XmlNode component) {
			// A style found as a jiLayoutConstraints is attached directly. For any other Index the
			// cast fails, and its entries are copied into a new jiLayoutConstraints.
			Index style = ConversationPageBuilder.this.styleLookup.findNode(component.getAttribute("style"), styleSheet);
			try {
				component.addChild((jiLayoutConstraints) style);
			} catch (ClassCastException e) {
				jiLayoutConstraints constraints = new jiLayoutConstraints();
				String attrName;
				for (Iterator iter = style.entries(); iter.hasNext();) {
					attrName = (String) iter.next();
					constraints.putAttribute(attrName, style.lookup(attrName));
				}
				component.addChild(constraints);
			}
		}

		private boolean matchesPageConstraint(XmlNode component) {
			boolean enable = true;
			if (component.hasAttribute("pageConstraint")) {
				// The value is compared case-insensitively. With 3 pages and page index 2, islast
				// passes and hasnext fails. For any other value, the evaluation result is ignored,
				// and only an exception disables the component.
				String constraint = component.getAttribute("pageConstraint").toLowerCase(Locale.ENGLISH);
				if ("isfirst".equals(constraint))
					enable = (pageIndex == 0);
				else if ("islast".equals(constraint))
					enable = (pageIndex == (pageCount - 1));
				else if ("hasprev".equals(constraint))
					enable = (pageIndex != 0);
				else if ("hasnext".equals(constraint))
					enable = (pageIndex != (pageCount - 1));
				else {
					// Any other constraint is evaluated; a failure disables the component
					try {
						component.evaluateAttribute("pageConstraint");
					} catch (Exception e) {
						enable = false;
					}
				}
			}
			return enable;
		}
	}
}
