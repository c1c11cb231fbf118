/*
 * Supplies the environment an external decoder works in. It provides the decoder's logger, child
 * decoders created through DecoderLoader, and the cache file path and settings for the source
 * name. It also gives a factory for note annotations and a resolver for resources the decoder
 * refers to. Output targets come from the base class as temporary files. Note annotations and
 * resource lookups both need the filter context given at construction.
 */
package ji.filter.external;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import ji.annotate.api.Annotation;
import app.annotate.DefaultAnnotationFactory;
import ji.annotate.api.AnnotationFactory;
import ji.annotate.api.DatedState;
import ji.annotate.api.RegionFactory;
import app.conversation.Settings;
import ji.conversation.control.DefaultSettings;
import app.document.ViewerSettings;
import app.filter.DecoderEnvironment;
import app.filter.FilterContext2;
import app.filter.ImageDecoder;
import app.filter.OutputProvider;
import app.filter.PageRenderer;
import app.filter.ResourceResolver;
import ji.logging.jiLogger;

import valritor.io.CacheManager;

public class ExternalFilter extends ExternalFilterBase implements DecoderEnvironment, OutputProvider {
	private final ImageDecoder decoder;
	private final FilterContext2 context;
	private final jiLogger logger;

	public ExternalFilter(ImageDecoder decoder, jiLogger logger, FilterContext2 context, String sourceName) {
		super(sourceName);
		this.context = context;
		this.decoder = decoder;
		this.logger = logger;
	}

	@Override
	public jiLogger getLogger() {
		return logger;
	}

	@Override
	public PageRenderer loadChildDecoder(String base) {
		// A failure to create the child decoder is logged and gives null. The loader receives this
		// filter as its environment and no pagination listener.
		final DecoderLoader loader = new DecoderLoader(getLogger());
		final DecoderDefinition d = loader.selectDecoderDefinition(base, context);
		PageRenderer renderer = null;
		try {
			renderer = loader.createDecoder(d, this, context, context.getStatusListener(), null);
			
		} catch (final Exception anyException) {
			getLogger().log("Cannot create child decoder from env.", anyException);
		}

		return renderer;
	}

	@Override
	public String getFileName() {
		// The file name is the path the cache manager holds for this source name.
		return CacheManager.getInstance(sourceName).getPath();
	}

	@Override
	public ImageDecoder getDecoder() {
		return decoder;
	}

	@Override
	public RegionFactory getRegionFactory() {
		if (context == null) {
			throw new NullPointerException("parent is not a jiDocument in jiFilterExternal - cannot create annotations within this filter.");
		}

		// Both builders create a transient note in the document's configured note colour, and
		// buildBase also marks it fixed. The returned state maps setAnySelected to read-only,
		// setSelectedIndex to page, setSelectionMode to shape and setScrollDown to printable on
		// that note.
		final AnnotationFactory f = DefaultAnnotationFactory.getInstance();

		return new RegionFactory() {

			@Override
			public DatedState build(final Rectangle bounds, final String label) throws Exception {
				final Annotation sticky = f.createNoteAnnotation(context.getDocumentConfig().getColor(ViewerSettings.annotationNoteColor), context, bounds, false, label, false);
				sticky.setTransient(true);
				return new DatedState() {

					@Override
					public Object getAnnotationReference() {
						return sticky;
					}

					@Override
					public void setAnySelected(boolean isReadOnly) {
						sticky.setReadOnly(isReadOnly);
					}

					@Override
					public void setSelectedIndex(int pageNo) {
						sticky.setPage(pageNo);
					}

					@Override
					public void setSelectionMode(int shape) {
						sticky.setShape(shape);
					}

					@Override
					public void setScrollDown(boolean isPrintable) {
						sticky.setPrintable(isPrintable);
					}

					@Override
					public void dateAndStamp(Date date, String userName) {
						sticky.setCreated(date, userName);

					}

					@Override
					public void setName(String label) {
						sticky.setLabel(label);
					}
				};
			}

			@Override
			public DatedState buildBase(final Rectangle bounds, final String label) throws Exception {
				final Annotation sticky = f.createNoteAnnotation(context.getDocumentConfig().getColor(ViewerSettings.annotationNoteColor), context, bounds, false, label, false);
				sticky.setTransient(true);
				sticky.setFixed(true);
				return new DatedState() {

					@Override
					public Object getAnnotationReference() {
						return sticky;
					}

					@Override
					public void setAnySelected(boolean isReadOnly) {
						sticky.setReadOnly(isReadOnly);
					}

					@Override
					public void setSelectedIndex(int pageNo) {
						sticky.setPage(pageNo);
					}

					@Override
					public void setSelectionMode(int shape) {
						sticky.setShape(shape);
					}

					@Override
					public void setScrollDown(boolean isPrintable) {
						sticky.setPrintable(isPrintable);
					}

					@Override
					public void dateAndStamp(Date date, String userName) {
						sticky.setCreated(date, userName);

					}

					@Override
					public void setName(String label) {
						sticky.setLabel(label);
					}
				};
			}
		};
	}

