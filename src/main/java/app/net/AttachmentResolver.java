package app.net;

import app.filter.FilterContext2;
import app.filter.FilterFactory;
import app.document.ImageRef;
import app.document.ImageWriter2;
import ji.document.datasource.DocumentSource;
import ji.document.datasource.FileSource;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.io.ModuleException;
import app.io.StreamFactory;
import app.util.CacheUtils;

import valritor.util.PathUtils;

/**
 * Turns a nested attachment reference into a data source, fetching each container and extracting
 * the selected attachment one level at a time.
 */
public class AttachmentResolver
{

	/**
	 * Resolve an attachment reference.
	 *
	 * @param url
	 * 	May be an attachment reference of the form <url>#attach=x.y...
	 * 	The content type and charset are derived from the url itself.
	 * @param imagerContent
	 * 	Returned as is if the URL is not an attachment reference.
	 */
	public static DocumentSource resolveAttachmentSource (String url, DocumentSource imagerContent, Object imageResolver,
	  String logTag, ResourceResolver resourceResolver, boolean isRoot) throws Exception {
		
		// Without a '#' the url cannot carry an attachment fragment.
		if (url.indexOf ('#') == -1) {
			
			return imagerContent;	//not an attachment reference
			
		}
		
		
		boolean encrypted = imagerContent.isEncrypted ();
		DocumentSource attachmentContent = null;
		FilterContext2 filterContext = null;
		String filterName = null;
		String charset = null;
		
		// filterContext stays null unless the resolver is a FilterContext2; it is used for header
		// creation and writer release.
		if (imageResolver instanceof FilterContext2) {
			
			filterContext = (FilterContext2) imageResolver;
			
		}

		//Content resolved so far; returned as the result.
		DocumentSource resolvedContent = imagerContent;

		//Derive the content type/charset from the url. They are passed
		// throughout the attachment chain.
		filterName = PathUtils.cleanPath (url);	
		// These defaults are replaced per level by any cached values.
		charset = CacheUtils.getBaseName (filterName);
		
		BinaryReader headerSource = null; 
	
		// Null when there is no fragment, no attach parameter, or an index that is not a number.
		AttachmentRef ref = AttachmentRef.parseAttachmentRef (url, logTag);
		
		//Only a valid attachment reference is resolved.
		if (ref != null) {
		
			
			String refUrl = ref.getUrl();
			ImageResult header = null;
			
			
			try {
						
				//Outermost attachment
				if (isRoot) {
					
					// For the root, the given content already is the outermost container.
					attachmentContent = imagerContent;
					
				} // May have ancestors
				else {
					
					String attachmentFile = resourceResolver.fetchText (refUrl, encrypted);
					attachmentContent = (attachmentFile == null)
						? null
						: new FileSource (attachmentFile);
				}
				
				// If the container cannot be fetched, the input is returned unchanged.
				if (attachmentContent == null) return imagerContent;
				
				//Work our way down through the ancestors
				while (ref.hasMoreAttachments()) {
					
					//Fetch container.
					String containerCopyFilePath = resourceResolver.fetchText (ref.buildAttachmentUrl(), encrypted);
					// A missing cached copy ends this walk. Extraction then continues from this
					// level in the loop below.
					if (containerCopyFilePath == null) {
						
						attachmentContent = resolvedContent;
						break;
						
					}
					
					//Use the fetched copy as a file data source.
					FileSource attachmentCopySource = new FileSource (containerCopyFilePath);
					attachmentCopySource.setEncrypted (imagerContent.isEncrypted());
					attachmentContent = attachmentCopySource;
					// refUrl names the copy just fetched. It is taken before advance moves to the
					// next level.
					refUrl = ref.buildAttachmentUrl();
					resolvedContent = attachmentContent;
					
					ref.advance();
					
				}
				
				
				//Fetch attachment content(s)
				while (ref.hasMoreAttachments()) {
					
					StreamFactory factory = StreamFactory.getInstance ();
					if (header != null) {
						
						if (header.writer != null) {
							
							header.writer.attachDecoder (header, filterContext);
							
						}
						
						header.release (imageResolver, logTag);
						header = null;
						
					}
					if (headerSource != null) {
						
						headerSource.close ();
						headerSource = null;
						
					}
					// This is reopened on every level, over the container resolved so far.
					headerSource = factory.openDatasourceOpt (
					 resolvedContent, false, false, 0, false, logTag);
	
					
					//Prefer the cached content type/charset, if known.
					CacheEntry attachmentInfo = resourceResolver.getAttachmentInfo(refUrl, logTag);
					if(attachmentInfo != null) {
					
						// A cached value wins whenever it is non-empty. CacheEntry fields default
						// to "", so an empty cached value keeps the derived one.
						filterName = (attachmentInfo.contentType == null || attachmentInfo.contentType.isEmpty ()) ? filterName : attachmentInfo.contentType;
						charset = (attachmentInfo.charset == null || attachmentInfo.charset.isEmpty ()) ? charset : attachmentInfo.charset;
					}
					
					
					//Create a filter for the container document.
					header = (FilterFactory.createImageHeader (
					 refUrl,
					 headerSource,
					 refUrl,
					 resolvedContent,
					 filterContext,
					 false,
					 filterContext,
					 filterName,	//contentType
					 charset,
					 logTag,
					 false,
					 120,
					 120,
					 1,
					 false,
					 1,
					 null,
					 false,
					 false,
					 false,
					 null,
					 null,
					 false,
					 false,			
					 false));
										
					// Throwing here still runs the finally block below.
					if (header == null) {
						
						throw new ModuleException ("Unable to create image header for: " + refUrl + " from " + url);
						
					}

					if (header.writer == null) {
						
						throw new ModuleException ("Unable to load filter for: " + refUrl + " from " + url);
						
					}	
					
					// Both values are read before advance. refUrl now names the attachment being
					// extracted and is the cache lookup key on the next round.
					refUrl = ref.buildAttachmentUrl();
					int attachmentPageIndex = ref.currentAttachmentIndex();
					
	
	  			//Locate the attachment matching the current index in the container document.
					if (header.writer.isReady()) {
						
						ImageRef[] attachmentRefs = header.writer.getItems();
						int indexOfAttachment = -1;
						boolean found = false;
						for (ImageRef attachmentRef: attachmentRefs) {
													
							// Counts from 0 and stops at the match, so it indexes attachmentRefs
							// directly. Matching uses matchesPageIndex, not array position.
							indexOfAttachment++;
							if (attachmentRef.matchesPageIndex (attachmentPageIndex)) {
								
								found = true;
								break;
								
							}
							
						}
						
						if (!found) {
							
							throw new IllegalStateException ("Attachment not found");							
							
						}
						else {
							
							//Create top-level image source.
							String attachmentFile = resourceResolver.fetchAttachment (
							  logTag, attachmentRefs[indexOfAttachment], (ImageWriter2) header.writer, imagerContent.isEncrypted());
							
							// A null file leaves attachmentContent as it was.
							if (attachmentFile != null) {
								
								FileSource attachmentCopySource = new FileSource (attachmentFile, attachmentRefs [indexOfAttachment].mimeType);
								attachmentCopySource.setEncrypted (imagerContent.isEncrypted());
								attachmentContent = attachmentCopySource;
								
							}
							
						}
	
					}
					
					resolvedContent = attachmentContent;
					ref.advance ();
	
				}	//end while
				
			}
			finally {
				
				// Runs on success and on any throw. The writer is released before its header, then
				// the header source is closed.
				if (header != null) {
	
					if (header.writer != null) {
						
						header.writer.attachDecoder (header, filterContext);
						
					}
	
					header.release (imageResolver, logTag);
					header = null;
					
				} //if
					
	      if (headerSource != null) {
	      	
	      	headerSource.close ();
	      	
	      } //if
	
			} //end finally

		} //if
		
		// When ref is null, this is the original content.
		return resolvedContent;
		
  }
	
}
