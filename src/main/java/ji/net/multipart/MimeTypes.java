/*
 * Builds lookup tables from one static table of file formats and answers questions about MIME
 * types and file extensions. The static initializer walks typeTable once, when the class loads. It
 * fills maps from extension to preferred type, from primary type to first extension, and from
 * type, extension or type-plus-extension to a category word, plus sets of types picked out by the
 * flag columns. The static methods afterwards only read these tables. Instances add a per-object
 * block list seeded from the unsafe set. Several lookups lowercase their argument first, while the
 * flag checks compare it exactly.
 */
package ji.net.multipart;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import valritor.util.PathUtils;

public class MimeTypes {
	/**
	 * Maps a lowercased primary MIME type to the first extension in its row; a later row with the
	 * same primary type replaces the entry.
	 */
	protected static Hashtable extensionsByType = new Hashtable();
	/**
	 * Maps a lowercased extension to the primary type of the first row that lists it, e.g. "msg"
	 * maps to "application/vnd.ms-outlook" although a later row also lists msg.
	 */
	protected static Hashtable mimeTypesByExtension = new Hashtable();
	/**
	 * Holds the category word from column 7 under three kinds of lowercased key: each type, each
	 * type with its first extension appended (such as "application/pdfpdf"), and each extension;
	 * later rows overwrite earlier ones.
	 */
	protected static Hashtable categories = new Hashtable();
	/**
	 * Types whose column 4 is "0", stored both as written and lowercased, so the HPGL row adds
	 * "application/vnd.hp-HPGL" and "application/vnd.hp-hpgl".
	 */
	protected static Set<String> unsafeTypes = new HashSet();
	/**
	 * Types whose column 2 is "1", stored exactly as written, aliases included.
	 */
	protected static HashSet<String> firstFlagTypes = new HashSet();
	/**
	 * Types whose column 3 is "1", stored exactly as written, aliases included.
	 */
	protected static HashSet<String> secondFlagTypes = new HashSet();

	/**
	 * Each instance gets its own copy of the unsafe set; class initialization has finished before
	 * any instance exists, so the copy is populated, and setEnabled later changes only this
	 * instance.
	 */
	private Set<String> blockedTypes = new HashSet(unsafeTypes);

	public static boolean isOctetStream(String mimeType) {
		return "application/octet-stream".equals(mimeType);
	}

	/**
	 * A null array is ignored, and null elements are skipped by setEnabled.
	 */
	public void setEnabledAll(String[] mimeTypes, boolean enabled) {
		if (mimeTypes == null)
			return;
		for (int i = 0; i < mimeTypes.length; i++) {
			setEnabled(mimeTypes[i], enabled);
		}
	}

	/**
	 * Enabling removes the type from this instance's block list and disabling adds it; the string
	 * is stored as passed while isEnabled looks up the lowercased form, so only lowercase entries
	 * affect the result.
	 */
	public void setEnabled(String mimeType, boolean enabled) {
		if (mimeType == null)
			return;
		if (enabled) {
			blockedTypes.remove(mimeType);
		} else
			blockedTypes.add(mimeType);
	}

