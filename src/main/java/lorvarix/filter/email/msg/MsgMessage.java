package lorvarix.filter.email.msg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.ByteChunk;
import org.apache.poi.hsmf.datatypes.StringChunk;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;

import lorvarix.filter.email.EmailSource;
import lorvarix.filter.email.EmbeddedImageResolver;
import app.document.ImageRef;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import ji.document.datasource.FileSource;
import app.filter.FilterContext2;
import app.io.BinaryReader;
import app.io.ByteSinkStream;
import app.io.DataSink;
import app.io.FileUtils;
import app.io.StreamFactory;
import app.util.CacheUtils;
import app.util.FragmentParams;
import app.util.ViewerUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import com.ibm.dv.email.BodyFormat;
import valritor.io.CacheManager;
import valritor.logging.jiLogManager;
import valritor.util.PathUtils;

/**
 * An Outlook message (.msg), read with Apache POI's MAPI message reader. The body is offered as
 * HTML (the message's HTML body, the HTML carried inside its RTF body, or its plain text body) or,
 * for a plain RTF body, as the RTF itself, which the e-mail filters convert to HTML. Attachments
 * with data are listed as image references.
 */
public class MsgMessage implements EmailSource
{
	private final ByteBlock compoundFile;
	private final MAPIMessage message;
	private String logId;
	private FilterContext2 context;
	private Object externalId;

	private List<AttachmentChunks> attachments;
	private ImageRef[] attachmentInfos;
	private BodyFormat bodyFormat = BodyFormat.UNDEFINED;
	private String tempFileId;
	private EmbeddedImageResolver decoder;
	private Map<String, String> headers;

