package ji.parser.xml.tag;

import ji.parser.xml.XmlNode;

/**
 * The "value" element of an answer. Two value nodes are equal when their texts are equal.
 */
public class jiValueNode extends XmlNode
{
  public jiValueNode()
  {
    super("value");
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof jiValueNode))
    {
      return false;
    }
    String text = nodeText();
    String other = ((jiValueNode) obj).nodeText();
    return (text == null) ? (other == null) : text.equals(other);
  }

  @Override
  public int hashCode()
  {
    String text = nodeText();
    return (text == null) ? 0 : text.hashCode();
  }
}
