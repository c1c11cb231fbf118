package app.annotate;

import java.awt.Color;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import app.document.ViewerSettings;

/**
 * Annotation defaults that do not depend on one document: the type codes of the short type
 * names, the default select colour and selector, and the colour and width rules used when
 * annotations are drawn and created.
 */
public final class AnnotationDefaults
{
  /** No select colour unless the annotation data gives SELECTCOLOR. */
  public static final Color selectColor = null;

  /** No selector unless the annotation data gives SELECTOR. */
  public static final String selector = null;

  /** The short type names and their type codes, as annotationDefaults and stamps name them. */
  private static final String[] NAMES = {"rectangle", "oval", "poly", "line", "arrow", "openpoly", "text", "note",
      "stamp", "freehand", "redact", "redactpoly", "highlight", "highlightpoly"};
  private static final int[] CODES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

  /** The alpha of a colour drawn translucent. */
  private static final int TRANSLUCENT_ALPHA = 128;

  /**
   * The "key=value" entries of one annotationDefaults section.
   */
  public static class Entries extends Vector<String>
  {
    private static final long serialVersionUID = 1L;
  }

  private AnnotationDefaults()
  {
  }

  /**
   * @return the type code of a lower-case short type name (see AnnotationDataParser
   *         .ANNOTATION_TYPE_NAMES), or -2 for an unknown name
   */
  public static int typeCodeOf(String lowerType)
  {
    for (int i = 0; i < NAMES.length; i++)
    {
      if (NAMES[i].equals(lowerType))
      {
        return CODES[i];
      }
    }
    return -2;
  }

  /**
   * @return the type code of a type given by number, short name, full name or bar tool (e.g. "7",
   *         "text", "RECTANGLE" or "SQUARE"), or -1 when it names no type
   */
  public static int parseType(String value)
  {
    if (value == null)
    {
      return -1;
    }
    String text = value.trim();
    try
    {
      int code = Integer.parseInt(text);
      return AnnotationDataParser.typeName(code) != null ? code : -1;
    }
    catch (NumberFormatException e)
    {
      // a name
    }
    int code = typeCodeOf(text.toLowerCase(Locale.ENGLISH));
    if (code > 0)
    {
      return code;
    }
    // the bar's square, circle, ruler and angle draw a rectangle, an oval, a line and an open polygon
    code = Arrays.asList("SQUARE", "CIRCLE", "RULER", "ANGLE").indexOf(text.toUpperCase(Locale.ENGLISH));
    if (code >= 0)
    {
      return new int[] {1, 2, 4, 6}[code];
    }
    for (code = 1; code <= 20; code++)
    {
      if (text.equalsIgnoreCase(AnnotationDataParser.typeName(code)))
      {
        return code;
      }
    }
    return -1;
  }

  /**
   * The colour an annotation is drawn with: translucent when it is selected or translucent,
   * otherwise the colour itself.
   */
  public static Color adjustColor(Color color, boolean translucent, int displayMode, boolean burning)
  {
    if (color == null || !translucent)
    {
      return color;
    }
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), TRANSLUCENT_ALPHA);
  }

  /**
   * The line width of a new annotation of the given type: the width the properties give, or the
   * document's defaultLineWidth, times the requested multiple. Text, notes, stamps and highlights
   * have no line.
   */
  public static int computeWidth(int type, boolean scaled, boolean filled, AnnotationProperties props,
      AnnotationContext context, double scale, int multiple)
  {
    switch (type)
    {
      case 7:
      case 8:
      case 9:
      case 13:
      case 14:
        return 0;
      default:
        break;
    }
    int width;
    if (props != null && props.borderWidth >= 0)
    {
      width = props.borderWidth;
    }
    else
    {
      width = context.getDocumentConfig().getIntOption(ViewerSettings.defaultLineWidth);
    }
    return width * Math.max(multiple, 1);
  }

  /**
   * The subject a new annotation of the given type is created with; DefaultAnnotationFactory makes
   * the type from it.
   */
  public static String buildAnnotationName(int type, int keyCode, AnnotationList list, String logName)
  {
    return AnnotationDataParser.typeName(type);
  }
}
