/*
 * Sends annotation data to a server to be burned into the document, and reacts to the server's
 * progress feedback. run is the Runnable entry point. It picks a multipart or response connection
 * from the receiveBurntDoc setting, disables the document, and registers this object as a
 * FeedbackListener before looping over streams from the BurnTranslator. feedbackReceived moves
 * progress to a dialog or status events, records a display URL, and fires the ok or failed events.
 * Both paths share the document's displayUrl, ready and enabled state, which the finally block in
 * run restores however the burn ends, before it releases the connection.
 */
package app.document;

import java.io.InputStream;
import java.net.URL;

import ji.annotate.api.Annotation;
import app.annotate.BurnTranslator;
import app.annotate.AnnotationList;
import ji.annotate.filter.AnnotationFilterImpl;
import ui.awt.Described;
import app.graphic.Dialogs;
import app.graphic.ProgressDialog;
import app.net.MultipartConnection;
import app.net.ResponseConnection;
import app.net.ServerConnection;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.FeedbackEvent;
import ji.v1event.FeedbackListener;
import ji.v1event.StatusEvent;
import valritor.logging.jiLogManager;

class AnnotationBurner implements Runnable, FeedbackListener
{
	/**
	 * Yields the streams to send, each as text/xml. A null stream ends the loop in run, and each
	 * retry sends the next stream it yields.
	 */
	private final BurnTranslator	burnTranslator;

	private final String		logTag;

	private final Document2		document;

	/**
	 * Set once in the constructor by ViewerUtil.isLoadFlagOne on the tag. When true, a failed burn
	 * ends with a plain message instead of a retry prompt.
	 */
	private final boolean		textMode;

	private final URL		servletUrl;

	public AnnotationBurner(Document2 doc, URL url, BurnTranslator translator, String tag)
	{
		document = doc;
		burnTranslator = translator;
		logTag = tag;
		servletUrl = url;

		textMode = ViewerUtil.isLoadFlagOne(tag);
	}

