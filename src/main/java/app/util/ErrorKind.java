/*
 * Lists error kinds with numeric codes. Each renderable kind builds its image bytes once, at enum
 * initialization, through ErrorImageFactory using its code and color.
 */
package app.util;

import java.awt.Color;

public enum ErrorKind {
	NOT_AN_ERROR(1, false, Color.GRAY),
	ERROR_REGISTRATION_REQUIRED(2, true, Color.PINK),
	ERROR_CONFIGURATION_REQUIRED(3, true, Color.MAGENTA),
	ERROR_DATASOURCE_REQUIRED(4, true, Color.ORANGE),
	ERROR_UNRECOGNISED_CLIENT(5, true, Color.CYAN),
	ERROR_UPLOADED_IMAGE_EXPIRED(6, true, Color.BLUE);
	
	private final int code;
	private final byte[] image;
	
	private ErrorKind(int code, boolean renderable, Color color) {
		this.code = code;
		if (renderable) {
			image = ErrorImageFactory.toBytesDefault(code, color);
		} else {
			// NOT_AN_ERROR is the only kind without an image, so getImage returns null for it.
			image = null;
		}
	}

	public byte[] getImage() {
		return image;
	}
	

}
