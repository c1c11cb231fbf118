/*
 * Email filter for the message/rfc822 format. openDocument parses the input into an EmlMessage
 * kept in the inherited message field, and createMessageSource builds a fresh EmlMessage from each
 * request's input, context, listener and label. Summary, help and title texts depend on the
 * renderer held by the superclass; with no renderer the product name is "Unknown" and the version
 * number is 1. The listener and logger setters do nothing.
 */
package ji.filter.email;

import lorvarix.filter.email.EmailFilter3;
import lorvarix.filter.email.EmailSource;
import lorvarix.filter.email.eml.EmlMessage;

import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.AnnotationHost;
import app.filter.FilterContext2;
import app.filter.FilterText;
import app.filter.FilterRequest;
import app.filter.LabelSource;
import app.io.BinaryReader;
import ji.logging.jiLogger;
import app.util.LayoutUtil;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

public class EmlFilter extends EmailFilter3 implements AnnotationHost {

	public EmlFilter(int errorMode) {
		super("Internet Message - RFC822", errorMode);
	}

	@Override
	public boolean acceptsFormat(String f) {
		return "message/rfc822".equals(f);
	}

	@Override
	public int openDocument(BinaryReader input, String format, String sig, FilterContext2 context, boolean darkTheme, String label, DocumentSource dds,
			StatusListener2 listener, boolean waiting) {
		int errorMode = 0;
		try {
			// The message is stored before the parse check, so a message that failed to parse
			// still replaces the previous one while the result stays 0.
			final EmlMessage emlMessage = new EmlMessage(input, context, context.getParentId(), listener, label);
			message = emlMessage;
			if (emlMessage.isParsed()) {
				errorMode = 1;
			}
		} catch (final Exception ex) {
			// Any construction failure is logged under the source name and reported as 0, the same
			// result as an unparsed message.
			jiLogManager.handleException(sourceName, ex);
		}

		return errorMode;
	}

	@Override
	protected EmailSource createMessageSource(FilterRequest request) throws Exception {
		return new EmlMessage(request.input, request.context, request.context.getParentId(), request.listener, request.label);
	}

	@Override
	public void setListener(LabelSource source) {
	}

	@Override
	public String getFormatName() {
		return "jiFilterEML";
	}

	@Override
	protected String getOutputPrefix() {
		return "eml";
	}

	@Override
	protected String getOutputSuffix() {
		return "message/rfc822";
	}

	@Override
	public String getSummary() {
		// A renderer of type HTML selects text 20 and RTF-CVT selects 21; any other type,
		// including Unknown when there is no renderer, selects 11.
		return FilterText.getText(getProductName().equals("HTML") ? 20 : (getProductName().equals("RTF-CVT") ? 21 : 11), sourceName);
	}

	@Override
	public String getIconName() {
		if (ViewerSettings.isBooleanSet(sourceName, ViewerSettings.officeEmailInstalled)) {
			return "v1";
		} else {
			return "v1";
		}
	}

	@Override
	public void setLogger(jiLogger log) {
	}

	@Override
	public String getAuthor() {
		if (ViewerSettings.isBooleanSet(sourceName, ViewerSettings.officeEmailInstalled)) {
			return FilterText.getText(11, sourceName);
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
		// The version shown in help and title text is the renderer's page limit, so a limit of 5
		// gives the HTML-renderer help text "v5".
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
