// Stand-in for the printers of a machine (there is no printer here): a javax.print look-up,
// registered in META-INF/services/javax.print.PrintServiceLookup, that offers one FilePrintService.
package printer;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * Offers the file printer as the only (and default) print service.
 */
public class FilePrintServiceLookup extends PrintServiceLookup
{
  private static final PrintService SERVICE = new FilePrintService();

  @Override
  public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes)
  {
    if (flavor != null && !SERVICE.isDocFlavorSupported(flavor))
    {
      return new PrintService[0];
    }
    return new PrintService[] { SERVICE };
  }

  @Override
  public PrintService[] getPrintServices()
  {
    return new PrintService[] { SERVICE };
  }

  @Override
  public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes)
  {
    return new MultiDocPrintService[0];
  }

  @Override
  public PrintService getDefaultPrintService()
  {
    return SERVICE;
  }
}
