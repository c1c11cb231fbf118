package ji.filter.external;

import java.util.Map;

/* This interface defines a decoder specification. It can be used to load and instantiate decoders. */
public interface DecoderDefinition {

	/**
	 * @return the Name of this DecoderDefinition (used in the install message).
	 */
	public abstract String getName();

	/**
	 * @return the library names that are installed for this DecoderDefinition.
	 */
	public abstract String[] getLibraries();

	/**
	 * @return the library path used to install the libraries from getLibraries.
	 */
	public abstract String getLibraryPath();

	/**
	 * @return the class name of the decoder that will be loaded for this DecoderDefinition.
	 */
	public abstract String getDecoderClass();

	public abstract boolean acceptsMimeType(String mimeType);

	public abstract boolean isSecure();

	public abstract boolean hasParameter(String parameterName);

	/**
	 * @return the properties that are passed to the decoder.
	 */
	public abstract Map<String, String> getProperties();

	public abstract boolean isReusable();

	public abstract int getPriority();

	public abstract void setPriority(int value);

	public abstract boolean isCacheable();

	public abstract void setCacheable(boolean cache);

	public abstract int getTimeout();

	/**
	 * @return whether the decoder is given a font finder.
	 */
	public abstract boolean usesFontFinder();

	public abstract void reset();
}
