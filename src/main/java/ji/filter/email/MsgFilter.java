/*
 * Email filter for the application/vnd.ms-outlook format. openDocument reads the input into a
 * MsgMessage held in the inherited message field and sets the inherited errorMode from the
 * message's class id. createMessageSource reads a fresh MsgMessage from each request's input.
 * Texts are chosen the same way as in the EML filter but with their own text numbers, and the
 * version number is again the renderer's page limit, or 1 without a renderer.
 */
package ji.filter.email;

import lorvarix.filter.email.EmailFilter3;
import lorvarix.filter.email.EmailSource;
import lorvarix.filter.email.msg.MsgMessage;

import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.FilterContext2;
import app.filter.FilterText;
import app.filter.FilterRequest;
import app.io.BinaryReader;
import app.util.LayoutUtil;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

public class MsgFilter extends EmailFilter3 {

	public MsgFilter(int errorMode) {
		super("MS Outlook", errorMode);
	}

	@Override
	public boolean acceptsFormat(String f) {
		return "application/vnd.ms-outlook".equals(f);
	}

	@Override
	public int openDocument(BinaryReader input, String format, String sig, FilterContext2 context, boolean darkTheme, String label, DocumentSource dds, StatusListener2 listener,
			boolean waiting) {
		// The field is reset first so that a failed open does not return the result left by an
		// earlier document.
		errorMode = 0;
		try {
			message = new MsgMessage(input, sourceName);
			// The class id is compared with two fixed values, giving 1 for the first, 2 for the
			// second and 0 for any other id.
			if ("0B0D0200-0000-0000-C000-000000000046".equals(((MsgMessage) message).getClassId())) {
				errorMode = 1;
			} else if ("00000000-0000-0000-0000-000000000000".equals(((MsgMessage) message).getClassId())) {
				errorMode = 2;
			}

		} catch (final Exception ex) {
			// A read failure leaves errorMode at 0 and is logged only when filter tracing is on.
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				jiLogManager.logText(sourceName, "Invalid MSG file: " + ex.getMessage());
			}
		}

		return errorMode;
	}

	@Override
	protected EmailSource createMessageSource(FilterRequest request) throws Exception {
		return new MsgMessage(request.input, sourceName);
	}

	@Override
	public String getFormatName() {
		return "jiFilterMSG";
	}

	@Override
	protected String getOutputPrefix() {
		return "msg";
	}

	@Override
	protected String getOutputSuffix() {
		return "application/" + "vnd.ms-outlook";
	}

	@Override
	public String getSummary() {
		// Text 18 is used for an HTML renderer, 19 for RTF-CVT, and 10 otherwise.
		return FilterText.getText(getProductName().equals("HTML") ? 18 : (getProductName().equals("RTF-CVT") ? 19 : 10), sourceName);
	}

	@Override
	public String getIconName() {
		if (ViewerSettings.isBooleanSet(sourceName, ViewerSettings.officeEmailInstalled)) {
			return "v1";
		}

		return "v1";
	}

	@Override
	public String getAuthor() {
		if (ViewerSettings.isBooleanSet(sourceName, ViewerSettings.officeEmailInstalled)) {
			return FilterText.getText(10, sourceName);
		} else {
			return FilterText.getText(22, sourceName);
		}
	}

	@Override
	public String getHelpText() {
		if (usesHtmlRenderer())
			return "v" + getVersionNumber();
		else {
			return "v" + getVersionNumber() + ":j" + LayoutUtil.getRuntimeVersion(sourceName);
		}
	}

	@Override
	public String getTitle4() {
		if (usesHtmlRenderer())
			return getProductName() + " v" + getVersionNumber();
		else {
			return "v" + getVersionNumber();
		}
	}

	public int getVersionNumber() {
		if (renderer != null)
			return renderer.getPageLimit();
		else {
			return 1;
		}
	}

	private String getProductName() {
		if (renderer != null)
			return renderer.getFilterType();
		else
			return "Unknown";
	}

}
