package ji.filter.output;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.renririx.font.api.FontFinder;
import com.renririx.ooxml.pdf.FontMapper1;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.OutputStream;

import app.filter.PageProvider;
import ji.logging.jiLogger;

/**
 * Writes the pages of a page source to a PDF stream.
 */
public class PdfConverter {
	private final PageSource pageSource;
	private final jiLogger logger;
	private final FontFinder fontFinder;

	/**
	 * Main constructor
	 * @param source instance
	 * @param logger instance
	 * @param fontFinder instance
	 */
	public PdfConverter(PageSource source,jiLogger logger,FontFinder fontFinder) 
	{
		super();
		this.pageSource=source;
		this.logger=logger;
		this.fontFinder=fontFinder;
	}
	
	/**
	 * Write document / page to stream
	 * @param stream to write the PDF to
	 * @param pageNumber page to convert, or -1 for all pages
	 * @throws IOException if the PDF cannot be generated
	 */
	public void writePdf(OutputStream stream,int pageNumber) throws IOException 
	{
		boolean error=false;
		try {
			Document document=null;
			PdfWriter writer=null;
			Graphics2D g=null;
			int start=-1;
			int end=-1;
			// -1 sets end to -1, so the loop below only stops when a halt is raised. Any other
			// number converts just that page.
			if (pageNumber==-1) {
				start=1;
				end=-1;
			} else {
				start=pageNumber;
				end=pageNumber;
			}
			int resume=-1;
			int resumed=-1;
			for (int i=start;(i<=end) || (end==-1) || (resume!=-1);i++) {
				boolean halt=false;
				PageStatus status=awaitPageStatus(i);
				switch (status) {
					// Raises an error, which is turned into an IOException after the document is
					// closed.
					case PAGE_STATUS_INVALID:
						error=true;
						halt=true;
						break;
					// When converting all pages, this is the normal end of the document.
					case PAGE_STATUS_NOT_EXIST:
						if (resume!=-1) {
							i=resume-1;
							resumed=resume;
							resume=-1;
						} else {
							if (document==null) {
								error=true;
							}
							halt=true;
						}
						break;

					case PAGE_STATUS_REQUIRES_UPDATE:
						// Still changing after the document completed: going back again would never end.
						if (i==resumed) {
							error=true;
							halt=true;
						} else if (resume==-1) {
							resume=i;
						} else		
							if (halt!=false) {
								error=true;
		    					halt=true;
							}
						break;
					case PAGE_STATUS_READY:
						if (resume!=-1) {
						} else {
							logMessage("Converting page "+i);
							// Document and writer are created on the first ready page, so nothing
							// is written to the stream before then.
							if (document==null) {
								document=new Document();
								writer=PdfWriter.getInstance(document,stream);
								document.open();
							}
							float width=pageSource.getPageWidth(i);
							float height=pageSource.getPageHeight(i);
							// Must come before newPage, since iText applies a page size to the
							// next page it opens.
							document.setPageSize(new Rectangle(width,height));
							document.newPage();
							// Disposing the graphics after rendering is what writes the drawing
							// into the page content.
							g=writer.getDirectContentUnder().createGraphics(width,height,new FontMapper1(fontFinder),true,0.9f);
							pageSource.renderPage(g,i,1.0f,null);
							g.dispose();
						}
						break;
					default:
						break;
				}
				if (halt) {
					break;
				}
			}
			
			if (document!=null) {
				if (document.isOpen()) {
					document.close();
				}
			}
		} catch (Throwable e) {
			error=true;
			logError("Error converting document to PDF",e);
		}
		if (error) {
			throw new IOException("Unable to generate PDF");
		}
	}
	
	/**
	 * Write log message
	 * @param text
	 */
	private void logMessage(String text)
	{
		if (logger!=null) {
			logger.log(text);
		}
	}
	
	/**
	 * Write log error
	 * @param text
	 * @param ex
	 */
	private void logError(String text,Throwable ex)
	{
		if (logger!=null) {
			logger.log(text,ex);
		}
	}
	
	/**
	 * Page status enumeration
	 */
	public enum PageStatus {
		PAGE_STATUS_INVALID,		// specified page cannot be rendered
		PAGE_STATUS_NOT_EXIST,	// specified page does not exist in document
		PAGE_STATUS_READY,		// specified page is ready to be used
		PAGE_STATUS_REQUIRES_UPDATE	// specified page is in the progress of update so cannot be used yet
	}

	/**
	 * Await for page to become available
	 * @param pageNumber
	 * @return page status or invalid if timeout
	 */
	private PageStatus awaitPageStatus(int pageNumber)
	{
		// Polls every 100 ms for up to 1000*2*60 = 120000 ms, two minutes. A missing page source
		// or provider, failure or timeout all give PAGE_STATUS_INVALID.
		if (pageSource==null) {
			return PageStatus.PAGE_STATUS_INVALID;
		}
		
		PageProvider provider=pageSource.getSource();
		if (provider==null) {
			return PageStatus.PAGE_STATUS_INVALID;
		}
		
		long start=System.currentTimeMillis();
		long threshold=1000*2*60;
		while (System.currentTimeMillis()-start<threshold) {
	        // return page status
			if (provider.getPageCount()>=pageNumber) {
		        if (!provider.hasPageChanged(pageNumber)) {
					return PageStatus.PAGE_STATUS_READY;
		        }
			}
		    // page does not exist once loading has completed without failure
			if (provider.getPageCount()<pageNumber) {
		        if (provider.isComplete()) {
			        if (!provider.isFailed()) {
			        	return PageStatus.PAGE_STATUS_NOT_EXIST;
			        }
		        }
			}
		    // check if page is being updated now
			if (provider.getPageCount()>=pageNumber) {
		        if (provider.hasPageChanged(pageNumber)) {
			        return PageStatus.PAGE_STATUS_REQUIRES_UPDATE;
		        }
			}
			if (provider.isFailed()) {
				return PageStatus.PAGE_STATUS_INVALID;
			}
			// Once loading is complete, every branch above returns, so sleeping is only needed
			// while it is incomplete.
			if (!provider.isComplete()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					return PageStatus.PAGE_STATUS_INVALID;
				}
			}
		}
		return PageStatus.PAGE_STATUS_INVALID;	
	}
}
