package ji.streamer.splitter;

/**
 * A document could not be split into pages for a server job (no source, unreadable source).
 */
public class SplitterException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SplitterException(String message)
	{
		super(message);
	}

	public SplitterException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
