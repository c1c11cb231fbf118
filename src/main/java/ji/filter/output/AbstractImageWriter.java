package ji.filter.output;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import app.document.Document2;
import app.image.ImageViewer;
import app.io.BinaryReader;
import app.io.DataSink;
import app.io.SeekableInputStream;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * Base of the writers that save a page image as PNG, JPEG or TIFF. The image is read from the
 * page data, scaled to the requested page size when asked, and handed to the subclass, which
 * encodes it onto the target. These formats hold one image, so only page 1 can be written.
 */
public abstract class AbstractImageWriter implements OutputFilter {

	/** Id the writer logs under. */
	protected final String logId;
	protected Properties properties = new Properties();

	private DataSink target = null;
	private StatusListener2 listener = null;

	public AbstractImageWriter(String logId) {
		this.logId = logId;
	}

	/** Encodes the image onto the stream; false when the format cannot be written. */
	protected abstract boolean writeImage(RenderedImage image, OutputStream stream) throws IOException;

	/**
	 * Encodes page images, as they are, onto the stream (the document's save): these formats hold
	 * one image, so only a single page can be written (TiffImageWriter takes several).
	 */
	public boolean writeImages(List<? extends RenderedImage> images, OutputStream stream) throws Exception {
		if (images.size() != 1)
			throw new jiImageSaveFailedException("Only one page can be written to this format",
					jiImageSaveFailedException.WRITER_NO_MULTI_PAGE_SUPPORT);
		return writeImage(images.get(0), stream);
	}

	@Override
	public void initialize() {
		target = null;
		listener = null;
	}

	@Override
	public void configure(Properties props) {
		properties = props != null ? props : new Properties();
	}

	/** Starts writing a document to the target. */
	@Override
	public boolean writeDocument(DataSink target, StatusListener2 listener, Document2 source, String documentName,
			boolean[] data) throws Exception {
		this.target = target;
		this.listener = listener;
		return target != null;
	}

	/** These formats hold a single image: any page other than 1 cannot be written. */
	@Override
	public boolean writePage(int pageNumber, boolean[] data) throws Exception {
		if (pageNumber != 1)
			throw new jiImageSaveFailedException("Only one page can be written to this format",
					jiImageSaveFailedException.WRITER_NO_MULTI_PAGE_SUPPORT);
		return target != null;
	}

	/**
	 * Reads the page image from resources and writes it to target in this writer's format,
	 * scaled to pageWidth by pageHeight when scaledToFit is set and both are positive.
	 */
	@Override
	public boolean writeWithOptions(DataSink target, BinaryReader resources, String fileName, String outputType,
			ImageViewer frame, Document2 source, boolean scaledToFit, boolean asBackground, int resolution,
			String displayMode, Rectangle bounds, int pageWidth, int pageHeight, boolean adhere, int optZoom,
			int jpegQuality, StatusListener2 listener, boolean fitInPage, Object user, boolean animated,
			boolean saveAnnotations, int startPage, int maxPage) throws Exception {
		if (startPage > 1)
			throw new jiImageSaveFailedException("Only one page can be written to this format",
					jiImageSaveFailedException.WRITER_NO_MULTI_PAGE_SUPPORT);
		if (jpegQuality > 0)
			properties.put("jpegQuality", Integer.valueOf(jpegQuality));
		resources.seek(0);
		InputStream in = new SeekableInputStream(resources);
		BufferedImage image = ImageIO.read(in);
		if (image == null)
			throw new jiImageSaveFailedException("Unable to read the image of " + fileName);
		if (scaledToFit && pageWidth > 0 && pageHeight > 0)
			image = scale(image, pageWidth, pageHeight);
		OutputStream out = new DataSinkOutputStream(target);
		boolean written = writeImage(image, out);
		out.flush();
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(logId, "Wrote " + fileName + " as " + outputType + ": " + written);
		return written;
	}

	private static BufferedImage scale(BufferedImage image, int width, int height) {
		int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage scaled = new BufferedImage(width, height, type);
		Graphics2D g = scaled.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, width, height, null);
		} finally {
			g.dispose();
		}
		return scaled;
	}

	/** Writes to a data sink. */
	private static final class DataSinkOutputStream extends OutputStream {
		private final DataSink sink;

		DataSinkOutputStream(DataSink sink) {
			this.sink = sink;
		}

		@Override
		public void write(int b) throws IOException {
			sink.write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			sink.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			sink.flush();
		}
	}
}
