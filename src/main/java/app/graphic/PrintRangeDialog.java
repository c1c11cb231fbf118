package app.graphic;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import app.util.LayoutUtil;
import app.util.ThreadUtil;
import app.util.ViewerUtil;

import ji.v1base.BaseDialog;
import ji.v1base.JiPanel;

import valritor.logging.jiLogManager;

import ji.applet.support.DebugLog;

//////////////////////////////////////////////////////////////////////////////
//PrintRangeDialog.java
//////////////////////////////////////////////////////////////////////////
/**

Print Range.  Dialog asking for a range of pages to print.
*/
public class PrintRangeDialog extends BaseDialog{
  private static int margin = 20;
  private Button okButton, cancelButton;
  private boolean confirmed;
  private boolean active = true;
  private Panel buttonPanel = new Panel();
  private RangePanel rangePanel;
  private DialogBox callback = null;  //Receives the range entered into the dialog
  private String errorMessage = null;

//Create
  /**
  Constructs printing range dialog

  @param parent parent frame
  @param callback dialog input callback
  @param title dialog title
  @param fromLabel label asking user for input
  @param toLabel label asking user for second input
  @param hintText additional hint information about allowable input
  @param fromValue initial value for field
  @param toValue second value for field
  @param errorMessage Message outputted when inappropriate range is entered.  Null for no message.
  @param fieldWidth width for input text field
  @param forId locale internationalization ID.
  */
  public PrintRangeDialog(Frame parent, DialogBox callback, String title,
												String fromLabel,
												String toLabel,
												String hintText,
												String fromValue,
												String toValue,
												String errorMessage,
												int fieldWidth,
												String forId){

	// Modal dialog.
	super(forId, parent, title, true);
	init(parent, callback, title, fromLabel, toLabel, hintText, fromValue, toValue,
                                                            errorMessage, fieldWidth, forId);
  }

  public PrintRangeDialog(Dialog parent, DialogBox callback, String title,
												String fromLabel,
												String toLabel,
												String hintText,
												String fromValue,
												String toValue,
												String errorMessage,
												int fieldWidth,
												String forId){

	  super(forId, parent, title, true);
	init(parent, callback, title, fromLabel, toLabel, hintText, fromValue, toValue,
                                                            errorMessage, fieldWidth, forId);
  }

  public void init(Component parent, DialogBox callback, String title,
												String fromLabel,
												String toLabel,
												String hintText,
												String fromValue,
												String toValue,
												String errorMessage,
												int fieldWidth,
												String forId){

	// appKey must be set first, because the theme, locale and centerOnScreen calls below read it.
	appKey = forId;
	this.errorMessage = errorMessage;

	// The key flag stays false while the dialog is open and is set back to true when a range is
	// accepted in tryClose or the dialog is cancelled.
	ViewerUtil.setKeyFlag(false);
	ThreadUtil.applyLocale(parent, forId);
	this.callback = callback;
    okButton = new Button(ji.res.Messages.get(232, forId));
    cancelButton = new Button(ji.res.Messages.get(235, forId));
    ThreadUtil.applyLocale(okButton, forId);
    ThreadUtil.applyLocale(cancelButton, forId);
    buttonPanel.add(okButton); buttonPanel.add(cancelButton);
    setLayout(new BorderLayout());
    // The overridden setBackground dereferences rangePanel, so the background is set only after
    // the panel exists.
    add("North", rangePanel = new RangePanel(this, fromLabel, toLabel, hintText, fromValue, toValue, fieldWidth));
    add("Center", buttonPanel);
    // pack comes before centerOnScreen so getSize returns the packed size.
    pack();
    this.addWindowListener(new WindowCloseListener());
    okButton.addActionListener(new OkListener());
    cancelButton.addActionListener(new CancelListener());
	centerOnScreen();
    this.setResizable(false);
    this.setBackground(ThreadUtil.getTheme(appKey).getBackgroundColor());

  }
  /**
  * Centers dialog in the middle of the screen
  */
  private void centerOnScreen(){

  	Dimension size = this.getSize();
  	// Example: packed 300x120 becomes 300x125, or 330x125 with a large font. On a 1920x1080 screen
  	// that gives x (1920-330)/2 = 795 and y (1080-125)/2 = 477 by integer division.
  	size.height += 5;
	if(LayoutUtil.isLargeFont(appKey)){
		size.width += 30;
	}
  	Dimension screenSize = getToolkit().getScreenSize();
  	this.setBounds((screenSize.width - size.width)/2, (screenSize.height - size.height)/2,
  															size.width, size.height);
  }
  @Override
  public void show(){
	this.setBackground(ThreadUtil.getTheme(appKey).getBackgroundColor());
	super.showDialog(0);
	if(ThreadUtil.isDebugEnabled()) ThreadUtil.focusComponent(rangePanel.getFromField());
  }
//Public methods
  public boolean isConfirmed(){return confirmed;}
  @Override
  public void setBackground(Color color){
	super.setBackground(color);
	rangePanel.getFromField().setBackground(color);
	rangePanel.getToField().setBackground(color);
	rangePanel.setBackground(color);
	buttonPanel.setBackground(color);
	okButton.setBackground(color);
	cancelButton.setBackground(color);
  }
	//Sets the confirmed flag and closes the dialog
  public void confirm(){
	confirmed = true;
	tryClose(true);
  }
  /**
   * This does nothing while the dialog is not visible.
   */
  private void tryClose(boolean isOkay) {
	  DebugLog.log(appKey, "Requesting close of print range");
		if(isVisible()){
		  active = false;
		  //A range that is not okay is still accepted unless both fields contain "-"
		  String fromValue = rangePanel.getFromField().getText(); String toValue = rangePanel.getToField().getText();
		  // A range that is not okay is rejected only when both fields contain "-". For example,
		  // "1-" and "-3" are rejected, while "1-2" and "5" are accepted.
		  if(!isOkay && (fromValue.indexOf("-") == -1 || toValue.indexOf("-") == -1)) isOkay = true;
		  if(isOkay){
			ViewerUtil.setKeyFlag(true);
			confirmed = true;
			// The callback gets from + "-" + to, e.g. "3" and "7" give "3-7", and two blank fields
			// give "-". A callback exception is logged and the dialog still hides.
			if(callback != null) {try{callback.onRangeChosen(this, rangePanel.getFromField().getText() + "-" + rangePanel.getToField().getText());}catch(Exception e){jiLogManager.handleException(appKey, e);}}  //Pass the entered range to the callback
			hide();
		  }else{
			  // A rejected range leaves the dialog open; the message is shown only if one was
			  // given.
			  if(errorMessage != null) Dialogs.showLocalizedMessage(errorMessage, null, appKey);
		  }
		}
	}
	@Override
	public void onDispose(){	super.dispose();  }

