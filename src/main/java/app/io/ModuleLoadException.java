/*
 * A ModuleException built from a message alone, so handlers for ModuleException also catch it.
 */
package app.io;

public class ModuleLoadException extends ModuleException {
	
	public ModuleLoadException(final String msg) {
		super(msg);
	}
}
