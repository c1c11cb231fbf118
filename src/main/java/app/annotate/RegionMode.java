/*
 * Writes annotations as one XML document. render walks the list's keys and skips missing, template
 * and filtered-out annotations. For each remaining annotation it takes the property list from
 * PointMode.properties, the same list the ini format writes. It then emits an annotation element
 * with one property element per key, passing every name and value through xml. The result is
 * encoded in the charset named in the declaration.
 */
package app.annotate;

import java.util.List;

import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFilter;
import ji.annotate.api.AnnotationList;
import ui.awt.Described;
import valritor.logging.jiLogManager;

/**
 * Save format 1, "fnxml": the annotations as XML for XML-enabled (FileNet) servers, one
 * annotation element per annotation carrying the same properties the ini format writes.
 */
public class RegionMode extends AnnotationPostProcessor
{
  private final String logName;
  private final AnnotationContext context;
  /** The index of the region (annotation mode) the writer was chosen for. */
  private final int index;

  public RegionMode(String logName, AnnotationContext context, int index)
  {
    this.logName = logName;
    this.context = context;
    this.index = index;
  }

  @Override
  public void prepare()
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
    {
      // The region index is used only in this trace line.
      jiLogManager.logText(logName, "Annotation format fnxml released (" + index + ")");
    }
  }

  @Override
  public int getFormatId()
  {
    return 1;
  }

  /**
   * Replaces the four markup characters with entities and other characters below 0x20 with numeric
   * references, so "a<b" becomes "a&lt;b" and char 1 becomes "&#1;". A null value would throw
   * here; PointMode.add never stores one.
   */
  private static String xml(String value)
  {
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '<':
          out.append("&lt;");
          break;
        case '>':
          out.append("&gt;");
          break;
        case '&':
          out.append("&amp;");
          break;
        case '"':
          out.append("&quot;");
          break;
        default:
          // Tab, newline and carriage return are legal in XML text, so they pass through
          // unchanged.
          if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
          {
            out.append("&#").append((int) c).append(';');
          }
          else
          {
            out.append(c);
          }
      }
    }
    return out.toString();
  }

  /**
   * Writes the annotations the filter keeps, but a template's, as an XML document in the given encoding. When
   * changed is given, changed[0] tells whether any written annotation was modified.
   */
  @Override
  public byte[] render(AnnotationList annotations, AnnotationContext context, boolean standardise, boolean[] changed,
      String encoding, boolean strict, boolean readOnly, boolean[] multi, boolean saveOnly, AnnotationFilter filter)
      throws Exception
  {
    // The same charset feeds both the declaration and the final getBytes, so the declared encoding
    // matches the bytes.
    String charset = encoding != null ? encoding : "UTF-8";
    StringBuilder text = new StringBuilder();
    text.append("<?xml version=\"1.0\" encoding=\"").append(xml(charset)).append("\"?>").append(PointMode.CRLF);
    text.append("<annotations>").append(PointMode.CRLF);
    boolean anyModified = false;
    Described keys = annotations.keys();
    while (keys.isActive())
    {
      Annotation annotation = annotations.getAnnotation(keys.getTitle());
      if (annotation == null || annotation.isTemplate() || (filter != null && !filter.keepAnnotation(annotation)))
      {
        continue;
      }
      // Null marks an annotation that is not saved, such as a line with fewer than two points; it
      // is left out whole.
      List<String[]> properties = PointMode.properties(annotation);
      if (properties == null)
      {
        continue;
      }
      // Entry 0 is {"TYPE", name} and becomes the type attribute, so the property loop starts at
      // 1.
      text.append("  <annotation type=\"").append(xml(properties.get(0)[1])).append("\">").append(PointMode.CRLF);
      for (int i = 1; i < properties.size(); i++)
      {
        String[] property = properties.get(i);
        text.append("    <property name=\"").append(xml(property[0])).append("\">").append(xml(property[1]))
            .append("</property>").append(PointMode.CRLF);
      }
      text.append("  </annotation>").append(PointMode.CRLF);
      anyModified |= annotation.isModified();
    }
    // With nothing written, the result is an empty annotations element, with no EMPTY marker as in
    // the ini format.
    text.append("</annotations>").append(PointMode.CRLF);
    if (changed != null && changed.length > 0)
    {
      changed[0] = anyModified;
    }
    return text.toString().getBytes(charset);
  }
}
