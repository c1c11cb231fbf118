package ji.worker;

/**
 * A failed job that was reported together with a conversation ID.
 */
public class ConversationFailedJob extends FailedJob implements Job {

	/**
	 * Construct a new ConversationFailedJob.
	 * 
	 * @param conversationID
	 *            the conversation ID of this failed conversation.
	 * @param id
	 *            the numeric ID of this job.
	 */
	public ConversationFailedJob(String conversationID, long id) {
		// The conversation ID is stored as the name, so describe() and getName() return it.
		super(conversationID, id);
	}
}
