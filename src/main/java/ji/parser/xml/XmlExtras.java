package ji.parser.xml;

import app.util.MultiValueMap2;

/**
 * Extra settings added to an exported XML document, written as a <code>settings</code> element
 * with one <code>setting</code> child per value.
 */
public class XmlExtras
{
  private final MultiValueMap2 settings = new MultiValueMap2();

  /**
   * The settings; changes to the map are written by toXml.
   */
  public MultiValueMap2 getSettings()
  {
    return settings;
  }

  /**
   * Writes the settings as <code>&lt;settings&gt;&lt;setting name="key"&gt;value&lt;/setting&gt;...</code>,
   * one setting per value of a key; null when there are none.
   */
  public String toXml()
  {
    if (settings.isEmpty())
    {
      return null;
    }
    StringBuilder xml = new StringBuilder("<settings>\n");
    for (Object key : settings.keySet())
    {
      Object value = settings.get(key);
      Object[] values = (value instanceof Object[]) ? (Object[]) value : new Object[] { value };
      for (Object item : values)
      {
        xml.append("<setting name=\"").append(escape(String.valueOf(key))).append("\">");
        if (item != null)
        {
          xml.append(escape(item.toString()));
        }
        xml.append("</setting>\n");
      }
    }
    xml.append("</settings>\n");
    return xml.toString();
  }

  private static String escape(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
