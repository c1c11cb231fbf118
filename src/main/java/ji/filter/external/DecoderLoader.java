/*
 * Picks decoder definitions by MIME type and turns a definition into a ready PageRenderer.
 * createDecoder first installs the definition's libraries, then creates the decoder class in the
 * parent context and initialises its pagination. The loader also acts as a logger itself, passing
 * messages on to the logger given at construction when there is one.
 */
package ji.filter.external;

import app.filter.DecoderEnvironment;
import app.filter.EntryStore;
import app.filter.FilterContext2;
import app.filter.HtmlDecoderDefinition;
import app.filter.PageRenderer;
import ji.filter.pagination.PaginationListener;
import ji.fontfinder.FontFinder2;
import ji.logging.jiLogger;
import app.util.LibraryInstaller;
import ji.res.Messages;
import app.util.Downloader;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

public class DecoderLoader implements jiLogger {
	private final jiLogger logger;

	public DecoderLoader(jiLogger logger) {
		this.logger = logger;
	}

	public DecoderDefinition selectDecoderDefinition(String mimeType, FilterContext2 context) {
		// Only text/html has a definition here; every other type gives null.
		if ("text/html".equals(mimeType))
			return new HtmlDecoderDefinition(context.getParentId());

		return null;

	}

	public synchronized PageRenderer createDecoder(DecoderDefinition d, DecoderEnvironment engine, FilterContext2 context, StatusListener2 statusListener, PaginationListener pageEngine) throws Exception {
		log("Installing libraries");

		// The boolean from installLibraries is ignored, so creation goes ahead even after a failed
		// or aborted install.
		installLibraries(d, statusListener, context);
		PageRenderer dec = null;
		log("Creating decoder");
		try {

			final Object obj = ViewerUtil.newInstanceInContext(d.getDecoderClass(), context.getParentId());

			if (obj instanceof PageRenderer) {
				dec = (PageRenderer) obj;
				EntryStore entries = null;
				FontFinder2 ff = null;

				// A decoder that is also an EntryStore is handed to the font finder as its entry
				// store; otherwise the finder gets null.
				if (dec instanceof EntryStore)
					entries = (EntryStore) dec;

				if (d.usesFontFinder()) {
					ff = new FontFinder2(context.getParentId(), entries, statusListener);
				}

				dec.initPagination(engine, d.getProperties(), ff, pageEngine);

				return dec;

			} else {
				throw new IllegalArgumentException("DecoderDefinition doesn't describe a Decoder");
			}
		} catch (final Throwable anyException) {
			log("Decoder creation failed", anyException);
			throw new Exception(anyException);
		}
	}

	public boolean installLibraries(DecoderDefinition d, StatusListener2 statusListener, FilterContext2 context) {
		// up to 3 attempts to install the libraries
		boolean installed = false;
		int numTries = 3;
		// Each pass uses up one try before its body runs, so a thrown exception also costs a try.
		// For example, two failing install responses followed by a null response make three passes
		// and return true.
		while (!installed && (numTries > 0) && (!ViewerUtil.isAborted())) {
			try {
				numTries--;
				final String libs[] = d.getLibraries();
				
				if (libs != null && LibraryInstaller.canInstall(context.getParentId(), ViewerUtil.getCodeBase(), ThreadUtil.getOwner(context.getParentId()))) {
					if (jiLogManager.isTrace(jiLogManager.TRACE_PRO)) {
						log("about to install Library.");
					}
					for (int i = 0; i < libs.length; i++) {
						final String op = Messages.format(1793, context.getParentId(), new Object[] { d.getName() });
						Downloader.download(false, libs[i], op, context.getParentId(), statusListener,
								context == null ? null : context.getComponent());

						// An abort during downloads drops the remaining tries and stops
						// downloading, but the install call below still runs once for this pass.
						if (ViewerUtil.isAborted()) {
							numTries = 0;
							if (jiLogManager.isTrace(jiLogManager.TRACE_PRO)) {
								log("User aborted download");
							}

							break;
						}
					}
				}

				// With no libraries the name nojar is passed. A null response from the installer
				// means success, and any other response is logged.
				final String libName = (libs != null && libs.length > 0 ? libs[0] : "nojar");
				String response = LibraryInstaller.install(d.getLibraryPath(), libName, ViewerUtil.getCodeBase(), false, context.getParentId());

				installed = (response == null);

				if (!installed) {
					log(response);
				}

				if (!installed && numTries > 0 && LibraryInstaller.canInstall(context.getParentId(), ViewerUtil.getCodeBase(), ThreadUtil.getOwner(context.getParentId())))
					continue;
			} catch (final Exception anyException) {
				log(null, anyException);
			}
		}

		// An abort clears the active task, sends status events 1 and 13 with empty text, and
		// returns false even if the libraries installed.
		if (ViewerUtil.isAborted()) {
			ThreadUtil.setActiveTask(null);
			if (statusListener != null) {
				statusListener.statusChanged(new StatusEvent(statusListener, 1, ""));
				statusListener.statusChanged(new StatusEvent(statusListener, 13, ""));
			}
			return false;
		}
		return installed;
	}

	@Override
	public void log(String msg) {
		if (logger != null)
			logger.log(msg);
	}

	@Override
	public void log(String msg, Throwable ex) {
		if (logger != null)
			logger.log(msg, ex);
	}

}
