package ji.filter.office.san.pptx;

import app.annotate.AnnotationList;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.FilterContext;
import app.filter.FilterContext2;
import app.filter.FilterInfo;
import app.filter.FilterText;
import app.filter.FormatHook;
import app.filter.ImageDecoder;
import app.filter.TargetHolder;
import doc.filter.office.OfficeDecoder;
import doc.filter.office.OfficeFilter;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * PowerPoint counterpart of WordFormat, with the same canHandle and openDocument rules.
 */
public class PowerPointFormat extends OfficeFilter
	implements FilterInfo,FormatHook
{
	
	/**
	 * Each entry is tested with startsWith against the data argument of canHandle, not as a
	 * suffix.
	 */
	private static final String[] EXTENSIONS={"ppt","pptx"};
	/**
	 * Used only when the format passed to canHandle contains a path separator.
	 */
	private static final String[] MIME_TYPES={
		"application/vnd.ms-powerpoint",
		"application/mspowerpoint",
		"application/vnd.openxmlformats-officedocument.presentationml.presentation"
	};
	
	public PowerPointFormat(String file)
	{
		this.sourceName=file;
	}

	@Override
	public String getLogPrefix()
	{
		return "[MSPowerPoint] ";
	}
		
	@Override
	public String getTitle()
	{
		return "jiFilterPptX "+getTitle4();
	}

	@Override
	public String getRevisionName(String format) {	
		return "Microsoft PowerPoint "+getTitle4();
	}

	@Override
	public int getRevisionCount()
	{
		return 3;
	}

	@Override
	public String getSummary() 
	{
		return FilterText.getText(14,sourceName);
	}
	
	@Override
	public boolean hasRevision(String format)
	{
		return ThreadUtil.isPresentationFile(format);
	}
	
	@Override
	public boolean selectRevision(String name)
	{
		return PropertyAccess.getBooleanProperty(ViewerSettings.PptXFilterEnabled,name);
	}
	
	@Override
	public int getTypeCode()
	{
		return 22;
	}
	
	@Override
	public boolean isRevisionLoaded(String format)
	{
		return ThreadUtil.isOfficeFile(format);
	}
	
	@Override
	protected OfficeDecoder createDecoder(ImageDecoder resources,FilterContext2 source) throws Exception 
	{
		return new PowerPointFilter(sourceName,source,this,resources);
	}
	
	/**
	 * Check if the file can be handled by this filter
	 * @param data to check
	 * @param format of the document
	 * @param excludeList if true, the document is rejected
	 * @return true if the document is acceptable for jiFilterPptX
	 */
	public final static boolean canHandle(String data, String format,boolean excludeList)
	{
		// The exclude flag wins. Without a path separator in the format, only the prefix of data
		// decides. Otherwise only the MIME list decides.
		if (excludeList)
			return false;
				
		if (!ViewerUtil.hasPathSeparator(format)) {
			return hasPowerPointExtension(data);
		} else {
			return matchesMimeType(format);
		}
	}
	
	/**
	 * Check if the name starts with any of the PowerPoint
	 * extensions
	 * @param fileName to check
	 * @return true if extension matches
	 */
	private static boolean hasPowerPointExtension(String fileName)
	{
		// A null name is rejected, not matched.
		if (fileName==null)
			return false;
		
		int range=EXTENSIONS.length;
		for (int i=0;i<range;i++) {
			if (fileName.startsWith(EXTENSIONS[i])) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean matchesMimeType(String format) 
	{
		return ViewerUtil.matchesAnyPath(format, MIME_TYPES);
	}

	/**
	 * Check the stream type of the document.
	 * @return 1 for a PowerPoint stream, 6 if the stream cannot be read, else 0
	 */
	@Override
	public final int openDocument(BinaryReader resources,String sourceName,String extension,FilterContext2 source,boolean disableEncryption,String defaultPassword,DocumentSource document,StatusListener2 listener,boolean exclude) 
	{
		// Only stream types 4 and 5 give 1, where WordFormat accepts 2 and 3. Any exception is
		// logged and reported as 6.
		int code=0;
		try {
			int presentation=this.detectStreamType(resources);
			if (presentation==4 || presentation==5) {
				code=1;
			}
		} catch (Exception e) {
        	jiLogManager.handleException(this.sourceName,e);
			code=6;
		}
		return code;
	}
	
	/**
	 * Annotations are never adjusted for presentations, so nothing is ever reported as changed.
	 */
	@Override
	public boolean filterAnnotationWithText(AnnotationList collection,ImageResult[] pages,String fuzzyText,String title,boolean isFuzzy,Object property,boolean bounds,int pageNumber)
	{
		return false;
	}
	
	@Override
	protected int getPreviewPage() 
	{
		return 9;
	}
	

	/**
	 * The copy shares this filter's decoder reference and keeps this filter as its target.
	 */
	@Override
	public FilterContext createWithTarget()
	{		
		PowerPointFormatWithTarget result=new PowerPointFormatWithTarget(sourceName);
		result.setTarget(this);
		result.decoder=decoder;
		return result;
	}
	
	/**
	 * Filter variant holding a reference to the filter it was created from
	 */
	private class PowerPointFormatWithTarget extends PowerPointFormat implements TargetHolder
	{
		private FilterContext target=null;
		
		public PowerPointFormatWithTarget(String file)
		{
			super(file);
		}
		
		@Override
		public String getLogPrefix()
		{
			return "[MSPowerPointT]";
		}
		
		public void setTarget(FilterContext value)
		{
			target=value;
		}		
	}
}
