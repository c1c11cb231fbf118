package ji.parser.xml.tag;

import java.util.List;

import app.util.ResourceMessage;
import app.util.ViewoneMessage;
import ji.parser.xml.XmlNode;

/**
 * A "message" element: a message catalogue number in the "code" attribute and its arguments as
 * "arg" children, shown through the message catalogue like ResourceMessage.
 */
public class jiMessageNode extends XmlNode implements ViewoneMessage
{
  /**
   * A message without a number (0) and without arguments.
   */
  public jiMessageNode()
  {
    super("message");
  }

  public jiMessageNode(int code, String[] args)
  {
    this();
    setInt("code", code);
    setMessageArgs(args);
  }

  /**
   * Replaces the arguments; null removes them.
   */
  public void setMessageArgs(String[] args)
  {
    removeChildren("arg");
    if (args != null)
    {
      for (int i = 0; i < args.length; i++)
      {
        addChild(new Argument(args[i]));
      }
    }
  }

  /**
   * An "arg" element holding one argument as its text.
   */
  private static final class Argument extends XmlNode
  {
    Argument(String text)
    {
      super("arg");
      setNodeText(text);
    }
  }

  @Override
  public int getMessageConstant()
  {
    return getInt("code");
  }

  /**
   * The arguments, or null when there are none.
   */
  @Override
  public String[] getMessageArgs()
  {
    List args = getChildren("arg");
    if (args.isEmpty())
    {
      return null;
    }
    String[] result = new String[args.size()];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = ((XmlNode) args.get(i)).resolveText(null);
    }
    return result;
  }

  private ResourceMessage toMessage()
  {
    return new ResourceMessage(getMessageConstant(), getMessageArgs());
  }

  @Override
  public String getMessageWithParentId(String parentId)
  {
    return toMessage().getMessageWithParentId(parentId);
  }

  @Override
  public String getMessageWithLanguage(String language)
  {
    return toMessage().getMessageWithLanguage(language);
  }

  @Override
  public String getLogMessage()
  {
    return toMessage().getLogMessage();
  }
}
