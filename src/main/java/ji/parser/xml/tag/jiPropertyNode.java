package ji.parser.xml.tag;

import ji.parser.xml.type.jiTranslatableNode;

/**
 * The translatable "property" element of a question.
 */
public class jiPropertyNode extends jiTranslatableNode
{
  public jiPropertyNode()
  {
    super("property");
  }
}
