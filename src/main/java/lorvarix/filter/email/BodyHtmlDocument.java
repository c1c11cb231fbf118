/*
 * Builds a Swing HTML document for an email body and parses it through its own reader. The reader
 * drops text inside object blocks and title elements, maps object tags to a block tag of its own,
 * and stores param name and value pairs on the last parsed element spec. It also records every img
 * src, minus a leading "cid:", in a set that the document and each reader share, so the set fills
 * while parsing and is read afterwards through getCidReferences. Outside single-page mode, inline
 * styles that name a page-break property gain page-break attributes, and hex block background
 * colours are rewritten when the pageable colour parser reads them differently from Color.decode.
 */
package lorvarix.filter.email;

import java.awt.Color;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import lorvarix.filter.email.pageable.PageableCss;
import lorvarix.filter.email.pageable.PageableHtmlDocument;

public class BodyHtmlDocument extends PageableHtmlDocument implements ContentDocument
{
    /**
     * Image src values collected by the readers. The same instance goes to every BodyReader, so
     * repeated parses add to one set, and repeated sources collapse into a single entry.
     */
    private HashSet cidReferences;

    public BodyHtmlDocument(String owner)
    {
        super(owner);
        // Must exist before getReader runs, since each reader keeps a reference to this set rather
        // than its own copy.
        cidReferences = new HashSet();

        //disable the ability to process unknown tags.
        setPreservesUnknownTags(false);
    }

    public BodyHtmlDocument(StyleSheet styles, String owner)
    {
        super(styles, owner);

        cidReferences = new HashSet();

        //disable the ability to process unknown tags.
        setPreservesUnknownTags(false);
    }

    /**
     * Depth 1 checks only the root's direct children, so a BODY directly under HTML is found but a
     * BODY nested deeper is not. Returns null when no child matches, and throws when the root is
     * not named HTML.
     */
    public Element getBodyElement() throws Exception
    {
        return this.findElement("BODY", 1);
    }

    /**
     * Returns null when the document has no root element. Otherwise the root's name is checked
     * first, so a non-HTML root throws before any search.
     */
    private Element findElement(String name, int depth) throws Exception
    {
        Element ret = null;

        Element root = this.checkRootElement();
        if(root != null)
            ret = this.searchElement(name, root, depth);

        return ret;
    }

    /**
     * A null root is passed through unchanged. Only a root whose name differs from HTML, in any
     * letter case, raises the exception, and the message includes the name that was found.
     */
    private Element checkRootElement() throws Exception
    {
        Element root = getDefaultRootElement();

        //check root name
        if(root != null && !"HTML".equalsIgnoreCase(root.getName()))
            throw new Exception("Invalid document: no root HTML element.  Found: '" + root.getName() + "'");

        return root;
    }

    /**
     * Depth-first search in document order. Each child is compared first and then searched below
     * before the next sibling is tried, so a deep match under an earlier child wins over a shallow
     * match in a later one. Depth 0 returns null at once, while a negative depth never reaches 0
     * and so searches the whole subtree.
     */
    private Element searchElement(String name, Element root, int depth)
    {
        Element ret = null;

        if(depth != 0)
        {
            int nchildren = root.getElementCount();
            for(int i = 0; i < nchildren; i++)
            {
                ret = root.getElement(i);
                if(name.equalsIgnoreCase(ret.getName()))
                    break;

                // Overwrites ret with the subtree result, so when no child matches, the loop ends
                // with null rather than the last child visited.
                ret = this.searchElement(name, ret, depth - 1);
                if(ret != null)
                    break;
            }
        }

        return ret;
    }

    /**
     * Inserts the given string as HTML content at the start of the body element. Throws when there
     * is no body, and getBodyElement itself throws for a non-HTML root.
     */
    @Override
    public void setBaseLocation(String url) throws Exception
    {
        Element body = this.getBodyElement();
        if(body != null)
            this.insertAfterStart(body, url);
        else
            throw new Exception("Invalid document.");
    }

    @Override
	public HTMLEditorKit.ParserCallback getReader(int pos)
    {
        // A URL stream description becomes the document base, so relative references resolve
        // against it. Each call then builds a new reader at the given offset that writes into the
        // shared cid set.
        Object sdoc = getProperty(Document.StreamDescriptionProperty);
        if(sdoc instanceof URL)
            setBase((URL)sdoc);

        return new BodyReader(pos, this.cidReferences);
    }

    public HashSet getCidReferences()
    {
        return this.cidReferences;
    }

    /**
     * Parser callback that checks its own tag actions and aliases before the standard HTMLReader
     * handling. Tags with a custom action never reach the parent's start or end handling.
     */
    public class BodyReader extends HTMLDocument.HTMLReader
    {
        /**
         * Resolves the attribute key for "src" once, and collectImageSrc uses it to look up image
         * sources.
         */
        private final HTML.Attribute srcAttribute = HTML.getAttributeKey("src");

