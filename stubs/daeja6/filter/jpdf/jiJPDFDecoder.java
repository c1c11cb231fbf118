package daeja6.filter.jpdf;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;

import ji.annotate.api.AnnotationVisitor;
import ji.document.datasource.DocumentSource;
import ji.filter.pagination.PaginationListener;
import app.filter.DecoderEnvironment;
import app.filter.Filter;
import app.filter.FontLookup;
import app.filter.PageRenderer;
import app.filter.SearchHit;
import app.filter.search.SearchEngine;
import app.filter.search.SearchListener;
import app.filter.search.SearchNode;
import app.image.ImageHeader;
import app.io.BinaryReader;
import app.io.SeekableSource;

/**
 * Stand-in for the PDF decoder engine that app.filter.PdfFilterConfig names and
 * ji.filter.external.DecoderLoader loads by class name (the original engine is not available).
 * It opens the document and draws its pages with Apache PDFBox 1.8 (PDPage.convertToImage), and
 * is the PDF filter's search engine: the words of a page and where they stand come from PDFBox's
 * text positions. It reads no annotations or font resources.
 */
public class jiJPDFDecoder implements PageRenderer, SearchEngine
{
  private PDDocument document;
  private List<?> pages;
  private BufferedImage pageImage;
  private int imagePage = -1;
  private float imageScale;
  /** The text of the pages read so far, by page number (from 1). */
  private final Map<Integer, PageText> texts = new HashMap<Integer, PageText>();

  /**
   * The text of a page in reading order, with the box of each character in points from the page's
   * top left; the spaces and line ends put between words and lines have none.
   */
  private static class PageText
  {
    final StringBuilder text = new StringBuilder();
    final List<Rectangle2D> boxes = new ArrayList<Rectangle2D>();

    void add(String chars, Rectangle2D box)
    {
      for (int i = 0; i < chars.length(); i++)
      {
        text.append(chars.charAt(i));
        boxes.add(box);
      }
    }

    /** The box around the characters from start to end (exclusive), in page pixels at the scale; null when none has a box. */
    Rectangle2D bounds(int start, int end, float scale)
    {
      Rectangle2D all = null;
      for (int i = start; i < end; i++)
      {
        Rectangle2D b = boxes.get(i);
        if (b != null)
        {
          if (all == null)
            all = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
          else
            all.add(b);
        }
      }
      return all == null ? null
          : new Rectangle2D.Double(all.getX() * scale, all.getY() * scale, all.getWidth() * scale, all.getHeight() * scale);
    }
  }

  @Override
  public void initPagination(DecoderEnvironment ctx, Map<String, String> properties, FontLookup fontFinderProvider,
      PaginationListener listener) throws Exception
  {
  }

