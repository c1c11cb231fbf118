package app.annotate;

import java.lang.reflect.Method;

/**
 * The custom security library named by the securityDialogClass setting: an instance of that
 * class, whose dialog methods are called by name.
 */
class FilterContext
{
  private final Object library;
  private final String logName;

  /**
   * Makes an instance of the library class with its public no-argument constructor.
   */
  FilterContext(Class<?> libraryClass, String logName) throws Exception
  {
    this.library = libraryClass.getDeclaredConstructor().newInstance();
    this.logName = logName;
  }

  private Object call(String name, Class<?>[] types, Object[] args) throws Exception
  {
    Method method = library.getClass().getMethod(name, types);
    return method.invoke(library, args);
  }

  /**
   * Lets the library show (or, with show false, just compute) the security of a new annotation.
   *
   * @return the security policy text, or null
   */
  String showDialog(String docId, String annotationData, String dialogInfo, boolean show) throws Exception
  {
    return (String) call("showDialog", new Class<?>[] {String.class, String.class, String.class, boolean.class},
        new Object[] {docId, annotationData, dialogInfo, Boolean.valueOf(show)});
  }

  /**
   * @return the security XML for an annotation that has none yet, or null
   */
  String showNew(String docId, String annotationId, String requestUrl, boolean show) throws Exception
  {
    return (String) call("showNew", new Class<?>[] {String.class, String.class, String.class, boolean.class},
        new Object[] {docId, annotationId, requestUrl, Boolean.valueOf(show)});
  }

  /**
   * @return the security XML replacing previousXml, or null
   */
  String showExisting(String docId, String annotationId, String requestUrl, String previousXml) throws Exception
  {
    return (String) call("showExisting", new Class<?>[] {String.class, String.class, String.class, String.class},
        new Object[] {docId, annotationId, requestUrl, previousXml});
  }

  /**
   * Lets the library clean up.
   */
  void close() throws Exception
  {
    call("close", new Class<?>[0], new Object[0]);
  }

  @Override
  public String toString()
  {
    return "FilterContext(" + library.getClass().getName() + ", " + logName + ")";
  }
}
