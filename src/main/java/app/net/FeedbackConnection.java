package app.net;

/**
 * The receiving end of a feedback line stream: FeedbackReader turns each server line into one of
 * these calls (Completion lines into setStatus, Status and URL lines into fireFeedback, input and
 * other data fields into setInputRequest and handleData).
 */
public interface FeedbackConnection
{
	boolean isRequestCancelled();

	boolean isLogging();

	void log(String text);

	void setStatus(int status, String message, int percent, boolean notifyFeedbackThread, boolean isWarning);

	void fireFeedback(int feedbackType, int percent, String message);

	void setInputRequest(String message);

	void handleData(String field, String value);
}
