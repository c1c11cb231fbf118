package app.util;

import java.awt.Dimension;

import app.document.Document2;

/**
 * A print job of the 1.1 print path: it takes the printed pages and, after them, a summary of
 * the annotations of each page, as PrintRunner (the print path of the separately licensed Print
 * Accelerator) calls it. Nothing in this program selects that path, so no class here implements it.
 */
public interface PrintJob
{
  /** The size of the job's pages, in printer points. */
  Dimension getPageSize();

  /** Starts the annotation summary that follows the pages. */
  void beginAnnotations(Document2 document);

  /** Adds the annotations of one page (1-based) to the summary: their authors and contents. */
  void writeAnnotation(Document2 document, int pageNumber, String[] authors, String[] contents, int pageCount);

  /** Ends the annotation summary. */
  void endAnnotations();
}