	@Override
	public void run()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_BURN))
		{
			jiLogManager.logText(logTag, "Annotation Burn: connecting to " + servletUrl + " to burn and wait...");

		}

		// Connect to the URL using the appropriate connection type (multi-part
		// or response)
		ServerConnection connection = null;
		// The same receiveBurntDoc setting also makes markAnnotationsBurned return without doing
		// anything.
		if (document.getBoolean(ViewerSettings.receiveBurntDoc))
		{
			connection = new MultipartConnection(servletUrl, document, logTag);
		}
		else
		{
			connection = new ResponseConnection(servletUrl, document, logTag);
		}

		try
		{
			// The document stays not ready and disabled for the whole burn. The finally block sets
			// both back even if an exception escapes the loop.
			document.ready = false;
			document.setEnabled(false);

			// Registered before the first send so that every feedback event of this burn reaches
			// feedbackReceived.
			connection.addFeedbackListener(this);

			boolean success = false;
			InputStream burnData = null;
			// Each pass sends one stream. The loop ends on a null stream, success, a cancelled
			// request, status code 10, textMode, or the user answering no. Answering yes clears
			// displayUrl and goes round again with the translator's next stream.
			while (true)
			{
				burnData = burnTranslator.nextStream();
				// A null stream shows an alert and leaves success false, so nothing is marked
				// burned.
				if (burnData == null)
				{
					Dialogs.showAlert(document.getResourceString(1057), document.getResourceString(1062),
							document, 60, null, null, logTag);
					if (jiLogManager.isTrace(jiLogManager.TRACE_BURN))
					{
						jiLogManager.logText(logTag,
								"Annotation Burn: No annotation data to send to server from burn translator.");
					}
					break;
				}

				// Read again on every pass, so a retry picks up a changed burnUseGZip setting.
				boolean useGZip = document.getBoolean(ViewerSettings.burnUseGZip);
				connection.sendToServerWithInteraction(burnData, document, useGZip, "text/xml");
				success = connection.isSuccess();

				// stop once the burn succeeded
				if (success == true)
				{
					break;
				}

				// exit if cancelled
				if (connection.isRequestCancelled())
				{
					break;
				}

				// show failure status
				document.fireEvent(this, 52, "annotationburn: failed", 1, 1, 0, 0);

                // The connection's last error is wrapped by ViewerUtil.wrapText with width 70 and
                // placed under resource text 1060. Resource text 489 is then appended for the
                // yes/no prompt.
                String messageArea = document.getResourceString(1060) + "\n" + ViewerUtil.wrapText(connection.getLastError(), 70);
                String dialogMessage = messageArea + "\n" + document.getResourceString(489);

				// With status code 10 the error is shown but no retry is offered.
				if (connection.getLastStatusCode() == 10)
				{
					Dialogs.showMessageOn(document.getResourceString(1057), dialogMessage, document,
							logTag);
					break;
				}

				if (textMode)
				{
                    Dialogs.showMessageOn(document.getResourceString(1057), document.getResourceString(1060), document, logTag);

					break;
				}

                if (!Dialogs.confirmYesNo(document.getResourceString(1057), dialogMessage, document, null, logTag))
				{
					break;
				}

				// Cleared before the retry so that a URL recorded during the failed attempt is not
				// carried into the next one.
				document.displayUrl = null;
			}

			// mark as burned if successfully redacted
			if (success)
			{
				// feedbackReceived may already have marked the annotations on a status 0 event, so
				// they can be marked twice in one burn.
				markAnnotationsBurned();
			}

			// we need to close the progress dialog
			if (document.progressMonitor instanceof ProgressDialog)
			{
				if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG))
				{
					jiLogManager.logText(logTag, "closing progress dialog");

				}
				((ProgressDialog) document.progressMonitor).hide();

			}
		}
		catch (Throwable t)
		{
			jiLogManager.handleException(logTag, t);
		}
		finally
		{
			document.displayUrl = null;
			document.ready = true;
			// Status event 10 is sent after ready is set back. Connection cleanup has its own try,
			// so a failure there is logged and setEnabled(true) still runs.
			document.statusChanged(new StatusEvent(this, 10));

			try
			{
				if (connection != null)
				{
					connection.saveAttachments(logTag);
					connection.removeFeedbackListener(this);
					connection.releaseResources();
					connection = null;
				}

			}
			catch (Exception e)
			{
				jiLogManager.handleException(logTag, e);

			}

			document.setEnabled(true);
		}

	}// run

	/**
	 * Feedback Listener Implementation
	 */

	@Override
	public void feedbackReceived(FeedbackEvent evt)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_BURN))
		{
			{
				jiLogManager.logText(logTag, document.viewerName + ": " + ViewerUtil.getStoragePath()
						+ ": ViewONE Burner: percent = " + evt.getPercent() + ", status = "
						+ ViewerUtil.replace(evt.getMessage(), "+", " ") + "...");
			}
		}

		String status = evt.getMessage();

		// Status 14 only stores the message as displayUrl. It must arrive before the status 0
		// event for that URL to be opened and reported.
		if (evt.getStatus() == 14)
		{
			// display url of the burned document

			document.displayUrl = status;
		}
		else
		{
			ThreadUtil.setOperationMessage(evt.getMessage());

			// Progress goes to the ProgressDialog when there is one; otherwise it goes to the
			// viewer as status event 17 carrying the message and percent.
			if ((document.progressMonitor != null) && (document.progressMonitor instanceof ProgressDialog))
			{
				document.progressMonitor.setMessage(evt.getMessage());

				document.progressMonitor.setProgress(evt.getPercent());
			}
			else
			{
				document.viewer
						.fireStatusEvent(document, new StatusEvent(this, 17, evt.getMessage(), evt.getPercent()));

			}

			// if fully burnt
			// - mark annotations as burnt
			// - open the display url if one is given
			if (evt.getStatus() == 0)
			{
				// fully burnt - mark burned annotations
				markAnnotationsBurned();

				// open the display url if one is given
				if (!ViewerUtil.isEmpty(document.getString(ViewerSettings.demoDisplayURL))
						&& !ViewerUtil.isEmpty(document.displayUrl))
				{
					// Opened only when both demoDisplayURL and displayUrl are non-empty. The URL
					// is the setting's value with displayUrl appended.
					showDisplayUrl(document.getString(ViewerSettings.demoDisplayURL) + document.displayUrl);
				}

				// For example, a displayUrl of "d1" gives "annotationburn: ok, displayurl:d1", and
				// an empty one gives "annotationburn: ok".
				String evtMessage = "annotationburn: ok" + (ViewerUtil.isEmpty(document.displayUrl) ? "" : ", displayurl:" + document.displayUrl);

				if (status == null || status.equals(""))
				{
                    document.fireEvent(this, 48, evtMessage, -1, -1, 0, 0);
				}
				else
				{
                    document.fireEventWithMessage(this, 48, evtMessage, -1, -1, 0, 0, status, null);
				}

				// Cleared after reporting so that the next burn starts without a stale URL.
				document.displayUrl = null;
			}
			else if (evt.getStatus() == 1)
			{
				jiLogManager.logText(logTag, "Redaction failed:" + evt.getMessage());
                String evtMessage = "annotationburn: failed";

				// An empty message fires the failed event with 1, 1; a message-bearing one passes
				// -1, -1 together with the message.
				if (status == null || status.equals(""))
				{

                    document.fireEvent(this, 52, evtMessage, 1, 1, 0, 0);

				}
				else
				{
                    document.fireEventWithMessage(this, 52, evtMessage, -1, -1, 0, 0, status, null);
                }

			}
			else if (evt.getStatus() == 13)
			{
                // Status 13 shows the wrapped message in a dialog but fires no event.
                String dialogMessage = document.getResourceString(1060) + "\n" + ViewerUtil.wrapText(evt.getMessage(), 70);
                Dialogs.showMessageOn(document.getResourceString(1057), dialogMessage, document, logTag);
            }
            else if (evt.getStatus() == 5)
            {
                // annotation burn cancelled
                jiLogManager.logText(logTag, "Redaction cancelled:" + evt.getMessage());
            }

        }
    }

	/**
	 * Set the annotations from this document as being burned
	 */
    private void markAnnotationsBurned()
    {
        // Don't do anything if we are receiving a burnt doc
        if (document.getBoolean(ViewerSettings.receiveBurntDoc) == true)
            return;

		// Goes through the document's annotation list by key title and looks each annotation up by
		// that title.
		AnnotationList list = document.getAnnotations();
		Described i = list.keys();

		boolean pdfMode = document.isBurningToPDF();

		// The filter is built from the PDF burn mode and burnAllAnnotations. Only annotations it
		// keeps are flagged burned and repainted.
		AnnotationFilterImpl f = new AnnotationFilterImpl(pdfMode, document.getBoolean(ViewerSettings.burnAllAnnotations));
		while (i.isActive())
		{
			Annotation a = list.get(i.getTitle());
			if (f.keepAnnotation(a))
			{
				a.setBurned(true);
				document.viewer.repaintAnnotation(a);
			}
		}
        // Cleared after flagging, so the annotations no longer count as modified.
        document.setAnnotationsModified(false);
    }

    private void showDisplayUrl(String url)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_BURN))
        {
            jiLogManager.logText(logTag, document.viewerName + ": " + ViewerUtil.getStoragePath() + ": ViewONE Burner: display :" + url);
        }

        try
        {
            // The URL is resolved against the code base. Only a URL result is opened, in a
            // "_blank" window; a null or non-URL result is only logged under burn tracing.
            Object loadObj = ViewerUtil.resolveUrl(ThreadUtil.getCodeBase(logTag),url,logTag);
            if (loadObj != null)
            {
                if (loadObj instanceof URL)
                {
                    URL loadURL = (URL) loadObj;
                    ThreadUtil.showDocument(loadURL, "_blank", document, document, logTag, "23");
                }
                else
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_BURN))
                    {

                        jiLogManager.logText(logTag, document.viewerName + ": "
                                + ViewerUtil.getStoragePath() + ": ViewONE Burner: unable to launch :" + url);
                    }
                }
            }
            else
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE_BURN))
                {
                    jiLogManager.logText(logTag, document.viewerName + ": "
                            + ViewerUtil.getStoragePath() + ": ViewONE Burner: unable to launch :" + url);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception while resolving or opening is printed and not rethrown.
            e.printStackTrace();
        }
    }

}
