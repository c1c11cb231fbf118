package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import app.graphic.Dialogs;
import ji.http.HttpMessage;
import ji.http.HttpResponse;
import ji.net.cookie.CookieUtil;
import ji.v1event.FeedbackEvent;
import ji.v1event.FeedbackListener;
import ji.v1event.StatusListener2;
import valritor.logging.jiLogManager;
import valritor.net.ConnectionHelper;

/**
 * One request to a viewer servlet whose reply is a stream of feedback lines (FeedbackReader):
 * Completion, Status, data, init and LOG lines. The lines are turned into FeedbackEvents for the
 * listeners added with addFeedbackListener. Event statuses: 0 completed OK, 1 failed, 5 cancelled,
 * 12 input wanted, 13 terminal failure, 14 display URL, 2 a data value; progress lines keep their
 * feedback type (4 status, 8 init) with the percentage as position. An X-Error header fails the
 * request with its decoded message.
 */
public class ServerConnection implements FeedbackConnection
{
	protected final URL url;
	protected final StatusListener2 listener;
	protected final String logTag;
	/** Data values the server sent in "data" lines. */
	protected final Map<String, String> dataValues = new HashMap<String, String>();
	/** Reads the reply; set by processResponse. */
	protected FeedbackReader reader;

	private final List<FeedbackListener> feedbackListeners = new ArrayList<FeedbackListener>();
	private boolean success;
	private boolean cancelled;
	private int lastStatusCode;
	private String lastError;
	private String inputRequest;

	public ServerConnection(URL url, StatusListener2 listener, String logTag)
	{
		this.url = url;
		this.listener = listener;
		this.logTag = logTag;
	}

	public void addFeedbackListener(FeedbackListener l)
	{
		synchronized (feedbackListeners) {
			if (!feedbackListeners.contains(l)) {
				feedbackListeners.add(l);
			}
		}
	}

	public void removeFeedbackListener(FeedbackListener l)
	{
		synchronized (feedbackListeners) {
			feedbackListeners.remove(l);
		}
	}

	/**
	 * Sends the data (or, without data, a GET) and reads the reply. Returns whether the server
	 * completed the request OK.
	 */
	public boolean sendToServer(InputStream data, Object parent, boolean gzip, String contentType) throws Exception
	{
		byte[] body = data == null ? null : readAll(data);
		return send(url, body, gzip, contentType);
	}

	/**
	 * As sendToServer; when the server asks for input (Completion:input), the user is asked for it
	 * and the data is sent again with the answer in an "input" query parameter, until the server
	 * answers otherwise or the user cancels.
	 */
	public boolean sendToServerWithInteraction(InputStream data, Object parent, boolean gzip, String contentType)
			throws Exception
	{
		byte[] body = data == null ? null : readAll(data);
		URL target = url;
		while (true) {
			inputRequest = null;
			boolean ok = send(target, body, gzip, contentType);
			if (ok || lastStatusCode != 12 || cancelled) {
				return ok;
			}
			String answer = Dialogs.promptString(inputRequest == null ? "" : inputRequest, lastError, "", false, false,
					logTag, 0, ' ', false, false, null, false, 0);
			if (answer == null) {
				cancelled = true;
				return false;
			}
			String u = url.toString();
			target = new URL(u + (u.indexOf('?') < 0 ? "?" : "&") + "input=" + URLEncoder.encode(answer, "UTF-8"));
		}
	}

	public boolean isSuccess()
	{
		return success;
	}

	public String getLastError()
	{
		return lastError;
	}

	/**
	 * The last Completion code (6 OK, 7 FAILED, 12 input, 10 TERMINAL, 9 CANCELLED), 0 before any.
	 */
	public int getLastStatusCode()
	{
		return lastStatusCode;
	}

	/**
	 * Saves attachments of the reply; a plain feedback reply has none.
	 */
	public void saveAttachments(String outdir) throws Exception
	{
	}

	public void releaseResources()
	{
		if (reader != null) {
			reader.onClose();
			reader = null;
		}
		synchronized (feedbackListeners) {
			feedbackListeners.clear();
		}
	}