        /**
         * Registered only for SPAN. The span's tag entry is added to the character attributes and
         * then removed again, so only the parsed style declaration in spanStyle stays in effect
         * for the span's text.
         */
        class CharacterTagAction extends HTMLDocument.HTMLReader.CharacterAction
        {
            CharacterTagAction()
            {
            }

            @Override
            public void start(HTML.Tag t, MutableAttributeSet attr)
            {
                pushCharacterStyle();
                if (attr.isDefined(HTMLEditorKit.ParserCallback.IMPLIED))
                    attr.removeAttribute(HTMLEditorKit.ParserCallback.IMPLIED);

                charAttr.addAttribute(t, attr.copyAttributes());
                if(spanStyle != null)
                    charAttr.addAttributes(spanStyle);
                if (charAttr.isDefined(HTML.Tag.SPAN))
                    charAttr.removeAttribute(HTML.Tag.SPAN);
                if (attr.isDefined(HTML.Attribute.LANG))
                {
                    String lang = (String)attr.getAttribute(HTML.Attribute.LANG);
                }
                if (attr.isDefined(HTML.Attribute.DIR))
                {
                    String dir = (String)attr.getAttribute(HTML.Attribute.DIR);
                }
            }

            @Override
            public void end(HTML.Tag t)
            {
                // Restores the character attributes pushed in start, so start and end calls must
                // come in pairs.
                popCharacterStyle();
            }
        }

        /**
         * Registered for TITLE. The inHidden flag makes handleText drop the title's text. The flag
         * is a plain boolean, so it is cleared by the first end call it sees.
         */
        class HiddenTagAction extends HTMLDocument.HTMLReader.HiddenAction
        {

            HiddenTagAction()
            {
            }

            @Override
            public void start(HTML.Tag t, MutableAttributeSet attr)
            {
                inHidden = true;
            }

            @Override
            public void end(HTML.Tag t)
            {
                inHidden = false;
            }

            boolean isEmpty(HTML.Tag t)
            {
                return false;
            }
        }

        /**
         * Registered for PARAM. A param produces no element of its own; its attributes are
         * attached to the spec parsed just before it. Any other tag falls back to the standard
         * special handling.
         */
        class ParamTagAction extends HTMLDocument.HTMLReader.SpecialAction
        {

            ParamTagAction()
            {
            }

            @Override
            public void start(HTML.Tag t, MutableAttributeSet a)
            {
                if(t == HTML.Tag.PARAM)
                    addParamAttribute(a);
                else
                    super.start(t, a);
            }

            @Override
            public void end(HTML.Tag t)
            {
                if(t != HTML.Tag.PARAM)
                    super.end(t);
            }

            /**
             * Needs both name and value. For example, name="movie" value="a.swf" becomes the
             * attribute "param:movie" with value "a.swf" on the last spec in parseBuffer. That
             * buffer must hold at least one spec, since lastElement throws on an empty vector.
             */
            void addParamAttribute(AttributeSet set)
            {
                String key = (String)set.getAttribute(HTML.Attribute.NAME);

                String value = (String)set.getAttribute(HTML.Attribute.VALUE);

                if(key != null && value != null)
                {
                    DefaultStyledDocument.ElementSpec last = parseBuffer.lastElement();

                    MutableAttributeSet attrs = (MutableAttributeSet)last.getAttributes();

                    //store the param on the last parsed element spec
                    attrs.addAttribute("param:" + key, value);
                }
            }
        }

        /**
         * Registered for OBJECT_TAG. A depth counter keeps inBlock true until the outermost object
         * closes. With two nested objects, depth goes 1, 2, then 1 with inBlock still true, then 0
         * with inBlock false. Extra ends never push the depth below zero.
         */
        public class BlockTagAction extends HTMLDocument.HTMLReader.BlockAction
        {
            public BlockTagAction()
            {
            }

            @Override
			public void start(HTML.Tag t, MutableAttributeSet attr)
            {
                blockDepth++;
                inBlock = true;
                super.start(t, attr);
            }

            @Override
			public void end(HTML.Tag t)
            {
                if(blockDepth > 0)
                    blockDepth--;
                inBlock = blockDepth > 0;
                super.end(t);
            }
        }

