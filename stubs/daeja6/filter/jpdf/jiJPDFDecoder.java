package daeja6.filter.jpdf;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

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
 * Stand-in for the PDF decoder engine that app.filter.PdfFilterConfig names and
 * ji.filter.external.DecoderLoader loads by class name (the original engine is not available).
 * It opens the document and draws its pages with Apache PDFBox 1.8 (PDPage.convertToImage);
 * it reads no annotations, fonts resources or text.
 */
public class jiJPDFDecoder implements PageRenderer
{
  private PDDocument document;
  private List<?> pages;
  private BufferedImage pageImage;
  private int imagePage = -1;
  private float imageScale;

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
