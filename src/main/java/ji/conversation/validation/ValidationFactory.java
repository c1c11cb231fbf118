package ji.conversation.validation;

import app.conversation.Condition;
import app.conversation.Matcher2;
import ji.conversation.model.jiQuestionConstraintNode;
import ji.conversation.model.jiResponseConstraintNode;

/**
 * Makes the checks of conversation constraints: a question constraint is checked by a
 * QuestionValidation; a response constraint with a validation node offers its values
 * (DynamicValidation), one without takes the response given (ResponseValidation).
 */
public class ValidationFactory
  { public Matcher2 createQuestionConstraint(jiQuestionConstraintNode node, String questionId)
      { return new QuestionValidation(node, questionId);
      }

    public Condition createResponseConstraint(jiResponseConstraintNode node, String questionId)
      { if (node.getFirstChild("validation") != null)
         { return new DynamicValidation(node, questionId);
         }
        return new ResponseValidation(questionId);
      }
  }
