package ji.filter.output;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Writes images through ImageIO in the format named by getFormatName().
 */
public class JpegImageWriter extends AbstractImageWriter implements OutputFilter {

	/**
	 * Starts true, so validity holds until configure sees imageWriteAlpha as Boolean.FALSE.
	 */
	private boolean alphaEnabled = true;

	/**
	 * Constructor for JpegImageWriter object.
	 *  
	 * @param rawType passed on to the base writer
	 */
	public JpegImageWriter( String rawType )
	{
		super( rawType );
	}
	
	@Override
	public void configure( Properties props )
	{
		super.configure( props );

		// alpha stays enabled unless the property is explicitly Boolean.FALSE
		alphaEnabled = !Boolean.FALSE.equals( props.get( "imageWriteAlpha" ) );
	}

	protected String getFormatName()
	{
		return "jpeg";
	}

	/**
	 * Defines a stream that never finishes.
	 */
	@Override
	public boolean isFinished() { return false; }

	/**
	 * Performs the actual write by calling ImageIO.
	 * @param image Image to write
	 * @param stream Stream to write bytes to
	 * @return boolean Whether ImageIO found a writer for the format
	 */
	@Override
	protected boolean writeImage(RenderedImage image, OutputStream stream)
		throws IOException
	{
		// ImageIO returns false rather than throwing when no writer exists for the format name.
		return ImageIO.write( image, getFormatName(), stream );
	}

	@Override
	public boolean isValid()
	{
		// Validity follows the alpha setting, not whether a JPEG writer is available.
		return alphaEnabled;
	}
}
