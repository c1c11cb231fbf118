package ji.parser.xml.type;

import ji.parser.xml.XmlNode;

/**
 * A container node that holds any number of children of each of its child types.
 */
public class jiMultiChildNode extends XmlNode
{
  public jiMultiChildNode(String tagName)
  {
    super(tagName);
  }

  public jiMultiChildNode(XmlNode parent, String tagName)
  {
    super(parent, tagName);
  }
}
