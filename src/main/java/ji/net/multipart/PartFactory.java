package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;

import app.io.TeeInputStream;

/**
 * create may attach the sink to the part as its body. wrap lets a factory observe the raw input;
 * the base version adds no second target.
 */
public interface PartFactory {

  /**
   * Create a sink for a part
   * 
   * @param part the part where data is to go
   * @param jiEncoding character encoding to use for conversion
   * @return a PartSink instance to which the data may be streamed
   * @throws IOException
   */
  public PartSink create(MultipartPart part, String jiEncoding) throws IOException;

  /**
   * Initialize any wrappers as deemed necessary
   * 
   * @param sourceStream the source i.e. server stream
   * @return a wrapping stream
   */
  public TeeInputStream wrap(InputStream sourceStream);

}
