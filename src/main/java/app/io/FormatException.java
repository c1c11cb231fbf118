/*
 * A checked exception whose toString puts "Format Exception: " before the message, or gives only
 * that label when the message is null.
 */
package app.io;

public class FormatException extends Exception {
	
	private boolean valid=true;
	
	@Override
	public String toString(){
		if(super.getMessage() != null){
			return "Format Exception: "+super.getMessage();
		}else{
			return "Format Exception";
		}
	}
	
	public FormatException(String message){
		super(message);
	}
	
	public final boolean isValid(){
		return valid;
	}
}
