/*
 * Builds an XML burn spec from the document settings, page or file references, base64-encoded
 * annotation bytes, extra settings and an optional conversion format, and serves it as a UTF-8
 * stream. openStream calls toXml, which writes the sections in a fixed order inside the burnspec
 * root. All fields are final, and the with... methods build a new instance that has a copied page
 * array and one changed value. They share the same data and xmlExtras references. hasAnnotations
 * is a separate check of whether any listed annotation would pass the burn filter.
 */
package app.annotate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import ji.annotate.api.Annotation;
import ji.annotate.filter.AnnotationFilterImpl;
import ui.awt.Described;
import app.document.ViewerSettings;
import ji.parser.xml.XmlExtras;
import app.util.Base64Encoder;
import app.util.MultiValueMap2;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

/**
 * Implements burn spec annotations in form of a stream.
 */
public class BurnSpecExport extends BaseAnnotation
{
    /** The binary data representing the annotations */
    protected final byte[] data;

    /** The document file */
    private final Object fileRef;
    
    /** The list of document pages */
    private final Object[] pageRefs;

    /** The encoding and format of the annotation data */
    private final String encoding, format;

    /**
     * Passed to the annotation filter in hasAnnotations, and written into the burnPDFToPDF setting
     * while writeDocument runs.
     */
    private final boolean includeAll;

    /**
     * Its XML is appended by writeExtras, and putSettings adds entries to it, so putSettings needs
     * this to be non-null.
     */
    private final XmlExtras xmlExtras;

    /**
     * Location handed to the document config when its XML is written.
     */
    private final String docLocation;
    
    /**
     * When non-null, this is written as the last element before the root closes.
     */
    private final String conversionFormat;

    public BurnSpecExport(AnnotationContext host, AnnotationList list, byte data[], Object file, 
    		Object[] pages, String format, String encoding, XmlExtras xmlExtras, 
    		boolean includeAll, String docLocation, String conversionFormat)
    {
        super(host, list);
        this.data = data;
        this.fileRef = file;
        this.pageRefs = pages;
        this.encoding = encoding;
        this.format = format;
        this.xmlExtras = xmlExtras;
        this.includeAll = includeAll;
        this.docLocation = docLocation;
        this.conversionFormat = conversionFormat;
    }

    public boolean isExportable() 
    {
    	return true;
    }
    
    /**
     * If any section throws, the result is null rather than a partial spec, and openStream then
     * returns null as well.
     */
    public StringBuffer toXml()
    {
    	StringBuffer sb = null;
        try 
        {
        	sb = new StringBuffer(1024);
        	sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            sb.append("<burnspec version=\"1.3\">\n");

            // write document/filename tag
            writeDocument(sb,docLocation);

            // write page url (if any)
            writePages(sb);

            // write annotations
            writeAnnotations(sb);

            // write extras
            writeExtras(sb);

            writeConversionFormat(sb);
            
            sb.append("</burnspec>");
        }
        catch (Exception ex)
        {
            // On failure no spec is returned.
            ex.printStackTrace();
            sb = null;
        }

        // This runs on failure too, and then it logs the text "null".
        if (jiLogManager.isTrace(jiLogManager.TRACE_BURN) || jiLogManager.isTrace(jiLogManager.TRACE_NET))
        {
        	jiLogManager.logText(namespace, "XML Data: " + sb);
        }
        
        return sb;
    }
    
    /**
     * The value is appended as is, without the XML escaping that page and file URLs get.
     */
    private void writeConversionFormat(StringBuffer sb)
    {
    	if(conversionFormat == null)
    		return;
    	
    	sb.append("<conversionformat format=\"");
    	sb.append(conversionFormat);
    	sb.append("\"/>");
    }

