/*
 * Runs a server-side job by uploading a request body and then polling the server for the job's
 * status until it reports completion or failure. run calls onStart, repeats poll at least once and
 * then while shouldContinuePolling returns true, and calls onFinish in a finally block. Each poll
 * sends the stream from openStream, gzip-compressed if shouldCompress returns true, to the URL
 * with sub_op=start. It then sleeps and requests sub_op=status, passing the worker id from the
 * first response. parseResponse turns each reply's headers and XML body into a Job, and subclasses
 * supply the stream, connection setup, timeout and the callbacks.
 */
package app.document;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPOutputStream;

import app.io.StreamUtils;
import app.net.DataSourceLoader;
import app.net.HttpRequestHelper;
import ji.net.cookie.CookieUtil;
import ji.parser.xml.XmlParser;
import app.util.QueryParams;
import app.util.UrlReader;
import app.util.ViewerUtil;

import ji.worker.CompletedJob;
import ji.worker.FailedJob;
import ji.worker.Job;
import ji.worker.JobParser;

import valritor.logging.jiLogManager;

public abstract class PollingWorkerClient implements Runnable {

	protected final URL url;
	protected final String clientId;

	public PollingWorkerClient(URL url, String clientId) {
		this.url = url;
		this.clientId = clientId;
	}

	/**
	 * Checked only after a poll has finished, because run uses a do-while loop.
	 */
	protected abstract boolean shouldContinuePolling();
	
	protected abstract void onStart();
	protected abstract void onFinish();
	protected abstract void onConnecting();
	/**
	 * Receives null when poll fails with an exception instead of a failed job, for example when
	 * the upload fails or onResult throws.
	 */
	protected abstract void onError(FailedJob failedJob);
	protected abstract void prepareRequest(URLConnection uc);
	protected abstract boolean shouldCompress();
	/**
	 * An exception thrown here is caught by poll, logged, and reported through onError(null).
	 */
	protected abstract void onResult(CompletedJob job) throws Exception;
	protected abstract InputStream openStream() throws Exception;
	protected abstract int getTimeout();
	protected abstract void onResponse(Job job);
	
	@Override
	public void run() {
		try {
			
			onStart();

			do {
				poll();
			} while (shouldContinuePolling());

		} finally {
			onFinish();
		}
	}

	protected void poll() {
		try {
			URLConnection uc;

			// Connect to the server and start polling.
			//
			onConnecting();// Notify client that we're connecting

			if (jiLogManager.isTrace(jiLogManager.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TRACE_BURN)) {
				jiLogManager.logText(clientId, "PollingWorkerClient: connecting to " + url + " to start polling...");
			}

			InputStream data = openStream();

			final boolean compress = shouldCompress();

			// The start URL is the configured URL with sub_op=start, X-CId set to the client id,
			// and cl=a.
			final String str = QueryParams.setQueryParam(QueryParams.setQueryParam(QueryParams.setQueryParam(url.toExternalForm(), "sub_op", "start"),
					"X-CId", clientId), "cl", "a");

			if (jiLogManager.isTrace(jiLogManager.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TRACE_BURN)) {
				jiLogManager.logText(clientId, "PollingWorkerClient: Start connection to " + str);
			}

			OutputStream os;
			// The upload stream is already open here, so the catch closes it before rethrowing to
			// poll's outer handler.
			try {
				final URL u = new URL(str);
				// Only the start request goes through openConnectionCached; status requests use
				// openConnection.
				uc = UrlReader.openConnectionCached(u, false, clientId, getTimeout());

				HttpRequestHelper.setRequestHeaders(uc, compress, "text/xml", clientId);
				prepareRequest(uc);

				os = uc.getOutputStream();
			} catch (Exception e) {
				StreamUtils.closeQuietly(data);
				throw e;
			}

			// The same compress flag is passed to setRequestHeaders, so the headers and the gzip
			// wrapping always agree.
			if (compress) {
				os = new GZIPOutputStream(os);
			}

			try {
				StreamUtils.copyStreamWithFlush(data, os, 20480, true);

				if (jiLogManager.isTrace(jiLogManager.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TRACE_BURN)) {
					jiLogManager.logText(clientId, "PollingWorkerClient: finished sending data to " + str);
				}
			} finally {
				StreamUtils.closeQuietly(data);
				// Both streams are closed even if the copy fails; closing the gzip wrapper also
				// writes its trailer.
				StreamUtils.closeQuietly(os);
			}

			// Extract any cookies from the response
			//
			CookieUtil.extractCookies(uc, clientId);
			
			// Poll the server for progress.
			//
			long lastid = -1;
			// The first response is parsed with lastid -1, so a failure here produces a FailedJob
			// with id -1.
			Job job = parseResponse(uc, lastid);

			long timeStart = System.currentTimeMillis();

			// The loop ends on a CompletedJob or FailedJob, or when the parser yields null. A null
			// job calls neither onResult nor onError.
			while (job != null) {
				// The worker id is taken once, from the first job. It is then sent as workerid on
				// every status request, for example workerid=42 for id 42.
				if (lastid == -1) {
					lastid = job.getId();
				}

				onResponse(job);

				if (job instanceof CompletedJob || job instanceof FailedJob) {
					break;
				}

				// wait longer the longer the job has been running
				throttle(timeStart);

				final String str2 = QueryParams.setQueryParam(
						QueryParams.setQueryParam(QueryParams.setQueryParam(
								url.toExternalForm(), "sub_op", "status"),
								"X-CId", clientId),
						"cl", "a");

				// While lastid is still -1, the status URL carries no workerid.
				final String finalUrl = lastid != -1 ? QueryParams
						.replaceQueryParam(str2, "workerid", "" + lastid)
						: str2;

				try {
					uc = UrlReader.openConnection(new URL(finalUrl), false,
							clientId, getTimeout());
				} catch (Exception e) {
					jiLogManager.handleException(clientId, e);
					job = new FailedJob(e.getMessage(), -1);
					// The continue re-tests the loop with this FailedJob. onResponse sees it, the
					// loop breaks, and onError receives it.
					continue;
				}

				job = parseResponse(uc, lastid);
			}

			if (job instanceof CompletedJob) {
				onResult((CompletedJob) job);
			} else if (job instanceof FailedJob) {
				onError((FailedJob) job);
			}

		} catch (PollAbortException e) {
		} catch (Exception e) {
			// Any other exception is logged and reported as onError(null). A PollAbortException
			// ends the poll silently.
			jiLogManager.handleException(clientId, e);
			onError(null);
		}
	}

