package ji.parser.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of an XML document held in memory: a tag name, attributes kept in the order they
 * were set, text, a parent and child nodes kept in the order they were added. Subclasses map child
 * tag names to node classes (setChildTypes, registerChildTypes); XmlParser.parse(XmlNode, Reader)
 * and findOrCreateChild create children of those classes. Several members are the same operation
 * under the different names the callers use; each says which one it is.
 */
public class XmlNode
{
  private String tagName;
  private XmlNode parent;
  private final Map<String, String> attributes = new LinkedHashMap<String, String>();
  private final List<XmlNode> children = new ArrayList<XmlNode>();
  private String text;
  private Map<String, Class<?>> childTypes = new HashMap<String, Class<?>>();
  private boolean ordered;
  private boolean repeatable;
  private boolean virtual;

  /**
   * A node without a tag name.
   */
  public XmlNode()
  {
    this(null, null);
  }

  public XmlNode(String tagName)
  {
    this(null, tagName);
  }

  /**
   * A node that names parent as its parent; it is not added to the parent's children.
   */
  public XmlNode(XmlNode parent, String tagName)
  {
    this.parent = parent;
    this.tagName = tagName;
  }

  // ---------------------------------------------------------------- structure

  public String getTagName()
  {
    return tagName;
  }

  public XmlNode getParent()
  {
    return parent;
  }

  public boolean hasChildren()
  {
    return !children.isEmpty();
  }

  /**
   * Iterates over a snapshot of all children in order.
   */
  public Iterator childIterator()
  {
    return new ArrayList<XmlNode>(children).iterator();
  }

  /**
   * The live child list, for this package's readers; callers must not change it.
   */
  List<XmlNode> childList()
  {
    return children;
  }

  /**
   * Gets a new list of the children with the given tag, in order; changing the list does not
   * change this node.
   */
  public List getChildren(String tag)
  {
    List<XmlNode> result = new ArrayList<XmlNode>();
    for (XmlNode child : children)
    {
      if (tag.equals(child.tagName))
      {
        result.add(child);
      }
    }
    return result;
  }

  public int getChildCount(String tag)
  {
    int count = 0;
    for (XmlNode child : children)
    {
      if (tag.equals(child.tagName))
      {
        count++;
      }
    }
    return count;
  }

  /**
   * Same as getChildCount.
   */
  public int countChildren(String tag)
  {
    return getChildCount(tag);
  }

  /**
   * Gets the child at the zero-based position among the children with the given tag, or null.
   */
  public XmlNode getChildAt(String tag, int index)
  {
    int count = 0;
    for (XmlNode child : children)
    {
      if (tag.equals(child.tagName))
      {
        if (count == index)
        {
          return child;
        }
        count++;
      }
    }
    return null;
  }

  /**
   * Gets the first child with the given tag, or null.
   */
  public XmlNode getFirstChild(String tag)
  {
    return getChildAt(tag, 0);
  }

  /**
   * Same as getFirstChild.
   */
  public XmlNode getChild(String tag)
  {
    return getFirstChild(tag);
  }

  /**
   * Same as getFirstChild.
   */
  public XmlNode findChild(String tag)
  {
    return getFirstChild(tag);
  }

  public boolean hasChild(String tag)
  {
    return getFirstChild(tag) != null;
  }

  /**
   * Appends node to the children and makes this its parent. A node that is already a child stays
   * where it is. The node is not removed from another parent's children, so one node may be shared
   * by several parents; its parent is the last one it was added to.
   */
  public void addChild(XmlNode node)
  {
    if (indexOf(node) < 0)
    {
      children.add(node);
    }
    node.parent = this;
  }

  private int indexOf(XmlNode node)
  {
    for (int i = 0; i < children.size(); i++)
    {
      if (children.get(i) == node)
      {
        return i;
      }
    }
    return -1;
  }

  private void removeChild(XmlNode node)
  {
    int index = indexOf(node);
    if (index >= 0)
    {
      children.remove(index);
      if (node.parent == this)
      {
        node.parent = null;
      }
    }
  }