	/**
	 * Prepares the request: method, headers, cookies, and the Accept type of the reply: plain
	 * feedback lines (the encoded text/v1-response form cannot be read here).
	 */
	protected void configureConnection(URLConnection connection, boolean binary, String method) throws Exception
	{
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).setRequestMethod(method);
		}
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput("POST".equals(method));
		ConnectionHelper.applySessionCookie(connection, logTag);
		HttpRequestHelper.setRequestHeaders(connection, false, null, logTag);
		if (binary) {
			connection.setRequestProperty("Content-Transfer-Encoding", "binary");
		}
		connection.setRequestProperty("Accept", "text/plain");
	}

	/**
	 * Chooses the reader of the reply from its content type.
	 */
	protected void processResponse(HttpMessage response) throws Exception
	{
		reader = new FeedbackReader(this, response.getContentType(), logTag);
	}

	/**
	 * Reads the reply body.
	 */
	protected void readResponse(InputStream in) throws Exception
	{
		if (reader != null) {
			reader.readFeedback(in);
		}
	}

	private boolean send(URL target, byte[] body, boolean gzip, String contentType) throws Exception
	{
		success = false;
		cancelled = false;
		lastStatusCode = 0;
		lastError = null;
		URLConnection connection = target.openConnection();
		configureConnection(connection, contentType == null && body != null, body == null ? "GET" : "POST");
		if (body != null) {
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			if (gzip) {
				connection.setRequestProperty("Content-Encoding", "gzip");
			}
			OutputStream out = connection.getOutputStream();
			if (gzip) {
				out = new GZIPOutputStream(out);
			}
			try {
				out.write(body);
			} finally {
				out.close();
			}
		}
		if (jiLogManager.isTraceNet()) {
			jiLogManager.logText(logTag, "> Net: request sent to " + target);
		}
		CookieUtil.extractCookies(connection, logTag);
		String error = connection.getHeaderField("X-Error");
		if (error != null && error.length() > 0) {
			setStatus(7, DataSourceLoader.decodeErrorHeader(error), 100, false, true);
			return false;
		}
		if (connection instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) connection).getResponseCode();
			if (code < 200 || code > 299) {
				setStatus(7, "HTTP " + code + " " + ((HttpURLConnection) connection).getResponseMessage(), 100, false, true);
				return false;
			}
		}
		processResponse(new HttpResponse(connection));
		InputStream in = connection.getInputStream();
		try {
			readResponse(in);
		} finally {
			in.close();
		}
		return success;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	private void fire(int status, int percent, String message)
	{
		List<FeedbackListener> targets;
		synchronized (feedbackListeners) {
			targets = new ArrayList<FeedbackListener>(feedbackListeners);
		}
		FeedbackEvent event = new FeedbackEvent(this, status, percent, message);
		for (FeedbackListener l : targets) {
			l.feedbackReceived(event);
		}
	}

	@Override
	public boolean isRequestCancelled()
	{
		return cancelled;
	}

	@Override
	public boolean isLogging()
	{
		return jiLogManager.isTraceNet();
	}

	@Override
	public void log(String text)
	{
		jiLogManager.logText(logTag, text);
	}

	@Override
	public void setStatus(int status, String message, int percent, boolean notifyFeedbackThread, boolean isWarning)
	{
		lastStatusCode = status;
		switch (status) {
		case 6:
			success = true;
			fire(0, percent, message);
			break;
		case 7:
			lastError = message;
			fire(1, percent, message);
			break;
		case 9:
			cancelled = true;
			lastError = message;
			fire(5, percent, message);
			break;
		case 10:
			lastError = message;
			fire(13, percent, message);
			break;
		case 12:
			lastError = message;
			fire(12, percent, message);
			break;
		default:
			fire(status, percent, message);
		}
	}

	@Override
	public void fireFeedback(int feedbackType, int percent, String message)
	{
		fire(feedbackType == 11 ? 14 : feedbackType, percent, message);
	}

	@Override
	public void setInputRequest(String message)
	{
		inputRequest = message;
	}

	@Override
	public void handleData(String field, String value)
	{
		dataValues.put(field, value);
		fire(2, 0, value);
	}
}
