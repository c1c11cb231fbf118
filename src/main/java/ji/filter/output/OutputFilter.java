package ji.filter.output;

import java.awt.Rectangle;
import java.util.Properties;

import app.document.Document2;
import app.image.ImageViewer;
import app.io.BinaryReader;
import app.io.DataSink;
import ji.v1event.StatusListener2;

/**
 * Implemented by the PNG, JPEG and TIFF image writers that OutputFilters.createFilter picks by
 * output type name. Every write method reports failure through its boolean result, and may also
 * throw.
 */
public interface OutputFilter 
{	
	/**
	 * Initialize filter
	 */
	public void initialize();

	/**
	 * Check if work is finished
	 * @return true if the work is finished
	 */
	public boolean isFinished();
	
	/**
	 * Write entire document
	 * @param target to write to
	 * @param listener instance
	 * @param source document
	 * @param documentName name of the document
	 * @param data flags
	 * @return false is page cannot be processed
	 * @throws Exception
	 */
	public boolean writeDocument(DataSink target,StatusListener2 listener,Document2 source,String documentName,boolean[] data) 
		throws Exception;
	
	/**
	 * Write single page
	 * @param pageNumber
	 * @param data flags
	 * @return false is page cannot be processed
	 * @throws Exception
	 */
	public boolean writePage(int pageNumber,boolean[] data) throws Exception;
	
	/**
	 * Write document using specified options
	 * @return false if unable to write data
	 * @throws Exception
	 */
	public boolean writeWithOptions(DataSink target,BinaryReader resources,String fileName,String outputType,ImageViewer frame,Document2 source,boolean scaledToFit,boolean asBackground,
			int resolution,String displayMode,Rectangle bounds,int pageWidth,int pageHeight,boolean adhere,
			int optZoom,int jpegQuality,StatusListener2 listener,boolean fitInPage,Object user,boolean animated,boolean saveAnnotations,int startPage,int maxPage) throws Exception;


	/**
	 * Configure filter
	 * @param props configuration properties
	 */
	public void configure(Properties props);

	public boolean isValid();
}
