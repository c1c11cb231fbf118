/*
 * Describes Word documents to the filter framework: the static canHandle accepts a document by
 * name prefix or MIME type before any instance exists, openDocument then probes the stream
 * content, and createDecoder builds an MsWordFilter bound to this format. filterAnnotationWithText
 * moves bounded annotations onto existing pages. createWithTarget makes a sibling filter that
 * shares this filter's decoder and points back to it.
 */
package ji.filter.office.san.docx;

import java.awt.Dimension;

import ji.annotate.api.Annotation;
import app.annotate.AnnotationList;
import ui.awt.Described;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.filter.AnnotationBounds;
import app.filter.FilterContext;
import app.filter.FilterContext2;
import app.filter.FilterInfo;
import app.filter.FilterMarker;
import app.filter.FilterText;
import app.filter.FormatHook;
import app.filter.ImageAnnotationFilter;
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

public class WordFormat extends OfficeFilter
	implements FilterInfo,ImageAnnotationFilter,FormatHook,FilterMarker
{
	/**
	 * Compared with startsWith, so any name beginning with "doc", "docx" included, is accepted.
	 */
	private static final String[] EXTENSIONS={"doc","docx"};
	/**
	 * Used by canHandle only when the format passes ViewerUtil.hasPathSeparator, as MIME strings
	 * such as application/msword are expected to.
	 */
	private static final String[] MIME_TYPES={
		"application/msword",
		"application/vnd.openxmlformats-officedocument.wordprocessingml.document"
	};
	
	public WordFormat(String file)
	{
		this.sourceName=file;
	}

	@Override
	public String getLogPrefix()
	{
		return "[MSWord] ";
	}
	
	@Override
	public String getTitle()
	{
		return "jiFilterDocX "+getTitle4();
	}
	
	@Override
	public String getSummary()
	{
		return FilterText.getText(13,sourceName);
	}
	
	@Override
	public boolean hasRevision(String format)
	{
		return ThreadUtil.isDocFile(format);
	}
	
	@Override
	public boolean selectRevision(String name)
	{
		return PropertyAccess.getBooleanProperty(ViewerSettings.DocXFilterEnabled,name);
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
	protected OfficeDecoder createDecoder(ImageDecoder resources,FilterContext2 source) 
		throws Exception 
	{
		return new MsWordFilter(sourceName,source,this,resources);
	}
	
	/**
	 * Check if the file can be handled by this filter
	 * @param data to check
	 * @param format of the document
	 * @param excludeList if true, the document is rejected
	 * @return true if the document is acceptable for jiFilterDocX
	 */
	public final static boolean canHandle(String data, String format,boolean excludeList)
	{
		// The exclusion flag overrides every name or type match.
		if (excludeList)
			return false;
				
		// Without a separator the format is ignored and the name in data decides: data "docx" is
		// accepted because it starts with "doc".
		if (!ViewerUtil.hasPathSeparator(format)) {
			return hasWordExtension(data);
		} else {
			return matchesMimeType(format);
		}
	}
	
	/**
	 * Check if the name starts with any of the Word
	 * extensions
	 * @param fileName to check
	 * @return true if extension matches
	 */
	private static boolean hasWordExtension(String fileName)
	{
		// A null name is rejected rather than throwing.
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
		return ViewerUtil.matchesAnyPath(format,MIME_TYPES);
	}
	
	/**
	 * Check the stream type of the document.
	 * @return 1 for a Word stream, 6 if the stream cannot be read, else 0
	 */
	@Override
	public final int openDocument(BinaryReader resources, String name, String password, FilterContext2 source,
			boolean disableEncryption, String defaultPassword, DocumentSource document, StatusListener2 listener,
			boolean exclude) 
	{
		// Only detectStreamType codes 2 and 3 count as Word; any other code leaves 0, and a
		// probing exception is logged before the result becomes 6.
		int code=0;
		try {
			int office=this.detectStreamType(resources);
			if (office==2 || office==3) {
				code=1;
			}
		} catch (Exception e) {
        	jiLogManager.handleException(sourceName,e);
			code=6;
		}
		return code;
	}
	
	@Override
	public boolean filterAnnotationWithText(AnnotationList collection,ImageResult[] pages,String fuzzyText,String title,boolean isFuzzy,Object property,
			boolean bounds,int pageNumber)
	{
		boolean result=false;
		
		// Nothing is adjusted, and false is returned, unless fuzzyText equals
		// FilterText.getText(22, sourceName).
		if (fuzzyText.equals(FilterText.getText(22,sourceName))) {
			Described keys=collection.keys();
			while (keys.isActive()) {
				Annotation annotation=collection.get(keys.getTitle());
				// With bounds set, only annotations on pageNumber are adjusted; the rest are
				// logged and skipped.
				if (bounds && annotation.getPage(-1)!=pageNumber) {
					jiLogManager.logAnnotText(sourceName,"page<N> - Not adjusting annotations for page "+annotation.getPage(-1));
					continue;
				}
				if (annotation.hasBounds()) {
					boolean changed=false;
					boolean lastPage=false;
					// Pages are numbered from 1, so page numbers below 1 are skipped.
					int page=annotation.getPage(-1);
					if (page<1)
						continue;
					ImageResult image=null;
					// Example: with 5 pages and an annotation on page 7, the image becomes
					// pages[4] and page becomes that image's pageNumber. This step requires pages
					// to be non-empty.
					if (page<=pages.length) {
						image=pages[page-1];
					} else {
						// page lies beyond the document: move annotation to the last page
						image=pages[pages.length-1];
						page=image.pageNumber;
						changed=true;
						lastPage=true;
					}
					Dimension size=annotation.getSize();
					// The flag lets adjustAnnotationWithOptions treat an annotation moved off a
					// missing page differently; a true result marks the annotation as changed.
					if (AnnotationBounds.adjustAnnotationWithOptions(annotation,image,size,0,isFuzzy,lastPage)) {
						changed=true;
					}
					// Changed annotations get the new page, their size rewritten to the page
					// image's width and height when a size exists, and flag 1. The method then
					// reports true.
					if (changed) {
						annotation.setPage(page);
						if (size!=null) {
							size.width=image.width;
							size.height=image.height;
							annotation.setBounds(size,page);
						}
						annotation.setFlags(1);
						result=true;
					}
				}
			}
		}		

		return result;
	}
	
	@Override
	public String getRevisionName(String format)
	{
		return "Microsoft Word "+getTitle4();
	}
	
	@Override
	protected int getPreviewPage() 
	{
		return 8;
	}
	
	/**
	 * The copy keeps the same source name and shares this filter's decoder reference, so both
	 * filters use one decoder.
	 */
	@Override
	public FilterContext createWithTarget()
	{
		WordFormatWithTarget result=new WordFormatWithTarget(sourceName);
		result.setTarget(this);
		result.decoder=decoder;
		return result;
	}

	/**
	 * Filter variant holding a reference to the filter it was created from
	 */
	private class WordFormatWithTarget extends WordFormat implements TargetHolder
	{
		/**
		 * Set by createWithTarget to the originating filter; as a non-static inner class, each
		 * instance also keeps an implicit reference to the enclosing WordFormat.
		 */
		private FilterContext target=null;
		
		public WordFormatWithTarget(String file)
		{
			super(file);
		}
		
		@Override
		public String getLogPrefix()
		{
			return "[MSWordT]";
		}
		
		public void setTarget(FilterContext value)
		{
			target=value;
		}		
	}
}
