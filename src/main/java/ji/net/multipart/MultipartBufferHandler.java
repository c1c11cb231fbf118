/*
 * Receives multipart parts into a buffer area, or discards them, while passing status labels on to
 * a status response. With a buffer area, the constructor wraps the listener in a forwarder and
 * builds a FilePartFactory, and createSink hands each part to it. Without one, every part gets a
 * sink that drops its data, and wrap tees the raw input to the response instead.
 */
package ji.net.multipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.io.TeeInputStream;

import valritor.logging.jiLogManager;

/**
 * Class used to buffer received responses in a selected location.
 */
public class MultipartBufferHandler extends AbstractPartFactory {

  private PartFactory factory;
  private ji.server.response.StatusResponse response;
  private PartSink buffer;

  public MultipartBufferHandler(
      ji.server.response.StatusResponse response,
      StatusListener2 listener,
      File bufferArea,
      String name) {
    super(listener, name);
    this.response = response;
    if (bufferArea != null) {
      // With the inherited listener replaced, the inherited create sees a non-null listener, so
      // streaming parts go to a TextLineSink that reports through the forwarder.
      super.listener = new StatusListenerForwarder(listener, response, name);
      factory = new FilePartFactory(bufferArea, super.listener, name);
    }
  }

  /* (non-Javadoc)
   * @see ji.net.multipart.AbstractPartFactory#createSink(ji.net.multipart.MultipartPart)
   */
  public PartSink createSink(MultipartPart part) throws IOException {
    PartSink sink = null;
    if (factory == null || part == null) {
      sink = new EmptyPart();
      // This is in fact a simple sweep with no inspection and nothing done with the data
    }
    else if (part.isStreaming()) {
      // When going through create with a buffer area, streaming parts never reach this line
      // because the forwarder is set; a direct call with such a part fails.
      throw new IOException("Unexpected input:  " + part);
    }
    else {
      sink = factory.create(part, null);
    }
    // buffer is null only before the first sink is made, so response.begin() runs once, and only
    // in buffering mode.
    if (buffer == null && factory != null) {
      response.begin();
    }
    buffer = sink;
    return sink;
  }

  /* (non-Javadoc)
   * @see ji.net.multipart.PartFactory#wrap(java.io.InputStream)
   */
  public TeeInputStream wrap(InputStream sourceStream) {
    if (factory == null) {
      return new TeeInputStream(sourceStream, response);
    }
    return new TeeInputStream(sourceStream, null);
  }

  /**
   * Passes each label to the original listener, if any, then writes it to the response unless it
   * contains Completion:OK; a failed response write is only logged.
   */
  private class StatusListenerForwarder implements StatusListener2 {

    private StatusListener2 delegate;
    private ji.server.response.StatusResponse response;
    private String logName;

    /**
     * Constructor
     * 
     * @param delegate
     */
    public StatusListenerForwarder(StatusListener2 delegate, ji.server.response.StatusResponse response, String logName) {
      this.delegate = delegate;
      this.response = response;
      this.logName = logName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ji.net.multipart.StatusListener2#onStatus(java.lang.String)
     */
    public void onStatus(String label) {
      try {
        if (delegate != null) {
          delegate.onStatus(label);
        }
        if (label.indexOf("Completion:OK") != -1) {
          return;
        }
        response.writeStatus(label);
      }
      catch (IOException e) {
        jiLogManager.logTraceStackTrace(logName, e);
      }
    }

    public void onComplete() {
      if (delegate != null) {
        delegate.onComplete();
      }
    }
  }

  /**
   * Sink that drops all data: its size is 0, and toBytes and openStream return null, so callers
   * reading it back must handle null.
   */
  private class EmptyPart extends AbstractSink {

    public void writeRange(byte[] b, int offset, int length) throws IOException {
    }

    public void clear() {
    }

    public byte[] toBytes() throws IOException {
      return null;
    }

    public void writeTo(OutputStream stream) throws IOException {
    }

    public InputStream openStream() throws IOException {
      return null;
    }

    public long size() throws IOException {
      return 0;
    }

    public void close() throws IOException {
    }
  }

}
