/*
 * Reads an EML byte stream into MIME parts and serves it as an email source. The constructor
 * parses the top-level MimePart from offset 0 and records whether it is valid. initialize loads
 * part data and builds one ImageRef per collected attachment. addPart sorts each part it receives
 * into the text part (HTML preferred) or the attachment list. getDataSource decodes the text part
 * into a temporary file, wrapping plain text in HTML. copyPart streams a part's byte range from
 * the shared reader, which is reset to offset 0 after construction and after initialize. Embedded
 * images go through a lazily created EmbeddedImageResolver, and dispose deletes the temporary
 * file.
 */
package lorvarix.filter.email.eml;

import lorvarix.filter.email.EmailSource;
import lorvarix.filter.email.EmbeddedImageResolver;
import lorvarix.filter.email.HtmlLineWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import app.document.ImageRef;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import ji.document.datasource.FileSource;
import app.filter.FilterContext2;
import app.io.BinaryReader;
import app.io.ByteSinkStream;
import app.io.CacheStreamOpener;
import app.io.DataSink;
import app.io.FileUtils;
import app.io.StreamFactory;
import ji.net.multipart.Headers;
import ji.res.Messages;
import app.util.Base64Encoder;
import app.util.CacheUtils;
import app.util.FlaggedOutputStream;
import app.util.FragmentParams;
import app.util.QuotedPrintable;
import app.util.QuotedPrintableDecoder;
import app.util.ViewerUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import com.ibm.dv.email.BodyFormat;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;
import valritor.util.PathUtils;

/**
 * Representation of an EML data stream. Concrete class to read EML header
 * and data from a BinaryReader.
 */
public class EmlMessage implements EmailSource
{
	/** Source for the data */
	private BinaryReader	source;
	/** MIME part describing the entire data stream */
	private MimePart		message;
	/** MIME part representing the primary text forming the email message */
	private MimePart		textPart;
	/** Attachments bound to the message */
	private Vector <MimePart>		attachments;
	/**
	 * Built in the same order as attachments, so entry i describes attachments element i.
	 */
	private ImageRef []		attachmentInfos;
	/** boolean flag indicates wether the message was parsed */
	private boolean		parsed;
	private EmbeddedImageResolver	decoder;
	private FilterContext2		context;
	String 				logId;
	/**
	 * Fixed to "text/html" by the constructor.
	 */
	private String 		contentType;
	/** ID of temporary file containing the message text */
	private String				tempFileId;
	
	/**
	 * Starts at -1 (not known); initialize sets 0 when there are no attachments, and
	 * hasAttachments sets 1.
	 */
	private int attachmentState;
	
	private String externalIdText;
	
	/**
	 * Set by getDataSource to "HTML", "RTF" or "Plain text" and returned by getSubject; stays null
	 * until getDataSource runs.
	 */
	private String messageType;
	
	/**
	 * Becomes true only after initialize succeeds, so repeated initialize calls return at once.
	 */
	private boolean	closed;

	/**
	 * Constructor with stream source, interpret EML data from the source.
	 */
	public EmlMessage( BinaryReader stream, FilterContext2 context, String logId, 
							StatusListener2 statusListener, Object externalId)
		throws Exception
	{
		source = stream;
		parsed = false;
		this.context = context;
		this.logId = logId;
		contentType = "text/html";
		textPart = null;
		
		message = null;
		
		attachmentState = -1;
		closed = false;
		// A null externalId is rejected before any byte is read.
		if ( externalId == null)
			throw new Exception("ExternalId cannot be null");
		externalIdText = externalId.toString();

		try
		{
			if ( jiLogManager.isTrace( 30))
				jiLogManager.logText( logId, "New EML object " + Thread.currentThread());
				
			// Parsing starts at the beginning; the finally block resets the reader to 0 even when
			// parsing throws.
			source.seek( 0);
			message = new MimePart( false, stream, this, statusListener, logId);
			attachmentState = -1;
			// A parse exception is logged and leaves parsed false instead of propagating.
			parsed = message.isValid();
		}
		catch ( Exception ex)
		{
			if ( jiLogManager.isTrace( 5))
				jiLogManager.logTraceStackTrace( logId, ex);
			
			parsed = false;
		}
		finally
		{
			source.seek( 0);
		}
	}

	public boolean isParsed()
	{
		return parsed;
	}

	@Override
	public String getSubject()
	{
		return messageType;
	}

