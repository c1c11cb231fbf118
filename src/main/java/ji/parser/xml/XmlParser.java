package ji.parser.xml;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Hashtable;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads XML with the JDK's SAX parser, either into an XmlHandler or into an XmlNode tree. No
 * external DTD or entity is ever fetched: a DOCTYPE is accepted and its DTD is read as empty.
 */
public final class XmlParser
{
  private XmlParser()
  {
  }

  /**
   * Parses the document from in and reports it to handler. The reader is not closed.
   *
   * @throws Exception what the handler throws, or the parser's error
   */
  public static void parse(XmlHandler handler, Reader in) throws Exception
  {
    SaxAdapter adapter = new SaxAdapter(handler);
    try
    {
      newParser().parse(new InputSource(in), adapter);
    }
    catch (SAXException e)
    {
      if (e.getException() != null)
      {
        throw e.getException();
      }
      throw e;
    }
  }

  /**
   * Parses the document from in into root: the document element's attributes and text go to
   * root, and each nested element becomes a child made by its parent's createChild, with its
   * attributes set before it is added. Text consisting only of white space is dropped.
   */
  public static void parse(XmlNode root, Reader in) throws Exception
  {
    parse(new TreeBuilder(root), in);
  }

  private static SAXParser newParser() throws ParserConfigurationException, SAXException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(false);
    factory.setValidating(false);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return factory.newSAXParser();
  }

  /**
   * Passes SAX events on to an XmlHandler, joining the pieces of each text run.
   */
  private static final class SaxAdapter extends DefaultHandler
  {
    private final XmlHandler handler;
    private final StringBuilder text = new StringBuilder();

    SaxAdapter(XmlHandler handler)
    {
      this.handler = handler;
    }

    private void flushText() throws SAXException
    {
      if (text.length() > 0)
      {
        String data = text.toString();
        text.setLength(0);
        try
        {
          handler.characters(data);
        }
        catch (Exception e)
        {
          throw wrap(e);
        }
      }
    }

    private static SAXException wrap(Exception e)
    {
      return (e instanceof SAXException) ? (SAXException) e : new SAXException(e);
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId)
    {
      return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument() throws SAXException
    {
      try
      {
        handler.startDocument();
      }
      catch (Exception e)
      {
        throw wrap(e);
      }
    }

    @Override
    public void endDocument() throws SAXException
    {
      flushText();
      try
      {
        handler.endDocument();
      }
      catch (Exception e)
      {
        throw wrap(e);
      }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
    {
      flushText();
      Hashtable<String, String> table = new Hashtable<String, String>();
      for (int i = 0; i < attrs.getLength(); i++)
      {
        table.put(attrs.getQName(i), attrs.getValue(i));
      }
      try
      {
        handler.startElement(qName, table);
      }
      catch (Exception e)
      {
        throw wrap(e);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
      flushText();
      try
      {
        handler.endElement(qName);
      }
      catch (Exception e)
      {
        throw wrap(e);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
      text.append(ch, start, length);
    }
  }

  /**
   * Builds an XmlNode tree below a given root.
   */
  private static final class TreeBuilder implements XmlHandler
  {
    private final XmlNode root;
    private final Deque<XmlNode> open = new ArrayDeque<XmlNode>();

    TreeBuilder(XmlNode root)
    {
      this.root = root;
    }

    @Override
    public void startDocument()
    {
    }

    @Override
    public void endDocument()
    {
    }

    @Override
    public void startElement(String name, Hashtable<String, String> attributes)
    {
      XmlNode node;
      if (open.isEmpty())
      {
        node = root;
      }
      else
      {
        node = open.peek().createChild(name);
      }
      for (java.util.Map.Entry<String, String> entry : attributes.entrySet())
      {
        node.setAttribute(entry.getKey(), entry.getValue());
      }
      if (!open.isEmpty())
      {
        open.peek().addChild(node);
      }
      open.push(node);
    }

    @Override
    public void endElement(String name)
    {
      open.pop();
    }

    @Override
    public void characters(String data)
    {
      if (!open.isEmpty() && (data.trim().length() > 0))
      {
        open.peek().appendText(data);
      }
    }
  }
}
