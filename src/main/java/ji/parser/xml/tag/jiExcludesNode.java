package ji.parser.xml.tag;

import ji.parser.xml.XmlNode;

/**
 * The "excludes" element of a constraint.
 */
public class jiExcludesNode extends XmlNode
{
  public jiExcludesNode()
  {
    super("excludes");
  }
}
