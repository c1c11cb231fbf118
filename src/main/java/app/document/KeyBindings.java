/*
 * Builds a fixed table that maps key-name strings to command strings, such as "PAGEDOWN" to
 * "pagenext". Each call to getKeyBindings creates and fills a fresh Hashtable, so there is no
 * shared state and no required call order.
 */
package app.document;

import java.util.Hashtable;

public class KeyBindings {

	/**
	 * Keys are plain strings, so combined names like "S-C-P" are separate entries from "C-P" or
	 * "P", and each combination must be listed on its own.
	 */
	final public Hashtable<String, String> getKeyBindings() {
		// A new table is built per call, so a caller that edits the returned map does not change
		// what later callers receive.
		Hashtable<String, String> keyMap = new Hashtable<String, String>();
		keyMap.put("P", "printpage");
		// Some commands are numeric strings rather than words, and callers receive them unchanged
		// as values.
		keyMap.put("C-DOWN", "1015");
		keyMap.put("C-UP", "1014");
		keyMap.put("C-RIGHT", "1013");
		keyMap.put("C-LEFT", "1012");
		keyMap.put("F7", "thumbsright");
		keyMap.put("F5", "thumbsleft");
		keyMap.put("F2", "page");
		keyMap.put("PAGEUP", "pageprev");
		keyMap.put("Z", "zoom100");
		keyMap.put("F10", "ftoh");
		keyMap.put("S-P", "printdocument");
		keyMap.put("V", "link");
		keyMap.put("E", "enhance");
		keyMap.put("DOWN", "scrollnorth");
		keyMap.put("C-S", "clearselect");
		keyMap.put("O", "openfile");
		keyMap.put("S-T", "processedparameters");
		keyMap.put("F4", "twopage");
		keyMap.put("C-P", "printrange");
		keyMap.put("I", "invert");
		keyMap.put("F1", "about");
		keyMap.put("S-F4", "batchmode");
		keyMap.put("C-C", "clipcopy");	
		keyMap.put("S-C-P", "printselected");
		// Several keys may share one command, as M and S-M do here, or MUL and S-0 below.
		keyMap.put("M", "magnify");
		keyMap.put("S-M", "magnify");
		keyMap.put("MUL", "zoominmag");
		keyMap.put("DIV", "zoomoutmag");
		keyMap.put("S-0", "zoominmag");
		keyMap.put("S-9", "zoomoutmag");
		keyMap.put("PAGEDOWN", "pagenext");
		keyMap.put("F6", "thumbsbottom");
		keyMap.put("F3", "thumbs");
		keyMap.put("UP", "scrollsouth");
		keyMap.put("F8", "thumbstop");
		keyMap.put("F12", "thumbsswitch");
		keyMap.put("ADD", "zoomin");
		keyMap.put("SUB", "zoomout");
		keyMap.put("S-ADD", "zoomindoc");
		keyMap.put("S-SUB", "zoomoutdoc");
		keyMap.put("S-EQUALS", "zoomin");
		keyMap.put("S-DASH", "zoomout");
		keyMap.put("S-F2", "savemode");
		keyMap.put("S-O", "openurl");
		keyMap.put("S", "pageselect");
		keyMap.put("C-F", "find");
		keyMap.put("W", "newwin");
		keyMap.put("F11", "best");
		keyMap.put("C", "close");
		keyMap.put("RIGHT", "scrollwest");
		keyMap.put("END", "pagelast");
		keyMap.put("S-F3", "burnmode");
		keyMap.put("R", "rotr");
		keyMap.put("S-I", "info");
		keyMap.put("F1", "helpurl");
		keyMap.put("A", "zoomarea");
		keyMap.put("G", "pagegoto");
		keyMap.put("HOME", "pagefirst");
		keyMap.put("LEFT", "scrolleast");
		keyMap.put("L", "rotl");
		keyMap.put("F9", "ftow");
		keyMap.put("F", "savedocument");
		keyMap.put("S-UP", "magincreaseheight");
		keyMap.put("S-DOWN", "magdecreaseheight");
		keyMap.put("S-RIGHT", "magincreasewidth");
		keyMap.put("S-LEFT", "magdecreasewidth");
		
		keyMap.put("S-C-T", "tracedialog");
		keyMap.put("ESCAPE", "escape");
		
		return keyMap;
	}
}
