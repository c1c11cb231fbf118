/*
 * Contract for an email message as the filters use it. EmailFilter3 calls initialize and then
 * setContext for each request, prepare before decoding, and getMimeType and getDataSource to
 * choose and feed a renderer. EmailImageView calls resolveImage for image sources, and
 * EmbeddedImageResolver hands over its set of referenced ids through setReferencedSources.
 */
package lorvarix.filter.email;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import app.document.ImageRef;
import app.document.ImageWriter2;
import ji.document.datasource.DocumentSource;
import app.filter.FilterContext2;
import app.io.BinaryReader;
import ji.v1event.StatusListener2;

import com.ibm.dv.email.BodyFormat;

public interface EmailSource extends ImageWriter2
{
	public abstract String getLogId();
	public abstract void initialize(Object owner, StatusListener2 listener) throws Exception;
	public abstract void setContext(FilterContext2 context, String logName);
	public abstract String getMimeType();
	
	public abstract String getEncoding();
	public abstract String getHeaderText();
	public abstract void prepare() throws Exception;
	public abstract String lookupContentId(String contentId) ;
	public abstract String getFileName();
	public abstract DocumentSource getDataSource() throws Exception;
	/**
	 * Callers pass true for the item list, and false for alternates and for image lookup.
	 */
	public ImageRef[] getAttachments(boolean weedImagesFromAttachments) throws Exception;
	public boolean hasAttachments();
	public boolean isEncrypted();
	public abstract String getMessageId();
	/**
	 * Writes the given embedded attachment to the stream.
	 */
	@Override
	public abstract void writeImage(ImageRef image, OutputStream stream) throws IllegalArgumentException, Exception;
	public abstract void dispose();
	public abstract String resolveImage(String src) throws Exception;
	public abstract BinaryReader openResource(String resourcePath) throws IOException;
	/**
	 * Set the collection that holds the image references requested from the email.
	 */
	public void setReferencedSources(Collection<String> hSet);
	public String getSubject();
	
	public BodyFormat getEmailMessage();
}
