package app.annotate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.awt.AwtRectangle;
import ui.awt.Worker;
import ui.awt.WorkerFactory;
import app.document.CustomPageSource;
import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.DialogBox;
import app.graphic.DialogEventListener;
import app.graphic.Dialogs;
import app.graphic.InputDialog;
import app.graphic.PageRenderer;
import app.image.ImageViewer;
import ji.res.ImageOps;
import ji.res.ProductNames;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1base.BaseDialog;
import ji.v1event.ClipEvent;
import ji.v1event.MouseActionEvent;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import ji.v1event.ViewEvent;
import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

/**
 * An annotation editor edits the annotations shown in an image view.
 */
public class AnnotationEditor {

	private final boolean readOnly;
	private final String documentKey;
	private int rotation;
	private boolean busy = false;
	static int mergeCounter = 0;
	private static int baseSize = 10;
	private long startTime = -1L;
	private final ImageViewer view;
	private Document2 document = null;
	private int boxX = 40;
	private double scale = 0.0D;
	private long lastTime = 0L;
	private static boolean enabled = true;
	private int mode = 0;
	private CachedIcon activeSelection = null;
	private boolean hasSelection= false;
	private boolean initialized = false;
	private Worker activeTool2 = null;
	private boolean closing = false;
	private boolean multiPoint = false;
	private boolean active3 = false;
	private final List<DialogBox> dialogs = new ArrayList<DialogBox>();
	private boolean sendFailed=false;
	private boolean clearing = false;
	private boolean active = true;
	private AwtRectangle currentView = null;
	private List<DocumentModel> pageList = new ArrayList<DocumentModel>();
	private BaseDialog dialog = null;
	private FocusAdapter focusHandler = null;
	private WindowAdapter windowHandler = null;
	private String text = null;
	private boolean painted = false;
	private final String logName;
	private String lastError = null;
	private final int lineWidth;
	private final AtomicBoolean painting = new AtomicBoolean();
	private final AtomicBoolean busy4 = new AtomicBoolean();
	private List<FocusHandler> entries;
	boolean done2 = false;
	private final Object lock = new Object();
	private String pendingText = null;
	private int caretPosition = 0;
	SaveWaiter deferredPainter = null;

