/*
 * Checked exception for module failures, built from a message, a cause or both. toString shows
 * "ModuleException", followed by the message when one is set, and a cause-only instance takes the
 * cause's toString as its message.
 */
package app.io;

public class ModuleException
	extends Exception {
	
	@Override
	public String toString() {
		if (getMessage() != null) {
			return "ModuleException: " + getMessage();
		} else {
			return "ModuleException";
		}
	}
	
	public ModuleException(String msg) { 
		super(msg); 
	}

	public ModuleException(Throwable th) { 
		super(th); 
	}

	public ModuleException(String msg, Throwable th) { 
		super(msg, th); 
	}
}
