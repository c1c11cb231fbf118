package ji.parser.xml.tag;

import ji.parser.xml.type.jiTranslatableNode;

/**
 * The translatable "title" element of a conversation or question group.
 */
public class jiTitleNode extends jiTranslatableNode
{
  public jiTitleNode()
  {
    super("title");
  }
}
