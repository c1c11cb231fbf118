package ji.annotate.api;

/**
 * TextTransformer
 *
 */
public interface TextTransformer {

    /**
     * Both methods declare Exception, so every call site must handle a failed transformation.
     */
    public String transform(String primaryText, String text, String expression, boolean ignoreCase) throws Exception;


    public String combine(String baseText, String thirdText, String secondaryText, String fourthText) throws Exception;

    /**
     * Shows the security dialog for an annotation that has no security XML yet.
     *
     * @return the security XML the dialog produced, or null to keep the settings.
     */
    public String showNew(String docId, String annotationId, String requestUrl, boolean show) throws Exception;

    /**
     * Shows the security dialog for an annotation with existing security XML.
     *
     * @return the security XML the dialog produced, or null to keep the settings.
     */
    public String showExisting(String docId, String annotationId, String requestUrl, String previousXml) throws Exception;

    /**
     * Reset the transformer.
     */
	public void reset();

}
