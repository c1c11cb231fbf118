/*
 * Answers whether a MIME type is one of six fixed image types, by exact, case-sensitive lookup in
 * a set filled at class load.
 */
package lorvarix.filter.email.msg;

import java.util.HashSet;

public class ImageTypes {
	private static final HashSet imageTypes = new HashSet();
	
	static {
		imageTypes.add("image/jp2");
		imageTypes.add("image/jpg");
		imageTypes.add("image/jpeg");
		imageTypes.add("image/gif");
		imageTypes.add("image/bmp");
		imageTypes.add("image/png");
	}

	public static boolean isImageType (String type) {
		return imageTypes.contains(type);
	}
	
}
