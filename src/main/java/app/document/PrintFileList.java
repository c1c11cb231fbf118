package app.document;

import java.io.File;
import java.util.Vector;

/**
 * Internal file list: <br>
 * holds the page files of a document to print and the folder they are in.
 */
public class PrintFileList {

  //vector to hold all page files
  private Vector files = new Vector ();

  // base directory for file lists
  private String directory;

  /**
   * Adds file to vector list.
   *
   * @param file file to add
   */
  public void addFile(ImageRef file) {
    files.add(file);

  }

  /**
   * Returns list of files.
   *
   * @return page list as file array object
   */
  public ImageRef[] getFiles() {
    // Returns a new array on each call, so later adds do not change an array already returned.
    return (ImageRef[]) files.toArray(new ImageRef[files.size()]);

  }

  /**
   * Record directory for location of document to print.
   * @param dir folder path, a separator is appended if missing
   */
  public void setDirectory(String dir) {
    // A null dir throws here. E.g. with "/" as separator, "docs" becomes "docs/" and "docs/" stays
    // as is.
    if (dir.endsWith(File.separator)) {
      directory = dir;
    } else {
      directory = dir + File.separator;
    }
  }

  /**
   * Returns directory.
   *
   * @return folder containing the file list
   */
  public String getDirectory() {
    // Null until setDirectory is called.
    return directory;
  }

  /**
   * Reset page list.
   */
  public void clearFiles() {
    files.removeAllElements();

  }
}
