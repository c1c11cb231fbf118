package valritor.util;

/**
 * Builds the product name shown in place of the default one from a product family and form
 * factor.
 */
public final class ProductNameFormat
{
  private ProductNameFormat()
  {
  }

  /** The family and form factor joined by a space; a part that is null or blank is left out. */
  public static String format(String family, String formFactor)
  {
    StringBuilder sb = new StringBuilder();
    if (family != null && family.trim().length() > 0) {
      sb.append(family.trim());
    }
    if (formFactor != null && formFactor.trim().length() > 0) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(formFactor.trim());
    }
    return sb.toString();
  }
}
