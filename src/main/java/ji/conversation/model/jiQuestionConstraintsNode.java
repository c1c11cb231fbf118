/*
 * A "questionConstraints" element holding constraint children; each one is parsed as a
 * jiQuestionConstraintNode, which reads this node's questionId when it builds its matcher.
 */
package ji.conversation.model;

import app.conversation.QuestionConstraints;
import ji.parser.xml.type.jiMultiChildNode;

public class jiQuestionConstraintsNode extends jiMultiChildNode implements QuestionConstraints {
   private static final Object[][] childTypes = { { "constraint", new jiQuestionConstraintNode().getClass() } };

   public jiQuestionConstraintsNode() {
      super("questionConstraints");
      setChildTypes(childTypes);
   }
}
