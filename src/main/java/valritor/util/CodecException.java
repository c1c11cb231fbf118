package valritor.util;

/**
 * Thrown by ContentCodec when an encoded resource cannot be decoded.
 */
public class CodecException extends Exception
{
  private static final long serialVersionUID = 1L;

  public CodecException(String message)
  {
    super(message);
  }
}
