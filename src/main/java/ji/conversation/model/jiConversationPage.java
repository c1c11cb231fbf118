/*
 * A page element in the conversation layout tree, tagged "layoutPage", with ordered component and
 * block children. It acts as a filter by handing itself, the repository, the store and the answers
 * to a ConversationPageBuilder, which builds the nodes to show.
 */
package ji.conversation.model;

import java.util.Collection;

import app.conversation.Context;
import app.conversation.Conversation;
import app.conversation.ConversationStore;
import app.conversation.Filter;
import app.conversation.Repository;

public class jiConversationPage extends jiUINode implements Filter {
   private static final Object[][] childTypes = { { "component", new jiLayoutComponent().getClass() },
         { "block", new jiBlockNode().getClass() } };

   public jiConversationPage() {
      super("layoutPage");
      setChildTypes(childTypes);
      setOrdered(true);
   }

   @Override
   public Collection filter(Repository repository, Context context, ConversationStore conversation,
         Conversation answers) {
      return new ConversationPageBuilder(repository, conversation).buildNodes(context, this, answers);
   }

   /**
    * Reads the "resizable" attribute and returns true when it is absent.
    */
   @Override
   public boolean isActive() {
      return getBooleanOrDefault("resizable", true);
   }

   @Override
   public String getTag() {
      return getAttribute("prefsize");
   }
}
