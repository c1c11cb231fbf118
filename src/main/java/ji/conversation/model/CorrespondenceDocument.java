package ji.conversation.model;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.conversation.Context;
import app.conversation.Conversation;
import app.conversation.ConversationInfo;
import app.conversation.ConversationStore;
import app.conversation.CorrespondenceListener;
import app.conversation.Profile;
import app.conversation.Renderer2;
import app.conversation.Report;
import app.conversation.Session;
import ji.conversation.control.CorrespondenceEvent;
import ji.parser.xml.XmlNode;
import ji.persistence.PersistentDocument;
import app.util.Persistable;

/**
 * Persistent correspondence document that records the responses given to a
 * conversation and notifies registered listeners of changes.
 */
public class CorrespondenceDocument extends PersistentDocument implements Session, Persistable {
	/**
	 * Same node as root, cast once in the constructor; clearConversation disposes it and sets it
	 * to null.
	 */
	private jiConversationResponse response;
	private ConversationStore conversation;
	private boolean newFlag;
	private String conversationId;

	/**
	 * Holds CorrespondenceListener instances; a listener added twice is notified once, and
	 * notification order is not fixed.
	 */
	private HashSet listeners = new HashSet(3);
	private HashSet attributes;
	private Renderer2 sourceInfo;

	/**
	 * Creates a new correspondence with the default size.
	 * 
	 * @param f
	 *            File from which to construct this
	 * @throws Exception
	 *             If the construction or parsing failed.
	 */
	public CorrespondenceDocument(String f)
			throws Exception {
		this(f, 800);
	}

	public CorrespondenceDocument(String f, int size) throws Exception {
		super(size, null, f);
		// The cast relies on makeRoot, which always creates a jiConversationResponse.
		response = (jiConversationResponse) root;
	}

	@Override
	protected XmlNode makeRoot(String name) throws Exception {
		return new jiConversationResponse(name);
	}

	@Override
	public void refresh() {
		// Listeners are notified before the store is cleared, so they still see the bound store
		// and response during the event.
		notifyListeners(2);
		clearConversation();
	}

	@Override
	public void save() {
		// As in refresh, listeners see the bound state before it is cleared.
		notifyListeners(9);
		clearConversation();
	}

	@Override
	public void load() {
		notifyListeners(1);
	}

