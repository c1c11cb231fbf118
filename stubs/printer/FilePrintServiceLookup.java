// Stand-in for the printers of a machine (there is no printer here): a javax.print look-up,
// registered in META-INF/services/javax.print.PrintServiceLookup, that offers the FilePrintService
// (the default) and a second one, "File printer 2", so that a print to a named printer can be seen.
package printer;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * Offers the file printer as the default print service, and a second file printer beside it.
 */
public class FilePrintServiceLookup extends PrintServiceLookup
{
  private static final PrintService SERVICE = new FilePrintService();
  private static final PrintService SECOND = new FilePrintService("File printer 2");

  @Override
  public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes)
  {
    if (flavor != null && !SERVICE.isDocFlavorSupported(flavor))
    {
      return new PrintService[0];
    }
    return new PrintService[] { SERVICE, SECOND };
  }

  @Override
  public PrintService[] getPrintServices()
  {
    return new PrintService[] { SERVICE, SECOND };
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
