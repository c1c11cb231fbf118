package font;

/**
 * One entry of the font resources index: a CMap (type 1) or a font of a font pack (type 2),
 * with its lookup key, the group it belongs to and the file that holds it.
 */
public class FontResource
{
  private final int type;
  private final String key;
  private final String group;
  private final String file;

  public FontResource(int type, String key, String group, String file)
  {
    this.type = type;
    this.key = key;
    this.group = group;
    this.file = file;
  }

  public int getType()
  {
    return type;
  }

  public String getKey()
  {
    return key;
  }

  public String getGroup()
  {
    return group;
  }

  public String getFile()
  {
    return file;
  }
}
