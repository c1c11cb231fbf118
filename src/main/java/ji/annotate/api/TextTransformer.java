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
     * Reset the transformer.
     */
	public void reset();

}
