package lorvarix.filter.email;

import app.io.ModuleException;

/**
 * Exception for errors in an email source file.
 *
 */
public class EmailSourceFile extends ModuleException {

	/**
	 * The message passes to ModuleException unchanged.
	 */
	public EmailSourceFile(String name) {
		super(name);
	}

}
