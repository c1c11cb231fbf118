package ji.filter.output;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes page images as TIFF through the JDK's ImageIO TIFF writer.
 */
public class TiffImageWriter extends AbstractImageWriter implements OutputFilter {

	public TiffImageWriter(String rawType) {
		super(rawType);
	}

	@Override
	public boolean isFinished() {
		return false;
	}

	@Override
	protected boolean writeImage(RenderedImage image, OutputStream stream) throws IOException {
		// ImageIO returns false when no writer exists for the format name.
		return ImageIO.write(image, "tiff", stream);
	}

	/** A TIFF holds all the pages, each at its own depth (a bitonal page stays 1-bit). */
	@Override
	public boolean writeImages(List<? extends RenderedImage> images, OutputStream stream) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (RenderedImage image : images)
				writer.writeToSequence(new IIOImage(image, null, null), null);
			writer.endWriteSequence();
		} finally {
			writer.dispose();
		}
		return true;
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
