/*
 * Writes the image of an ImageRef to the given output stream.
 */
package app.document;

import java.io.OutputStream;

public interface ImageWriter2 {

	public void writeImage(ImageRef imageRef, OutputStream stream) throws Exception;

}