	/**
	 * Backs off as the job runs longer. It waits 500 ms during the first 2 s, 2 s until 10 s have
	 * passed, and 5 s after that. For example, at 3 s elapsed it sleeps 2000 ms. An interrupt only
	 * cuts the wait short.
	 */
	private void throttle(long timeStart) {
		// wait before the next poll
		final long timeElapsed = System.currentTimeMillis() - timeStart;
		long timePollDelay;
		if (timeElapsed > 10 * 1000) {
			timePollDelay = 5 * 1000;
		} else if (timeElapsed > 2 * 1000) {
			timePollDelay = 2 * 1000;
		} else {
			timePollDelay = 500;
		}
		try {
			Thread.sleep(timePollDelay);
		} catch (InterruptedException exc2) {
		}
	}

	private Job parseResponse(URLConnection uc, long lastid) {
		// For an HTTP connection, header field 0 is the status line; it is used here only for
		// trace logging.
		String result = uc.getHeaderField(0);
		String contentType = uc.getHeaderField("Content-Type");

		if (jiLogManager.isTrace(jiLogManager.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TRACE_BURN)) {
			jiLogManager.logText(clientId, result);
		}

		// A non-empty X-Error header takes precedence over the content type and becomes the failed
		// job's message after decoding.
		String errMessage = uc.getHeaderField("X-Error");

		if (!ViewerUtil.isNullOrEmpty(errMessage)) {
			if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTraceNet()) {
				jiLogManager.logText(clientId, "jiServerException pre-decoding: "+errMessage);
			}
			errMessage = DataSourceLoader.decodeErrorHeader(errMessage);
			if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTraceNet()) {
				jiLogManager.logText(clientId, "jiServerException post-decoding: "+errMessage);
			}

		} else {
			// A missing Content-Type is accepted. Any other value must be text/xml or
			// application/xml; parameters such as a charset are ignored.
			String mediaType = contentType == null ? null : contentType.split(";")[0].trim();
			if (mediaType == null || (mediaType.equals("text/xml") || mediaType.equals("application/xml"))) {

			} else {
				// unexpected return data type.
				errMessage = "Invalid return data";
			}
		}

		// The message here is either the decoded X-Error text or "Invalid return data". Either way
		// the failed job keeps lastid.
		if (!ViewerUtil.isNullOrEmpty(errMessage)) {
			return new FailedJob(errMessage, lastid);
		}

		// presume we have some job xml
		JobParser handler = new JobParser(url);

		try {
			// The body is always decoded as UTF-8, whatever charset the Content-Type names.
			Reader isr = new InputStreamReader(uc.getInputStream(), "UTF-8");
			try {

				if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
					// The capture copies everything the parser reads, so the full response XML can
					// be logged after parsing.
					isr = new CapturingReader(isr);
				}
				XmlParser.parse(handler, isr);

			} finally {
				if (isr != null)
					isr.close();
			}

			if (isr instanceof CapturingReader) {
				jiLogManager.logText(clientId, "Response XML Returned: "
						+ ((CapturingReader) isr).toString());
			}
			return handler.job;

		} catch (Exception e) {
			jiLogManager.handleException(clientId, e);
			// Read and parse errors are turned into a FailedJob instead of propagating, so the
			// polling loop ends normally.
			return new FailedJob(e.getMessage(), lastid);
		}
	}

	/**
	 * Wraps a reader and appends every character returned by read to an in-memory buffer. Reader's
	 * other read methods delegate to this three-argument form. End of stream (-1) or a zero-length
	 * read appends nothing.
	 */
	protected static class CapturingReader extends Reader {

		CharArrayWriter captured = new CharArrayWriter();
		Reader reader;

		CapturingReader(Reader reader) {
			this.reader = reader;
		}

		@Override
		public void close() throws IOException {
			this.reader.close();
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			int response = this.reader.read(cbuf, off, len);
			if (response > 0) {
				for (int i = off; i < off + response; ++i) {
					captured.append(cbuf[i]);
				}
			}
			return response;
		}

		@Override
		public String toString() {
			return captured.toString();
		}
	}

}
