package app.annotate;

/**
 * One choice of the link source in the annotation properties dialog: a page (type 0), another
 * annotation (type 1), a text or address (type 2) or a value with a unit (type 3). getValue is the
 * source text stored in the annotation; ControlItem(String, String) reads it back.
 */
class ControlItem
{
  private static final String PAGE = "page:";
  private static final String ANNOTATION = "annotation:";
  private static final String VALUE = "value:";

  private final int type;
  private final String label;
  private final String name;
  private final int index;
  private final String logName;
  private int page = -1;

  /**
   * A numbered item; for a page (type 0) index is the 1-based page number.
   */
  ControlItem(int type, int index, String logName)
  {
    this.type = type;
    this.index = index;
    this.label = String.valueOf(index);
    this.name = null;
    this.logName = logName;
  }

  ControlItem(int type, String label, String logName)
  {
    this(type, label, null, logName);
  }

  /**
   * An item with a label and, for a value (type 3), the unit name.
   */
  ControlItem(int type, String label, String name, String logName)
  {
    this.type = type;
    this.label = label;
    this.name = name;
    this.index = -1;
    this.logName = logName;
  }

  /**
   * The item a stored source text stands for.
   */
  ControlItem(String source, String logName)
  {
    this.logName = logName;
    if (source.startsWith(PAGE))
    {
      int number;
      try
      {
        number = Integer.parseInt(source.substring(PAGE.length()).trim());
      }
      catch (NumberFormatException e)
      {
        number = 1;
      }
      this.type = 0;
      this.index = number;
      this.label = String.valueOf(number);
      this.name = null;
    }
    else if (source.startsWith(ANNOTATION))
    {
      this.type = 1;
      this.index = -1;
      this.label = source.substring(ANNOTATION.length());
      this.name = null;
    }
    else if (source.startsWith(VALUE))
    {
      String rest = source.substring(VALUE.length());
      int space = rest.lastIndexOf(' ');
      this.type = 3;
      this.index = -1;
      this.label = space < 0 ? rest : rest.substring(0, space);
      this.name = space < 0 ? null : rest.substring(space + 1);
    }
    else
    {
      this.type = 2;
      this.index = -1;
      this.label = source;
      this.name = null;
    }
  }

  int getType()
  {
    return type;
  }

  String getLabel()
  {
    return label;
  }

  String getName()
  {
    return name;
  }

  int getIndex()
  {
    return index;
  }

  /**
   * The page of the annotation a type-1 item names.
   */
  void setPage(int page)
  {
    this.page = page;
  }

  int getPage()
  {
    return page;
  }

  /**
   * @return the source text of the item
   */
  String getValue()
  {
    switch (type)
    {
      case 0:
        return PAGE + index;
      case 1:
        return ANNOTATION + label;
      case 3:
        return VALUE + label + (name != null ? " " + name : "");
      default:
        return label;
    }
  }

  @Override
  public String toString()
  {
    return getValue();
  }
}