  /**
   * Removes every child with the given tag.
   */
  public void removeChildren(String tag)
  {
    for (XmlNode child : new ArrayList<XmlNode>(children))
    {
      if (tag.equals(child.tagName))
      {
        removeChild(child);
      }
    }
  }

  /**
   * Removes this node from its parent's children.
   */
  public void detach()
  {
    if (parent != null)
    {
      parent.removeChild(this);
      parent = null;
    }
  }

  /**
   * Removes all children.
   */
  public void reset()
  {
    for (XmlNode child : new ArrayList<XmlNode>(children))
    {
      removeChild(child);
    }
  }

  /**
   * Detaches this node and empties it and its children.
   */
  public void dispose()
  {
    detach();
    for (XmlNode child : new ArrayList<XmlNode>(children))
    {
      child.dispose();
    }
    children.clear();
    attributes.clear();
    text = null;
  }

  /**
   * Marks a node made from the layout at run time rather than read from a document.
   */
  public void setVirtual(boolean virtual)
  {
    this.virtual = virtual;
  }

  /**
   * Gets a copy of this node's own attributes, without children or parent: of the same class when
   * the class has one of the constructors createChild uses, else a plain XmlNode.
   */
  public XmlNode copy()
  {
    XmlNode result = newInstance(getClass(), null);
    if (result == null)
    {
      result = new XmlNode(tagName);
    }
    result.tagName = tagName;
    result.attributes.putAll(attributes);
    return result;
  }

  /**
   * Copies the attributes, the text and deep copies of the children of this node into target;
   * the children are appended after target's own through target.addChild.
   */
  public void copyInto(XmlNode target)
  {
    target.attributes.putAll(attributes);
    if (text != null)
    {
      target.text = text;
    }
    for (XmlNode child : new ArrayList<XmlNode>(children))
    {
      XmlNode copy = child.copy();
      child.copyInto(copy);
      target.addChild(copy);
    }
  }

  // ---------------------------------------------------------------- child types

  /**
   * Replaces the child type table with the given rows of { tag name, node class }.
   */
  public void setChildTypes(Object[][] types)
  {
    childTypes = new HashMap<String, Class<?>>();
    registerChildTypes(types);
  }

  /**
   * Adds rows of { tag name, node class } to the child type table; a tag already there gets the
   * new class. A null table (one whose class is still making it, as jiBlockNode's) adds none.
   */
  public void registerChildTypes(Object[][] types)
  {
    for (int i = 0; (types != null) && (i < types.length); i++)
    {
      childTypes.put((String) types[i][0], (Class<?>) types[i][1]);
    }
  }

  /**
   * Creates an unattached child for tag: an instance of the class registered for the tag, made
   * with its public no-argument constructor or its public (XmlNode parent) constructor, or else a
   * plain XmlNode.
   */
  protected XmlNode createChild(String tag)
  {
    Class<?> type = childTypes.get(tag);
    XmlNode child = (type == null) ? null : newInstance(type, this);
    if (child == null)
    {
      child = new XmlNode(tag);
    }
    return child;
  }

  private static XmlNode newInstance(Class<?> type, XmlNode parent)
  {
    try
    {
      Constructor<?> constructor = type.getConstructor();
      return (XmlNode) constructor.newInstance();
    }
    catch (NoSuchMethodException e)
    {
      try
      {
        Constructor<?> constructor = type.getConstructor(XmlNode.class);
        return (XmlNode) constructor.newInstance(parent);
      }
      catch (NoSuchMethodException ex)
      {
        return null;
      }
      catch (ReflectiveOperationException ex)
      {
        throw new IllegalStateException("Cannot create node of " + type.getName(), ex);
      }
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot create node of " + type.getName(), e);
    }
  }

  /**
   * Records whether the order of the children matters. Children are always kept in the order
   * they were added.
   */
  public void setOrdered(boolean ordered)
  {
    this.ordered = ordered;
  }

  /**
   * Marks a node that may be used any number of times in a row; see getOccurs.
   */
  public void setRepeatable(boolean repeatable)
  {
    this.repeatable = repeatable;
  }

