package app.graphic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import app.document.Document2;
import app.filter.FilterContext2;
import ji.res.Messages;
import ji.res.ProductNames;
import app.util.ViewerUtil;
import ji.v1base.BaseDialog;
import ji.v1base.JiPanel;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
 * Static facade over one shared DialogBox host, created lazily and reused by every dialog call
 * until disposeHost clears it.
 */
public class Dialogs {
private static boolean colorDialogChanged = false;
/** Current dialog box rendering instance. */
private static DialogBox host=null;
private static boolean dialogsEnabled=true;
private static int depth=0;
private static boolean dialogOpen=false;
public static boolean colorCancelled=false;
/**
 * Returns whether a dialog was open before closing it. Returns false when there is no host or when
 * closing throws.
 */
public static boolean dismissDialog()
{
	boolean ret=false;
	try{
		if(host==null) return ret;
		ret= isDialogOpen();
		host.closeDialog();
	}catch(Exception e)
	{
		jiLogManager.handleException(null,e);
		return false;
	}
	return ret;
}

	/**
	 * Presents a choice dialog and returns the chosen value.
	 * @param logName - log name
	 */
	public static final int showChoice(String logName) {
		// ensureHost closes any open dialog first, so a new choice replaces whatever was showing.
		ensureHost(logName);
		return host.getChoice();
	}
	/** Dismisses any open dialog and makes sure that the host exists. */
	public static void ensureHost(String logName)
	{
		try{
			dismissDialog();
			// The host is built only when absent, so only the first caller's logName reaches the
			// constructor. Later calls reuse that host.
			if(host==null) host=new DialogBox(logName);
		}catch(Exception said)
		{
			// If dismissal or construction throws, the error is only printed, and host stays null
			// when construction failed.
			said.printStackTrace();
		}		
	}
	/**
	 * After this, the next ensureHost builds a fresh host.
	 */
	public static void disposeHost()
	{
		try{
			dismissDialog();
			if(host!=null)
			{
				host.dispose();
				host=null;
			}
		}catch(Exception e)
		{
			jiLogManager.handleException(null, e);
		}
	}	
	
