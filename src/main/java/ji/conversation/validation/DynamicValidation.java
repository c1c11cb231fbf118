/*
 * Response-constraint validation driven by its validation node. It always reports itself negated,
 * counts as required only when the node marks it dynamic, and offers the node's value children as
 * arguments.
 */
package ji.conversation.validation;

import java.util.List;

import ji.conversation.model.ValidationValueWrapper;
import ji.conversation.model.jiResponseConstraintNode;
import ji.parser.xml.tag.jiValidationNode;
import ji.parser.xml.tag.jiValidationValueNode;

public class DynamicValidation extends ResponseConstraintValidation
  { public static ResponseConstraintValidation createDefault()
      { return new DynamicValidation(null, null); }

    public DynamicValidation(jiResponseConstraintNode parent, String subtype)
      { super(parent, subtype); }

    @Override
    public boolean isNegated() { return true; }

    /**
     * False when there is no validation node; otherwise true only when the attribute dynamic has
     * the value "true".
     */
    @Override
    public boolean isRequired()
      { jiValidationNode validation = getValidationNode();
        if (validation != null)
        { return validation.hasAttributeValue("dynamic", "true");
        }
        return false;
      }

    /**
     * Returns null without a validation node. Otherwise each value node in the list from
     * getChildren is replaced in place by a ValidationValueWrapper, so the returned list holds
     * wrappers, not raw nodes.
     */
    @Override
    public List getArguments()
      { List processedValueNodes = null;
        jiValidationNode validation = getValidationNode();
        if (validation != null)
         { processedValueNodes = validation.getChildren("value");
           for (int i = 0, len = processedValueNodes.size(); i < len; i++)
            { // each value node is replaced by its wrapper
              jiValidationValueNode responseValueNode = (jiValidationValueNode)processedValueNodes.get(i);
              processedValueNodes.set(i, new ValidationValueWrapper(responseValueNode));
            }
         }
        return processedValueNodes;
      }
  }
