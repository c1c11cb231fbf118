/*
 * Turns a fixed table of key names into zoom-in and zoom-out bindings through the supplied
 * shortcut resolver, then matches key events against them. The constructor builds the table, with
 * shifted or plain ADD and SUB depending on defaultZoomDoc, and adds one ZoomBinding per command
 * that resolves to keys. findZoomAction scans those bindings in order and returns the first match.
 */
package app.document;

import java.util.Hashtable;
import java.util.Vector;

import valritor.logging.jiLogManager;

public class ZoomKeyBindings {
	Vector zoomBindings = new Vector();
		
	public ZoomKeyBindings(MenuSource.Shortcuts gui, ViewerSettings settings) {
		// With no gui no bindings are made, so findZoomAction always returns null.
		if(gui != null) {
			Hashtable keyMaps = gui.resolve(
					createKeyMap(settings)
			);
			addBinding(
					keyMaps, 
					"zoominmag",
					gui
			);
			addBinding(
					keyMaps, 
					"zoomoutmag",
					gui
			);
		}
	}

	protected void addBinding(
			Hashtable keys, 
			String cmdName, 
			MenuSource.Shortcuts gui
	) {
		Vector v = gui.keysFor(keys, cmdName);
		if(v != null){
			// The key code and modifier arrays are parallel, one slot per resolved key, filled by
			// fillKeyCodes.
			ZoomBinding zb = new ZoomBinding(
					cmdName, 
					v.size()
			);
			gui.fillKeyCodes(
					v, 
					zb.keyCodes, 
					zb.modifierMasks
			);
			zoomBindings.add(zb);
		}
	}

	private final Hashtable createKeyMap(ViewerSettings settings) {
		Hashtable keyBindings = new Hashtable();
		// The setting selects shifted ADD and SUB instead of plain ones; the shifted EQUALS and
		// DASH entries below are added in both cases.
		if(settings.isSet(ViewerSettings.defaultZoomDoc)){
			keyBindings.put(
					"S-ADD", 
					"zoominmag");
			keyBindings.put(
					"S-SUB", 
					"zoomoutmag");
		} else {
			keyBindings.put(
					"ADD", 
					"zoominmag");
			keyBindings.put(
					"SUB", 
					"zoomoutmag");
		}
		keyBindings.put(
				"S-EQUALS", 
				"zoominmag");
		keyBindings.put(
				"S-DASH", 
				"zoomoutmag");
		return keyBindings;
	}

	public void clear(){
		zoomBindings.clear();
	}

	public final String findZoomAction(Document2 viewer ,int keyCode, int modifiers){
		// A viewer that is not ready gets null before any other check.
		if(!viewer.isReady()) return null;
		String retval = null;
		if (viewer.isInteractive() && viewer.isZoomable()) {
	 		try {   
	 			if (zoomBindings != null) {
					for(int i = 0; i < zoomBindings.size(); i++){
						ZoomBinding binding = (ZoomBinding)zoomBindings.get(i);
						if ((binding != null) && (binding.enabled) && (binding.keyCodes != null)) {
							for(int j = 0; j < binding.keyCodes.length; j++){
								if (binding.keyCodes[j] == keyCode){ 
									// Example: modifiers 5 masks to 1 and matches a stored mask of
									// 1, while modifiers 4 masks to 0 and matches a stored mask of
									// 0. With modifiers 0, only a stored mask of 0 matches.
									if(modifiers != 0) {
										// only the two lowest modifier bits are compared
										if ((modifiers & 3) == binding.modifierMasks[j]){
											return binding.actionName;
										}
									} else if(binding.modifierMasks[j] == 0){
										return binding.actionName;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				jiLogManager.handleException(null, e);
			}
		}
		// Reached on no match or after a logged exception; retval is still null.
		return retval;
	}

	public class ZoomBinding {
		/**
		 * Bindings with enabled false are skipped by findZoomAction.
		 */
		public boolean enabled = true;
		private String actionName;
		int[] keyCodes;
		int[] modifierMasks;

		public ZoomBinding(String actionName, int numBindings){
			this.actionName = actionName;
			this.keyCodes = new int[numBindings];
			this.modifierMasks = new int[numBindings];
		}            
	} 
}
