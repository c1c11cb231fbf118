package ji.parser.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of child steps below an XmlNode, such as
 * <code>responseConstraints[@questionId=q1]/constraint[@type=fixed]/validation</code>. Each step
 * names a child tag and may require one attribute to have a given value. Values are compared as
 * written, so <code>[@pageNumber=*]</code> matches the attribute value "*".
 */
public class NodePath
{
  private final List<Step> steps = new ArrayList<Step>();

  /**
   * One step: a child tag and an optional attribute test.
   */
  static final class Step
  {
    final String tag;
    final String attribute;
    final String value;

    Step(String tag, String attribute, String value)
    {
      this.tag = tag;
      this.attribute = attribute;
      this.value = value;
    }

    boolean matches(XmlNode node)
    {
      if (!tag.equals(node.getTagName()))
      {
        return false;
      }
      if (attribute == null)
      {
        return true;
      }
      String actual = node.getAttribute(attribute);
      return (value == null) ? (actual == null) : value.equals(actual);
    }

    @Override
    public String toString()
    {
      if (attribute == null)
      {
        return tag;
      }
      return tag + "[@" + attribute + "=" + value + "]";
    }
  }

  private NodePath()
  {
  }

  /**
   * A path of one step matching children with the given tag.
   */
  public NodePath(String tag)
  {
    this(tag, null, null);
  }

  /**
   * A path of one step matching children with the given tag whose attribute has the given value.
   */
  public NodePath(String tag, String attribute, String value)
  {
    steps.add(new Step(tag, attribute, value));
  }

  /**
   * Parses a path of steps separated by '/', each written as <code>tag</code> or
   * <code>tag[@name=value]</code>. A '/' inside brackets belongs to the value.
   *
   * @throws IllegalArgumentException if a step is empty or its bracket is malformed
   */
  public static NodePath parse(String path)
  {
    NodePath result = new NodePath();
    int depth = 0;
    int start = 0;
    for (int i = 0; i <= path.length(); i++)
    {
      char c = (i < path.length()) ? path.charAt(i) : '/';
      if (c == '[')
      {
        depth++;
      }
      else if (c == ']')
      {
        depth--;
      }
      else if ((c == '/') && (depth == 0))
      {
        result.steps.add(parseStep(path.substring(start, i), path));
        start = i + 1;
      }
    }
    return result;
  }

  private static Step parseStep(String text, String path)
  {
    int bracket = text.indexOf('[');
    if (bracket < 0)
    {
      if (text.length() == 0)
      {
        throw new IllegalArgumentException("Empty step in node path: " + path);
      }
      return new Step(text, null, null);
    }
    int equals = text.indexOf('=', bracket);
    if ((bracket == 0) || !text.startsWith("[@", bracket) || (equals < 0) || !text.endsWith("]"))
    {
      throw new IllegalArgumentException("Invalid step '" + text + "' in node path: " + path);
    }
    return new Step(text.substring(0, bracket), text.substring(bracket + 2, equals), text.substring(equals + 1, text.length() - 1));
  }

  /**
   * The path without its last step.
   */
  NodePath parentPath()
  {
    NodePath result = new NodePath();
    result.steps.addAll(steps.subList(0, steps.size() - 1));
    return result;
  }

  int size()
  {
    return steps.size();
  }

  Step step(int index)
  {
    return steps.get(index);
  }

  /**
   * Collects the nodes reached by following the steps from the children of context.
   *
   * @param firstOnly stop at the first node found
   */
  List<XmlNode> select(XmlNode context, boolean firstOnly)
  {
    List<XmlNode> result = new ArrayList<XmlNode>();
    collect(context, 0, firstOnly, result);
    return result;
  }

  private void collect(XmlNode node, int index, boolean firstOnly, List<XmlNode> result)
  {
    Step step = steps.get(index);
    for (XmlNode child : node.childList())
    {
      if (step.matches(child))
      {
        if (index == steps.size() - 1)
        {
          result.add(child);
        }
        else
        {
          collect(child, index + 1, firstOnly, result);
        }
        if (firstOnly && !result.isEmpty())
        {
          return;
        }
      }
    }
  }

  @Override
  public String toString()
  {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < steps.size(); i++)
    {
      if (i > 0)
      {
        text.append('/');
      }
      text.append(steps.get(i));
    }
    return text.toString();
  }
}
