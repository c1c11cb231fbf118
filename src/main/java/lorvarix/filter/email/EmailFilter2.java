package lorvarix.filter.email;

import javax.swing.text.Document;

import app.filter.FilterContext2;
import app.filter.FilterOptions;
import app.filter.PageProvider;
import app.filter.FilterCapabilities;
import app.image.ImageCanvas;
import app.image.ImageResult;
import ji.v1event.StatusListener2;

/**
 * Interface to be implemented by e-mail filters
 * 
 */
public interface EmailFilter2
{
    /**
     * Do the layout of the document.
     * 
     * @param ir
     *            - the image result object for this document
     * @param width
     *            - requested page width
     * @param height
     *            - requested page height
     * @param marginSize
     *            - page margin
     */
    public abstract void layout(ImageResult ir, int width, int height, int marginSize) throws Exception;

    /**
     * Stop the filter and release any threads waiting on the layout.
     */
    public abstract void stop();

    /**
     * Resume the filter after it was stopped.
     */
    public abstract void resume();
    
    /**
     * Return the document that we can layout
     * @throws Exception
     */
    public abstract Document getDocument() throws Exception;

    /**
     * Parse the filter content into a document and lay it out.
     * 
     * @param ir
     *            - the image result object for this document
     * @param viewStatusListener
     *            - the listener notified of the progress
     * 
     */
    public abstract void parseContent(ImageResult ir,
            StatusListener2 viewStatusListener) throws Exception;

    /**
     * Return the page width
     * 
     * @param pageNumber
     *            - the page number whose width is required
     * @return - the page width
     */
    public abstract int getWidth(int pageNumber);

    /**
     * Return the page height
     * 
     * @param pageNumber
     *            - the page number whose height is required
     * @return - the page height
     */
    public abstract int getHeight(int pageNumber);

    /**
     * Return page count
     * @return - the number of pages
     */
    public abstract int getPageCount();


    /**
     * Dispose of any resources of the document
     * @param ir
     *            - the image result object for this document
     */
    public abstract void dispose(ImageResult ir);

    /**
     * Render the current page into the given image canvas
     * and return it
     */
    public abstract ImageCanvas renderImage(String id, ImageCanvas canvas, ImageResult ir,
            StatusListener2 statusListener, FilterContext2 filter) throws Exception;

    /**
     * Set the scale 
     */
    public abstract void setScale(double factor);

    /**
     * Return the filter options and settings
     */
    public abstract FilterOptions getOptions();
    /**
     * This may return null. The email filters return null here.
     */
    public abstract FilterCapabilities getSettings();
    
    /**
     * Return the page limit
     */
    public abstract int getPageLimit();
    /**
     * This is a short identifier of the filter kind, such as "HTML-INT" or "RTF-INT".
     */
    public abstract String getFilterType();

  

    /**
     * The pages laid out so far, for writing the message out page by page
     */
    public abstract PageProvider getContent();
}
