package ji.server.annotation;

/**
 * Defaults of annotation data on the server.
 */
public class AnnotationDefaults
{
	/**
	 * The encoding of annotation data when the settings name none (as the viewer writes it).
	 */
	public static String getDefaultEncoding()
	{
		return "UTF-8";
	}
}
