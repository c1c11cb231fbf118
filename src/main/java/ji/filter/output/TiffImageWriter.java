package ji.filter.output;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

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

	@Override
	public boolean isValid() {
		return true;
	}
}
