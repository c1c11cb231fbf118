/*
 * Checked exception for LZW failures; toString puts "LZW Exception" before the message and shows
 * the label alone when there is no message.
 */
package app.io;

public class LzwException 
	extends Exception {
	
	@Override
	public String toString() {
		if (getMessage() != null) {
			return "LZW Exception: " + getMessage();
		} else {
			return "LZW Exception";
		}
	}
	
	public LzwException(String msg) { 
		super(msg); 
	}
}
