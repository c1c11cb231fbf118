/*
 * Receives a job's page count and the page now being written.
 */
package app.printer;

public interface PageProgressListener {
   public void pageFormatFor(int pageCount);
   public void setCurrentPage(int page);
}
