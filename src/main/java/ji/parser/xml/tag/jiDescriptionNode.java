package ji.parser.xml.tag;

import ji.parser.xml.type.jiTranslatableNode;

/**
 * The translatable "description" element of a question.
 */
public class jiDescriptionNode extends jiTranslatableNode
{
  public jiDescriptionNode()
  {
    super("description");
  }
}