  /** Opens the document of the source unless one is open already; false when PDFBox cannot read it. */
  @Override
  public synchronized boolean acceptsSource(DocumentSource src, String dataHint)
  {
    if (document != null)
      return true;
    if (src == null)
      return false;
    try
    {
      InputStream in = src.openInputStream();
      try
      {
        return load(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** Reads the whole source and opens it: 1 when it is a PDF that PDFBox opens, else 0. */
  @Override
  public synchronized int getStartOffset(SeekableSource src)
  {
    if (src == null)
      return 0;
    try
    {
      src.seek(0);
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = src.read(buf)) > 0)
        data.write(buf, 0, n);
      src.seek(0);
      closeDocument();
      return load(new ByteArrayInputStream(data.toByteArray())) ? 1 : 0;
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  private boolean load(InputStream in)
  {
    try
    {
      document = PDDocument.load(in);
      pages = document.getDocumentCatalog().getAllPages();
      return true;
    }
    catch (Exception e)
    {
      closeDocument();
      return false;
    }
  }

  /** The page of the number (from 1, as the filter hands the request's page on). */
  private PDPage page(int pageIdx)
  {
    if (pages == null || pages.isEmpty())
      return null;
    return (PDPage) pages.get(Math.max(0, Math.min(pageIdx - 1, pages.size() - 1)));
  }

  private PDRectangle box(int pageIdx)
  {
    PDPage p = page(pageIdx);
    if (p == null)
      return null;
    PDRectangle r = p.findCropBox();
    return r != null ? r : p.findMediaBox();
  }

  @Override
  public int getPageCount()
  {
    return pages == null ? 0 : pages.size();
  }

  @Override
  public float getPageWidth(int pageIdx)
  {
    PDRectangle r = box(pageIdx);
    return r == null ? 0 : r.getWidth();
  }

  @Override
  public float getPageHeight(int pageIdx)
  {
    PDRectangle r = box(pageIdx);
    return r == null ? 0 : r.getHeight();
  }

  @Override
  public int getPageRotation(int pageIdx)
  {
    PDPage p = page(pageIdx);
    int rotation = p == null ? 0 : p.findRotation();
    return ((rotation % 360) + 360) % 360;
  }

  /** Draws the whole page at the scale (72 * scale dots per inch); the bands are cut from it. */
  @Override
  public synchronized void setPageScale(int pageNum, float scale) throws Exception
  {
    if (pageImage != null && imagePage == pageNum && imageScale == scale)
      return;
    PDPage p = page(pageNum);
    if (p == null)
      throw new Exception("No page " + pageNum);
    pageImage = p.convertToImage(BufferedImage.TYPE_INT_RGB, Math.max(1, Math.round(72 * scale)));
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

  /** The text of page pageNum (from 1) as PDFBox reads it, sorted by position; read once a page. */
  private synchronized PageText text(int pageNum) throws IOException
  {
    PageText text = texts.get(pageNum);
    if (text != null || document == null || pageNum < 1 || pageNum > getPageCount())
      return text;
    final PageText read = new PageText();
    PDFTextStripper stripper = new PDFTextStripper()
    {
      @Override
      protected void writeString(String chars, List<TextPosition> positions)
      {
        for (TextPosition p : positions)
          read.add(p.getCharacter(), new Rectangle2D.Float(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(),
              p.getWidthDirAdj(), p.getHeightDir()));
      }

      @Override
      protected void writeWordSeparator()
      {
        read.add(" ", null);
      }

      @Override
      protected void writeLineSeparator()
      {
        read.add("\n", null);
      }
    };
    stripper.setSortByPosition(true);
    stripper.setStartPage(pageNum);
    stripper.setEndPage(pageNum);
    stripper.getText(document);
    texts.put(pageNum, read);
    return read;
  }

  /** Page pixels a point: the scale the pages were last drawn at (setPageScale), else 1. */
  private float scale()
  {
    return imageScale > 0 ? imageScale : 1;
  }

  /**
   * Searches every page for the node's text (its keywords when it holds several terms; case
   * sensitive when it is expanded, whole words when it is selected) and reports each page's
   * matches, in page pixels, as the filters do: the page's match, its rectangles, its score.
   */
  @Override
  public void search(SearchNode root, SearchListener listener)
  {
    if (root == null || listener == null)
      return;
    String[] words = root.isVisible() ? root.getKeywords() : new String[] { root.getLabel() };
    for (int page = 1; page <= getPageCount(); page++)
    {
      Vector<Rectangle2D> found = new Vector<Rectangle2D>();
      try
      {
        PageText text = text(page);
        for (String word : words == null ? new String[0] : words)
        {
          if (word == null || word.length() == 0)
            continue;
          String quoted = Pattern.quote(word);
          Matcher m = Pattern.compile(root.isSelected() ? "\\b" + quoted + "\\b" : quoted,
              root.isExpanded() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text.text);
          while (m.find())
          {
            Rectangle2D r = text.bounds(m.start(), m.end(), scale());
            if (r != null)
              found.add(r);
          }
        }
      }
      catch (IOException e)
      {
        continue;
      }
      if (!found.isEmpty())
        listener.onMatchFound(root, page, page);
      listener.onResults(page, found, getName(), root, found.size(), 100.0);
      listener.onScore(root, 100.0, page, false);
    }
  }

  /**
   * The text of page pageNumber before (front) or after the region from (x1, y1) to (x2, y2), in
   * page pixels: the characters up to the first, or from the last, whose box meets the region.
   */
  @Override
  public String buildQuery(int pageNumber, int x1, int y1, int x2, int y2, boolean front)
  {
    try
    {
      PageText text = text(pageNumber);
      if (text == null)
        return null;
      float scale = scale();
      Rectangle2D region = new Rectangle2D.Double(Math.min(x1, x2) / scale, Math.min(y1, y2) / scale,
          Math.abs(x2 - x1) / scale, Math.abs(y2 - y1) / scale);
      int first = text.text.length(), last = first - 1;
      for (int i = 0; i < text.boxes.size(); i++)
      {
        Rectangle2D b = text.boxes.get(i);
        if (b != null && region.intersects(b))
        {
          first = Math.min(first, i);
          last = i;
        }
      }
      return front ? text.text.substring(0, first) : text.text.substring(last + 1);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /** The words of page pageNumber, each with its box in page pixels. */
  @Override
  public ArrayList<SearchHit> findFilters(int pageNumber, boolean textOnly)
  {
    ArrayList<SearchHit> hits = new ArrayList<SearchHit>();
    try
    {
      PageText text = text(pageNumber);
      Matcher m = Pattern.compile("\\S+").matcher(text == null ? "" : text.text);
      while (m.find())
      {
        Rectangle2D r = text.bounds(m.start(), m.end(), scale());
        if (r != null)
        {
          SearchHit hit = new SearchHit();
          hit.setBounds(r.getBounds());
          hit.setKeywords(m.group());
          hits.add(hit);
        }
      }
    }
    catch (IOException e)
    {
      // no text is read from a page PDFBox cannot parse
    }
    return hits;
  }

  @Override
  public String getName()
  {
    return "PDF";
  }

  private String info(int field)
  {
    if (document == null)
      return null;
    PDDocumentInformation i = document.getDocumentInformation();
    return field == 0 ? i.getTitle() : field == 1 ? i.getAuthor() : i.getSubject();
  }

  @Override
  public String getTitle()
  {
    return info(0);
  }

  @Override
  public String getAuthor()
  {
    return info(1);
  }

  @Override
  public String getSubject()
  {
    return info(2);
  }

  @Override
  public int getVersion()
  {
    return document == null ? 0 : Math.round(document.getDocument().getVersion() * 10);
  }

  @Override
  public Filter getFilter()
  {
    return null;
  }

  @Override
  public FontLookup getFontFinder()
  {
    return null;
  }

  @Override
  public synchronized void endRender()
  {
    pageImage = null;
    imagePage = -1;
  }

  @Override
  public synchronized void endDocument()
  {
    closeDocument();
  }

  @Override
  public synchronized void reset()
  {
    pageImage = null;
    imagePage = -1;
  }

  @Override
  public synchronized void release()
  {
    reset();
  }

  private void closeDocument()
  {
    pageImage = null;
    imagePage = -1;
    pages = null;
    texts.clear();
    if (document != null)
    {
      try
      {
        document.close();
      }
      catch (Exception e)
      {
      }
      document = null;
    }
  }
}
