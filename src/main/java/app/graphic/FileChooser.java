package app.graphic;

import java.awt.Color;
import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

import app.util.ThreadUtil;
import static ui.awt.ThreadUtil.createThread;
import app.util.ViewerUtil;

import ji.res.Messages;

import valritor.logging.jiLogManager;

//////////////////////////////////////////////////////////////////////
//FileChooser
//////////////////////////////////////////////////////////////////////
	/**
	FileChooser displays a Swing file chooser dialog.


	@see app.graphic.DialogView
	*/
public class FileChooser implements DialogView{
	private ConfirmingFileChooser chooser;
	/**
	 * Any other value is handled as save: dismiss picks FILES_ONLY and DialogRunner shows a save
	 * dialog.
	 */
	private int mode; //1 open, 2 save, 3 directory
	private boolean cancelled = false;
	private Component parent;
	private String locale;

//create
	/**
	Constructs a new FileChooser

	@exception Exception if a problem occurs creating the view implementation
	*/
	public FileChooser()throws Exception{
		chooser = new ConfirmingFileChooser();
	}

//DialogView Implementation
	/**
	Sets the parent component and the locale key used by this dialog.

	@param parent The dialog's parent.
	@param locale Locale information for user experience.
	*/
	@Override
	public void attachTo(Component parent, String locale){
		this.parent = parent;
		this.locale = locale;
	}

	/**
	Clears the user state indicating that the dialog has
	been cancelled and sets the selection mode for the current mode.

	<p>This method resets the state between reshowing.
	*/
	@Override
	public void dismiss(){
		cancelled = false;
		// setProgress only stores the mode, so dismiss must run after it and before show for the
		// selection mode to match.
		if(mode == 3){
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		}else chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	}

	/**
	Releases the file chooser of this element.
	*/
	@Override
	public void close(){chooser = null;}

	/**
	Returns the path of the selected directory, followed by the file separator.
	In directory mode this is the selected file, otherwise the current directory.

	@return the selected directory path, or null if the dialog was cancelled
	*/
	@Override
	public String getInputText(){
		if(!cancelled){
			// In directory mode the chosen directory is the selected file. Otherwise the full path
			// is getInputText plus getSelectedText, e.g. "/home/docs/" + "a.txt".
			File selected = (mode == 3) ?
								chooser.getSelectedFile() : chooser.getCurrentDirectory();
			return selected.getAbsolutePath() + java.io.File.separator;
		}
		return null;
	}

	/**
	Returns the name of the file selected in this dialog.

	@return the name of the file selected in this dialog, or null if the dialog was cancelled.

	@see #getInputText
	*/
	@Override
	public String getSelectedText(){
		if(!cancelled) return chooser.getSelectedFile().getName();
		return null;
	}

	/**
	Sets the background color of the view represented by this element to the specified color.

	@param	 c the color
	*/
	@Override
	public void setColor(Color c){chooser.setBackground(c);}

	/**
	Sets the current directory of the file view represented by this element.

	@param message the directory path
	*/
	@Override
	public void setMessage(String message){
		File messageFile = new File(message);
		chooser.setCurrentDirectory(messageFile);
	}

	/**
	Changes the selected file in this file view element.

	@param message The new selected file name. If it is
	matched with a file in the current directory, it is selected.
	*/
	@Override
	public void setDetail(String message){
		File messageFile = new File(message);
		chooser.setSelectedFile(messageFile);
	}

	/**
	Sets whether the dialog represented by this element is
	to be used for opening, saving or directory selection.

	@param progress the dialog mode: 1 open, 2 save, 3 directory
	*/
	@Override
	public void setProgress(int progress){mode = progress;}

	/**
	Sets the title of the dialog element.

	@param title The dialog's title.
	*/
	@Override
	public void setTitle(String title){chooser.setDialogTitle(title);}

	/**
	Shows this dialog view.

	<p>This method blocks until the dialog is closed. The dialog is
	marked as cancelled unless the user approved a selection.
	*/
	@Override
	public void show(){
		DialogRunner runner = new DialogRunner();
		// showModal hands the runner off, and awaitResult blocks here until the dialog closes.
		ThreadUtil.showModal(runner, false, locale);
		// Only dismiss clears cancelled, so after one cancel later shows stay cancelled until
		// dismiss is called. An early return from awaitResult yields ERROR_OPTION, which also
		// counts as cancelled.
		if(runner.awaitResult() != JFileChooser.APPROVE_OPTION) cancelled = true;
	}

//ConfirmingFileChooser
	/**
	In save mode, asks for confirmation before an existing file is overwritten.
	*/
	private class ConfirmingFileChooser extends JFileChooser
								implements Runnable{
		@Override
		public void approveSelection(){
			// An existing file in save mode (2) is confirmed on a separate thread, so this call
			// returns with the chooser still open. super.approveSelection runs from run only on a
			// yes answer. Directory mode (3) also uses a save dialog but is never asked to
			// confirm.
			if(getSelectedFile().exists() && FileChooser.this.mode == 2){
				createThread(FileChooser.this.locale, this);
			}else super.approveSelection();
		}
		@Override
		public void run(){
			if(Dialogs.confirmYesNo(
					Messages.get(1191, FileChooser.this.locale),
					getSelectedFile().getAbsolutePath()
						+ Messages.get(1192, FileChooser.this.locale),
					this, null, FileChooser.this.locale)){
				super.approveSelection();
			}
		}
	}

//DialogRunner
	/**
	Runs the dialog and responds when the return value is available
	*/
	private class DialogRunner implements Runnable{
		/**
		 * Starts as ERROR_OPTION, so a wait that ends early or a show that throws counts as not
		 * approved.
		 */
		private int result = JFileChooser.ERROR_OPTION;
		private boolean done = false;

     /**
   	 Shows the open or save dialog for the current mode.
   	 */
   	@Override
   	public void run(){
   		try{
   			if(mode == 1){
   				chooser.setAcceptAllFileFilterUsed(true);
   				result = chooser.showOpenDialog(parent);
   			}else if(mode == 3){
   				// Directory mode hides the accept-all filter.
   				chooser.setAcceptAllFileFilterUsed(false);
   				result = chooser.showSaveDialog(parent);
   			}else{
   				chooser.setAcceptAllFileFilterUsed(true);
   				result = chooser.showSaveDialog(parent);
   			}
   		}finally{
   			// This is set in finally so the waiting thread wakes even if showing the dialog
   			// throws.
   			synchronized(this){
   				done = true;
   				notifyAll();
   			}
   		}
  	}
     /**
   	 Waits until the dialog has closed or ViewerUtil.isLoadFlagOne
   	 reports true, and returns the dialog result.
   	 */
   	public int awaitResult(){
   		synchronized(this){
   			// The timed wait rechecks isLoadFlagOne every 500 ms; notifyAll from run ends it
   			// sooner. An interrupt is logged and the wait resumes.
   			while(!done && !ViewerUtil.isLoadFlagOne(locale)){
   				try{
   					wait(500L);
   				}catch(InterruptedException ie){
   					jiLogManager.handleException(locale, ie);
   				}
   			}
   			return result;
   		}
  	}
	}
}