        /**
         * Style declaration parsed from the latest span's style attribute, or null when that span
         * had none. CharacterTagAction reads it.
         */
        AttributeSet spanStyle;
        /**
         * Maps a tag to the tag that replaces it. Each handle method applies this mapping before
         * any other check, so HTML.Tag.OBJECT is always seen as OBJECT_TAG.
         */
        Hashtable tagAliases;
        Hashtable tagActions;
        HashSet cids;
        /**
         * A single flag, not a stack, so nested spans clear it at the first span end.
         */
        boolean inSpan;
        boolean inBlock;
        int blockDepth;
        boolean inHidden;

        public BodyReader(int offset, HashSet cidReferences)
        {
            // Standard HTMLReader arguments: insert at offset with no element pops or pushes
            // before insertion and no specific insert tag.
            super(offset, 0, 0, null);
            inSpan = false;
            inBlock = false;
            inHidden = false;
            tagActions = new Hashtable();

            cids = cidReferences;


            //custom actions for object, span, param and title tags
            tagActions.put(OBJECT_TAG, new BlockTagAction());
            tagActions.put(HTML.Tag.SPAN, new CharacterTagAction());
            tagActions.put(HTML.Tag.PARAM, new ParamTagAction());
            tagActions.put(HTML.Tag.TITLE, new HiddenTagAction());

            //this stores tags that should be used in place of another tag
            tagAliases = new Hashtable();

            //always use the OBJECT_TAG in place of object tag;
            tagAliases.put(HTML.Tag.OBJECT, OBJECT_TAG);
        }

        @Override
		public void handleText(char data[], int pos)
        {
            // Text inside an object block or a title is discarded. For example, fallback text
            // between object tags never reaches the document.
            if(!inBlock && !inHidden)
                super.handleText(data, pos);
        }

        /**
         * Order matters: aliasing first, then page-break marking, then dispatch. A span is handled
         * first, then any tag with a custom action, then img (which records its src before default
         * handling), and finally the standard reader.
         */
        @Override
		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos)
        {
            //check tag aliases -- find the true-alias for this tag
            if(tagAliases.containsKey(t))
                t = (HTML.Tag)tagAliases.get(t);

            if(!isSinglePage())
            {
                //now we rewrite any ji_inlined css content and replace it with internal styles.
                if(a.isDefined(HTML.Attribute.STYLE))
                {
                    final String style = (String)a.getAttribute(HTML.Attribute.STYLE);
                    // Only the presence of the property name in the style text is tested, so any
                    // value given for it still results in "always" being added.
                    if(style.indexOf(PageableCss.PageBreakAttribute.PAGE_BREAK_BEFORE.toString()) > -1)
                        a.addAttribute(PageableCss.PageBreakAttribute.PAGE_BREAK_BEFORE, "always");
                    if(style.indexOf(PageableCss.PageBreakAttribute.PAGE_BREAK_AFTER.toString()) > -1)
                        a.addAttribute(PageableCss.PageBreakAttribute.PAGE_BREAK_AFTER, "always");
                }
            }

            if(t == HTML.Tag.SPAN)
            {
                //replace the span's inline style with its parsed declaration.
                if(a.isDefined(HTML.Attribute.STYLE))
                {
                    String key = (String)a.getAttribute(HTML.Attribute.STYLE);
                    a.removeAttribute(HTML.Attribute.STYLE);
                    spanStyle = BodyHtmlDocument.this.getStyleSheet().getDeclaration(key);
                    a.addAttributes(spanStyle);
                }
                else
                    spanStyle = null;

                inSpan = true;
                HTMLDocument.HTMLReader.TagAction action = (TagAction)tagActions.get(t);
                if(action != null)
                    action.start(t, a);
            }
            else if(tagActions.containsKey(t))
            {
                HTMLDocument.HTMLReader.TagAction action = (TagAction)tagActions.get(t);
                if(action != null)
                    action.start(t, a);
            }
            else if(t == HTML.Tag.IMG)
            {
                this.collectImageSrc(t, a);
                super.handleStartTag(t,a,pos);
            }
            else
                super.handleStartTag(t, a, pos);
        }