	@Override
	public Settings getSettings() {
		return new DefaultSettings(sourceName);
	}

	@Override
	public void releaseDecoder() {
		
		if (decoder != null)
			decoder.reset();
	}

	/**
	 * Canonicalises the base folder (or the working directory when base is null) and the target,
	 * and rejects any target whose path does not lie under the base; Path.startsWith compares
	 * whole name elements. For example, base /docs with name ../etc/x resolves to /etc/x and
	 * throws, while sub/a.png is returned as the uncanonicalised /docs/sub/a.png.
	 */
	private static File resolveInBase(File base, String name) throws IOException {
		final File dir = (base != null ? base : new File("")).getAbsoluteFile().getCanonicalFile();
		final File file = new File(base, name);
		if (!file.getAbsoluteFile().getCanonicalFile().toPath().startsWith(dir.toPath())) {
			throw new IOException("Resource outside base folder: " + name);
		}
		return file;
	}

	@Override
	public ResourceResolver getResolver(String uri) {
		// The base folder is the parent of the document URI. It is null when the URI has no
		// parent, and names then resolve against the working directory.
		final File base = new File(uri).getParentFile();
		return new ResourceResolver() {
			// These two fields are shared by every open call on this resolver and record only the
			// latest URL that reported a content type.
			String lastName = null;
			String contentType = null;

			@Override
			public InputStream open(String name) throws IOException {
				try {
					// URL loading is tried only when the document settings allow it. Any failure
					// here, including a rejected file or jar:file URL or a name that is not a
					// valid URL, is swallowed and falls through to the local file lookup.
					if (context.getDocumentConfig().isSet(ViewerSettings.allowUrlResources)) {
						
						final URL url = new URL(name);
						final String protocol = url.getProtocol();
						if ("file".equalsIgnoreCase(protocol) || ("jar".equalsIgnoreCase(protocol) && url.getFile().startsWith("file:"))) {
							throw new IOException("Local resources are resolved in the base folder: " + name);
						}
						final URLConnection uc = url.openConnection();
						final String c = uc.getContentType();
						
						if (c != null) {
							contentType = c;
							lastName = name;
						}
						return uc.getInputStream();
					}
				} catch (final Throwable tex) {
				}
				try {
					return new FileInputStream(resolveInBase(base, name));
				} catch (final Throwable tex) {
					// A name outside the base folder, or a file that cannot be opened, gives null
					// rather than an exception.
					return null;
				}
			}

			@Override
			public String getResourcePath(String name) {
				try {
					// Names that resolve outside the base folder give null.
					return resolveInBase(base, name).toString();
				} catch (final IOException ioe) {
					return null;
				}
			}

			@Override
			public String resolveUri(String fileName) {
				// only the most recently opened URL has a known content type
				if (fileName != null && fileName.equals(lastName)) {
					return contentType;
				}
				return null;
			}
		};
	}
}
