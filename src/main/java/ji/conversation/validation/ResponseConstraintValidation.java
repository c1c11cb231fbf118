package ji.conversation.validation;

import java.util.Iterator;
import java.util.List;

import app.conversation.Condition;
import app.conversation.Conversation;
import app.conversation.Editor;
import app.conversation.Profile;
import ji.conversation.model.jiResponseConstraintNode;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiValidationNode;

/**
 * The rule behind a response constraint: the validation node of the constraint lists the answers
 * a question may take (its arguments); applying the rule marks each answer of the question's
 * participant valid when it matches one of them, and not valid otherwise.
 */
public class ResponseConstraintValidation implements Condition
  { protected final jiResponseConstraintNode constraintNode;
    protected final String subtype;

    public ResponseConstraintValidation(jiResponseConstraintNode constraintNode, String subtype)
      { this.constraintNode = constraintNode;
        this.subtype = subtype;
      }

    /**
     * The constraint's validation node, or null.
     */
    protected jiValidationNode getValidationNode()
      { if (constraintNode == null)
         { return null;
         }
        XmlNode validation = constraintNode.getFirstChild("validation");
        return (validation instanceof jiValidationNode) ? (jiValidationNode)validation : null;
      }

    @Override
    public void apply(Conversation conversation, String response)
      { Profile participant = conversation.getParticipant(constraintNode == null ? subtype : constraintNode.getQuestionId());
        jiValidationNode validation = getValidationNode();
        if (participant == null || validation == null)
         { return;
         }
        for (Iterator i = participant.getItemList().iterator(); i.hasNext();)
         { Editor answer = (Editor)i.next();
           answer.setEditable(validation.matches(answer.getText()));
         }
      }

    @Override
    public boolean isRequired()
      { jiValidationNode validation = getValidationNode();
        return validation != null && validation.isRequired();
      }

    @Override
    public boolean isNegated()
      { return false;
      }

    @Override
    public List getArguments()
      { jiValidationNode validation = getValidationNode();
        return validation == null ? null : validation.getChildren("value");
      }

    @Override
    public Editor getEditor()
      { return null;
      }
  }