        @Override
		public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos)
        {
            //check tag aliases -- find the true-alias for this tag
            if(tagAliases.containsKey(t))
                t = (HTML.Tag)tagAliases.get(t);

            // An empty span tag acts as a toggle: it closes the current span if one is open, and
            // opens a new one otherwise.
            if(t == HTML.Tag.SPAN)
            {
                //a simple span tag closes an open span, otherwise it opens one.
                if(inSpan)
                    handleEndTag(t, pos);
                else
                    handleStartTag(t, a, pos);
            }
            else if(tagActions.containsKey(t))
            {
                // An empty tag has no separate end, so its custom action gets start and end back
                // to back. A param, for example, is stored by start and then ignored by end.
                HTMLDocument.HTMLReader.TagAction action = (TagAction)tagActions.get(t);
                if(action != null)
                {
                    action.start(t, a);
                    action.end(t);
                }
            }
            else if(t == HTML.Tag.IMG)
            {
                this.collectImageSrc(t, a);
                super.handleSimpleTag(t,a,pos);
            }
            else
                super.handleSimpleTag(t, a, pos);
        }

        @Override
		public void handleEndTag(HTML.Tag t, int pos)
        {
            //check tag aliases -- find the true-alias for this tag
            if(tagAliases.containsKey(t))
                t = (HTML.Tag)tagAliases.get(t);

            // inSpan is cleared only when a span action is registered, which the constructor
            // always does.
            if(t == HTML.Tag.SPAN)
            {
                HTMLDocument.HTMLReader.TagAction action = (TagAction)tagActions.get(t);
                if(action != null)
                {
                    inSpan = false;
                    action.end(t);
                }
            }
            else if(tagActions.containsKey(t))
            {
                HTMLDocument.HTMLReader.TagAction action = (TagAction)tagActions.get(t);
                if(action != null)
                    action.end(t);
            }
            else
                super.handleEndTag(t, pos);
        }

        /**
         * Only String src values are kept. For example, "cid:part1" is stored as "part1",
         * "images/a.png" is stored unchanged, and a bare "cid:" (length 4) is stored as it is.
         */
        private void collectImageSrc(HTML.Tag t, MutableAttributeSet a)
        {
            Object src = a.getAttribute(this.srcAttribute);

            Object att = a.getAttributeNames();

            if(src instanceof String)
            {
                String url = (String)src;
                if(url.startsWith("cid:") && url.length() > 4)
                    url = url.substring(4);

                this.cids.add(url);
            }
        }

        /**
         * Color.decode reads a "#" value as one integer, so "#FFF" becomes 0x000FFF rather than
         * white. When PageableCss.parseColor gives a different colour, the original attribute is
         * removed and the converted colour is stored under the CSS background-color key, even when
         * the original key was bgcolor. Values that Color.decode rejects are left untouched.
         */
        private void replaceHexColor(MutableAttributeSet attrs, Object key)
        {
            //a hex color that our conversion class reads differently from awt's Color.decode
            //is replaced by a css background color attribute before super.blockOpen() is called.

            Object o = attrs.getAttribute(key);
            if(o != null)
            {
                String s_color = o.toString();

                if(s_color.startsWith("#"))
                {
                    //convert the input string to a awt color
                    Color awtColor;
                    try
                    {
                        awtColor = Color.decode(o.toString());
                    }
                    catch(NumberFormatException e)
                    {
                        return;
                    }


                    //retrieve an awt color object from our conversion class.
                    Color convertedColor = PageableCss.parseColor(s_color);

                    if(!convertedColor.equals(awtColor))
                    {
                        //this background color is now invalid, remove it from the attrs set and
                        //insert a new one that can be properly set.
                        attrs.removeAttribute(key);

                        PageableCss.ColorValue b_color = new PageableCss.ColorValue(convertedColor);
                        if(b_color != null)
                            attrs.addAttribute(CSS.Attribute.BACKGROUND_COLOR, b_color);
                    }
                }
            }
        }

        /**
         * Colours are fixed before super.blockOpen builds the element. When both keys are
         * rewritten, the bgcolor result replaces the CSS value written first, because both use the
         * same key.
         */
        @Override
		protected void blockOpen(HTML.Tag t, MutableAttributeSet attr)
        {
            if (attr.getAttribute(CSS.Attribute.BACKGROUND_COLOR) != null)
            {
                this.replaceHexColor(attr, CSS.Attribute.BACKGROUND_COLOR);
            }
            if(attr.getAttribute(HTML.Attribute.BGCOLOR) != null)
            {
                this.replaceHexColor(attr, HTML.Attribute.BGCOLOR);
            }

            super.blockOpen(t, attr);
        }
    }



    /**
     * A tag instance of its own, distinct from HTML.Tag.OBJECT, so the parent reader's object
     * handling is bypassed. The reader compares tags with ==, so it relies on this single static
     * instance.
     */
    public static final HTML.Tag OBJECT_TAG = new ObjectTag("object", false, true);

    /**
     * Exists so the protected HTML.Tag constructor can be called.
     */
    public static class ObjectTag extends HTML.Tag
    {
        public ObjectTag(String id, boolean causeBreak, boolean isBlock)
        {
            super(id, causeBreak, isBlock);
        }
    }

    /**
     * HTMLDocument keeps its style sheet as the attribute context, so this cast returns the sheet
     * that span styles are parsed against.
     */
    @Override
    public StyleSheet getStyleSheet()
    {
        return (StyleSheet)getAttributeContext();
    }

    @Override
    public String toString()
    {
        return super.toString();
    }
}
