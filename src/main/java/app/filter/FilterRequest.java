/*
 * Carries everything one decode call needs: the byte reader, format hints, the page to produce,
 * rendering options and callbacks. It also carries the ImageResult that decoding fills in. Most
 * fields are final and are fixed by one of four constructors. The constructors taking a legacy
 * flag chain into the first one, which sets reference, pageCursor and output to null or zero. The
 * constructor taking an existing ImageResult leaves the owner, source, charset, property and paint
 * fields null. Filters such as HtmlFilter read the fields and write back output and charset while
 * decoding.
 */
package app.filter;

import java.awt.Dimension;
import java.util.Map;

import ji.document.datasource.DocumentSource;
import app.image.ImageResult;
import app.io.BinaryReader;
import ji.v1event.StatusListener2;

public class FilterRequest {
	/**
	 * Source bytes; HtmlFilter rewinds this to position 0 before it parses.
	 */
	public app.io.BinaryReader input;
	public String mimeType; 
	public DocumentSource dataSource;
	public app.image.PaintState options;
	
	/**
	 * Page whose size HtmlFilter reports; it is copied into the result's pageNumber.
	 */
	public int pageIndex;
	public final int limit;
	public final Dimension pageSize;
	/**
	 * Starts at 0 in every constructor.
	 */
	public int pageCursor;
	public final boolean printable;
	public final boolean traced;
	public final boolean preserved;
	
	/**
	 * Null from every constructor.
	 */
	public final String reference;
	
	public final String sourceName;
	/**
	 * Set from the multipage or stretch argument; in HtmlFilter it chooses the width that fixes
	 * the scale factor.
	 */
	public boolean multiPage;
	public final boolean raw;
	public final boolean enabled;
	public final Map<String,String> properties;
	/**
	 * HtmlFilter overwrites this during decode.
	 */
	public String charset;
	public final Object owner;
	
	public final ji.v1event.StatusListener2 listener;
	
	public final FilterContext2 context;
	
	public final String label;
	public final int resolution;
	public final int quality;
	
	/**
	 * Null until a filter stores its result here, except when the output-taking constructor
	 * supplies one.
	 */
	public app.image.ImageResult output;
	
	/**
	 * Full constructor; it fills reference and output with null and pageCursor with 0.
	 */
	public FilterRequest(
		Object owner, 
		app.io.BinaryReader input, 
		String mimeType, 
		DocumentSource dataSource,
	 	StatusListener2 listener, 
	 	int pageIndex, 
		String charset,
		String sourceName,
		FilterContext2 context,
		boolean multipage,
		int resolution,
		int quality,
		String label,
		int limit,
		Dimension pageSize,
		boolean raw,
		boolean enabled,
		boolean printable,
		app.image.PaintState paint,
		Map<String, String> properties, 
		boolean preserved, 
		boolean traced
	) {
		this.owner = owner;
		this.input = input;
		this.mimeType = mimeType;
		this.dataSource = dataSource;
		this.listener = listener;
		this.pageIndex = pageIndex;
		this.charset = charset;
		this.sourceName = sourceName;
		this.context = context;
		this.multiPage = multipage;
		this.resolution = resolution;
		this.quality = quality;
		this.label = label;
		this.limit = limit;
		this.pageSize = pageSize;
		this.raw = raw;
		this.enabled = enabled;
		this.printable = printable;
		this.options = paint;
		this.properties = properties;
		this.preserved = preserved;
		this.traced = traced;
		this.reference = null;
		this.pageCursor = 0;
		this.output = null;
	}
	
	public FilterRequest(
			Object owner, 
			app.io.BinaryReader input, 
			String mimeType, 
			DocumentSource dataSource,
		 	StatusListener2 listener, 
		 	int pageIndex, 
		 	boolean legacy,
			String charset,
			String sourceName,
			FilterContext2 context,
			boolean multipage,
			int resolution,
			int quality,
			String label,
			int limit,
			Dimension pageSize,
			boolean raw,
			boolean enabled,
			boolean printable,
			app.image.PaintState paint,
			Map<String, String> properties,
			boolean preserved
	) {
		// Delegates with traced set to false.
		this(owner,input,mimeType,dataSource,listener,pageIndex,charset,sourceName,context,multipage,resolution,quality,label,limit,pageSize,raw,enabled,printable,paint,properties,preserved,false);
	}
	
	public FilterRequest(
			Object owner, 
			app.io.BinaryReader input, 
			String mimeType, 
			DocumentSource dataSource,
		 	StatusListener2 listener, 
		 	int pageIndex, 
		 	boolean legacy,
			String charset,
			String sourceName,
			FilterContext2 context,
			boolean multipage,
			int resolution,
			int quality,
			String label,
			int limit,
			Dimension pageSize,
			boolean raw,
			boolean enabled,
			boolean printable,
			app.image.PaintState paint,
			Map<String, String> properties
	) {
		// Delegates with preserved set to false, then continues through the constructor above.
		this(owner,input,mimeType,dataSource,listener,pageIndex,legacy,charset,sourceName,context,multipage,resolution,quality,label,limit,pageSize,raw,enabled,printable,paint,properties,false);
	}
	
	/**
	 * Builds a request around an existing result, with no owner, source, charset, properties or
	 * paint state.
	 */
	public FilterRequest(
				BinaryReader input,
				ImageResult output,
				FilterContext2 context,
				ji.v1event.StatusListener2 listener,
				boolean stretch,
				int dpi,
				int quality,
				String label,
				int limit,
				Dimension pageSize,
				boolean raw,
				boolean enabled,
				boolean printable
			) {
			this.input = input;
			this.output = output;
			this.context = context;
			this.listener = listener;
			this.multiPage = stretch;
			this.resolution = dpi;
			this.quality = quality;
			this.label = label;
			// pageIndex follows the result's page number, or is 0 when there is no result.
			this.pageIndex = (output != null) ? output.pageNumber : 0;
			this.limit = limit;
			this.pageSize = pageSize;
			this.raw = raw;
			this.enabled = enabled;
			this.printable = printable;
			
			this.owner = null;
			this.charset = null;
			this.dataSource = null;
			this.reference = null;
			this.pageCursor = 0;
			this.preserved = false;
			this.traced = false;
			this.sourceName = null;
			this.mimeType = null;
			this.properties = null;
			this.options = null;
	}
	
	public final String getLabel() {
		return label;
	}
}
