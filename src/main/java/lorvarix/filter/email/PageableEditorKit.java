/*
 * HTMLEditorKit set up for paged email rendering. createDefaultDocument builds a BodyHtmlDocument
 * with the first margin rule and the default style rules, a parser shared across documents, and
 * synchronous loading. The view factory, created once per kit, uses EmailImageView for img
 * elements and the standard factory for everything else. Header HTML comes from HeaderFormatter,
 * and the singleLogo flag decides isSinglePage.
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

import app.filter.FilterContext2;
import app.util.CommonUtil;

import valritor.logging.jiLogManager;

public class PageableEditorKit extends HTMLEditorKit implements PagedEditorKit
{
    private String ownerName;
	private final FilterContext2 handler;
    private HTMLEditorKit.Parser parser;

    public PageableEditorKit(EmailSource pageable, boolean multiPageMode, String logName, int margin, boolean singleLogo, FilterContext2 handler){
		this.handler = handler;
        // The margin is kept as a string so it can be placed into the padding rule text.
        this.viewFactory = new PageableViewFactory(pageable,multiPageMode);
        this.margin = margin+"";
        this.flag = singleLogo;
        ownerName = logName;
    }

    /**
     * Loads ParserDelegator by reflection. On any failure it logs the error and falls back to the
     * superclass parser. The cached instance is set on every document this kit creates.
     */
    @Override
    protected HTMLEditorKit.Parser getParser()
    {
        //the parser is created once and cached.
        if(this.parser == null)
        {
            String parser_name = "javax.swing.text.html.parser.ParserDelegator";
            try
            {
                this.parser = (HTMLEditorKit.Parser)Class.forName(parser_name).newInstance();
            }
            catch(Throwable t)
            {
                jiLogManager.handleException(this.ownerName, t);

                //if an error occurred, we will try the default parser.
                this.parser = super.getParser();
            }
        }

        return this.parser;
    }

    @Override
    public Document createDefaultDocument()
    {
    	// Style index 0 selects equal padding on all sides. For example, margin 20 gives "body {
    	// padding: 20px; ... }".
    	return createDocument(0);
    }

    @Override
    public String getAttachmentHtml(EmailSource source, boolean multiPageMode) throws Exception{
		return HeaderFormatter.buildHeaderHtml(source,multiPageMode, ownerName);
    }

    private Document createDocument(int style)
    {
        BodyHtmlDocument doc = new BodyHtmlDocument(this.ownerName);
        StyleSheet styles = doc.getStyleSheet();

        //add the margin rules
        styles.addRule(CommonUtil.replaceAll(this.MARGIN_RULES[style], "<margin>", margin));

        //installs a set of default style rules for html elements.
        int nrules = this.DEFAULT_STYLE_RULES.length;
        for(int i = 0; i < nrules; i++)
            styles.addRule(this.DEFAULT_STYLE_RULES[i]);

        doc.setParser(this.getParser());
        // In Swing, a negative priority loads the document synchronously on the calling thread,
        // and the token threshold sets how many parsed tokens are buffered before each insertion
        // into the document.
        doc.setAsynchronousLoadPriority(-1);
        doc.setTokenThreshold(100);

        return doc;
    }

    private ViewFactory viewFactory;

    @Override
    public boolean isSinglePage(){
        return this.flag;
    }
    @Override
    public ViewFactory getViewFactory()
    {
        return viewFactory;
    }

    @Override
    public void reset(){
    	if(viewFactory!=null){
    		((PageableViewFactory)viewFactory).clear();
    	}
    }

	private String margin = "";
	private boolean flag=false;
	@Override
	public int getPageHeight(int pageIndex){
		return 0;
	}
	@Override
	public int getPageWidth(int pageIndex){
		return 0;
	}
	public class PageableViewFactory extends HTMLEditorKit.HTMLFactory
	{
		private EmailSource pageable;
		private boolean multiPageMode = false;
		private javax.swing.text.View view;
		private int index;

		public PageableViewFactory(EmailSource pageable,boolean multiPageMode)
		{
			this.pageable = pageable;
			this.multiPageMode = multiPageMode;
			this.view = null;
			this.index = 0;
		}

		/**
		 * An element with a "$ename" attribute is treated as having no tag, so it goes to the
		 * standard factory. Only img elements get EmailImageView, which receives the email source,
		 * page mode, owner name and filter context.
		 */
		@Override
		public javax.swing.text.View create(Element elem)
		{

			View view = null;

			AttributeSet set = elem.getAttributes();

			//resolve the tag of the element
			Object o = (set.getAttribute("$ename") != null) ? null : set.getAttribute(StyleConstants.NameAttribute);
			if(o instanceof HTML.Tag)
			{
				HTML.Tag tag = (HTML.Tag)o;

				//check for image nodes
				if(tag == HTML.Tag.IMG)
                    view = new EmailImageView(elem,this.pageable, this.multiPageMode, ownerName, handler);
				else
					view = super.create(elem);
			}
			else
				view = super.create(elem);
			return view;
		}
		
		public void clear(){
			
		}
	}
	
	/**
	 * Four padding variants: all sides; top, right and left with no bottom; left and right only;
	 * and right, bottom and left with no top. Every "<margin>" placeholder is replaced with the
	 * margin value.
	 */
	private static final String[] MARGIN_RULES = {"body { padding: <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
                "body { padding: <margin>px <margin>px 0px <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
                "body { padding: 0px <margin>px 0px <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }",
                "body { padding: 0px <margin>px <margin>px <margin>px;  font-family: Verdana, Arial, san-serif; font-size: 12pt; }"};


    /**
     * Added in order after the margin rule, so a later rule for the same selector overrides an
     * earlier one in the usual style-sheet way.
     */
    private static final String[] DEFAULT_STYLE_RULES = {
    "p { margin-top: 12px;}",
    "pre { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }",
    "a { color: blue; text-decoration: underline; }",
    ".messageHeader { width: 100%; border: none; border-collapse: collapse; background-color: #D2D2D2; }",
    ".messageHeaderTitle { border: none; font-family: Calibri,sans-serif; font-weight: bold; font-size: 12pt; text-align: left; vertical-align: top; padding: 2px 5px 2px 10px;background-color: #D2D2D2; }",
    ".messageHeaderData {border: none; font-family: Calibri,sans-serif; font-size: 12pt; text-align: left; padding: 2px 10px 2px 2px;background-color: #D2D2D2; }",
    ".paddingRow { padding: 0px; font-size: 5pt;}",

    "STRONG {font-weight: bold; } ",
    "em {font-style: italic; } ",
    "big {font-size: larger; } ",
    "small {font-size: smaller; } ",

    "code { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; } ",
    "tt { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; } ",
    "dd {text-indent:  15px; }",
    " blockquote {margin: 10px 20px 10px 20px; }",
    "caption { font-size: smaller; }",
    "cite {font-style: italic; };",
    "dfn {font-style: italic; };",
    "samp { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }",
    "kbd { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }",
    "var {font-style: italic; };",
    "s { text-decoration: line-through; }"};
}
