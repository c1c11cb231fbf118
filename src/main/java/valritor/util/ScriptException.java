package valritor.util;

//
// Standard exception class to throw an exception to javascript.
//
public class ScriptException extends netscape.javascript.JSException {

	/**
	 * The message is handed unchanged to the JavaScript exception this class extends.
	 */
	public ScriptException(String msg) {
		super(msg);
	}
}
