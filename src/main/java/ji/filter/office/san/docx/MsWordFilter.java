/*
 * Word decoder built on OfficeDecoder: the constructor hands the base class the WordFormat that
 * created it, and createEngine supplies a WordRenderer built from the source name, image resources
 * and font finder.
 */
package ji.filter.office.san.docx;

import com.renririx.util.api.StatusListener;

import app.filter.FilterContext2;
import app.filter.ImageDecoder;
import doc.filter.office.OfficeDecoder;
import doc.filter.office.OfficeHook;
import doc.filter.office.OfficeRenderer;
import app.image.ImageResult;
import ji.logging.jiLogger;

public class MsWordFilter extends OfficeDecoder implements OfficeHook {
    public MsWordFilter(String name,FilterContext2 context,WordFormat format,ImageDecoder resources)
		throws Exception
    {
    	super(name, context, format, resources);
    }

    @Override
    protected OfficeRenderer createEngine(jiLogger logger,StatusListener listener)
    	throws Exception
	{
		// this filter serves as both logger and status listener of the renderer
		return new WordRenderer(sourceName,resources,this,this,fontFinder);
	}
    
    /**
     * Final overrides that only delegate to OfficeDecoder, so subclasses cannot replace how
     * resources are released or documents closed.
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
	
    /**
     * Same prefix as WordFormat and WordRenderer, so log lines from format, decoder and renderer
     * share one tag.
     */
    @Override
    public final String getLogPrefix()
	{
		return "[MSWord] ";
	}
}
