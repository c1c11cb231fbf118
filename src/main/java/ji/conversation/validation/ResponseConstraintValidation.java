package ji.conversation.validation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.conversation.Condition;
import app.conversation.Conversation;
import app.conversation.Editor;
import app.conversation.Profile;
import ji.conversation.model.jiResponseConstraintNode;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiValidationNode;
import ji.parser.xml.tag.jiValidationValueNode;

/**
 * The rule behind a response constraint: the validation node of the constraint lists the answers
 * a question may take (its arguments); applying the rule offers those answers to the question's
 * participant.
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
        List arguments = getArguments();
        if (participant == null || arguments == null)
         { return;
         }
        List names = new ArrayList();
        for (Iterator i = arguments.iterator(); i.hasNext();)
         { Object value = i.next();
           if (value instanceof jiValidationValueNode)
            { names.add(((jiValidationValueNode)value).getValue());
            }
           else if (value instanceof Editor)
            { names.add(((Editor)value).getText());
            }
         }
        participant.setNames((String[])names.toArray(new String[names.size()]));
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