	/**
	 * Reads the message from the whole of the stream.
	 *
	 * @throws Exception when the data is not an Outlook message
	 */
	public MsgMessage(BinaryReader stream, String logId) throws Exception
	{
		this.logId = logId;
		stream.seek(0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		int n;
		while ((n = stream.read(buf, 0, buf.length)) > 0)
			bytes.write(buf, 0, n);
		stream.seek(0);
		compoundFile = new ByteBlock(bytes.toByteArray());
		message = new MAPIMessage(compoundFile.getRoot());
	}

	/** The class id of the message's root storage, as getClassId of the compound file gives it. */
	public String getClassId()
	{
		return compoundFile.getClassId();
	}

	@Override
	public String getLogId()
	{
		return logId;
	}

	/**
	 * Lists the attachments that carry data. Runs once.
	 */
	@Override
	public void initialize(Object owner, StatusListener2 listener) throws Exception
	{
		if (owner != null)
			externalId = owner;
		if (attachmentInfos != null)
			return;
		if (listener != null)
			listener.statusChanged(new StatusEvent(this, 4, "0"));
		List<AttachmentChunks> list = new ArrayList<AttachmentChunks>();
		for (AttachmentChunks a : message.getAttachmentFiles())
		{
			if (a.getAttachData() != null)
				list.add(a);
		}
		ImageRef[] infos = new ImageRef[list.size()];
		String bookmark = FragmentParams.setFragmentParam(externalId == null ? "" : externalId.toString(),
				ViewerSettings.attachmentParameterName.getDefaultValue(), ".");
		for (int i = 0; i < infos.length; i++)
		{
			AttachmentChunks a = list.get(i);
			String fileName = fileNameOf(a, i);
			String mimeType = text(a.getAttachMimeTag());
			if (mimeType == null)
				mimeType = PathUtils.getMimeType(fileName);
			String encTempFileName = mimeType == null ? null : CacheUtils.getTempFileName(mimeType);
			String contentId = text(a.getAttachContentId());
			String safeName = fileName;
			if (ViewerSettings.isBooleanSet(logId, ViewerSettings.makeSaveNameSafe))
				safeName = ViewerUtil.toSafeFileName(safeName, logId);
			// Same arguments, in the same order, as the attachment references of an .eml message.
			infos[i] = new ImageRef(i, contentId, bookmark, fileName, fileName, safeName, encTempFileName, mimeType,
					contentId != null, logId);
		}
		attachments = list;
		attachmentInfos = infos;
		if (listener != null)
			listener.statusChanged(new StatusEvent(this, 4, "0"));
	}

	private static String fileNameOf(AttachmentChunks a, int index)
	{
		String name = text(a.getAttachLongFileName());
		if (name == null)
			name = text(a.getAttachFileName());
		return name != null ? name : "attachment" + (index + 1);
	}

	private static String text(StringChunk chunk)
	{
		if (chunk == null)
			return null;
		String value = chunk.getValue();
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	@Override
	public void setContext(FilterContext2 context, String logName)
	{
		this.context = context;
		this.logId = logName;
	}

	/** "application/rtf" for a plain RTF body, else "text/html". */
	@Override
	public String getMimeType()
	{
		return getEmailMessage() == BodyFormat.MSG_RTF ? "application/rtf" : "text/html";
	}

	@Override
	public String getEncoding()
	{
		return "UTF-8";
	}

	/** The body is not transfer-encoded. */
	@Override
	public String getHeaderText()
	{
		return null;
	}

	@Override
	public void prepare() throws Exception
	{
	}

	/**
	 * The value of the transport header of that name; for a message without one (a message never
	 * sent holds no transport headers) the sender, recipients, date or subject from the message's
	 * own properties; else null.
	 */
	@Override
	public String lookupContentId(String contentId)
	{
		String value = transportHeaders().get(contentId);
		return value != null ? value : propertyHeader(contentId);
	}

	/** The header of that name (From, To, Cc, Bcc, Date or Subject) from the message's properties, or null. */
	private String propertyHeader(String name)
	{
		String value = null;
		switch (name.toUpperCase(Locale.ENGLISH))
		{
			case "FROM": value = safe(() -> message.getDisplayFrom()); break;
			case "TO": value = safe(() -> message.getDisplayTo()); break;
			case "CC": value = safe(() -> message.getDisplayCC()); break;
			case "BCC": value = safe(() -> message.getDisplayBCC()); break;
			case "SUBJECT": value = getSubject(); break;
			case "DATE":
				try
				{
					if (message.getMessageDate() != null)
						value = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
								.format(message.getMessageDate().getTime());
				}
				catch (ChunkNotFoundException e)
				{
					// no date
				}
				break;
			default:
		}
		return value == null || value.trim().length() == 0 ? null : value;
	}

	private Map<String, String> transportHeaders()
	{
		if (headers == null)
		{
			headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			try
			{
				String last = null;
				for (String line : message.getHeaders())
				{
					if (line == null)
						continue;
					if ((line.startsWith(" ") || line.startsWith("\t")) && last != null)
					{
						headers.put(last, headers.get(last) + " " + line.trim());
						continue;
					}
					int colon = line.indexOf(':');
					if (colon > 0)
					{
						last = line.substring(0, colon).trim();
						headers.put(last, line.substring(colon + 1).trim());
					}
				}
			}
			catch (ChunkNotFoundException e)
			{
				// no transport headers
			}
		}
		return headers;
	}

	/** The message header lines, each " = Name:  value". */
	@Override
	public String getFileName()
	{
		StringBuilder sb = new StringBuilder();
		for (String name : new String[] { "From", "To", "Cc", "Date", "Subject" })
			appendHeader(sb, name, propertyHeader(name));
		return sb.toString();
	}

	private static void appendHeader(StringBuilder sb, String name, String value)
	{
		if (value != null && value.length() > 0)
			sb.append(" = ").append(name).append(":  ").append(ViewerUtil.toDisplayText(value)).append("\n");
	}

	private interface ChunkValue
	{
		String get() throws ChunkNotFoundException;
	}

	private static String safe(ChunkValue value)
	{
		try
		{
			return value.get();
		}
		catch (ChunkNotFoundException e)
		{
			return null;
		}
	}

	@Override
	public String getSubject()
	{
		return safe(() -> message.getSubject());
	}

	/**
	 * Writes the body as HTML to a temporary file (once) and returns it.
	 */
	@Override
	public DocumentSource getDataSource() throws Exception
	{
		DataSink out;
		if (tempFileId != null)
		{
			out = StreamFactory.getInstance().openFile(tempFileId, false, false, 64, true, logId);
			out.setTemporary(true);
		}
		else
		{
			String id = CacheManager.getInstance(logId).nextTempFileName();
			out = StreamFactory.getInstance().openFile(id, true, false, 64, true, logId);
			out.setTemporary(true);
			try
			{
				OutputStream os = new ByteSinkStream(out);
				writeBody(os);
				os.flush();
			}
			catch (Exception e)
			{
				out.close();
				FileUtils.deleteFile(id, logId);
				throw e;
			}
			tempFileId = id;
		}
		FileSource src = new FileSource(out.getFile());
		out.close();
		return src;
	}

	private void writeBody(OutputStream os) throws IOException
	{
		switch (getEmailMessage())
		{
			case HTML:
				os.write(safe(() -> message.getHtmlBody()).getBytes(StandardCharsets.UTF_8));
				return;
			case MSG_RTF_HTML:
				RtfFilterOutputStream filter = new RtfFilterOutputStream(logId, os);
				filter.write(safe(() -> message.getRtfBody()).getBytes(StandardCharsets.ISO_8859_1));
				filter.flush();
				return;
			case MSG_RTF:
				os.write(safe(() -> message.getRtfBody()).getBytes(StandardCharsets.ISO_8859_1));
				return;
			default:
		}
		String text = safe(() -> message.getTextBody());
		StringBuilder sb = new StringBuilder("<html><body><pre>");
		appendEscaped(sb, text == null || text.length() == 0 ? " " : text);
		sb.append("</pre></body></html>");
		os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void appendEscaped(StringBuilder sb, String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
	}

	/** The kind of body, worked out once: HTML, HTML inside RTF, RTF, or plain text. */
	@Override
	public BodyFormat getEmailMessage()
	{
		if (bodyFormat == BodyFormat.UNDEFINED)
		{
			String html = safe(() -> message.getHtmlBody());
			String rtf = safe(() -> message.getRtfBody());
			if (html != null && html.trim().length() > 0)
				bodyFormat = BodyFormat.HTML;
			else if (rtf != null && rtf.indexOf("\\fromhtml") >= 0)
				bodyFormat = BodyFormat.MSG_RTF_HTML;
			else if (rtf != null && rtf.length() > 0)
				bodyFormat = BodyFormat.MSG_RTF;
			else
				bodyFormat = BodyFormat.PLAIN;
		}
		return bodyFormat;
	}

	@Override
	public ImageRef[] getAttachments(boolean weedImagesFromAttachments) throws Exception
	{
		return attachmentInfos;
	}

	@Override
	public boolean hasAttachments()
	{
		return attachmentInfos != null && attachmentInfos.length > 0;
	}

	/** True, as EmlMessage answers. */
	@Override
	public boolean isEncrypted()
	{
		return true;
	}

	/** The subject with ".msg" appended, e.g. "Hello.msg"; "no subject.msg" without one. */
	@Override
	public String getMessageId()
	{
		String subject = getSubject();
		return (subject != null ? subject : "no subject") + "." + "msg";
	}

	/** Writes the data of the attachment at the reference's index. */
	@Override
	public void writeImage(ImageRef image, OutputStream stream) throws Exception
	{
		if (attachments == null)
			throw new IllegalArgumentException("Invalid request:  no attachments available");
		if (image.pageIndex < 0 || image.pageIndex >= attachments.size())
			throw new IllegalArgumentException("Invalid attachmentInfo:  " + image);
		ByteChunk data = attachments.get(image.pageIndex).getAttachData();
		if (data == null || data.getValue() == null)
			throw new IllegalArgumentException("Invalid attachmentInfo: " + image);
		stream.write(data.getValue());
		stream.flush();
	}

	@Override
	public void dispose()
	{
		attachmentInfos = null;
		try
		{
			if (tempFileId != null)
				FileUtils.deleteFile(tempFileId, logId);
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(logId, ex);
		}
	}

	@Override
	public String resolveImage(String src) throws Exception
	{
		ensureDecoder();
		return decoder.resolveFileUrl(src);
	}

	private void ensureDecoder() throws Exception
	{
		if (decoder == null)
		{
			decoder = new EmbeddedImageResolver();
			decoder.initialize(this, context, logId);
		}
	}

	@Override
	public BinaryReader openResource(String resourcePath) throws IOException
	{
		try
		{
			ensureDecoder();
		}
		catch (Exception ex)
		{
			throw new IOException(ex);
		}
		return decoder.openImageStream(resourcePath);
	}

	/** Locks the attachments the viewer refers to. */
	@Override
	public void setReferencedSources(Collection<String> sourceIds)
	{
		if (attachmentInfos == null)
			return;
		for (ImageRef ref : attachmentInfos)
		{
			if (sourceIds.contains(ref.internalId) || sourceIds.contains(ref.getUrl()))
				ref.setLocked(true);
		}
	}
}
