package app.util;

/**
 * Message abstraction point.
 * 
 */
public interface ViewoneMessage {
	/**
	 * One message rendered either for a parent id or for a language, with getLogMessage giving the
	 * text for logging.
	 */
	public int getMessageConstant();

	public String[] getMessageArgs();
	
	// Gets the message as a String for the given parent id
	public String getMessageWithParentId(String parentId);
	
	// Returns the message as a string for a given language id, e.g. "en".
	public String getMessageWithLanguage(String language);
	
	// Returns the message to be logged 
	public String getLogMessage();

}