    @Override
    public InputStream openStream()
    {
        ByteArrayInputStream stream = null;
        
        // A null spec or an encoding failure leaves the stream null.
        StringBuffer xml = toXml();
        
        if (xml != null)
        {
        	try {
				stream = new ByteArrayInputStream(xml.toString().getBytes("UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

        return stream;
    }

    /**
     * With no document config, nothing is written, because the empty buffer appends an empty
     * string.
     */
    protected void writeDocument(StringBuffer sb, String url) throws Exception, IOException
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        
        // represents a document settings
        if (host.getDocumentConfig() != null)
        {
        	// The current flag is saved so that it can be restored once the XML has been written
        	// with includeAll in its place.
        	boolean burnPDFToPDF = host.getDocumentConfig().isSet(
        			ViewerSettings.burnPDFToPDF);
        	host.getDocumentConfig().setBooleanValue(ViewerSettings.burnPDFToPDF, includeAll);
        	
        	host.getDocumentConfig().writeXml(stream, url,
        			"UTF-8", namespace);
        	stream.flush();
        	host.getDocumentConfig().setBooleanValue(ViewerSettings.burnPDFToPDF,burnPDFToPDF);
        }

        sb.append(stream.toString());

        stream.reset();
    }

    /**
     * Pages are numbered by array position starting at 1. Null slots emit nothing but still use up
     * a number, so for example [a, null, c] gives page 1 and page 3. If no slot is set, a single
     * filename element is written instead.
     */
    protected void writePages(StringBuffer sb) throws Exception
    {
        // write page url (if any)
        if (hasPages(pageRefs))
        {
            int n = 1;
            
            sb.append("\n<pages>\n");
            
            for (int i=0; i<pageRefs.length; i++)
            {
                final Object pg = pageRefs[i];
                if (pg != null)
                    sb.append("<page number=\"" + n + "\" url=\"" + ViewerUtil.escapeXml(pg.toString()) + "\"/>\n");
                n++;
            }
            
            sb.append("</pages>\n");
        }
        else
        {
            // This propagates to toXml, which then returns null.
            if (fileRef == null) throw new Exception("Unable to determine document pages");
            sb.append("\n<filename url=\"" + ViewerUtil.escapeXml(fileRef.toString()) + "\"/>\n");
        }
    }

    /**
     * The encoding and format attributes are added only when they are non-null, and their values
     * are not escaped.
     */
    protected void writeAnnotations(StringBuffer sb) throws UnsupportedEncodingException
    {
        // write annotations
        if (data == null) return;

        StringBuilder transfer = new StringBuilder(" content-transfer-encoding=\"base64\"");
        if (encoding != null) transfer.append(" encoding=\"" + encoding + "\"");
        if (format != null) transfer.append(" format=\"" + format + "\"");
        
        sb.append("<annotations" + transfer.toString() + ">\n");
        sb.append(Base64Encoder.encode(data));
        sb.append("</annotations>\n");
    }

    protected void writeExtras(StringBuffer sb)
    {
        // write extra settings
        if (xmlExtras != null)
        {
            try
            {
                // A failure here is logged and skipped, so the spec is still produced without the
                // extras.
                String extras = xmlExtras.toXml();
                if (extras != null) sb.append(extras);
            }
            catch (Exception ex)
            {
                jiLogManager.handleException(namespace, ex);
            }
        }
    }
    
    // returns true if at least one page reference is set
    public static boolean hasPages(Object[] pageRefs)
    {
        // A null array, an empty array or an array of only null slots all count as having no
        // pages.
        if (pageRefs == null) return false;
        if (pageRefs.length == 0) return false;
        
        for (int i=0; i<pageRefs.length; i++)
        {
            if (pageRefs[i] != null) return true;
        }
        
        return false;
    }

    @Override
    public boolean isReady() 
    {
    	return true;
    }
    
    @Override
    public boolean hasAnnotations()
    {
    	try
		{
    		if (list != null && list.size() > 0)
    		{
    			// The loop stops at the first annotation the filter keeps, or when rt stops being
    			// active.
    			Described rt = list.keys();
    			Annotation ann;
    			boolean isAnnotations = false;
    			
    			AnnotationFilterImpl filter = null;
    	        boolean burnAll = false;
    	        boolean incremental = false;
    	        ViewerSettings config = host.getDocumentConfig();
    	        if (config != null)
    	        {
    	        	burnAll = config.isSet(
    	        			ViewerSettings.burnAllAnnotations);
    	        	incremental = config.isSet(
    	        			ViewerSettings.burnIncrementalAnnotations);
    	        }
    	        // The filter is built from includeAll and the burn-all setting. Own annotations
    	        // are hidden unless incremental burning is set.
    	        filter = new AnnotationFilterImpl(includeAll, burnAll);
    			filter.setHideOwn(!incremental);
    			
    			while (rt.isActive() && !isAnnotations)
    			{
    				ann = list.get(rt.getTitle());
    				
    				// Annotations of type 20 are never counted.
    				if(ann != null && ann.getType() != 20)
					{
    					if(filter.keepAnnotation(ann))
    						isAnnotations = true;
					}

    			}
    			return isAnnotations;
    		}
		}
    	catch (Exception e) 
		{
			// An exception makes the method return false.
			e.printStackTrace();
		}
    	return false;
    }

    /**
     * Enables to put additional settings to exported spec
     * @param map
     */
    public void putSettings(Map map)
    {
        // Copies made by the with... methods share this xmlExtras, so settings put here also show
        // in those copies.
        MultiValueMap2 mvm = xmlExtras.getSettings();
        for (Object key : map.keySet())
            mvm.put(key, map.get(key));
    }

    public boolean isSupported()
    {
        return true;
    }

    public BurnSpecExport withFileUrl(URL url)
    {
        // A null url keeps the current file reference. The page array is copied so that the new
        // instance cannot change this one's array.
        Object newFileRef = (url == null) ? fileRef : url;
        Object[] newPages = pageRefs == null ? null : Arrays.copyOf(pageRefs, pageRefs.length);
        
        return new BurnSpecExport(host, list, data, newFileRef, newPages, format, encoding, xmlExtras, includeAll, docLocation, conversionFormat);
    }

    public BurnSpecExport withPageUrl(URL url, int pageNo)
    {
        Object[] newPages = pageRefs == null ? null : Arrays.copyOf(pageRefs, pageRefs.length);
        // pageNo is 1-based, so page 1 is slot 0. A single file without pages gets a page array here.
        if (url != null && newPages == null) newPages = new Object[pageNo];
        if (url != null) newPages[pageNo-1] = url;

        return new BurnSpecExport(host, list, data, fileRef, newPages, format, encoding, xmlExtras, includeAll, docLocation, this.conversionFormat);    }

    public int getPageCount()
    {
        // The count includes null slots, so it can be larger than the number of pages that
        // writePages emits.
        if (pageRefs != null) return pageRefs.length;
        if (fileRef != null) return 1;
        
        return 0;
    }

	public BurnSpecExport withConversionFormat(String format) {
		Object[] newPages = pageRefs == null ? null : Arrays.copyOf(pageRefs, pageRefs.length);

        // The parameter named format shadows the field. this.format therefore keeps the annotation
        // format, and the parameter becomes the conversion format.
        return new BurnSpecExport(host, list, data, fileRef, newPages, this.format, encoding, xmlExtras, includeAll, docLocation, format);
	}
}
