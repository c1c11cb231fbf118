package ji.parser.xml;

import java.util.Hashtable;

/**
 * Receives the events of a document read by XmlParser.parse(XmlHandler, Reader): the start and
 * end of the document and of each element, and each run of text between tags in one piece.
 */
public interface XmlHandler
{
  public void startDocument() throws Exception;

  public void endDocument() throws Exception;

  /**
   * @param name the element's tag name
   * @param attributes the element's attributes by name
   */
  public void startElement(String name, Hashtable<String, String> attributes) throws Exception;

  public void endElement(String name) throws Exception;

  /**
   * The text between two tags, in one call.
   */
  public void characters(String data) throws Exception;
}
