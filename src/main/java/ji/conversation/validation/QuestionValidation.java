/*
 * Question-constraint validation that checks the validation children of its constraint node
 * against the conversation participant named by the question id. accepts and rejects both run this
 * same check and return its result.
 */
package ji.conversation.validation;

import java.util.Iterator;

import app.conversation.Conversation;
import app.conversation.Matcher2;
import app.conversation.Profile;
import ji.conversation.model.jiQuestionConstraintNode;
import ji.parser.xml.tag.jiValidationNode;

public class QuestionValidation extends QuestionConstraintValidation implements Matcher2
  { public static QuestionConstraintValidation createDefault()
      { return new QuestionValidation(null, null); }

    public QuestionValidation(jiQuestionConstraintNode parent, String subtype)
      { super(parent, subtype); }

    @Override
    public boolean accepts(Conversation conversation)
      { return validateAll(conversation, null);
      }

    @Override
    public boolean rejects(Conversation conversation)
      { return validateAll(conversation, null);
      }

    /**
     * Stops at the first failing node. With no validation children, or no participant for the
     * question id, the result stays true. Because both callers pass a null response, every
     * non-null node is checked. Reaching a check with no question id throws IllegalStateException.
     */
    private boolean validateAll(Conversation conversation, String response)
      { boolean valid = true;
        Iterator i = constraintNode.getChildren("validation").iterator();
        while (i.hasNext() && valid)
        { jiValidationNode p = (jiValidationNode)i.next();
          if (p != null && (response == null || p.matches(response)) && valid)
          { // check constraint now for response
            String sampleQuestionName = constraintNode.getQuestionId();
            if (sampleQuestionName == null)
             { throw new IllegalStateException("Invalid question constraint configuration:  "
                                                                                       + this);
             }
            Profile sampleProfile = conversation.getParticipant(sampleQuestionName);
            if (sampleProfile != null)
             { valid = validate(null, p, sampleProfile, conversation,
                                                       null, null, false);
             }
          }
        }
        return valid;
       }
  }
