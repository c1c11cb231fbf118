package lorvarix.filter.email;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import app.document.ImageRef;
import ji.document.datasource.DocumentSource;
import app.filter.OutputTarget;
import app.filter.OutputProvider;
import app.util.Downloader;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.logging.jiLogger;
import ji.res.LibraryLoader;
import ji.res.Messages;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * Class to dynamically load RTF Converter using reflection
 *
 */
public class RtfConverterLoader {
	private jiLogger logger;

	private Object converter;

	/**
	 * The converter jar is installed first, then the class is loaded by name. Any Throwable from
	 * loading or construction is logged and rethrown wrapped in an Exception.
	 */
	public RtfConverterLoader(StatusListener2 listener, String logContext, jiLogger logger, ImageRef[] docRefs, String outFile, boolean includeHeaders1, boolean includeHeaders2) throws Exception {
		this.logger = logger;

		// Ensure renderer loaded
		ensureInstalled(listener, logContext);

		try {
			// Loaded by name, so the class only has to be present at run time.
			Class clazz = ViewerUtil.loadClassInContext(getConverterClassName(), logContext);

			// The constructor signature must match exactly. The two boolean arguments are
			// primitives and are autoboxed below.
			Constructor ctor = clazz.getConstructor(new Class[] { jiLogger.class, ImageRef[].class, String.class, boolean.class, boolean.class});
			converter = ctor.newInstance(new Object[] {logger, docRefs, outFile, includeHeaders1, includeHeaders2});

		} catch (Throwable e) {
			logError("Decoder creation failed", e);
			throw new Exception(e);
		}

	}

	private String getConverterClassName() {
		return "com.ibm.dv.extension.daejartf.RTFtoHTMLConverter";
	}

	//private method to logInfo
	private void logInfo(String msg){
		// The logger may be null, in which case nothing is logged.
		if(logger != null){
			logger.log(msg);
		}
	}

	//private method to logError
	private void logError(String msg, Throwable e){
		if(logger != null){
			logger.log(msg, e);
		}
	}

	/**
	 * Convert RTF to HTML by calling convertToHTML on the loaded converter.
	 * @param decoder       provides the output buffer for the HTML
	 * @param rtfSource     source of the RTF data
	 * @return DocumentSource holding the HTML, or null if the converter has no convertToHTML method
	 * @throws Exception 	if the conversion fails
	 */
	public DocumentSource convert(OutputProvider decoder, DocumentSource rtfSource) throws Exception {
		// Invoke convertToHTML with reflection
		Method convertMethod = converter.getClass().getMethod("convertToHTML", new Class[] {InputStream.class, OutputStream.class});
		if (convertMethod != null) {
			// Create output stream for result
			OutputTarget writer = decoder.createOutputTarget();
			InputStream in = rtfSource.openInputStream();
			try {
				OutputStream  out = writer.getOutputStream();
				try {
					// TODO: could split into two threads for async I/O
					convertMethod.invoke(converter, new Object[] {in, out});
				} finally {
					// Cleanup
					out.close();
				}
			} finally {
				in.close();
			}

			// out is closed before toDataSource, so all written HTML is flushed first.
			return writer.toDataSource();
		}
		return null;
	}

	// ------------------------//

	// Details for loading the converter plugin
	private String[] getJarNames() {
		return new String[] { "daeja8.jar" };
	}

	private String getFormatName(){
		return "RTF";
	}

	private String getConverterId(){
		return "com.ibm.dv.extension.daejartf.jiv2";
	}

	/**
	 * Verify that all prerequisite libraries are available and download
	 * required libraries if necessary.
	 ***/
	// TODO Replace with standard properties file and common installer
	public boolean ensureInstalled(StatusListener2 listener,
			String logContext) {
		// At most two attempts are made, and a user abort stops the loop early.
		boolean installed = false;
		int remainingRetries = 2;
		int filesToDownload = 0;
		// FIRST see if all the libs are there
		while (!installed && remainingRetries > 0
				&& !ViewerUtil.isDownloadAborted()) {
			try {
				// The counter drops at the start of each pass, so a pass ending in an exception
				// still uses up an attempt.
				--remainingRetries;
				String[] filenames = getJarNames();
				if (filenames != null) {
					if (LibraryLoader.needsInstall(logContext,
							ViewerUtil.isServerMode(), ThreadUtil
									.isInteractive(logContext))) {
						if (jiLogManager.isTrace(jiLogManager.TRACE_PRO)) {
							logInfo("about to install Library.");
						}
						// FIXME close resource if user cancels
						for (int i = 0; i < filenames.length; i++) {
							String msg = Messages.getMessage(
									1793,
									logContext,
									new Object[] { getFormatName() });
							Downloader
									.download(false, filenames[i], msg,
											logContext, listener, null);

							if (ViewerUtil.isDownloadAborted()) {
								remainingRetries = 0;
								if (jiLogManager.isTrace(jiLogManager.TRACE_PRO)) {
									logInfo("User aborted download");
								}
								break; // abort installation process
							}
						}
					}
				}

				// "nojar" is used when the jar list is null or empty.
				String sampleFilename = "nojar";
				if (filenames != null && filenames.length > 0) {
					sampleFilename = filenames[0];
				}
				String errmsg = LibraryLoader
						.fetch(getConverterId(), sampleFilename,
								ViewerUtil.isServerMode(), false,
								logContext);
				// fetch returns an error message, or null on success.
				if (errmsg != null) {
					// OK, loading this library fails
					logInfo(errmsg);
					installed = false;
				} else {
					installed = true;
				}
				if (!installed && remainingRetries > 0) { // retry
					// failed
					// libs
					if (LibraryLoader.needsInstall(logContext,
							ViewerUtil.isServerMode(), ThreadUtil
									.isInteractive(logContext))) {
						filesToDownload = 1;
					}
				}
			} catch (Exception e) {
				// Logged without a message. The loop goes on while attempts remain.
				logError(null, e);
			}
		}// end of while

		// An abort noticed after the loop resets thread state and sends the listener two status
		// events.
		if (ViewerUtil.isDownloadAborted()) {
			ThreadUtil.setActiveTask(null);

			if (listener != null) {
				listener.statusChanged(new StatusEvent(listener, 1, ""));
				listener.statusChanged(new StatusEvent(listener, 13, ""));
			}
			return false; // end installation process
		}
		return installed;
	}
}
