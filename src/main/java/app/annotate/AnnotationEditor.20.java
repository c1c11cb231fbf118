package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ui.awt.AnnotationGroup;
import ui.awt.ComponentUtils;
import ui.awt.Described;
import ui.awt.Worker;
import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.DialogBox;
import app.image.ImageViewer;
import app.util.PropertyAccess;
import app.util.SortedStringList;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.BaseDialog;
import ji.v1base.InputField;
import ji.v1base.JiPanel;

import valritor.logging.jiLogManager;

public class AnnotationEditor 
{
	private final boolean readOnly;
	private final String documentKey;
	private boolean active3=false;
	private boolean active4=false;
	private final ImageViewer view;
	private Document2 document=null;
	private int editorState=0;
	private static boolean editPending=true;
	private Worker worker=null;
	private DialogBox dialogBox=null;
	private BaseDialog dialog=null;
	private JiPanel contentPanel=null;
	private InputField primaryPanel=null;
	private InputField secondTextField=null;
	private KeyAdapter keyHandler=null;
	private FocusAdapter focusHandler=null;
	private ActionListener actionHandler=null;
	private MouseListener mouseHandler=null;
	private WindowAdapter windowHandler=null;
	private ItemChangeHandler checkListener=null;
	private Button okButton=null;
	private Button cancelButton=null;
	private Checkbox checkSecond=null;
	private Checkbox checkFourth=null;
	private Checkbox boxCheck=null;
	private Checkbox arrowCheck=null;
	private Checkbox checkbox=null;
	private CheckboxGroup checkGroup=null;
	private Button editButton=null;
	private Button cancelButton2=null;
	private JiPanel annotationPanel=null;

