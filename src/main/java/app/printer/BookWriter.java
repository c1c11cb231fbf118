/*
 * Writes a Book of printable pages, supplying the page format to append them with and a settings
 * hook.
 */
package app.printer;

import java.awt.print.Book;
import java.awt.print.PageFormat;

import app.document.ViewerSettings;

public interface BookWriter {
   public PageFormat getPageFormat();
   public boolean hasOutput();
   public void writeBook(Book book, Boolean invokePrintDialog);

   public void setDocumentConfig(ViewerSettings documentConfig);
}
