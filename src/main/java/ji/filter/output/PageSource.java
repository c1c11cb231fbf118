/*
 * Contract for a source of drawable pages: PdfConverter reads each page's size, renders it, and
 * polls getSource for page status.
 */
package ji.filter.output;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import app.filter.FilterCapabilities;
import app.filter.PageProvider;

public interface PageSource {
	public float getPageWidth(int pageNumber);
	public float getPageHeight(int pageNumber);
	/**
	 * PdfConverter calls this with scale 1.0 and null bounds after sizing the PDF page.
	 */
	public int renderPage(Graphics2D g,int pageNumber,float scale,Rectangle bounds);
	public PageProvider getSource();
	public boolean isAvailable(); 
	public FilterCapabilities getCapabilities();
}
