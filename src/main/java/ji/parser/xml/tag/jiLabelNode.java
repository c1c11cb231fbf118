package ji.parser.xml.tag;

import ji.parser.xml.type.jiTranslatableNode;

/**
 * The translatable "label" element of a question.
 */
public class jiLabelNode extends jiTranslatableNode
{
  public jiLabelNode()
  {
    super("label");
  }
}
