package ji.filter.office.san.pptx;

import com.renririx.util.api.StatusListener;

import app.filter.FilterContext2;
import app.filter.ImageDecoder;
import doc.filter.office.OfficeDecoder;
import doc.filter.office.OfficeHook;
import doc.filter.office.OfficeRenderer;
import app.image.ImageResult;
import ji.logging.jiLogger;

/**
 * PowerPoint decoder: it builds the renderer and passes itself in as the renderer's logger and
 * status listener.
 */
public class PowerPointFilter extends OfficeDecoder implements OfficeHook 
{
    /**
     * Main constructor
     * @param sourceName of the document
     * @param source instance
     * @param resolver instance
     * @param resources instance
     */
    public PowerPointFilter(String sourceName,FilterContext2 source,PowerPointFormat resolver,ImageDecoder resources) throws Exception
    {
        super(sourceName,source,resolver,resources);
    }

	/**
	 * The logger and listener arguments are not used. This filter and the inherited font finder
	 * are passed instead.
	 */
	@Override
	protected OfficeRenderer createEngine(jiLogger logger,StatusListener listener) throws Exception
	{
		// this filter serves as both logger and status listener of the renderer
		return new PowerPointRenderer(sourceName,resources,this,this,fontFinder);
	}
    
	/**
	 * Only delegates to the superclass. Being final, subclasses cannot override it.
	 */
	@Override
	public final void releaseResources()
	{
		super.releaseResources();
	}
	
	@Override
	public final void closeDocument(ImageResult image)
	{
		super.closeDocument(image);
	}
    
	@Override
	public final String getLogPrefix()
	{
		return "[MSPowerpoint] ";
	}
}
