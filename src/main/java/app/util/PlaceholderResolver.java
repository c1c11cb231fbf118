package app.util;

/**
 * Resolves dollar-brace placeholders in text using values taken from
 * {@link PropertySource}s.
 * 
 */
public interface PlaceholderResolver {
	
	/**
	 * Resolves the placeholders in the given {@code propertiesTabs}.
	 */
	public String resolve(String propertiesTabs);
	

}
