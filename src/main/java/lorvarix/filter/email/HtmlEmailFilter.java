/*
 * Filter for HTML e-mail bodies, built on BaseEmailFilter. getDocument passes the message's own
 * data source to loadDocument, which calls newDocument here to pick the editor kit and create an
 * empty document. The body is then read into that document with the same kit. isWithinLimit checks
 * the htmlDecoderMax setting, which the base class applies in single page layout.
 */
package lorvarix.filter.email;

import javax.swing.text.Document;

import app.document.ViewerSettings;
import app.filter.FilterContext2;
import app.filter.FilterCapabilities;
import app.util.PropertyAccess;

import valritor.logging.jiLogManager;

/**
 * Filter that renders an HTML e-mail
 * 
 */
public class HtmlEmailFilter extends BaseEmailFilter
{
    /**
     * Constructor. Sets up the filter and renderer
     * 
     * @param source
     *            - the object containing the source
     * @param filter
     *            - the filter object
     */
    public HtmlEmailFilter(EmailSource source, FilterContext2 filter)
    {
        super(source, filter);
    }

    @Override
    public Document getDocument() throws Exception
    {
        // The body is read from the message's own data source with no conversion.
        return super.loadDocument(message.getDataSource());
    }

    @Override
    protected Document newDocument(String mimeType, String mimeEncoding,
            boolean directLayout)
    {
        // External images are shown only when both settings are true.
        boolean showImages = PropertyAccess.getBoolean(parentId,
                ViewerSettings.allowExternalEmailImages)
                && PropertyAccess.getBoolean(parentId,
                        ViewerSettings.showExternalEmailImages);

        // This replaces the kit chosen in layout, so loadDocument reads the body with the same kit
        // that created the document.
        if (directLayout)
        {
            editorKit = new PageableEditorKit(message, showImages, parentId,
                    margin, directLayout, filter);
        }
        else
        {
            editorKit = new EmailHtmlKit(message, showImages, parentId, margin,
                    directLayout, filter);
        }

        // editorPane is null before layout and after dispose, so the new kit is installed only
        // when a pane exists.
        if (editorPane != null)
        {
            editorPane.setEditorKit(editorKit);
        }

        // Both kits must create a BodyHtmlDocument for this cast to succeed.
        BodyHtmlDocument doc = (BodyHtmlDocument)editorKit.createDefaultDocument();

        doc.putProperty("content-type", mimeType);
        doc.putProperty("stream", mimeEncoding);
        // This makes the Swing HTML reader ignore a charset given inside the HTML and keep the
        // encoding already decoded.
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);

        return doc;
    }

    @Override
    protected boolean isWithinLimit(Document doc)
    {
        int limit = PropertyAccess.getInt(parentId,
                ViewerSettings.htmlDecoderMax);

        if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
        {
            jiLogManager.logText(parentId, "htmlDecoderMax=" + limit
                    + "; document size=" + doc.getLength());
        }

        // A limit of -1 turns the check off; with a limit of 5000, a document of length 5000
        // passes and one of 5001 fails.
        return limit == -1 || doc.getLength() <= limit ? true : false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorvarix.filter.email.EmailFilter2#getPageLimit()
     */
    @Override
    public int getPageLimit()
    {
        return 1;
    }

    /**
     * Email filters have no settings
     */
    @Override
    public FilterCapabilities getSettings()
    {
        return null;
    }

    @Override
    public String getFilterType()
    {
        return "HTML-INT";
    }
}
