// Stand-in for a printer (there is no printer here): a javax.print service that accepts Pageable and
// Printable documents and writes each printed page as a PNG file into the folder named by the
// system property printer.dir (default: the folder "printed" under java.io.tmpdir). A service made
// with another name than the default's writes into the subfolder of that name instead, so that a
// print shows which of the look-up's services it went to.
package printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * A print service that prints to files: page n of job j is the image file
 * <code>job&lt;t&gt;-&lt;j&gt;-page&lt;n&gt;.png</code>, t the time the service was loaded (72 dots per
 * inch, the page's full paper size).
 */
public class FilePrintService implements PrintService
{
  /** The system property naming the folder printed pages go to. */
  public static final String FOLDER_PROPERTY = "printer.dir";

  private static final String NAME = "File printer";
  private final String name;
  private static final DocFlavor[] FLAVORS = { DocFlavor.SERVICE_FORMATTED.PAGEABLE,
      DocFlavor.SERVICE_FORMATTED.PRINTABLE };
  private static final AtomicInteger JOBS = new AtomicInteger();
  private static final long STARTED = System.currentTimeMillis();

  /** The file printer (the default service). */
  public FilePrintService()
  {
    this(NAME);
  }

  /** A file printer named name. */
  public FilePrintService(String name)
  {
    this.name = name;
  }

  /**
   * The folder printed pages are written to.
   */
  public static File getFolder()
  {
    String dir = System.getProperty(FOLDER_PROPERTY);
    return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "printed");
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public DocPrintJob createPrintJob()
  {
    return new FileJob(JOBS.incrementAndGet());
  }

  @Override
  public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener)
  {
  }

  @Override
  public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener)
  {
  }

  @Override
  public PrintServiceAttributeSet getAttributes()
  {
    PrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
    set.add(new PrinterName(name, null));
    return set;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends PrintServiceAttribute> T getAttribute(Class<T> category)
  {
    return category == PrinterName.class ? (T) new PrinterName(name, null) : null;
  }

  @Override
  public DocFlavor[] getSupportedDocFlavors()
  {
    return FLAVORS.clone();
  }

  @Override
  public boolean isDocFlavorSupported(DocFlavor flavor)
  {
    for (DocFlavor f : FLAVORS)
    {
      if (f.equals(flavor))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public Class<?>[] getSupportedAttributeCategories()
  {
    return new Class<?>[0];
  }

  @Override
  public boolean isAttributeCategorySupported(Class<? extends Attribute> category)
  {
    return false;
  }

  @Override
  public Object getDefaultAttributeValue(Class<? extends Attribute> category)
  {
    return null;
  }

  @Override
  public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor,
      AttributeSet attributes)
  {
    return null;
  }

  @Override
  public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes)
  {
    return true;
  }

  @Override
  public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes)
  {
    return null;
  }

  @Override
  public ServiceUIFactory getServiceUIFactory()
  {
    return null;
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof FilePrintService && ((FilePrintService) other).name.equals(name);
  }

  @Override
  public int hashCode()
  {
    return name.hashCode();
  }

  @Override
  public String toString()
  {
    return name;
  }

  /**
   * One print job: renders every page of the document into an image file.
   */
  private class FileJob implements DocPrintJob
  {
    private final int id;
    private final List<PrintJobListener> listeners = new ArrayList<PrintJobListener>();

    FileJob(int id)
    {
      this.id = id;
    }

    @Override
    public PrintService getPrintService()
    {
      return FilePrintService.this;
    }

    @Override
    public PrintJobAttributeSet getAttributes()
    {
      return new HashPrintJobAttributeSet();
    }

    @Override
    public synchronized void addPrintJobListener(PrintJobListener listener)
    {
      if (listener != null)
      {
        listeners.add(listener);
      }
    }

    @Override
    public synchronized void removePrintJobListener(PrintJobListener listener)
    {
      listeners.remove(listener);
    }

    @Override
    public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes)
    {
    }

    @Override
    public void removePrintJobAttributeListener(PrintJobAttributeListener listener)
    {
    }

    @Override
    public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException
    {
      try
      {
        Object data = doc.getPrintData();
        if (data instanceof Pageable)
        {
          Pageable book = (Pageable) data;
          int count = book.getNumberOfPages();
          for (int i = 0; count == Pageable.UNKNOWN_NUMBER_OF_PAGES || i < count; i++)
          {
            if (!printPage(book.getPrintable(i), book.getPageFormat(i), i))
            {
              break;
            }
          }
        }
        else if (data instanceof Printable)
        {
          PageFormat format = new PageFormat();
          for (int i = 0; printPage((Printable) data, format, i); i++)
          {
          }
        }
        else
        {
          throw new PrintException("Unsupported document: " + doc.getDocFlavor());
        }
      }
      catch (IOException | PrinterException e)
      {
        fire(PrintJobEvent.JOB_FAILED);
        throw new PrintException(e);
      }
      fire(PrintJobEvent.DATA_TRANSFER_COMPLETE);
      fire(PrintJobEvent.JOB_COMPLETE);
      fire(PrintJobEvent.NO_MORE_EVENTS);
    }

    /**
     * Renders page index into its file; false when the document has no such page. As the JDK's
     * print services do, the page is asked for twice, clipped to its imageable area: first on a
     * graphics whose drawing is thrown away (the JDK's look at the page), then on the sheet.
     */
    private boolean printPage(Printable page, PageFormat format, int index) throws PrinterException, IOException
    {
      int width = Math.max((int) Math.ceil(format.getWidth()), 1);
      int height = Math.max((int) Math.ceil(format.getHeight()), 1);
      BufferedImage look = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Rectangle2D area = new Rectangle2D.Double(format.getImageableX(), format.getImageableY(),
          format.getImageableWidth(), format.getImageableHeight());
      for (BufferedImage sheet : new BufferedImage[] { look, image })
      {
        Graphics2D g = sheet.createGraphics();
        try
        {
          g.setColor(Color.WHITE);
          g.fillRect(0, 0, width, height);
          g.setColor(Color.BLACK);
          g.clip(area);
          if (page.print(g, format, index) != Printable.PAGE_EXISTS)
          {
            return false;
          }
        }
        finally
        {
          g.dispose();
        }
      }
      File folder = name.equals(NAME) ? getFolder() : new File(getFolder(), name);
      folder.mkdirs();
      // written under another name first, so a complete file is all that ever has the page's name
      File file = new File(folder, "job" + STARTED + "-" + id + "-page" + (index + 1) + ".png");
      File part = new File(folder, file.getName() + ".part");
      ImageIO.write(image, "png", part);
      if (!part.renameTo(file))
      {
        throw new IOException("Cannot write " + file);
      }
      return true;
    }

    private void fire(int reason)
    {
      List<PrintJobListener> copy;
      synchronized (this)
      {
        copy = new ArrayList<PrintJobListener>(listeners);
      }
      PrintJobEvent event = new PrintJobEvent(this, reason);
      for (PrintJobListener listener : copy)
      {
        switch (reason)
        {
          case PrintJobEvent.DATA_TRANSFER_COMPLETE:
            listener.printDataTransferCompleted(event);
            break;
          case PrintJobEvent.JOB_COMPLETE:
            listener.printJobCompleted(event);
            break;
          case PrintJobEvent.JOB_FAILED:
            listener.printJobFailed(event);
            break;
          default:
            listener.printJobNoMoreEvents(event);
            break;
        }
      }
    }
  }
}
