package ji.parser.xml.tag;

import ji.parser.xml.XmlNode;

/**
 * A "messageData" element of a conversation response, found by its "index" attribute.
 */
public class jiMessageData extends XmlNode
{
  public jiMessageData()
  {
    super("messageData");
  }
}
