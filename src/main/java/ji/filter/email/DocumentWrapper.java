/*
 * Adapts a DocumentWriter to the filter interfaces. The constructor's filter name, version and
 * description are returned as the summary, help text and title. Item lists, alternates, readiness
 * and document writing are passed on to the wrapped writer. The annotation hooks always report
 * false, and author, icon and loadImage give null, so the wrapper adds no annotations or images of
 * its own. Decoding runs the superclass decode first and then asks the writer for its items.
 */
package ji.filter.email;

import java.io.OutputStream;

import app.annotate.AnnotationList;
import app.document.DocumentWriter;
import app.document.ImageRef;
import app.filter.AnnotationHost;
import app.filter.DocumentItemSource;
import app.filter.FilterFlags;
import app.filter.FilterRequest;
import app.filter.FilterWrapper;
import app.filter.ImageAnnotationFilter;
import app.image.ImageResult;
import app.net.DataSourceLoader;

/**
 * A filter wrapper that takes its labels from the constructor and delegates the
 * document items to a wrapped document.
 */
public class DocumentWrapper extends FilterWrapper implements FilterFlags, DocumentItemSource, ImageAnnotationFilter {
	private final String version;
	private final String description;
	private final String label2;
	private DocumentWriter document;

	public DocumentWrapper(String filterClassName, String filterName, String version, String description, String password, String password2, String maps, String jpegQuality,
			AnnotationHost annotationHost, boolean deleteOriginal, DocumentWriter document) {
		super(filterClassName, password, password2, maps, jpegQuality, annotationHost, deleteOriginal);
		// The filter name is not passed to the superclass; it is kept only to be returned by
		// getSummary.
		label2 = filterName;
		this.version = version;
		this.description = description;
		this.document = document;
	}

	@Override
	public boolean filterAnnotation(AnnotationList l, ImageResult[] imageCache, boolean root, int mode) {
		return false;
	}

	@Override
	public boolean filterAnnotationWithText(AnnotationList l, ImageResult[] imageCache, String label, String cols, boolean addTextToAnnotation, Object plugin, boolean documentLevelText,
			int depth) {
		return false;
	}

	@Override
	public ImageRef[] getAlternates() throws Exception {
		return document.getAlternates();
	}

	@Override
	public String getAuthor() {
		return null;
	}

	@Override
	public String getHelpText() {
		return version;
	}

	@Override
	public String getIconName() {
		return null;
	}

	@Override
	public ImageRef[] getItems() throws Exception {
		return document.getItems();
	}

	@Override
	public String getSummary() {
		return label2;
	}

	@Override
	public String getTitle4() {
		return description;
	}

	@Override
	public boolean isReady() {
		return document.isReady();
	}

	@Override
	public ImageResult decode(FilterRequest request, boolean ignoreEscape) throws Exception {
		// The item list fetched next is discarded, but any exception from it propagates, so decode
		// fails even when the superclass has already produced an image.
		final ImageResult image = super.decode(request, ignoreEscape);
		document.getItems();
		return image;
	}

	@Override
	public ImageResult loadImage(FilterRequest request) throws Exception {
		return null;
	}

	@Override
	public void writeDocument(ImageRef r, OutputStream output, DataSourceLoader loader) throws Exception {
		document.writeDocument(r, output, loader);
	}

}
