/*
 * Sends a burn specification's annotation stream to a server-side burn translator through the
 * polling client base, then acts on the finished job. openStream takes its data from the model
 * passed to the constructor; if that model has no data, it shows an alert and aborts the poll.
 * prepareRequest adds PDF conversion headers only when the model is not exportable. On a completed
 * job the viewer does one of two things. It marks the annotations that pass the burn filter as
 * burned and clears them, or, when receiveBurntDoc is set, it downloads the result URL to a file
 * the user picks and asks again whenever writing fails.
 */
package app.document;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import ji.annotate.api.Annotation;
import app.annotate.BurnSpecExport;
import app.annotate.AnnotationList;
import ji.annotate.filter.AnnotationFilterImpl;
import ui.awt.Described;
import app.graphic.DialogBox;
import app.graphic.Dialogs;
import app.io.ByteSinkStream;
import app.io.DataSink;
import app.io.StreamFactory;
import app.io.StreamUtils;
import ji.res.Messages;
import app.util.UrlReader;
import ji.v1event.StatusListener2;
import ji.worker.CompletedJob;
import valritor.logging.jiLogManager;

/**
 * The Runnable that sends annotation data to the server-side burn translator.
 */
public class BurnAnnotationTask extends ViewerPollingClient {
    /**
     * The burn specification given to the constructor. It is the only source of the stream that
     * openStream sends, and of the exportable flag that prepareRequest checks.
     */
    private final BurnSpecExport annotationSet;

    /**
     * Constructor.
     * 
     * @param p
     *            the Document
     * @param url
     *            the URL to the burn translator.
     * @param al
     *            the annotation data to send with the request.
     */
    public BurnAnnotationTask(Document2 p, URL url, BurnSpecExport al) {
        super(p, url);

        annotationSet = al;
    }

    /**
     * Returns the model's stream unchanged. A null stream means there is nothing to burn, so the
     * user is alerted and PollAbortException is thrown instead of returning null.
     */
    @Override
    protected InputStream openStream() throws Exception {
        InputStream is = this.getAnnotationModel().openStream();
        if (is == null) {
            Dialogs.showAlert(viewer.getMessage(1057), viewer.getMessage(1062), viewer, 60, null, null, clientId);
            if (jiLogManager.isTrace(jiLogManager.TRACE_BURN)) {
                jiLogManager.logText(clientId,
                        "Annotation Burn: No annotation data to send to server from burn translator.");
            }
            throw new PollAbortException();
        }

        return is;
    }

    /**
     * Headers are added only for a non-exportable model. The PDF flag is always sent in that case.
     * The DOCX and PPTX flags are sent only when Office-to-PDF redaction is enabled, each header
     * carrying "true" or "false" from the client's settings.
     */
    @Override
    protected void prepareRequest(URLConnection conn) {
        if (!getAnnotationModel().isExportable()) {
            conn.setRequestProperty("X-Client-BurnPDFToPDF",
                    String.valueOf(ViewerSettings.isEnabled(clientId, ViewerSettings.burnPDFToPDF)));
            if (ViewerSettings.isEnabled(clientId, ViewerSettings.enableOfficeToPDFRedaction)) {
                conn.setRequestProperty("X-Client-BurnDOCXToPDF",
                        String.valueOf(ViewerSettings.isEnabled(clientId, ViewerSettings.burnDOCXToPDF)));
                conn.setRequestProperty("X-Client-BurnPPTXToPDF",
                        String.valueOf(ViewerSettings.isEnabled(clientId, ViewerSettings.burnPPTXToPDF)));
            }
        }
    }

    /**
     * When the burnt document is not being received, the viewer's annotations are burned in place
     * and cleared. The success event is reported in both cases, and the result URL is saved only
     * when receiveBurntDoc is set.
     */
    @Override
    protected void onResult(CompletedJob res) throws Exception {
        if (!viewer.hasSetting(ViewerSettings.receiveBurntDoc)) {
            AnnotationList al = viewer.getAnnotationList();
            Described i = al.iterator();
            boolean burningToPDF = viewer.isBurningToPDF();
            // The filter depends on whether the viewer is burning to PDF and on the
            // burnAllAnnotations setting. Only annotations it keeps are flagged as burned and
            // passed to selectAnnotation.
            AnnotationFilterImpl filter = new AnnotationFilterImpl(burningToPDF,
                    viewer.hasSetting(ViewerSettings.burnAllAnnotations));
            while (i.isActive()) {
                Annotation a = al.get(i.getTitle());

                if (filter.keepAnnotation(a)) {
                    a.setBurned(true);
                    viewer.view.selectAnnotation(a, false, true);
                }
            }

            // Runs after the loop, so the annotations have already been flagged before they are
            // cleared.
            viewer.clearAnnotations(false);
        }

        viewer.reportEvent(this, 48, "annotationburn: ok", -1, -1, 0, 0);

        if (viewer.hasSetting(ViewerSettings.receiveBurntDoc)) {
            saveRedactedOutput(res.getResultUrl());
        }
    }

