/*
 * Wraps an ImageDecoder and forwards each of its six operations to it, passing the arguments
 * through unchanged and in the same order and returning the decoder's result. The decoder is set
 * once in the constructor and never replaced. A proxy built with null therefore throws a plain
 * Exception with the same message from every call, where a direct call would hit a
 * NullPointerException.
 */
package app.filter.png;

import app.filter.FilterRequest;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.io.SeekableInputStream;
import ji.v1event.StatusListener2;

public class DecoderProxy {

	private ImageDecoder decoder;

	public DecoderProxy( ImageDecoder decoder ) {
		this.decoder = decoder;
	}

	/**
	 * The arguments keep their positions exactly as received, so the decoder sees each value in
	 * the same slot it was passed in.
	 */
	public ImageResult decodeFrame( Object arg, StatusListener2 frame,
	                                BinaryReader status, long reader, String bytesPerRow ) throws Exception {
		if ( decoder != null ) {
			return decoder.decodeFrame( arg, frame, status, reader, bytesPerRow );
		}

		else {
			throw new Exception( "Decoder invoke instance is null" );
		}
	}


	public int[] readPixels( BinaryReader arg, ImageResult reader, String row ) throws Exception {

		if ( decoder != null ) {
			return decoder.readPixels( arg, reader, row );
		} else {
			throw new Exception( "Decoder invoke instance is null" );
		}
	}

	public ImageCanvas applyFilter( ImageCanvas image, FilterRequest input, SeekableInputStream filter ) throws Exception {

		if ( decoder != null ) {
			return decoder.applyFilter( image, input, filter );
		}

		else {
			throw new Exception( "Decoder invoke instance is null" );
		}
	}

	public void begin() throws Exception {

		if ( decoder != null ) {
			decoder.begin();
		} else {
			throw new Exception( "Decoder invoke instance is null" );
		}
	}

	public final void finish() throws Exception {

		if ( decoder != null ) {
			decoder.finish();
		} else {
			throw new Exception( "Decoder invoke instance is null" );
		}
	}

	public final void reset() throws Exception {

		if ( decoder != null ) {
			decoder.reset();
		} else {
			throw new Exception( "Decoder invoke instance is null" );
		}
	}

}