	/**
	 * Returns true only when a store was bound; a second call finds nothing bound and returns
	 * false.
	 */
	public boolean clearConversation() {
		boolean result = false;
		// Store and response are released together under the lock.
		synchronized (this) {
			if (conversation != null) {
				conversation = null;
				if (response != null) {
					response.dispose();
					response = null;
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Gets the id of the bound conversation, read lazily from the document.
	 * 
	 * @return Id of the conversation.
	 * @see Conversation
	 */
	@Override
	public String getStatus() {
		// Cached after the first non-null read; setStatus keeps the cache and the attribute in
		// step.
		if ((conversationId == null) && (root != null)) {
			conversationId = root.getAttribute("conversationId");
		}
		return conversationId;
	}

	@Override
	public void setStatus(String note) {
		conversationId = note;
		root.setAttribute("conversationId", note);
	}

	/**
	 * Gets the root of this document as a conversation.
	 */
	@Override
	public Conversation getConversation() {
		return (Conversation) root;
	}

	/**
	 * Resets the response and binds the correspondence to the given
	 * conversation store.
	 */
	@Override
	public void bindStore(ConversationStore store) {
		// The response is reset before binding, so it starts empty for the new store; setStore
		// also clears the new flag.
		response.reset();
		setStore(store);
	}

	@Override
	public void clear() {
		// Applies the label's group to every question group, in store order.
		int n = conversation.count();
		for (int i = 0; i < n; i++) {
			response.applyGroup(conversation.getContext(i), getLabel(), true);
		}
	}

	@Override
	public String getKey() {
		return response.getCreator();
	}

	/**
	 * Gets the conversation store associated with the correspondence.
	 * 
	 * @return The bound conversation store.
	 */
	@Override
	public ConversationStore getStore() {
		return conversation;
	}

	/**
	 * Binds the given conversation store and takes over its id.
	 */
	@Override
	public void setStore(ConversationStore store) {
		conversation = store;
		setStatus(store.getId());
		response.setStore(store);
		newFlag = false;
	}

	@Override
	public boolean isLocked() {
		// Locked when preload is set, when the response was cleared, or when it holds no
		// questionResponse children.
		return root.getBooleanAttribute("preload") || (response == null) || (response.getChildCount("questionResponse") == 0);
	}

	@Override
	public void setLocked(boolean f) {
		root.setBooleanAttribute("preload", f);
	}

	@Override
	public PersistentDocument create(String name) throws Exception {
		return new CorrespondenceDocument(name);
	}

	@Override
	public String getExternalId() {
		String result = null;
		String ext = root.getAttribute("correspondenceId");
		// Null unless both parts are set; for example "c12" with suffix ".xml" gives "c12.xml".
		if ((ext != null) && (super.suffix != null)) {
			result = ext + super.suffix;
		}
		return result;
	}

	@Override
	public String getId() {
		return root.getAttribute("correspondenceId");
	}

	@Override
	public boolean isNew() {
		return newFlag;
	}

	@Override
	public void setNew(boolean flag) {
		newFlag = flag;
	}

	/**
	 * Asks the underlying persistent document whether it is out of date.
	 * 
	 * @return True if the resource is stale, false otherwise.
	 */
	@Override
	public boolean isStale() {
		return isOutdated();
	}

	@Override
	protected String getDocType() {
		return "Correspondence";
	}

	@Override
	protected String getPublicId() {
		return "-//DAEJA//DTD Correspondence 1.0 XML//EN";
	}

	@Override
	public void put(String key, String value) {
		root.putAttribute(key, value);
	}

	@Override
	public String get(String name) {
		return root.getAttribute(name);
	}

	@Override
	public Context getContext(Conversation conv) {
		// The context is picked by the conversation's size, and profiles whose owner has no
		// section there are skipped.
		Context result = conversation.getContext(conv.getSize());
		List l = conv.getMessages();
		Report nextReport;
		boolean reportUpdates = false;
		for (Iterator s = l.iterator(); s.hasNext();) {
			Profile next = (Profile) s.next();
			if ((nextReport = result.getSection(next.getOwner())) == null)
				continue;
			response.replaceQuestionResponse(next);
			next.setReport(nextReport);

			reportUpdates = true;
		}
		// At most one event, and only when some profile was updated.
		if (reportUpdates) {
			notifyListeners(5);
		}

		return result;
	}

	@Override
	public void setOptions(CorrespondenceListener reader) {
		// Registers the reader as a change listener.
		listeners.add(reader);
	}

	/**
	 * Notifies the listeners that the message has changed.
	 */
	public void notifyRefreshed() {
		notifyListeners(8);
	}

	/**
	 * Event types used here: 1 load, 2 refresh and saved, 5 responses updated, 8 refreshed, 9
	 * save.
	 */
	private void notifyListeners(int type) {
		CorrespondenceEvent ev = new CorrespondenceEvent(this, type);
		for (Iterator s = listeners.iterator(); s.hasNext();) {
			CorrespondenceListener next = (CorrespondenceListener) s.next();
			next.correspondenceUpdate(ev);
		}
	}

	@Override
	public void setLabel(String label) {
		root.setAttribute("parentId", label);
	}

	@Override
	public String getLabel() {
		return root.getAttribute("parentId");
	}

	@Override
	public void notifySaved() {
		notifyListeners(2);
	}

	@Override
	public void writeContext(Context ctx, OutputStream out) {
		if (ctx == null) {
			// Default to the first question group
			ctx = getStore().getContext(0);
		}
		ConversationInfo info = getStore().getInfo();
		String style = null;
		if (info != null) {
			style = info.getDescription();
		}
		// Falls back to "XML" when there is no layout info or it has no inputFormat.
		if (style == null)
			style = "XML";

		// Uses the platform default charset; the writer is flushed but not closed, so out stays
		// open.
		PrintWriter dest = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)));
		// The node is renamed to display only when it has no action attribute.
		if (!response.hasAttribute("action")) {
			response.rename("display");
		}
		response.setIntAttribute("currentPage", ctx.size());
		response.writeStart(dest, 0, false);

		// Flushing here puts the start tag into out before writeResponses writes to out
		// directly.
		dest.flush();
		// Write the displayables
		response.writeResponses(ctx, out, style);
		response.writeNode(response.findChild("messageData"), dest, style);
		response.writeEnd(dest, 0);
		dest.flush();
	}

	@Override
	public void setTags(HashSet tags) {
		attributes = tags;
	}

	@Override
	public void addHandler(Renderer2 handler) {
		sourceInfo = handler;
	}
}
