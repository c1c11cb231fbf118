package app.image;

/**
 * How a background image is shown, as the numeric code the page script passes.
 */
public final class BackgroundImageMode {

	public final int code;

	private BackgroundImageMode(int code) {
		this.code = code;
	}

	public static BackgroundImageMode fromCode(int code) {
		return new BackgroundImageMode(code);
	}
}
