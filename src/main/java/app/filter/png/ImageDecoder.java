/*
 * Declares the decoding contract that DecoderProxy delegates to: decode a frame into an
 * ImageResult, read pixels as an int array, and apply a FilterRequest to an ImageCanvas. It also
 * has three no-argument calls, begin, finish and reset, and every method may throw any Exception.
 */
package app.filter.png;

import app.filter.FilterRequest;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.io.SeekableInputStream;
import ji.v1event.StatusListener2;

public interface ImageDecoder {

	public abstract ImageResult decodeFrame( Object arg, StatusListener2 frame,
	                                         BinaryReader status, long reader, String bytesPerRow ) throws Exception;

	public abstract int[] readPixels( BinaryReader arg, ImageResult reader, String row ) throws Exception;

	public abstract ImageCanvas applyFilter( ImageCanvas image, FilterRequest input, SeekableInputStream filter ) throws Exception;

	public abstract void begin() throws Exception;

	public abstract void finish() throws Exception;

	public abstract void reset() throws Exception;
}
