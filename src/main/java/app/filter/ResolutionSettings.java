package app.filter;

/**
 * The rendering resolution and text smoothing a filter lets the user change, and whether it lets
 * them be changed at all.
 */
public interface ResolutionSettings {

	boolean isSupported();

	int getResolution();

	void setResolution(int resolution);

	boolean isSmoothing();

	void setSmoothing(boolean smoothText);
}
