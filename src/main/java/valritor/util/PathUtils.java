package valritor.util;

import java.net.URLConnection;

/**
 * Static helpers for the name parts of file paths and URLs.
 */
public class PathUtils
{
  /** The part after the last '/' or '\'. */
  public static String getFileName(String path)
  {
    if (path == null)
    {
      return null;
    }
    int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    return path.substring(pos + 1);
  }

  /** The file name's part after its last '.', or "" when it has none. */
  public static String getExtension(String path)
  {
    String name = getFileName(path);
    if (name == null)
    {
      return "";
    }
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  /** The URL or path without its query and fragment. */
  public static String cleanPath(String url)
  {
    if (url == null)
    {
      return null;
    }
    int cut = url.length();
    int query = url.indexOf('?');
    int fragment = url.indexOf('#');
    if (query >= 0)
    {
      cut = query;
    }
    if (fragment >= 0 && fragment < cut)
    {
      cut = fragment;
    }
    return url.substring(0, cut);
  }

  /** The MIME type that the file name's extension stands for, or null when it is unknown. */
  public static String getMimeType(String fileName)
  {
    return fileName == null ? null : URLConnection.guessContentTypeFromName(getFileName(fileName));
  }
}
