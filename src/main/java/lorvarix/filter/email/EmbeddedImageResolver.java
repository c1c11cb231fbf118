/*
 * Resolves image references from email HTML to local files extracted from the message's
 * attachments, and records each reference it is asked about. initialize must run first: it binds
 * the email source and gives it the same referenced-id set that resolveFileUrl fills.
 * openImageStream resolves a reference and opens the resulting file.
 */
package lorvarix.filter.email;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;

import app.document.ImageRef;
import app.document.ViewerSettings;
import ji.document.datasource.FileSource;
import app.io.BinaryReader;
import app.net.DataSourceLoader;

import valritor.logging.jiLogManager;

public class EmbeddedImageResolver
{
	private EmailSource source;
	private Object context;
	private String logName;
	private DataSourceLoader urlConnector;
	private HashSet<String> referencedIds = new HashSet<String>();
	
	public void initialize(EmailSource source, Object context, String logName)
	{
		this.source = source;
		this.context = context;
		this.logName = logName;
		this.urlConnector = new DataSourceLoader(logName);
		source.setReferencedSources(referencedIds);
	}
	
	public String resolveFileUrl(String imgRef)
	{
		String out = null;
		try
		{
			if(imgRef == null)
				return null;
			
			boolean attachmentFound = false;
			ImageRef[] attachments = source.getAttachments(false);
			ImageRef attachment = null;
			String ref = imgRef;
			ref = decodeCid(ref);
			referencedIds.add(ref);
			if(attachments != null)
			{
				for(int i=0; i<attachments.length; ++i)
				{
					// The first attachment whose internal id or file name matches, ignoring case,
					// is used.
					if(ref.equalsIgnoreCase(attachments[i].internalId) || ref.equalsIgnoreCase(attachments[i].getFilename()))
					{
						attachmentFound = true;
						attachment = attachments[i];
						if((ViewerSettings.hasChoiceFor(logName, ViewerSettings.attachmentAnnotationsOption, 1) || ViewerSettings.isBooleanSet(logName, ViewerSettings.attachmentLogicalIndex)) && attachment.isIndexed())
						{
							// The negated array position is stored as the page index, so the
							// attachment at index 3 gets -3.
							attachment.setPageIndex(-i);
						}
						break;
					}
				}
			}

			if(attachmentFound)
			{
				urlConnector.loadSource(logName, attachment, source, true);
				if(ViewerSettings.isBooleanSet(logName, ViewerSettings.customEmailImageRender))
				{
					if(attachment.localFilename.startsWith("/"))
						out = "file://" + attachment.localFilename;
					else
						out = "file:///" + attachment.localFilename;
				}
				else
				{
					out = "jifile:///" + attachment.localFilename;
				}
			}

			this.source.setReferencedSources(referencedIds);
		}
		catch(Exception e){jiLogManager.handleException(logName, e);}
		return out;
	}
	
	public static String decodeCid(String ref) throws UnsupportedEncodingException 
	{
		String out = ref;
		if(ref.startsWith("cid:") && ref.length() > 4)
		{
			out = ref.substring(4);
		}
		else if(ref.startsWith("file:"))
		{
			int pos = ref.lastIndexOf('/');
			if(pos != -1 && pos+1 < ref.length())
			{
				String filename = ref.substring(ref.lastIndexOf('/')+1);
				out = URLDecoder.decode(filename, "UTF-8");
			}
		}
		return out;
	}
	
	public BinaryReader openImageStream(String url) throws IOException
	{
		String fileUrl = this.resolveFileUrl(url);
		if(fileUrl != null)
		{
			//if it is a jifile URL, strip off the protocol
			if(fileUrl.startsWith("jifile://"))
			{
				fileUrl = fileUrl.substring(9);
				return new FileSource(fileUrl).openWriter(false, true, 2048, this.logName, true, true, false);
			}
			else if(fileUrl.startsWith("file://"))
			{
				fileUrl = fileUrl.substring(7);
				return new FileSource(fileUrl).openWriter(false, true, 2048, this.logName, false, false, false);
			}
			else
				return new FileSource(fileUrl).openWriter(false, true, 2048, this.logName, false, false, false);
		}
		else
			return null;
	}
}