  /**
   * How often the node may be used in a row: unbounded for a repeatable node, else once.
   */
  public int getOccurs()
  {
    return repeatable ? Integer.MAX_VALUE : 1;
  }

  /**
   * Whether the node requires something of its parent. False here; subclasses say when.
   */
  public boolean isRequired()
  {
    return false;
  }

  // ---------------------------------------------------------------- paths

  /**
   * Gets the first node reached by path from the children of this node, or null.
   */
  public XmlNode selectNode(NodePath path)
  {
    List<XmlNode> found = path.select(this, true);
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * Same as selectNode.
   */
  public XmlNode findNode(NodePath path)
  {
    return selectNode(path);
  }

  /**
   * Same as selectNode.
   */
  public XmlNode findChild(NodePath path)
  {
    return selectNode(path);
  }

  /**
   * Same as selectNode.
   */
  public XmlNode selectChild(NodePath path)
  {
    return selectNode(path);
  }

  /**
   * Gets a new list of all nodes reached by path from the children of this node, in document
   * order.
   */
  public List selectNodes(NodePath path)
  {
    return path.select(this, false);
  }

  /**
   * Same as selectNodes.
   */
  public List selectAll(NodePath path)
  {
    return selectNodes(path);
  }

  /**
   * Gets the attribute of the first node reached by path, or null when there is no such node.
   */
  public String getAttributeAt(NodePath path, String name)
  {
    XmlNode node = selectNode(path);
    return (node == null) ? null : node.getAttribute(name);
  }

  /**
   * Follows path from this node and creates each missing step: a child of the step's tag,
   * made by createChild, with the step's attribute set before it is added.
   */
  public XmlNode findOrCreateChild(NodePath path)
  {
    XmlNode node = this;
    for (int i = 0; i < path.size(); i++)
    {
      NodePath.Step step = path.step(i);
      XmlNode next = null;
      for (XmlNode child : node.children)
      {
        if (step.matches(child))
        {
          next = child;
          break;
        }
      }
      if (next == null)
      {
        next = node.createChild(step.tag);
        if (step.attribute != null)
        {
          next.setAttribute(step.attribute, step.value);
        }
        node.addChild(next);
      }
      node = next;
    }
    return node;
  }

  /**
   * Puts replacement in place of the first node reached by path: that node is detached and
   * replacement is added to its parent. When there is none, replacement is added under the
   * path's parent steps, which are created when missing.
   */
  public void replaceChild(NodePath path, XmlNode replacement)
  {
    XmlNode existing = selectNode(path);
    XmlNode target;
    if (existing != null)
    {
      target = existing.parent;
      existing.detach();
    }
    else if (path.size() == 1)
    {
      target = this;
    }
    else
    {
      target = findOrCreateChild(path.parentPath());
    }
    target.addChild(replacement);
  }

  // ---------------------------------------------------------------- attributes

  public String getAttribute(String name)
  {
    return attributes.get(name);
  }

  /**
   * Sets an attribute; a null value removes it.
   */
  public void setAttribute(String name, String value)
  {
    if (value == null)
    {
      attributes.remove(name);
    }
    else
    {
      attributes.put(name, value);
    }
  }

  /**
   * Same as setAttribute.
   */
  public void putAttribute(String name, String value)
  {
    setAttribute(name, value);
  }

  public boolean hasAttribute(String name)
  {
    return attributes.containsKey(name);
  }

  /**
   * True when the attribute is present and equal to value.
   */
  public boolean attributeEquals(String name, String value)
  {
    String actual = attributes.get(name);
    return (actual != null) && actual.equals(value);
  }

  /**
   * Same as attributeEquals.
   */
  public boolean hasAttributeValue(String name, String value)
  {
    return attributeEquals(name, value);
  }

  /**
   * True when the attribute is "true", ignoring case.
   */
  public boolean getBoolean(String name)
  {
    return Boolean.parseBoolean(attributes.get(name));
  }

  /**
   * Same as getBoolean.
   */
  public boolean getBooleanAttribute(String name)
  {
    return getBoolean(name);
  }

  /**
   * Like getBoolean, but gives defaultValue when the attribute is absent.
   */
  public boolean getBooleanOrDefault(String name, boolean defaultValue)
  {
    return hasAttribute(name) ? getBoolean(name) : defaultValue;
  }

  public void setBoolean(String name, boolean value)
  {
    setAttribute(name, String.valueOf(value));
  }

  /**
   * Same as setBoolean.
   */
  public void setBooleanAttribute(String name, boolean value)
  {
    setBoolean(name, value);
  }

  /**
   * Gets the attribute as a decimal int; 0 when it is absent or not a number.
   */
  public int getInt(String name)
  {
    String value = attributes.get(name);
    if (value != null)
    {
      try
      {
        return Integer.parseInt(value.trim());
      }
      catch (NumberFormatException e)
      {
        // not a number: 0
      }
    }
    return 0;
  }

  public void setInt(String name, int value)
  {
    setAttribute(name, String.valueOf(value));
  }

  /**
   * Same as setInt.
   */
  public void setIntAttribute(String name, int value)
  {
    setInt(name, value);
  }

  /**
   * Sets the attribute on the ancestor the given number of levels up (0 is this node). Nothing is
   * set when the chain of parents is shorter.
   */
  public void setScopedAttribute(int levels, String name, String value)
  {
    XmlNode node = this;
    for (int i = 0; (i < levels) && (node != null); i++)
    {
      node = node.parent;
    }
    if (node != null)
    {
      node.setAttribute(name, value);
    }
  }

  /**
   * Sets the "index" attribute.
   */
  public void setIndex(int index)
  {
    setInt("index", index);
  }

  /**
   * Gets a new map of the attributes of the first child with the given tag; empty when there is
   * no such child.
   */
  public Map getChildAttributes(String tag)
  {
    XmlNode child = getFirstChild(tag);
    return (child == null) ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(child.attributes);
  }

  /**
   * Same as getAttribute.
   */
  public String lookup(String name)
  {
    return getAttribute(name);
  }

  /**
   * Iterates over a snapshot of the attribute names, in the order they were set.
   */
  public Iterator entries()
  {
    return new ArrayList<String>(attributes.keySet()).iterator();
  }

  /**
   * Gets the value of an attribute that must be present.
   *
   * @throws IllegalArgumentException when the attribute is absent
   */
  public String evaluateAttribute(String name)
  {
    String value = attributes.get(name);
    if (value == null)
    {
      throw new IllegalArgumentException("No attribute " + name + " on " + tagName);
    }
    return value;
  }

  /**
   * The attributes as name="value" pairs separated by spaces.
   */
  public String attributesToString()
  {
    StringBuilder result = new StringBuilder();
    for (Map.Entry<String, String> entry : attributes.entrySet())
    {
      if (result.length() > 0)
      {
        result.append(' ');
      }
      result.append(entry.getKey()).append("=\"").append(entry.getValue()).append('"');
    }
    return result.toString();
  }

  // ---------------------------------------------------------------- text

  /**
   * The text directly inside this node, or null.
   */
  protected String nodeText()
  {
    return text;
  }

  protected void setNodeText(String text)
  {
    this.text = text;
  }

  void appendText(String more)
  {
    text = (text == null) ? more : text + more;
  }

  /**
   * The text of this node for a language. Here the text inside the node; translatable subclasses
   * give a translated text.
   */
  public String resolveText(String language)
  {
    return text;
  }

  /**
   * Gets the text of the first child with the given tag, or null.
   */
  public String getChildText(String tag)
  {
    XmlNode child = getFirstChild(tag);
    return (child == null) ? null : child.text;
  }

  /**
   * Sets the text of the first child with the given tag, creating the child when missing.
   *
   * @param enciphered whether the text must be stored enciphered. No cipher for stored answers is
   *          known here, so an enciphered text is refused rather than stored in plain.
   * @throws UnsupportedOperationException when enciphered is true
   */
  public void setChildText(String tag, String value, boolean enciphered)
  {
    if (enciphered)
    {
      throw new UnsupportedOperationException("Enciphered node text is not supported: " + tag);
    }
    XmlNode child = getFirstChild(tag);
    if (child == null)
    {
      child = createChild(tag);
      addChild(child);
    }
    child.text = value;
  }

  /**
   * Adds the given nodes as children.
   */
  public void addValues(List values)
  {
    for (Object value : values)
    {
      addChild((XmlNode) value);
    }
  }

  // ---------------------------------------------------------------- writing

  /**
   * Writes this node and its children as an XML document in the given charset (UTF-8 when null).
   * The stream is flushed, not closed.
   *
   * @throws IllegalArgumentException when the charset is not known
   * @throws UncheckedIOException when writing fails
   */
  public void writeTo(OutputStream out, String charsetName) throws IllegalArgumentException
  {
    Charset charset = (charsetName == null) ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, charset));
    writer.print("<?xml version=\"1.0\" encoding=\"" + charset.name() + "\"?>\n");
    writeElement(writer, 0);
    writer.flush();
    if (writer.checkError())
    {
      throw new UncheckedIOException(new IOException("Writing " + tagName + " failed"));
    }
  }

  /**
   * Writes this node and its children in UTF-8 without an XML declaration, as writeNode does, so
   * that it can stand inside the document being written. The style is the output style ("XML").
   */
  public void write(OutputStream out, String style) throws IllegalArgumentException
  {
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    writeNode(this, writer, style);
    writer.flush();
  }

  /**
   * Same as writeTo(out, null): UTF-8.
   */
  public void writeTo(OutputStream out)
  {
    writeTo(out, null);
  }

  /**
   * Writes the start tag with the attributes at the given indent level, closed as an empty
   * element when empty is true, then a line break.
   */
  public void writeStart(PrintWriter out, int indent, boolean empty)
  {
    indent(out, indent);
    startTag(out);
    out.print(empty ? "/>\n" : ">\n");
  }

  /**
   * Writes the end tag at the given indent level, then a line break.
   */
  public void writeEnd(PrintWriter out, int indent)
  {
    indent(out, indent);
    out.print("</" + tagName + ">\n");
  }

  /**
   * Writes node and its children as XML, one level in; nothing when node is null. XML is the only
   * style there is, so the style does not change the output.
   */
  public void writeNode(XmlNode node, PrintWriter out, String style)
  {
    if (node != null)
    {
      node.writeElement(out, 1);
    }
  }

  private void writeElement(PrintWriter out, int indent)
  {
    boolean hasText = (text != null) && (text.length() > 0);
    if (!hasText && children.isEmpty())
    {
      writeStart(out, indent, true);
      return;
    }
    indent(out, indent);
    startTag(out);
    out.print('>');
    if (hasText)
    {
      out.print(escape(text, false));
    }
    if (!children.isEmpty())
    {
      out.print('\n');
      for (XmlNode child : children)
      {
        child.writeElement(out, indent + 1);
      }
      indent(out, indent);
    }
    out.print("</" + tagName + ">\n");
  }

  private void startTag(PrintWriter out)
  {
    out.print('<');
    out.print(tagName);
    for (Map.Entry<String, String> entry : attributes.entrySet())
    {
      out.print(' ');
      out.print(entry.getKey());
      out.print("=\"");
      out.print(escape(entry.getValue(), true));
      out.print('"');
    }
  }

  private static void indent(PrintWriter out, int indent)
  {
    for (int i = 0; i < indent; i++)
    {
      out.print("  ");
    }
  }

  private static String escape(String value, boolean attribute)
  {
    StringBuilder result = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '&':
          result.append("&amp;");
          break;
        case '<':
          result.append("&lt;");
          break;
        case '>':
          result.append("&gt;");
          break;
        case '"':
          result.append(attribute ? "&quot;" : "\"");
          break;
        default:
          result.append(c);
      }
    }
    return result.toString();
  }

  /**
   * The tag and attributes, for logs.
   */
  @Override
  public String toString()
  {
    String attrs = attributesToString();
    return "<" + tagName + (attrs.length() > 0 ? " " + attrs : "") + ">" + ((text != null) ? text : "");
  }
}
