package app.document;

/**
 * Thrown to abort polling without reporting an error.
 */
@SuppressWarnings("serial")
public class PollAbortException extends Exception {
}
