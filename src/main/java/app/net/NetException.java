/*
 * Exception for network failures; only the two-argument constructor can mark it retryable, the
 * others leave retryable false.
 */
package app.net;

public class NetException extends Exception
{
private boolean retryable;
public NetException(String msg)
	{
	super(msg);
	}
public NetException(String msg, boolean isRetryable)
	{
	super(msg);
	retryable = isRetryable;
	}
public NetException(Throwable ex)
	{
	super(ex);
	}
public boolean isRetryable()
	{
	return retryable;
	}
}
