/*
 * Splits a string once, at construction, on every occurrence of a literal delimiter, then hands
 * the pieces out in order through a hasMore and next cursor. getCount gives the total, and close
 * drops the stored pieces.
 */
package ui.awt;

import java.util.Vector;

import valritor.logging.jiLogManager;

public class StringSplitter {
	private String    text      = null;
	private String    delimiter = null;
	private Vector    parts     = new Vector ();
	private int       index     = 0;
	private int       count     = 0;
	
	public StringSplitter (String text, String delimiter) {
		// If text or delimiter is null, split throws, the stack trace is printed and the splitter
		// stays empty with count 0.
		try {
			this.text       = text;
			this.delimiter  = delimiter;
			this.split ();
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
	}
	public final int getCount () {
		return this.count;
	}
	
	public final boolean hasMore () {
		return this.index < this.count;
	}
	
	public final String next () {
		if (this.index < this.count)
			return (String)this.parts.elementAt (this.index++);
		// Past the last piece, next returns null and does not advance.
		return null;
	}
	
	/**
	 * Adjacent or trailing delimiters yield empty pieces: "a,,b" gives "a", "" and "b", and "a,"
	 * gives "a" and an empty last piece. Text without the delimiter becomes a single piece.
	 */
	private final void split () {
		int    selder         = 0;     // The index of the search position
		int    part_count     = 1;     // The number of parts
		int    index          = 0;     // The next delimiter index
		
		index = this.text.indexOf (this.delimiter, selder);
		if (index >= 0) {     // If we got a DELIM
			this.parts.addElement (this.text.substring (0, index));
			while (index >= 0) {
				selder = index + this.delimiter.length();
				part_count++;
				if (selder < this.text.length()) {
				  index = this.text.indexOf (this.delimiter, selder);
				  if (index < 0)
				  	this.parts.addElement (this.text.substring (selder));
				  else
				  	this.parts.addElement (this.text.substring (selder, index));
				}
				else {
					this.parts.addElement (this.text.substring (selder));
				  index = -1;
				}
			}
		}
		else {     // If we got no DELIMs
			this.parts.addElement (this.text);
		}
		this.count = this.parts.size();
		this.index = 0;
	}
	
	public final void close() {
		try {
			if( this.parts != null ) {
				this.parts.removeAllElements(); 
				this.parts = null; 
			}
		} catch( Exception m_error) {
			jiLogManager.handleException(null, m_error );
		} 
	}
}
