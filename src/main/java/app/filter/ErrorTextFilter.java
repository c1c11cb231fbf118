/*
 * Filter base that does no decoding of its own and shows a text message in place of the requested
 * image. processImage builds a text document from a message looked up by the subclass's priority
 * value. It points the request's mime type and input at that document and passes rendering to the
 * text filter that FilterFactory creates for it. Subclasses supply getPriority and isEnabled.
 */
package app.filter;

import ji.document.datasource.DocumentSource;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.StreamFactory;
import ji.res.Messages;
import app.util.CommonUtil;
import app.util.ThreadUtil;

import valritor.logging.jiLogManager;

public abstract class ErrorTextFilter extends BaseFilter implements Filter {
	
	private int retryCount = 0;
	private boolean cacheEnabled = false;
	private int maxSize = 0;

	@Override
	public String getTitle() {
		return null;
	}
	
	@Override
	protected ImageResult decode(FilterRequest req) throws Exception {
		// No image is decoded here; the output is produced in processImage.
		return null;
	}

	@Override
	public Filter getFilter() {
		return this;
	}

	protected ImageCanvas processImage(ImageCanvas image, FilterRequest req) throws Exception {
		// The error image must be built before the request is changed, because it copies settings
		// from the request.
		ImageResult errorImage = createErrorImage(req);
		// Overwriting mimeType and input means later steps read the generated text instead of the
		// original data source.
		req.mimeType = errorImage.mimeType;
		req.input = StreamFactory.getInstance().openDatasourceOpt(errorImage.dataSource, false, false, 0,  false, sourceName);
		// This hands off to the text filter's own three-argument postProcess; the two-argument
		// override below just returns the image unchanged.
		return errorImage.filter.postProcess(image, req, false);	
	}

	@Override
	public ImageCanvas postProcess(ImageCanvas image, FilterRequest req) throws Exception {
		return image;
	}

	@Override
	public void attachDecoder(ImageResult result, FilterContext2 context) {
		// Empty
	}
	
	protected ImageResult createErrorImage(FilterRequest req) throws Exception {
		DocumentSource ds = null;
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
			jiLogManager.logText(sourceName, "Generating header for text filter to display error");
		}
		// The message is looked up by the integer that the subclass returns from getPriority.
		String sMsg = Messages.getText(this.getPriority(), sourceName);

		// The text is wrapped at 80 columns, with a leading newline and a padded blank line after
		// it.
		ds = ThreadUtil.toDocumentSource(sourceName, CommonUtil.wrapLines( "\n" + sMsg + "\n  \n", 80) );
		
		ImageResult errorImage = FilterFactory
				.create("temp.txt",
						StreamFactory.getInstance().openDatasourceOpt(ds, false, false, 0, false, sourceName), 
						"temp.txt",
						ds,
						req.listener,
						req.context,
						"txt",
						"txt",
						sourceName,
						req.multiPage,
						req.resolution,
						req.quality,
						req.pageIndex,
						false,
						req.limit,
						req.pageSize,
						req.raw,
						false,
						req.enabled,
						null,
						req.properties,
						req.preserved,
						req.traced,
						true,
						null, null, null, null, null);
		// These values are set after creation, and processImage then copies them into the request.
		errorImage.dataSource = ds;
		errorImage.mimeType = "temp.txt";
		return errorImage;
	}

	@Override
	public abstract int getPriority();

	@Override
	public abstract boolean isEnabled();
}
