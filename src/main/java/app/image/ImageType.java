package app.image;

/**
 * The kind of background image, as the numeric code given in the backgroundImage parameter.
 */
public final class ImageType {

	public final int code;

	private ImageType(int code) {
		this.code = code;
	}

	public static ImageType fromCode(int code) {
		return new ImageType(code);
	}
}
