package ji.filter.office.san.pptx;

import java.io.InputStream;

import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.StatusListener;

import app.filter.FontLookup;
import doc.filter.office.OfficeRenderer;
import ji.logging.jiLogger;

public class PowerPointRenderer extends OfficeRenderer 
{
	/**
	 * Main constructor
	 * @param fileName of the document
	 * @param factory instance
	 * @param logger instance
	 * @param listener instance
	 * @param options instance
	 */
	public PowerPointRenderer(String fileName,MultiFormatImageDecoder factory,jiLogger logger,StatusListener listener,FontLookup options) throws Exception
	{
		// Names the library renderer class as a string. The log prefix matches PowerPointFormat.
		super("com.renririx.ooxml.api.PowerPointRenderer","PowerPoint renderer",fileName,factory,logger,"[MSPowerPoint] ",listener,options);
	}

	/**
	 * Pass the PowerPoint stream to the renderer
	 * @param data as input stream
	 * @param renderMethod the name of the library's method that opens the stream
	 * @return the renderer's result, or -1 if it returned nothing
	 */
	@Override
	public int renderStream(InputStream data,String renderMethod) throws Exception
	{
		// A non-null result that is not an Integer throws ClassCastException.
		Object library=proxy.callTwoArgs(renderMethod,data,new Integer(0));
		if (library==null) {
			return -1;
		}
		return ((Integer)library).intValue();
	}
	
	/**
	 * @see OfficeRenderer#getPageWidth(int)
	 */
	@Override
	public float getPageWidth(int pageNumber) throws Exception
	{
		Object result=proxy.callNoArgs("getSlideWidth");
		return new Float(result.toString()).floatValue();
	}

	/**
	 * @see OfficeRenderer#getPageHeight(int)
	 */	
	@Override
	public float getPageHeight(int pageNumber) throws Exception
	{
		// As with width, every slide shares one height read from the library.
		Object result=proxy.callNoArgs("getSlideHeight");
		return new Float(result.toString()).floatValue();
	}
}