    /**
     * Downloads the finished document from the URL the server returned. A non-OK HTTP response
     * only logs the problem and shows a message; it does not throw. After that the file name is
     * taken from the response headers, and the user confirms the save path.
     */
    private void saveRedactedOutput(URL u) throws Exception {
        URLConnection connection = UrlReader.openConnection(u, false, clientId, getTimeout());
        if (!isHttpOk(connection, clientId)) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_BURN)) {
                jiLogManager.logText(clientId, "Annotation Burn: Can't establish an http connection with the URL "
                        + "provided by the redaction servlet : " + u.toString());
            }

            String errMsg = Messages.getFormatted(1421, clientId, new String[] { u.toString() });
            Dialogs.showMessage(Messages.getMessage(1057, clientId), errMsg, viewer, null, viewer, clientId, false);

            return;
        }

        // The suggested name comes from Content-Disposition. For example, attachment;
        // filename="out.pdf" splits on ";" into "attachment", which is skipped, and
        // filename="out.pdf", whose value loses its quotes to give out.pdf. If the header is
        // present but has no filename parameter, targetFile stays null.
        String targetFile = null;
        String field = connection.getHeaderField("Content-Disposition");
        if (field != null) {
            StringTokenizer tk = new StringTokenizer(field, ";");
            while (targetFile == null && tk.hasMoreElements()) {
                String param = tk.nextToken().trim();
                // Skip the "attachment" or "inline" token
                if ("attachment".equals(param) || "inline".equals(param)) {
                    continue;
                }
                int index = param.indexOf("=");
                if (index > -1) {
                    String pName = param.substring(0, index);
                    // The match is exact and case-sensitive, so a parameter written as "filename =
                    // x" or "filename*=..." is not used.
                    if (pName.equals("filename")) {
                        targetFile = param.substring(index + 1);
                        // The quotes are stripped only when the value is longer than one character
                        // and both starts and ends with a double quote. A lone quote character is
                        // left as it is.
                        if (targetFile.length() > 1 && targetFile.substring(0, 1).equals("\"")
                                && targetFile.substring(targetFile.length() - 1, targetFile.length()).equals("\"")) {
                            targetFile = targetFile.substring(1, targetFile.length() - 1);
                        }
                    }
                }
            }
        } else {
            // Used only when the response has no Content-Disposition header at all.
            targetFile = "redactionoutput.dat";
        }

        DialogBox dialogBox = new DialogBox(clientId);

        String filename = dialogBox.selectFile(4, (String) null, targetFile, (String) null, (Component) viewer,
                clientId);
        // On cancel, the response stream is still closed so the connection is not left open.
        if (dialogBox.isCancelled() || filename == null) {
            connection.getInputStream().close();
            return;
        }
        File save = new File(filename);
        InputStream in = connection.getInputStream();
        try {
            // writeToFile returns false only after a FileNotFoundException, for which it has
            // already shown an error. The dialog then reopens with the failed path prefilled, and
            // the loop stops on success or cancel. The finally block closes the response stream on
            // every exit.
            while (!writeToFile(save, in, viewer, viewer, clientId)) {
                filename = dialogBox.selectFile(4, (String) null, filename, (String) null, (Component) viewer,
                        clientId);
                if (dialogBox.isCancelled() || filename == null)
                    break;

                save = new File(filename);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Only HttpURLConnection is checked, and only status 200 passes, so other 2xx codes are
     * rejected. Connections that are not HTTP are accepted without a check. getResponseCode may
     * throw IOException, which propagates to the caller.
     */
    private boolean isHttpOk(URLConnection connection, String clientId) throws IOException {
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection httpc = (HttpURLConnection) connection;
            if (httpc.getResponseCode() == HttpURLConnection.HTTP_OK)
                return true;
            if (jiLogManager.isTrace(jiLogManager.TRACE_BURN)) {
                jiLogManager.logText(clientId,
                        "Annotation Burn: Trying to validate the URL to save the redacted document "
                                + "but could not establish an http connection to it. Connection type is "
                                + connection.toString());
            }
            return false;
        }
        return true;

    }

    /**
     * Copies the whole source into the file through a DataSink in 100 KB chunks. It returns true
     * only when the copy, flush and close all succeed. FileNotFoundException is logged and shown
     * to the user, and the method returns false. Any other exception propagates after the finally
     * block has closed whatever was opened.
     */
    private boolean writeToFile(File save, InputStream source, Component parent, StatusListener2 l, String logId)
            throws Exception {
        boolean complete = false;

        DataSink sink = null;
        OutputStream resOut = null;

        try {
            sink = StreamFactory.getInstance().openChecked(save.getAbsolutePath(), true, true, 256, true, logId,
                    false);
            resOut = new ByteSinkStream(sink);

            StreamUtils.copyStream(source, resOut, 102400);
            resOut.flush();
            resOut.close();
            // Clearing both references after a successful close stops the finally block from
            // flushing and closing them a second time.
            resOut = null;
            sink = null;
            complete = true;
        } catch (FileNotFoundException x) {
            jiLogManager.handleException(logId, x);
            String errMsg = Messages.getFormatted(1509, logId, new String[] { save.getAbsolutePath() });
            errMsg += "\n" + Messages.getMessage(1510, logId);

            Dialogs.showMessage(Messages.getMessage(1057, logId), errMsg, parent, (String) null, l,
                    logId, false);
        } finally {
            try {
                if (resOut != null) {
                    resOut.flush();
                    resOut.close();
                }

                if (sink != null) {
                    sink.close();
                }
            } catch (Exception e) {
                jiLogManager.handleException(clientId, e);
            }
        }

        return complete;
    }

    @Override
    protected BurnSpecExport getAnnotationModel() {
        return annotationSet;
    }
}
