/*
 * A constraint element whose Condition methods all forward to a delegate. The inherited factory
 * builds that delegate lazily from this node and its parent's questionId.
 */
package ji.conversation.model;

import java.util.List;

import app.conversation.Condition;
import app.conversation.Conversation;
import app.conversation.Editor;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiValidationNode;

public class jiResponseConstraintNode extends jiConstraintNode implements Condition {
   private static final Object[][] childTypes = { { "validation", new jiValidationNode().getClass() } };
   private Condition delegate;

   public jiResponseConstraintNode() {
      setChildTypes(childTypes);
   }

   /**
    * When a child reporting isRequired is added, such as a validation, the cdyn attribute is set
    * to "true" at scope 1.
    */
   @Override
   public synchronized void addChild(XmlNode node) {
      super.addChild(node);
      if (node.isRequired()) {
         setScopedAttribute(1, "cdyn", "true");
      }
   }

   @Override
   public void apply(Conversation answers, String group) {
	  resolveDelegate();
      delegate.apply(answers, group);
   }

   @Override
   public boolean isNegated() {
	  resolveDelegate();
      return delegate.isNegated();
   }

   @Override
   public List getArguments() {
	  resolveDelegate();
      return delegate.getArguments();
   }

   @Override
   public Editor getEditor() {
	  resolveDelegate();
	  Editor editor = null;
      editor = delegate.getEditor();
      return editor;
   }

   @Override
   public boolean isRequired() {
	  resolveDelegate();
      return delegate.isRequired();
   }
   
   /**
    * The parent's questionId is the one that jiResponseConstraintsNode also copies onto each
    * constraint; the delegate is built once and kept.
    */
   private void resolveDelegate() {
      if (delegate == null) {
         delegate = factory.createResponseConstraint(this, getParent().getAttribute("questionId"));
      }
   }
}
