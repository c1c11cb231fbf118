/*
 * Turns a printable page into a RenderedPage giving its pixel size.
 */
package app.printer;

import java.awt.print.Printable;

public interface PageRenderer {
   public RenderedPage renderPage(Printable page, int pageIndex) throws Exception;
}