	public static final void flushDialogs(){
		try{
			if(host!=null)
				host.flush();
		}catch(Exception e){
			jiLogManager.handleException(null, e);
		}
	}
	/**
	 * Displays a dialog with given title and message and Yes/No buttons.
	 * In server mode no dialog is shown and the answer is no.
	 *
	 * @param aTitle The title of the dialog.
	 * @param aMessage The message to be displayed in the dialog.
	 * @param surface The parent component that is the surface of the dialog.
	 */
	public static final boolean showYesNoDialog(String aTitle,String aMessage,String yesButtonLabel,String noButtonLabel,
			Component surface,String theFileName,StatusListener2 sl, String logName) {
        // Server mode has no UI, so the request is only logged and the answer is always no.
        if(ViewerUtil.isServerMode())
        {
            jiLogManager.logText(logName, "Dialogs disabled: yes/no dialog (automatically answering no) title: "+aTitle+", text: "+aMessage);
			return false;
		}		
		try{
			flushDialogs();
			ensureHost(logName);
			// A null message is swapped for placeholder text so the dialog still has a body.
			if(aMessage==null) return host.showYesNo(aTitle,"--------null--------",yesButtonLabel,noButtonLabel,surface,true,theFileName,logName,null,false,false);
			return host.showYesNo(aTitle,aMessage,yesButtonLabel,noButtonLabel,surface,true,theFileName,logName,null,false,false);
		}catch(Exception e){
			jiLogManager.handleException(logName, e);
		}
		// Any exception is reported to the caller as a No answer.
		return false;
	}
	/**
	 * Displays an options dialog and returns its result as a string.
	 *
	 * @param aTitle The title of the dialog.
	 */
	public static final String showOptionsDialog(String aTitle,int optionCount,boolean[] defaultSelections,String logName) {
		ensureHost(logName);
		return host.showOptions(aTitle,null,optionCount,defaultSelections,logName);
	}
    /**
     * Displays a dialog with given title and message.
     * @param aTitle The title of the dialog.
     * @param aMessage The message to be displayed in the dialog.
     * @param surface The parent component that is the surface of the dialog.
     * @param sl - link back to caller
     * @param logName - log name
     */
    public static final BaseDialog showMessage(String aTitle,String aMessage,Component surface,String theFileName,StatusListener2 sl, String logName,boolean willWait) 
    {
        return(showMessageWithNote( aTitle, aMessage, surface, theFileName, sl, logName, null,willWait));
    }
	/**
	 * Displays a dialog with given title, message and note.
	 * @param aTitle The title of the dialog.
	 * @param aMessage The message to be displayed in the dialog.
	 * @param surface The parent component that is the surface of the dialog.
	 * @param sl - link back to caller
	 * @param logName - log name
	 */
	 public static final BaseDialog showMessageWithNote(String aTitle,String aMessage,Component surface,String theFileName,StatusListener2 sl, String logName,String note,boolean willWait) {
		return showMessageFull(aTitle, aMessage, surface, theFileName, sl, logName, note, 0, false,willWait);
	}
     public static final BaseDialog showMessageForFilter(String aTitle, String aMessage, FilterContext2 aFilterContext, String theFileName, StatusListener2 aStatusListener, String logName, String note, int yDialogOffset, boolean onlyTwoButtons,boolean willWait)
     {
        // A null filter context gives a null surface.
        return(showMessageFull(aTitle, aMessage, (aFilterContext==null?null:aFilterContext.getComponent()), theFileName, aStatusListener, logName, note, yDialogOffset, onlyTwoButtons,willWait));
     }
	/**
	 * Returns null in server mode, when the message is suppressed, or on any failure. Otherwise it
	 * returns the host's dialog.
	 */
	public static final BaseDialog showMessageFull(String aTitle,String aMessage,Component surface,String theFileName,StatusListener2 sl, String logName,String note,int yOffset, boolean onlyTwoButtons,boolean willWait) {
		if(ViewerUtil.isServerMode())
		{
			jiLogManager.logText(logName, "Dialogs disabled: message dialog title: "+aTitle+", text: "+aMessage);
			return null;
		}		
		try{
			// While the document is burning, no dialog is shown. The thrown exception is caught
			// below, printed, and null is returned.
			if((surface instanceof Document2) && ((Document2)surface).isBurning())
			{
				throw new Exception(aMessage);
			}
			flushDialogs();
			// Case-insensitive filter: a message naming server, status and 200 together, such as
			// "Server Status 200", is dropped.
			if(aMessage!=null && aMessage.toLowerCase().indexOf("server")>=0 && aMessage.toLowerCase().indexOf("status")>=0
					&& (aMessage.toLowerCase().indexOf("200")>=0)){
				return null;
			}
			ensureHost(logName);
			// A null message is passed through unchanged and ignores onlyTwoButtons.
			if(aMessage==null) return host.showMessage(aTitle,aMessage,surface,yOffset,theFileName,logName,note,false,willWait);
			// Messages containing "nullpointer" in any case are never displayed.
			if(aMessage.toLowerCase().indexOf("NullPointer".toLowerCase())>=0)
			{
			 
				return null;
			}
			return host.showMessage(aTitle,aMessage,surface,yOffset,theFileName,logName,note,onlyTwoButtons,willWait);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	public static final void showMessageOn(String aTitle,String aMessage,StatusListener2 sl, String logName)
	{
		// A listener that is also a Component doubles as the dialog's parent.
		if(sl instanceof Component)
			showMessage(aTitle,aMessage,(Component)sl,null,sl,logName,false);
		else{
			showMessage(aTitle,aMessage,null,null,sl,logName,false);
		}
	}
	/* 
	 * Display only productName in Title.
	 */ 
	public static final void showLocalizedMessage(String aMessage,StatusListener2 sl, String logName){
		if(sl instanceof Component)
			showMessage(ProductNames.resolveProductName(logName),aMessage,(Component)sl,null,sl,logName,false);
		else{
			showMessage(ProductNames.resolveProductName(logName),aMessage,null,null,sl,logName,false);
		}
	}	
    /**
     * Always applies the server-status-200 filter.
     */
    public static final void showAlert(String aTitle,String aMessage,Component surface,int yOffset,String theFileName,StatusListener2 sl, String logName) throws Exception
    {
        showAlertFiltered( aTitle, aMessage, surface, yOffset, theFileName, sl, logName, false);        
    }
	/**
	 * @param titleShouldNotBeModified - if true, messages about server status 200 are shown as well.
	 */
	public static final void showAlertFiltered(String aTitle,String aMessage,Component surface,int yOffset,String theFileName,StatusListener2 sl, String logName,boolean titleShouldNotBeModified) throws Exception
	{
		// Unlike showMessageFull, an exception thrown by host.showMessage propagates to the
		// caller.
		if(ViewerUtil.isServerMode())
		{
			jiLogManager.logText(logName, "Dialogs disabled: message dialog title: "+aTitle+", text: "+aMessage);
			return;
		}		
		flushDialogs();
		// titleShouldNotBeModified=true bypasses the status-200 filter.
		if(aMessage!=null && !titleShouldNotBeModified && aMessage.toLowerCase().indexOf("server")>=0 && aMessage.toLowerCase().indexOf("status")>=0
				&& (aMessage.toLowerCase().indexOf("200")>=0))
			return;
		ensureHost(logName);
		// The empty branch below means NullPointer messages are silently dropped.
		if(aMessage==null) host.showMessage(aTitle,"--------null--------",surface,yOffset,theFileName,logName,null,false,false);
		else if(aMessage.toLowerCase().indexOf("NullPointer".toLowerCase())>=0);
		 
		else host.showMessage(aTitle,aMessage,surface,yOffset,theFileName,logName,null,false,false);
	}
	public static final Color showColorChooser( String title,Component aComp2,StatusListener2 aSL,Color aDefaultColor,boolean showTransparent,boolean auto,boolean showCustom,boolean nowebsafe,String logName)
	{
		if(ViewerUtil.isServerMode())
		{
			jiLogManager.logText(logName, "Dialogs disabled: attempt to open color selection with title: "+title+" ignored");
			return null;
		}		
		try{
			flushDialogs();
			ensureHost(logName);
			// Reset before each chooser so the flag reflects only this call.
			Dialogs.colorCancelled=false;
			Color ret=host.chooseColor(title,aComp2,aSL,aDefaultColor,showTransparent,auto,showCustom,nowebsafe,logName);
			// Recorded only when chooser returns normally. Read later through
			// isColorDialogChanged.
			colorDialogChanged=host.isColorChanged();
			return ret;
		}catch(Exception e)
		{
			jiLogManager.handleException(logName, e);
			colorDialogChanged=false;
		}
		// Reached after an exception, which gives the same null as server mode.
		return null;
	}
/**
 * Displays a string input dialog for the user and returns the entered text.
 * 
 * @param aTitle              - title for the dialog
 * @param aMessage            - main message to be displayed
 * @param defaultAnswer 	  - the default answer to display
 * @param multiline           - true if this is a multi line dialog
 * @param selected            - true if the value is to be selected
 * @param theFileName         - log name
 */
public static final String promptString(String aTitle,String aMessage,String defaultAnswer,boolean multiline,boolean selected,String theFileName,int numChars,char fillChar,boolean monoSpaced,boolean settingBold,SkewSpec skewSpec,boolean disableCancel,int style) 
{
	// The plain prompt uses no surface, panel or location overrides.
	return(promptStringAt(aTitle, aMessage, defaultAnswer, multiline, selected, theFileName, numChars, fillChar, monoSpaced, settingBold, skewSpec, disableCancel,style,null,null));
}
public static final String promptStringAt(String aTitle,String aMessage,String defaultAnswer,boolean multiline,boolean selected,String theFileName,int numChars,char fillChar,boolean monoSpaced,boolean settingBold,SkewSpec skewSpec,boolean disableCancel,int style,Component replacementForSurface,Point replacementforLocation)
{
	return(promptStringFull(aTitle, aMessage, defaultAnswer, multiline, selected, theFileName, numChars, fillChar, monoSpaced, settingBold, skewSpec, disableCancel, style, replacementForSurface, null,replacementforLocation));
	
}
public static final String promptStringFull(String aTitle,String aMessage,String defaultAnswer,boolean multiline,boolean selected,String theFileName,int numChars,char fillChar,boolean monoSpaced,boolean settingBold,SkewSpec skewSpec,boolean disableCancel,int style,Component replacementForSurface,JiPanel replacementForPanel,Point replacementforLocation)
{
	ensureHost(theFileName);		
	return host.promptString(aTitle,aMessage,defaultAnswer,replacementForSurface,multiline,selected,theFileName,numChars,fillChar,true,monoSpaced,settingBold,skewSpec,disableCancel,style,2,replacementForPanel,replacementforLocation);
}
/**
 * @param aSurface null or an alternate surface for the dialog
 */
public static final void reportException(Exception aE,String theErrorMessage,Component aSurface,StatusListener2 sl,String theFileName)
{
	try{		
		// Logged before any filtering, so suppressed exceptions still reach the log.
		jiLogManager.handleException(theFileName, aE);
		String text=aE.toString();
		if(text.toLowerCase().indexOf("server")>=0 && text.toLowerCase().indexOf("status")>=0 && (text.toLowerCase().indexOf("200")>=0))
			return;
		String theTitle="";
		// Message 311, cleaned, prefixes the title. A prefix "Error" with message "Save failed"
		// gives "Error : Save failed". A null or empty prefix leaves just the message.
		String x=Messages.getString(311,theFileName);
		if(x!=null){
			x=ViewerUtil.cleanText(x);
			if(x.length()>0) theTitle=x+" : "+theErrorMessage;
			else
				theTitle=theErrorMessage;
		}else
			theTitle=theErrorMessage;
		// Null only when both the prefix is unusable and theErrorMessage is null. The product name
		// is used instead.
		if(theTitle==null)
			theTitle=ProductNames.resolveProductName(theFileName);
		if(aE.toString().toLowerCase().indexOf("NullPointer".toLowerCase())>=0)
		{
		
			return;
		}
         	 
		// toString shows the exception class plus its message.
		showMessage(theTitle,aE.toString(),aSurface,null,sl,theFileName,false);
	}catch(Exception e){
		jiLogManager.handleException(theFileName, e);
	}
}
public static final void reportExceptionAt(Exception aE,String theErrorMessage,Component aSurface,int anOffset,StatusListener2 sl,String theFileName)
{
	reportExceptionWithDetails(aE, theErrorMessage, null, aSurface, anOffset, sl, theFileName);
}
public static final void reportExceptionWithDetails(Exception aE,String theErrorMessage,String optionalDetails,Component aSurface,int anOffset,StatusListener2 sl,String theFileName)
{
	try{
		jiLogManager.handleException(theFileName, aE);
		String theTitle="";
		String x=Messages.getString(311,theFileName);
		// Here the lookup is trimmed directly. A null or blank prefix leaves only the error message.
		if(x!=null && !ViewerUtil.isEmpty(x.trim()))
			theTitle=x+" : "+theErrorMessage;
		else
			theTitle=theErrorMessage;

		// getMessage omits the class name, unlike reportException.
		String theMessage=aE.getMessage();
		if(!ViewerUtil.isEmpty(optionalDetails))
			theMessage+="\n\n"+optionalDetails;
	 
			// Routed through showAlert, so the status-200 and NullPointer filters apply here too.
			showAlert(theTitle,theMessage,aSurface,anOffset,null,sl,theFileName);
	}catch(Exception e){
		jiLogManager.handleException(theFileName, e);
	}
}
/**
 * Reflects the last chooser call that returned normally.
 */
public static final boolean isColorDialogChanged()
{ return(colorDialogChanged); }
/**
 * @param aSurface null or an alternate surface for the dialog
 */
public static final boolean confirmYesNo(String aTitle,String aMessage,Component aSurface,StatusListener2 sl,String theFileName) {
	// No custom button labels are passed.
	return(confirmYesNoFull(aTitle, aMessage, null, null, aSurface, sl, theFileName));
}
/**
 * @param aSurface null or an alternate surface for the dialog
 */
public static final boolean confirmYesNoFull(String aTitle,String aMessage,String yesLabel,String noLabel,Component aSurface,StatusListener2 sl,String theFileName) {
    
	// No file name is passed. In server mode the answer is always false.
	return(showYesNoDialog( aTitle, aMessage,yesLabel,noLabel, aSurface, null, sl, theFileName));
}
/**
 * Set only through setDialogOpen. The show methods here never change it.
 */
public static final boolean isDialogOpen()
{
	return(dialogOpen);
}
/**
 * Only stored and returned here. The show methods are gated by server mode, not by this flag.
 */
public static final boolean isDialogsEnabled()
{ return(Dialogs.dialogsEnabled); }
/**
 * Calls should pair with exitDepth. Nothing in this class reads depth.
 */
public static final void enterDepth()
{ depth++; }
public static final void exitDepth()
{ depth--; }
public static final void setDialogOpen(boolean isOpen)
{
	Dialogs.dialogOpen=isOpen;
}
public static final void setDialogsEnabled(boolean newSetting)
{ Dialogs.dialogsEnabled=newSetting; }
public static final void setColorCancelled(boolean cancel)
{ colorCancelled=cancel;}
}
