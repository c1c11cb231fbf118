package ji.parser.xml;

/**
 * Gives the text of a node in a language.
 */
public final class XmlText
{
  private XmlText()
  {
  }

  /**
   * Gets node's text for the language (see XmlNode.resolveText), or null when node is null.
   */
  public static String translate(XmlNode node, String language)
  {
    return (node == null) ? null : node.resolveText(language);
  }
}
