package valritor.net;

import java.net.URLConnection;

public interface ConnectionConfig {
	
	public String getLogTag();
	
	/** A comma-separated list of strings that represent redirects to logged out pages. */
	public String getLogoutPatterns(int i);

	public boolean isOptionEnabled(int nOption);
	public int getIntOption(int nOption);
	
	public void prepareConnection(URLConnection conn); 
	
	public boolean isOutputEnabled();
	
	public void customizeConnection(URLConnection conn);
	
	public boolean isSendLanguage();

	/** Language sent in the X-Client-Language header; empty for none. */
	public String getClientLanguage();
	
	/** Message used when a redirect shows that we've been logged out. */
	public String getLoggedOutMessage();
	
	public void applyExtraHeaders(URLConnection conn, String logTag);
	
	public void onResponseReceived(URLConnection conn, String logTag);
	
	public void applyRequestHeaders(URLConnection conn, String logTag);
	
	public void applyRequestParams(URLConnection conn, String logTag);
	
	public void applyRequestOptions(URLConnection conn, String logTag);

	public static final int OPT_FOLLOWREDIRECT = 0;
	public static final int OPT_ALLOWHTTPS = 1;
	public static final int OPT_ACCEPTLANGUAGEHEADER = 2;
	public static final int OPT_DISABLECACHE = 3;
	public static final int OPT_USEHTTPRESPONSECODE = 4;
	
	public static final int IOPT_MAXREDIRECT = 0;
	public static final int IOPT_READTIMEOUT = 1;
}
