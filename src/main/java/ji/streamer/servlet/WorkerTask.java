package ji.streamer.servlet;

/**
 * A job a worker servlet runs on a thread of its own.
 */
public interface WorkerTask extends Runnable
{
}
