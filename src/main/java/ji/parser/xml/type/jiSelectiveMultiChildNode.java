package ji.parser.xml.type;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ji.parser.xml.XmlNode;

/**
 * A container whose children of the selected tags form numbered sequences. A child of a selected
 * tag that is itself an indexed jiSelectiveMultiChildNode is given its zero-based position among
 * this node's children of that tag, in its indexAttribute, when it is added.
 */
public class jiSelectiveMultiChildNode extends jiMultiChildNode
{
  /**
   * The selected child tags.
   */
  protected final Set<String> selectedTags = new HashSet<String>();
  /**
   * The same set as selectedTags.
   */
  protected final Set<String> selectableTags = selectedTags;
  /**
   * Whether this node keeps its position among its parent's children in indexAttribute.
   */
  protected boolean indexed;
  /**
   * The attribute holding the position when indexed.
   */
  protected String indexAttribute;

  public jiSelectiveMultiChildNode(String tagName)
  {
    super(tagName);
  }

  public jiSelectiveMultiChildNode(XmlNode parent, String tagName)
  {
    super(parent, tagName);
  }

  @Override
  public synchronized void addChild(XmlNode node)
  {
    super.addChild(node);
    if (selectedTags.contains(node.getTagName()) && (node instanceof jiSelectiveMultiChildNode))
    {
      jiSelectiveMultiChildNode child = (jiSelectiveMultiChildNode) node;
      if (child.indexed && (child.indexAttribute != null))
      {
        child.setInt(child.indexAttribute, positionOf(child));
      }
    }
  }

  private int positionOf(XmlNode child)
  {
    List same = getChildren(child.getTagName());
    for (int i = 0; i < same.size(); i++)
    {
      if (same.get(i) == child)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Gets this node's position among its parent's children of its tag: the indexAttribute value
   * when indexed and set, else counted from the parent; -1 without a parent.
   */
  public int getSelectedIndex()
  {
    if (indexed && (indexAttribute != null) && hasAttribute(indexAttribute))
    {
      return getInt(indexAttribute);
    }
    XmlNode parent = getParent();
    if (parent == null)
    {
      return -1;
    }
    List same = parent.getChildren(getTagName());
    for (int i = 0; i < same.size(); i++)
    {
      if (same.get(i) == this)
      {
        return i;
      }
    }
    return -1;
  }
}
