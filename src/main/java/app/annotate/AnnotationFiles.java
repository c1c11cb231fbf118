package app.annotate;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The annotation files of this program: the files AnnotationEditor.saveToFile writes the
 * annotation data to. The file store asks whether a file is one of them.
 */
public final class AnnotationFiles
{
  /** The names of the annotation files written so far. */
  private static final Set<String> names = new HashSet<String>();

  private AnnotationFiles()
  {
  }

  /**
   * Records a file the annotation data was saved to.
   */
  static void remember(String path)
  {
    if (path != null)
    {
      synchronized (names)
      {
        names.add(new File(path).getName());
      }
    }
  }

  /**
   * @return whether the file (a name or a path) is an annotation file this program wrote
   */
  public static boolean isAnnotationFile(String fileName)
  {
    if (fileName == null)
    {
      return false;
    }
    synchronized (names)
    {
      return names.contains(new File(fileName).getName());
    }
  }
}
