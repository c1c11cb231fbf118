package ji.streamer.servlet;

/**
 * An item of work a worker servlet is handling for one request; the request's own data is in the
 * RequestItem subclass, a job's options in ServletSession.
 */
public abstract class AnnotationItem
{
}
