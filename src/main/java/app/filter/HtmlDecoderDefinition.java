package app.filter;

import java.util.HashMap;
import java.util.Map;

import ji.filter.external.DecoderDefinition;

/**
 * Definition of the HTML decoder that renders HTML content (such as the body of an e-mail) into
 * pages. The decoder ships with the viewer, so there are no libraries to install, and it is
 * created afresh for each document.
 */
public final class HtmlDecoderDefinition implements DecoderDefinition {

	/** Class name of the HTML decoder, loaded at run time. */
	public static final String DECODER_CLASS = "ji.decoder.html.jiHtmlDecoder";

	private final String documentId;
	private int priority = 0;
	private boolean cacheable = false;

	public HtmlDecoderDefinition(String documentId) {
		this.documentId = documentId;
	}

	@Override
	public String getName() {
		return "HTML";
	}

	@Override
	public String[] getLibraries() {
		return null;
	}

	@Override
	public String getLibraryPath() {
		return null;
	}

	@Override
	public String getDecoderClass() {
		return DECODER_CLASS;
	}

	@Override
	public boolean acceptsMimeType(String mimeType) {
		return mimeType != null && mimeType.toLowerCase().startsWith("text/html");
	}

	@Override
	public boolean isSecure() {
		return true;
	}

	@Override
	public boolean hasParameter(String parameterName) {
		return false;
	}

	/** The id of the document the decoder works for. */
	@Override
	public Map<String, String> getProperties() {
		Map<String, String> properties = new HashMap<String, String>();
		if (documentId != null)
			properties.put("documentId", documentId);
		return properties;
	}

	@Override
	public boolean isReusable() {
		return false;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public void setPriority(int value) {
		priority = value;
	}

	@Override
	public boolean isCacheable() {
		return cacheable;
	}

	@Override
	public void setCacheable(boolean cache) {
		cacheable = cache;
	}

	@Override
	public int getTimeout() {
		return 0;
	}

	/** The decoder finds fonts through the viewer's font finder. */
	@Override
	public boolean usesFontFinder() {
		return true;
	}

	@Override
	public void reset() {
	}
}
