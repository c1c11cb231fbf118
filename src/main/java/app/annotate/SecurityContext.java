package app.annotate;

import app.document.Document2;
import app.net.DataSourceLoader;
import ji.v1event.StatusListener2;

/**
 * The session the editor's security dialog works in: the document, its loader and the encoding of
 * the annotation data. It is valid from a successful initialize until release.
 */
class SecurityContext
{
  private final String logName;
  private Document2 document = null;
  private StatusListener2 statusListener = null;
  private DataSourceLoader loader = null;
  private String encoding = null;

  SecurityContext(String logName)
  {
    this.logName = logName;
  }

  /**
   * @return true when the context holds a document and a loader to reach it
   */
  boolean initialize(Document2 document, StatusListener2 statusListener, DataSourceLoader loader, String encoding)
  {
    this.document = document;
    this.statusListener = statusListener;
    this.loader = loader;
    this.encoding = encoding;
    return isValid();
  }

  boolean isValid()
  {
    return document != null && loader != null;
  }

  Document2 getDocument()
  {
    return document;
  }

  String getEncoding()
  {
    return encoding;
  }

  void release()
  {
    document = null;
    statusListener = null;
    loader = null;
  }
}
