/*
 * Message that carries a Messages constant with either string or int arguments and an optional
 * key, and fetches its text for a parent id or a language. getLogMessage supplies the English text
 * for logging when no log text was given.
 */
package app.util;

import ji.res.Messages;
import valritor.logging.jiLogManager;

/**
 * Message type which resolves to a Viewone resource bundle.
 * 
 */
public class ResourceMessage implements ViewoneMessage {
	/**
	 * Used as the key by constructors that take none, so such messages have a null key.
	 */
	private static final String defaultParentId = null; // default key

	private String key; // the resource key
	private int constant; // the constant used in the properties to references
						  // resources
	private String[] args; // the args to substitute in
	private String logMessage; // the log text, computed in english when not given
	private int[] intArgs; // the args to substitute in

	public ResourceMessage(String key, int constant, String[] args, String logMessage) {
		this.constant = constant;
		this.args = args;
		this.key = key;
		this.logMessage=logMessage;
	}

	public ResourceMessage(int constant, String[] args, String logMessage) {
		this(defaultParentId, constant, args, logMessage);
	}

	public ResourceMessage(String key, int constant, int[] intArgs, String logMessage) {
		this.constant = constant;
		this.intArgs = intArgs;
		this.key = key;
		this.logMessage=logMessage;
	}
	
	/**
	 * Leaves logMessage null, so getLogMessage computes it.
	 */
	public ResourceMessage(String key, int constant, String[] args) {
		this.constant = constant;
		this.args = args;
		this.key = key;
	}

	public ResourceMessage(String key, int constant) {
		this(key, constant, (int[]) null, null);
	}

	public ResourceMessage(int constant, String[] args) {
		this(constant, args, defaultParentId);
	}

	public ResourceMessage(String key, int constant, int[] intArgs) {
		this(key, constant, intArgs, null);
	}

	public ResourceMessage(int constant) {
		this(defaultParentId, constant, (int[]) null, null);
	}
	

	public String getMessageWithParentId(String parentId) {
		// String args take precedence; int args are used only when args is null, and with neither
		// set the plain text is fetched.
		if (args != null)
			return Messages.formatForParent(constant, parentId, args);
		else if (intArgs !=null)
			return Messages.formatIntArgsForParent(constant, intArgs, parentId);
		else 
			return Messages.getForParent(constant, parentId);
	}

	public String getMessageWithLanguage(String language) {
		
		String message=null;
		try {
			if (args != null)
				message= Messages.formatForLanguage(constant, args, language, key);
			else if (intArgs !=null)
				message= Messages.formatIntArgsForLanguage(constant, intArgs, language, key);
			else 
				message= Messages.getForLanguage(constant, language, key);
			
		} catch (Exception e){
			// The failure is passed to jiLogManager with the key, and the exception's message,
			// which may be null, becomes the result.
			jiLogManager.handleException(key, e);
			message = e.getMessage();
		}
		return message;
	}

	public int getMessageConstant() {
		return constant;
	}

	public String[] getMessageArgs() {
		return args;
	}
	
	public String getLogMessage(){
		// The English text is computed once and kept; if it came back null, the next call tries
		// again.
		if(logMessage==null){
			logMessage= getMessageWithLanguage("en");
		}
		return logMessage;
	}

}
