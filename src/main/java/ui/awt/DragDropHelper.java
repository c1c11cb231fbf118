package ui.awt;

import ji.awt.swing.FileDropSupport;
import app.document.Document2;
import valritor.logging.jiLogManager;

public class DragDropHelper
{

    /**
     * Installs drop support on the given component.
     * 
     * @return false if the component is null or installing fails
     */
    public static boolean enableDragAndDrop(Document2 component, String id)
    {
	// Failures are logged under id and reported as false instead of being thrown.
	boolean enable = false;
	if (component != null)
	{
	    try
	    {
		enable = FileDropSupport.install(component, id);
	    }
	    catch (Exception ex)
	    {
		jiLogManager.handleException(id, ex);
	    }
	}
	else
	    logMessage(id, "Drag and drop supplied component null");
	return enable;
    }


    private static void logMessage(String id, String s)
    {
	// The message is written only when jiLogManager.isTrace(jiLogManager.TRACE) is true.
	if (jiLogManager.isTrace(jiLogManager.TRACE))
	    jiLogManager.logAnnotText(id, s);
    }
}
