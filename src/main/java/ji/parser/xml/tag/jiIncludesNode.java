package ji.parser.xml.tag;

import ji.parser.xml.XmlNode;

/**
 * The "includes" element of a constraint.
 */
public class jiIncludesNode extends XmlNode
{
  public jiIncludesNode()
  {
    super("includes");
  }
}
