package lorvarix.filter.email;

import javax.swing.text.Document;

/**
 * Extension to the basic document interface needed
 * to set the base location of the document
 */
public interface ContentDocument extends Document
{
    /**
     * Set the base location of the document
     * @param s
     */
    void setBaseLocation(String s) throws Exception;
}
