package ji.server.util;

/**
 * A viewer servlet could not serve a request or could not start.
 */
public class ServerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServerException(String message)
	{
		super(message);
	}
}
