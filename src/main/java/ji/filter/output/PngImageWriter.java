package ji.filter.output;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;
import java.awt.image.renderable.RenderableImage;
import java.awt.image.renderable.RenderableImageProducer;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Writes images through the BridaLix image encoder. Images that are not
 * BufferedImages are wrapped in an Image backed by a RenderableImageProducer.
 */
public class PngImageWriter extends AbstractImageWriter implements OutputFilter
{ 
	/**
	 * Constructor for PngImageWriter object.
	 * @param rawType passed on to the base writer
	 */
	public PngImageWriter( String rawType )
	{
		super( rawType );
	}

	/**
	 * Defines a stream that never finishes.
	 */
	@Override
	public boolean isFinished() { return false; }

	/**
	 * Performs the actual write by calling the BridaLix encoder.
	 * @param image Image to write
	 * @param stream Stream to write bytes to
	 * @return boolean Always true
	 */
	@Override
	protected boolean writeImage(final RenderedImage image, OutputStream stream)
		throws IOException
	{
		final com.bridalix.image.PngWriter w = new com.bridalix.image.PngWriter();
		
		// BufferedImages go straight to w.write; any other RenderedImage is wrapped as an AWT Image
		// below.
		if ( image instanceof java.awt.image.BufferedImage )
		{
			w.write( (java.awt.image.BufferedImage)image, stream );
			stream.flush();
			
			// Returns true on both branches; a failed write shows up only as an IOException or
			// runtime exception.
			return true;
		}
		else
		{
			w.write( new Image() {
				@Override
				public void flush() {}
				
				@Override
				public Graphics getGraphics()
				{
					return null;
				}
				
				// Width and height are read live from the wrapped image, so the ImageObserver is
				// never used.
				@Override
				public int getHeight( ImageObserver obs )
				{
					return image.getHeight();
				}
				
				@Override
				public Object getProperty( String name, ImageObserver obs )
				{
					return null;
				}
				
				@Override
				public ImageProducer getSource()
				{
					// With a null RenderContext, RenderableImageProducer renders through
					// createDefaultRendering, so the other rendering methods here are not reached
					// by this producer.
					return new RenderableImageProducer( new RenderableImage() {
						@Override
						public RenderedImage createDefaultRendering()
						{
							return image;
						}
						
						@Override
						public RenderedImage createRendering( RenderContext rc )
						{
							return null;
						}
						
						@Override
						public RenderedImage createScaledRendering( int w, int h, RenderingHints hints )
						{
							return null;
						}
						
						@Override
						public float getHeight()
						{
							return image.getHeight();
						}
						
						// The wrapper places the image at the origin whatever its own minX and
						// minY.
						@Override
						public float getMinX()
						{
							return 0;
						}
						
						@Override
						public float getMinY()
						{
							return 0;
						}
						
						@Override
						public Object getProperty( String name )
						{
							return null;
						}
						
						@Override
						public String[] getPropertyNames()
						{
							return new String[] {};
						}
						
						@Override
						public Vector getSources()
						{
							return null;
						}
						
						@Override
						public float getWidth()
						{
							return image.getWidth();
						}
						
						@Override
						public boolean isDynamic()
						{
							return false;
						}
					}, null );
				}
				
				@Override
				public int getWidth( ImageObserver obs )
				{
					return image.getWidth();
				}
			}, stream );
			
			return true;
		}
    }

	@Override
	public boolean isValid()
	{
		return true;
	}
}