	class WindowCloseHandler extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent e) 
		{
			close();
		}
	}
	class ButtonActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent ae) 
		{
			try
			{
				// okButton applies the edits through cancelEdit; cancelButton closes without
				// applying.
				if(ae.getSource().equals(okButton))
					cancelEdit();
				else if(ae.getSource().equals(cancelButton))
					close();
				else if(ae.getSource().equals(editButton))
				{
					// When autoSave is true, the document value becomes the annotation content;
					// otherwise the content is set to null. The refresh then relabels the buttons
					// for the new lock state.
					if(autoSave)
						currentText = document.getDocumentValue();
					else
						currentText = null;
					annotation.setContent(currentText, document);
					refreshFromAnnotation(annotation, document);
				}
				else if(ae.getSource().equals(cancelButton2))
				{
					// Copies the annotation value back into the document.
					document.setDocumentValue(annotation.getValue());
					refreshButtons();
				}				
			}
			catch(Exception exc)
			{
				jiLogManager.handleException(logName, exc);
			}
		}
	}
	class ClickSelector extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent me)
		{
			try
			{
				// update active component
				if(me.getSource().equals(editButton) || me.getSource().equals(cancelButton2))
					component=(Component)me.getSource();
			}
			catch(Exception exc)
			{
				jiLogManager.handleException(logName, exc);
			}
		}

		@Override
		public void mouseReleased(MouseEvent me)
		{
		}

	}

	class KeyHandler extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent ke) 
		{
			try
			{
				if(ke.getKeyCode()==KeyEvent.VK_ESCAPE)
					close();
				else if(ke.getKeyCode()==KeyEvent.VK_ENTER)
				{
					// Enter does nothing until the buttons exist. Enter on okButton applies the
					// edits; on any other component it closes without applying.
					if(okButton==null)
						return;
					if(ke.getSource().equals(okButton))
					{
						cancelEdit();
					}
					else
						close();
				}
			}
			catch(Exception exc)
			{
				jiLogManager.handleException(logName, exc);
			}
		}
	}

	class FocusTracker extends FocusAdapter
	{
		@Override
		public void focusGained(FocusEvent fe)
		{
			try
			{
				component=(Component)fe.getSource();
			}
			catch(Exception exc)
			{
				jiLogManager.handleException(logName, exc);
			}
		}
	}

	class RefreshTask implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				view.queueSelect(view.getCurrentAnnotation(), false, ViewerUtil.defaultSelectMode);
			}
			catch(Exception exc)
			{
				jiLogManager.handleException(logName, exc);
			}
		}
	}

	private Annotation annotation=null;
	private Label firstLabel=null;
	private Label secondLabel=null;
	private Label infoLabel=null;
	private Label emptyLabel=null;
	private Choice firstChoice=null;
	private Choice pairChoice=null;

	private InputField fieldInput=null;

	private boolean autoSave=true;
	private String originalSource=null;
	private String originalText=null;
	private int lastSourceType=-1;
	private int optionRowY=-1;

	private String text=null;
	private String currentText=null;
	private ControlItem[] controls=null;

	private int listWidth=0;
	private int pendingCount=0;
	private int pairChoiceWidth=0;
	private int annotationCount=0;
	private final String logName;


	public final void openFor(Annotation annotation, Document2 document) 
	{
		try
		{
			// Opens only when no dialog is held by this editor; a call while dialog is set does
			// nothing.
			if(annotation != null && this.dialog==null)
			{
				this.document=document;
				// This flag is static, so it is shared by every editor instance.
				editPending=true;

				boolean showEditOptions = (annotation.isEditableIn(document) 
							&& annotation.matchesKey(documentKey, readOnly));

				this.originalSource=annotation.getSource(document);
				this.text=originalSource;
				this.originalText=annotation.getValue();
				this.currentText=originalText;

				// establish basic dialog dimensions --
				int dialogWidth=530;
				int dialogHeight=430;
				int panelWidth=0;
				int scrollListHeight=165;

				// instantiate reusable event handlers --
				this.mouseHandler = new ClickSelector();
				this.keyHandler = new KeyHandler();

				// get reference to parent window --
				Window ownerWindow=ComponentUtils.getParentWindowOrNew(view, logName);
				String title;
				if(annotation.isEditableIn(document))
					title = getLocalizedString(492);
				else
					title = getLocalizedString(493);

				// establish dialog based on parent window type --
				if(ownerWindow instanceof Frame)
				{
					dialog=new BaseDialog(logName, (Frame)ownerWindow, title, true)
					{
						@Override
						public void onDispose(){ super.dispose(); }
						@Override
						public String getDialogName(){ return "AnnEdit1"; }
					};
				}
				else if(ownerWindow instanceof Dialog)
				{
					dialog=new BaseDialog(logName, (Dialog)ownerWindow, title, true)
					{
						@Override
						public void onDispose(){ super.dispose(); }
						@Override
						public String getDialogName(){ return "AnnEdit2"; }
					};
				}
				// If the owner window is neither a Frame nor a Dialog, dialog is still null here.
				// The exception is caught below and only printed.
				dialog.setResizable(false);
				dialog.addKeyListener(keyHandler);
				dialog.addMouseListener(mouseHandler);
				this.windowHandler = new WindowCloseHandler();
				dialog.addWindowListener(windowHandler);

				// add content panel to dialog --
				contentPanel = new JiPanel(logName);
				contentPanel.setBorderWidth(0);
				dialog.getContainer().add(contentPanel, "Center");

				// create reusable input fields --
				primaryPanel = new InputField(logName,annotation.getName());
				// Both text fields are disabled only when the property is false and the document
				// is both restricted and allows XML.
				if(!PropertyAccess.getBooleanProperty(ViewerSettings.filenetAllowLabelTextEdit, logName)
					&& document.isRestricted() && document.isAllowXML())
					primaryPanel.setEnabled(false);
				primaryPanel.addMouseListener(mouseHandler);
				primaryPanel.addKeyListener(keyHandler);


				secondTextField = new InputField(logName,annotation.getDescription());
				if(!PropertyAccess.getBooleanProperty(ViewerSettings.filenetAllowLabelTextEdit, logName)
					&& document.isRestricted() && document.isAllowXML())
					secondTextField.setEnabled(false);
				secondTextField.addMouseListener(mouseHandler);
				secondTextField.addKeyListener(keyHandler);

				fieldInput = new InputField(logName);
				fieldInput.addMouseListener(mouseHandler);
				fieldInput.addKeyListener(keyHandler);

				// attach focus handlers to reusables --
				this.focusHandler = new FocusTracker();
				primaryPanel.addFocusListener(focusHandler);
				secondTextField.addFocusListener(focusHandler);
				fieldInput.addFocusListener(focusHandler);

				// create edit buttons and attach handlers --
				if(showEditOptions)
				{
					this.autoSave=true;
					editButton = new Button(getLocalizedString(515));
					ThreadUtil.applyFont(editButton, logName);
					editButton.addMouseListener(mouseHandler);
					editButton.addKeyListener(keyHandler);
					cancelButton2 = new Button(getLocalizedString(517));
					ThreadUtil.applyFont(cancelButton2, logName);
					cancelButton2.addMouseListener(mouseHandler);
					cancelButton2.addKeyListener(keyHandler);
				}

				// create dialog buttons --
				okButton = new Button(getLocalizedString(232));
				ThreadUtil.applyFont(okButton, logName);
				okButton.addMouseListener(mouseHandler);
				okButton.addKeyListener(keyHandler);
				cancelButton = new Button(getLocalizedString(235));
				ThreadUtil.applyFont(cancelButton, logName);
				cancelButton.addMouseListener(mouseHandler);
				cancelButton.addKeyListener(keyHandler);

				// attach focus handlers to buttons --
				okButton.addFocusListener(focusHandler);
				cancelButton.addFocusListener(focusHandler);

				// keep a reference to the annotation for the listener --
				this.annotation=annotation;
				this.actionHandler = new ButtonActionListener();

				okButton.addActionListener(actionHandler);
				cancelButton.addActionListener(actionHandler);
				
				if(showEditOptions)
				{
					editButton.addActionListener(actionHandler);
					cancelButton2.addActionListener(actionHandler);
				}
				primaryPanel.addActionListener(actionHandler);
				secondTextField.addActionListener(actionHandler);
				fieldInput.addActionListener(actionHandler);

				// configure and add to dialog --
				contentPanel.setLayout(null);

				String firstLabelString = getLocalizedString(495);
				String secondLabelString = getLocalizedString(494);				

				this.firstLabel = new Label(firstLabelString+":");
				this.secondLabel = new Label(secondLabelString+":");
				this.infoLabel = new Label(getLocalizedString(499)+":");
				this.emptyLabel = new Label(getLocalizedString(505));
				emptyLabel.setAlignment(Label.LEFT);

				firstLabel.addMouseListener(mouseHandler);
				firstLabel.addKeyListener(keyHandler);
				secondLabel.addMouseListener(mouseHandler);
				secondLabel.addKeyListener(keyHandler);
				infoLabel.addMouseListener(mouseHandler);
				infoLabel.addKeyListener(keyHandler);
				emptyLabel.addMouseListener(mouseHandler);
				emptyLabel.addKeyListener(keyHandler);

				int yPos=10;
				int xPos=10;
				int iWidth=dialogWidth-30;
				int iHeight=20;

				firstLabel.setBounds(xPos,yPos,iWidth,iHeight);
				contentPanel.add(this.firstLabel);
				yPos+=20;
				secondTextField.setBounds(10,yPos,iWidth,iHeight);
				contentPanel.add(this.secondTextField);
				yPos+=30;
				this.secondLabel.setBounds(xPos,yPos,iWidth,iHeight);
				contentPanel.add(this.secondLabel);
				yPos+=20;
				primaryPanel.setBounds(xPos,yPos,iWidth,iHeight);
				contentPanel.add(this.primaryPanel);				
				yPos+=40;

				if(showEditOptions)
				{

					infoLabel.setBounds(xPos,yPos,iWidth,iHeight);
					contentPanel.add(infoLabel);
					yPos+=30;

					// add layout grid for basic editing options --
					this.checkGroup = new CheckboxGroup();
					this.checkListener = new ItemChangeHandler();

					xPos+=20;
					iWidth=100;
					// Worked sizes: xPos 30 and iWidth 100 give panelWidth 530-100-20-30 = 380.
					// That makes listWidth 355, pendingCount and pairChoiceWidth 235, and listLeft
					// (380-355)/2 = 12.
					panelWidth=dialogWidth-iWidth-20-xPos;
					scrollListHeight=165;

					checkbox = new Checkbox(getLocalizedString(504),checkGroup,false);
					checkbox.setBounds(xPos,yPos,iWidth,iHeight);
					checkbox.addItemListener(checkListener);
					checkbox.addMouseListener(mouseHandler);
					checkbox.addKeyListener(keyHandler);
					checkbox.addFocusListener(focusHandler);
					contentPanel.add(checkbox);
					yPos+=30;

					annotationPanel = new JiPanel(logName);
					annotationPanel.setLayout(null);
					// The panel top is set 40 pixels above the current yPos so its rows line up
					// with the radio buttons. With edit options, yPos is 180 here, so the panel
					// sits at y 140 and the checkbox row at 150.
					annotationPanel.setBounds(xPos+iWidth,yPos-10-30,panelWidth,scrollListHeight);
					annotationPanel.addMouseListener(mouseHandler);
					annotationPanel.addKeyListener(keyHandler);
					listWidth=panelWidth-25;
					pendingCount= listWidth-120;
					pairChoiceWidth=listWidth-120;
					int unitChoiceWidth=120;
					
					// gap between first and pair choice
					int pairChoiceSeparator = 10;

					int listLeft=(panelWidth-listWidth)/2;
					int listTop=10;
					annotationCount=20;

					firstChoice = new Choice();
					pairChoice = new Choice();
					// optionRowY is 40 inside the panel, which is y 180 in the dialog: the
					// checkSecond row. Each further 30 pixels reaches the next radio row when
					// checkFourth is present: +30 checkFourth, +60 boxCheck, +90 arrowCheck.
					optionRowY=listTop+30;


					fieldInput.setBounds(listLeft,listTop,pendingCount,this.annotationCount);

					firstChoice.setBounds(listLeft,listTop,listWidth/2,this.annotationCount);					
					firstChoice.addFocusListener(focusHandler);
					firstChoice.addMouseListener(mouseHandler);
					firstChoice.addKeyListener(keyHandler);
					// This starting position lies past the list. It is replaced by setLocation
					// when a type-3 source is shown.
					pairChoice.setBounds(listLeft+listWidth+pairChoiceSeparator,listTop,unitChoiceWidth,this.annotationCount);
					pairChoice.addFocusListener(focusHandler);
					pairChoice.addMouseListener(mouseHandler);
					pairChoice.addKeyListener(keyHandler);

					emptyLabel.setBounds(listLeft,listTop,listWidth,this.annotationCount);

					checkSecond = new Checkbox(getLocalizedString(500),checkGroup,false);
					checkSecond.setBounds(xPos,yPos,iWidth,iHeight);
					checkSecond.addMouseListener(mouseHandler);
					checkSecond.addKeyListener(keyHandler);
					checkSecond.addItemListener(checkListener);
					checkSecond.addFocusListener(focusHandler);
					contentPanel.add(checkSecond);
					yPos+=30;

					// The fourth option exists only when the document's parent id is not a root
					// id. Everywhere else, checkFourth may be null.
					boolean filenetPDF = (!ThreadUtil.isRootId(document.getParentId()))?true:false;
					if (filenetPDF)
					{
						checkFourth = new Checkbox(getLocalizedString(501),checkGroup,false);
						checkFourth.setBounds(xPos,yPos,iWidth,iHeight);
						checkFourth.addItemListener(checkListener);
						checkFourth.addMouseListener(mouseHandler);
						checkFourth.addKeyListener(keyHandler);
						checkFourth.addFocusListener(focusHandler);
						contentPanel.add(checkFourth);
						yPos+=30;
					}

					boxCheck = new Checkbox(getLocalizedString(502),checkGroup,false);
					boxCheck.setBounds(xPos,yPos,iWidth,iHeight);
					boxCheck.addItemListener(checkListener);
					boxCheck.addMouseListener(mouseHandler);
					boxCheck.addKeyListener(keyHandler);
					boxCheck.addFocusListener(focusHandler);
					contentPanel.add(boxCheck);
					yPos+=30;

					arrowCheck = new Checkbox(getLocalizedString(503),checkGroup,false);
					arrowCheck.setBounds(xPos,yPos,iWidth,iHeight);
					arrowCheck.addMouseListener(mouseHandler);
					arrowCheck.addKeyListener(keyHandler);
					arrowCheck.addItemListener(checkListener);
					arrowCheck.addFocusListener(focusHandler);
					contentPanel.add(arrowCheck);
					yPos+=30;

					annotationPanel.add(firstChoice);
					annotationPanel.add(pairChoice);
					annotationPanel.add(fieldInput);
					annotationPanel.add(emptyLabel);
					contentPanel.add(annotationPanel);
					yPos+=30;
				}

				int btWidth=85;
				int btHeight=25;
				int space=10;

				// fill the edit options from the annotation, or shrink the dialog --
				if(showEditOptions)
					refreshFromAnnotation(annotation, document);
				else
					dialogHeight=180;

				yPos=dialogHeight-45;

				// configure and add everything from bottom up, beginning with buttons --
				if(showEditOptions)
				{
					// Two buttons split the panel width less a 10-pixel gap: (380-10)/2 = 185
					// each, at y 430-45-70 = 315.
					int btnLeft=(panelWidth-space)/2;
					editButton.setBounds(xPos+iWidth,yPos-70,btnLeft,btHeight);
					contentPanel.add(editButton);
					cancelButton2.setBounds(xPos+iWidth+btnLeft+10,yPos-70,btnLeft,btHeight);
					contentPanel.add(cancelButton2);
				}
				yPos-=20;
				// Centers the two 85-pixel buttons and their 10-pixel gap: (530-170-10)/2 = 175,
				// so cancel starts at 270.
				xPos=(dialogWidth - (2*btWidth) - space)/2;

				okButton.setBounds(xPos,yPos,btWidth,btHeight);
				contentPanel.add(this.okButton);
				cancelButton.setBounds(xPos+(space+btWidth),yPos,btWidth,btHeight);
				contentPanel.add(this.cancelButton);			

				// center the dialog on screen --
				int xCenter = (Toolkit.getDefaultToolkit().getScreenSize().width/2) - (dialogWidth/2);
				int yCenter = (Toolkit.getDefaultToolkit().getScreenSize().height/2) - (dialogHeight/2);
				dialog.setBounds(xCenter,yCenter,dialogWidth,dialogHeight);

				// configure and display the dialog --
				dialog.show();
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}

	private final void updateSelectedSource()
	{
		try
		{
			// The radio buttons are tested in this fixed order, and the first one set decides
			// text. When edit options were never built, checkbox is null; the NullPointerException
			// lands in the catch and text ends up null.
			if(checkbox.getState())
			{
				text = null;
			}
			else if(checkSecond.getState())
			{
				// The default ControlItem is used when nothing is selected or the selected slot is
				// one of the trailing null entries.
				if(this.firstChoice.getSelectedIndex()>=0)
				{
					if(this.controls[this.firstChoice.getSelectedIndex()]!=null)
					{
						ControlItem ci=this.controls[this.firstChoice.getSelectedIndex()];
						text=ci.getValue();
					}
					else
					{
						ControlItem ci=new ControlItem(0, 1, logName);
						text=ci.getValue();
					}
				}
				else
				{
					ControlItem ci=new ControlItem(0, 1, logName);
					text=ci.getValue();
				}
			}
			else if(boxCheck.getState())
			{
				ControlItem ci=new ControlItem(2, fieldInput.getText(), logName);
				text=ci.getValue();
			}
			else if(arrowCheck.getState())
			{
				String[] units=ThreadUtil.getEncodingNames(logName);
				int pairChoiceIndex=0;
				try
				{
					// getSelectedIndex() returns -1 when nothing is chosen, so the index is
					// clamped to 0 before it indexes the names array.
					pairChoiceIndex=Math.max(pairChoice.getSelectedIndex(), 0);
				}
				catch(Exception exc)
				{
					jiLogManager.handleException(logName, exc);
				}
				ControlItem ci=new ControlItem(3, fieldInput.getText(),units[pairChoiceIndex],  logName);
				text=ci.getValue();
			}
			else if(checkFourth != null && checkFourth.getState())
			{
				if(this.firstChoice.getSelectedIndex()>=0)
				{
					if(this.controls[this.firstChoice.getSelectedIndex()]!=null)
					{
						ControlItem ci=this.controls[this.firstChoice.getSelectedIndex()];
						text=ci.getValue();
					}
					else
					{
						ControlItem ci=new ControlItem(1, "-", logName);
						text=ci.getValue();
					}
				}
				else
				{
					ControlItem ci=new ControlItem(1, "-", logName);
					text=ci.getValue();
				}
			}
		}
		catch(Exception exc)
		{
			text = null;
		}
	}


	private final void refreshFromAnnotation(Annotation annotation, Document2 document)
	{
		// This check runs outside the try, so an exception from isEditableIn reaches the caller.
		if(!annotation.isEditableIn(document))
			return;

		try
		{
			if(checkSecond==null || annotation==null)
				return;

			int sourceType=-1;
			// autoSave follows the lock state below. The edit button reads it to decide whether
			// content is taken from the document or cleared.
			autoSave=false;

			if(annotation.isLockedFor(document))
			{
				editButton.setLabel(getLocalizedString(516));
				cancelButton2.setEnabled(true);
				autoSave=false;
			}
			else
			{
				editButton.setLabel(getLocalizedString(515));
				cancelButton2.setEnabled(false);
				autoSave=true;
			}

			if(annotation.getSource(document)!=null)
			{
				ControlItem control=new ControlItem(annotation.getSource(document), logName);
				sourceType=control.getType();
				AnnotationList docAnnotations=null;

				switch(sourceType)
				{
					case 2:

						fieldInput.setText(control.getLabel());
						Point point2=fieldInput.getLocation();
						// optionRowY+60 is y 100 in the panel, beside the boxCheck row.
						fieldInput.setBounds(point2.x, optionRowY+60, listWidth, this.annotationCount);
						boxCheck.setState(true);
						fieldInput.setVisible(true);
						emptyLabel.setVisible(false);
						this.firstChoice.setVisible(false);
						this.pairChoice.setVisible(false);

						break;

					case 0:

						// The page list is rebuilt only on the first call or when the source type
						// changed; otherwise the existing controls and items are kept.
						if(lastSourceType!=sourceType || lastSourceType<0)
						{
							controls=null;
							this.firstChoice.removeAll();
							int len=view.getPageCount2();
							controls=new ControlItem[len];
							for(int i=0; i<len; i++)
							{
								controls[i]=new ControlItem(0, i+1, logName);
								this.firstChoice.add(controls[i].getLabel());
							}
						}

						Point point=firstChoice.getLocation();
						this.firstChoice.setBounds(point.x, optionRowY, listWidth/2, this.annotationCount);
						// Page items are built as 1-based ControlItems, so page 3 is choice item
						// 2.
						this.firstChoice.select(control.getIndex()-1);
						checkSecond.setState(true);

						this.firstChoice.setVisible(true);
						fieldInput.setVisible(false);
						emptyLabel.setVisible(false);
						this.pairChoice.setVisible(false);

						break;

					case 1:

						// list is already filled for this source type --
						if(lastSourceType==sourceType && lastSourceType>=0)
							break;

						this.firstChoice.removeAll();
						docAnnotations=view.getAnnotation();

						if(docAnnotations!=null && docAnnotations.count()>0)
						{
							String nullLabel=getLocalizedString(507);

							controls=new ControlItem[docAnnotations.count()];
							int contentIndex=0;

							// sort annotation list by page
							AnnotationGroup docvalueAnnotationGroup=new AnnotationGroup("newAnnotList2");

							Described pos=docAnnotations.iterator();
							SortedStringList annotatede=new SortedStringList(docAnnotations.count());
							while(pos.isActive())
							{
								Annotation annotation2=(Annotation)docAnnotations.get(pos.getTitle());

								if(annotation2.isVisibleFor(documentKey, readOnly))
								{
									String key="";
									// The page number is padded to a fixed width of 10 so the
									// string sort follows page order. For example, page 7 and page
									// 12 become "0000000007" and "0000000012". Name, author and
									// date only break ties within a page.
									key = ViewerUtil.padNumber(annotation2.getPage(-1), 10) +
									annotation2.getName()+ annotation2.getAuthor()+annotation2.getDate();
									docvalueAnnotationGroup.put(key,annotation2);
									annotatede.insertSorted(key);
								}
							}

							// poll() hands out the keys in sorted order. Annotations on a negative
							// page are skipped without advancing contentIndex, so any unused slots
							// in controls are null and always at the end. That keeps choice item i
							// aligned with controls[i] in the loop below.
							for (int i=0;i < docvalueAnnotationGroup.size();i++)
							{
								Annotation annotation2=(Annotation)docvalueAnnotationGroup.getItem(annotatede.poll());
								String originalKey = annotation2.getName();
								if(annotation2.getPage(-1)>=0 )
								{
									if(ViewerUtil.isBlank(originalKey))
										controls[contentIndex]=new ControlItem(1, nullLabel, logName);
									else
										controls[contentIndex]=new ControlItem(1, originalKey, logName);
									controls[contentIndex].setPage(annotation2.getPage(-1));
									contentIndex++;
								}
							}

							int select=0;
							String findKey = control.getValue();

							for(int i=0; i<controls.length; i++)
							{
								if(controls[i]!=null)
								{
									this.firstChoice.add(controls[i].getLabel());

									// Values are compared case-insensitively, and the last
									// matching entry wins. With no match, the first item stays
									// selected.
									if(findKey.toLowerCase()
										.equals(controls[i]
												.getValue().toLowerCase()))
										{
											select=i;
										}
								}
							}

							Point point3=firstChoice.getLocation();
							this.firstChoice.setBounds(point3.x, optionRowY+30, pairChoiceWidth, this.annotationCount);
							this.firstChoice.select(select);
						}
						else
							sourceType=-1;

						if(sourceType>=0 && checkFourth != null)
						{
							checkFourth.setState(true);
							emptyLabel.setVisible(false);
							this.firstChoice.setVisible(true);
							this.pairChoice.setVisible(false);
							fieldInput.setVisible(false);
						}
						break;

					case 3:

						fieldInput.setText(control.getLabel());

						// The unit list is filled only once per dialog; later refreshes reuse it.
						if(this.pairChoice.getItemCount()==0)
						{
							String[] units=ThreadUtil.getUnitNames(logName);
							for(int i=0; i<units.length; i++)
								this.pairChoice.addItem(units[i]);
						}

						Point point3=this.fieldInput.getLocation();
						fieldInput.setBounds(point3.x,optionRowY+90,pendingCount,this.annotationCount);
						pairChoice.setLocation(point3.x+pendingCount+2,optionRowY+90);
						pairChoice.select(ThreadUtil.indexOfName(control.getName(), logName));

						arrowCheck.setState(true);
						this.pairChoice.setVisible(true);
						fieldInput.setVisible(true);
						emptyLabel.setVisible(false);
						this.firstChoice.setVisible(false);
						break;

					default:
						sourceType=-1;
						break;
				}
			}

			if(sourceType<0)
			{
				checkbox.setState(true);
				this.firstChoice.setVisible(false);
				this.pairChoice.setVisible(false);
				fieldInput.setVisible(false);
				emptyLabel.setVisible(true);
			}

			// Recording -1 here forces the next call to rebuild whichever list it needs.
			lastSourceType=sourceType;
		}
		catch(Exception exc)
		{
			jiLogManager.handleException(logName, exc);
		}
	}

	/**
	 * Apply the edited values to the annotation and close the dialog.
	 */
	private final void cancelEdit()
	{
		try
		{
			if(annotation!=null)
			{
				updateSelectedSource();
				editPending=false;

				// Each flag holds the result of equalsSafe on the current value and the original
				// value. The lines below act on the flags as they are named: a false flag writes
				// the original value back at once, and a true flag writes the new value inside the
				// block that follows.
				boolean changedTitle=ThreadUtil.equalsSafe(annotation.getName(), primaryPanel.getText());
				boolean changedComment=ThreadUtil.equalsSafe(annotation.getDescription(), secondTextField.getText());
				boolean changedSource=ThreadUtil.equalsSafe(text, originalSource);
				boolean changedText=ThreadUtil.equalsSafe(currentText, originalText);

				String nativeTitle;
				// The title is always stored in lower case, and a blank field stores an empty
				// name. It is written only when changedTitle is true.
				String tmp = primaryPanel.getText();
				if(ViewerUtil.isBlank(tmp))
					nativeTitle = "";
				else
					nativeTitle = tmp.toLowerCase();

				if(changedTitle)
					annotation.setName(nativeTitle.toLowerCase());
				if(changedComment)
					annotation.setDescription(secondTextField.getText());
				if(!changedSource)
					annotation.setSource(this.originalSource);
				if(!changedText)
					annotation.setContent(this.originalText, document);

				// if any of the above changed, apply the new values and repaint --
				if(changedTitle || changedComment || changedSource || changedText)
				{
					if (changedSource)
						annotation.setSource(text);
					if (changedText)
						annotation.setContent(currentText, document);
					repaintAnnotation(annotation);
				}
			}
			close();
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}

	public final boolean isEditable(Document2 document)
	{
		// Returns false only when all four conditions hold and the security mode is exactly
		// "(NONE)"; every other case is editable.
		if(PropertyAccess.getBooleanProperty(ViewerSettings.filenetAnnotationSecurityNoAdd, logName)
				&& document.isRestricted()
				&& document.isAllowXML()
				&& document.getAccessLevel()==0)
		{
			// not editable when the security mode is "(NONE)" --
			return (ji.secure.SecuritySettings.securityMode.equals("(NONE)")) ? false : true;
		}
		return true;
	}
}
