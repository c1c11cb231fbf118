package ji.net.multipart;

/**
 * Thrown when a multipart header value is missing or cannot be parsed.
 */
public class MultipartFormatException extends Exception
{
	public MultipartFormatException(String message)
	{
		super(message);
	}

	/** A required header value is absent; the message names it. */
	public static MultipartFormatException missingValue(String name)
	{
		return new MultipartFormatException("Missing value: " + name);
	}

	/** A header value has the wrong form; the message names it and its value. */
	public static MultipartFormatException invalidValue(String nameAndValue)
	{
		return new MultipartFormatException("Invalid value: " + nameAndValue);
	}
}
