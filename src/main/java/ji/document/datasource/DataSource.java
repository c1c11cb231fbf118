package ji.document.datasource;

import java.net.URL;
import java.util.List;

/**
 * The source of a document made of several parts: the URL of each part, in the order of the
 * document's cached page sources (a URL's "pageNumber" fragment names the page within its part).
 */
public interface DataSource
{
  /** The URLs of the document's parts. */
  List<URL> getUrls();
}
