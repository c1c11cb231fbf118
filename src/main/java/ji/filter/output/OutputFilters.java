package ji.filter.output;

import valritor.logging.jiLogManager;

public class OutputFilters {
	/**
	 * Reverse of getFormatId's codes. Code 0 or any unknown code gives null.
	 */
	public static String getExtension(int formatCode)
	{
		switch (formatCode) {
			case 1:
				return "png";
			case 2:
				return "jpg";
			case 3:
				return "tif";
			default:
				return null;
		}
	}
	
	/**
	 * Get output format index based on type
	 * @param outputType
	 * @return 1 for PNG, 2 for JPEG, 3 for TIFF, else 0
	 */
	public static int getFormatId(String outputType)
	{
		// Matched by substring after lowercasing and trimming, in the order png, jpg, jpeg, tif.
		// So "image/jpeg" gives 2, "TIFF" gives 3, and null gives 0.
		int result=0;
		if (outputType!=null) {
			String type=outputType.toLowerCase().trim();
			if (type.indexOf("png")>-1) {
				result=1;
			} else 
				if (type.indexOf("jpg")>-1) {
					result=2;
				} else 
					if (type.indexOf("jpeg")>-1) {
						result=2;
					} else 
						if (type.indexOf("tif")>-1) {
							result=3;
						}
		}
		return result;
	}
	
	/**
	 * Create instance of filter
	 * @param outputType
	 * @param resources
	 * @return instance of OutputFilter or null if unable
	 */
	public static OutputFilter createFilter(String outputType,String resources) throws Exception
	{
		// An unknown type gives null. A writer whose constructor throws also gives null, and it is
		// logged only when trace 30 or 5 is on.
		int id=getFormatId(outputType);
		OutputFilter result=null;
		try {
			switch (id) {
				case 1:
					result=new PngImageWriter(resources);
					break;
				case 2:
					result=new JpegImageWriter(resources);
					break;
				case 3:
					result=new TiffImageWriter(resources);
					break;
				default:
					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
						jiLogManager.logText(resources,"Unknown filter for type "+outputType);
					}
					break;
			}
		} catch (Exception e) {
			if ((jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) || (jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION))) {
				jiLogManager.logText(resources,"Unable to initialize output filter for "+outputType+" ("+e.getMessage()+")");
				jiLogManager.handleException(resources, e);
			}
		}
		
		return result;
	}
	
	/**
	 * Check if output format is supported
	 * @param outputType
	 * @return true if output type is supported
	 */
	public static boolean isSupportedType(String outputType)
	{
		// True exactly for types that createFilter can build a writer for.
		if (getFormatId(outputType)!=0) {
			return true;
		} else {
			return false;
		}
	}
}
