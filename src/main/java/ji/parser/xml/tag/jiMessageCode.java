package ji.parser.xml.tag;

/**
 * A "message" element that carries only a message number.
 */
public class jiMessageCode extends jiMessageNode
{
  public void setCode(int code)
  {
    setInt("code", code);
  }
}