	/**
	 * Handler for window close event
	 * 
	 */
	class WindowCloseHandler extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent windowevent) {
			close();
		}

	}

	/**
	 * Handler for button press event
	 * 
	 */
	class ButtonActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// Exceptions are logged here and never reach the event dispatch thread.
			try {
				if (actionEvent.getSource().equals(okButton)) {
					applyEdit();
				} else if (actionEvent.getSource().equals(cancelButton)) {
					close();		
				}
				else if (actionEvent.getSource().equals(editButton))
				{
				    // With autoSave the annotation reloads the document's current annotation data.
				    // Otherwise it reloads with null.
				    if(autoSave)
				    	currentText = document.getAnnotationData();
				    else
				    	currentText = null;
					annotation.reload(currentText,document);
					refreshFromAnnotation(annotation, document);
				}
				else if (actionEvent.getSource().equals(cancelButton2))
				{
					// Puts the annotation's saved state back into the document, then updates the
					// buttons.
					document.setAnnotationData(annotation.getSavedState());
				    refreshButtons();
				}
			} catch (Exception e) {
				jiLogManager.handleException(logName, e);
			}
		}

	}

	/**
	 * Key handler for the underlying dialog
	 */
	class KeyHandler extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent keyEvent) {
			try {
				if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
					close();
				} else if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter applies the edit only when it comes from the OK button. Anywhere else
					// it closes the editor, and with no OK button it does nothing.
					if(okButton!=null)
						if (keyEvent.getSource().equals(okButton)) {
							applyEdit();
						} else {
							close();
						}
				}
			} catch (Exception e) {
				jiLogManager.handleException(logName, e);
			}

		}

	}

	/**
	 * Annotation context that does not include XML
	 */
	private class NoXmlContext extends ForwardingAnnotationContext
	{
		/**
		 * Constructor
		 * @param host Destination host
		 */
		public NoXmlContext(AnnotationHost host) {
			super(host);
		}

		
		/**
		 * Method to check if XML should be included during the load operation
		 * @return boolean flag, always false
		 */
		@Override
		public boolean isAllowXML() {
			// Always false, so loads through this context never include XML.
			return false;
		}
		
	}

	/**
	 * Task that waits and then sends status messages to a listener
	 */
	class DelayedStatusTask  implements Runnable {
		StatusListener2 listener = null;
		/**
		 * The default is always replaced by the constructor argument.
		 */
		int delay = 2000;

		/**
		 * Constructor
		 * @param listener Destination for status messages
		 * @param delay Wait time before the messages are sent
		 */
		public DelayedStatusTask(StatusListener2 listener, int delay) {
			this.listener = listener;
			this.delay = delay;
		}

		/**
		 * Method to execute task
		 */
		@Override
		public final void run() {
			try {
				TextUtil.sleep(delay,41,logName);
				if (listener != null) {
					listener.statusChanged(new StatusEvent(this, 10, ""));
					listener.statusChanged(new StatusEvent(this, 16, ""));
					
				}
				ThreadUtil.clearContext(null);
			} catch (Exception ex) {
				jiLogManager.handleException(logName, ex);
			}
			finally
			{
				// The listener is cleared after the first run, so running the task again only
				// sleeps.
				listener = null;
			}
		}

	}

	/**
	 * Button states
	 */
	public enum ButtonState {ENABLED, DISABLED,ENABLED_ACTIVE}

	/**
	 * Task that sends the queued annotations and reports the result
	 */
	class SendTask  implements Runnable {
		Document2 document = null;
		URL url = null;
		StatusListener2 listener = null;
		String saveKey = null;
		Document2 backupDocument = null;
		String label = null;
		String subject = null;
		boolean shouldRetry = true;
		boolean[] flagsA = null;
		boolean[] flagsB = null;
		boolean succeeded = true;
		boolean forceSave = false;

		/**
		 * Constructor
		 * @param url URL to send to
		 * @param saveKey Save key
		 * @param document Document being updated
		 * @param listener Channel to send messages to
		 * @param backupDocument Document used for backups and events
		 * @param label Optional description
		 * @param subject Optional subject
		 * @param force Retry flag
		 * @param flagsA First set of flags
		 * @param flagsB Second set of flags
		 * @param forceSave Force save flag
		 */
		public SendTask(URL url, String saveKey, Document2 document,
				StatusListener2 listener, Document2 backupDocument, String label,
				String subject, boolean force, boolean[] flagsA, boolean[] flagsB,boolean forceSave) {
			this.document = document;
			this.url = url;
			this.saveKey = saveKey;
			this.listener = listener;
			this.backupDocument = backupDocument;
			this.label = label;
			this.subject = subject;
			this.shouldRetry = force;
			this.flagsA = flagsA;
			this.flagsB = flagsB;
			this.forceSave = forceSave;
		}

		/**
		 * Method to determine if command succeeded
		 * @return Status flag, true for successful
		 */
		public boolean isSuccessful()
		{
			return this.succeeded;
		}

		/**
		 * Run method
		 */
		@Override
		public void run() {
			// Runs on a worker thread. It drains pageList front to back and repeats the whole
			// drain only when the user accepts the retry prompt. The finally block below always
			// resets the sending flag and releases the document, even when a pass throws.
			try {
				document.setSending(true);
				lastError = "";
				boolean retry = true;
				DocumentModel annotation = null;
				boolean errorSeen = false;
				while (retry) {
					if (jiLogManager.isTrace(12))
					{
						jiLogManager.logText(logName,"sendThread 1");
					}
					retry = false;
					long start = System.currentTimeMillis();
					sendFailed = false;
					try {
						if (pageList != null) {
							if (!pageList.isEmpty()) {
								while (!pageList.isEmpty()) {
									annotation = pageList.get(0);
									DocumentModel backup = null;
									try
									{
										if (annotation!=null)
											backup = (DocumentModel)annotation.createBackup(backupDocument);
									}
									catch (Exception ex)
									{
										if (jiLogManager.isTrace(12))
										{
											jiLogManager.logText(logName,"Unable to make backup of annotations before saving");
										}
										jiLogManager.handleException(logName,ex);
									}
									// The item leaves the queue before it is sent, so a failed
									// item is not sent again unless the retry prompt puts it back.
									pageList.remove(0);
									// With one retry each item is sent exactly once. After a
									// failed attempt the count drops to 0 and the loop exits.
									int retries = 1;
									// Remembers a failure from an earlier item in this pass. Line
									// 371 ORs it back, so a later success cannot hide an earlier
									// failure.
									boolean failedBefore = sendFailed;
									boolean sent = false;
									sendFailed = false;

									// The batch path gets no saveKey, subject, annotation flags or
									// forceSave. Only the other path passes them on.
									if (ViewerUtil.isFastAlias(saveKey)) {
										while (retries > 0
												&& !(sent = sendAnnotationsBatch(annotation, url,
														document, backupDocument, listener, label, flagsA, flagsB))) {
											retries--;
											if (!sendFailed) {
												sendFailed = false;
												if (jiLogManager.isTrace(12))
													jiLogManager.logText(logName,"Retrying...");
											}
										}
									} else {
										while (retries > 0
												&& !(sent = sendAnnotations(
														annotation,
														url,
														saveKey,
														document,
														listener,
														label,
														document.getAnnotationFlags(),
														subject,flagsA, flagsB,forceSave))) {
											retries--;
											if (!sendFailed) {
												sendFailed = false;
												if (jiLogManager.isTrace(12))
													jiLogManager.logText(logName,"Retrying...");
											}
										}
									}
									sendFailed |= failedBefore;
									// Holds the result of the last item sent only, so isSuccessful
									// reports that item and not the whole queue.
									succeeded = sent;

									// Restore the annotations from the backup when the send failed
									if (!succeeded && backup!=null && annotation!=null) {
										annotation.clearBackup();
										annotation.restoreBackup(backup,document);
									}

								}

							} else if (jiLogManager.isTrace(12))
								jiLogManager.logText(logName,
										"Annotations not sent (empty)");
						}
					} catch (Exception ex) {
						// Items not yet taken stay in pageList. An exception here ends the drain
						// for this pass, and they are left for a later run.
						sendFailed = true;
						reportSendError(ex.toString());
						if (jiLogManager.isTrace(12))
							jiLogManager.logText(logName,
									"Annotation send failed...");
						ex.printStackTrace();
						try
						{
							Dialogs.showAlert(
									getLocalizedString(479),
									getLocalizedString(486) + "\n" + ex.toString(), document,
									60, null, null,logName);
						}
						catch (Exception e)
						{
							jiLogManager.handleException(logName,e);
						}
					} finally {
						// When abort is set there is no retry prompt, and the final shutdown
						// message is shown instead.
						boolean abort = false;
						try {
							if (sendFailed)
								errorSeen = true;
							// Failures are always logged. Successful sends are logged only when
							// trace level 12 is on.
							if (jiLogManager.isTrace(12) || sendFailed) {
								if (sendFailed) {
									jiLogManager.logText(logName,
											"Send complete with errors ("
													+ (System
															.currentTimeMillis() - start)
													+ " milliseconds)");
									if (!ViewerUtil.isCaOrHelp())
									{
										// A null pointer failure is not retried
										if (lastError!=null
												&& ViewerUtil.toLowerForFlags(lastError,4,logName).indexOf("nullpointer")>=0)
										{
											abort = true;
										}
										if (!abort)
										{
										    try
										    {
										    	// The viewer is non-interactive while the prompt is
										    	// open. The finally below turns it back on even if
										    	// the dialog throws.
										    	ViewerUtil.setInteractive(false);
										    	if (PropertyAccess.getBooleanProperty(ViewerSettings.promptRetryOnSendError,logName))
										    	{
													if (jiLogManager.isTrace(12))
													{
														jiLogManager.logText(logName,"sendThread qr1");
													}
										    		if (Dialogs.confirmYesNo(getLocalizedString(479),
										    				getLocalizedString(486) + "\n(" + lastError + ")\n" + getLocalizedString(489),
										    				document, listener,logName))
													{
										    			retry = true;
														// Only the item taken last is put back, and it goes
														// to the end of the queue for the next pass.
														pageList.add(annotation);
														lastError = null;
													}
										    	}
										    	else
										    	{
										    		if (jiLogManager.isTrace(12))
										    		{
										    			jiLogManager.logText(logName,"sendThread f1");
										    		}
										    		retry = false;
										    		if (Document2.fitEnabled)
										    			Dialogs.showMessage(getLocalizedString(479),
										    				getLocalizedString(486) + "\n" + "\n(" + lastError + ")",
										    				document,null,null,logName,false);
										    		else
										    			Dialogs.showMessageOn(getLocalizedString(479),
											    				getLocalizedString(486) + "\n" + "\n(" + lastError + ")",
											    				null,logName);
										    	}
											}
										    catch (Exception ex)
										    {
										    	jiLogManager.handleException(logName,ex);
										    }
										    finally
										    {
										    	ViewerUtil.setInteractive(true);
										    }
									    }
									    else
										{
											if (jiLogManager.isTrace(12))
											{
												jiLogManager.logText(logName,"force shutdown");
											}
											retry = false;
											abort = true;
										}
									}
									else
										retry = false;
								} else
									jiLogManager.logText(logName,
											"Send complete ("
													+ (System
															.currentTimeMillis() - start)
													+ " milliseconds)");
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						if (abort) {
							if (jiLogManager.isTrace(12))
							{
								jiLogManager.logText(logName,"sendThread fs");
							}
							Dialogs.showMessage(getLocalizedString(479),
									getLocalizedString(528) + "\n"
											+ getLocalizedString(529),
											document,null,null,logName,false);
						}
						
						// The failure event is posted only while the backup document is neither
						// closing nor shutting down.
						if ((!ViewerUtil.isCaOrHelp()) && !abort
								&& !backupDocument.isClosing()
								&& !backupDocument.isShuttingDown()) {
							try {
								if (sendFailed) {
									backupDocument.postEvent(new ViewEvent(document,
											23,
											backupDocument.getSequence()));
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// Runs once, after the final pass. It shows the success message only when
						// an earlier pass failed and this one did not. The status reset is
						// scheduled 300 ms later.
						if (!retry) {
							if ((!ViewerUtil.isCaOrHelp()) && !abort
									&& !backupDocument.isClosing()
									&& !backupDocument.isShuttingDown()
									&& ((errorSeen && !sendFailed) || view == null)) {
								if (jiLogManager.isTrace(12))
								{
									jiLogManager.logText(logName,"sendThread rc");
								}
								if (errorSeen && !sendFailed) {
									Dialogs.showMessage(getLocalizedString(479),
											getLocalizedString(480), document,null,null,logName,
											false);
								}
								WorkerFactory.createThread(logName,
										new DelayedStatusTask(listener, 300));
							}
							// After the last pass the task drops its references to the URL and the
							// backup document.
							url = null;
							backupDocument = null;
						}
					}
				}
			}
			finally
			{
				try {
					ThreadUtil.clearContext(null);
					if (listener != null) {
						listener.statusChanged(new StatusEvent(this, 16, ""));
					}
				} catch (Exception ex) {
					jiLogManager.handleException(logName, ex);
				}
				try
				{
					listener = null;
					// Pairs with setSending(true) at the start of run. The flag is cleared before
					// the document is released.
					document.setSending(false);
					document.release();
				}
				finally
				{
					document = null; 
					if (jiLogManager.isTrace(12))
						jiLogManager.logText(logName, "Send thread finishing");
                    // Cleared last, in an inner finally, so it happens even when releasing the
                    // document throws.
                    activeTool2 = null;
				}
			}
		}

	}

	/**
	 * Task that asks the view to repaint
	 */
	class EventTask implements Runnable {

		@Override
		public void run() {
			if (view != null) {
				view.dispatchRenderEvent(new ClipEvent(view, 2));
			}
		}
	}

	/**
	 * Listener for an inline text input of an annotation
	 */
	class FocusHandler implements DialogEventListener
	{
		long id = -1;
		boolean visible = true;
		String text = null;
		boolean flag = false;
		DialogBox graphic = null;
		InputDialog focusable = null;

		/**
		 * Constructor
		 * @param graphic Associated graphic
		 * @param id ID of annotation to update
		 */
		public FocusHandler(DialogBox graphic, long id, boolean visible, String text, boolean flag) {
			super();
			this.graphic = graphic;
			this.id = id;
			this.visible = visible;
			this.text = text;
			this.flag = flag;
		}

		/**
		 * Method to set the input field
		 * @param editor Associated visual editor
		 */
		@Override
		public void setInput(InputDialog editor) {
			focusable = editor;
		}

		/**
		 * Method to request focus
		 */
		public final void requestFocus() {
			if(focusable!=null)
				focusable.requestFocus();
		}

		/**
		 * Method to obtain graphic
		 * @return associated graphic
		 */
		public final DialogBox getGraphic() {
			return this.graphic;
		}

		/**
		 * Method to obtain id
		 * @return ID corresponding to annotation to update
		 */
		public final long getId() {
			return this.id;
		}

		/**
		 * Handler after input change
		 * @param source Calling graphical component
		 * @param value Current text entered
		 * @param done Complete flag
		 */
		@Override
		public void onInput(InputDialog source, String value, boolean done) {
			// A text longer than the configured limit does not select the annotation. The
			// selection is queued again after this handler has been released.
			boolean requeue = false;
			AnnotationItem annotation = null;
			try {
				boolean firstInput = false;
				boolean sel = true;
				annotation = (AnnotationItem) view.getAnnotations().findById(
						id + "");
				if (annotation != null) {
					// A finished input applies text held back by an earlier over-limit entry, then
					// forgets it. While clearing, finished input is treated like ongoing input.
					if (done && !clearing) {
						// Apply the text that was held back while the input was too long
						if (done && pendingText!=null)
						{
						    annotation.applyPendingText(document,pendingText);
							pendingText = null;
						}	
					} else {
						// A limit of zero or less means no length check.
						int limit = ViewerSettings.getInt(logName,ViewerSettings.annotationTextLimit);
						if (limit>0)
						{
							int newsize = value.length();
							if (newsize>limit)
							{
								String query=getLocalizedString(1090);
								query=ViewerUtil.replaceAll(query, "<#>",Integer.toString(limit));
								Dialogs.showMessageOn(ProductNames.resolveProductName(logName), query, view,logName);
								sel=false;
								caretPosition = source.getCaretPosition();
								// Keeps the text from before the first over-limit entry. Later
								// over-limit entries do not replace it until it is applied or a
								// selection clears it.
								if (pendingText==null)
								    pendingText = text;
							}	
						}	
						firstInput = applyText(annotation,value,text,flag);
						
					}

					if (sel) {
						pendingText = null;
						view.selectAnnotation(annotation, firstInput, visible);
					} else {
						requeue = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				// Every call releases the handler, so each handler serves a single input event.
				release();
			}
			// Queued only after release has removed this handler and its graphic from the editor
			// lists.
			if (requeue)
				view.queueSelect(annotation, visible, flag);
			annotation = null;
		}
		
		/**
		 * Method to release resources
		 */
		@Override
		public final void release() {
			// Removes only the first equal entry. Each list is cleaned in its own try block, so a
			// failure in one still lets the other be cleaned.
			try {
				if (entries != null) {
					Iterator<FocusHandler> iterator = entries.iterator();
					do {
						if (!iterator.hasNext()) {
							break;
						}
						if (iterator.next().equals(FocusHandler.this)) {
							iterator.remove();
							break;
						}
					} while (true);
				}
			} catch (Exception e) {
				jiLogManager.handleException(logName, e);
			}
			try {
				if (dialogs != null) {
					Iterator<DialogBox> iterator = dialogs.iterator();
					do {
						if (!iterator.hasNext()) {
							break;
						}
						if (iterator.next().equals(graphic)) {
							iterator.remove();
							break;
						}
					} while (true);
				}
			} catch (Exception e) {
				jiLogManager.handleException(logName, e);
			}
		    graphic = null;
		    focusable = null;
		    
		}

		/**
		 * Focus gain handler
		 * @param source Focus owner
		 * @param event Focus event
		 */
		@Override
		public void onFocusGained(InputDialog source, FocusEvent event) {
			// done2 is shared by all focus handlers of this editor. It reflects the last focus
			// change of any inline input.
			done2 = true;			
		}

		/**
		 * Focus lost handler
		 * @param source Focus owner
		 * @param event Focus event
		 */
		@Override
		public void onFocusLost(InputDialog source, FocusEvent event) {
			done2 = false;			
		}

	}

	/**
	 * Task that waits until the pending changes of an annotation have settled and then repaints it
	 */
	class SaveWaiter implements Runnable {
		private AwtRectangle view;
		private final Component component;
		private final StatusListener2 listener;
		private AnnotationItem annotation;
		private final ImageViewer imageView;
		/**
		 * Constructor
		 * @param view2 View rectangle
		 * @param component Associated graphical component
		 * @param imageView Image viewer instance
		 * @param listener Channel to send status messages to
		 * @param annotation Annotation being updated
		 */
		public SaveWaiter(AwtRectangle view2, Component component, ImageViewer imageView, StatusListener2 listener, AnnotationItem annotation) {
			this.component = component;
			this.imageView = imageView;
			this.listener = listener;
			this.annotation = annotation;
			this.view = view2;
		}

		/**
		 * Method to update the selected annotation and view area
		 * @param annotation2
		 * @param view2
		 */
		public void update(AnnotationItem annotation2, AwtRectangle view2) {
		    annotation = annotation2;
		    view = view2;
		    
		}

		/**
		 * Run method
		 */
		@Override
		public void run() {
			boolean ready;
			int wait;
			try
			{
				// Each pass clears painted first. If painted is set again while a pass runs, the
				// loop makes another pass.
				painted = true;
				while (painted)
				{
					painted = false;
					wait=250;
					ready=false;							
					// Chooses between waiting on edit time (with the key queue checked) and
					// waiting on move time. In the move branch with a move time, the key queue is
					// not checked.
					if ((ViewerUtil.rotationSensitive && annotation.matchesRotation(rotation)) || !annotation.matchesKey(documentKey, readOnly))
					{
						if(annotation.lastEditTime() > 0 && annotation.isPending())
						{
							while(annotation.lastEditTime() > 0 && annotation.isPending())
							{
								// Waits for 250 ms without edits, polling every 100 ms. For
								// example, a last edit at 1000 and now at 1180 gives 180, so it
								// sleeps. At 1280 it gives 280, and the wait ends if no keys are
								// queued.
								if ((System.currentTimeMillis() - annotation.lastEditTime()) >= wait)
								{
									if(imageView.queuedKeyCount() == 0)
									{
										ready = true;
										break;
									}
									TextUtil.sleep(100,4000,logName);
							      }
								else
									TextUtil.sleep(100,4000,logName);
							}
						}				
						else if(annotation.lastEditTime() <= 0 && annotation.isPending())
						{
							while(annotation.isPending())
							{
								if(imageView.queuedKeyCount() == 0)
		      					{
									ready = true;
									break;
		      					}
								TextUtil.sleep(100,4000,logName);
							}
						}
					}
					else
					{
						if(annotation.lastMoveTime() > 0 && annotation.isPending())
							while(annotation.lastMoveTime() > 0 && annotation.isPending())
							{
								if ((System.currentTimeMillis() - annotation.lastMoveTime()) >= wait)
								{
									ready = true;
									break;
						      	}
								TextUtil.sleep(100,4000,logName);
							}
						else if(annotation.lastMoveTime() <= 0 && annotation.isPending())
							while(annotation.isPending())
							{
								if(imageView.queuedKeyCount() == 0)
								{
									ready = true;
									break;
								}
								TextUtil.sleep(100,4000,logName);					
							}
					}

					// When the annotation is no longer pending, ready stays false and nothing is
					// painted in this pass.
					if (ready)
					{
						final AnnotationItem current = annotation;
						if (current!=null)
						{
							if (imageView!=null)
							{
								if (current.isPending())
								{
									// Pending state is cleared before the paint. It then waits for
									// both painting and busy4 to be false, so the repaint never
									// overlaps another paint.
									current.clearPending();
									current.resetState();
									while(painting.get() || busy4.get())
										TextUtil.sleep(100,4001,logName);
									ThreadUtil.runOnEventThread(new Runnable() {
										@Override
										public void run() {
										    paintContent(imageView, imageView.getGraphics2(), listener,view);
										}}
									,true,logName);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				jiLogManager.handleException(logName,e);
			}
			finally
			{
				// Runs on every exit, so the editor no longer refers to this waiter and the
				// annotation reference is dropped.
				deferredPainter = null;
				annotation = null;
			}
		}
	}

	/**
	 * Task that sends a delayed click event for the active selection
	 */
	class ClickTask  implements Runnable {
		int x = 0;
		int y = 0;
		boolean allow = true;
		private final CachedIcon source;

		/**
		 * Constructor
		 * @param annotation Source of the event
		 * @param x Horizontal coordinate
		 * @param y Vertical coordinate
		 * @param allow Flag passed on with the event
		 */
		public ClickTask(CachedIcon annotation, int x, int y, boolean allow) {
			this.source = annotation;
			this.x = x;
			this.y = y;
			this.allow = allow;
		}

		/**
		 * Method to execute task
		 */
		@Override
		public final void run() {
			try {
				// After the wait, the click is sent only if a selection still exists.
				TextUtil.sleep(ThreadUtil.waitMillis,37,logName);
				if (hasSelection && activeSelection!=null) {
					initialized=true;
					lastClickTime = System.currentTimeMillis();
					dispatchEvent(new MouseActionEvent(source,
							1, x, y, view.getTitle2(), allow,logName));
				}
			} catch (Exception ex) {
				jiLogManager.handleException(logName, ex);
			} finally {
				// Cleared on every exit, including when the event dispatch throws.
				clickWorker = null;
			}
		}

	}

	/**
	 * Task that queues the current annotation for selection
	 */
	class RefreshTask implements Runnable {

		@Override
		public void run() {
			try
			{
				view.queueSelect(view.getSelectedAnnotation(), false, ViewerUtil.defaultSelectFlag);
			}
			catch (Exception ex)
			{
				jiLogManager.handleException(logName,ex);
			}
		}
	}

	public class AnnotationLayerAdapter extends CustomPageSource
	{

		/**
		 * Constructor
		 * 
		 * @param numPages
		 *            Count passed to the page source
		 */
		public AnnotationLayerAdapter(int numPages) {
			super(numPages);
		}

		/**
		 * Method to apply the state flags to a toolbar button
		 * 
		 * @param document
		 *            Document being shown
		 * @param flags
		 *            State flags (1 visible, 2 highlighted, 4 enabled)
		 * @param pgnum
		 *            Index of the toolbar button
		 * @param renderer
		 *            Renderer
		 * @return Flag indicating if change occurred
		 */
		@Override
		public boolean applyPageFlags(Document2 document, int flags,
				int pgnum, PageRenderer renderer) {
			// Returns true only when the stored state changes. Visibility, enabled and highlight
			// are applied again on every call.
			boolean rc = false;
			ToolbarButton button = groups.get(pgnum);
			if (button.state != flags) {
				button.state = flags;
				rc = true;
			}
			// Enabled and highlight are applied only for a visible button. For example, flags 5
			// give a visible, enabled, unhighlighted button. Flags 6 hide it, and bits 2 and 4 are
			// ignored.
			if ((flags & 1) == 1) {
				button.setVisible(true);
				if ((flags & 4) == 4) {
					button.setEnabled(true);
				}
				else
					button.setEnabled(false);
				if ((flags & 2) == 2) {
					button.setHighlighted(true);
				}
				else
					button.setHighlighted(false);
			} else
				button.setVisible(false);
			return rc;
		}

		/**
		 * Method that set the annotation toolbar labels
		 * 
		 * @param labels
		 *            Annotation toolbar labels
		 */
		@Override
		public void setHeaderRow(String[][] labels) {
		}

	}

	class ToolbarButton extends CachedIcon {
		private String enabledImageName;
		private Image enabledImage;
		private String disabledImageName;
		private Image disabledImage;
		private Component component;
		private int state;
		AnnotationEditor owner;

		public Component getComponent() {
			return component;
		}

		public void setComponent(Component component) {
			this.component = component;
		}

		@Override
		public Image renderEnabled(StatusListener2 parent, Color color) {
			// The image is loaded lazily and cached. After a failed load it stays null and the
			// load is tried again on the next call.
			if(enabledImage==null)
			{
				try
				{
				    enabledImage = ImageOps.loadImage(getComponent(),enabledImageName,null,null,owner.logName);
				}
				catch(Exception e)
				{
					jiLogManager.logAnnotText(owner.logName,"Trying to retrieve the custom-context-annotation-toolbar-button enabled image "+enabledImageName+" but exception caugth.");
					jiLogManager.handleException(owner.logName,e);
				}
			}
			return enabledImage;
		}

		@Override
		public Image renderDisabled(StatusListener2 parent) {
			// Same lazy load as the enabled image. A failure returns null and is retried on the
			// next call.
			if(disabledImage==null)
			{
				try
				{
		            disabledImage = ImageOps.loadImage(getComponent(),disabledImageName,null,null,owner.logName);
				}
				catch(Exception ex)
				{
					jiLogManager.logAnnotText(owner.logName,"Trying to retrieve the custom-context-annotation-toolbar-button disabled image "+disabledImageName+" but exception caugth.");
					jiLogManager.handleException(owner.logName,ex);
				}	
			}
			return disabledImage;
		}

		/**
		 * Method to retrieve the display name of the button
		 */
		@Override
		public String getDisplayName() {
			return getLabel();
		}

	}

}
