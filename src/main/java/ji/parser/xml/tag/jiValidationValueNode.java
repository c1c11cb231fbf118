package ji.parser.xml.tag;

import ji.parser.xml.type.jiTranslatableNode;

/**
 * One allowed value of a validation: the value is the text inside the node; it is shown through
 * its "i18n" message number, its "label", or else the value itself.
 */
public class jiValidationValueNode extends jiTranslatableNode
{
  public jiValidationValueNode()
  {
    super("value");
  }

  public String getValue()
  {
    return nodeText();
  }

  public void setValue(String value)
  {
    setNodeText(value);
  }

  /**
   * The text to show for the value in the given language.
   */
  public String getLocalizedValue(String language)
  {
    return resolveText(language);
  }

  /**
   * Sets the "label" attribute, the text shown when there is no message number.
   */
  public void setLabel(String label)
  {
    setAttribute("label", label);
  }

  /**
   * Sets the "translationKey" attribute. No catalogue of such keys exists here, so a value with
   * only a key is shown as the value itself.
   */
  public void setTranslationKey(String key)
  {
    setAttribute("translationKey", key);
  }
}
