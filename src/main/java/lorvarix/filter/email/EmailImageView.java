/*
 * Image view for HTML email content whose getImageURL turns an img element's source into a URL. It
 * tries the email source's image resolver first, and only then, for unresolved http links when
 * allowed, the document base URL. The constructor makes images load synchronously.
 */
package lorvarix.filter.email;

import java.net.URL;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import app.filter.FilterContext2;
import ji.net.jifile.JiUrlStreamHandler;

import valritor.logging.jiLogManager;

/**
 * Image view for email content that loads its image data synchronously.
 */
public class EmailImageView extends lorvarix.filter.email.pageable.EmailImageView
{
	private EmailSource source;
	private boolean resolveExternal;
	
	String logName;

	public EmailImageView(Element elem, EmailSource attachmentResolver, boolean resolveExternal, String logName, FilterContext2 filterContext)
	{
		super(elem, logName, filterContext);
		this.source = attachmentResolver;
		this.resolveExternal = resolveExternal;
		this.logName = logName;
		setLoadsSynchronously(true);
	}


	@Override
	public URL getImageURL()
	{
		String src = (String) getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
		
		String id = (String) getElement().getAttributes().getAttribute(HTML.Attribute.ID);
	
		// Without a src attribute, the first attribute value containing src= with at least one
		// character after it supplies the rest of that value, so x src=cid:a gives cid:a.
		if (src == null) {
			
			//look for a "src=" value held in another attribute
			AttributeSet imgElements = getElement().getAttributes();
			Enumeration en = imgElements.getAttributeNames();
			Object obj;
			String objStr;
			int pos = -1;
			while(en.hasMoreElements())
			{
				obj = en.nextElement();
				objStr = imgElements.getAttribute(obj).toString();
				if(  (pos = objStr.indexOf("src=")) != -1 && pos+4<objStr.length())
				{
					src = objStr.substring(pos+4);
					break;
				}
			}
		}
	
		
		URL imageUrl = null;
		
		if(src == null)
		{
			return null;
		}
		String imgAttrVal = null;

		try 
		{
			// Without an email source the raw src is used; a resolver failure is logged and leaves
			// the value null.
			imgAttrVal = (source == null ? src : source.resolveImage(src)); 
			
		} 
		catch (Exception e) 
		{
			jiLogManager.handleException(this.logName, e);
			// The message is logged separately only when exception tracing is off.
			if(!jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION))
			{
				jiLogManager.logText(logName, e.getMessage());
			}
				
		}

		// Only unresolved http sources with external resolution enabled are resolved against the
		// document base, and a failure there yields null.
		if (( imgAttrVal == null ) && resolveExternal && src.startsWith("http"))
		{
			HTMLDocument doc = (HTMLDocument) getDocument();
			URL base = doc.getBase();
			
			try 
			{
				imageUrl = UrlResolver.resolveUrl(base, src, this.logName);
				if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					jiLogManager.logTraceText(this.logName, "External image:  " + imageUrl.toExternalForm());
			} 
			catch (Exception e) 
			{
				jiLogManager.handleException(this.logName, e);
				if(!jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION))
					jiLogManager.logText(logName, e.getMessage());
				imageUrl = null;
			}
		}
		else 
		{
			// Other values become URLs with an explicit stream handler, so the URL is built even
			// if no handler is registered globally for its protocol; an unresolved non-http source
			// returns null.
			try 
			{
				if(imgAttrVal == null)
					imageUrl = null;
				else
					imageUrl = new URL(null, imgAttrVal, new JiUrlStreamHandler(logName));
				
			} 
			catch (Exception e) 
			{
				jiLogManager.handleException(source == null ? logName : source.getLogId(), e);
				imageUrl = null;
			}
			
			
		}
		
		return imageUrl;
	}
	


}
