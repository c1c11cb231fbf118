package app.annotate;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Makes the address the annotations of one page are read from.
 */
public final class AnnotationUrlFactory
{
  /** The token of an address that stands for the page number, as in the tooltip templates. */
  private static final String PAGE_TOKEN = "<page>";

  private AnnotationUrlFactory()
  {
  }

  /**
   * @param url       the annotation address; a "&lt;page&gt;" in it is replaced by the 1-based page
   * @param pageIndex the 0-based page
   * @param encoded   true when url is already URL-encoded; otherwise spaces are encoded
   * @return the URL
   */
  public static Object create(String url, int pageIndex, boolean encoded) throws MalformedURLException
  {
    String address = url.replace(PAGE_TOKEN, String.valueOf(pageIndex + 1));
    if (!encoded)
    {
      address = address.replace(" ", "%20");
    }
    return new URL(address);
  }
}
