/*
 * Chooses and attaches the sink that receives each multipart part's data. In create, a null part
 * gets a subclass sink that is attached to nothing, and a streaming part gets a TextLineSink when
 * a listener is set. Any other part gets the sink from createSink, which is then set as that
 * part's body. wrap adds no tee target to the source stream.
 */
package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;

import app.io.TeeInputStream;

public abstract class AbstractPartFactory implements PartFactory {

	protected StatusListener2 listener;
	protected final String name;

	/**
	 * Constructor
	 * 
	 * @param listener a listener to track status change
	 */
	public AbstractPartFactory(StatusListener2 listener, String name) {
		this.listener = listener;
		this.name = name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ji.net.multipart.PartFactory#wrap(java.io.InputStream)
	 */
	public TeeInputStream wrap(InputStream sourceStream) {
		return new TeeInputStream(sourceStream, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ji.net.multipart.PartFactory#create(ji.net.multipart.MultipartPart, java.lang.String)
	 */
	public PartSink create(MultipartPart part, String jiEncoding) throws IOException {
		PartSink psink = null;
		if (part == null) {
			psink = createSink(part);
		}
		else if (listener != null && part.isStreaming()) {
			psink = new TextLineSink(listener);
		}
		else {
			psink = createSink(part);
			part.setBody(psink);
		}
		return psink;
	}

	abstract protected PartSink createSink(MultipartPart part) throws IOException;

}
