package lorvarix.filter.email;

import javax.swing.text.Document;

import ji.document.datasource.DocumentSource;
import app.filter.FilterContext2;

/**
 * Filter that renders an RTF e-mail
 * 
 */
public class RtfEmailFilter extends HtmlEmailFilter
{
    /**
     * Constructor. Sets up the filter and renderer
     * 
     * @param source
     *            - the object containing the source
     * @param filter
     *            - the filter object
     */
    public RtfEmailFilter(EmailSource source, FilterContext2 filter)
    {
        super(source, filter);
    }

    @Override
    public Document getDocument() throws Exception
    {
        // The RTF body is converted to HTML first, then loaded through the HTML path, so the HTML
        // kits and size limit apply.
        DocumentSource source = EmailFilter3.convertRtfToHtml(message,
                parentId, getLogger());

        return super.loadDocument(source);
    }

    @Override
    public String getFilterType()
    {
        return "RTF-INT";
    }

}