	/**
	 * A type is enabled unless its lowercased form is in the block list; a null argument throws
	 * NullPointerException.
	 */
	public boolean isEnabled(String mimeType) {
		return !blockedTypes.contains(mimeType.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Each row holds "0"/"1" flag strings in columns 0 to 4, in column 5 a type or an array whose
	 * first element is the primary type and the rest aliases, a label in column 6, a category word
	 * in column 7, and extensions from column 8 on. Row order matters, because the first row that
	 * lists an extension supplies its preferred type.
	 */
	protected static final Object typeTable[][] = {
			{ "1", "1", "1", "1", "1", "application/msword", "Microsoft Word", "document", "doc", "dot" },
			{ "1", "1", "0", "0", "1", new String[] { "application/msexcel", "application/vnd.ms-excel" },
					"Microsoft Excel", "spreadsheet", "xls", "xla", "xlc", "xlm", "xlt" },
			{ "1", "1", "1", "1", "1", new String[] { "application/vnd.ms-outlook", "application/x-filenet-filetype-msg" }, "Microsoft Outlook", "email", "msg" },
			{ "1", "1", "1", "1", "1", new String[] { "application/vnd.ms-powerpoint", "application/mspowerpoint" },
					"Microsoft PowerPoint", "presentation", "ppt", "pps", "pot" },
			{ "1", "0", "0", "0", "1", "application/vnd.ms-project", "Microsoft Project", "project", "mpp" },
			{ "1", "0", "0", "0", "1", "application/vnd.ms-works", "Microsoft Works", "document", "wcm", "wdb", "wks", "wps" },

			{ "1", "1", "1", "1", "1", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
					"Microsoft Word", "document", "docx" },
			{ "1", "1", "0", "0", "1", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "Microsoft Excel",
					"spreadsheet", "xlsx" },
			{ "1", "1", "1", "1", "1", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "Microsoft PowerPoint",
					"presentation", "pptx" },

			{ "1", "0", "0", "0", "1", "application/vnd.sun.xml.writer", "OpenOffice Text", "document", "sxw", "stw" },
			{ "1", "0", "0", "0", "1", "application/vnd.sun.xml.calc", "OpenOffice Spreadsheed", "spreadsheet", "sxc", "stc" },
			{ "1", "0", "0", "0", "1", "application/vnd.sun.xml.impress", "OpenOffice Presentation", "presentation", "sxi", "sti" },
			{ "1", "0", "0", "0", "0", "application/vnd.filenet.im-cold", "FileNet COLD", "image", "FOB" },
			{ "1", "0", "0", "0", "0", "application/x-cold", "FileNet Image", "image", "FOB" },
			{ "1", "0", "0", "0", "0", "application/vnd.filenet.im-image", "FileNet Image", "image", "FOB" },
			{ "1", "0", "0", "0", "0", "application/vnd.filenet.im-form", "FileNet Form", "image", "FOB" },
			{ "1", "0", "0", "0", "0", "application/vnd.filenet.im-other", "FileNet Document", "image", "FOB" },
			{ "1", "0", "0", "0", "1", "application/vnd.adobe.photoshop", "Photoshop", "image", "psd" },
			{ "1", "0", "1", "0", "1", "application/x-filenet-filetype-msg", "Microsoft Outlook", "email", "msg" },
			{ "1", "1", "1", "0", "1", "application/pdf", "PDF", "acrobat", "pdf" },
			{ "1", "0", "0", "0", "1", "application/rtf", "RTF", "document", "rtf" },
			{ "1", "0", "0", "0", "1", "application/acad", "AutoCad (NCSA)", "design", "dwg" },
			{ "0", "0", "0", "0", "0", "application/x-compress", "Compressed", "zip", "z" },
			{ "0", "0", "0", "0", "0", "application/x-zip-compressed", "Compressed", "zip", "zip" },
			{ "0", "0", "0", "0", "0", "application/x-compressed", "Compressed", "zip", "tgz" },
			{ "0", "0", "0", "0", "0", "application/x-gzip", "GNU Zip", "zip", "gz", "gzip" },
			{ "0", "0", "0", "0", "0", "application/x-javascript", "JavaScript", "js", "js" },
			{ "0", "0", "0", "0", "0", "application/x-msaccess", "Microsoft Access", "database", "mdb" },
			{ "1", "0", "0", "0", "1", "application/x-mspublisher", "Microsoft Publisher", "dtpublisher", "pub" },
			{ "1", "0", "0", "0", "0", "application/x-mswrite", "Microsoft Write", "document", "wri" },
			{ "0", "0", "0", "0", "0", "application/zip", "ZIP", "zip", "zip" },
			{ "0", "0", "0", "0", "1", "application/octet-stream", "Unknown", "binary", "*" },
			{ "1", "0", "0", "0", "1", "application/vnd.oasis.opendocument.chart", "Open Office Chart",
					"spreadsheet", "odc" },
			{ "1", "0", "0", "0", "1", "application/vnd.oasis.opendocument.chart-template",
					"Open Office Chart Template", "spreadsheet", "otc" },
			{ "1", "0", "0", "0", "1", "application/vnd.oasis.opendocument.presentation",
					"Open Office Presentation", "presentation", "odp" },
			{ "1", "0", "0", "0", "1", "application/vnd.oasis.opendocument.spreadsheet",
					"Open Office Spreadsheet", "spreadsheet", "ods" },
			{ "1", "0", "0", "0", "1", "application/vnd.oasis.opendocument.text",
					"Open Office Text Document", "document", "odt" },
			{ "1", "0", "0", "0", "1", "application/vnd.oasis.opendocument.text-web",
					"Open Office Web Document", "document", "oth" },
			{ "1", "1", "1", "1", "1", "message/rfc822", "Standard Email", "email", "eml", "mht", "mhtml" },
			{ "1", "0", "0", "0", "1", "image/vnd.dwg", "AutoCad", "design", "dwg" },
			{ "1", "0", "0", "0", "1", "image/vnd.dxf", "AutoCad", "design", "dxf" },
			{ "1", "1", "0", "0", "1", "image/bmp", "Bitmap", "image", "bmp", "dib" },
			{ "1", "1", "0", "0", "1", "image/gif", "GIF", "image", "gif" },
			{ "1", "1", "0", "0", "1", new String[] { "image/jpeg", "image/jpg", "image/pjpeg" }, "JPEG", "image",
					"jpg", "jpeg", "jpo" },
			{ "1", "1", "0", "0", "1", "image/jp2", "JPEG2000", "image", "jp2" },
			{ "1", "0", "0", "0", "1", "image/svg+xml", "SVG", "image", "svg" },
			{ "1", "1", "1", "0", "1", "image/tiff", "TIFF", "image", "tif", "tiff" },
			{ "1", "1", "0", "0", "1", new String[] { "image/png", "image/x-png" }, "PNG", "image", "png" },
			{ "1", "0", "0", "0", "1", "image/x-cmu-raster", "Raster", "image", "ras" },
			{ "1", "0", "0", "0", "1", "image/x.djvu", "DjVu", "image", "djv", "djvu" },
			{ "1", "1", "0", "0", "1", "text/plain", "Plain Text", "textdoc", "txt", "properties" },
			{ "0", "0", "0", "0", "1", "text/html", "HTML", "web", "html", "htm", "stm" },
			{ "0", "0", "0", "0", "1", new String[] { "text/xml", "application/xml" }, "XML", "xml", "xml" },
			{ "0", "0", "0", "0", "1", "text/css", "CSS", "css", "css" },
			{ "0", "0", "0", "0", "0", "text/javascript", "JavaScript", "js", "js" },
			{ "0", "0", "0", "0", "0", "audio/basic", "basic audio", "audio", "au", "snd" },
			{ "0", "0", "0", "0", "0", "audio/mid", "midi", "audio", "mid", "rmi" },
			{ "0", "0", "0", "0", "0", "audio/mpeg", "MPEG audio", "audio", "mp3" },
			{ "0", "0", "0", "0", "0", "audio/x-aiff", "AIFF audio", "audio", "aif", "aifc", "aiff" },
			{ "0", "0", "0", "0", "0", "audio/x-mpegurl", "MPEG URL audio", "audio", "m3u" },
			{ "0", "0", "0", "0", "0", "audio/x-pn-realaudio", "Real Audio", "audio", "ra", "ram" },
			{ "0", "0", "0", "0", "0", "audio/x-wav", "Wave Audio", "audio", "wav" },
			{ "0", "0", "0", "0", "0", "audio/x-ms-wma", "Microsoft Audio", "audio", "wma" },
			{ "0", "0", "0", "0", "0", "audio/x-ms-wmv", "Microsoft Audio", "audio", "wmv" },
			{ "0", "0", "0", "0", "0", "video/mpeg", "MPEG Video", "video", "mp2", "mpa", "mpe", "mpeg", "mpg",
					"mpv2" },
			{ "0", "0", "0", "0", "0", "video/quicktime", "Quicktime Movie", "video", "mov", "qt" },
			{ "0", "0", "0", "0", "0", "video/x-la-asf", "ASF Video", "video", "lsf", "lsx" },
			{ "0", "0", "0", "0", "0", "video/x-ms-asf", "ASF Video", "video", "asf", "asr", "asx" },
			{ "0", "0", "0", "0", "0", "video/x-msvideo", "AVI Video", "video", "avi" },
			{ "0", "0", "0", "0", "0", "video/x-sgi-movie", "Movie", "video", "movie" },
			{ "1", "0", "0", "0", "0", "application/postscript", "Postscript", "document", "ps" },
			{ "1", "0", "0", "0", "0", "application/vnd.hp-HPGL", "HP Graphics Language", "document", "hpgl" }
	};

	static {
		String mimeTypeString = null;
		String mimeTypes[] = null;
		for (int i = 0; i < typeTable.length; i++) {
			mimeTypeString = null;
			mimeTypes = null;
			// Both shapes of column 5 become an array, so aliases get the same flags and category
			// while only the first element counts as the primary type.
			if (typeTable[i][5] instanceof String) {
				mimeTypeString = (String) typeTable[i][5];
				mimeTypes = new String[]{mimeTypeString};
			} else {
				mimeTypes = (String[]) typeTable[i][5];
				mimeTypeString = mimeTypes[0];
			}

			for (int j = 0; j < mimeTypes.length; j++) {
				if ("1".equals(typeTable[i][2])) {
					firstFlagTypes.add(mimeTypes[j]);
				}
				if ("1".equals(typeTable[i][3])) {
					secondFlagTypes.add(mimeTypes[j]);
				}

				// The lowercased spelling is added as well because getTypeFlag compares its
				// argument exactly.
				if ("0".equals(typeTable[i][4])) {
					unsafeTypes.add(mimeTypes[j]);
					unsafeTypes.add(mimeTypes[j].toLowerCase(Locale.ENGLISH));
				}

				categories.put(mimeTypes[j].toLowerCase(), typeTable[i][7]);
			}

			// Only the primary type gets a first-extension entry, e.g. "image/jpeg" maps to "jpg"
			// while the aliases "image/jpg" and "image/pjpeg" get none.
			extensionsByType.put(mimeTypeString.toLowerCase(), typeTable[i][8]);
			for (int j = 0; j < mimeTypes.length; j++) {
				categories.put((mimeTypes[j] + typeTable[i][8]).toLowerCase(), typeTable[i][7]);
			}
			// Extensions are lowercased, so "FOB" is stored under "fob".
			for (int j = 8; j < typeTable[i].length; j++) {
				categories.put(((String) typeTable[i][j]).toLowerCase(), typeTable[i][7]);

				// set the first found mimetype as the prefered
				if (!mimeTypesByExtension.containsKey(((String) typeTable[i][j]).toLowerCase())) {
					mimeTypesByExtension.put(((String) typeTable[i][j]).toLowerCase(), mimeTypeString);
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive check against the column 2 set.
	 */
	public static boolean isFirstFlagged(String mimetype) {
		return firstFlagTypes.contains(mimetype);
	}

	/**
	 * Exact, case-sensitive check against the column 3 set.
	 */
	public static boolean isSecondFlagged(String mimetype) {
		return secondFlagTypes.contains(mimetype);
	}

	/**
	 * Gets the flag for a mimetype, or for the mimetype of an extension.
	 *
	 * @param mimetype
	 *            the specified mimetype to get the flag for
	 * @return 0 for not allowed, 1 for allowed
	 */
	public static int getTypeFlag(String mimetype) {
		// The argument may be a MIME type or an extension. Null throws, because Hashtable.containsKey
		// rejects null.
		int ret = 1;
		// An unsafe type as written returns 0 at once, e.g. "application/zip".
		if (unsafeTypes.contains(mimetype)) {
			ret = 0;
		} else if (categories.containsKey(mimetype) && !mimeTypesByExtension.containsKey(mimetype)) {
			// Reached for a known type that is not also an extension, e.g. "image/png", which
			// yields 1.
			ret = unsafeTypes.contains(mimetype) ? 0 : 1;
		} else {
			// Everything else is treated as an extension: "zip" maps to
			// "application/x-zip-compressed", which is unsafe, giving 0; an unknown string falls
			// back to "application/octet-stream", whose row is not unsafe, giving 1.
			final String mimetypefromext = getMimeType(mimetype);
			if (mimetypefromext != null) {
				ret = unsafeTypes.contains(mimetypefromext) ? 0 : 1;
			}
		}
		return ret;
	}

	public static String getTypeFlagString(String mimetype) {
		// Yields "0" or "1".
		int ret = getTypeFlag(mimetype);
		return Integer.toString(ret);
	}

	/**
	 * Returns the mimetype for the extension, or the fall back default if the
	 * extension is not known.
	 *
	 * @param extension
	 *            the extension to be matched to mimetype
	 * @param default_type
	 *            fall back default
	 */
	public static final String getMimeTypeOrDefault(String extension, String default_type) {
		// The extension is lowercased without a null check, so null throws NullPointerException;
		// an unknown extension returns default_type, which may itself be null.
		String type = (String) mimeTypesByExtension.get(extension.toLowerCase());
		if (type == null) {
			type = default_type;
		}
		return type;
	}

	public static final String getMimeType(String extension) {
		String type = null;
		if (extension != null)
			type = (String) mimeTypesByExtension.get(extension.toLowerCase());
		// A null or unknown extension gives "application/octet-stream", so the result is never
		// null; "JPEG" gives "image/jpeg".
		if (type == null) {
			type = "application/octet-stream";
		}
		return type;
	}

	public static final String getCategory(String extension) {
		String category = null;
		// Matches an extension, a type, or a type with its first extension appended, all
		// lowercased; "PDF" gives "acrobat", while null or unknown input gives null.
		if (extension != null)
			category = (String) categories.get(extension.toLowerCase());
		return category;
	}

	public static final String getMimeTypeForNameOrDefault(String filename, String default_type) {
		String type = null;
		// The extension from PathUtils.getExtension is looked up exactly as in
		// getMimeTypeOrDefault.
		type = getMimeTypeOrDefault(PathUtils.getExtension(filename), default_type);
		return type;
	}

	public static final String getMimeTypeForName(String filename) {
		String type = null;
		// Unknown extensions fall back to "application/octet-stream", as in getMimeType.
		type = getMimeType(PathUtils.getExtension(filename));
		return type;
	}

	public static final String getExtensionForMime(String mimetype) {
		if (mimetype != null) {
			int index = mimetype.indexOf(';');
			// Parameters are cut off only when the semicolon lies past index 1, so "image/tiff;
			// name=a" becomes "image/tiff" and returns "tif"; aliases return null because only
			// primary types are keys.
			if (index != -1 && index > 1)
				mimetype = mimetype.substring(0, index).trim();
			return (String) extensionsByType.get(mimetype.toLowerCase());
		} else
			return null;
	}

	/**
	 * May return an empty string
	 */
	public static final String normalizeType(String extension, String mime_type, String mime_subtype) {
		String mime = "";
		// When both type and subtype are given, only mime_type is used and the subtype is not
		// appended; otherwise a non-empty extension is used.
		if ((mime_type != null) && (mime_subtype != null)) {
			mime = mime_type.toLowerCase().trim();
		} else if ((extension != null) && (!extension.isEmpty())) {
			mime = extension.toLowerCase();
		}

		// an unknown type falls back to the extension
		if ((mime != null) && !mime.isEmpty() && mime.toLowerCase().startsWith("unknown")) {
			// This path lowercases extension, so it needs a non-null extension here; ("TIF",
			// "Unknown", "x") gives "tif".
			mime = extension.toLowerCase();
		}

		// Any result containing "pdf" collapses to "pdf", so "application/pdf" and "pdf" both give
		// "pdf"; with no type and an empty extension the result stays "".
		if ((mime != null) && !mime.isEmpty() && mime.toLowerCase().indexOf("pdf") >= 0) {
			mime = "pdf";
		}

		return mime;
	}

	/**
	 * Returns if its a tiff, returns false if input is null
	 *
	 * @param input
	 *            input extension
	 * @return true for tiff and tif, false otherwise
	 */
	public static final boolean isTiff(final String input) {
		if (input == null) {
			return false;
		}
		final String s = input.toLowerCase(Locale.ENGLISH);
		// Matching ignores case, so "TIFF" and "Tif" are true, but "image/tiff" is false because
		// only bare extensions match.
		return s.equals("tif") || s.equals("tiff");
	}

	/**
	 * Lowercase types checked by isEmailType; Arrays.asList makes the list fixed-size.
	 */
	private static final List<String> emailTypes = Arrays.asList(
			"application/vnd.ms-outlook",
			"application/x-filenet-filetype-msg",
			"message/rfc822");

	public static final boolean isEmailType(String mimeType) {
		// The argument is lowercased first, so "Message/RFC822" counts; null gives false.
		return mimeType == null ? false : emailTypes.contains(mimeType.toLowerCase(Locale.ENGLISH));
	}
}