	@Override
	public void dispose()
	{
		try
		{
			attachmentInfos = null;
			
			if ( tempFileId != null)
			{
				FileUtils.deleteFile( tempFileId, logId);
			}
		}
		catch ( Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public String lookupContentId( String contentId)
	{
		// Returns the top-level header whose name is the given id.
		return message.getHeader( contentId);
	}

	/**
	 * Loads the message parts and builds the attachment list
	 */	       
	@Override
	public void initialize( Object message, StatusListener2 statusListener)
		throws Exception
	{
		if ( closed) 
		{
			return;
		}
			
		if ( statusListener != null)
			statusListener.statusChanged( new StatusEvent( this, 4, "0"));

		try
		{
			this.message.loadData( this, this.source, statusListener);
			
			if ( this.attachments == null) 
				attachmentState = 0;
			else
			{
				// Attachments is non-null only when addPart has received at least one attachment
				// part.
				attachmentInfos = new ImageRef[ attachments.size()];
				MimePart nextPart = null;
				int i = -1;
				String bookmark = null;
				String imageId = null;
				String mimeType = null;
				String encTempFileName = null;
				
				// One bookmark is shared by all attachments: the external id with the attachment
				// parameter set to ".".
				bookmark = FragmentParams.setFragmentParam( this.externalIdText, ViewerSettings.attachmentParameterName.getDefaultValue(), "." );
					   
				for ( i = 0; i < attachments.size(); i++)
				{
					nextPart = attachments.elementAt( i);
					
					// The MIME type is derived from the file name; when it is null, no encoded
					// temp file name is produced.
					mimeType = PathUtils.getMimeType( nextPart.getFileName());
					encTempFileName = null;
					if ( mimeType != null)
						encTempFileName = CacheUtils.getTempFileName( mimeType);
					imageId = nextPart.getContentId();
					String safeName = nextPart.getFileName();
					// The safe name differs from the file name only when the makeSaveNameSafe
					// setting is on.
					if ( ViewerSettings.isBooleanSet( logId, ViewerSettings.makeSaveNameSafe))
						safeName = ViewerUtil.toSafeFileName( safeName, logId);
			
					attachmentInfos[ i] = new ImageRef( i, imageId, bookmark, nextPart.getName2(),
							nextPart.getFileName(), safeName, encTempFileName, mimeType, nextPart.isInline(), logId);
				}
			}
			
			// Set only after every ImageRef is built; if loading throws first, the finally block
			// clears both attachment lists.
			closed = true;
		}
		finally
		{
			if ( !closed)
			{
				attachmentInfos = null;
				attachments = null;
			}
			
			// The reader is reset whether or not loading succeeded.
			source.seek( 0);
			
			if ( statusListener != null)
				statusListener.statusChanged( new StatusEvent( this, 4, "0"));
				
		}

	}

	@Override
	public ImageRef [] getAttachments( boolean print)
		throws Exception
	{
		// In print mode only editable entries are kept, packed to the front; cnt counts them.
		int cnt = 0;
		ImageRef [ ] attachInfo = null;

		if ( attachmentInfos != null)
		{
			attachInfo = new ImageRef[ attachmentInfos.length];

			for ( int i=0; i<attachmentInfos.length; i++)
			{
				if ( print ) 
				{
					if ( attachmentInfos[i].isEditable())
					{
						attachInfo[ cnt] = attachmentInfos[i];
						// The page index is normally the original position plus one; with
						// annotation choice 1 or logical indexing on, it is the packed position
						// plus one. For a non-editable entry followed by an editable one, the
						// editable entry gets 2 or 1.
						if ( !ViewerSettings.hasChoiceFor( logId, ViewerSettings.attachmentAnnotationsOption, 1) &&
								!ViewerSettings.isBooleanSet( logId, ViewerSettings.attachmentLogicalIndex))
							attachInfo[ cnt].setPageIndex( i+1);
						else	
							attachInfo[ cnt].setPageIndex( cnt+1);
						
						cnt++;
					}
				}
				else
					attachInfo[ cnt++] = attachmentInfos[i];
			}
			
			// Trims the array to the kept entries; null is returned when initialize has built no
			// infos.
			if ( cnt < attachInfo.length)
			{
				ImageRef [] tmpAttachInfo = new ImageRef[ cnt];
				for ( int i = 0; i < cnt; i++)
					tmpAttachInfo[ i] = attachInfo[ i];
					
				attachInfo = tmpAttachInfo;
			}
		}
			
		return attachInfo;		
	}
	
	@Override
	public String resolveImage( String imageRef) throws Exception
	{
		String imageUrl = null;

		ensureDecoder();
		imageUrl = decoder.resolveFileUrl( imageRef);	
    	return imageUrl;
	}

	private void ensureDecoder() throws Exception
	{
		if ( decoder == null)
		{
			decoder = new EmbeddedImageResolver();
			decoder.initialize( this, context, logId);
		}
	}


	@Override
	public String getFileName()
	{
		String str = null;
		String name = null;
		StringBuffer sb = new StringBuffer();
	
		// Lists each header as " = Name:  value" plus a newline, looking it up again with the
		// first letter upper-cased, so "subject" is shown as "Subject".
		Headers headers = message.getHeaders();
		
		for ( Iterator data=headers.iterator(); data.hasNext(); )
		{
			str = (String) data.next();
			if ( str.length() > 1)
				name = str.substring(0,1).toUpperCase() + str.substring(1);
			else
				name = str.toUpperCase();
	
			sb.append( " = ").append( name).append( ":  ").append( ViewerUtil.toDisplayText( headers.get( name).getValue()))
				.append( "\n");
		}
		
		return sb.toString();
	}
	
	@Override
	public DocumentSource getDataSource()
		throws Exception
	{
		if ( jiLogManager.isTrace( 30))
			jiLogManager.logText( logId, "Get email message text");
		
		FileSource src = null;
		DataSink out = null;
		OutputStream os =  null;
	
		// A cached text file is reopened; if it no longer exists, tempFileId is cleared so it is
		// not reused.
		if ( tempFileId != null)	  // Got text data?
		{
			out = StreamFactory.getInstance().openFile(tempFileId, false, false, 64, true, logId);
			
			out.setTemporary( true);				// Mark the input for deletion
			if ( !FileUtils.exists( out.getFile(), logId))
				tempFileId = null;
		}
		else
		{
			String messageEncoding = null;
			String charset = "UTF-8";

			// A single text attachment of a top-level message is shown as its text
			if ( textPart == null && message.isTopLevel() && ViewerSettings.isBooleanSet( logId, ViewerSettings.permitAttachmentInline) && 
							attachments != null && attachments.size() == 1)
			{
				ImageRef [] ir = getAttachments( true);
				if ( ir != null && ir.length > 0 && ir[0].mimeType != null && ir[0].mimeType.toLowerCase( Locale.ENGLISH).indexOf( "text") != -1)
				{
					textPart = attachments.get( 0);	// Set as text part
				}
			}
			
			// Without a text part the output goes to a cache stream and tempFileId stays null, so
			// every call rebuilds it; "binary" passes the encoding check below.
			if ( textPart == null)	// No message to output?
			{
				tempFileId = null;
				out = CacheStreamOpener.getInstance().open( logId, "emailTmp", 1048L, false);
				out.setTemporary( true);				// Mark the input for deletion
				messageEncoding = "binary";
			}
			else
			{
				// The text part is written to a named temp file remembered in tempFileId.
				tempFileId = CacheManager.getInstance( logId).nextTempFileName();
				out = StreamFactory.getInstance().openFile(tempFileId, true, false, 64, true, logId);
				out.setTemporary( true);				// Mark the input for deletion
				messageEncoding = textPart.getTransferEncoding();
				charset = textPart.getCharset();
			}
			
			try
			{
			if ( !TransferEncodings.isSupportedEncoding( messageEncoding))
				throw new Exception("Unsupported message encoding: " + textPart.getHeader( "Content-Transfer-Encoding"));
			
			os = null;
			
			{
				os = new ByteSinkStream( out);
										
				// A missing or plain text part goes through the HtmlLineWriter, unless
				// plain text wrapping is off and the email renderer setting is 1
				if ( ( textPart == null
					 || ViewerSettings.isBooleanSet( logId, ViewerSettings.wrapPlainText)
					 || ViewerSettings.getInt( logId, ViewerSettings.emailRenderer) != 1)
					 && ( textPart == null || textPart.isContentType("text/plain")))
				{
					os = new HtmlLineWriter( os, charset, logId);
				}
			}

			FlaggedOutputStream fos = null;
		
			// The transfer decoder is chosen by encoding. Because the result is a
			// FlaggedOutputStream, copyPart writes to it without adding a second decoder.
			if ( textPart != null && textPart.hasTransferEncoding( "base64"))
				fos = Base64Encoder.wrap( os, 0);
			else 
			if ( textPart != null && textPart.hasTransferEncoding( "quoted-printable"))
				fos = QuotedPrintableDecoder.wrapFlagged( os, ViewerSettings.isBooleanSet( logId, ViewerSettings.emailModuleEncodeHtmlEntities),
												textPart.getCharset());
			else if ( os instanceof FlaggedOutputStream)
				fos = (FlaggedOutputStream) os;
			else
				fos = new FlaggedOutputStream( os);
		
			// Plain text documents are forced into HTML
			if ( textPart == null || textPart.isContentType("text/plain"))
			{
				// The wrapper markup is written with the stream flag set, and the flag is cleared
				// again before the part content is copied.
				fos.setEnabled(true);
				if ( ViewerSettings.getInt( logId, ViewerSettings.emailRenderer) == 1)
					fos.write( "<html><body><pre>".getBytes());
				else
					fos.write( "<html><body><p style=\"font-family: Monospace; \">".getBytes());
				fos.setEnabled( false);
			}
			
			if ( textPart != null)
			{
				copyPart( textPart, fos);
			}
			else
				fos.write( " ".getBytes());			
		
			// Plain text documents are forced into HTML
			if ( textPart == null || textPart.isContentType("text/plain"))
			{
				fos.setEnabled(true);
				if ( ViewerSettings.getInt( logId, ViewerSettings.emailRenderer) == 1)
					fos.write( "</pre></body></html>".getBytes());
				else
					fos.write( "</p></body></html>".getBytes());
				fos.setEnabled( false);
			}
			
			// Document type category is plain text?
			if ( textPart != null && !textPart.isContentType("text/plain"))	
			{
				// A text part that is neither plain, HTML nor RTF leaves messageType unchanged.
				if ( textPart.isContentType("text/html"))
					messageType = "HTML";
				else if ( textPart.isContentType("text/rtf"))
					messageType = "RTF";
			}
			else
				messageType = "Plain text";
		
			// makesure data is written out fully!
			fos.flush();
			fos.close();
			}
			catch ( Exception ex)
			{
				// On failure the output is closed, the temp file deleted and its id cleared before
				// the exception is rethrown.
				out.close();
				if ( tempFileId != null)
					FileUtils.deleteFile( tempFileId, logId);
				tempFileId = null;
				throw ex;
			}
		}
		
		if ( jiLogManager.isTrace( 30))
			jiLogManager.logText( logId, "Get email message text completed.");
		
		if ( out != null)
		{
			// The FileSource is taken from the sink's file before the sink is closed.
			src = new FileSource( out.getFile());
		}
		
		if ( out != null)
			out.close();
		
		return src;
	}

	@Override
    public String getMimeType()
	{
		return contentType;
	}
	
	
	@Override
    public BodyFormat getEmailMessage()
	{
		return BodyFormat.HTML;
	}


	/**
	 * Returns character encoding of the html message
	 */
	@Override
    public String getEncoding()
	{
		// Falls back to UTF-8 when there is no text part, matching the default used by
		// getDataSource.
		return textPart == null ? "UTF-8" : textPart.getCharset();
	}


	/**
	 * Returns the transfer encoding of the text part
	 */
	@Override
    public String getHeaderText()
	{
		 return textPart != null ? textPart.getTransferEncoding() : null;
	}


	/**
	 * Returns id for logging purposes.
	 */
	@Override
    public String getLogId()
	{
		return logId;
	}

	/**
	 * Returns true if message has one or more atatchments
	 */
	@Override
    public boolean hasAttachments()
	{
		// Computed from the printable attachment list; an empty result leaves the state at -1, so
		// later calls compute it again.
		if ( attachmentState == -1)
		{
			ImageRef[] refs = null;
			try
			{
				refs = getAttachments( true);
			} 
			catch ( Exception ex)
			{
				jiLogManager.handleException( logId, ex);
			}
			if ( refs != null && refs.length != 0)
			{
				attachmentState = 1;
			}
		}
		
		return attachmentState == 1;
	}

	/**
	 * Returns true if the data was encrypted
	 */
	@Override
    public boolean isEncrypted()
	{
		return true;
	}
	
	@Override
	public String getMessageId()
	{
		String subject = null;
		if ( this.message != null)
			subject = this.message.getHeader( "Subject");
			
		subject = subject != null ? subject : "no subject";
		
		// A subject "Report" gives "Report.eml"; a missing subject gives "no subject.eml".
		return subject + "." + "eml";
	}

	/**
	 * Sets the context obejct for the document
	 */
	@Override
    public void setContext( FilterContext2 context, String id2)
	{
		this.context = context;
		this.logId = id2;
	}


	/**
	 * Writes a byte stream to the passed OutputStream
	 */
	@Override
    public void writeImage( ImageRef attachmentInfo, OutputStream stream)
		throws Exception
	{
		if ( this.attachments == null)
			throw new IllegalArgumentException( "Invalid request:  no attachments available");
			
		// The page index is used directly as a position in attachments and must be below its size.
		if ( attachmentInfo.pageIndex >= this.attachments.size())
			throw new IllegalArgumentException( "Invalid attachmentInfo:  " + attachmentInfo);
			
		MimePart nextPart = this.attachments.elementAt( attachmentInfo.pageIndex);
		if ( nextPart == null)
			throw new IllegalArgumentException( "Invalid attachmentInfo: " + attachmentInfo);

		copyPart( nextPart, stream);				
	}


	/**
	 * Does nothing
	 */
	@Override
    public void prepare()
		throws Exception
	{
		// nothing to do here
	}

	/**
	 * Informs the data-source of attachments referenced by the viewer.
	 */
	@Override
    public void setReferencedSources( Collection<String> sourceIds)
	{
		int i = -1;
		
		if ( this.attachmentInfos != null)
		{
			for ( i = 0; i < this.attachmentInfos.length; i++)
			{
				// An entry is locked when its internal id or its URL is in the set; other entries
				// keep their current lock.
				if ( sourceIds.contains( this.attachmentInfos[i].internalId))
					this.attachmentInfos[i].setLocked( true);
				else if ( sourceIds.contains( this.attachmentInfos[i].getUrl()))
					this.attachmentInfos[i].setLocked( true);
			}
		}
	}

	/**
	 * Adds MimePart to appropriate collection based on whether it is main message or attachment
	 * @param part	of Mime message
	 */
	void addPart( MimePart part)
	{
		// The first body-text part is kept, and it is replaced only by an HTML part when it is not
		// HTML itself: plain then HTML keeps the HTML part, while two HTML parts keep the first.
		if ( part.isBodyText())
		{
			if ( textPart != null)
			{
				if ( !textPart.isContentType( "text/html") && part.isContentType( "text/html"))
					textPart = part;
			}
			else
				textPart = part;
		}
		else if (part.isAttachment() || part.isLocated())
		{
			// Parts that are neither body text nor attachments nor located are dropped.
			if ( this.attachments == null)
				attachments = new Vector<>();
			
			this.attachments.addElement( part);
		}
	}

	/**
	 * Sends contents of mime part to OutputStream with the appropriate decoding.
	 */
	private void copyPart( MimePart dataPart, OutputStream outStream)
		throws Exception
	{
		int sz = 0;
		long len = 0;
		int bytesRead = -1;
		byte [] data = null;
		OutputStream stream = null;
		StatusListener2 statusListener = null;
		
		// Progress events 9 and 10 are sent only when the context is a StatusListener2.
		if ( context instanceof StatusListener2)
		{
			statusListener = (StatusListener2) context;
			statusListener.statusChanged( new StatusEvent( this, 9,
										Messages.getMessage( 1381, logId), false));
		}

		stream = outStream;
		
		// A flagged stream is written to as is; other streams get a transfer decoder
		if ( !( stream instanceof FlaggedOutputStream))
		{
			if ( dataPart.hasTransferEncoding( "base64"))
			{
				stream = Base64Encoder.wrap( stream, 0);
			}
			else if ( dataPart.hasTransferEncoding( "quoted-printable"))
				stream = QuotedPrintable.decodingStream( stream, dataPart.getCharset());
		}

		// Step through the bytes of the part isolating the contents to output to the stream
		sz = 10240;
		// The part spans its start to end offset; reads use a buffer of at most 10240 bytes.
		len = (dataPart.getEndOffset() - dataPart.getStartOffset());
		
		if ( len < sz)
		{
			sz = (int) len;
			data = new byte[ sz];
		}
		else	 
			data = new byte[ sz];
		
		sz = data.length;
		source.seek( dataPart.getStartOffset());

		// The read length shrinks to the remaining byte count so reading stops at the end offset.
		// With 25000 bytes and full reads: 10240 leaves 14760, another 10240 leaves 4520, sz drops
		// to 4520, the last read leaves 0 and the loop breaks.
		while ( (bytesRead = source.read( data, 0, sz)) != -1) 
		{
			len = len - bytesRead;	// Count down to our end or zero...
			stream.write( data, 0, bytesRead);

			// Read less than the buffer size necessary to fill in content
			if ( len < data.length)
			{
				sz = (int) len;
			}
		
			stream.flush();
			
			if ( len == 0)
				break;
		}
			
		if ( statusListener != null)
			statusListener.statusChanged( new StatusEvent( this, 10, ""));
	}

	/**
	 * Returns a reader for the named resource.
	 */
	@Override
    public BinaryReader openResource( String path)
		throws IOException
	{
		try
		{
			// Resolver set-up failures are rethrown as IOException to fit this method's signature.
			ensureDecoder();
		}
		catch ( Exception ex)
		{
			throw new IOException( ex);
		}
		return decoder.openImageStream( path);
	}

}
