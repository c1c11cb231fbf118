/*
 * Checked exception that wraps a deployment failure together with the path it concerns; its
 * display text and repair hint come from numbered resource strings looked up with that path.
 */
package app.io;

import app.document.ViewerSettings;
import ji.res.ResourceStrings;
import app.util.PropertyAccess;

public class ViewerDeploymentException extends Exception {
	private String path;

	public ViewerDeploymentException(Throwable e, String path) {
		super("Error in viewer deployment, possibly caused by a partial update to viewer archives.  ", e);
		this.path = path;
	}
	
	@Override
	public String toString() {

		// Shows the resource text, not the superclass message.
		return ResourceStrings.get(1761, path);
	}
	
	
	public String getRepairHint() { 
		String hint = null;
		// The hint stays null when useErrorFiles is set for the path.
		if (!PropertyAccess.getBooleanProperty(ViewerSettings.useErrorFiles, path)) {
			hint =  "\n" + ResourceStrings.get(937, path) + "\n \n" + ResourceStrings.get(938, path) + "\n \n" + ResourceStrings.get(1762, path) + "\n \n" + ResourceStrings.get(812, path) + "\n \n";
		}
		return hint;
	}
}
