package app.document;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import app.util.CommonUtil;

/**
 * Writes a configuration's changed, visible options as the parameters of an applet element in
 * XML.
 */
public class XmlParamWriter
{
  private final Writer out;
  private final String title;

  public XmlParamWriter(ByteArrayOutputStream stream, String encoding, String title) throws Exception
  {
    this.title = title;
    this.out = new OutputStreamWriter(stream, encoding);
  }

  /**
   * Writes the applet element with one param element for each option the config has changed. It
   * has no XML declaration: a burnspec embeds it, and a caller sending it alone writes one first.
   */
  public void writeApplet(ViewerConfig config) throws Exception
  {
    out.write("<applet name=\"" + CommonUtil.escapeAttribute(title, true) + "\">\n");
    // An option registered under several names appears once per name in the table.
    Set<ViewerConfig.Option> written = new HashSet<>();
    for (ViewerConfig.Option option : ViewerConfig.options.values()) {
      if (!written.add(option) || option.isHidden() || !option.isChanged(config)) {
        continue;
      }
      Enumeration elements = option.enumerateElements(config);
      while (elements.hasMoreElements()) {
        ViewerConfig.Option element = (ViewerConfig.Option) elements.nextElement();
        Object value = element.valueOf(config);
        out.write("  <param name=\"" + CommonUtil.escapeAttribute(element.getName(), true) + "\" value=\""
            + CommonUtil.escapeAttribute(value == null ? "" : value.toString(), true) + "\"/>\n");
      }
    }
    out.write("</applet>\n");
  }

  public void flushOutput() throws Exception
  {
    out.flush();
  }
}
