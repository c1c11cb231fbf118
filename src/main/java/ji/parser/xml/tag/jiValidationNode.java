package ji.parser.xml.tag;

import java.util.Iterator;

import ji.parser.xml.XmlNode;

/**
 * The "validation" element of a constraint, holding the allowed "value" children. A validation
 * with dynamic="true" takes its values from the server and counts as required by its constraint.
 */
public class jiValidationNode extends XmlNode
{
  private static final Object[][] childTypes = { { "value", jiValidationValueNode.class } };

  public jiValidationNode()
  {
    super("validation");
    setChildTypes(childTypes);
  }

  /**
   * True when the dynamic attribute is "true".
   */
  @Override
  public boolean isRequired()
  {
    return attributeEquals("dynamic", "true");
  }

  /**
   * True when one of the value children has the given value.
   */
  public boolean matches(String response)
  {
    for (Iterator i = getChildren("value").iterator(); i.hasNext();)
    {
      Object value = i.next();
      if ((value instanceof jiValidationValueNode) && (response != null) && response.equals(((jiValidationValueNode) value).getValue()))
      {
        return true;
      }
    }
    return false;
  }
}