  /* Returns the name of the window */
  @Override
  public String getDialogName(){return "PrintRange";}
//Window Inner classes
  class WindowCloseListener extends WindowAdapter{
	@Override
	public void windowClosing(WindowEvent e){
		// Closing the window and Cancel both hide the dialog without passing the range to the
		// callback.
		confirmed = false;
		ViewerUtil.setKeyFlag(true);
		hide();
	}
  }
  class CancelListener implements ActionListener{
	@Override
	public void actionPerformed(ActionEvent e){
		confirmed = false;
		ViewerUtil.setKeyFlag(true);
		hide();
  	}
  }
  class OkListener implements ActionListener{
	@Override
	public void actionPerformed(ActionEvent e){
		// Two blank fields are accepted outright; anything else goes through the "-" check in
		// tryClose.
		if(rangePanel.getFromField().getText().length() == 0 && rangePanel.getToField().getText().length() == 0) confirmed = true;	//Both fields may be left blank
		else confirmed = false;
		tryClose(confirmed);
	}
  }
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//RangePanel Inner class
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  class RangePanel extends JiPanel{
    private final TextField fromField, toField;
    private final PrintRangeDialog owner;
    private final Label fromLabel, toLabel, hintLabel;
    public RangePanel(PrintRangeDialog owner, String fromLabel, String toLabel, String hintText, String fromValue, String toValue, int fieldWidth){
      super(owner.getAppKey());
      this.owner = owner;
      this.setBorderWidth(0);
      this.fromLabel = new Label(fromLabel);
      this.toLabel = new Label(toLabel);
      // The hint is indented by six spaces.
      hintLabel = new Label("      " + hintText);
      add(this.fromLabel); add(this.toLabel);
      if(fromValue != null){
      	if(fieldWidth != 0) fromField = new TextField(fromValue, fieldWidth);
      	else fromField = new TextField(fromValue);
      }
      else{
      	// Without an initial value the from field is three times fieldWidth wide, but the to field
      	// is not.
      	if(fieldWidth != 0) fromField = new TextField(fieldWidth*3);
      	else fromField = new TextField();
      }
      add(fromField); add(hintLabel);
      if(toValue != null) {
      	if(fieldWidth != 0) add(toField = new TextField(toValue, fieldWidth));
      	else add(toField = new TextField(toValue));
      }
      else {
      	if(fieldWidth != 0) add(toField = new TextField(fieldWidth));
      	else add(toField = new TextField());
      }
      fromField.setFont(new Font("TimesRoman", Font.PLAIN, 14));
      fromField.addActionListener(new RangeFieldListener());
      toField.setFont(new Font("TimesRoman", Font.PLAIN, 14));
      toField.addActionListener(new RangeFieldListener());
      if(ThreadUtil.isDebugEnabled()) ThreadUtil.focusComponent(fromField);
      ThreadUtil.applyLocale(this, parentId);
    }
    public TextField getFromField(){return fromField;}
    public TextField getToField(){return toField;}
    @Override
    public Insets getInsets(){ return new Insets(5, 5, 5, 5); }
    /** Sets the background of the panel and all its fields and labels */
    @Override
    public void setBackground(Color color){
		super.setBackground(color);
		try{
			// This skips calls that arrive before the final fields are assigned.
			if(fromField != null){
			  fromField.setBackground(color);
			  toField.setBackground(color);
			  fromLabel.setBackground(color);
			  toLabel.setBackground(color);
			  hintLabel.setBackground(color);
			}
		}catch(Exception e){jiLogManager.handleException(parentId, e);}
    }
    class RangeFieldListener implements ActionListener{
	@Override
	public void actionPerformed(ActionEvent e){
		// Enter in either field is the reverse of OK: if either field is blank the range is
		// accepted directly, and only when both are filled does it go through the "-" check.
		if(rangePanel.getFromField().getText().length() != 0 && rangePanel.getToField().getText().length() != 0) confirmed = false;	//Both fields filled in
		else confirmed = true;
		tryClose(confirmed);
	  }
    }
  }
}//PrintRangeDialog
