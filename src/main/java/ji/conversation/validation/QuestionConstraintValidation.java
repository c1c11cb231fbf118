/*
 * Decides whether a participant's answers pass a question constraint: validate gathers the
 * non-empty answer texts and the validation's operand values, then the static check compares every
 * answer with every operand under the named operator and counts the matching pairs. The count
 * decides the result: at least one match for most operators, none for notequal and notcontains,
 * exactly one for xor.
 */
package ji.conversation.validation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.conversation.Conversation;
import app.conversation.Editor;
import app.conversation.Profile;
import ji.conversation.model.jiQuestionConstraintNode;
import ji.parser.xml.tag.jiValidationNode;
import ji.parser.xml.tag.jiValidationValueNode;

/**
 * The check behind a question constraint: whether the responses a participant gave pass a
 * validation node. The node's "operator" attribute names one of Condition.OPERATORS ("equal" when
 * absent) and its value children are the operands.
 */
public class QuestionConstraintValidation
  { protected final jiQuestionConstraintNode constraintNode;
    /**
     * Stands in as the name when there is no constraint node.
     */
    protected final String subtype;

    public QuestionConstraintValidation(jiQuestionConstraintNode constraintNode, String subtype)
      { this.constraintNode = constraintNode;
        this.subtype = subtype;
      }

    /**
     * The id of the constrained question.
     */
    public String getName()
      { return constraintNode == null ? subtype : constraintNode.getQuestionId();
      }

    /**
     * Checks the participant's responses against the validation; negate inverts the result.
     */
    protected boolean validate(Object context, jiValidationNode validation, Profile participant,
                               Conversation conversation, Object language, Object options, boolean negate)
      { List responses = new ArrayList();
        // Each item becomes a response: an Editor gives its text, anything else its string form;
        // empty texts are dropped, so every response checked has at least one character.
        for (Iterator i = participant.getItemList().iterator(); i.hasNext();)
         { Object item = i.next();
           String text = (item instanceof Editor) ? ((Editor)item).getText() : String.valueOf(item);
           if (text != null && text.length() > 0)
            { responses.add(text);
            }
         }
        // Only value children of the jiValidationValueNode type give operands; other children
        // under that name are skipped.
        List operands = new ArrayList();
        for (Iterator i = validation.getChildren("value").iterator(); i.hasNext();)
         { Object value = i.next();
           if (value instanceof jiValidationValueNode)
            { operands.add(((jiValidationValueNode)value).getValue());
            }
         }
        String operator = validation.getAttribute("operator");
        // A missing operator means equal; negate is applied after the check, so a negated required
        // passes when no response was given.
        boolean result = check(operator == null ? "equal" : operator, responses, operands);
        return negate ? !result : result;
      }

    private static boolean check(String operator, List responses, List operands)
      { if ("required".equals(operator))
         { return !responses.isEmpty();
         }
        // Every response meets every operand, and each matching pair counts once: responses a and
        // b against operands a and c give one match under equal.
        int matches = 0;
        for (Iterator i = responses.iterator(); i.hasNext();)
         { String response = (String)i.next();
           for (Iterator j = operands.iterator(); j.hasNext();)
            { String operand = (String)j.next();
              if (operand == null)
               { continue;
               }
              // equal, or, xor and notequal all compare whole texts here; only the test on the
              // count below tells them apart.
              if (("equal".equals(operator) || "or".equals(operator) || "xor".equals(operator) || "notequal".equals(operator))
                   && response.equals(operand))
               { matches++;
               }
              else if (("contains".equals(operator) || "notcontains".equals(operator)) && response.indexOf(operand) >= 0)
               { matches++;
               }
              else if ("minLength".equals(operator) && response.length() >= lengthOf(operand))
               { matches++;
               }
              else if ("maxLength".equals(operator) && response.length() <= lengthOf(operand))
               { matches++;
               }
            }
         }
        // With responses a and b against operands a and c, the single match makes notequal false
        // while equal and xor are true.
        if ("notequal".equals(operator) || "notcontains".equals(operator))
         { return matches == 0;
         }
        // A duplicate operand lets one response match twice, and xor then fails.
        if ("xor".equals(operator))
         { return matches == 1;
         }
        // Any other operator passes with at least one match; an operator no branch above knows
        // never counts a match, so it fails.
        return matches > 0;
      }

    /**
     * An operand that is not a number counts as length 0, so minLength then matches every response
     * and maxLength none, since responses are never empty.
     */
    private static int lengthOf(String operand)
      { try
         { return Integer.parseInt(operand.trim());
         }
        catch (NumberFormatException e)
         { return 0;
         }
      }
  }
