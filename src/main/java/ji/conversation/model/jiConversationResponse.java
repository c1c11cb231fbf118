/*
 * Holds a user's answers to one conversation as an XML node: one questionResponse child per
 * question, keyed by its questionId attribute, plus messageData children. Group-level methods walk
 * the questions of a Context, find or create the matching response, and then either run the
 * store's conditions for each question or mark its values valid. The attached ConversationStore,
 * set through setStore, supplies those per-question conditions. Page movement is kept in the
 * currentPage and lastPage attributes.
 */
package ji.conversation.model;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.conversation.Condition;
import app.conversation.Context;
import app.conversation.Conversation;
import app.conversation.ConversationStore;
import app.conversation.Profile;
import app.conversation.Report;
import app.conversation.Translator;
import ji.parser.xml.NodePath;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiMessageData;

public class jiConversationResponse extends XmlNode implements Conversation {
   private static final Object[][] childTypes = { { "questionResponse", new jiQuestionResponse().getClass() },
         { "messageData", new jiMessageData().getClass() } };
   /**
    * Read by applyGroupInternal to list each question's conditions; it stays null until setStore
    * is given a non-null store.
    */
   private ConversationStore conversation;

   public jiConversationResponse() {
      super("conversationResponse");
      setChildTypes(childTypes);
   }

   public jiConversationResponse(String id) {
      this();
      setNote(id);
   }

   @Override
   public String getCreator() {
      return getAttribute("id");
   }

   @Override
   public void setNote(String id) {
      setAttribute("id", id);
   }

   @Override
   public ConversationStore getStore() {
      return conversation;
   }

   public void setConversationId(String id) {
      setAttribute("conversationId", id);
   }

   @Override
   public String getNote() {
      return getAttribute("conversationId");
   }

   /**
    * Also copies the store's id into the conversationId attribute; a null store clears the field
    * but leaves the attribute as it was.
    */
   @Override
   public void setStore(ConversationStore jiconversation) {
      conversation = jiconversation;
      if (jiconversation != null) {
         setConversationId(jiconversation.getId());
      }
   }

   @Override
   public void addParticipant(Profile profile) {
      if (profile != null) {
         replaceQuestionResponse(profile);
      }
   }

   /**
    * Creates and adds a questionResponse for the id when none exists, so hasItem, setFlag and
    * writeResponses get a node for any id rather than a miss.
    */
   @Override
   public Profile getParticipant(String questionId) {
      return findQuestionResponse(questionId, true);
   }

   // create: add the response node when it does not exist yet
   private Profile findQuestionResponse(String questionId, boolean create) {
      jiQuestionResponse response;
      // Any failure of the path lookup is rethrown as IllegalArgumentException, and the original
      // cause is dropped.
      try {
         if (create) {
            response = (jiQuestionResponse) findOrCreateChild(new NodePath("questionResponse", "questionId", questionId));
         } else {
            response = (jiQuestionResponse) findChild(new NodePath("questionResponse", "questionId", questionId));
         }
      } catch (Exception e) {
         throw new IllegalArgumentException("Code error for QuestionResponse");
      }
      return response;
   }

   @Override
   public List getMessages() {
      return getChildren("questionResponse");
   }

   /**
    * Unlike getParticipant, this never creates nodes: sections without a stored response are
    * skipped, so the result can be shorter than the section list.
    */
   @Override
   public List findMessages(Context context) {
      List<Profile> results = new ArrayList();
      List<Report> groups = context.getSections();

      if (!groups.isEmpty()) {
		Profile profile = null;
		Iterator<Report> i = groups.iterator();
		while (i.hasNext()) {
			Report questionGroup = i.next();
			profile = findQuestionResponse(questionGroup.getTitle(), false);
			if (profile != null) {
               results.add(profile);
            }
         }
      }
      return results;
   }

   /**
    * True when the context has no sections, or when every section has a stored response whose
    * isEmpty is true, meaning all its values are marked valid. The first missing response, or the
    * first with an unmarked value, makes the result false.
    */
   @Override
   public boolean contains(Context context) {
      boolean result = false;
      List<Report> groups = context.getSections();

      if (!groups.isEmpty()) {
         Profile response = null;
         Iterator<Report> i = groups.iterator();
         while (i.hasNext()) {
            Report questionGroup = i.next();
            response = findQuestionResponse(questionGroup.getTitle(), false);
            if (response == null || !response.isEmpty()) {
               result = false;

               break;
            } else {
               result = true;
            }
         }
      } else {
         result = true;
      }
      return result;
   }

   @Override
   public void setLabel(Context context, String title) {
	   applyGroup(context, title, false);
   }

   public void applyGroup(Context context, String title, boolean create) {
      applyGroupInternal(context, title, create, false);
   }

