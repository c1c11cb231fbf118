package ji.annotate.api;

import app.annotate.AnnotationContext;

/**
 * AnnotationExporter - writes a list of annotations in one save format (0 = "ini", 1 = "fnxml").
 */
public interface AnnotationExporter {

	/**
	 * Called before the exporter is dropped.
	 */
	public void prepare();

	/**
	 * @return  int  - the format id.
	 */
	public int getFormatId();

	/**
	 * Renders the annotations to the bytes that are saved or sent.
	 */
	public byte[] render(AnnotationList annotations, AnnotationContext context, boolean standardise, boolean[] approvals,
			String explanation, boolean forPrinting, boolean watermark, boolean[] realseals, boolean embedApprovals,
			AnnotationFilter filter) throws Exception;

}
