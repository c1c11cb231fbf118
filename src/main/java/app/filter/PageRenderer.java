package app.filter;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Map;

import ji.annotate.api.AnnotationVisitor;
import ji.document.datasource.DocumentSource;
import ji.filter.pagination.PaginationListener;
import app.image.ImageHeader;
import app.io.BinaryReader;
import app.io.SeekableSource;

/**
 * A rendering engine for one document (PDF decoder, HTML decoder, Office renderer). It is set up
 * with its environment, opens a source, reports page count, sizes and rotation, renders a page
 * into a graphics context and reads the page's annotations. Engines are loaded by class name at
 * run time.
 */
public interface PageRenderer {

	/** Sets up the engine with its environment, properties, font lookup and pagination listener. */
	void initPagination(DecoderEnvironment ctx, Map<String, String> properties, FontLookup fontFinderProvider,
			PaginationListener listener) throws Exception;

	/** Opens the source; false when the engine cannot read it. */
	boolean acceptsSource(DocumentSource src, String dataHint);

	/** Reads the document from the source and returns a status code. */
	int getStartOffset(SeekableSource src);

	int getPageCount();

	float getPageWidth(int pageIdx);

	float getPageHeight(int pageIdx);

	int getPageRotation(int pageIdx);

	/** Prepares the page for rendering at the given scale. */
	void setPageScale(int pageNum, float scale) throws Exception;

	/** Renders the part r of the page at the given scale into g; returns a status code. */
	int renderPage(Graphics2D g, int pageIdx, float scale, Rectangle r) throws Exception;

	void readAnnotations(BinaryReader reader, AnnotationVisitor listener, ImageHeader header, int flags) throws Exception;

	String getName();

	String getTitle();

	String getAuthor();

	String getSubject();

	int getVersion();

	Filter getFilter();

	FontLookup getFontFinder();

	/** Ends rendering of the page prepared by setPageScale. */
	void endRender();

	void endDocument();

	void reset();

	void release();
}
