package ji.parser.xml.type;

import app.util.ResourceMessage;
import ji.parser.xml.XmlNode;

/**
 * A node whose text can be shown in the user's language. The text comes from, in this order: the
 * message catalogue entry numbered by the "i18n" attribute, the "label" attribute, the text inside
 * the node.
 */
public class jiTranslatableNode extends XmlNode
{
  public jiTranslatableNode(String tagName)
  {
    super(tagName);
  }

  @Override
  public String resolveText(String language)
  {
    String i18n = getAttribute("i18n");
    if (i18n != null)
    {
      try
      {
        return new ResourceMessage(Integer.parseInt(i18n.trim())).getMessageWithLanguage(language);
      }
      catch (NumberFormatException e)
      {
        // not a message number: fall through to the label and the text
      }
    }
    String label = getAttribute("label");
    if (label != null)
    {
      return label;
    }
    return nodeText();
  }
}
