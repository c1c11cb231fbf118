package lorvarix.filter.email;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import app.io.SeekableSource;
import app.io.WritableSource;
import app.io.XmlDeclarationFilterStream;
import app.util.EncodingUtil;
import ji.logging.jiLogger;

/**
 * Utility class for decoding message body.
 *
 */
public class MailTextUtil {
	/**
	 * True only when the header text equals "quoted-printable", ignoring case. A null email or
	 * header gives false.
	 */
	public static final boolean isQuotedPrintable(EmailSource email) {
		boolean result = false;
		if (email != null) {
			String encoding = email.getHeaderText();
			if (encoding != null && "quoted-printable".equalsIgnoreCase(encoding)) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * Get message body stream and decode if necessary. Only certain types of encoded data are supported for text messages
	 * so this will return either a string or null.
	 *
	 * @param file
	 * @param part
	 * @return String
	 * @throws Exception
	 */
	public static final String decodeBody(SeekableSource file, EmailSource part) throws Exception {
		String ofs = null;

		if (part != null) {
			// With a null part, a null encoding and false for quoted-printable are passed on.
			ofs = part.getEncoding();
		}

		return EncodingUtil.getEncodingWithDefault(file, ofs, isQuotedPrintable(part));
	}

	/**
	 * Open a reader
	 * @param source
	 * @return Reader
	 * @throws Exception
	 * @throws UnsupportedEncodingException
	 */
	public static Reader openReaderFromSource(WritableSource source, String encoding, boolean checkXMLStart, jiLogger logger) throws Exception, UnsupportedEncodingException {
		InputStream input = source.openStream(source.length(), source.position() - source.length());
		return openReader(input, encoding, checkXMLStart, logger);
	}

	/** Open a reader.
	 * The stream is passed through an XML declaration filter when checkXMLStart is set.
	 *
	 * @param input	InputStream for part
	 * @return Reader
	 *
	 * @exception UnsupportedEncodingException (subclass of IOException) thrown if an unsupported encoding
	 */
	public static Reader openReader(InputStream input, String encoding, boolean checkXMLStart, jiLogger logger) throws UnsupportedEncodingException {
		InputStream instream1 = input;

		// The filter wraps the raw bytes before any reader decodes them.
		if(checkXMLStart)
			instream1 = new XmlDeclarationFilterStream(instream1);

		InputStream instream2;
		InputStreamReader isr;
		if(encoding == null){
			// A null encoding means the platform default charset.
			isr = new InputStreamReader(instream1);
		} else {
			// The named encoding is first passed through ensureSupportedEncoding, which is given
			// the logger.
			isr = new InputStreamReader(instream1, EncodingUtil.ensureSupportedEncoding(encoding, logger));
		}

		instream2 = null;

		return isr;
	}

}
