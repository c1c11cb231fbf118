package ji.decoder.html;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

import ji.annotate.api.AnnotationVisitor;
import ji.document.datasource.DocumentSource;
import ji.filter.pagination.PaginationListener;
import app.filter.DecoderEnvironment;
import app.filter.Filter;
import app.filter.FontLookup;
import app.filter.PageRenderer;
import app.image.ImageHeader;
import app.io.BinaryReader;
import app.io.SeekableSource;

/**
 * Stand-in for the HTML decoder engine that app.filter.HtmlDecoderDefinition names and
 * ji.filter.external.DecoderLoader loads by class name (the original engine is not available); the
 * e-mail filters use it when the emailRenderer setting is 2. It reads the HTML (UTF-8, as
 * com.ibm.dv.email.EmailHtmlWriter writes it) into a Swing editor pane with javax.swing.text.html,
 * lays it out at the width of an A4 page less its margins and cuts the laid-out text into A4
 * pages. It loads no images, follows no links and reads no annotations.
 */
public class jiHtmlDecoder implements PageRenderer
{
  /** A4 in points (1/72 inch), and the margin on each side. */
  private static final int PAGE_WIDTH = 595;
  private static final int PAGE_HEIGHT = 842;
  private static final int MARGIN = 36;

  private FontLookup fontFinder;
  private JEditorPane pane;
  private int pageCount;
  private BufferedImage pageImage;
  private int imagePage = -1;
  private float imageScale;

  @Override
  public void initPagination(DecoderEnvironment ctx, Map<String, String> properties, FontLookup fontFinderProvider,
      PaginationListener listener) throws Exception
  {
    fontFinder = fontFinderProvider;
  }

  /** Reads and lays out the HTML of the source unless a document is open already; false when it cannot be read. */
  @Override
  public synchronized boolean acceptsSource(DocumentSource src, String dataHint)
  {
    if (pane != null)
      return true;
    if (src == null)
      return false;
    try
    {
      // the HTML parser closes the stream when it has read it
      load(new InputStreamReader(src.openInputStream(), StandardCharsets.UTF_8));
      return true;
    }
    catch (Exception e)
    {
      pane = null;
      pageCount = 0;
      return false;
    }
  }

  private void load(Reader html) throws Exception
  {
    HTMLEditorKit kit = new HTMLEditorKit();
    JEditorPane p = new JEditorPane();
    p.setEditorKit(kit);
    p.setEditable(false);
    p.setBackground(Color.white);
    Document doc = kit.createDefaultDocument();
    // the charset is already decoded; a <meta charset> in the text must not restart the read
    doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
    kit.read(html, doc, 0);
    p.setDocument(doc);
    int width = PAGE_WIDTH - 2 * MARGIN;
    p.setSize(width, Short.MAX_VALUE);
    Dimension size = p.getPreferredSize();
    p.setSize(width, Math.max(1, size.height));
    int body = PAGE_HEIGHT - 2 * MARGIN;
    pane = p;
    pageCount = Math.max(1, (size.height + body - 1) / body);
  }

  /** Not called for HTML content (the e-mail filter hands the HTML through acceptsSource). */
  @Override
  public int getStartOffset(SeekableSource src)
  {
    return 0;
  }

  @Override
  public int getPageCount()
  {
    return pageCount;
  }

  @Override
  public float getPageWidth(int pageIdx)
  {
    return pane == null ? 0 : PAGE_WIDTH;
  }

  @Override
  public float getPageHeight(int pageIdx)
  {
    return pane == null ? 0 : PAGE_HEIGHT;
  }

  @Override
  public int getPageRotation(int pageIdx)
  {
    return 0;
  }

  /** Draws the whole page (numbered from 1) at the scale, output pixels per point; the bands are cut from it. */
  @Override
  public synchronized void setPageScale(int pageNum, float scale) throws Exception
  {
    if (pageImage != null && imagePage == pageNum && imageScale == scale)
      return;
    if (pane == null)
      throw new Exception("No document");
    int page = Math.max(0, Math.min(pageNum - 1, pageCount - 1));
    int body = PAGE_HEIGHT - 2 * MARGIN;
    BufferedImage img = new BufferedImage(Math.max(1, Math.round(PAGE_WIDTH * scale)),
        Math.max(1, Math.round(PAGE_HEIGHT * scale)), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    try
    {
      g.setColor(Color.white);
      g.fillRect(0, 0, img.getWidth(), img.getHeight());
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.scale(scale, scale);
      g.translate(MARGIN, MARGIN);
      g.clipRect(0, 0, pane.getWidth(), body);
      g.translate(0, -page * body);
      pane.print(g);
    }
    finally
    {
      g.dispose();
    }
    pageImage = img;
    imagePage = pageNum;
    imageScale = scale;
  }

  /** Draws the page image prepared by setPageScale; g is in output pixels, its band set by its translation. */
  @Override
  public synchronized int renderPage(Graphics2D g, int pageIdx, float scale, Rectangle r) throws Exception
  {
    setPageScale(pageIdx, scale);
    g.drawImage(pageImage, 0, 0, null);
    return 0;
  }

  @Override
  public void readAnnotations(BinaryReader reader, AnnotationVisitor listener, ImageHeader header, int flags) throws Exception
  {
  }

  /** "HTML", the type the e-mail filters test for. */
  @Override
  public String getName()
  {
    return "HTML";
  }

  private String documentTitle()
  {
    Object title = pane == null ? null : pane.getDocument().getProperty(Document.TitleProperty);
    return title == null ? null : title.toString();
  }

  @Override
  public String getTitle()
  {
    return documentTitle();
  }

  @Override
  public String getAuthor()
  {
    return null;
  }

  @Override
  public String getSubject()
  {
    return null;
  }

  @Override
  public int getVersion()
  {
    return 1;
  }

  @Override
  public Filter getFilter()
  {
    return null;
  }

  /** The font finder the engine was set up with. */
  @Override
  public FontLookup getFontFinder()
  {
    return fontFinder;
  }

  @Override
  public synchronized void endRender()
  {
    pageImage = null;
    imagePage = -1;
  }

  /** Drops the drawn page; the laid-out document stays (the e-mail filter calls this when it resumes). */
  @Override
  public synchronized void endDocument()
  {
    endRender();
  }

  @Override
  public synchronized void reset()
  {
    endRender();
  }

  /** Drops the document. */
  @Override
  public synchronized void release()
  {
    endRender();
    pane = null;
    pageCount = 0;
  }
}
