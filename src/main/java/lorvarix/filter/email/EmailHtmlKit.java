/*
 * Renders email messages as paged HTML. The constructor stores the margin as text and builds a
 * view factory tied to the email source. createDefaultDocument builds a BodyHtmlDocument with its
 * own stylesheet: a body padding rule comes first, taken from a page template with the margin
 * filled in (or 0 when not single page), followed by fixed style rules. The document uses the
 * kit's lazily created parser. The view factory gives IMG elements an EmailImageView and passes
 * every other element to the paged factory. Page sizes come from the superclass.
 */
package lorvarix.filter.email;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import lorvarix.filter.email.pageable.PageableHtmlKit;
import lorvarix.filter.email.pageable.PageableStyleSheet;

import app.filter.FilterContext2;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

/**
 * HTML editor kit used to render email messages in pages.
 */
public class EmailHtmlKit extends PageableHtmlKit implements PagedEditorKit
{
	/**
	 * Set once in the constructor; reset casts it back to HtmlViewFactory.
	 */
	private ViewFactory	viewFactory;
	/** Body padding in pixels, as text */
	private String marginValue;
	private boolean marginEnabled;
	private String documentId;
	/** HTML Parser to use */
	private HTMLEditorKit.Parser parser;

	public EmailHtmlKit( EmailSource source, boolean imagesAllowed, String documentId, int margin, 
											boolean marginEnabled, FilterContext2 context)
	{
		super( documentId, context);
		viewFactory = new HtmlViewFactory( source, imagesAllowed);
		// The margin becomes decimal text for the "<margin>" placeholders, for example 8 becomes
		// "8".
		marginValue = "" + margin;
		// Also the result of isSinglePage, so the margin padding is applied only when this is
		// true.
		this.marginEnabled = marginEnabled;
		this.documentId = documentId;
	}

	/** Returns an HTML parser, of which there is only one per instance */
	@Override
    protected HTMLEditorKit.Parser getParser()
	{
		// Created on first call; later calls return the same parser.
		if ( parser == null)
		{
			try
			{
				// Loaded by reflection; any Throwable, including a class-loading error, is logged
				// and the superclass parser is used instead.
				parser = (HTMLEditorKit.Parser) Class.forName( "javax.swing.text.html.parser.ParserDelegator").newInstance();
			}
			catch ( Throwable ex)
			{
				jiLogManager.handleException( documentId, ex);
				parser = super.getParser();
			}
		}
		
		return parser;
	}

	/**
	 * The default document used by the editor kit.
	 */
	@Override
    public Document createDefaultDocument()
	{
		// Mode 0 selects the first template, which pads all four sides.
		return createDocument( 0);
	}

	/**
	 * Gets the HTML for attachments and other info
	 */
	@Override
    public String getAttachmentHtml( EmailSource src, final boolean editable)
	throws Exception
	{
		return HeaderFormatter.buildHeaderHtml( src, editable, documentId);
	}

	/**
	 * Creates a document whose body padding comes from the given page template.
	 */
	private Document createDocument( int mode)
	{
		StyleSheet styleSheet = new PageableStyleSheet();
		BodyHtmlDocument doc = new BodyHtmlDocument( styleSheet, documentId);
		// The mode indexes PAGE_TEMPLATES, so valid modes are 0 to 3.
		String body = PAGE_TEMPLATES[ mode];
		
		// With the margin enabled and a margin of 10, template 0 becomes "body { padding: 10px;
		// ...}"; otherwise every placeholder becomes 0.
		if ( !isSinglePage())
			body = ViewerUtil.replaceAll( body, "<margin>", "0");
		else
			body = ViewerUtil.replaceAll( body, "<margin>", marginValue);
			
		// The body rule is added before STYLE_RULES on each new document.
		styleSheet.addRule( body);
		
		for ( int i = 0; i < STYLE_RULES.length; i++)
			styleSheet.addRule( STYLE_RULES[ i]);
		
		doc.setParser( getParser());
		// A negative priority makes Swing load the document synchronously rather than on a
		// background thread.
		doc.setAsynchronousLoadPriority( -1);
		// Swing buffers this many parsed tokens before inserting them into the document.
		doc.setTokenThreshold( 100);
		return doc;
	}

	@Override
    public boolean isSinglePage()
	{
		return marginEnabled;
	}
	
	@Override
    public StyleSheet getStyleSheet()
	{
		return super.getStyleSheet();
	}

	@Override
    public ViewFactory getViewFactory()
	{
		return viewFactory;
	}
	
	@Override
    public void reset()
	{
		if ( viewFactory != null)
			((HtmlViewFactory)viewFactory).reset();
	}

	@Override
    public int getPageHeight( int pageIndex)
	{
		// The double height is truncated, so 792.9 becomes 792.
		return (int) super.getPageSize( pageIndex).getHeight();
	}

	/**
	 * Returns page width in pixels.
	 */
	@Override
    public int getPageWidth( int pageIndex)
	{
		return (int) super.getPageSize( pageIndex).getWidth();
	}

	/**
	 * CSS padding order is top, right, bottom, left: template 0 pads all sides, 1 omits the
	 * bottom, 2 pads only left and right, 3 omits the top.
	 */
	private static final String [] PAGE_TEMPLATES = {
		  "body { padding: <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
		  "body { padding: <margin>px <margin>px 0px <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
		  "body { padding: 0px <margin>px 0px <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
		  "body { padding: 0px <margin>px <margin>px <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }"
	};

	private static final String [] STYLE_RULES = {
	 		"p { margin-top: 12px;}",
			"pre { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }",
			"a { color: blue; text-decoration: underline; }",
			".messageHeader { width: 100%; border: none; border-collapse: collapse; background-color: #D2D2D2; }",
			".messageHeaderTitle { border: none; font-family: Calibri,sans-serif; font-weight: bold; font-size: 12pt; text-align: left; vertical-align: top; padding: 2px 5px 2px 10px;background-color: #D2D2D2; }",
			".messageHeaderData {border: none; font-family: Calibri,sans-serif; font-size: 12pt; text-align: left; padding: 2px 10px 2px 2px;background-color: #D2D2D2; }",
			".paddingRow { padding: 0px; font-size: 5pt;}"
	};

	/**
	 * Creates the view of the document.
	 */
	public class HtmlViewFactory extends PageableHtmlKit.PagedViewFactory {
		private EmailSource pageSource;
		private boolean imagesAllowed;
		private View 	cachedView;
		private int		counter;

		public HtmlViewFactory( EmailSource source, boolean imagesAllowed)
		{
			pageSource = source;
			this.imagesAllowed = imagesAllowed;
			cachedView = null;
			counter = 0;
		}
	
		@Override
        public View create( Element e)
		{
			View view = null;
			AttributeSet attrs = e.getAttributes();
			// Elements carrying an "$ename" attribute are treated as having no tag and go to the
			// superclass factory.
			Object tag = (attrs.getAttribute("$ename")) != null ? null : attrs.getAttribute(StyleConstants.NameAttribute);
			
			if ( tag instanceof HTML.Tag)
			{
				// Images get an EmailImageView built from the source, the image flag, the document
				// id and the outer kit's context.
				if ( ((HTML.Tag) tag) == HTML.Tag.IMG)
				{
					view = new EmailImageView( e, pageSource, imagesAllowed, documentId, EmailHtmlKit.this.context);
				}
				else
					view = super.create( e);
			}
			else		// Not an HTMLTag..
			{
				view = super.create( e);
			}
			
			return view;
		}
		
		public void reset()
		{
		}
	}

}
