/*
 * A single context contract for filters, used for instance by attachDecoder. It merges the event,
 * listener, annotation and pagination contexts and adds queries for the host applet, the license
 * and the document id. It also reports lifecycle and display-mode flags and gives access to an
 * embedded decoder, render control and a shared lock.
 */
package app.filter;

import java.util.concurrent.locks.Lock;

import app.annotate.AnnotationContext;
import viewer.applet.ViewONE_AppletImpl;
import ji.filter.pagination.PaginationListener;
import app.io.ProductInfo;
import ji.v1event.V1EventContext;
import ji.v1event.jiV1Listener;

public interface FilterContext2 extends V1EventContext, jiV1Listener, 
		AnnotationContext, PaginationListener {

	public ViewONE_AppletImpl getParentjiApplet();

	public boolean isEncryptedParameters();

	public ProductInfo getLicense();

	public Object getDocumentId();
	
	public boolean isAllowPageCountInSeparateThread();

	public boolean isShuttingDown();

	public boolean isClosing();

	public boolean isAjax();

	public boolean isHeadless();

	public boolean isStreaming();

	public ImageDecoder getEmbeddedImageDecoder(boolean forCrop, String mimeType);

	public RenderControl getRenderControl();

	public Lock getLock();

}
