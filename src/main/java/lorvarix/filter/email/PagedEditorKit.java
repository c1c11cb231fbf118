package lorvarix.filter.email;

/**
 * Interface for pageable or paged editorkits
 * to support additional methods for rendering
 */
public interface PagedEditorKit
{

    /** 
     * Get the HTML for additional attachment links
     */
    String getAttachmentHtml(EmailSource source, boolean writeToHtml)
            throws Exception;

    /**
     * Reset the editorkit
     */
    void reset();

    /**
     * Get the preferred page width
     */
    int getPageWidth(int pageNum);

    /**
     * Get the preferred page height
     */
    int getPageHeight(int pageNum);
    

    /**
     * Indicate that we are configured to produce a single page
     */
    boolean isSinglePage();
}
