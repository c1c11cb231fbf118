package app.annotate;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFilter;
import ji.annotate.api.AnnotationList;
import ji.secure.SecureSettings;
import ui.awt.AwtRectangle;
import ui.awt.Described;
import ui.awt.PolygonShape;
import valritor.logging.jiLogManager;

/**
 * Save format 0, "ini": every annotation as a [TYPE] section of KEY = VALUE lines, the text that
 * AnnotationDataParser reads back.
 */
public class PointMode extends AnnotationPostProcessor
{
  /** Line end between lines and sections, as the parser splits them. */
  static final String CRLF = "\r\n";

  private final AnnotationContext context;
  private final String logName;

  public PointMode(AnnotationContext context, String logName)
  {
    this.context = context;
    this.logName = logName;
  }

  @Override
  public void prepare()
  {
    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
    {
      jiLogManager.logText(logName, "Annotation format ini released");
    }
  }

  @Override
  public int getFormatId()
  {
    return 0;
  }

  /**
   * Writes the annotations the filter keeps (all of them without a filter), but a template's, in the given encoding.
   * When changed is given, changed[0] tells whether any written annotation was modified.
   */
  @Override
  public byte[] render(AnnotationList annotations, AnnotationContext context, boolean standardise, boolean[] changed,
      String encoding, boolean strict, boolean readOnly, boolean[] multi, boolean saveOnly, AnnotationFilter filter)
      throws Exception
  {
    StringBuilder text = new StringBuilder();
    boolean anyModified = false;
    int written = 0;
    Described keys = annotations.keys();
    while (keys.isActive())
    {
      Annotation annotation = annotations.getAnnotation(keys.getTitle());
      if (annotation == null || annotation.isTemplate() || (filter != null && !filter.keepAnnotation(annotation)))
      {
        continue;
      }
      String section = section(annotation);
      if (section == null)
      {
        continue;
      }
      text.append(section);
      anyModified |= annotation.isModified();
      written++;
    }
    if (written == 0)
    {
      // A save without annotations says so, rather than sending nothing.
      text.append("[EMPTY]").append(CRLF);
    }
    if (changed != null && changed.length > 0)
    {
      changed[0] = anyModified;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(text.toString().getBytes(encoding != null ? encoding : "UTF-8"));
    return out.toByteArray();
  }

  private static void add(List<String[]> properties, String key, Object value)
  {
    if (value != null)
    {
      properties.add(new String[] {key, String.valueOf(value)});
    }
  }

  private static void add(List<String[]> properties, String key, Color color)
  {
    if (color != null)
    {
      // r,g,b as in the annotation files the parser reads
      properties.add(new String[] {key, color.getRed() + "," + color.getGreen() + "," + color.getBlue()});
    }
  }

  /**
   * A value on one line: backslashes and line ends are written as \\, \n and \r, which
   * ViewerUtil.unescapeText turns back.
   */
  static String escape(String value)
  {
    if (value == null)
    {
      return null;
    }
    return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
  }

  /**
   * A label, tooltip or comment on one line: the parser takes these as written, so only their line
   * ends are written, as \n and \r.
   */
  static String oneLine(String value)
  {
    return value == null ? null : value.replace("\n", "\\n").replace("\r", "\\r");
  }

  private static String flag(boolean value)
  {
    return value ? "1" : "0";
  }

  /**
   * The annotation's own rights, as the parser reads them back: with a restriction, its security
   * model and then EDIT and VIEW (model 1) or the rights and owner of the other models.
   */
  private static void addSecurity(List<String[]> properties, Annotation annotation)
  {
    SecureSettings rights = annotation.getAttributes();
    if (rights == null)
    {
      return;
    }
    if (annotation.getSecurityModel() == 1)
    {
      if (!rights.isModify() || !rights.isDelete() || rights.getView() != 0)
      {
        add(properties, "SECURITYMODEL", Integer.valueOf(1));
        add(properties, "EDIT", flag(rights.isModify() && rights.isDelete()));
        add(properties, "VIEW", Integer.valueOf(rights.getView()));
      }
      return;
    }
    if (!rights.isRead() || !rights.isModify() || !rights.isExecute() || !rights.isPrint() || !rights.isDelete()
        || !rights.isModifySecurity() || rights.getOwner() != null)
    {
      add(properties, "SECURITYMODEL", Integer.valueOf(annotation.getSecurityModel()));
      add(properties, "READ", flag(rights.isRead()));
      add(properties, "MODIFY", flag(rights.isModify()));
      add(properties, "EXECUTE", flag(rights.isExecute()));
      add(properties, "PRINT", flag(rights.isPrint()));
      add(properties, "DELETE", flag(rights.isDelete()));
      add(properties, "MODIFYSECURITY", flag(rights.isModifySecurity()));
      add(properties, "OWNER", rights.getOwner());
    }
  }

  /**
   * The section of one annotation as it is written: the [TYPE] line and its KEY = VALUE lines,
   * each ended by CRLF. Null for an annotation that is not saved.
   */
  static String section(Annotation annotation)
  {
    List<String[]> properties = properties(annotation);
    if (properties == null)
    {
      return null;
    }
    StringBuilder text = new StringBuilder();
    text.append('[').append(properties.get(0)[1]).append(']').append(CRLF);
    for (int i = 1; i < properties.size(); i++)
    {
      String[] property = properties.get(i);
      text.append(property[0]).append(" = ").append(property[1]).append(CRLF);
    }
    return text.toString();
  }

  /**
   * The section of one annotation: the first entry is {"TYPE", type name}, the others are the keys
   * in the order they are written. Null for an annotation that is not saved.
   */
  static List<String[]> properties(Annotation annotation)
  {
    int type = annotation.getType();
    String typeName = AnnotationDataParser.typeName(type);
    if (typeName == null)
    {
      return null;
    }
    List<String[]> properties = new ArrayList<String[]>();
    properties.add(new String[] {"TYPE", typeName});
    if (type == 20 || type == 16)
    {
      // ANNOTINFO and CUSTOM keep the lines they were read with.
      String[] lines = annotation.getData();
      if (lines != null)
      {
        for (String line : lines)
        {
          int equals = line == null ? -1 : line.indexOf('=');
          if (equals > 0)
          {
            add(properties, line.substring(0, equals).trim(), line.substring(equals + 1).trim());
          }
        }
      }
      return properties;
    }
    if (type == 17)
    {
      add(properties, "ID", annotation.getId());
      return properties;
    }
    add(properties, "PAGE", Integer.valueOf(annotation.getPage(1)));
    if (type == 18)
    {
      return properties;
    }
    AwtRectangle bounds = annotation.getBounds();
    PolygonShape points = annotation.getPolyShape();
    switch (type)
    {
      case 1:
      case 2:
      case 8:
      case 11:
      case 13:
        add(properties, "X", Long.valueOf(bounds.x));
        add(properties, "Y", Long.valueOf(bounds.y));
        add(properties, "WIDTH", Long.valueOf(bounds.width));
        add(properties, "HEIGHT", Long.valueOf(bounds.height));
        break;
      case 4:
      case 5:
        if (points == null || points.npoints < 2)
        {
          // The parser rejects a line without both ends, and with it the whole file.
          return null;
        }
        add(properties, "X1", Integer.valueOf(points.xpoints[0]));
        add(properties, "Y1", Integer.valueOf(points.ypoints[0]));
        add(properties, "X2", Integer.valueOf(points.xpoints[points.npoints - 1]));
        add(properties, "Y2", Integer.valueOf(points.ypoints[points.npoints - 1]));
        if (type == 5 && annotation.getSubtype() > 0)
        {
          add(properties, "ARROWHEADSIZE", Integer.valueOf(annotation.getSubtype()));
        }
        break;
      case 3:
      case 6:
      case 10:
      case 12:
      case 14:
        if (points == null || points.npoints < 3)
        {
          // The parser needs at least three points.
          return null;
        }
        for (int i = 0; i < points.npoints; i++)
        {
          add(properties, "X" + (i + 1), Integer.valueOf(points.xpoints[i]));
          add(properties, "Y" + (i + 1), Integer.valueOf(points.ypoints[i]));
        }
        break;
      case 7:
        add(properties, "X", Long.valueOf(bounds.x));
        add(properties, "Y", Long.valueOf(bounds.y));
        add(properties, "FONTHEIGHT", Integer.valueOf(Math.max(annotation.getFontHeight(), 1)));
        add(properties, "TEXT", escape(annotation.getText()));
        if (annotation.isStrikethrough())
        {
          add(properties, "STRIKETHROUGH", flag(true));
        }
        if (annotation.getAlignment() == 1 || annotation.getAlignment() == 2)
        {
          // right 1, centre 2, as the parser reads them
          add(properties, "TEXTALIGNMENT", annotation.getAlignment() == 1 ? "right" : "centre");
        }
        break;
      case 9:
        if (annotation.getText() == null || annotation.getText().length() == 0)
        {
          // RESOURCE is required.
          return null;
        }
        add(properties, "X", Long.valueOf(bounds.x));
        add(properties, "Y", Long.valueOf(bounds.y));
        add(properties, "RESOURCE", annotation.getText());
        add(properties, "WIDTH", Long.valueOf(bounds.width));
        add(properties, "HEIGHT", Long.valueOf(bounds.height));
        break;
      default:
        break;
    }
    if (type == 4 && annotation.isLocked())
    {
      add(properties, "RULERTOOL", flag(true)); // a ruler, read back as a locked line
    }
    if (type == 6 && ((AnnotationImpl) annotation).isSmooth())
    {
      add(properties, "ANGLETOOL", flag(true)); // an angle, read back as a smooth open polygon
      if (annotation.isReversed())
      {
        add(properties, "ANGLETOOLFLIP", flag(true)); // flipped, read back set closed
      }
    }
    if (type == 8)
    {
      add(properties, "TEXT", escape(annotation.getNoteText()));
    }
    add(properties, "ID", annotation.getId());
    add(properties, "LABEL", oneLine(annotation.getLabel()));
    add(properties, "COLOR", annotation.getColor());
    add(properties, "FILLCOLOR", annotation.getFillColor());
    add(properties, "LINEWIDTH", Integer.valueOf(annotation.getLineWidth())); // 0 too: the reader keeps the last section's width where none is
    if (annotation.getRotation() != 0)
    {
      add(properties, "ROTATION", Integer.valueOf(annotation.getRotation()));
    }
    add(properties, "TRANSPARENT", flag(annotation.isTransparent()));
    if (annotation.isBurnable())
    {
      add(properties, "REDACTIONMODE", Integer.valueOf(annotation.isBurnAnnotation() ? 1 : 0)); // burnable 0, to burn 1
    }
    add(properties, "TOOLTIP", oneLine(annotation.getToolTip()));
    add(properties, "COMMENT", oneLine(annotation.getDescription()));
    if (annotation.getLinkUrl() != null && !annotation.getLinkUrl().isEmpty())
    {
      add(properties, "HYPERLINK", annotation.getLinkUrl());
    }
    addSecurity(properties, annotation);
    return properties;
  }
}
