package app.annotate;

import java.awt.Checkbox;
import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.annotate.api.AnnotationCollection;
import ji.annotate.api.AnnotationFilter;
import ui.awt.Described;
import ui.awt.Worker;
import ui.awt.WorkerFactory;
import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.DialogBox;
import app.graphic.Dialogs;
import app.io.DataSink;
import app.io.FileUtils;
import app.io.StreamFactory;
import app.net.NetworkUtils;
import app.net.PercentEncoder;
import ji.res.Messages;
import ji.res.ResourceLoader;
import app.util.HttpUploader;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.InputField;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import valritor.io.CacheManager;
import valritor.logging.jiLogManager;
import valritor.zip.GzipCodec;

public class AnnotationEditor
	{
	private final boolean readOnly;

	private final String documentKey;

	private long startTime = -1;

	private int arrowSize = 4;

	private double scale = 0.0;

	private static int instanceCount = 0;

	private int heightOffset = 0;

	private CachedIcon activeSelection = null;

	private Worker activeTool2 = null;

	private DialogBox currentHandle = null;

	private final AtomicBoolean annotationAllowed = new AtomicBoolean(true);

	/**
	 * Set to true by a failed or aborted send, and tested afterwards to decide the status shown
	 * and whether to mark the document saved.
	 */
	private boolean closed = false;

	private boolean active = true;

	private List<AnnotationList> pageList = new ArrayList<AnnotationList>();

	private CacheManager ioHandle = null;

	private AnnotationPostProcessor activeMode = null;

	private Component component = null;

	private Checkbox checkbox = null;

	private InputField fieldInput = null;

	private boolean autoSave = true;

	private String originalSource = null;

	private String originalText = null;

	private int lastSourceType = -1;

	private String text = null;

	private int pairChoiceWidth = 0;

	private static String cachedLabel = null;

	private final String logName;

	/**
	 * Failure text is appended to this string and never replaced.
	 */
	private String lastError = null;

	/**
	 * Passed to selectMode when building data and to markSaved after a successful send.
	 */
	private final int annotationMode;

	class DocumentCloseTask implements Runnable
		{
		/**
		 * Errors are logged here and never leave the task.
		 */
		public void run()
			{
			try
				{
				view.updateView(false, false);
				}
			catch (Exception e1)
				{
				jiLogManager.handleException(logName, e1);
				}
			}
		}

	// Document view that never allows XML
	private class NoXmlDocument extends AnnotationDocumentWrapper
		{
		public NoXmlDocument(AnnotationDocument document)
			{
			super(document);
			}

		/**
		 * Reporting false here also turns off on-demand updates in buildAnnotationBytes and the
		 * XML flag of a form send.
		 */
		@Override
		public boolean isAllowXML()
			{
			return false;
			}
		}

	class RefreshTask implements Runnable
		{
		/**
		 * Errors are logged here and never leave the task.
		 */
		public void run()
			{
			try
				{
				view.queueSelect(view.getCurrentAnnotation(), false, ViewerUtil.defaultSelectMode);
				}
			catch (Exception e1)
				{
				jiLogManager.handleException(logName, e1);
				}
			}
		}

	/**
	 * Queues the annotation list and sends it. With retry set the send runs in a worker thread,
	 * otherwise in the calling thread.
	 * 
	 * @param list
	 * @param protocol, e.g. "http", "file" null: don't care
	 * @param listener
	 */
	public final boolean queueAndSend(AnnotationList list, URL url, String protocol, Document2 host,
	    StatusListener2 listener, Document2 doc, boolean awaitReturn, String insert, String state,
	    boolean retry, boolean changed[], boolean multi[], boolean saveOnly)
		{
		boolean success = true;
		try
			{
			if (pageList != null)
				{
				pageList.add(list);
				if (jiLogManager.isTrace(12))
					{
					jiLogManager.logText(logName, "Annotations queued for sending to " + url);
					}
				AnnotationSender sendThread = null;
				// A worker left from an earlier queued send means no new sender is made; the list
				// is still queued and success stays true.
				if (activeTool2 == null)
					{
					if (listener != null)
						{
						ThreadUtil.reportStatus(getLocalizedString(487));
						listener.statusChanged(new StatusEvent(this, 9, ""));
						listener.statusChanged(new StatusEvent(this, 15, ""));
						}

					sendThread = new AnnotationSender(url, protocol, host, listener, doc, insert, state,
					    retry, changed, multi, saveOnly);
					if (jiLogManager.isTrace(12))
						{
						jiLogManager.logText(logName, "sendThread create ");
						}

					// Without retry the send runs in the calling thread, so success is final when
					// this returns.
					if (retry == false)
						{
						if (jiLogManager.isTrace(12))
							{
							jiLogManager.logText(logName, "sendThread run");
							}
						sendThread.run();
						}
					else
						{
						if (jiLogManager.isTrace(12))
							{
							jiLogManager.logText(logName, "sendThread start");
							}

						activeTool2 = WorkerFactory.createThread(logName, sendThread);
						}
					}

				// The call waits for the worker only when both awaitReturn and retry are set.
				if (awaitReturn == true && retry == true && activeTool2 != null)
					{
					if (jiLogManager.isTrace(12))
						{
						jiLogManager.logText(logName, "sendThread w/cr");
						}
					if (jiLogManager.isTrace(12))
						{
						jiLogManager.logText(logName, "j2 sendThread j");
						}
					ViewerUtil.joinThread(activeTool2, logName);
					if (jiLogManager.isTrace(12))
						{
						jiLogManager.logText(logName, "j2 sendThread finished ");
						}
					}
				else
					{
					if (jiLogManager.isTrace(12))
						{
						jiLogManager.logText(logName, "sendThread go");
						}
					}
				// Success reflects only a sender created in this call.
				if (sendThread != null)
					{
					success = sendThread.isSuccessful();
					if (jiLogManager.isTrace(12))
						{
						jiLogManager.logText(logName, "sendThread s: " + success);
						}
					}
				}
			}
		catch (Exception excpt)
			{
			success = false;
			jiLogManager.handleException(logName, excpt);
			try
				{
				if (listener != null)
					{
					listener.statusChanged(new StatusEvent(this, 10, ""));
					listener.statusChanged(new StatusEvent(this, 16, ""));
					listener.statusChanged(new StatusEvent(this, 27, ""));
					}
				}
			catch (Exception ex)
				{
				jiLogManager.handleException(logName, ex);
				}
			}
		return success;
		}

	/**
	 * Posts a save status code to the listener.
	 * 
	 * @param listener
	 * @param code
	 */
	private final void sendStatusCode(StatusListener2 listener, int code)
		{
		try
			{
			if (listener != null)
				{
				// The code is sent as its decimal text, so 0 becomes "0".
				listener.statusChanged(new StatusEvent(this, 4, "" + code));
				}
			}
		catch (Exception excpt)
			{
			jiLogManager.handleException(logName, excpt);
			}
		}

	/**
	 * Send the list of annotations to an external HTTP port.
	 * 
	 * @param list The list of annotations to send
	 * @param dest The destination <code>URL</code> to send the annotations to
	 * @param protocol The protocol used by the <code>URL</code>, or <code>null</code> for don't care
	 * @param listener A listener that the status of the send operation is posted to, or
	 *            <code>null</code> for no listener.
	 * @return <code>true</code> if the list of annotations were sent successfully, otherwise
	 *         <code>false</code>.
	 */
	private final boolean sendAnnotations(AnnotationCollection list, URL dest, String protocol,
	    Document2 annotViewer, StatusListener2 listener, String xmlEncoding, boolean xmlStrict,
	    String msg, boolean changed[], boolean multi[], boolean saveOnly)
		{
		boolean success = true;
		boolean servletSend = true;
		HttpUploader annotStream = null;
		String origCacheManImgId = "";
		boolean usePrebuiltXmlUnicodePayload = ViewerSettings.isBooleanSet(logName,
		    ViewerSettings.annotationUseEncoding);

		try
			{
			if (jiLogManager.isTrace(12))
				{
				jiLogManager.logText(logName, "Sending annotations encoding : " + xmlEncoding);
				}

			if (pageList != null)
				{
				// Only a protocol that begins with "post" switches to a form POST; a null or any
				// other protocol goes to the servlet.
				if ((protocol != null)
				    && (ViewerUtil.toLowerForFlags(protocol, 4, logName).startsWith("post")))
					{
					servletSend = false;
					}

				if (jiLogManager.isTrace(12))
					{
					if (servletSend)
						{
						jiLogManager.logText(logName, "Sending annotations to servlet " + dest);
						}
					else
						{
						jiLogManager.logText(logName, "Sending annotations using POST " + dest);
						}
					}

				fireStatus(listener, getLocalizedString(487) + "...");
				byte data[] = buildAnnotationBytes(list, annotViewer, annotViewer, false, changed,
				    xmlEncoding, xmlStrict, !"viewone".equals(annotViewer
				        .getOption(ViewerSettings.annotHandler)), multi, saveOnly, null);
				boolean gzip = false;
				// Compression is skipped when the viewer configuration is sent, so the form body
				// is always built from plain annotation text and gzip stays false.
				if (!annotViewer.isOptionSet(ViewerSettings.sendViewerConfig))
					{
					if (annotViewer.isOptionSet(ViewerSettings.annotationGZip))
						{
						data = GzipCodec.compress(data);
						if (jiLogManager.isTrace(12))
							{
							jiLogManager.logText(logName,
							    "Annotation Data is being sent with a GZIP content encoding.");
							jiLogManager.logText(logName, "GZipped Data: \n" + new String(data));
							}
						gzip = true;
						}
					}

				String contentType;
				if (annotViewer.isOptionSet(ViewerSettings.sendViewerConfig))
					{
					String encoding = xmlEncoding;
					if (encoding == null)
						{
						encoding = ViewerUtil.getDefaultEncoding(logName);
						}

					// Write the viewer configuration into a buffer
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					annotViewer.writeViewerConfig(baos, encoding, ResourceLoader
					    .getResource(logName, ViewerUtil.isServerMode()));
					baos.flush();
					// Send configuration and annotations as form fields
					StringBuffer sb = new StringBuffer();
					sb.append("viewerConfig");
					sb.append("=");
					String config = new String(baos.toByteArray(), encoding);
					sb.append(PercentEncoder.encode(config, encoding));
					sb.append("&annotations=");
					String annotData = new String(data, encoding);
					sb.append(PercentEncoder.encode(annotData, encoding));

					// The body becomes "viewerConfig=<encoded>&annotations=<encoded>", with both
					// parts percent-encoded in the same charset.
					data = sb.toString().getBytes(encoding);
					contentType = "application/x-www-form-urlencoded;charset=" + encoding;
					}
				else
					{
					// The default encoding is resolved before the content type is built, so the
					// charset parameter is always filled in.
					if (xmlEncoding == null)
						{
						xmlEncoding = ViewerUtil.getDefaultEncoding(logName);
						}
					contentType = "text/plain;charset=" + xmlEncoding;
					}
				// The length is taken after compression or form encoding, so it matches the bytes
				// actually sent.
				annotStream = new HttpUploader(dest, logName, servletSend, contentType, data.length,
				    annotViewer, gzip);

				String multiPart = getLocalizedString(1100) + "...";
				StatusEvent readBodyStatus = new StatusEvent(annotViewer, 17, multiPart);
				readBodyStatus.setIndeterminate(true);
				readBodyStatus.setProgress(0);
				readBodyStatus.setMessage(multiPart);
				fireStatusEvent(listener, readBodyStatus);

				if (jiLogManager.isTrace(12))
					{
					jiLogManager.logText(logName, "Sending total of " + data.length + " bytes...");
					}

				if (servletSend)
					annotStream.send(listener, data);
				else
					{
					annotStream.sendForm(listener, data, annotViewer.isXmlEnabled()
					    && annotViewer.isAllowXML(), usePrebuiltXmlUnicodePayload, xmlEncoding,
					    msg, gzip);
					}

				multiPart = getLocalizedString(1091) + "...";
				readBodyStatus = new StatusEvent(annotViewer, 17, multiPart);
				readBodyStatus.setIndeterminate(true);
				readBodyStatus.setProgress(0);
				readBodyStatus.setMessage(multiPart);
				fireStatusEvent(listener, readBodyStatus);

				if (jiLogManager.isTrace(12))
					{
					jiLogManager.logText(logName, "Waiting for reply...");
					}

				String serverResponse = annotStream.readHeader();
				if (jiLogManager.isTrace(12))
					{
					jiLogManager.logText(logName, "Header response: " + serverResponse);
					}
				String statusMsg = null;
				String failedDialog = null;
				if (serverResponse != null)
					{
					statusMsg = HttpUploader.parseStatus(serverResponse, logName, false);
					}
				// A header status counts as an error only when it is present, non-empty and not an
				// OK status; a missing or empty status leads on to reading the body.
				boolean hasServerError = statusMsg != null;
				if (hasServerError)
					{
					hasServerError &= (!statusMsg.equals(""));
					hasServerError &= (!HttpUploader.isOkStatus(statusMsg));
					}
				if (!hasServerError)
					{
					// No error status in the header, so read the body of the reply
					try
						{
						serverResponse = annotStream.readBody(1024);
						}
					catch (IOException bodyExcpt)
						{
						String statusLine = annotStream.getConnection().getHeaderField(0);
						if (statusLine != null)
							{
							throw new IOException(
							    "Error saving annotations, server returned: " + statusLine);
							}
						else
							{
							throw new IOException("Error saving annotations");
							}
						}

					if (jiLogManager.isTrace(12))
						{
						jiLogManager.logText(logName, "Response3: " + serverResponse);
						}

					if (serverResponse != null)
						{
						// An HTML page in the reply is taken as success
						if ((ViewerUtil.toLowerForFlags(serverResponse, 4, logName)
						    .indexOf("doctype html") >= 0))
							{
							// An HTML page in the reply stands for success, and no docid is taken
							// from it.
							serverResponse = "<ok>";
							}
						else
							{
							int idx = serverResponse.indexOf("docid");
							if (idx != -1)
								{
								// Everything from "docid" to the end of the reply is kept; a reply
								// ending in "docid=12" makes the success notice end in ",
								// docid=12".
								origCacheManImgId = ", " + serverResponse.substring(idx);
								}
							}

						if (jiLogManager.isTrace(12))
							{
							jiLogManager.logText(logName, "Response4: " + serverResponse);
							}
						if (serverResponse.toUpperCase().startsWith("RESPONSE"))
							{
							if (jiLogManager.isTrace(12))
								{
								jiLogManager.logText(logName, "Replacing FileNET ID's");
								}

							int startIndex = 0;

							boolean notFound = false;
							while (!notFound)
								{
								// Skip "<N>" tokens that are followed by '#'
								startIndex = serverResponse.indexOf("<N>", startIndex + 1) + 2;

								if (startIndex != -1)
									{
									char ch = serverResponse.charAt(startIndex + 1);
									if (ch != '#')
										{
										notFound = true;
										}
									}
								else
									{
									notFound = true;
									}
								}

							// The id pairs follow the first "<N>" token, as key=value entries
							String idPairs = serverResponse.substring(startIndex + 1);
							boolean done = false;
							int lastIndex = 0;
							while (!done)
								{
								int eqIndex = idPairs.indexOf('=', lastIndex);
								// Find the next "<N>" token
								int n2Index = idPairs.indexOf("<N>", lastIndex);
								if (eqIndex != -1)
									{
									String key = idPairs.substring(lastIndex, eqIndex).trim();

									// A "status" key ends the id list; the key is lowered by
									// toLowerForFlags first, so "Status" also stops it.
									if (ViewerUtil.toLowerForFlags(key, 4, logName).equals("status"))
										{
										break;
										}

									String value = null;
									if (n2Index != -1)
										{
										// Capture only up to the next token..
										value = idPairs.substring(eqIndex + 1, n2Index).trim();
										}
									else
										{
										// No <N> token, must be the end of the text to replace..
										value = idPairs.substring(eqIndex + 1).trim();
										done = true;
										}
									// Replace the ID of the annotation just sent by the new ID
									// returned
									if (value.length() > 0)
										{
										replaceId(key, value, list);
										}
									// "<N>" is three characters long, so the next key starts right
									// after the token.
									lastIndex = n2Index + 3;
									}
								else
									{
									done = true;
									}
								}
							}
						else
							{
							statusMsg = HttpUploader.parseStatus(serverResponse, logName, jiLogManager
							    .isTrace(12));
							if (jiLogManager.isTrace(12))
								{
								jiLogManager.logText(logName, "Response5: " + statusMsg);
								}

							// Without a RESPONSE prefix the status is parsed from the body, and
							// this result replaces the header check.
							hasServerError = !statusMsg.equals("")
							    && !HttpUploader.isOkStatus(statusMsg);
							}
						}
					}

				if (hasServerError)
					{
					// Failed to save annotations on the server
					closed = true;
					success = false;
					String statusMsgLC = ViewerUtil.toLowerForFlags(statusMsg, 4, logName);
					// Check for a dialog message sent by the server
					if ((statusMsg != null) && statusMsgLC.indexOf("<dialog>") > -1)
						{
						// The text after the "<dialog>" tag is taken from the original status,
						// using the index found in the lowered copy.
						failedDialog = statusMsg.substring(statusMsgLC.indexOf("<dialog>")
						    + "<dialog>".length());
						}

					if (failedDialog != null)
						{
						lastError += failedDialog;
						}
					else
						{
						jiLogManager.logText(logName, "Annotation Save: Server response: " + statusMsg);
						lastError += getLocalizedString(1197);
						}

					if (jiLogManager.isTrace(12))
						{
						jiLogManager.logText(logName, lastError);
						if (ViewerUtil.isEmpty(serverResponse))
							{
							jiLogManager.logText(logName, "Reply received: <EMPTY>");
							}
						else
							{
							jiLogManager.logText(logName, "Reply received (" + serverResponse.length()
							    + " bytes): " + serverResponse);
							}
						}
					if ((annotViewer.getOption(ViewerSettings.serviceAnnotationError)) != null
					    && statusMsg != null)
						{
						// An empty status is reported as "<EMPTY>" and not as an empty message.
						if (statusMsg.equals(""))
							{
							ThreadUtil.reportError("<EMPTY>", annotViewer, logName);
							}
						else
							{
							ThreadUtil.reportError(statusMsg, annotViewer, logName);
							}
						}
					}
				else if ((jiLogManager.isTrace(12)) && servletSend)
					{
					if (ViewerUtil.isEmpty(serverResponse))
						{
						jiLogManager.logText(logName, "Reply received: <EMPTY>");
						}
					else
						{
						jiLogManager.logText(logName, "Reply received (" + serverResponse.length()
						    + " bytes): " + serverResponse);
						}
					}

				annotStream.flush();

				if (jiLogManager.isTrace(12))
					{
					if (servletSend)
						{
						jiLogManager.logText(logName, "Closing servlet stream...");
						}
					else
						{
						jiLogManager.logText(logName, "Closing POST stream...");
						}
					}
				annotStream.close();
				if (jiLogManager.isTrace(12))
					{
					if (servletSend)
						{
						jiLogManager.logText(logName, "Closed servlet stream.");
						}
					else
						{
						jiLogManager.logText(logName, "Closed POST stream.");
						}
					}

				if (jiLogManager.isTrace(12))
					{
					if (closed)
						{
						jiLogManager.logText(logName, "Send failed");
						}
					else
						{
						jiLogManager.logText(logName, "Sent OK");
						}
					}

				sendStatusCode(listener, 0);
				if (closed)
					{
					multiPart = getLocalizedString(486) + ".";
					fireStatus(listener, multiPart);
					ThreadUtil.reportStatus(getLocalizedString(486));
					if (listener != null)
						{
						listener.statusChanged(new StatusEvent(this, 9, ""));
						listener.statusChanged(new StatusEvent(this, 27, ""));
						}
					}
				else
					{
					multiPart = getLocalizedString(480) + ".";
					fireStatus(listener, multiPart);
					ThreadUtil.reportStatus(getLocalizedString(480));
					if (listener != null)
						{
						listener.statusChanged(new StatusEvent(this, 9, ""));
						}
					}

				// Saved and dirty state change only while closed is false; no code here sets
				// closed back to false.
				if (!closed)
					{
					if (activeMode != null)
						{
						activeMode.markSaved(list, annotationMode, saveOnly, logName);
						}
					annotViewer.markSaved();
					annotViewer.clearDirty();
					annotViewer.clearPendingIds();
					}
				}
			else
				{
				// Can't send to a null list
				closed = true;
				if (jiLogManager.isTrace(12))
					{
					jiLogManager.logText(logName, "Send aborted");
					}
				}
			}
		catch (Exception excpt)
			{
			excpt.printStackTrace();
			lastError += excpt.toString();
			closed = true;
			success = false;

			if (jiLogManager.isTrace(12))
				{
				jiLogManager.logText(logName, "Annotation send failed...");
				}

			if (listener != null)
				{
				listener.statusChanged(new StatusEvent(this, 1, Messages.getMessage(486, logName)
				    + "."));
				}

			try
				{
				jiLogManager.logText(logName, dest.toString());
				}
			catch (Exception ex)
				{
				jiLogManager.handleException(logName, ex);
				}

			// Log the error text of the connection; when offline, also show it
			try
				{
				if (annotStream != null)
					{
					String sErrMsg = NetworkUtils.readErrorText(annotStream.getConnection(), logName);
					jiLogManager.logText(logName, sErrMsg);

					if (NetworkUtils.isOffline())
						{
						// Error display is switched on only to show the offline alert, and the
						// finally block switches it off again even if the alert fails.
						ViewerUtil.setErrorsSuppressed(false);
						String sTitle = getLocalizedString(479);
						String sMsg = getLocalizedString(486) + "#1: " + sErrMsg;
						String sOption = null;
						Dialogs.showAlert(sTitle, sMsg, null, 120, sOption, null, logName);
						}
					}
				}
			catch (Exception ex2)
				{
				jiLogManager.handleException(logName, ex2);
				}
			finally
				{
				ViewerUtil.setErrorsSuppressed(true);
				}
			}
		finally
			{
			// This runs on every path, so after a normal close the listener gets code 0 a second
			// time and the stream is aborted anyway.
			sendStatusCode(listener, 0);
			if (annotStream != null)
				{
				try
					{
					annotStream.abort();
					}
				catch (IOException catchMe)
					{
					catchMe.printStackTrace();
					}
				}
			}

		// The outcome notice is sent after the finally block, so code 24 or 25 follows stream
		// cleanup on every path.
		if (success)
			{
			annotViewer.notifyStatus(this, 24, "annotationsave: ok" + origCacheManImgId, 1, 1, 0, 0);
			}
		else
			{
			annotViewer.notifyStatus(this, 25, "annotationsave: failed", 1, 1, 0, 0);
			}
		return success;
		}

	/**
	 * Only the first annotation whose id matches is changed; an empty collection returns false at
	 * once.
	 */
	private final boolean replaceId(String oldId, String id, AnnotationCollection annotList)
		{
		int size = annotList.size();
		boolean found = false;
		if (jiLogManager.isTrace(12))
			{
			jiLogManager.logText(logName, "Replacing ID:" + oldId + " with:" + id);
			}

		if (size > 0)
			{
			Described e = annotList.keys();
			AnnotationItem annot = null;
			while (e.isActive() && !found)
				{
				annot = (AnnotationItem) annotList.get(e.getTitle());
				if (annot != null)
					{
					String id2 = annot.getId();
					if ((id2 != null) && id2.equals(oldId))
						{
						annot.setId(id);
						found = true;
						}
					}
				}
			}
		return found;
		}

	/**
	 * Saves the annotations to a temporary file and sends that file to the given URL.
	 * 
	 * @param list
	 * @param dest
	 * @param annotViewer
	 * @param listener
	 * @param xmlEncoding
	 * @param changed
	 * @param multi
	 * @return
	 */
	private final boolean sendAnnotationsBatch(AnnotationList list, URL dest, Component annotViewer,
	    Document2 activeDoc, StatusListener2 listener, String xmlEncoding, boolean changed[],
	    boolean multi[])
		{
		String tempFile = null;
		boolean success = true;
		if (pageList != null)
			{
			try
				{
				if (jiLogManager.isTrace(12))
					{
					jiLogManager.logText(logName, "Sending annotations");
					}

				fireStatus(listener, getLocalizedString(487) + "...");

				// Whether the file is gzipped depends only on annotationGZipGet; annotationGZip on
				// its own just produces the log note below.
				tempFile = saveToFile(list, activeDoc, true, null, changed, xmlEncoding, activeDoc
				    .isAnnotationsSaveReady(), multi, activeDoc
				    .isOptionSet(ViewerSettings.annotationGZipGet));
				if (activeDoc.isOptionSet(ViewerSettings.annotationGZip))
					{
					if (!activeDoc.isOptionSet(ViewerSettings.annotationGZipGet))
						{
						jiLogManager
						    .logAnnotText(
						        logName,
						        "Annotation Data not gzipped by the annotationGZip parameter when using annotationSave parameter.");
						}
					}
				success = HttpUploader.sendDocument(dest.toString(), tempFile, logName, listener,
				    this, activeDoc);
				}
			catch (Exception excpt)
				{
				excpt.printStackTrace();
				success = false;
				}

			// The temporary file is deleted whether or not the upload succeeded.
			try
				{
				if (tempFile != null && FileUtils.exists2(tempFile, logName))
					{
					FileUtils.deleteFile(tempFile, logName);
					}
				}
			catch (Exception excpt)
				{
				jiLogManager.handleException(logName, excpt);
				}
			}
		else
			{
			// Can't send to a null list
			closed = true;
			lastError += "Send aborted";
			if (jiLogManager.isTrace(12))
				{
				jiLogManager.logText(logName, lastError);
				}
			}
		return success;
		}

	/**
	 * Builds the data of the annotations to send. When the document has a valid parent id and
	 * pending ids, only the annotations of the pending pages are built.
	 * 
	 * @return
	 * @throws Exception
	 */
	public final byte[] buildAnnotationBytes(AnnotationCollection annotations,
	    Component annotationPanel, Document2 doc, boolean oldProductionStyleStandalone,
	    boolean changed[], String xmlEncoding, boolean xmlStrict, boolean updateOnDemand,
	    boolean multi[], boolean saveOnly, AnnotationFilter filter) throws Exception
		{
		if (xmlEncoding == null)
			{
			xmlEncoding = ViewerUtil.getDefaultEncoding(logName);
			}
		// This field is static, so the encoding of the most recent build is visible to every
		// editor.
		cachedLabel = xmlEncoding;
		// The mode is chosen before any rendering, since activeMode renders the data below.
		selectMode(doc, updateOnDemand && doc.isAllowXML(), doc.isXmlEnabled(), annotationMode);

		boolean fAnnotsDone = false;
		byte[] mydata = null;

		if (ThreadUtil.isValidParentId(doc.getParentId()))
			{
			List pendingIds = doc.getPendingIds();
			if (pendingIds != null && !pendingIds.isEmpty())
				{
				fAnnotsDone = true;
				// Duplicate pending ids collapse into one page, and a key that is not a number
				// counts as page 1.
				Set pendingA = new HashSet(pendingIds);
				Iterator iterator = pendingA.iterator();
				AnnotationList idAnnotationList = new AnnotationList(logName);
				while (iterator.hasNext())
					{
					String thekey = (String) iterator.next();
					int pageNumber = ViewerUtil.parseIntOrDefault(thekey, 1);
					if (PageAnnotations.hasChanges(pageNumber, logName, doc, oldProductionStyleStandalone))
						{
						if (jiLogManager.isTrace(12))
							{
							jiLogManager.logText(logName, "Sending update for annotations on page: "
							    + pageNumber);
							}
						if (PageAnnotations.collectChanges(pageNumber, doc.getCurrentDoc(),
						    idAnnotationList, logName, doc, oldProductionStyleStandalone)
						    && idAnnotationList.countOnPage(pageNumber) == 0)
							{
							// Add an entry for a page that has no annotations left
							AnnotationItem removeOperation = (AnnotationItem) DefaultAnnotationFactory
							    .getInstance().createRemoveAnnotation(doc);
							removeOperation.setAction(18, null);
							removeOperation.setPage(pageNumber);
							removeOperation.setFlag(1);
							idAnnotationList.addAnnotation(removeOperation, doc);
							}
						}
					}
				// The partial list is marked complete before rendering.
				idAnnotationList.setComplete(true);
				mydata = activeMode
				    .render(idAnnotationList, doc, oldProductionStyleStandalone, changed, xmlEncoding,
				        xmlStrict, readOnly, multi, saveOnly, filter);
				}
			}
		// With no valid parent id or no pending ids, the whole collection is rendered.
		if (!fAnnotsDone)
			{
			mydata = activeMode.render(annotations, doc, oldProductionStyleStandalone, changed,
			    xmlEncoding, xmlStrict, readOnly, multi, saveOnly, filter);
			}
		if (jiLogManager.isTrace(12))
			{
			// The trace text is decoded with the same encoding used to build the data.
			String strAnnot = new String(mydata, xmlEncoding);
			if (doc.isXmlEnabled() && doc.isAllowXML())
				{
				String general = "Sending Unescape for Reference:\n";
				strAnnot = ViewerUtil.unescapeReference(strAnnot);
				jiLogManager.logText(logName, general + strAnnot);
				}
			else
				{
				jiLogManager.logText(logName, "Sending:\n" + strAnnot);
				}
			}
		return mydata;
		}

	/**
	 * Returns the name of the active annotation format, or null.
	 * 
	 * @return
	 */
	public String getFormatName()
		{
		String mapping = null;
		if (activeMode != null)
			{
			// Format id 0 maps to "ini" and 1 to "fnxml"; any other id, or no active mode, gives
			// null.
			switch (activeMode.getFormatId())
				{
				case 0:
					mapping = "ini";
					break;
				case 1:
					mapping = "fnxml";
					break;
				default:
					break;
				}
			}
		return mapping;
		}

	/**
	 * Writes the annotation data to a file, a temporary one when no path is given.
	 * 
	 * @return the path of the file, or null when there is no data
	 * @throws Exception
	 */
	public final String saveToFile(AnnotationList annotations, Document2 annotViewer,
	    boolean oldProductionStyleStandalone, String temp, boolean changed[], String xmlEncoding,
	    boolean xmlStrict, boolean multi[], boolean fileZipped) throws Exception
		{
		String result = null; // file name

		// Data for a file is always built with updateOnDemand and saveOnly off and with no filter.
		byte[] mydata = buildAnnotationBytes(annotations, annotViewer, annotViewer,
		    oldProductionStyleStandalone, changed, xmlEncoding, xmlStrict, false, multi, false, null);
		if (mydata != null)
			{
			// Compression here is controlled by the caller's flag, not by the annotationGZip
			// option.
			if (fileZipped)
				{
				mydata = GzipCodec.compress(mydata);
				if (jiLogManager.isTrace(12))
					{
					jiLogManager.logText(logName, "Annotation Data saved to file is being gzipped.");
					jiLogManager.logText(logName, "GZipped Data: \n" + new String(mydata));
					}
				}

			if (temp == null)
				{
				// The cache path is looked up once and reused for later saves by this editor.
				if (ioHandle == null)
					{
					ioHandle = CacheManager.forDocument(logName);
					}
				temp = ioHandle.getPath();
				}
			// An existing file at the path is deleted before the new data is written.
			if (FileUtils.exists2(temp, logName))
				{
				FileUtils.deleteFile(temp, logName);
				}
			DataSink dos =
			    StreamFactory.getInstance().openFile(temp, true, false, 0, false, logName);

			dos.writeBytes(mydata);
			dos.close();
			result = temp;
			}
		return result;
		}

	private final void clearQueue()
		{
		try
			{
			if (pageList != null)
				{
				pageList.clear();
				// With the list set to null, later queue and send calls treat the queue as absent.
				pageList = null;
				}
			}
		catch (Exception trash)
			{
			jiLogManager.handleException(logName, trash);
			}
		try
			{
			if (ioHandle != null)
				{
				ioHandle = null;
				}
			}
		catch (Exception trash)
			{
			jiLogManager.handleException(logName, trash);
			}
		}
	}
