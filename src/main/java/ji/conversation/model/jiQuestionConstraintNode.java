/*
 * A constraint element that answers accepts and rejects by forwarding to a Matcher2, which the
 * inherited factory builds on first use.
 */
package ji.conversation.model;

import app.conversation.Conversation;
import app.conversation.Matcher2;

public class jiQuestionConstraintNode extends jiConstraintNode implements Matcher2 {
   private Matcher2 delegate;

   @Override
   public boolean accepts(Conversation answers) {
	  resolveDelegate();
      return delegate.accepts(answers);
   }

   @Override
   public boolean rejects(Conversation answers) {
	  resolveDelegate();
      return delegate.rejects(answers);
   }

   /**
    * The matcher is built from this node and its parent's questionId attribute, once, and is then
    * reused.
    */
   private void resolveDelegate() {
      if (delegate == null) {
		  delegate = factory.createQuestionConstraint(this, getParent().getAttribute("questionId"));
      }
   }
}
