package app.util;

import java.net.URLConnection;

import app.document.ViewerSettings;
import app.net.DataSourceLoader;
import app.net.HttpRequestHelper;
import ji.net.cookie.CookieSupport;
import ji.res.Messages;
import valritor.net.ConnectionConfig;

/**
 * Per-tag settings used when opening and configuring URL connections.
 * 
 *
 */
public class ConnectionOptions implements ConnectionConfig {

	/**
	 * Per-tag options handed to ConnectionHelper, which reads them back through numbered indexes.
	 */
	DataSourceLoader.ConnectionCallback callback;
	String key;
	String accept;
	boolean cacheable;
	boolean followRedirects;
	int timeout;

	/**
	 * Constructor
	 * 
	 * @param tag_ caller key
	 * @param connectCallback_ used to set optional connection parameters
	 * @param accept_ optional accept option
	 * @param timeout_ read timeout, or -1 to use the configured one
	 */
	public ConnectionOptions(
			final String tag_, final boolean followRedirects_, final DataSourceLoader.ConnectionCallback connectCallback_, final String accept_, 
			final boolean cacheable_, final int timeout_) {

		key = tag_;
		this.callback = connectCallback_;
		this.accept = accept_;
		cacheable = cacheable_;
		followRedirects = followRedirects_;
		this.timeout = timeout_;
	}

	@Override
	public String getLogTag() {
		return key;
	}

	@Override
	public String getLogoutPatterns(int index) {
		// Only index 0 has a logout pattern; every other index gives null.
		switch (index) {
			case 0:
				return ViewerSettings.getString(key, ViewerSettings.userLogoutRedirectMatch);
		}
		return null;
	}

	@Override
	public boolean isOptionEnabled(int index) {
		// Indexes 0 to 4 map to the settings below; any other index reports false.
		switch (index) {
		case 0:
			return ViewerSettings.isBooleanSet(key, ViewerSettings.processHttpRedirects);
		case 1:
			return ViewerSettings.isBooleanSet(key, ViewerSettings.httpRedirectAllowSSL);
		case 2:
			return ViewerSettings.isBooleanSet(key, ViewerSettings.useAcceptLanguageHTTPHeader);
		case 3:
			return ViewerSettings.isBooleanSet(key, ViewerSettings.disableJREPluginCache);
		case 4:
			return ViewerSettings.isBooleanSet(key, ViewerSettings.HttpTestAllNonSuccessStatusCodes);
		}
		return false;
	}

	@Override
	public int getIntOption(int index) {

		// Index 0 is the redirect limit and index 1 the read timeout; any other index gives -1.
		switch (index) {
		case 0:
			return ViewerSettings.getInt(key, ViewerSettings.httpRedirectCountLimit);
		case 1:
			// A constructor timeout of 0 or more wins, so 0 is passed through rather than replaced
			// by the setting; only a negative value uses the configured timeout.
			if (timeout > -1) {
				return timeout;
			}
			return ViewerSettings.getInt(key, ViewerSettings.httpReadTimeout);
		}
		return -1;
	}

	@Override
	public String getClientLanguage() {
		return Messages.getLanguage(key);
	}

	@Override
	public void onResponseReceived(URLConnection con_, String tag_) {
		CookieSupport.processResponse(con_, tag_);
	}

	@Override
	public void applyRequestHeaders(URLConnection con_, String tag_) {
		CookieSupport.applyHeaders(con_, tag_);
	}

	@Override
	public void applyRequestParams(URLConnection con_, String tag_) {
		CookieSupport.applyParams(con_, tag_);
	}

	@Override
	public void applyRequestOptions(URLConnection con_, String tag_) {
		ViewerUtil.setClientCodebaseHeader(con_, tag_);
	}

	@Override
	public void customizeConnection(URLConnection con_) {
		// The callback is optional; without it the connection is left as opened.
		if (callback != null) {
			callback.configure(con_);
		}
	}

	@Override
	public void prepareConnection(URLConnection con_) {
		// The Accept header is set only when one was given.
		if (accept != null) {
			con_.setRequestProperty("Accept", accept);
		}
	}

	@Override
	public boolean isOutputEnabled() {
		return cacheable;
	}

	@Override
	public boolean isSendLanguage() {
		return followRedirects;
	}

	@Override
	public void applyExtraHeaders(URLConnection con_, String tag_) {
		HttpRequestHelper.setClientVersionHeader(con_, tag_);
	}

	@Override
	public String getLoggedOutMessage() {
		return Messages.getMessage(1332, key);
	}

	/**
	 * The connection callback of a request for an XML document: it asks for XML (the Accept
	 * header) unless the request already names what it accepts.
	 */
	public static class RequestConfigurator implements DataSourceLoader.ConnectionCallback {

		/** The tag is the caller's key; the XML request needs nothing of its settings beyond ConnectionOptions'. */
		public RequestConfigurator(String tag_) {
		}

		@Override
		public void configure(URLConnection con_) {
			if (con_.getRequestProperty("Accept") == null) {
				con_.setRequestProperty("Accept", "text/xml, application/xml");
			}
		}
	}
}
