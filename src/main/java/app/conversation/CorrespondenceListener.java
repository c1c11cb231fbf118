package app.conversation;

import ji.conversation.control.CorrespondenceEvent;

/**
 * Told when a correspondence (the answers to a conversation) is loaded, refreshed, updated or
 * saved; a Session takes one through setOptions.
 */
public interface CorrespondenceListener {
	public void correspondenceUpdate(CorrespondenceEvent event);
}