   /**
    * Passes exclude=true, so every question in the context is only marked valid and no conditions
    * run.
    */
   @Override
   public void remove(Context context) {
      applyGroupInternal(context, null, true, true);
   }

   // Runs the constraints of each question in the group, or just marks its responses valid
   private void applyGroupInternal(Context context, String value, boolean mark, boolean exclude) {
      if (context != null) {
    	 Iterator<Condition> iterator = null;
         List<Condition> constraints = null;
         Profile response = null;
         Iterator<Report> i = context.getSections().iterator();

         Report question;
         while (i.hasNext()) {
            question = i.next();
            // Requires setStore to have been called with a store first, because conversation is
            // used here for each section; the response is then fetched or created and bound to its
            // question.
            constraints = conversation.listItems(question.getTitle());
            response = getParticipant(question.getTitle());
            response.setReport(question);

            if (constraints != null && !exclude) {
               // With mark set, a response that has no values yet gets one valid value instead of
               // running conditions; once it has values, the conditions run with the given value.
               // Questions with no conditions, and every question when exclude is set, are only
               // marked valid.
               if (mark && !response.isDone()) {
                  markValid(response);
               } else {
                  iterator = constraints.iterator();

                  while (iterator.hasNext()) {
                     Condition cond = iterator.next();

                     cond.apply(this, value);
                  }
               }
            } else {
               markValid(response);
            }
         }
      } else {
         throw new IllegalArgumentException("Cannot test group completion on null group");
      }
   }

   /**
    * A different node with the same questionId is detached before the given response is added, so
    * the new one takes its place.
    */
   public void replaceQuestionResponse(Profile response) {
      XmlNode node = selectChild(new NodePath("questionResponse", "questionId", response.getOwner()));

      if (node != response && node != null) {
         node.detach();
      }
      addChild((jiQuestionResponse) response);
   }

   /**
    * Writes responses in the order of the context's sections, using getParticipant, which creates
    * a response for any question that has none.
    */
   public void writeResponses(Context context, OutputStream out, String version) {
      List<Report> groups = context.getSections();
      int n = groups.size();
      jiQuestionResponse response = null;

      for (int idx = 0; idx < n; idx++) {
         response = (jiQuestionResponse) getParticipant(groups.get(idx).getTitle());
         if (response != null) {
            response.write(out, version);
         }
      }
   }

   @Override
   public int getSize() {
      return getInt("currentPage");
   }

   /**
    * Saves the current page into lastPage before moving, so that isOpen and isActive can compare
    * the two. For example, at page 2, setMode(3) leaves lastPage 2 and currentPage 3, which makes
    * isOpen true and isActive false.
    */
   @Override
   public void setMode(int page) {
      setInt("lastPage", getSize());
      setInt("currentPage", page);
   }

   @Override
   public void rename(String title) {
      setAttribute("action", title);
   }

   @Override
   public String getTitle() {
      return getAttribute("action");
   }

   @Override
   public void setOwner(String owner) {
	   setAttribute("clientType", owner);
   }

   @Override
   public String getLocale() {
      return getAttribute("clientType");
   }

   @Override
   public boolean isOpen() {
      return getSize() > getInt("lastPage");
   }

   @Override
   public boolean isActive() {
      return getSize() < getInt("lastPage");
   }

   @Override
   public boolean hasItem(String item) {
      return getParticipant(item).isReady();
   }

   @Override
   public void setFlag(String item, boolean ready) {
      getParticipant(item).setReady(ready);
   }

   @Override
   public List listEntries() {
      return getChildren("messageData");
   }

   /**
    * A null, non-numeric or negative key falls back to index 0, so "-3" and "abc" both look up the
    * messageData whose index attribute is "0".
    */
   @Override
   public Translator findEntry(String key) {
      int k = 0;

      if (key != null) {
         try {
            k = Integer.parseInt(key);
            if (k < 0) {
               k = 0;
            }
         } catch (NumberFormatException e) {
            // do nothing
         }
      }
      // Matches the parsed index against the "index" attribute.
      return (Translator) findChild(new NodePath("messageData", "index", String.valueOf(k)));
   }

   /**
    * Entries of any other Translator type are silently ignored.
    */
   @Override
   public void addEntry(Translator entry) {
      if (entry instanceof jiMessageData) {
         addChild((jiMessageData) entry);
      }
   }

   /**
    * A response with no values (valueSet unset) gets one new value marked valid; otherwise every
    * existing value is marked valid.
    */
   public void markValid(Profile response) {
	   jiResponseValue option = null;
      if (!response.isDone()) {
         option = new jiResponseValue();

         option.setEditable(true);
         response.setOption(option);
      } else {
         Iterator i = response.getItemList().iterator();

         while (i.hasNext()) {
            option = (jiResponseValue) i.next();
            option.setEditable(true);
         }
      }
   }
}
