package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.document.CustomPageSource;
import app.document.Document2;
import app.document.ViewerSettings;
import app.graphic.DialogBox;
import app.graphic.InputDialogListener;
import app.graphic.Dialogs;
import app.graphic.GraphicsUtil;
import app.graphic.GraphicsWrapper;
import app.graphic.InputDialog;
import app.graphic.PageOptions;
import app.image.ImageResult;
import app.image.ImageViewer;
import app.io.DataSink;
import app.io.FileUtils;
import app.io.StreamFactory;
import app.net.DataSourceLoader;
import app.net.NetworkUtils;
import app.net.PercentEncoder;
import app.render.RenderGraphics;
import app.util.AnnotationLimits;
import app.util.HttpUploader;
import app.util.PropertyAccess;
import app.util.ScaleUtils;
import app.util.SortedStringList;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import font.FontSpec;
import font.FontUtils;
import ji.annotate.api.AnnotationFilter;
import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationFactory;
import ji.annotate.api.TextTransformer;
import ji.annotate.filter.AnnotationFilterImpl;
import ji.document.datasource.DocumentSource;
import ji.res.ImageCallback;
import ji.res.ImageFetcher;
import ji.res.ImageOps;
import ji.res.Messages;
import ji.res.ProductNames;
import ji.res.ResourceAccess;
import ji.secure.SecureSettings;
import ji.secure.SecurityEntry;
import ji.v1base.BaseDialog;
import ji.v1base.BaseFrame;
import ji.v1base.BasePanel;
import ji.v1base.InputField;
import ji.v1base.JiPanel;
import ji.v1event.ClipEvent;
import ji.v1event.MouseActionEvent;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import ji.v1event.ViewEvent;
import ui.awt.AnnotationGroup;
import ui.awt.AwtRectangle;
import ui.awt.ComponentUtils;
import ui.awt.Described;
import ui.awt.LongDimension;
import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import ui.awt.Worker;
import valritor.io.CacheManager;
import valritor.io.StreamHandle;
import valritor.logging.jiLogManager;
import valritor.util.TextUtil;
import valritor.zip.GzipCodec;

public class AnnotationEditor {

    class ButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                if (e.getSource().equals(okButton)) {
                    cancelEdit();
                } 
                else if (e.getSource().equals(cancelButton)) {
                    close();
                }
                else if (e.getSource().equals(editButton)) 
                {
                    // With autoSave the document's current selection becomes the annotation text;
                    // without it the text is set to null. The editor is then refreshed from the
                    // annotation.
                    if (autoSave)
                        currentText = document.getSelectedText();
                    
                    else
                        currentText = null;
                    
                    annotation.setText(currentText, document);
                    refreshFromAnnotation(annotation, document);
                }
                else if (e.getSource().equals(cancelButton2)) {
                    // Applies the annotation's page rotation to the document, then refreshes the
                    // buttons to match.
                    document.applyRotation(annotation.getPageRotation());
                    refreshButtons();
                }
            } catch (Exception ee) {
                jiLogManager.handleException(logName, ee);
            }
        }
    }
	
	/**
	 * Delegating context that disallows XML for annotations.
	 */
	private class NoXmlContext extends ForwardingAnnotationContext {

		/**
		 * Creates a context that delegates to an existing one, except for {@link #isAllowXML()}
		 * @param existing - existing context to delegate to
		 */
		public NoXmlContext(AnnotationContext existing) {
			super(existing);
		}

		@Override
		public boolean isAllowXML() {
			return false;
		}
		
	}

    /** Waits for the given delay, then notifies the listener of the status changes. */
    class DelayedStatusTask implements Runnable {
        StatusListener2 listener = null;
        int delay = 2000;

        /**
         * The delay passed here replaces the 2000 default.
         */
        public DelayedStatusTask(StatusListener2 listener, int delay) {
            this.listener = listener;
            this.delay = delay;
        }

        @Override
        public final void run() {
            // Sleeps first, then sends status events 10 and 16 in that order. The active task is
            // cleared only if sleeping and notifying succeed.
            try {
                TextUtil.sleep(delay, 41, logName);
                if (listener != null) {
                    listener.statusChanged(new ji.v1event.StatusEvent(this, 10, ""));
                    listener.statusChanged(new ji.v1event.StatusEvent(this, 16, ""));
                }
                ThreadUtil.setActiveTask(null);
            } catch (Exception e1) {
                jiLogManager.handleException(logName, e1);
                return;
            } finally {
                // The listener is dropped after the first run, so running this task again sends no
                // events.
                listener = null;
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

    /** Shows the tooltip of a toolbar button after the tooltip delay, if the mouse is still over it. */
    class TooltipTask implements Runnable {
        int x = 0;
        int y = 0;
        boolean persistent = true;
        private final CachedIcon button;

        public TooltipTask(CachedIcon button, int x, int y, boolean persistent) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.persistent = persistent;
        }

        @Override
        public final void run() {
            try {
                TextUtil.sleep(ThreadUtil.tooltipDelay, 37, logName);
                // After the delay the tooltip is shown only if the mouse is still inside the
                // toolbar over a button. Moving away in the meantime cancels it.
                if (insideToolbar && activeSelection != null) {
                    tooltipShown = true;
                    tooltipTime = System.currentTimeMillis();
                    fireTooltipEvent(new MouseActionEvent(button, 1, x, y, view.getTooltipText(), persistent, logName));
                }
            } catch (Exception e1) {
                jiLogManager.handleException(logName, e1);
                return;
            } finally {
                // Cleared in every case so showTooltip can start a new worker.
                tooltipWorker = null;
            }
        }
    }

    class EditTextTask implements Runnable {
        @Override
        public void run() {
            try {
                view.editText(view.getSelectedItem(), false, ViewerUtil.EDIT_MODE);
            } catch (Exception e1) {
                jiLogManager.handleException(logName, e1);
            }
        }
    }

	/**
	 * A custom layer adapter to control what and how stuff is drawn to image
	 */
	public class AnnotationLayerAdapter extends CustomPageSource {
		public AnnotationLayerAdapter(int pageFlags) {
			super(pageFlags);
		}

		@Override
		public void setHeaderRow(String[][] headerRow) {
		}

		@Override
		public boolean applyPageFlags(Document2 document, int flags, int pageIndex, PageOptions graphicItem) {

			boolean change = false;

			// get button to configure
			CachedIcon button = AnnotationEditor.this.groups.get(pageIndex);

			// store its flags
			if (button.state != flags) {
				button.state = flags;
				change = true;
			}

			// control button-state
			if ((flags & 1) == 1) {

				button.setVisible(true);

				if ((flags & 4) == 4) {

					button.setPressed(true);

				} else {

					button.setPressed(false);
				}

				if ((flags & 2) == 2) {
					button.setHighlighted(true);
				} else {
					button.setHighlighted(false);
				}

			} else {
				button.setVisible(false);
			}

			return change;
		}
	}

    public enum ButtonState {
        ENABLED, DISABLED, ENABLED_ACTIVE;
    }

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

	class DocumentCloseTask implements Runnable {

		@Override
		public void run() {
			try {
				view.updateView(false, false);
			} catch (final Exception e) {
				jiLogManager.handleException(logName, e);
			}
		}
	}

	class ClickSelector extends MouseAdapter {

		@Override
		public void mousePressed(final MouseEvent e) {

			try {
				// Only the edit and cancelButton2 sources are recorded. Presses on anything else
				// leave component unchanged.
				if (e.getSource().equals(editButton) || e.getSource().equals(cancelButton2)) {
					component = (Component) e.getSource();
				}

			} catch (final Exception e1) {
				jiLogManager.handleException(logName, e1);

			}
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
		}
	}

	class KeyHandler extends KeyAdapter {

		@Override
		public void keyPressed(final KeyEvent e) {

			try {

				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					close();

				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter is ignored while okButton is null.
					if (okButton != null) {

						if (e.getSource().equals(okButton)) {
							cancelEdit();
						} else {
							close();
						}
					}

				}

			} catch (final Exception e1) {
				jiLogManager.handleException(logName, e1);

			}

		}
	}

	class RefreshTask implements Runnable {

		@Override
		public void run() {
			try {

				view.queueSelect(view.getCurrentItem(), false, ViewerUtil.defaultSelectMode);

			} catch (final Exception ex) {
				jiLogManager.handleException(logName, ex);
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
	} // end of FocusTracker
 
 // class which provide handling of stateChange events
 class ItemChangeHandler implements ItemListener
 {
  public void itemStateChanged(ItemEvent ie)
  {	
   try
   {
    // Each clearing step has its own catch, so a failure in one still lets the annotation be
    // refreshed below.
    try
    {
     if (fieldInput != null)
      fieldInput.setText("");
    }
    catch (Exception e)
    {
     jiLogManager.handleException(logName, e);
    }
    
    try
    {
     if (firstChoice != null)
     {
      if (ie.getSource().equals(arrowCheck) || ie.getSource().equals(boxCheck) ||
          ie.getSource().equals(checkFourth) || ie.getSource().equals(checkbox))
      {
       firstChoice.removeAll();
      }
      if (checkSecond != null && ie.getSource().equals(checkSecond))
      {
       firstChoice.removeAll();
      }
     }
    }
    catch (Exception e)
    {
     jiLogManager.handleException(logName, e);
    }
    
    updateSelectedSource();
    annotation.applyProperties(text);
    refreshFromAnnotation(annotation, document);
   }
   catch (Exception e)
   {
    // A failure while updating or applying the properties is printed and not logged.
    e.printStackTrace();            
   }
  }
 }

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
				AnnotationList annotation = null;
				boolean errorSeen = false;
				while (retry) {
					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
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
									AnnotationList backup = null;
									try
									{
										if (annotation!=null)
											backup = annotation.createBackup(backupDocument);
									}
									catch (Exception ex)
									{
										if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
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
												if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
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
												if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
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

							} else if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
								jiLogManager.logText(logName,
										"Annotations not sent (empty)");
						}
					} catch (Exception ex) {
						// Items not yet taken stay in pageList. An exception here ends the drain
						// for this pass, and they are left for a later run.
						sendFailed = true;
						lastError += ex.toString();
						if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
							jiLogManager.logText(logName,
									"Annotation send failed...");
						ex.printStackTrace();
						try
						{
							Dialogs.showAlert(
									getResourceString(479),
									getResourceString(486) + "\n" + ex.toString(), document,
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
							if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) || sendFailed) {
								if (sendFailed) {
									jiLogManager.logText(logName,
											"Send complete with errors ("
													+ (System
															.currentTimeMillis() - start)
													+ " milliseconds)");
									if (!ViewerUtil.isPromptOpen())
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
													if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
													{
														jiLogManager.logText(logName,"sendThread qr1");
													}
										    		if (Dialogs.confirmYesNo(getResourceString(479),
										    				getResourceString(486) + "\n(" + lastError + ")\n" + getResourceString(489),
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
										    		if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
										    		{
										    			jiLogManager.logText(logName,"sendThread f1");
										    		}
										    		retry = false;
										    		if (Document2.fitEnabled)
										    			Dialogs.showMessage(getResourceString(479),
										    				getResourceString(486) + "\n" + "\n(" + lastError + ")",
										    				document,null,null,logName,false);
										    		else
										    			Dialogs.showMessageOn(getResourceString(479),
											    				getResourceString(486) + "\n" + "\n(" + lastError + ")",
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
											if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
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
							if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
							{
								jiLogManager.logText(logName,"sendThread fs");
							}
							Dialogs.showMessage(getResourceString(479),
									getResourceString(528) + "\n"
											+ getResourceString(529),
											document,null,null,logName,false);
						}
						
						// The failure event is posted only while the backup document is neither
						// closing nor shutting down.
						if ((!ViewerUtil.isPromptOpen()) && !abort
								&& !backupDocument.isClosing()
								&& !backupDocument.isShuttingDown()) {
							try {
								if (sendFailed) {
									backupDocument.fireEvent(new ViewEvent(document,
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
							if ((!ViewerUtil.isPromptOpen()) && !abort
									&& !backupDocument.isClosing()
									&& !backupDocument.isShuttingDown()
									&& ((errorSeen && !sendFailed) || view == null)) {
								if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
								{
									jiLogManager.logText(logName,"sendThread rc");
								}
								if (errorSeen && !sendFailed) {
									Dialogs.showMessage(getResourceString(479),
											getResourceString(480), document,null,null,logName,
											false);
								}
								ui.awt.ThreadUtil.createThread(logName,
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
					ThreadUtil.setActiveTask(null);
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
					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
						jiLogManager.logText(logName, "Send thread finishing");
                    // Cleared last, in an inner finally, so it happens even when releasing the
                    // document throws; under the lock queueAndSend sets it with, so it is cleared
                    // only after it was set.
                    synchronized (AnnotationEditor.this) {
                        activeTool2 = null;
                    }
				}
			}
		}

	}

	/**
	 * Listener for an inline text input of an annotation
	 */
	class FocusHandler implements InputDialogListener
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
		public void dialogCreated(InputDialog editor) {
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
		public void inputFinished(InputDialog source, String value, boolean done) {
			// A text longer than the configured limit does not select the annotation. The
			// selection is queued again after this handler has been released.
			boolean requeue = false;
			Annotation annotation = null;
			try {
				boolean firstInput = false;
				boolean sel = true;
				annotation = view.getAnnotation().findById(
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
								String query=getResourceString(1090);
								query=ViewerUtil.replaceAll(query, "<#>",Integer.toString(limit));
								Dialogs.showMessageOn(ProductNames.resolveProductName(logName), query, view.getDocument(),logName);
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
				dialogDisposed();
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
		public final void dialogDisposed() {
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
		public void dialogFocusGained(InputDialog source, FocusEvent event) {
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
		public void dialogFocusLost(InputDialog source, FocusEvent event) {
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
		private Annotation annotation;
		private final ImageViewer imageView;
		/**
		 * Constructor
		 * @param view2 View rectangle
		 * @param component Associated graphical component
		 * @param imageView Image viewer instance
		 * @param listener Channel to send status messages to
		 * @param annotation Annotation being updated
		 */
		public SaveWaiter(AwtRectangle view2, Component component, ImageViewer imageView, StatusListener2 listener, Annotation annotation) {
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
		public void update(Annotation annotation2, AwtRectangle view2) {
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
						final Annotation current = annotation;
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
									ThreadUtil.invokeRunnable(new Runnable() {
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

	class ToolbarButton extends CachedIcon {
		private String enabledImageName;
		private Image enabledImage;
		private String disabledImageName;
		private Image disabledImage;
		private Component component;
		private int state;
		AnnotationEditor owner;

		/**
		 * A custom button whose images are loaded by name; it has no built-in label or icon index.
		 */
		ToolbarButton(String key, int width, int height, String label, String enabledImageName,
				String disabledImageName) {
			super(key, width, height, -1, -1, label);
			this.enabledImageName = enabledImageName;
			this.disabledImageName = disabledImageName;
			this.owner = AnnotationEditor.this;
		}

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
	

	/**
	 * Used to cache and render a 'tool item' to button. Images are updated asynch
	 */
	public class CachedIcon implements ImageCallback<ButtonState>  {

		private String cachedLabel;
		private final String key;
		private final int width, height;
		private final AwtRectangle bounds = new AwtRectangle(0L, 0L, 0L, 0L);
		private int state = 0;
		private final int labelIndex;
		private final int enabledIconIndex, disabledIconIndex;
		private boolean enabled = true;
		private boolean visible = true;
		private boolean highlighted = false;
		private boolean pressed = false;
		private final String label;
		private final Map<ButtonState, BufferedImage> images = new EnumMap<>(ButtonState.class);

		public CachedIcon(String key, int startIndex, int endIndex, int labelIndex, int iconIndex, String label) {
			// The active icon index is -1 here, so pressing this button passes -1 as the icon
			// index.
			this(key, startIndex, endIndex, labelIndex, iconIndex, -1, label);
		}

		public CachedIcon(String key, int startIndex, int endIndex, int labelIndex, int iconIndexDefault,
				int iconIndexActive, String label) {
			this.key = key;
			// startIndex is stored as the width and endIndex as the height.
			this.width = startIndex;
			this.height = endIndex;
			this.labelIndex = labelIndex;
			this.enabledIconIndex = iconIndexDefault;
			this.disabledIconIndex = iconIndexActive;
			this.label = label;
			
			
			// The static fields keep the largest width and height seen across all buttons. mode
			// and heightOffset grow by one plus the size for each button, so a 24-wide button adds
			// 25 to mode.
			AnnotationEditor.instanceCount2 = Math.max(AnnotationEditor.instanceCount2, startIndex);
			AnnotationEditor.instanceCount = Math.max(AnnotationEditor.instanceCount, endIndex);
			AnnotationEditor.this.mode += 1 + startIndex;
			AnnotationEditor.this.heightOffset += 1 + endIndex;
		}

		@Override
		public void onImageLoaded(ButtonState state, BufferedImage image) {
			
			// A null image leaves the existing cache entry in place.
			if (image == null) return;
			
			images.put(state, image);
			try {
				// The repaint is requested only while repaintEnabled is set and the view has a
				// current page.
				if (repaintEnabled == true) {
					
					if (view.getCurrentPage() != null) {
						
						ThreadUtil.invokeRunnable(new Runnable() {
							
							@Override
							public void run() {
								view.getContentPane().repaint();
								
							}
						}, true, logName);
					}
				}
				
			} catch (Exception e1) {
				jiLogManager.handleException(logName, e1);
			}
			
		}

		public String getLabel() {
			return label;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isAvailable() {
			// A key ending in "2" ignores highlightEnabled. Every other key needs both flags to be
			// true.
			if (!getKey().endsWith("2")) {
				return this.enabled && highlightEnabled;
			}
			return this.enabled;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public void setHighlighted(boolean highlighted) {
			this.highlighted = highlighted;
		}

		public boolean isHighlighted() {
			return this.highlighted;
		}

		public boolean isVisible() {
			return this.visible;
		}

		public Image getImage(StatusListener2 context) {
			return getTintedImage(context, null);
		}

		public Image getTintedImage(StatusListener2 context, Color color) {

			if (isAvailable()) {
				return renderEnabled(context, color);
			}

			// disabled image if not available
			return renderDisabled(context);
		}
		
		



		public final void setPressed(boolean pressed) {
			this.pressed = pressed;
		}

		public final boolean isPressed() {
			return this.pressed;
		}

		public Image renderEnabled(StatusListener2 context, Color color) {

			try {

				if (color != null) {

					// The first render of a state fixes its cached image. Toggling pressed later
					// does not change an image that is already cached for that state.
					if (images.get(ButtonState.ENABLED_ACTIVE) == null) {

						final BufferedImage image = createButtonImage(pressed ? disabledIconIndex : enabledIconIndex,
								0, 4, context, color, this, ButtonState.ENABLED_ACTIVE);

						if (image != null) {
							images.put(ButtonState.ENABLED_ACTIVE, image);
							return image;
						}
					}

					return getCachedImage(ButtonState.ENABLED_ACTIVE);

				} else {

					if (images.get(ButtonState.ENABLED) == null) {

						final BufferedImage image = createButtonImage(pressed ? disabledIconIndex : enabledIconIndex,
								0, 4, context, null, this, ButtonState.ENABLED);

						if (image != null) {
							images.put(ButtonState.ENABLED, image);
							return image;
						}
					}

					return getCachedImage(ButtonState.ENABLED);

				}

			} catch (Exception e1) {
				jiLogManager.handleException(logName, e1);
				return null;
			}
		}

		public Image renderDisabled(StatusListener2 context) {

			try {

				if (images.get(ButtonState.DISABLED) == null) {

					// The disabled image is always built from the enabled icon index, whether or
					// not the button is pressed.
					final BufferedImage image = createButtonImage(enabledIconIndex, 1, 4, context, null,
							this, ButtonState.DISABLED);

					if (image != null) {
						images.put(ButtonState.DISABLED, image);
						return image;
					}
				}

				return getCachedImage(ButtonState.DISABLED);

			} catch (Exception e1) {
				jiLogManager.handleException(logName, e1);
			}

			// After an exception, this returns whatever image is already cached for DISABLED,
			// possibly null.
			return getCachedImage(ButtonState.DISABLED);
		}
		


		private Image getCachedImage(ButtonState state) {

			final Image mappedImage = images.get(state);

			if (mappedImage == null)
				return null;

			if (mappedImage instanceof BufferedImage) {
				BufferedImage bufferedImage = (BufferedImage) mappedImage;
				// return a full-size sub image of the cached image
				return bufferedImage.getSubimage(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
			}

			return mappedImage;

		}

		public String getKey() {
			return key;
		}

		public LongDimension getSize() {
			return new LongDimension(width, height);
		}

		public void setBounds(AwtRectangle bounds) {
			// The fields are copied, so the caller may reuse its rectangle afterwards.
			this.bounds.x = bounds.x;
			this.bounds.y = bounds.y;
			this.bounds.width = bounds.width;
			this.bounds.height = bounds.height;
		}

		/**
		 * This returns the internal rectangle, so any change made to it moves this button.
		 */
		public AwtRectangle getBounds5() {
			return this.bounds;
		}

		public void setState(int state) {
			this.state = state;
		}

		public int getState() {
			return state;
		}

		public String getDisplayName() {
			// String concatenation turns a null label into the text "null".
			return loadLabel() + statusText;
		}

		private String loadLabel() {

			if (this.cachedLabel != null)
				return this.cachedLabel;

			// A negative labelIndex returns null on every call, and nothing is cached for it.
			if (labelIndex >= 0) {
				cachedLabel = getResourceString(labelIndex);
				return cachedLabel;
			}

			return null;
		}

	}

    private static Object LOCK = new Object();
    private final ItemToggleListener activeTool;
    private final boolean readOnly;
    private final String documentKey;
    private double zoom;
    private int rotation;
    private int flip;
    private ui.awt.AwtRectangle anchorRect;
    private int displayMode;
    private boolean changed = false;
    private boolean burnEnabled;
    private final boolean locked2 = false;
    private boolean active3 = false;
    private boolean active4 = false;
    static int instanceCounter = 0;
    private app.render.RenderContext2 renderContext = null;
    private app.image.ImageResult pageImage = null;
    private static int baseSize = 10;
    private int activeId = -1;
    private long startTime = -1L;
    private int currentIndex = -1;
    private final ImageViewer view;
    private Document2 document = null;
    private static int dashGapFactor = 3;
    private static int borderWidth = 2;
    private ui.awt.AwtRectangle bounds;
    private int boxX = 40;
    private int boxY = 40;
    private int boxHeight = 20;
    private int boxWidth = 60;
    private int arrowSize = 4;
    private double scale = 0.0;
    private int flipFlags = 0;
    private int hitIndex = 0;
    private int hitCount = 0;
    private int baseX = 0;
    private int baseY = 0;
    private int cornerIndex = 0;
    private int savedY = 0;
    private long lastTime = 0L;
    private long offsetY = 0L;
    private static boolean enabled = true;
    private static boolean visibleEnabled = true;
    private int caseIndex = -1;
    private int dragCount = 0;
    private int innerSize = 0;
    private int innerHalf = 0;
    private boolean clicked = false;
    private boolean locked = false;
    private boolean interactive = true;
    private static int limit = 100;
    private boolean dirty = false;
    private List<CachedIcon> items;
    private static int instanceCount2 = 0;
    private static int instanceCount = 0;
    private int mode = 0;
    private int heightOffset = 0;
    private final int originX = 0;
    private final int defaultTolerance = 2;
    private ji.v1base.BasePanel buttonLayout = null;
    private ji.v1base.JiPanel toolbar;
    private CachedIcon activeSelection = null;
    private boolean insideToolbar = false;
    private boolean tooltipShown = false;
    private ui.awt.Worker tooltipWorker = null;
    private ui.awt.Worker activeTool2 = null;
    private long tooltipTime = 0L;
    private boolean buttonsChanged = false;
    private boolean closing = false;
    private boolean dragConfirmed = false;
    private boolean multiPoint = false;
    private int dragStepCount = 0;
    private static int TOLERANCE = 2;
    private int activeHandle = -1;
    private int hoverSub = -1;
    private app.graphic.DialogBox currentHandle = null;
    private final List<app.graphic.DialogBox> dialogs = new ArrayList<>();
    private final AtomicBoolean annotationAllowed = new AtomicBoolean(true);
    private boolean busy2 = false;
    private boolean closed = false;
    private boolean closing2 = false;
    private boolean clearing = false;
    private boolean active = true;
    private double angle = 0.0;
    private ui.awt.AwtRectangle currentView = null;
    private List<AnnotationList> pageList = Collections.synchronizedList(new ArrayList<AnnotationList>());
    private valritor.io.CacheManager ioHandle = null;
    private app.annotate.AnnotationPostProcessor activeMode = null;
    private boolean scalingActive = false;
    private ui.awt.AwtRectangle altBounds = null;
    private boolean done = false;
    private ui.awt.AwtRectangle baseTransform = null;
    private String paddingText = null;
    private ji.v1base.BaseDialog dialog = null;
    private ji.v1base.JiPanel contentPanel = null;
    private ji.v1base.InputField primaryPanel = null;
    private ji.v1base.InputField secondTextField = null;
    private KeyAdapter keyHandler = null;
    private FocusAdapter focusHandler = null;
    private ActionListener actionHandler = null;
    private MouseListener mouseHandler = null;
    private WindowAdapter windowHandler = null;
    private ItemChangeHandler checkListener = null;
    private Component component = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private Checkbox arrowCheck = null;
    private Checkbox checkSecond = null;
    private Checkbox boxCheck = null;
    private Checkbox checkFourth = null;
    private Checkbox checkbox = null;
    private CheckboxGroup checkGroup = null;
    private Button editButton = null;
    private Button cancelButton2 = null;
    private ji.v1base.JiPanel annotationPanel = null;
    private Annotation annotation = null;
    private Label firstLabel = null;
    private Label secondLabel = null;
    private Label infoLabel = null;
    private Label emptyLabel = null;
    private Choice firstChoice = null;
    private Choice pairChoice = null;
    private Checkbox checkSixth = null;
    private ji.v1base.InputField fieldInput = null;
    private boolean autoSave = true;
    private String originalSource = null;
    private String originalText = null;
    private int lastSourceType = -1;
    private int optionRowY = -1;
    private String text = null;
    private String currentText = null;
    private ControlItem[] controls = null;
    private int listWidth = 0;
    private int pendingCount = 0;
    private int pairChoiceWidth = 0;
    private int annotationCount = 0;
    private int index = 0;
    private int handleBox = 0;
    private boolean dirty2 = false;
    private boolean moved = false;
    private CachedIcon rotateHandle = null;
    private CachedIcon angleFlipButton = null;
    private CachedIcon arrowHandle = null;
    private CachedIcon fontButton = null;
    private static String cachedLabel = null;
    private boolean painted = false;
    private final String logName;
    private String lastError = null;
    private Map<String, Annotation> annotationsById = null;
    private int maxIndex = 0;
    private int lineWidth = 0;
    private boolean editing = false;
    private boolean printing = false;
    private double scaleFactor = 1.0;
    private AnnotationSecurityDialog dialog2 = null;
    protected SecurityContext securityHandler = null;
    private final int annotationMode;
    private boolean dragging = false;
    private boolean tooltipsEnabled = false;
    private boolean highlightEnabled = true;
    /**
     * Evaluated once at class load from the default locale's country. Lower-casing with
     * Locale.ENGLISH keeps "TR" mapping to "tr" whatever the default locale is.
     */
    private static final boolean turkishLocale = Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH)
            .startsWith("tr");
    private final AtomicBoolean painting = new AtomicBoolean();
    private final AtomicBoolean busy4 = new AtomicBoolean();
    private List<FocusHandler> entries;
    boolean done2 = false;
    private final Object lock = new Object();
    private final Object cacheLock = new Object();
    private String pendingText = null;
    private int caretPosition = 0;
    private String statusText = "";
    private static ji.res.ImageFetcher imageFetcher;
    private ui.awt.LongPoint anchorPoint;
    private final List<String> buttonNames = new ArrayList<>();
    private List<String> labels = new ArrayList<>();
    private final List<ToolbarButton> groups = new ArrayList<>();
    private AnnotationLayerAdapter customButtonModel;
    private ActionListener clickHandler;
    private final boolean securityEnabled;
    SaveWaiter deferredPainter = null;
    private boolean saveRequested;

	private LongDimension clipRegion = null;
    private AwtRectangle clipRect;
    private boolean busy = false;
    private int handleSize = 4;
    private int applyScaleFlag = 0;
    private int savedX = 0;
    private boolean rotated = false;
    private boolean active2 = false;
    private int viewOffsetX = 0;
    private int viewOffsetY = 0;
    private int paintOffset = 0;
    private boolean hoverFlag = false;
    private Button toolButton = null;
    private boolean resetBusyFlag = false;
    private int repaintCount = 0;

    private static int cnt = 0;
	private String savedText = null;
	private int savedValue = 0;
	private boolean autoMode = false;
	private boolean enabled2 = true;
    private boolean highlightAsSelected = true;
    private boolean burnMode = false;
    private boolean bf = false;
    private boolean repaintEnabled = false;
    private boolean enabled3;
	private Checkbox optionCheckbox = null;
	private int stateCounter = 0;
    private int clickCount = 0;
    private boolean resizing = false;
    private double startAngle = 0.0;
    private AwtRectangle dragBounds = null;
    private List<EditRecord> editRecords = new ArrayList<>();
    private StreamHandle stream = null;
    private EditorListener editorListener = null;
    private BasePanel basePanel = null;
    private ui.awt.BoldLabel baseLabel = null;
    private InputField firstField = null;
    private InputField secondField = null;
    private boolean busy3 = false;
	private int editorState=0;
	private static boolean editPending=true;
	private Worker worker=null;
	private boolean sendFailed=false;


	public AnnotationEditor(final String logName, final ImageViewer view, final int annotationMode, final boolean readOnly,
			final String documentKey, final boolean toolEnabled, final boolean locked) {
		this.logName = logName;
		this.annotationMode = annotationMode;
		this.readOnly = readOnly;
		this.documentKey = documentKey;
		this.view = view;
		activeTool = new ItemToggleListener(logName, documentKey, readOnly, view, toolEnabled);
		this.locked = locked;
		securityEnabled = ViewerSettings.getFlag(logName, ViewerSettings.annotationSecurity);
	}

	/**
	 * This constructor leaves view and activeTool null and locked false. isEditable then returns
	 * false, and tasks that use view fail and are logged.
	 */
	public AnnotationEditor(final String logName, final int annotationMode, final boolean readOnly, final String documentKey) {
		this.logName = logName;
		this.annotationMode = annotationMode;
		this.readOnly = readOnly;
		this.documentKey = documentKey;
		activeTool = null;
		view = null;
		securityEnabled = ViewerSettings.getFlag(logName, ViewerSettings.annotationSecurity);
	}

    private BufferedImage createButtonImage(int imageId, int width, int height, StatusListener2 request,
            Color color, ImageCallback callback, ButtonState state) {
        synchronized (this) {
            // Creates the shared fetcher on the first call.
            if (imageFetcher == null) {
                imageFetcher = new ji.res.ImageFetcher(logName);
            }
        }
        int iconStyle = 0;
        if (document != null) {
            if (document.hasSetting(ViewerSettings.ICON_STYLE)) {
                iconStyle = 1;
            }
        } else if (ViewerSettings.isSet(logName, ViewerSettings.ICON_STYLE)) {
            iconStyle = 1;
        }
        return imageFetcher.fetchImage(imageId, width, height, request, color, null, state, view, logName);
    }

    private String getResourceString(int id) {
        return Messages.getString(id, logName);
    }

    /**
     * Items can be handled only while no toolbar button is under the mouse.
     */
    public final boolean canHandle(Annotation item, Document2 document) {
        return activeSelection == null;
    }

    /**
     * Pressing an enabled button puts it in state 1 and repaints it, then clears the active handle
     * and hover sub-index.
     */
    public void mousePressed(int x, int y, Document2 document, StatusListener2 request) {
        try {
            if (this.activeSelection != null) {
                CachedIcon selection = this.activeSelection;
                if (isButtonEnabled(selection.getKey())) {
                    selection.setState(1);
                    Annotation item = view.getSelectedItem();
                    paintItem(selection, view.getViewGraphics(), view, request, true, item);
                    activeHandle = -1;
                    hoverSub = -1;
                }
            }
        } catch (Exception e1) {
            jiLogManager.handleException(logName, e1);
        }
    }

    /**
     * Releasing over an enabled toolbar button runs its command. The toolbar is closed and
     * disabled before dispatch, and the command comes from the button name through
     * ViewerUtil.getCommand. activeHandle and hoverSub are reset after the try block, so they are
     * cleared even when a command throws.
     */
    public void mouseReleased(Component component, int x, int y, Graphics graphics, Document2 document,
            StatusListener2 request) {
        try {
            if (this.activeSelection != null) {
                clicked = true;
                CachedIcon selection = this.activeSelection;
                selection.setState(2);
                Annotation item = view.getSelectedItem();
                paintItem(selection, graphics, document, request, true, item);
                String name = selection.getKey();
                if (name != null && view != null) {
                    ji.res.ImageOps.clearCache();
                    close();
                    String command = ViewerUtil.getCommand(name, 4, logName);
                    disable();
                    if (isButtonEnabled(command)) {
                        // Custom toolbar buttons never reach the command chain below; their clicks
                        // go only to the click handler, under the button's own name.
                        if (selection instanceof ToolbarButton) {
                            String buttonName = ((ToolbarButton) selection).getKey();
                            ActionEvent event = new ActionEvent(this, 1001, buttonName, 0);
                            if (event != null) {
                                try {
                                    fireCustomAction(event);
                                } finally {
                                    // Runs in finally so the custom button's selected state is set
                                    // from the item's burned flag even when the click handler
                                    // throws.
                                    setButtonSelected(buttonName, item.isBurned());
                                }
                            }
                        } else if (command.equals("annfix")) {
                            finishDrawing();
                        } else if (command.equals("annback")) {
                            view.moveToBack();
                        } else if (command.equals("anndelete")) {
                            view.deleteSelected();
                        } else if (command.equals("annheadmore")) {
                            view.increaseHeadSize();
                        } else if (command.equals("annheadless")) {
                            view.decreaseHeadSize();
                        } else if (command.equals("annrotatel")) {
                            view.rotateLeft();
                        } else if (command.equals("annrotater")) {
                            view.rotateRight();
                        } else if (command.equals("annlinewidthmore")) {
                            view.increaseLineWidth();
                        } else if (command.equals("annlinewidthmore2")) {
                            view.increaseLineWidth();
                        } else if (command.equals("annlinewidthless")) {
                            view.decreaseLineWidth();
                        } else if (command.equals("annlinewidthless2")) {
                            view.decreaseLineWidth();
                        } else if (command.equals("annlinecolor")) {
                            view.chooseLineColor();
                            // A failure to mark the view modified is swallowed here, so it neither
                            // aborts the command nor reaches the outer handler.
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("anntxcolor")) {
                            view.chooseTextColor();
                        } else if (command.equals("annstrikethrough")) {
                            view.toggleStrikethrough();
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("annfillcolor")) {
                            view.chooseFillColor();
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("anntransparent")) {
                            view.toggleTransparent();
                        } else if (command.equals("annalignmentleft")) {
                            view.alignLeft();
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("annalignmentright")) {
                            view.alignRight();
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("annalignmentcentre")) {
                            view.alignCentre();
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("annedittext")) {
                            // Text editing is started on a worker, so this release handler returns
                            // before the editor opens.
                            ui.awt.ThreadUtil.createThread(logName, new EditTextTask());
                        } else if (command.equals("anneditsecurity")) {
                            view.editSecurity();
                        } else if (command.equals("annhyperlink")) {
                            view.editHyperlink();
                            try {
                                view.setModified(true);
                            } catch (Exception e1) {}
                        } else if (command.equals("annangleflip")) {
                            view.flipAngle();
                        } else if (command.equals("annfont")
                                && ViewerSettings.getInstance(logName).isSet(ViewerSettings.FONT_DIALOG)) {
                            app.graphic.FontPicker fontChooser = new app.graphic.FontPicker();
                            Point locationOnScreen = view.getLocationOnScreen();
                            Dimension size = view.getSize();
                            // The chooser gets the view's bounds in screen coordinates, taken from
                            // its screen location and size.
                            Rectangle rectangle = new Rectangle(locationOnScreen.x, locationOnScreen.y, size.width,
                                    size.height);
                            view.setInteractive(false);
                            boolean wasActive = activeTool != null && activeTool.isChecked();
                            try {
                                // The editor and the view stay inactive while the modal chooser is
                                // open; finally gives the view back its clicks and the editor its
                                // earlier state, whether the chooser returns, is cancelled or throws.
                                setActive(false);
                                if (item != null) {
                                    jiLogManager.logAnnotText(logName, "Annot item is new font: " + item.isNewFont());
                                    jiLogManager.logAnnotText(logName, "Image font size: " + item.getImageFontSize(document, null));
                                    jiLogManager.logAnnotText(logName, "Font resource height: " + item.getFontHeight());
                                    jiLogManager.logAnnotText(logName, "Font item height: " + item.getFont().height);
                                    jiLogManager.logAnnotText(logName, "Font item size: " + item.getFont().size);
                                    jiLogManager.logAnnotText(logName, "Annot item in font size: " + item.getInFontSize());
                                    jiLogManager.logAnnotText(logName, "Annot item in text scale: " + item.getTextScale());
                                    jiLogManager.logAnnotText(logName,
                                            "Annot item normalized size: " + item.getFontHeight() * item.getTextScale());
                                }
                                font.FontSpec font = fontChooser.chooseFont(view, logName, view.getFontList(),
                                        String.valueOf(view.getScale()), item.getFont(), rectangle, item.getFontSource(),
                                        item.getTextScale(), jiLogManager.isTrace(jiLogManager.TRACE_ANNOT));
                                // A null font means nothing is applied. Otherwise the last
                                // argument is true only when the chooser was not cancelled.
                                if (font != null) {
                                    view.applyFont(font, font.bold, font.italic,
                                            font.underline, font.strikethrough,
                                            fontChooser.isOkPressed());
                                }
                            } finally {
                                view.setInteractive(true);
                                setActive(wasActive);
                            }
                        } else if (command.equals("annburn") && item != null) {
                            view.setBurned(item, !item.isBurned());
                        }
                    }
                }
            }
        } catch (Exception e1) {
            jiLogManager.handleException(logName, e1);
        }
        activeHandle = -1;
        hoverSub = -1;
    }

    public void mouseMoved(int x, int y, Graphics graphics, Document2 document,
            StatusListener2 request) {
        try {
            // While busy, hover tracking is skipped entirely and activeSelection keeps its
            // previous value.
            if (isBusy()) {
                return;
            }
            // Cleared on every move, so a release only acts on a button the mouse is over right
            // now.
            activeSelection = null;
            if (bounds != null) {
                Annotation item = view.getSelectedItem();
                if (bounds.contains(x, y)) {
                    int found = 0;
                    insideToolbar = true;
                    for (CachedIcon button : items) {
                        ui.awt.AwtRectangle buttonBounds = button.getBounds5();
                        if (buttonBounds.contains(x, y) && isButtonEnabled(button.getKey())) {
                            // Buttons are repainted only when their state changes, not on every
                            // move.
                            if (button.getState() != 2) {
                                button.setState(2);
                                paintItem(button, graphics, view, request, true, item);
                            }
                            found = 1;
                            activeSelection = button;
                            showStatus(button.getLabel());
                            // clicked suppresses the tooltip after a click until the mouse leaves
                            // the button.
                            if (!clicked && tooltipsEnabled) {
                                // tooltip goes above the button
                                showTooltip(button, (int) buttonBounds.x,
                                        (int) (buttonBounds.y - buttonBounds.height * 5L / 2L), false);
                            }
                            // Skips the reset below for the button under the mouse; every other
                            // button is returned to state 0.
                            continue;
                        }
                        if (button.getState() != 0) {
                            clicked = false;
                            button.setState(0);
                            paintItem(button, graphics, view, request, false, item);
                        }
                    }
                    // Inside the toolbar but over no enabled button counts as leaving it: status
                    // and tooltip are cleared.
                    if (found == 0) {
                        insideToolbar = false;
                        showStatus("");
                        hideTooltip();
                        clicked = false;
                    }
                } else {
                    // Outside the toolbar every highlighted button is reset, and the tooltip is
                    // hidden once per reset button.
                    for (CachedIcon button : items) {
                        if (button.getState() != 0) {
                            button.setState(0);
                            paintItem(button, graphics, view, request, false, item);
                            showStatus("");
                            hideTooltip();
                        }
                    }
                    clicked = false;
                    insideToolbar = false;
                }
            }
        } catch (Exception e1) {
            jiLogManager.handleException(logName, e1);
        }
    }

    private final void showStatus(String message) {
        try {
            if (view != null) {
                // "..." is always appended, so an empty message shows as "...".
                view.setStatusText(message + "...");
            }
        } catch (Exception e1) {
            jiLogManager.handleException(logName, e1);
        }
    }

    /**
     * Returns null when there is no view or the size cannot be read.
     */
    private final Dimension getViewSize() {
        try {
            if (view == null) {
                return null;
            }
            return view.getDisplaySize();
        } catch (Exception e1) {
            jiLogManager.handleException(logName, e1);
            return null;
        }
    }

    private final void hideTooltip() {
        // Resetting tooltipShown makes the next tooltip wait for the delay again.
        tooltipShown = false;
        tooltipWorker = null;
        insideToolbar = false;
        if (view != null) {
            fireTooltipEvent(new MouseActionEvent(view, 2, 0, 0, logName));
        }
    }

    public final void setMoved(boolean moved) {
        this.moved = moved;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    private final void showTooltip(CachedIcon button, int x, int y, boolean persistent) {
        if (view != null) {
            if (isBusy()) {
                return;
            }
            String label = button.getLabel();
            Point locationOnScreen = view.getLocationOnScreen();
            // Converts view-relative coordinates to screen coordinates. Without a screen location
            // they are passed on unchanged.
            if (locationOnScreen != null) {
                x += locationOnScreen.x;
                y += locationOnScreen.y;
            }
            view.setTooltipText(label);
            // the first tooltip is shown after a delay, later ones at once
            if (!tooltipShown) {
                if (tooltipWorker == null) {
                    tooltipWorker = ui.awt.ThreadUtil.createThread(logName, new TooltipTask(button, x, y, persistent));
                }
            } else {
                fireTooltipEvent(new MouseActionEvent(button, 1, x, y, label, persistent, logName));
            }
        }
    }

    private final void fireTooltipEvent(MouseActionEvent event) {
        try {
            if (view != null) {
                view.handleTooltipEvent(event);
            }
        } catch (Exception e1) {
            jiLogManager.handleException(logName, e1);
        }
    }

    public void addButtonNames(String[] names) {
        // A null array is ignored. Names are appended as given, including duplicates and nulls.
        if (names != null) {
            for (String name : names) {
                buttonNames.add(name);
            }
        }
    }

    public String getButtonLabel(int index) {
        if (labels != null) {
            // index must be within the label list, or List.get throws. A null entry gives null.
            // Lower-casing uses the default locale.
            String label = labels.get(index);
            if (label != null) {
                return label.toLowerCase();
            }
        }
        return null;
    }

    private final void initCustomButtons() {
        // The model is created even when no names were added; load runs only for a non-empty name
        // list. The empty states and flags lists passed to load are then handed to the model.
        customButtonModel = new AnnotationLayerAdapter(4);
        try {
            if (buttonNames != null) {
                int size = buttonNames.size();
                if (size > 0) {
                    ArrayList states = new ArrayList<>();
                    ArrayList flags = new ArrayList<>();
                    customButtonModel.parseCustomItems(null, null, size, labels, (String[][]) null, buttonNames, states, flags);
                    customButtonModel.setPageIndices(states);
                    customButtonModel.setPageLabels(flags);
                }
            }
        } catch (Exception e1) {
            // Failures are printed to standard error rather than sent to the log manager, and the
            // model stays as created.
            e1.printStackTrace();
        }
    }

    public final void setClickHandler(ActionListener clickHandler) {
        // Only the first handler is kept; later calls are ignored.
        if (this.clickHandler == null) {
            this.clickHandler = clickHandler;
        }
    }

    protected final void fireCustomAction(ActionEvent event) {
        // Without a handler the event is dropped, and traced only when trace level 31 is on.
        if (clickHandler != null) {
            clickHandler.actionPerformed(event);
        } else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName,
                    "Trying to evaluate custom buttons' state, but no action listener has been set at this point");
        }
    }

    public void updateCustomButtonStates() {
        if (clickHandler != null) {
            // The click handler must be a Document2 here; any other ActionListener makes this
            // cast throw.
            boolean stateChanged = ((Document2) clickHandler).updateCustomButtons(customButtonModel, null);
            // Accumulated with OR, so a later call that reports no change does not clear a pending
            // change.
            buttonsChanged = buttonsChanged || stateChanged;
        } else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName,
                    "Trying to evaluate custom buttons' state, but no action listener has been set at this point");
        }
    }

	private final void buildAnnotationButtons(final Component parent, final AnnotationContext doc) {

		try {
			// The list is built only while items or buttonLayout is null. Once both are set, later
			// calls change nothing, even for a different doc or settings.
			if (items == null || buttonLayout == null) {

				if (items != null) {
					items.clear();
				}

				buttonLayout = new BasePanel(logName);

				items = new ArrayList<CachedIcon>();

				initCustomButtons();

				// Group buttons come first. The order of additions is the toolbar order.
				for (int j = 0; j < groups.size(); j++) {
					items.add(groups.get(j));
				}

				items.add(new CachedIcon("annfix", 15, 15, 450, 0, "save"));
				items.add(new CachedIcon("anneditsecurity", 15, 15, 466, 16, "security"));
				items.add(new CachedIcon("annedittext", 15, 15, 458, 5, "text"));

				// fontButton stays null unless extended fonts are enabled.
				if (ViewerSettings.getInstance(logName).isSet(ViewerSettings.extendedFonts)) {
					items.add(fontButton = new CachedIcon("annfont", 15, 15, 1267, 23, "changeFont"));
				}
				items.add(new CachedIcon("annlinewidthmore", 15, 15, 454, 4, "increaseline"));
				items.add(new CachedIcon("annlinewidthmore2", 15, 15, 456, 4, "increasefont"));
				items.add(new CachedIcon("annlinewidthless", 15, 15, 455, 7, "decreaseline"));
				items.add(new CachedIcon("annlinewidthless2", 15, 15, 457, 7, "decreasefont"));
				items.add(new CachedIcon("annlinecolor", 15, 15, 453, 3, "linecolor"));
				items.add(new CachedIcon("annfillcolor", 15, 15, 452, 2, "fillcolor"));

				items.add(new CachedIcon("anntxcolor", 15, 15, 646, 2, "txcolor"));

				items.add(arrowHandle = new CachedIcon("annstrikethrough", 15, 15, 1089, 19, 20, "strikethrough"));

				items.add(rotateHandle = new CachedIcon("anntransparent", 15, 15, 491, 10, 11, "transparent"));

				// Alignment buttons need a non-null doc whose config supports alignment.
				if (doc != null && ViewerUtil.supportsAlignment(doc.getDocumentConfig())) {

					items.add(new CachedIcon("annalignmentleft", 15, 15, 1802, 21, 22, "alignmentleft"));
					items.add(new CachedIcon("annalignmentcentre", 15, 15, 1804, 25, 26, "alignmentcentre"));
					items.add(new CachedIcon("annalignmentright", 15, 15, 1803, 22, 23, "alignmentright"));

				}

				items.add(new CachedIcon("annhyperlink", 15, 15, 460, 6, "hyperlink"));
				items.add(new CachedIcon("annback", 15, 15, 463, 9, "behind"));
				items.add(new CachedIcon("annheadmore", 15, 15, 464, 12, "increasearrowhead"));
				items.add(new CachedIcon("annheadless", 15, 15, 465, 13, "decreasearrowhead"));
				items.add(angleFlipButton = new CachedIcon("annangleflip", 15, 15, 784, 17, 18, "angleflip"));
				// Rotate buttons are added only when ViewerUtil.canRotate() allows it.
				if (ViewerUtil.canRotate()) {

					items.add(new CachedIcon("annrotater", 15, 15, 122, 15, "rotater"));
					items.add(new CachedIcon("annrotatel", 15, 15, 123, 14, "rotatel"));
				}

				items.add(new CachedIcon("annburn", 15, 15, 1518, 24, "burn"));
				items.add(new CachedIcon("anndelete", 15, 15, 451, 1, "delete"));

			}

		}

		catch (final Exception ex) {
			// A failure part way leaves items partly filled but non-null.
			jiLogManager.handleException(logName, ex);
		}

	}

	public void setPrintOptions(final boolean done, final AwtRectangle transform, final boolean printing) {
		this.done = done;
		this.printing = printing;
		// A null transform keeps the previous baseTransform.
		if (transform != null) {
			baseTransform = new AwtRectangle(transform);
		}
	}

	/**
	 * returns a sorted annotation array built from the annotation set passed in
	 *
	 * @param bundle the annotations
	 * @param showPage - pass -1 for all
	 * @param type - pass -1 for all
	 * @param sortType - 1 sorts by page, position and order, anything else by order
	 * @return the sorted array
	 */
	public static final Annotation[] buildRows(final AnnotationList bundle, final int showPage, final int type, final int sortType) {
		Annotation c;
		final AnnotationGroup localList = new AnnotationGroup("jiAnnotate3");

		Described it = null;

		// A null or empty bundle yields an empty array.
		if (bundle != null && bundle.size() > 0) {

			// Any negative type means all types, and any negative showPage means all pages.
			if (type >= 0) {
				it = bundle.keys();

				if (showPage >= 0) {
					while (it.isActive()) {
						c = bundle.get(it.getTitle());
						if (c.getPage(showPage) == showPage && c.getType() == type) {
							localList.add(c);
						}
					}
				} else {
					while (it.isActive()) {
						c = bundle.get(it.getTitle());

						if (c.getType() == type) {
							localList.add(c);
						}
					}
				}
			} else {

				if (showPage >= 0) {
					it = bundle.keys();
					while (it.isActive()) {
						c = bundle.get(it.getTitle());
						if (c.getPage(showPage) == showPage) {
							localList.add(c);
						}
					}

				} else { // show all pages
					it = bundle.keys();
					while (it.isActive()) {
						c = bundle.get(it.getTitle());
						localList.add(c);
					}
				}

			}

		}

		if (sortType == 1) {
			final AnnotationGroup sortedBundleName = new AnnotationGroup("sortdItems");

			for (int i = 0; i < localList.size(); i++) {
				final Annotation cur = (Annotation) localList.elementAt(i);
				// Zero-padding to ten digits makes string key order match numeric order, e.g. x 42
				// becomes "0000000042", which sorts before 130 as "0000000130". This holds for
				// non-negative values of up to ten digits.
				final String pageStr = "0000000000" + (cur.getPage(1));
				final String page = pageStr.substring(pageStr.length() - 10, pageStr.length());
				final LongPoint point = cur.getLocation();
				final String xStr = "0000000000" + (point.xCoord);
				final String tableX = xStr.substring(xStr.length() - 10, xStr.length());
				final String yStr = "0000000000" + point.yCoord;
				final String tableY = yStr.substring(yStr.length() - 10, yStr.length());
				final String orderStr = "0000000000" + (cur.getOrder());
				final String order = orderStr.substring(orderStr.length() - 10, orderStr.length());

				// the index keeps the keys unique
				sortedBundleName.put(
						"" + page + tableY + tableX + order + ":" + cur.getName() + ":" + (i),
						cur);
			}
			int i = 0;
			// copy sorted to local list, in key order (the group itself keeps insertion order)
			final Annotation[] rows = (new Annotation[localList.size()]);
			final SortedStringList it2 = sortedBundleName.createSortedList();
			while (it2.size() > 0) {
				rows[i++] = (Annotation) sortedBundleName.get(it2.poll());
			}

			return rows;

		} else {

			final AnnotationGroup sortedList = new AnnotationGroup("sortdItems");

			for (int i = 0; i < localList.size(); i++) {
				final Annotation cur = (Annotation) localList.elementAt(i);

				final String orderStr = "0000000000" + (cur.getOrder());
				final String order = orderStr.substring(orderStr.length() - 10, orderStr.length());

				// the index keeps the keys unique
				sortedList.put("" + order + ":" + cur.getName() + ":" + (i), cur);
			}
			// copy sorted to local list, in key order (the group itself keeps insertion order)
			final Annotation[] rows = (new Annotation[localList.size()]);

			final SortedStringList it2 = sortedList.createSortedList();
			int i = 0;
			while (it2.size() > 0) {
				rows[i++] = (Annotation) sortedList.get(it2.poll());
			}

			return rows;
		}

	}

	public static Annotation findAnnotationByName(final AnnotationList bundle, final String name, final String nameFilter) {

		Annotation c;

		if (bundle != null && bundle.size() > 0) {

			final AnnotationGroup localList = new AnnotationGroup("newList");
			Described it = bundle.keys();
			int cnt = 0;
			int c2 = -2;
			while (it.isActive()) {
				c = bundle.get(it.getTitle());
				cnt = Math.max(cnt, c.getOrder());
			}
			it = bundle.keys();

			while (it.isActive()) {

				// Ordered annotations are keyed by their order. Unordered ones get -2, -3, ... so
				// they do not collide with each other.
				c = bundle.get(it.getTitle());

				if (c.isOrdered()) {
					localList.put("" + c.getOrder(), c);
				} else {
					localList.put("" + (c2--), c);
				}

			}

			final Described it1 = localList.keys();
			// Both names go through the same getContextName call, so they are compared in the same
			// form. The first match in key order wins.
			final String nameSearch = ViewerUtil.getContextName(name, 4, nameFilter);

			while (it1.isActive()) {
				c = (Annotation) localList.get(it1.getTitle());

				final String annotNameSearch = ViewerUtil.getContextName(c.getName(), 4, nameFilter);

				if (annotNameSearch.equals(nameSearch)) {

					return c;

				}

			}

		}
		// Returns null for a null or empty bundle, or when no name matches.
		return null;
	}

	// returns the annotation that has the long id passed in

	public static Annotation getAnnotationOnId(final AnnotationList bundle, final long id, final String logName) {
		Annotation annot = null;
		if (bundle != null) {
			final int count = bundle.count();
			for (int i = 0; i < count; i++) {
				annot = bundle.elementAt(i);
				// At trace level 12 this logs one line per annotation tested.
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
					jiLogManager.logText(logName, "getAnnotationOnId:  " + id + "; testing annot " + annot.getId());
				}

				if (String.valueOf(id).equals(annot.getId())) {
					return annot;
				}
				// Cleared after each miss, so a scan without a match returns null.
				annot = null;
			}

		}
		return annot;
	}

	public final void drawAnnotations(ImageResult result, final Graphics g2, final AnnotationList annotations, final double zoom, final int rotation,
			int flip, final boolean active1, final int displayModes, final boolean active, final AnnotationContext annotationContext,
			final AwtRectangle viewBounds, final LongDimension clipDim, final boolean normal, final boolean hidden, final boolean annotationsOnly, final boolean isPrinting, int page,
			StatusListener2 listener, DataSourceLoader loader, boolean smoothen, boolean doID3) throws Exception {

		Rectangle savedClip = null;

		Described it;
		Annotation a;

		try {
			// dirty is true only while drawing and is cleared in finally, even on failure.
			dirty = true;
			// The clip is saved only for plain AWT graphics, so it can be restored in finally
			// after painting changes it.
			if (g2 != null && !(g2 instanceof RenderGraphics)) {
				savedClip = g2.getClipBounds();
			}

			if (annotations != null) {
				reset2();

				if (annotations.size() > 0) {

					this.zoom = zoom;

					if (g2 != null && g2 instanceof RenderGraphics) {
						((RenderGraphics) g2).setSmoothing(smoothen);
					}

					this.pageImage = result;

					this.rotation = rotation;
					this.flip = flip;
					// Burning requires both the active1 argument and the allowAnnotationInvert
					// property.
					burnEnabled = active1 && PropertyAccess.getBooleanProperty(ViewerSettings.allowAnnotationInvert, logName);
					this.displayMode = displayModes;
					active3 = active;
					anchorRect = viewBounds;
					clipRegion = clipDim;

					// page numbers below 1 are treated as page 1
					final int startPage = Math.max(page, 1);

					final AnnotationGroup alpha = new AnnotationGroup("newAnnotList");

					// annotations that are neither visible nor hidden
					if (isPrinting) {
						annotations.keys();
						annotations.size();
						it = annotations.keys();

						alpha.dispose();

						// lowestCnt starts at the annotation count and highestCnt at 0, so the
						// range always spans at least those bounds. For example, 5 annotations
						// with orders 7 and 9 give a range of 5..9, and keys 5, 6 and 8 are simply
						// not found. Orders below the count or negative lower the start.
						int lowestCnt = annotations.size();
						int highestCnt = 0;
						while (it.isActive()) {
							a = annotations.get(it.getTitle());

							// The printing pass takes only annotations that are neither visible
							// nor hidden and lie on the page. It is the only pass that tolerates
							// null entries.
							if (a == null || a.isVisible() || a.isHidden()
									|| a.getPage(startPage) != startPage) {
								continue;
							} else {

								// The list is keyed by order, so two annotations with the same
								// order share one key and only one of them is drawn.
								alpha.put("" + a.getOrder(), a);

								highestCnt = Math.max(highestCnt, a.getOrder());
								lowestCnt = Math.min(lowestCnt, a.getOrder());
							}
						}

						if (alpha.size() > 0) {
							drawAnnotationList(result, alpha, g2, annotationContext, lowestCnt, highestCnt, startPage, listener, loader, doID3);
						}
					}

					if (annotationsOnly) {
						it = annotations.keys();

						alpha.dispose();

						int lowestCnt = annotations.size();
						int highestCnt = 0;

						while (it.isActive()) {
							a = annotations.get(it.getTitle());
							boolean go = a.getPage(startPage) == startPage && !a.isHidden() && a.isVisible();
							if (go) {
								// In burn mode with "show burn-only" set, only burn-only
								// annotations pass. annotationContext must be non-null here.
								if (annotationContext.isBurnMode()) {
									if (annotationContext.isShowBurnOnlyAnnots()) {
										go = a.isBurnOnly();
									}

								}
							}
							if (go) {
								// type 8 is drawn only when sticky notes are printed
								if (a.getType() != 8 || !active) {
									alpha.put("" + a.getOrder(), a);

									highestCnt = Math.max(highestCnt, a.getOrder());
									lowestCnt = Math.min(lowestCnt, a.getOrder());

								} else if (annotationContext.getPrintingStickyNotes()) {

									alpha.put("" + a.getOrder(), a);
									highestCnt = Math.max(highestCnt, a.getOrder());
									lowestCnt = Math.min(lowestCnt, a.getOrder());
								}

							}

						}
						if (alpha.size() > 0) {
							long startTime2 = System.currentTimeMillis();

							drawAnnotationList(result, alpha, g2, annotationContext, lowestCnt, highestCnt, startPage, listener, loader, doID3);

							if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
								jiLogManager.logText(logName, "drawing annot list took " + (System.currentTimeMillis() - startTime2) + "ms");
							}
						} else {
							if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
								jiLogManager.logText(logName, "not drawing annot list");
							}
						}
					}

					if (hidden) {
						it = annotations.keys();

						alpha.dispose();

						int lowestCnt = annotations.size();
						int highestCnt = 0;

						while (it.isActive()) {
							a = annotations.get(it.getTitle());

							// Takes only annotations flagged both visible and hidden.
							if (a.isVisible() && a.isHidden()
									&& a.getPage(startPage) == startPage) {
								alpha.put("" + a.getOrder(), a);

								highestCnt = Math.max(highestCnt, a.getOrder());
								lowestCnt = Math.min(lowestCnt, a.getOrder());
							}
						}

						if (alpha.size() > 0) {
							drawAnnotationList(result, alpha, g2, annotationContext, lowestCnt, highestCnt, startPage, listener, loader, doID3);
						}

					}

					if (normal) {
						it = annotations.keys();

						alpha.dispose();

						int lowestCnt = annotations.size();
						int highestCnt = 0;

						while (it.isActive()) {
							a = annotations.get(it.getTitle());
							boolean visibilty = true;
							// Takes every visible annotation on the page, whether or not it is
							// hidden.
							if (a.getPage(startPage) != startPage
									|| a.isVisible() == false) {
								visibilty = false;
							}

							if (visibilty) {
								alpha.put("" + a.getOrder(), a);

								highestCnt = Math.max(highestCnt, a.getOrder());
								lowestCnt = Math.min(lowestCnt, a.getOrder());
							}
						}

						if (alpha.size() > 0) {
							drawAnnotationList(result, alpha, g2, annotationContext, lowestCnt, highestCnt, startPage, listener, loader, doID3);
						}

					}

				}
			}

		} catch (AnnotationComponent c) {
			// passed on for visual errors
			throw c;

		}

		catch (Exception ex) {
			jiLogManager.handleException(logName, ex);
		} finally {

			try {
				if (savedClip != null) {
					g2.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
				}
			} catch (Exception ex) {
				jiLogManager.handleException(logName, ex);

			}
			dirty = false;

		}

	}

	/**
	 * draws the annotations of the list whose keys run from startId to endId, in that order
	 */
	private final void drawAnnotationList(ImageResult r, final AnnotationGroup entityList1, final Graphics g2, final AnnotationContext annotationContext,
			int startId, final int endId, final int startPage, StatusListener2 listener, DataSourceLoader loader, boolean doID3) throws Exception {

		// There is one lookup per integer in the range, not one per annotation. Orders 3 and 1000
		// cost 998 lookups for two drawings. Ascending order means a higher order is painted over
		// a lower one.
		for (int z = startId; z <= endId; z++) {
			drawAnnotationById(r, entityList1, g2, annotationContext, startPage, listener, loader, "" + z, doID3);
		}

	}

	/**
	 * draws the annotation stored under the given key if it lies on the page
	 */
	private void drawAnnotationById(ImageResult r, final AnnotationGroup entityList1, final Graphics g2, final AnnotationContext annotationContext,
			int startPage,
			StatusListener2 listener, DataSourceLoader loader, String annotationName, boolean doID3) throws Exception {

		Annotation j;
		try {
			j = (Annotation) entityList1.get(annotationName);

			if (j != null) {

				if (j.getPage(startPage) == startPage) {

					long startTime2 = System.currentTimeMillis();
					paintAnnotation(r, g2, j, annotationContext, startPage, listener, loader, false, false, 0, doID3);
					if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
						jiLogManager.logText(logName, "drawing annot took " + (System.currentTimeMillis() - startTime2) + "ms");
					}

				}
			}
		} catch (AnnotationComponent c) {
			// passed on for visual errors
			throw c;

		}

		catch (Exception ex) {
			jiLogManager.handleException(logName, ex);
		}
	}

	public final void setViewMatrix(final AwtRectangle mat2, final AwtRectangle p,
			final AwtRectangle p2) {
		anchorRect = p2;
	}

	public final void drawSingleAnnotation(ImageResult result, final Graphics g2, final Annotation annots, final AnnotationList list, final double zoom, final int rotation,
			int flip, final boolean active1, final AwtRectangle mat1, AwtRectangle mat2, final int displayModes, final boolean active, final Document2 doc,
			final AwtRectangle viewBounds, final LongDimension clipDim, final AwtRectangle p, final boolean showVisible,
			final boolean showHidden, final boolean showWithPageView, final int allPages, final int focusPage2, int page, final
			StatusListener2 listener, DataSourceLoader loader, boolean forceShow, final boolean selectedOnly, final int zIndex, boolean smoothen, boolean doID3) throws Exception {

		Rectangle savedClip = null;

		try {

			if (g2 != null && !(g2 instanceof RenderGraphics)) {
				savedClip = g2.getClipBounds();
			}

			if (annots != null) {
				this.zoom = zoom;

				this.pageImage = result;

				this.rotation = rotation;
				this.flip = flip;
				burnEnabled = active1 && PropertyAccess.getBooleanProperty(ViewerSettings.allowAnnotationInvert, logName);
				this.displayMode = displayModes;
				active3 = active;
				anchorRect = viewBounds;
				clipRegion = clipDim;

				if (g2 != null && g2 instanceof RenderGraphics) {
					((RenderGraphics) g2).setSmoothing(smoothen);
				}

				// page numbers below 1 are treated as page 1
				final int startPage = Math.max(page, 1);

				// Showing with the page view starts hidden. The show flags can only clear
				// visibility, and forceShow overrides everything.
				boolean isVisible = !showWithPageView;
				if (!showVisible && annots.isVisible()) {
					isVisible = false;
				}
				if (!showHidden && !annots.isVisible()) {
					isVisible = false;
				}

				if (forceShow) {
					isVisible = true;
				}

				if (isVisible) {
					paintAnnotation(result, g2, annots, doc, startPage, listener, loader, forceShow, selectedOnly, zIndex, doID3);

				}

			}

		} catch (Exception ex) {
			try {

				if (savedClip != null) {
					g2.setClip(savedClip.x, savedClip.y, savedClip.width,
							savedClip.height);
				}

			} catch (Exception ex2) {
				jiLogManager.handleException(logName, ex2);

			}

			jiLogManager.handleException(logName, ex);
		}

	}

	/**
	 * @return true if the viewer is not in word wrap mode, false if there is no viewer
	 */
	public final boolean isEditable() {
		if (view != null) {
			return !view.isWordWrap();
		} else {
			return false;
		}

	}

	public final boolean isMoved() {
		return moved;

	}

	/**
	 * Reports dirty2, the edit flag. It does not report dirty, which is set only during drawing.
	 */
	public final boolean isDirty() {
		return this.dirty2;
	}

	public final void clearDirty() {
		dirty2 = false;

	}

    /**
     * Paints one annotation onto the given graphics, or draws its selection frame when selected is
     * true. Items marked painted are those that passed every filter below. A filtered or failed
     * item is left unmarked, and RenderAbortedException is passed on to the caller.
     */
    private final void paintAnnotation(ImageResult image, Graphics graphics, Annotation item, AnnotationContext host,
            int pageNumber, StatusListener2 listener, DataSourceLoader loader, boolean selected, boolean focused,
            int selectionStyle, boolean forceRender) throws Exception {
        // Java precedence groups this as (local render and server rendering off) or forceRender or
        // (neither rendered nor burned on the server). In every other case the server has drawn
        // the item, so nothing is painted.
        if (!ViewerUtil.isServerMode() && !host.getDocumentConfig().isSet(ViewerSettings.annotationServerRender)
                || forceRender || !item.isRenderedOnServer() && !item.isBurnedOnServer()) {
            // Items with visibility 2 are left out of burned output.
            if (host.isBurning() && item.getVisibility() == 2) {
                return;
            }
            GraphicsWrapper wrapper = new GraphicsWrapper(graphics, view, annotationAllowed,
                    host.getDocumentConfig().isSet(ViewerSettings.newAnnotAntiAlias));
            boolean annotationSemiTransparent = host.isAnnotationSemiTransparent(item, active3);
            // 1 when the item's permissions deny "saveable" outside burn and server modes. Such an
            // item is masked like a burned one.
            int restricted = !host.isBurnMode() && !ViewerUtil.isServerMode() && item.hasPermissions()
                    && !AnnotationPolicy.isAllowed(host, null, item.getId(), "saveable", true) ? 1 : 0;
            if (host.isBurnMode() || restricted != 0) {
                boolean canEdit = item.canEdit(documentKey, readOnly);
                int applyMask = 1;
                // Masking needs the item to be editable or selectable; otherwise it is painted
                // normally.
                if (!canEdit && !isSelectable()) {
                    applyMask = 0;
                }
                // Already burned items are not masked again unless the restriction above applies.
                if (applyMask != 0 && (!item.isBurned() || restricted != 0)) {
                    int burnStyles = host.getDocumentConfig().getIntOption(ViewerSettings.BURN_STYLE);
                    int style;
                    // the low byte holds the style of primary annotations, the next byte that of the others
                    if (item.isPrimary()) {
                        // Example: burnStyles 0x0100 gives primary items style 0 and other items
                        // style 1.
                        style = burnStyles & 0xff;
                    } else {
                        style = (burnStyles & 0xff00) >> 8;
                    }
                    // Style 0 masks with the current offset and style 1 masks without one. Any
                    // other style leaves the item unmasked.
                    if (style == 0) {
                        wrapper.setPatterned(true);
                        wrapper.setDither(true, (int) lastTime, (int) offsetY);
                    } else if (style == 1) {
                        wrapper.setPatterned(true);
                    }
                }
            }
            try {
                // These returns occur before setPainted, so filtered items stay marked as
                // unpainted.
                if (active3) {
                    if (item.isHidden()) {
                        return;
                    }
                } else if (locked) {
                    // Under locked mode, hidden items are shown only when flagged, and flagged
                    // ones need SHOW_HIDDEN_ANNOTATIONS too.
                    boolean flagged = item.hasFlag(1);
                    if (item.isHidden() && !flagged) {
                        return;
                    }
                    if (host != null && flagged
                            && !host.getDocumentConfig().isSet(ViewerSettings.SHOW_HIDDEN_ANNOTATIONS)) {
                        return;
                    }
                }
                // A frame's own closing state takes precedence over the global shutdown flag when
                // the view has a frame.
                boolean closing = ViewerUtil.isLoadFlagOne(logName);
                if (view != null && view.getFrame() != null) {
                    closing = view.getFrame().isClosing();
                }
                if (closing) {
                    return;
                }
                if (locked) {
                    boolean separateThumbnails = false;
                    if (host != null) {
                        separateThumbnails = host.isSeparateThumbnails();
                    }
                    try {
                        // In locked mode the base size comes from the document's page geometry
                        // rather than from the view.
                        if (item.getBaseSize() == null && host instanceof Document2) {
                            Document2 document = (Document2) host;
                            item.setBaseSize(document.getPageSize(pageNumber), document.getImageWidth(),
                                    document.getImageHeight(), document.getProfile().getResolution());
                        }
                    } catch (Exception exception) {
                        jiLogManager.handleException(logName, exception);
                    }
                    // With separate thumbnails an item cannot be placed without a base size, so it
                    // is skipped.
                    if (separateThumbnails && item.getBaseSize() == null) {
                        return;
                    }
                } else {
                    item.setImageInfo(image.getImageWidth(), image.getImageHeight(), image.getResolution());
                    Dimension canvasSize = item.getCanvasSize();
                    if (!ViewerUtil.isEmpty(host.getParentId()) && canvasSize == null && image != null
                            && image.getCanvas() != null) {
                        Dimension size = image.getCanvas().getSize();
                        if (size != null) {
                            item.setCanvasSize(size);
                        }
                    }
                    Dimension baseSize = item.getBaseSize();
                    Dimension viewSize = getViewSize();
                    // The first paint records the current view size as the item's base. A rescale
                    // or size adjustment is done first when needed, and dirty2 records that the
                    // item changed.
                    if (baseSize == null) {
                        if (item.needsRescale()) {
                            item.rescale(viewSize, image.getImageWidth(), image.getImageHeight());
                            paintAnnotation(host.getComponent(), listener, item, image, host);
                        } else {
                            Dimension size = image.getCanvas().getSize();
                            if (!size.equals(viewSize)) {
                                item.adjustForSize(size, pageNumber);
                            }
                            item.setBaseSize(viewSize, image.getImageWidth(), image.getImageHeight(),
                                    image.getResolution());
                            item.setSizeChanged(true);
                            if (!size.equals(viewSize)) {
                                paintAnnotation(host.getComponent(), listener, item, image, host);
                            }
                        }
                        dirty2 = true;
                    } else if (baseSize != null && viewSize != null && !baseSize.equals(viewSize)) {
                        item.setBaseSize(viewSize, image.getImageWidth(), image.getImageHeight(),
                                image.getResolution());
                        item.setSizeChanged(true);
                        paintAnnotation(host.getComponent(), listener, item, image, host);
                    }
                }
                // A clip already set on the wrapper takes precedence over the editor's clipRect.
                if (wrapper.getClipBounds() == null && clipRect != null) {
                    wrapper.setClipRect(clipRect.toRectangle());
                }
                if (item != null) {
                    // Page numbers below 1 are treated as page 1.
                    int page = Math.max(pageNumber, 1);
                    // While the host drags the selected annotation it is drawn as a selection
                    // frame even if the caller passed selected false.
                    if (item.isSelected() && host.isDraggingSelectedAnnotation()) {
                        selected = true;
                    }
                    if (item.isVisible() && item.isLoaded() && item.getPage(page) == page
                            && item.isViewable(active3, documentKey, readOnly)) {
                        item.setLockedMode(locked);
                        // Unselected items must not keep drag or resize state from an earlier
                        // interaction.
                        if (!selected) {
                            item.setDragging(false);
                            item.setResizing(false);
                        }
                        switch (item.getDrawKind()) {
                            case 1:
                                if (selected) {
                                    paintOnFlagChange(wrapper, item, host.getComponent(), focused, listener, selectionStyle);
                                    break;
                                }
                                drawAnnotationBody(image, wrapper, item, host, listener, annotationSemiTransparent);
                                break;
                            case 2:
                                if (selected) {
                                    paintOnFlagChange(wrapper, item, host.getComponent(), focused, listener, selectionStyle);
                                    break;
                                }
                                drawShape(image, wrapper, item, host, listener, true, annotationSemiTransparent);
                                break;
                            case 3:
                            case 6:
                                {
                                    if (item.hasToggle()) {
                                        boolean toggleOn = item.isShapeToggleOn();
                                        // Keeps the toolbar button in step with the item's toggle.
                                        // The toolbar is repainted only on a change and never
                                        // during multi-point input.
                                        if (angleFlipButton != null && angleFlipButton.isPressed() != toggleOn) {
                                            angleFlipButton.setPressed(toggleOn);
                                            if (!multiPoint) {
                                                paintAnnotations(null, host.getComponent(), listener, item);
                                            }
                                        }
                                    }
                                    // subtype 8 is painted without flipping
                                    int savedFlip = this.flip;
                                    if (item.getSubtype() == 8) {
                                        this.flip = 0;
                                    }
                                    try {
                                        if (selected) {
                                            paintOnFlagChange(wrapper, item, host.getComponent(), focused, listener,
                                                    selectionStyle);
                                        } else {
                                            drawAnnotation(image, wrapper, item, host, listener,
                                                    annotationSemiTransparent);
                                        }
                                    } finally {
                                        if (item.getSubtype() == 8) {
                                            this.flip = savedFlip;
                                        }
                                    }
                                    break;
                                }
                            case 4:
                                if (selected) {
                                    paintOnFlagChange(wrapper, item, host.getComponent(), focused, listener, selectionStyle);
                                    break;
                                }
                                paintLineAnnotation(image, wrapper, item, host, listener, annotationSemiTransparent);
                                break;
                            case 5:
                                if (selected) {
                                    paintOnFlagChange(wrapper, item, host.getComponent(), focused, listener, selectionStyle);
                                    break;
                                }
                                if (annotationSemiTransparent) {
                                    updateShape(image, wrapper, item, host, listener,
                                            annotationSemiTransparent);
                                    break;
                                }
                                paintLineAnnotation(image, wrapper, item, host, listener, annotationSemiTransparent);
                                break;
                            case 7:
                            case 9:
                                if (selected) {
                                    paintOnFlagChange(wrapper, item, host.getComponent(), focused, listener, selectionStyle);
                                    break;
                                }
                                if (ViewerUtil.isServerMode()) {
                                    // The break inside the synchronized block leaves the switch,
                                    // so the unsynchronized paint below runs only outside server
                                    // mode.
                                    synchronized (LOCK) {
                                        if (activeTool != null) {
                                            activeTool.paint(image, wrapper, item, host, listener, loader, page, this,
                                                    logName, clipRect, active3, rotation, zoom, scale, activeId,
                                                    startTime, annotationMode, locked, moved, isEditable(),
                                                    isSelectable(), burnEnabled, scaleFactor, dragging, displayMode,
                                                    annotationSemiTransparent);
                                        }
                                        break;
                                    }
                                }
                                if (activeTool != null) {
                                    activeTool.paint(image, wrapper, item, host, listener, loader, page, this,
                                            logName, clipRect, active3, rotation, zoom, scale, activeId, startTime,
                                            annotationMode, locked, moved, isEditable(), isSelectable(), burnEnabled,
                                            scaleFactor, dragging, displayMode, annotationSemiTransparent);
                                }
                                if (item.isMarked() && !printing) { // the selection's frame and handles, as the other kinds draw theirs
                                    item.setSelectionBounds(getBounds4(wrapper, item,
                                            new PolygonShape(boundsForGraphic(item.getBounds(), wrapper, item).toRectangle()),
                                            host.getComponent(), host, AnnotationGeometry.handleSize(1, item, image, scale, locked), listener));
                                }
                                break;
                            default:
                                break;
                        }
                        // Image annotations (types 7 and 9) drive both handle buttons from the
                        // primary item's toggle states.
                        if (item.getType() == 7 || item.getType() == 9) {
                            if (rotateHandle != null && item.isPrimary()) {
                                boolean primaryOn = item.isPrimaryToggleOn();
                                if (rotateHandle.isPressed() != primaryOn) {
                                    rotateHandle.setPressed(primaryOn);
                                    if (!multiPoint) {
                                        paintAnnotations(null, host.getComponent(), listener, item);
                                    }
                                }
                            }
                            if (arrowHandle != null && item.isPrimary()) {
                                boolean secondaryOn = item.isSecondaryToggleOn();
                                if (arrowHandle.isPressed() != secondaryOn) {
                                    arrowHandle.setPressed(secondaryOn);
                                    if (!multiPoint) {
                                        paintAnnotations(null, host.getComponent(), listener, item);
                                    }
                                }
                            }
                        }
                        if (ViewerUtil.clearNewAfterPaint && item.isNewInMode(displayMode)) {
                            item.setNew(false);
                        }
                    } else if (item.getType() != 16 && item.getType() != 17 && moved && !locked) {
                        item.setActive(false);
                    }
                }
                item.setPainted(true);
                item.setRepaintPending(false);
            } catch (RenderAbortedException abort) {
                throw abort;
            } catch (Exception exception) {
                jiLogManager.handleException(logName, exception);
            }
            return;
        }
    }

    private boolean isSelectable() {
        return securityEnabled;
    }

    /**
     * Returns the type of the first handle containing (x, y), or -1 when nothing is hit, the item
     * is null, or an error occurs. A hit also sets the item's active handle index.
     */
    public final int hitTest(int x, int y, Annotation item) {
        int result = -1;
        active4 = false;
        if (item != null) {
            try {
                int handleCount = item.getHandleCount();
                for (int index = 0; index < handleCount; index++) {
                    if (item.getHandle(index).contains(x, y)) {
                        int handleType = item.getHandleType(index);
                        // 999 stands for moving the whole annotation
                        if (handleType < 0) {
                            handleType = 999;
                            active4 = true;
                        }
                        // Handle 2 of a line (types 4 and 5) moves the whole line rather than
                        // resizing it.
                        if ((item.getType() == 4 || item.getType() == 5) && handleType == 2) {
                            handleType = 999;
                            active4 = true;
                        }
                        // A move hit on an immovable item counts as no hit, and active4 is reset.
                        if (active4 && !item.isMovable()) {
                            active4 = false;
                            return -1;
                        }
                        item.setActiveHandle(index);
                        return handleType;
                    }
                }
                return result;
            } catch (Exception exception) {
                jiLogManager.handleException(logName, exception);
                return result;
            }
        }
        return result;
    }

    // remembers the shape the annotation had before scaling started
    private final void ensureOriginalShape(Annotation item) {
        try {
            if (item != null) {
                switch (item.getType()) {
                    case 1:
                        if (item.getOriginalShape() == null) {
                            AwtRectangle bounds = item.getBoundsRect();
                            // Corners are stored clockwise from top-left. scaleAnnotation reads
                            // width from points 0 and 1 and height from points 0 and 3.
                            PolygonShape shape = new PolygonShape();
                            shape.addPoint((int) bounds.x, (int) bounds.y);
                            shape.addPoint((int) (bounds.x + bounds.width), (int) bounds.y);
                            shape.addPoint((int) (bounds.x + bounds.width), (int) (bounds.y + bounds.height));
                            shape.addPoint((int) bounds.x, (int) (bounds.y + bounds.height));
                            item.setOriginalShape(shape);
                        }
                        break;
                    case 2:
                        if (item.getOriginalShape() == null) {
                            PolygonShape shape = new PolygonShape();
                            LongPoint start = item.getStartPoint();
                            long radiusX = item.getRadiusX();
                            long radiusY = item.getRadiusY();
                            // Point 0 is the ellipse's start point. Point 1 holds the two radii,
                            // not a position.
                            shape.addLongPoint(start);
                            shape.addPoint((int) radiusX, (int) radiusY);
                            item.setOriginalShape(shape);
                        }
                        break;
                    case 3:
                    case 6:
                        if (item.getOriginalShape() == null) {
                            item.setOriginalShape(item.getPolygon());
                        }
                        break;
                    case 4:
                    case 5:
                        if (item.getOriginalShape() == null) {
                            LongPoint start = item.getStartPoint();
                            LongPoint end = item.getEndPoint();
                            PolygonShape shape = new PolygonShape();
                            shape.addLongPoint(start);
                            shape.addLongPoint(end);
                            item.setOriginalShape(shape);
                        }
                        break;
                    case 9:
                        if (item.getOriginalShape() == null) {
                            double imageScale = item.getImageScale();
                            AwtRectangle bounds = item.getBoundsRect();
                            // Type 9 bounds are stored unscaled, so the image scale is applied to
                            // width and height. The position is kept as is.
                            AwtRectangle scaled = new AwtRectangle(bounds.x, bounds.y,
                                    (int) (bounds.width * imageScale), (int) (bounds.height * imageScale));
                            // Until the size is initialized, the displayed bounds on the page
                            // image stand in for the stored ones.
                            if (!item.isSizeInitialized()) {
                                scaled = new AwtRectangle(boundsOf(item, pageImage).toRectangle());
                            }
                            PolygonShape shape = new PolygonShape();
                            shape.addPoint((int) scaled.x, (int) scaled.y);
                            shape.addPoint((int) (scaled.x + scaled.width), (int) scaled.y);
                            shape.addPoint((int) (scaled.x + scaled.width), (int) (scaled.y + scaled.height));
                            shape.addPoint((int) scaled.x, (int) (scaled.y + scaled.height));
                            item.setOriginalShape(shape);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
    }

    /**
     * Scales the item about its original shape by scaleX and scaleY. A result smaller than
     * AnnotationLimits.MIN_SIZE, or one reaching any image edge, is discarded and the item keeps
     * its geometry. The delta sizes are used only by type 9.
     */
    public final void scaleAnnotation(Annotation item, double scaleX, double scaleY, ImageResult image,
            int deltaWidth, int deltaHeight) {
        try {
            if (item != null) {
                // Example of averaging: scaleX 1.2 and scaleY 0.8 give 1.0 on both axes.
                if (item.getSubType() == 9) {
                    scaleX = (scaleX + scaleY) / 2.0;
                    scaleY = scaleX;
                } else if (visibleEnabled) {
                    // Lines scale each axis on its own when only one axis changes, so a drag along
                    // the line can stretch it in one direction.
                    if (item.getType() != 4 && item.getType() != 5) {
                        scaleX = (scaleX + scaleY) / 2.0;
                        scaleY = scaleX;
                    } else if (scaleX != 1.0 && scaleY != 1.0) {
                        scaleX = (scaleX + scaleY) / 2.0;
                        scaleY = scaleX;
                    }
                }
                // Set even if the new geometry is rejected below.
                item.setScaling(true);
                switch (item.getType()) {
                    case 1:
                        {
                            ensureOriginalShape(item);
                            PolygonShape original = item.getOriginalShape();
                            AwtRectangle bounds = item.getBoundsRect();
                            int[] xs = original.getXPoints();
                            int[] ys = original.getYPoints();
                            AwtRectangle originalRect = new AwtRectangle(xs[0], ys[0], xs[1] - xs[0], ys[3] - ys[0]);
                            AwtRectangle previous = new AwtRectangle(bounds);
                            bounds.width = (long) (originalRect.width * scaleX);
                            bounds.height = (long) (originalRect.height * scaleY);
                            // Keeps the rectangle centred on its previous position. Example: a
                            // width growing from 100 to 150 shifts x left by 25.
                            bounds.x -= (bounds.width - previous.width) / 2L;
                            bounds.y -= (bounds.height - previous.height) / 2L;
                            // The edge checks are strict. A rectangle touching x 0 or the image's
                            // right edge is rejected just as one outside it is.
                            if (bounds.width >= AnnotationLimits.MIN_SIZE && bounds.height >= AnnotationLimits.MIN_SIZE) {
                                int inside = 1;
                                if (bounds.x <= 0L) {
                                    inside = 0;
                                }
                                if (bounds.y <= 0L) {
                                    inside = 0;
                                }
                                if (bounds.x + bounds.width >= image.width) {
                                    inside = 0;
                                }
                                if (bounds.y + bounds.height >= image.height) {
                                    inside = 0;
                                }
                                if (inside != 0) {
                                    if (item.getSubtype() == 9) {
                                        // Subtype 9 also stores its scale relative to the base
                                        // width. Example: width 300 over base width 200 gives 1.5.
                                        item.setScale((double) bounds.width / item.getBaseWidth());
                                    }
                                    item.setRect(bounds.x, bounds.y, bounds.width, bounds.height);
                                    item.setScaleX(scaleX);
                                    item.setScaleY(scaleY);
                                }
                            }
                            break;
                        }
                    case 2:
                        {
                            ensureOriginalShape(item);
                            PolygonShape original = item.getOriginalShape();
                            LongPoint start = item.getStartPoint();
                            item.getRadiusX();
                            item.getRadiusY();
                            int[] xs = original.getXPoints();
                            int[] ys = original.getYPoints();
                            // The radii scale from the recorded originals, and the centre stays at
                            // the start point.
                            long radiusX = (long) (xs[1] * scaleX);
                            long radiusY = (long) (ys[1] * scaleY);
                            if (radiusX >= AnnotationLimits.MIN_SIZE && radiusY >= AnnotationLimits.MIN_SIZE) {
                                int inside = 1;
                                if (start.xCoord - radiusX <= 0L) {
                                    inside = 0;
                                }
                                if (start.yCoord - radiusY <= 0L) {
                                    inside = 0;
                                }
                                if (start.xCoord + radiusX >= image.width) {
                                    inside = 0;
                                }
                                if (start.yCoord + radiusY >= image.height) {
                                    inside = 0;
                                }
                                if (inside != 0) {
                                    item.setRadii(radiusX, radiusY);
                                    item.setScaleX(scaleX);
                                    item.setScaleY(scaleY);
                                }
                            }
                            break;
                        }
                    case 3:
                    case 6:
                        {
                            ensureOriginalShape(item);
                            PolygonShape original = item.getOriginalShape();
                            PolygonShape polygon = item.getPolygon();
                            int count = polygon.size();
                            int[] xs = polygon.getXPoints();
                            int[] ys = polygon.getYPoints();
                            int[] originalXs = original.getXPoints();
                            int[] originalYs = original.getYPoints();
                            Rectangle bounds = original.getBounds();
                            int centerX = bounds.x + bounds.width / 2;
                            int centerY = bounds.y + bounds.height / 2;
                            for (int index = 0; index < count; index++) {
                                // Each point moves relative to the centre of the original bounds.
                                // Example: centre 50, original x 70 and scale 2 give 90. The
                                // original shape needs at least as many points as the current
                                // polygon.
                                xs[index] = centerX + (int) ((originalXs[index] - centerX) * scaleX);
                                ys[index] = centerY + (int) ((originalYs[index] - centerY) * scaleY);
                            }
                            PolygonShape scaled = new PolygonShape(xs, ys, count);
                            Rectangle newBounds = scaled.getBounds();
                            if (newBounds.width >= AnnotationLimits.MIN_SIZE && newBounds.height >= AnnotationLimits.MIN_SIZE) {
                                int inside = 1;
                                if (newBounds.x <= 0) {
                                    inside = 0;
                                }
                                if (newBounds.y <= 0) {
                                    inside = 0;
                                }
                                if (newBounds.x + newBounds.width >= image.width) {
                                    inside = 0;
                                }
                                if (newBounds.y + newBounds.height >= image.height) {
                                    inside = 0;
                                }
                                if (inside != 0) {
                                    item.setPolygon(scaled);
                                    item.setScaleX(scaleX);
                                    item.setScaleY(scaleY);
                                }
                            }
                            break;
                        }
                    case 4:
                    case 5:
                        {
                            ensureOriginalShape(item);
                            PolygonShape original = item.getOriginalShape();
                            LongPoint start = item.getStartPoint();
                            LongPoint end = item.getEndPoint();
                            int[] xs = original.getXPoints();
                            int[] ys = original.getYPoints();
                            // Each endpoint keeps its side of the original midpoint, and only its
                            // distance from the midpoint is scaled.
                            int centerX = (xs[0] + xs[1]) / 2;
                            int centerY = (ys[0] + ys[1]) / 2;
                            long startDx = Math.abs((long) ((centerX - xs[0]) * scaleX));
                            if (start.xCoord <= centerX) {
                                start.xCoord = centerX - startDx;
                            } else {
                                start.xCoord = centerX + startDx;
                            }
                            long startDy = Math.abs((long) ((centerY - ys[0]) * scaleY));
                            if (start.yCoord <= centerY) {
                                start.yCoord = centerY - startDy;
                            } else {
                                start.yCoord = centerY + startDy;
                            }
                            long endDx = Math.abs((long) ((xs[1] - centerX) * scaleX));
                            if (end.xCoord >= centerX) {
                                end.xCoord = centerX + endDx;
                            } else {
                                end.xCoord = centerX - endDx;
                            }
                            long endDy = Math.abs((long) ((ys[1] - centerY) * scaleY));
                            if (end.yCoord >= centerY) {
                                end.yCoord = centerY + endDy;
                            } else {
                                end.yCoord = centerY - endDy;
                            }
                            // A line is too small only when both extents are under the minimum. A
                            // horizontal or vertical line of any length can therefore pass.
                            if (Math.abs(end.xCoord - start.xCoord) < AnnotationLimits.MIN_SIZE
                                    && Math.abs(end.yCoord - start.yCoord) < AnnotationLimits.MIN_SIZE) {
                                break;
                            }
                            int inside = 1;
                            // Both endpoints must lie strictly inside the image; a point on the
                            // edge rejects the change.
                            if (start.xCoord <= 0L) {
                                inside = 0;
                            }
                            if (start.yCoord <= 0L) {
                                inside = 0;
                            }
                            if (end.xCoord <= 0L) {
                                inside = 0;
                            }
                            if (end.yCoord <= 0L) {
                                inside = 0;
                            }
                            if (start.xCoord >= image.width) {
                                inside = 0;
                            }
                            if (start.yCoord >= image.height) {
                                inside = 0;
                            }
                            if (end.xCoord >= image.width) {
                                inside = 0;
                            }
                            if (end.yCoord >= image.height) {
                                inside = 0;
                            }
                            if (inside != 0) {
                                item.setStartPoint(start.xCoord, start.yCoord);
                                item.setEndPoint(end.xCoord, end.yCoord);
                                item.setScaleX(scaleX);
                                item.setScaleY(scaleY);
                            }
                            break;
                        }
                    case 9:
                        {
                            ensureOriginalShape(item);
                            if (!item.isSizeInitialized()) {
                                item.initializeSize();
                            }
                            AwtRectangle bounds = item.getBoundsRect();
                            if (bounds.width >= AnnotationLimits.MIN_SIZE && bounds.height >= AnnotationLimits.MIN_SIZE) {
                                Dimension imageSize = item.getImageSize();
                                double imageScale = item.getImageScale();
                                // The drag deltas are converted by the image scale before they are
                                // added to the stored size.
                                long newWidth = (long) (bounds.width + deltaWidth * imageScale);
                                long newHeight = (long) (bounds.height + deltaHeight * imageScale);
                                // The larger delta decides which side follows the image's aspect
                                // ratio. Example: for a 200 x 100 image, a new width of 300 gives
                                // a height of 150.
                                if (item.isKeepAspectRatio()) {
                                    if (deltaWidth > deltaHeight) {
                                        newHeight = (int) ((double) newWidth * imageSize.height / imageSize.width);
                                    } else {
                                        newWidth = (int) ((double) newHeight * imageSize.width / imageSize.height);
                                    }
                                }
                                // Type 9 gets no image-edge check, so it can grow past the page.
                                item.setRect(bounds.x, bounds.y, newWidth, newHeight);
                                // The scale is relative to the image's own size. Example: width
                                // 300 for a 200 pixel image at image scale 1.0 gives 1.5.
                                double newScaleX = (double) newWidth / imageSize.width / imageScale;
                                double newScaleY = (double) newHeight / imageSize.height / imageScale;
                                item.setScale(newScaleX);
                                item.setScaleX(newScaleX);
                                item.setScaleY(newScaleY);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
        // Outside the try, so it runs even when item is null, when the change was rejected, or
        // when scaling threw.
        repaintAnnotation(item);
    }

	public final void setModified()
	{
		busy = true;
	}

	/**
	 * Transform-operation. Moves one handle of the item or scales the item by the given
	 * translation, taking the view rotation and flip into account.
	 *
	 * @param op       the handle index, or 999 for scaling
	 * @param x        the x translation
	 * @param y        the y translation
	 * @param item     the annotation item
	 * @param rotation the view rotation in degrees
	 * @param flip     the flip flags (1 and 2)
	 * @param image    viewer properties object
	 */
	public final void applyTransform(int op, int x, int y, final Annotation item,
									 final int rotation, final int flip, final ImageResult image)
	{
		// While the busy flag is set, a call changes nothing, commits nothing and repaints
		// nothing. setModified sets the same flag, so it also makes this method return early.
		if (isBusy())
		{
			return;
		}

		if (item != null)
		{
			try
			{
				busy = true;

				int pointers = 0; //the number of polygon points
				//Scaling: map the translation onto the rotated and flipped view
				if (op == 999)
				{
					// Only scaling (op 999) maps the drag through the view rotation and flip.
					// Rotation 90 negates y, 180 negates both, 270 negates x, and any other value
					// leaves them as they are. The flip bits are applied afterwards, so rotation
					// 180 with flip 1 leaves x unchanged and y negated.
					switch (rotation)
					{
						case 90:

							y = -y;

							break;

						case 180:

							x = -x;
							y = -y;

							break;

						case 270:

							x = -x;
							break;

						default:
							break;
					}

					//Flip flag 1 mirrors x
					if ((flip & 1) > 0)
					{
						x = -x;
					}

					//Flip flag 2 mirrors y
					if ((flip & 2) > 0)
					{
						y = -y;
					}
				}

				//Perform update operation depending on type
				switch (item.getType())
				{
					case 1:
					{
						//Rectangle item
						final AwtRectangle rect = item.getRect();

						switch (op)
						{
							// Each handle moves one corner and keeps the opposite corner fixed.
							// For the top-left handle with x=10, w=50 and a drag of +5, the result
							// is x=15, w=45, and the right edge stays at 60.
							case 0:
								rect.x += x;
								rect.width -= x;
								rect.y += y;
								rect.height -= y;
								item.setDirty(true);
								break;

							case 1:
								rect.width += x;
								rect.y += y;
								rect.height -= y;
								item.setDirty(true);
								break;

							case 2:
								rect.width += x;
								rect.height += y;
								item.setDirty(true);
								break;

							case 3:
								rect.x += x;
								rect.width -= x;
								rect.height += y;
								item.setDirty(true);
								break;

							case 999:
							{
								boolean scale = true;

								ensureOriginalShape(item);
								Rectangle orig = item.getShape().getBounds();
								Rectangle current = item.getRect().toRectangle();

								// Scale is the dragged half-size divided by the half-size of the
								// reference shape. A current width of 100 with x=+10 against a
								// shape width of 80 gives |50+10|/40 = 1.5.
								double sizeX = (double) Math.abs(current.width / 2 + x) / (orig.width / 2);
								double sizeY = (double) Math.abs(current.height / 2 + y) / (orig.height / 2);

								if (scale)
								{
									scaleAnnotation(item, sizeX, sizeY, image, x, y);
								}

								break;
							}

							default:
								break;
						}

						//Keep the rectangle inside the image
						if (rect.x < 0L)
						{
							rect.width += rect.x;
							rect.x = 0L;
						}

						if (rect.y < 0L)
						{
							rect.height += rect.y;
							rect.y = 0L;
						}

						rect.width = (rect.x + rect.width) > image.width ? image.width - rect.x : rect.width;
						rect.height = (rect.y + rect.height) > image.height ? image.height - rect.y : rect.height;

						// Results below MIN_SIZE on either axis are not stored through setRect.
						// Scaling is excluded because resize has already applied it.
						if (rect.width >= AnnotationLimits.MIN_SIZE && rect.height >= AnnotationLimits.MIN_SIZE && op != 999)
						{
							item.setRect(rect.x, rect.y, rect.width, rect.height);
							item.setCache(null);
						}

						break;
					}

					case 2:
					{
						final LongPoint origin = item.getOrigin();

						// Start x and y act as the horizontal and vertical extent around the
						// origin, as the bounds check below uses origin plus or minus these
						// values.
						long width = item.getStartX();
						long height = item.getStartY();

						// Every rotation other than 0 and 180 takes this branch. Here the handles
						// drive the swapped axes, and 270 also negates the drag.
						if (rotation != 0 && rotation != 180)
						{
							int dx = x;
							int dy = y;

							if (rotation == 270)
							{
								//Rotate
								dx = -dx;
								dy = -dy;
							}

							switch (op)
							{
								case 0:
									width += -dx;
									item.setDirty(true);
									break;

								case 1:
									height += -dy;
									item.setDirty(true);
									break;

								case 2:
									height += dy;
									item.setDirty(true);
									break;

								case 3:
									width += dx;
									item.setDirty(true);
									break;

								case 999:
								{
									width += x;
									height += y;

									ensureOriginalShape(item);
									PolygonShape poly = item.getShape();
									final int[] dxA = poly.getXPoints();
									final int[] dyA = poly.getYPoints();

									// The new extent is divided by the second point of the
									// reference shape, giving the scale relative to that shape.
									// The shape needs at least two points.
									scaleAnnotation(item, (double) width / (double) dxA[1], (double) height / (double) dyA[1], image, x, y);

									break;
								}

								default:
									break;
							}

							//store data
							if (width >= AnnotationLimits.MIN_SIZE && height >= AnnotationLimits.MIN_SIZE && op != 999)
							{
								item.setStart(width, height);
								item.setOrigin(origin.xCoord, origin.yCoord);

								item.setCache(null);
							}

							break;
						}

						int dx = x;
						int dy = y;

						if (rotation == 180)
						{
							dx = -dx;
							dy = -dy;
						}

						if ((flip & 1) > 0)
						{
							dx = -dx;
						}

						if ((flip & 2) > 0)
						{
							dy = -dy;
						}

						switch (op)
						{
							// Without rotation, handles 0 and 3 change the vertical extent and
							// handles 1 and 2 the horizontal one.
							case 0:
								height += -dy;
								item.setDirty(true);
								break;

							case 1:
								width += dx;
								item.setDirty(true);
								break;

							case 2:
								width += -dx;
								item.setDirty(true);
								break;

							case 3:
								height += dy;
								item.setDirty(true);
								break;

							case 999:
							{
								width += x;
								height += y;

								ensureOriginalShape(item);
								PolygonShape poly = item.getShape();
								final int[] dxA = poly.getXPoints();
								final int[] dyA = poly.getYPoints();

								scaleAnnotation(item, (double) width / (double) dxA[1], (double) height / (double) dyA[1], image, x, y);

								break;
							}

							default:
								break;
						}

						if (width >= AnnotationLimits.MIN_SIZE && height >= AnnotationLimits.MIN_SIZE && op != 999)
						{
							boolean accept = true;

							//Reject sizes that move the shape out of the image bounds
							if (origin.xCoord - width <= 0)
							{
								accept = false;
							}

							if (origin.yCoord - height <= 0)
							{
								accept = false;
							}

							if (origin.xCoord + width >= image.width)
							{
								accept = false;
							}

							if (origin.yCoord + height >= image.height)
							{
								accept = false;
							}

							//store data
							if (accept)
							{
								item.setStart(width, height);
								item.setOrigin(origin.xCoord, origin.yCoord);

								item.setCache(null);
							}
						}

						break;
					}

					case 3:
					case 6:

						if (op == 999)
						{
							final PolygonShape poly = item.getPolygon();

							ensureOriginalShape(item);

							Rectangle orig = item.getShape().getBounds();
							Rectangle stamp = poly.getBounds();

							scaleAnnotation(item, (double) Math.abs(stamp.width / 2 + x) / (orig.width / 2), (double) Math.abs(stamp.height / 2 + y) / (orig.height / 2), image, x, y);
						}
						else
						{
							//Modify polygon point
							final PolygonShape poly = item.getPolygon();

							pointers = poly.size();

							//Polygon data
							final int[] dx = poly.getXPoints();
							final int[] dy = poly.getYPoints();

							item.setCache(null);

							//Wrap the point index around
							if (op >= pointers)
							{
								op = 0;
							}

							if (op < 0)
							{
								op = pointers - 1;
							}

							//modify polygon
							dx[op] += x;
							dy[op] += y;

							//set modified
							item.setDirty(true);

							item.setPolygon(new PolygonShape(dx, dy, pointers));

							item.setCache(null);
						}

						//keep aspect ratio for triangle
						if (item.isKeepAspect() && pointers == 3)
						{
							//Restore aspect ratio
							item.setAspect(item.getAspectValue());
						}

						break;

					case 4:
					case 5:
					{
						//Basic attributes contain origin and end point
						final LongPoint origin = item.getOrigin();
						final LongPoint end = item.getEnd();

						switch (op)
						{
							case 0:

								item.setCache(null);
								origin.xCoord += x;
								origin.yCoord += y;

								item.setDirty(true);

								break;
							case 1:

								item.setCache(null);
								end.xCoord += x;
								end.yCoord += y;

								item.setDirty(true);

								break;

							case 2:
							case 999:
							{
								ensureOriginalShape(item);

								PolygonShape poly = item.getShape();
								final int[] dxA = poly.getXPoints();
								final int[] dyA = poly.getYPoints();

								double sizeX = 1.0;
								double sizeY = 1.0;

								//Use default shape length if points are coincident
								try
								{
									// If the shape points coincide on an axis, that axis keeps
									// factor 1.0 instead of dividing by zero. The drag is added to
									// half the point distance. A distance of 100 with x=10 against
									// a shape distance of 80 gives (10+50)/40 = 1.5.
									if (dxA[1] != dxA[0])
									{
										sizeX = ((double) x + (double) (Math.abs(end.xCoord - origin.xCoord)) / 2.0) / (Math.abs(dxA[1] - dxA[0]) / 2.0);
									}

									if (dyA[1] != dyA[0])
									{
										sizeY = ((double) y + (double) (Math.abs(end.yCoord - origin.yCoord)) / 2.0) / (Math.abs(dyA[1] - dyA[0]) / 2.0);
									}
								}
								catch (Exception ex)
								{
									jiLogManager.handleException(logName, ex);
								}

								scaleAnnotation(item, sizeX, sizeY, image, x, y);

								break;
							}

							default:

								break;
						}

						// A line is stored if either axis spans at least MIN_SIZE, unlike the
						// rectangle, which needs both. Ops 2 and 999 are stored by resize instead.
						if (Math.abs(end.xCoord - origin.xCoord) >= AnnotationLimits.MIN_SIZE || Math.abs(end.yCoord - origin.yCoord) >= AnnotationLimits.MIN_SIZE)
						{
							//store new points
							if ((op != 999) && (op != 2))
							{
								item.setOrigin(origin.xCoord, origin.yCoord);
								item.setEndPoint(end.xCoord, end.yCoord);

								item.setCache(null);
							}
						}

						//Update font scale
						if (item.hasScale())
						{
							// The font scale is recomputed on every call for items with a scale,
							// whatever the op.
							item.setFontScale(item.getScale() / (image.getZoom()));
						}

						break;
					}

					case 7:

						//forward changes to specialized active tool
						if (activeTool != null)
						{
							// For op 999, x and y have already been rotated and flipped above,
							// while rotation and flip are still passed on. For handle ops, the raw
							// drag is passed.
							activeTool.handle(item, op, x, y, rotation, flip, image.width, image.height);
						}

						break;

					case 9:
					{
						//forward changes to specialized active tool
						if (activeTool != null && item.usesActiveTool())
						{
							activeTool.handle(item, op, x, y, rotation, flip, image.width, image.height);
							// This break leaves the type switch, so the delegated item is still
							// committed and repainted below.
							break;
						}

						//Basic attributes contain rectangle data
						final AwtRectangle rect = item.getRect();

						//Keep page size for reference
						final Dimension pageSize = item.getPageSize();

						int rotAnnot = item.getAnnotRotation();
						int rotScreen = item.getPageRotation();

						//Normalize rotation value
						int annotRotation = ViewerUtil.normalizeRotation(rotScreen + rotAnnot);

						//Keep width and height before resize
						long widthBak = rect.width;
						long heightBak = rect.height;

						//Min size border
						int magicArea = AnnotationLimits.MIN_SIZE * 2;

						//Respect rotation
						switch (op)
						{

							// The outer branch picks the corner rule by the annotation's own
							// rotation. Values other than 90, 180 and 270 fall into the last else
							// branch.
							case 0:

								if (rotAnnot == 180)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.x += x;
										rect.height += x;
										rect.width += y;
										rect.y += y;
									}
									else
									{
										rect.y += y;
										rect.height += y;
										rect.width += x;
										rect.x += x;
									}
								}
								else if (rotAnnot == 90)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.y += y;
										rect.width -= y;
										rect.height += x;
										rect.x += x;
									}
									else
									{
										rect.y += y;
										rect.height -= y;
										rect.x += x;
										rect.width += x;
									}
								}
								else if (rotAnnot == 270)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.width += y;
										rect.y += y;
										rect.x += x;
										rect.height -= x;
									}
									else
									{
										rect.width -= x;
										rect.height += y;
										rect.x += x;
										rect.y += y;
									}
								}
								else
								{
									//Change size and position
									rect.x += x;
									rect.y += y;

									//Switch logic size
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.width -= y;
										rect.height -= x;
									}
									else
									{
										rect.width -= x;
										rect.height -= y;
									}
								}

								//Enable Keep Aspect
								if (item.isFixedRatio())
								{
									// With a fixed ratio, the height follows a changed width, and
									// otherwise the width follows the height, both from the page
									// size. A 200x100 page with w=80 gives h=40, and the int cast
									// truncates.
									if (widthBak != rect.width)
									{
										rect.height = (int) ((double) rect.width * pageSize.height / pageSize.width);
									}
									else
									{
										rect.width = (int) ((double) rect.height * pageSize.width / pageSize.height);
									}
								}

								//Accept only sizes above the minimum
								if (rect.width >= magicArea && rect.height >= magicArea)
								{
									//set modified
									item.setDirty(true);

									// When keep-aspect is enabled, handle edits are not passed
									// through resize. Scaling (op 999) always calls resize.
									if (!PropertyAccess.getBooleanProperty(ViewerSettings.stampAnnotationKeepAspect, logName))
									{
										scaleAnnotation(item, 1.0, 1.0, image, 0, 0);
									}
								}

								break;

							case 1:

								if (rotAnnot == 180)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.y += y;
										rect.width += y;
										rect.height -= x;
									}
									else
									{
										rect.y += y;
										rect.height += y;
										rect.width -= x;
									}
								}
								else if (rotAnnot == 90)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.width += y;
										rect.height += x;
										rect.x += x;
									}
									else
									{
										rect.x += x;
										rect.height += y;
										rect.width += x;
									}
								}
								else if (rotAnnot == 270)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.width -= y;
										rect.x += x;
										rect.height -= x;
									}
									else
									{
										rect.x += x;
										rect.width -= x;
										rect.height -= y;
									}
								}
								else if (annotRotation == 90 || annotRotation == 270)
								{
									rect.width -= y;
									rect.y += y;
									rect.height += x;
								}
								else
								{
									rect.width += x;
									rect.y += y;
									rect.height -= y;
								}

								//Enable Keep Aspect
								if (item.isFixedRatio())
								{
									if (widthBak != rect.width)
									{
										rect.height = (int) ((double) rect.width * pageSize.height / pageSize.width);
									}
									else
									{
										rect.width = (int) ((double) rect.height * pageSize.width / pageSize.height);
									}
								}

								//Accept only sizes above the minimum
								if (rect.width >= magicArea && rect.height >= magicArea)
								{
									//set modified
									item.setDirty(true);

									if (!PropertyAccess.getBooleanProperty(ViewerSettings.stampAnnotationKeepAspect, logName))
									{
										scaleAnnotation(item, 1.0, 1.0, image, 0, 0);
									}
								}

								break;

							case 2:

								if (rotAnnot == 180)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.height -= x;
										rect.width -= y;
									}
									else
									{
										rect.width -= x;
										rect.height -= y;
									}
								}
								else if (rotAnnot == 90)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.width += y;
										rect.height -= x;
									}
									else
									{
										rect.width -= x;
										rect.height += y;
									}
								}
								else if (rotAnnot == 270)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.width -= y;
										rect.height += x;
									}
									else
									{
										rect.width += x;
										rect.height -= y;
									}
								}
								else
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.width += y;
										rect.height += x;
									}
									else
									{
										rect.width += x;
										rect.height += y;
									}
								}

								//Enable Keep Aspect
								if (item.isFixedRatio())
								{
									if (widthBak != rect.width)
									{
										rect.height = (int) ((double) rect.width * pageSize.height / pageSize.width);
									}
									else
									{
										rect.width = (int) ((double) rect.height * pageSize.width / pageSize.height);
									}
								}

								//Accept only sizes above the minimum
								if (rect.width >= magicArea && rect.height >= magicArea)
								{
									//set modified
									item.setDirty(true);

									if (!PropertyAccess.getBooleanProperty(ViewerSettings.stampAnnotationKeepAspect, logName))
									{
										scaleAnnotation(item, 1.0, 1.0, image, 0, 0);
									}
								}

								break;

							case 3:

								if (rotAnnot == 180)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.x += x;
										rect.height += x;
										rect.width -= y;
									}
									else
									{
										rect.height -= y;
										rect.width += x;
										rect.x += x;
									}
								}
								else if (rotAnnot == 90)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.height -= x;
										rect.width -= y;
										rect.y += y;
									}
									else
									{
										rect.height -= y;
										rect.width -= x;
										rect.y += y;
									}
								}
								else if (rotAnnot == 270)
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.height += x;
										rect.width += y;
										rect.y += y;
									}
									else
									{
										rect.width += x;
										rect.height += y;
										rect.y += y;
									}
								}
								else
								{
									if (annotRotation == 90 || annotRotation == 270)
									{
										rect.x += x;
										rect.width += y;
										rect.height -= x;
									}
									else
									{
										rect.x += x;
										rect.width -= x;
										rect.height += y;
									}
								}

								//Enable Keep Aspect
								if (item.isFixedRatio())
								{
									if (widthBak != rect.width)
									{
										rect.height = (int) ((double) rect.width * pageSize.height / pageSize.width);
									}
									else
									{
										rect.width = (int) ((double) rect.height * pageSize.width / pageSize.height);
									}

								}

								//Accept only sizes above the minimum
								if ((rect.width) >= magicArea && (rect.height) >= magicArea)
								{
									//set modified
									item.setDirty(true);

									if (!PropertyAccess.getBooleanProperty(ViewerSettings.stampAnnotationKeepAspect, logName))
									{
										scaleAnnotation(item, 1.0, 1.0, image, 0, 0);
									}
								}

								break;

							case 999:

								// The simple mode only grows the size and swaps axes for 90 and
								// 270. The other mode also moves x or y to keep a different corner
								// fixed for each rotation pair.
								if (PropertyAccess.getBooleanProperty(ViewerSettings.simpleSelectionPointCoordCalculation, logName))
								{
									//Simple calculation
									if (annotRotation != 90 && annotRotation != 270)
									{
										rect.width += x;
										rect.height += y;
									}
									else
									{
										rect.width += y;
										rect.height += x;
									}
								}
								else
								{
									if (annotRotation == 0)
									{
										//Add offset
										rect.width += x;
										rect.height += y;
									}
									else
									{
										//Move the fixed corner depending on both rotations
										switch (rotAnnot)
										{
											case 0:

												switch (annotRotation)
												{
													case 90:

														rect.y -= y;

														rect.width += x;
														rect.height += y;

														break;

													case 180:

														rect.x -= x;
														rect.y -= y;

														rect.width += x;
														rect.height += y;

														break;

													case 270:

														rect.x -= x;

														rect.width += x;
														rect.height += y;

														break;
													default:
														break;
												}

												break;

											case 90:

												switch (annotRotation)
												{
													case 90:

														rect.x += x;

														rect.width += x;
														rect.height += y;

														break;

													case 180:

														rect.x += x;
														rect.y -= y;

														rect.width += x;
														rect.height += y;

														break;

													case 270:

														rect.y -= y;

														rect.width += x;
														rect.height += y;

														break;
													default:
														break;
												}

												break;

											case 180:

												switch (annotRotation)
												{
													case 90:

														rect.y += y;

														rect.width += x;
														rect.height += y;

														break;

													case 180:

														rect.x += x;
														rect.y += y;

														rect.width += x;
														rect.height += y;

														break;

													case 270:

														rect.x += x;

														rect.width += x;
														rect.height += y;

														break;
													default:
														break;
												}

												break;

											case 270:

												switch (annotRotation)
												{
													case 90:

														rect.x -= x;

														rect.width += x;
														rect.height += y;

														break;

													case 180:

														rect.x -= x;
														rect.y += y;

														rect.width += x;
														rect.height += y;

														break;

													case 270:

														rect.y += y;

														rect.width += x;
														rect.height += y;

														break;
													default:
														break;
												}

												break;

											default:
												break;
										}
									}
								}


								//Keep aspect of the size before resize
								if (widthBak != rect.width)
								{
									rect.height = (int) ((double) rect.width * heightBak / widthBak);
								}
								else
								{
									rect.width = (int) ((double) rect.height * widthBak / heightBak);
								}

								//Accept only sizes above the minimum
								if (rect.width >= magicArea && rect.height >= magicArea)
								{
									//set modified
									item.setDirty(true);

									scaleAnnotation(item, 1.0, 1.0, image, 0, 0);
								}

								break;

							default:

								break;
						}

						//Weiter bleiben wir am linken rand hÃ¤ngen
						rect.x = rect.x < 0L ? 0L : rect.x;
						rect.y = rect.y < 0L ? 0L : rect.y;

						//If size is larger than viewer size: reduce size
						rect.width = (rect.x + rect.width) > image.width ? image.width - rect.x : rect.width;
						rect.height = (rect.y + rect.height) > image.height ? image.height - rect.y : rect.height;

						//If updated store rectangle
						if (rect.width >= magicArea && rect.height >= magicArea && item.isSelectable())
						{
							item.setRect(rect.x, rect.y, rect.width, rect.height);

							item.setCache(null);
						}

						break;
					}

					default:

						break;
				}

				//commit changes
				item.commit();
			}
			catch (final Exception ex)
			{
				// If an exception occurs, the commit is skipped, but the repaint below still runs.
				jiLogManager.handleException(logName, ex);
			}

			repaintAnnotation(item);
		}
	}

	/**
	 * Returns whether the point lies inside the current bounds.
	 */
	public final boolean hitTest(final Point p)
	{
		boolean retValue = false;

		// With no bounds set, no point hits.
		if (bounds != null && bounds.contains(p.x, p.y))
		{
			retValue = true;
		}

		return retValue;
	}

    public final Annotation findAnnotationAt(Annotation current, ImageResult pageImage, int x, int y,
            AnnotationList documentModel, double zoom, AwtRectangle rectA, AwtRectangle rectB, int rotation,
            int flip, boolean includeMarked, boolean includeUnmarked, int layer, boolean filterType8, boolean markOverlap,
            boolean exactOnly, Document2 document) {
        Annotation firstHit = null;

        try {
            if (documentModel == null) {
                return null;
            }
            // This skips the whole scan and keeps the current item while the point stays inside
            // the stored bounds. It needs a non-null current.
            if (this.bounds != null && this.bounds.contains(x, y) && current != null) {
                return current;
            }
            int maxLevel = 0;
            int minLevel = 0;
            // The cache is built only once and kept until reset2 clears it, so the layer and
            // filterType8 values only take effect on that first call; later calls with other
            // values reuse the old map and range.
            if (this.annotationsById == null) {
                this.annotationsById = new HashMap<>();
                documentModel.refresh();
                // The lower bound starts at the item count, not at zero. For three items with
                // z-orders 5, 6 and 7, minLevel is min(3, 5, 6, 7) = 3, and the scan walks 7 down
                // to 3.
                minLevel = documentModel.count();
                try {
                    Described iter = documentModel.keys();
                    while (iter.isActive()) {
                        firstHit = documentModel.get(iter.getTitle());
                        if (firstHit.layerFlags(layer) == layer) {
                            if (!filterType8) {
                                if (this.isVisible(firstHit)) {
                                    // The key is the z-order as a decimal string, so two items
                                    // with equal z-order share one slot and the later one wins.
                                    // Only visible items are stored, but every item matching the
                                    // layer widens the scanned range.
                                    this.annotationsById.put("" + firstHit.getZOrder(), firstHit);
                                }

                                maxLevel = Math.max(maxLevel, firstHit.getZOrder());
                                minLevel = Math.min(minLevel, firstHit.getZOrder());
                            } else if (firstHit.getType() == 8) {
                                if (this.isVisible(firstHit)) {
                                    this.annotationsById.put("" + firstHit.getZOrder(), firstHit);
                                }

                                maxLevel = Math.max(maxLevel, firstHit.getZOrder());
                                minLevel = Math.min(minLevel, firstHit.getZOrder());
                            }
                        }
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(this.logName, ex);
                }

                this.maxIndex = maxLevel;
                this.lineWidth = minLevel;
            } else {
                maxLevel = this.maxIndex;
                minLevel = this.lineWidth;
            }

            firstHit = null;
            Object candidate = null;
            int padding = 6;
            int halfPad = padding / 2;
            if (this.annotationsById != null) {
                // A layer of 0 is checked as 1 for each candidate, while the cache build above
                // used the raw layer.
                int layerFloor = Math.max(layer, 1);
                this.pageImage = pageImage;
                this.zoom = zoom;
                this.rotation = rotation;
                this.flip = flip;
                int idx = maxLevel;
                ++maxLevel;
                // The floor is lowered by one because isAbove is a strict comparison; this keeps
                // the original minimum z-order inside the scan.
                --minLevel;

                // Walk from the topmost z-order downwards
                while (this.isAbove(idx, minLevel)) {
                    boolean ok = true;
                    Annotation candidate_loop = null;

                    try {
                        candidate_loop = this.annotationsById.get("" + idx);
                    } catch (Exception ex) {
                        jiLogManager.handleException(this.logName, ex);
                    }

                    // The index is decremented before any filtering, so the continue statements
                    // below still move the scan down one z-order; moving this line after them
                    // would loop forever on a skipped item.
                    --idx;
                    if (candidate_loop != null && candidate_loop.getType() < 15 && candidate_loop.layerFlags(layerFloor) == layerFloor) {
                        // When both include flags are false, every candidate is rejected.
                        if (!includeMarked && candidate_loop.isMarked()) {
                            ok = false;
                        }

                        if (!includeUnmarked && !candidate_loop.isMarked()) {
                            ok = false;
                        }

                        if (document.isBurnMode() && document.isShowBurnOnlyAnnots() && !candidate_loop.isBurnAnnotation()) {
                            ok = false;
                        }

                        if (ok) {
                            AwtRectangle candidateBounds = this.computeBounds(candidate_loop, candidate_loop.isLinked(), true, pageImage);
                            if (candidateBounds == null) {
                                continue;
                            }

                            // Widen the hit box so thin annotations stay easy to pick
                            if (candidateBounds.width < padding || candidate_loop.isLinked()) {
                                candidateBounds.x -= halfPad;
                                candidateBounds.width += padding;
                            } else {
                                --candidateBounds.x;
                                candidateBounds.width += 2L;
                            }

                            if (candidateBounds.height >= padding && !candidate_loop.isLinked()) {
                                --candidateBounds.y;
                                candidateBounds.height += 2L;
                            } else {
                                candidateBounds.y -= halfPad;
                                candidateBounds.height += padding;
                            }

                            // The handle box grows only the right and bottom edges, because x and
                            // y are left unchanged.
                            if (candidate_loop.isLinked()) {
                                candidateBounds.width += this.handleBox;
                                candidateBounds.height += this.handleBox;
                            }

                            --candidateBounds.x;
                            --candidateBounds.y;
                            ++candidateBounds.width;
                            ++candidateBounds.height;
                            if (rotation == 180) {
                                candidateBounds.width += 4L;
                                candidateBounds.height += 4L;
                            }

                            // The scan runs from the highest z-order down, so the topmost item
                            // whose padded box holds the point wins.
                            if (candidateBounds.contains(x, y)) {
                                if (markOverlap) {
                                    this.view.dispatchEvent(new ViewEvent(this.view, 51, candidate_loop.getEventData(document)));
                                    boolean overlapped = false;

                                    try {
                                        Described iter = documentModel.keys();
                                        String groupId = candidate_loop.getGroupId();
                                        AwtRectangle refRect = candidate_loop.getRect();
                                        int depth = candidate_loop.getZOrder();

                                        scan:
                                        while (true) {
                                            Annotation other;
                                            do {
                                                if (!iter.isActive()) {
                                                    break scan;
                                                }

                                                other = documentModel.get(iter.getTitle());
                                            } while (java.util.Objects.equals(other.getGroupId(), groupId) || depth > other.getZOrder());

                                            AwtRectangle otherRect = other.getRect();
                                            if (otherRect != null) {
                                                AwtRectangle diff = otherRect.intersection(refRect);
                                                // A zero width or height still counts, so rectangles
                                                // that only touch edges are treated as overlapping.
                                                if (diff != null && diff.width >= 0L && diff.height >= 0L) {
                                                    overlapped = true;
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // A failure while scanning is treated as an overlap, so
                                        // the style is still applied when the other checks pass.
                                        overlapped = true;
                                    }

                                    if (documentModel.isEditable(candidate_loop, false, document) && !document.isReadOnly() && overlapped) {
                                        this.view.setAnnotationStyle(candidate_loop);
                                    }
                                }

                                Annotation picked = documentModel.resolve(candidate_loop);
                                if (exactOnly) {
                                    if (firstHit == null) {
                                        firstHit = picked;
                                    }

                                    if (firstHit == null) {
                                        return null;
                                    }

                                    // An unselectable hit falls through to the next lower item. If
                                    // no selectable hit follows, the first resolved hit is
                                    // returned after the loop without the access check.
                                    if (!picked.isSelectable()) {
                                        continue;
                                    }

                                    if (!picked.isAccessible(this.documentKey, this.readOnly)) {
                                        return null;
                                    }

                                    return picked;
                                }

                                firstHit = documentModel.resolve(candidate_loop);
                                if (firstHit == null) {
                                    return null;
                                }

                                // Outside exactOnly mode the first containing hit decides. An
                                // inaccessible hit gives null rather than trying lower items.
                                if (firstHit.isAccessible(this.documentKey, this.readOnly)) {
                                    return firstHit;
                                }

                                return null;
                            }
                        }
                    }
                }
            }

            if (firstHit == null) {
                return null;
            }

            return firstHit;
        } catch (Exception ex) {
            // Any failure drops the cache, so the next call rebuilds it from the model.
            this.reset2();
            jiLogManager.handleException(this.logName, ex);
        }

        return null;
    }

    private boolean isAbove(int idx, int low) {
        return idx > low;
    }

    /**
     * Dropping the map makes the next findAnnotationAt rebuild it and the z-order range from the
     * model.
     */
    public final void reset2() {
        try {
            if (this.annotationsById != null) {
                this.annotationsById.clear();
                this.annotationsById = null;
            }
        } catch (Exception ex) {
            jiLogManager.handleException(this.logName, ex);
        }

    }

    public final AwtRectangle boundsOf(Annotation annotation, ImageResult image) {
        return this.computeBounds(annotation, false, true, image);
    }

    /**
     * Drawn bounds are used for types 9 and 7, and for type 5 only when acceptFlagged is set.
     * Empty drawn bounds fall back to the transformed rectangle, which is clamped to at least 1 x
     * 1.
     */
    private final AwtRectangle computeBounds(Annotation annotation, boolean unionLinks, boolean acceptFlagged, ImageResult image) {
        AwtRectangle result = null;
        if (annotation.getType() == 9 || annotation.getType() == 7 || annotation.getType() == 5) {
            if (annotation.getType() == 5) {
                if (acceptFlagged) {
                    result = annotation.getDrawnBounds();
                    if (result != null && (result.width <= 0L || result.height <= 0L)) {
                        result = null;
                    }
                }
            } else {
                result = annotation.getDrawnBounds();
                if (result != null && (result.width <= 0L || result.height <= 0L)) {
                    result = null;
                }
            }
        }

        if (result == null) {
            AwtRectangle tmp = this.transformRect(annotation.getRect(), annotation, image);
            result = this.rotatedBounds(tmp, (Graphics) null, annotation);
            result.width = Math.max(result.width, 1L);
            result.height = Math.max(result.height, 1L);
        }

        if (unionLinks && annotation.getType() != 9 && annotation.getType() != 7) {
            AwtRectangle linkBounds = annotation.getLinkBounds();
            if (linkBounds != null && result != null) {
                // The union is computed in int, so long coordinates are truncated before they are
                // combined.
                int minX = Math.min((int) linkBounds.x, (int) result.x);
                int minY = Math.min((int) linkBounds.y, (int) result.y);
                int maxX = Math.max((int) (linkBounds.x + linkBounds.width), (int) (result.x + result.width));
                int maxY = Math.max((int) (linkBounds.y + linkBounds.height), (int) (result.y + result.height));
                result.x = minX;
                result.y = minY;
                result.width = maxX - minX;
                result.height = maxY - minY;
            }
        }

        return result;
    }

    private final LongPoint transformPoint(LongPoint in, Annotation annotation, ImageResult image) {
        return this.transformCoords(in.xCoord, in.yCoord, annotation, image);
    }

    /**
     * This copies the live scale and origin aside for transformCoords. restoreState copies them
     * back and zeroes angle, which switches transformCoords back to the live fields.
     */
    public final void saveState(AwtRectangle state) {
        this.angle = this.scale;
        this.savedX = this.baseX;
        this.savedY = this.baseY;
        this.currentView = new AwtRectangle(state);
    }

    public final void restoreState() {
        this.scale = this.angle;
        this.baseX = this.savedX;
        this.baseY = this.savedY;
        this.angle = 0.0;
        this.savedX = 0;
        this.savedY = 0;
        this.currentView = null;
    }

    /**
     * Steps run in a fixed order: page-to-image rescale when locked, then flip, then rotation by
     * hitIndex, then scaling with truncation toward zero. Flip must come before rotation, because
     * swapping them changes the result.
     */
    private final LongPoint transformCoords(long xCoord, long yCoord, Annotation annotation, ImageResult image) {
        long outX = xCoord;
        long outY = yCoord;
        if (this.locked) {
            Dimension size = null;
            if (annotation != null) {
                size = annotation.getPageSize();
            }

            if (size != null && image != null) {
                if (size.width != image.getWidth()) {
                    // This uses integer division, so the value is truncated. Example: x 100 on a
                    // page 200 wide drawn on an image 150 wide gives 75.
                    outX = outX * image.getWidth() / size.width;
                }

                if (size.height != image.getHeight()) {
                    outY = outY * image.getHeight() / size.height;
                }
            }
        }

        long scaledX;
        long scaledY;
        // A non-zero angle means saveState is active. The saved origin and scale are then used
        // instead of the live ones, so saving while scale is 0.0 looks the same as no saved state.
        if (this.angle != 0.0 && this.rotated) {
            if ((this.flipFlags & 1) > 0) {
                outX = this.savedX - outX;
            }

            if ((this.flipFlags & 2) > 0) {
                outY = this.savedY - outY;
            }

            switch (this.hitIndex) {
                // A quarter turn maps (x, y) to (origin Y − y, x). Example: (100, 50) with an
                // origin Y of 800 becomes (750, 100). Any other hitIndex value leaves the point
                // unrotated.
                case 90: {
                    long swap = outX;
                    outX = this.savedY - outY;
                    outY = swap;
                    break;
                }
                case 180:
                    outX = this.savedX - outX;
                    outY = this.savedY - outY;
                    break;
                case 270: {
                    long swap = outY;
                    outY = this.savedX - outX;
                    outX = swap;
                    break;
                }
                default:
                    break;
            }

            scaledX = (long) (outX * this.angle);
            scaledY = (long) (outY * this.angle);
        } else {
            if ((this.flipFlags & 1) > 0) {
                outX = this.baseX - outX;
            }

            if ((this.flipFlags & 2) > 0) {
                outY = this.baseY - outY;
            }

            switch (this.hitIndex) {
                case 90: {
                    long swap = outX;
                    outX = this.baseY - outY;
                    outY = swap;
                    break;
                }
                case 180:
                    outX = this.baseX - outX;
                    outY = this.baseY - outY;
                    break;
                case 270: {
                    long swap = outY;
                    outY = this.baseX - outX;
                    outX = swap;
                    break;
                }
                default:
                    break;
            }

            scaledX = (long) (outX * this.scale);
            scaledY = (long) (outY * this.scale);
        }

        return new LongPoint(scaledX, scaledY);
    }

    private final PolygonShape transformPath(PolygonShape in, Annotation annotation, ImageResult image)
            throws Exception {
        PolygonShape result = new PolygonShape();
        LongPoint pt;
        // A null input gives an empty shape, not null.
        if (in != null) {
            int count = in.size();

            for (int i = 0; i < count; ++i) {
                pt = in.getPoint(i);
                LongPoint converted = this.transformPoint(pt, annotation, image);
                result.addLongPoint(converted);
            }
        }

        return result;
    }

    /**
     * All four corners are transformed because a flip or rotation can move any of them to the top
     * left. The result is their bounding box.
     */
    private final AwtRectangle transformRect(AwtRectangle rect, Annotation annotation, ImageResult image) {
        LongPoint corner1 = this.transformCoords(rect.x, rect.y, annotation, image);
        LongPoint corner2 = this.transformCoords(rect.x + rect.width, rect.y, annotation, image);
        LongPoint corner3 = this.transformCoords(rect.x + rect.width, rect.y + rect.height, annotation, image);
        LongPoint corner4 = this.transformCoords(rect.x, rect.y + rect.height, annotation, image);
        PolygonShape path = new PolygonShape();
        path.addLongPoint(corner1);
        path.addLongPoint(corner2);
        path.addLongPoint(corner3);
        path.addLongPoint(corner4);
        return new AwtRectangle(path.getBounds());
    }

    /**
     * Only one axis is used. The width ratio is taken when the widths differ, otherwise the height
     * ratio.
     */
    private final double computeScale(Annotation annotation, ImageResult image, boolean applyFlip, AnnotationContext host) {
        double scaleFactor = 1.0;
        if (this.locked) {
            Dimension size = null;
            if (annotation != null) {
                size = annotation.getPageSize();
            }

            if (size != null && image != null) {
                if (size.width != image.getWidth()) {
                    scaleFactor = scaleFactor * image.getWidth() / size.width;
                } else if (size.height != image.getHeight()) {
                    scaleFactor = scaleFactor * image.getHeight() / size.height;
                }
            }
        }

        return scaleFactor;
    }

    protected final LongPoint offsetForGraphic(LongPoint pt, GraphicsWrapper gw) {
        return this.offsetForClip(pt.xCoord, pt.yCoord, gw.getGraphics());
    }

    protected final LongPoint offsetForGraphics(LongPoint pt, Graphics g) {
        return this.offsetForClip(pt.xCoord, pt.yCoord, g);
    }

    public final void onResize(int width, int height) {
    }

    public final void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    private final LongPoint offsetForClip(long xCoord, long yCoord, Graphics g) {
        long outX = 0L;
        long outY = 0L;
        long clipX;
        long clipY;
        Rectangle r;
        // Only a RenderGraphics uses its clip origin. Other graphics, and null, use lastTime and
        // offsetY as the offset.
        if (g != null && g instanceof RenderGraphics) {
            r = g.getClipBounds();
            clipX = r.x;
            clipY = r.y;
            if (this.active2) {
                // altBounds must be non-null while active2 is set. Its origin is negated to give
                // the offset.
                clipX = (int) (-this.altBounds.x);
                clipY = (int) (-this.altBounds.y);
            } else if (this.done) {
                if (!this.dragging) {
                    // A clip origin of zero or more is forced to −1, so the offset is never
                    // positive on this path.
                    if (clipX >= 0L) {
                        clipX = -1L;
                    }

                    if (clipY >= 0L) {
                        clipY = -1L;
                    }

                    if (this.printing) {
                        clipX = this.view.getScrollX();
                        clipY = this.view.getScrollY();
                    }
                } else if (this.dragging) {
                    if (this.printing) {
                        // Without baseTransform, printing while dragging falls back to the same −1
                        // clamping.
                        if (this.baseTransform != null) {
                            clipX = (int) this.baseTransform.x;
                            clipY = (int) this.baseTransform.y + this.view.getScrollY();
                        } else {
                            if (clipX >= 0L) {
                                clipX = -1L;
                            }

                            if (clipY >= 0L) {
                                clipY = -1L;
                            }
                        }
                    } else {
                        if (clipX >= 0L) {
                            clipX = -1L;
                        }

                        if (clipY >= 0L) {
                            clipY = -1L;
                        }
                    }
                } else {
                    clipX = (int) this.baseTransform.x;
                    clipY = (int) this.baseTransform.y;
                    if (this.printing && this.view.isFitWidth()) {
                        clipX = this.view.getScrollX();
                        clipY = this.view.getScrollY();
                    }
                }
            } else {
                if (clipX >= 0L) {
                    clipX = -1L;
                }

                if (clipY >= 0L) {
                    clipY = -1L;
                }
            }
        } else {
            clipX = this.lastTime;
            clipY = this.offsetY;
        }

        if (this.locked) {
            // When locked, both offsets move by 2 px after every branch above.
            clipX += 2L;
            clipY += 2L;
        }

        return new LongPoint(xCoord + clipX, yCoord + clipY);
    }

    protected final AwtRectangle boundsForGraphic(AwtRectangle rect, GraphicsWrapper gw, Annotation annotation) {
        return this.rotatedBounds(rect, gw.getGraphics(), annotation);
    }

	/**
	 * @brief Computes the screen bounds of an annotation item, taking the document rotation,
	 * the item's rotation and orientation and the current flip into account
	 * @param aRect the bounds of the annotation
	 * @param aGraphics the graphics context the points are mapped in
	 * @param anAnnotationItem the annotation item whose bounds are computed
	 * @return the mapped bounds
	 */
	protected final AwtRectangle
	rotatedBounds(AwtRectangle aRect, Graphics aGraphics, Annotation anAnnotationItem)
	{
		// A new rectangle is built on every call. The fields of aRect are only read here.
		final AwtRectangle result = new AwtRectangle();
		LongPoint location1 = null;
		LongPoint location2 = null;
		LongPoint location3 = null;
		// This must be true exactly when the switch below has chosen the three points. It stays
		// false when the setting is off, the type is not 7, the item rotation is 0, or the
		// document rotation is not 0, 90, 180 or 270. It also stays false when document rotation 0
		// or 90 has no entry for the item rotation. All of these use the plain corners. Any branch
		// that sets it must assign all three locations, since the result reads them with no null
		// check.
		boolean handledCase = false;

		// Only type 7 items get the rotated handling, and only when
		// allowResizeAnnotationRotatedDocument is set for logName. Other items, or a cleared
		// setting, go straight to the plain corners.
		if(ViewerSettings.isBooleanSet(logName,ViewerSettings.allowResizeAnnotationRotatedDocument) &&
				anAnnotationItem.getType() == 7)
		{
			// An item rotation of 0 skips the whole table and uses the plain corners.
			if(anAnnotationItem.getRotation() != 0)
			{
				// pick the three reference corners from the document rotation, the item rotation,
				// the item orientation and the flip
				switch (rotation)
				{
				case 0:
					if(anAnnotationItem.getRotation() == 90)
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
						case 2:
							if(flip == 0 || flip == 2)
							{
								// This shifts the box one width to the left of aRect. With x 10
								// and width 30, location1 is at x -20 and location2 at x 10, so
								// the width stays 30 and the origin moves to -20.
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							else if (flip == 1 || flip == 3)
							{
								// Both x points lie right of aRect. With x 10 and width 30,
								// location1 is at x 40 and location2 at x 70, so the width stays
								// 30 and the origin moves to 40.
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							break;
						default:
							if (flip == 1 || flip == 3)
							{							
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 0 || flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							break;
						}
						handledCase = true;
					}
					else if(anAnnotationItem.getRotation() == 180)
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if(flip == 0)
							{
								// This shifts the box one width left and one height up. With x 10,
								// y 20, width 30 and height 40, the origin input becomes
								// (-20,-20).
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if (flip == 1)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y- aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
							}
							else if (flip == 2)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							else if (flip == 3)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							break;
						case 1:
							if(flip == 0)
							{
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							else if (flip == 1)
							{
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							else if (flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							else if (flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							break;
						case 2:
						case 3:
							// Orientations 2 and 3 use the unshifted corners, the same as the
							// fallback, whatever the flip.
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						default:
							// unknown orientation
							break;
						}
						handledCase = true;
					}
					else if(anAnnotationItem.getRotation() == 270)
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if(flip == 2 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								// Multiplying by 2L computes in long, so doubling the height
								// cannot wrap around the way int arithmetic could. The point lies
								// two heights below aRect.y.
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height * 2L, aGraphics);
							}
							else if (flip == 0 || flip == 1)
							{							
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							// falls through
						case 1:
							if(flip == 2 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height * 2L, aGraphics);
							}
							else if (flip == 0 || flip == 1)
							{							
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							break;
						case 2:
						case 3:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							// Here location3 lies above location2. Math.abs below still yields
							// aRect.height.
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							break;
						default:
							// unknown orientation
							break;
						}
						handledCase = true;
					}
					break;
				case 90:
					if(anAnnotationItem.getRotation() == 90)
					{
						// Here handledCase is set only inside a matched item rotation. Under
						// document rotation 90, any item rotation other than 90, 180 or 270 takes
						// the plain-corner fallback.
						handledCase = true;
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
						case 2:
							if(flip == 0 || flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
							}
							else if (flip == 1 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							break;
						case 1:
						case 3:
							if (flip == 1 || flip == 3)
							{							
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 0 || flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
							}
							break;
						default:
							// unknown orientation
							break;
						}
					}
					else if(anAnnotationItem.getRotation() == 180)
					{
						handledCase = true;
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if (flip == 0)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
							}
							else if(flip == 1)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							else if(flip == 2)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if(flip == 3)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							break;
						case 1:
							if (flip == 0)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 1)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 2)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
							}
							else if (flip == 3)
							{							
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							break;
						case 2:
						case 3:
							if (flip == 0)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if (flip == 1)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if (flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if (flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							break;
						default:
							// unknown orientation
							break;
						}
					}
					else if(anAnnotationItem.getRotation() == 270)
					{
						handledCase = true;
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							// Any flip other than 2 or 3 takes this arm, including values outside
							// 0 to 3.
							if (flip != 2 && flip != 3)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							else
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							break;
						case 1:
							if (flip == 1 || flip == 0)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 2 || flip == 3)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							break;
						case 2:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						case 3:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						default:
							// unknown orientation
							break;
						}
					}
					break;
				case 180:
					if(anAnnotationItem.getRotation() == 90)
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
						case 2:
							if(flip == 0 || flip == 2)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							else if (flip == 1 || flip == 3)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							break;
						case 1:
						case 3:
							if (flip == 1 || flip == 3)
							{							
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 0 || flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
							}
							break;
						default:
							// unknown orientation
							break;
						}						
					}
					else if(anAnnotationItem.getRotation() == 270)
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if(flip == 0 || flip == 1)
							{
								// Here location1 and location2 also differ in y. Only their x
								// difference counts, plus the y difference from location2 to
								// location3, so the result has aRect's size with its origin at (x,
								// y + height).
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if (flip == 2 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							break;
						case 1:
							if (flip == 2 || flip == 3)
							{							
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height * 2L, aGraphics);
							}
							else if(flip == 0 || flip == 1)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							break;
						case 2:
						case 3:
							if(flip == 2 || flip == 1)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 0 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							break;
						default:
							// unknown orientation
							break;
						}
					}
					else if(anAnnotationItem.getRotation() == 0)
					{
						location1 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
						location2 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
						location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
						
						// flipping does not change the handles for this case
					}
					else if(anAnnotationItem.getRotation() == 180)
					{						
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if(flip == 0)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if (flip == 1)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if (flip == 2)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if (flip == 3)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							break;
						case 1:
							if (flip == 0 || flip == 1)
							{							
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							else if(flip == 2 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							}
							break;
						case 2:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						case 3:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						default:
							// unknown orientation
							break;
						}						
					}
					// Unlike case 90, this marks the case handled for every non-zero item
					// rotation, so the plain-corner fallback is never taken while the document is
					// at 180.
					handledCase = true;
					break;
				case 270:
					// As with 180, the case is marked handled before the item rotation is tested,
					// so the fallback is never taken for a document at 270.
					handledCase = true;
					if(anAnnotationItem.getRotation() == 270)
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if(flip == 2 || flip == 3)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if (flip == 0 || flip == 1)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
							}
							break;
						case 1:
							if (flip == 2 || flip == 3)
							{							
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width * 2L, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width * 2L, aRect.y- aRect.height, aGraphics);
							}
							else if(flip == 0 || flip == 1)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
							}
							break;
						case 2:
						case 3:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						default:
							// unknown orientation
							break;
						}						
					}
					else if(anAnnotationItem.getRotation() == 180)						
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
							if(flip == 0)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							else if (flip == 1)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if (flip == 2)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y + aRect.height + aRect.height, aGraphics);
							}
							else if (flip == 3)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width + aRect.width, aRect.y, aGraphics);
							}
							break;
						case 1:
							if (flip == 0)
							{							
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 1)
							{
								location1 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 2)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
							}
							else if (flip == 3)
							{
								location1 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics); 
								location2 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics);
							}
							break;
						case 2:
							if (flip == 0)
							{							
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 1)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							break;
						case 3:
							if (flip == 0)
							{							
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							}
							else if(flip == 1)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics);
							}
							else if(flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
								location2 = offsetForClip(aRect.x - aRect.width, aRect.y, aGraphics);
								location3 = offsetForClip(aRect.x - aRect.width, aRect.y - aRect.height, aGraphics);
							}
							break;
						default:
							// unknown orientation
							break;
						}						
					}
					else if(anAnnotationItem.getRotation() == 0)
					{
						location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
						location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
						location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
					}
					else if(anAnnotationItem.getRotation() == 90)						
					{
						switch (anAnnotationItem.getOrientation())
						{
						case 0:
						case 2:
							if(flip == 0 || flip == 2)
							{
								location1 = offsetForClip(aRect.x, aRect.y + aRect.height, aGraphics);
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y, aGraphics);
							}
							else if (flip == 1 || flip == 3)
							{
								location1 = offsetForClip(aRect.x, aRect.y - aRect.height, aGraphics); 
								location2 = offsetForClip(aRect.x + aRect.width, aRect.y - aRect.height, aGraphics);
								location3 = offsetForClip(aRect.x, aRect.y - aRect.height - aRect.height, aGraphics);
							}
							break;
						case 1:
						case 3:
							location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
							location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
							location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);
							break;
						default:
							// unknown orientation
							break;
						}						
					}
					break;
				default:
					// unknown rotation
					break;
				}
			}			
		}
		if(!handledCase)
		{
			location1 = offsetForClip(aRect.x, aRect.y, aGraphics);
			location2 = offsetForClip(aRect.x + aRect.width, aRect.y, aGraphics);
			location3 = offsetForClip(aRect.x + aRect.width, aRect.y + aRect.height, aGraphics);			
		}

		
		// The box is read off the three points. Its origin is location1, its width is the x
		// distance from location1 to location2, and its height is the y distance from location2 to
		// location3. So location2 is the shared corner, and neither the y of location1 nor the x
		// of location3 affects the size. Take aRect at x 10, y 20, width 30, height 40 with the
		// plain corners. The offsetForClip inputs are (10,20), (40,20) and (40,60), which differ
		// by a width of 30 and a height of 40.
		result.x = location1.xCoord;
		result.y = location1.yCoord;
		// Math.abs keeps the width and height non-negative when location2 lies left of location1
		// or location3 lies above location2. For example, with document 90 and item 90,
		// orientation 0 and flip 0, x 10 and width 30 give location1 x 10 and location2 x -20. The
		// width is |-20 - 10| = 30, while the origin stays at the right edge, x 10.
		result.width = Math.abs(location2.xCoord - location1.xCoord);
		result.height = Math.abs(location3.yCoord - location2.yCoord);
		return result;
	}

    private final PolygonShape transformShape(PolygonShape shape, GraphicsWrapper wrapper) {
        return transformShapeWith(shape, wrapper.getGraphics());
    }

    /**
     * A null shape yields an empty polygon, never null.
     */
    private final PolygonShape transformShapeWith(PolygonShape shape, Graphics g) {
        PolygonShape result = new PolygonShape();
        if (shape != null) {
            int size = shape.size();
            for (int i = 0; i < size; i++) {
                result.addLongPoint(offsetForGraphics(shape.getPoint(i), g));
            }
        }
        return result;
    }

    /**
     * The length is scaled by the view scale and truncated toward zero. When locked, it is also
     * rescaled from the item's stored dimension to the result's pixel size. Width is checked
     * first; height is used only when the widths match. Example: 50 at scale 2.0 gives 100, and
     * with a stored width of 1000 and a pixel width of 500 that becomes 100 * 500 / 1000 = 50.
     */
    public final long scaleLength(long dimension, Annotation item, ImageResult result) {
        long base = (long) (dimension * this.scale);
        Dimension dim = null;
        if (!locked)
            return base;
        dim = item != null ? item.getDimension() : null;
        if (dim == null || result == null)
            return base;
        if (dim.width != result.getPixelWidth())
            return base * result.getPixelWidth() / dim.width;
        if (dim.height != result.getPixelHeight())
            return base * result.getPixelHeight() / dim.height;
        return base;
    }

    public final void drawAnnotation(Component c, StatusListener2 listener, Annotation item, double scale, int hitIndex,
            int flipFlags, int hitCount, ImageResult result, Document2 doc2) throws Exception {
        boolean updated = updateViewState(scale, hitIndex, flipFlags, hitCount, result);
        // The item is repainted when the view state reports a change or the item itself asks for
        // an update.
        if (updated || item.requiresUpdate()) {
            paintAnnotation(c, listener, item, result, doc2);
        }
    }

    protected final void paintAnnotation(Component c, StatusListener2 listener, Annotation item, ImageResult result,
            AnnotationContext host2) throws Exception {
        if (item != null) {
            // Geometry is recomputed only for active items whose index lookup for the current
            // hitCount returns that same hitCount. The outline below is set for every non-null
            // item.
            if (item.isActive() && item.getIndexOf(this.hitCount) == this.hitCount) {
                item.applyFilter(host2, listener, result, this.documentKey, host2);
                switch (item.getKind()) {
                    case 1:
                        item.setPrimaryBounds(transformRect(item.getBoundsRect(), item, result));
                        break;
                    case 3:
                    case 6:
                        item.setShapeBounds(transformPath(item.getShapeSource(), item, result));
                        break;
                    case 2:
                        item.setPointA(transformPoint(item.getPointA(), item, result));
                        item.setWidthValue(scaleLength(item.getWidthSource(), item, result));
                        item.setHeightValue(scaleLength(item.getHeightSource(), item, result));
                        break;
                    case 4:
                    case 5:
                        item.setPointA(transformPoint(item.getPointA(), item, result));
                        item.setPointB(transformPoint(item.getPointB(), item, result));
                        break;
                    case 7:
                    case 9:
                        item.setPointA(transformPoint(item.getPointA(), item, result));
                        if (item.hasExtra()) {
                            long ew;
                            long eh;
                            if (item.isSquareMode()) {
                                // The extra region is kept at least 1 by 1 in square mode and at
                                // least 20 by 20 otherwise. For example, an extra width of 5
                                // becomes 20.
                                ew = Math.max(item.getExtraWidth(), 1L);
                                eh = Math.max(item.getExtraHeight(), 1L);
                            } else {
                                ew = Math.max(item.getExtraWidth(), 20L);
                                eh = Math.max(item.getExtraHeight(), 20L);
                            }
                            LongPoint origin = item.getPointA();
                            // The region is anchored at pointA as returned after the setPointA
                            // call above.
                            AwtRectangle region = new AwtRectangle(origin.xCoord, origin.yCoord, ew, eh);
                            item.setExtraBounds(new AwtRectangle(transformRect(region, item, result)));
                        }
                        break;
                    default:
                        break;
                }
            }
            if (item.getKind() == 9 && !item.isOutlineEnabled()) {
                if (item.getKind() == 9)
                    item.setOutline(computeScale(item, result, host2.isSeparateThumbnails(), host2));
            } else {
                item.setOutline(computeScale(item, result, host2.isSeparateThumbnails(), host2));
            }
        }
    }

    public final void setTimeRange(long start, long end) {
        this.lastTime = start;
        this.offsetY = end;
    }

    public final void paintAnnotations(Component c, StatusListener2 listener, AnnotationList items, double scale, int hitIndex,
            int flipFlags, int hitCount, ImageResult result, AnnotationContext host2) {
        try {
            // A null model or result skips painting entirely. Any failure while painting is
            // printed and not rethrown.
            if (items == null || result == null) return;
            boolean updated = updateViewState(scale, hitIndex, flipFlags, hitCount, result);
            if (updated && items.size() > 0) {
                Described iterator = items.iterator();
                while (iterator.isActive()) {
                    paintAnnotation(c, listener,
                            items.get(iterator.getTitle()),
                            result, host2);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean updateViewState(double scale, int hitIndex, int flipFlags, int hitCount,
            ImageResult result) {
        boolean res = false;
        try {
            if (result != null) {
                int newX;
                int newY;
                if (result.getDisplayWidth() >= result.getDisplayHeight()) {
                    newX = Math.max(result.imageWidth, result.getPixelHeight());
                    newY = result.getPixelWidth();
                } else {
                    newX = result.getPixelHeight();
                    newY = Math.max(result.imageHeight, result.getPixelWidth());
                }
                // The comparison pairs baseX with newY and baseY with newX, exactly as the
                // assignments below do. Keep the two in step, or the change check will always
                // fire.
                if (this.scale != scale || this.hitIndex != hitIndex || this.flipFlags != flipFlags
                        || this.hitCount != hitCount || this.baseX != newY || this.baseY != newX) {
                    this.scale = scale;
                    this.hitIndex = hitIndex;
                    this.flipFlags = flipFlags;
                    // hitCount is stored as at least 1, even when a smaller value was passed.
                    this.hitCount = Math.max(hitCount, 1);
                    this.baseX = newY;
                    this.baseY = newX;
                    res = true;
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }
        return true;
    }

    public static final Color borderColor(Annotation annotation,
            boolean selected, AnnotationContext host, int x, boolean dragging) {
        Color color = annotation.getRawValues();
        // Selection or translucency both cause the color to be adjusted as translucent.
        boolean flag = selected || annotation.isTranslucent();
        return AnnotationDefaults.adjustColor(color, flag, x, dragging);
    }

    public static final Color fillColor(Annotation annotation, boolean selected,
            AnnotationContext host, int x, boolean dragging) {
        Color color = annotation.getDefaultColor();
        // When selected, the configured transparent redaction color replaces the item's default
        // color.
        if (selected)
            color = host.getDocumentConfig()
                    .getColor(ViewerSettings.transparentRedactionColor);
        boolean flag = selected || annotation.isTranslucent();
        return AnnotationDefaults.adjustColor(color, flag, x, dragging);
    }

    public final void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public final void refresh() {
        // With no active tool, refresh does nothing.
        if (this.activeTool != null) {
            this.activeTool.refreshState();
        }
    }

    private final void drawAnnotationBody(ImageResult result, GraphicsWrapper wrapper, Annotation item,
            AnnotationContext host, StatusListener2 listener, boolean persist) throws Exception {
        AwtRectangle oldBounds = item.getCurrentBounds();
        if (isRepaintNeeded(oldBounds, item, wrapper, result)) {
            // When locked, the busy flag is left untouched here. It is cleared only on the
            // no-repaint branch, and only when resetBusyFlag is set.
            if (!locked)
                item.setBusyFlag(true);
            if (item.isMarked()) {
                item.beginEdit();
            }
            PolygonShape mask = getRotatedBounds(wrapper, item);
            AwtRectangle bounds = new AwtRectangle();
            int offset = layoutPosition(item, result);
            if (item.isGroupHead() && (ViewerUtil.isRedactionAllowed()
                    || host.getDocumentConfig().isSet(ViewerSettings.allowAnnotationReverseRedaction))) {
                // Clip regions come from the group's peers that are editable, unmarked and not
                // suppressed. In burn-only mode they must also be burn annotations. Each peer's
                // bounds are transformed with the head item's transform.
                List clipRegions = new ArrayList<>();
                AnnotationList peers = host.getAnnotations(item.getIndexOf(-1));
                Described iterator = peers.iterator();
                boolean burnOnly = host.isBurnMode() && host.isShowBurnOnlyAnnots();
                while (iterator.isActive()) {
                    Annotation peer = peers.get(iterator.getTitle());
                    boolean include = peer.isEditableFlag() && !peer.isMarked() && !peer.isSuppressed();
                    if (include && burnOnly) {
                        include = peer.isBurnAnnotation();
                    }
                    if (include) {
                        AwtRectangle peerBounds = transformRect(peer.getBoundsRect(), item, result);
                        peer.setPrimaryBounds(peerBounds);
                        clipRegions.add(getRotatedBounds(wrapper, peer));
                    }
                }
                // Clipping is set only when at least one peer qualified. Otherwise the shape is
                // drawn unclipped.
                if (!clipRegions.isEmpty()) {
                    wrapper.setElements(
                            (PolygonShape[]) clipRegions.toArray(new PolygonShape[clipRegions.size()]));
                }
            }
            int paintMode;
            // paintMode 1 is chosen for marked, suppressed or inactive items, or for non-burn
            // items in burn mode, but only when redaction or reverse redaction is allowed. In
            // every other case the item's fixed flag alone decides.
            if (item.isEditableFlag()) {
                if (ViewerUtil.isRedactionAllowed() || host.getDocumentConfig()
                        .isSet(ViewerSettings.allowAnnotationReverseRedaction)) {
                    boolean visual = item.isMarked() || item.isSuppressed()
                            || item.isInactive() || host.isBurnMode() && !item.isBurnAnnotation();
                    paintMode = visual ? 1 : 0;
                } else {
                    paintMode = item.isFixed() ? 1 : 0;
                }
            } else {
                paintMode = item.isFixed() ? 1 : 0;
            }
            PolygonShape frame = drawShape(wrapper, mask, item, item.getLayerId(), paintMode != 0,
                    host, offset, false, bounds, null, 0, persist, persist);
            // Clip elements are cleared right after drawing, so they do not affect the selection
            // or later annotations painted with this wrapper.
            wrapper.clearElements();
            if (item.isMarked() && !printing) {
                AwtRectangle area = getBounds4(wrapper, item, frame,
                        host.getComponent(), host,
                        AnnotationGeometry.handleSize(1, item, result, scale, locked),
                        listener);
                if (area != null) {
                    item.setSelectionBounds(area.x, area.y, area.width, area.height);
                }
            }
            item.setBoundsRect(bounds);
        } else if (resetBusyFlag && !locked) {
            item.setBusyFlag(false);
        }
    }

    /**
     * Returns the four corners in clockwise screen order (tl, tr, br, bl), rotated so the first
     * point is the corner that ends up top-left. Any angle other than 90, 180 or 270 keeps the
     * unrotated order.
     */
    private PolygonShape getRotatedBounds(GraphicsWrapper wrapper, Annotation item) {
        AwtRectangle raw = boundsForGraphic(item.getBaseBounds(), wrapper, item);
        LongPoint tl = new LongPoint(raw.x, raw.y);
        LongPoint tr = new LongPoint(raw.x + raw.width, raw.y);
        LongPoint br = new LongPoint(raw.x + raw.width, raw.y + raw.height);
        LongPoint bl = new LongPoint(raw.x, raw.y + raw.height);
        PolygonShape shape = new PolygonShape();
        // corners start at the one that is top-left after rotation
        int angle = ViewerUtil.normalizeAngle(rotation + item.getRotationValue());
        switch (angle) {
            case 90:
                shape.addLongPoint(tr);
                shape.addLongPoint(br);
                shape.addLongPoint(bl);
                shape.addLongPoint(tl);
                break;
            case 180:
                shape.addLongPoint(br);
                shape.addLongPoint(bl);
                shape.addLongPoint(tl);
                shape.addLongPoint(tr);
                break;
            case 270:
                shape.addLongPoint(bl);
                shape.addLongPoint(tl);
                shape.addLongPoint(tr);
                shape.addLongPoint(br);
                break;
            default:
                shape.addLongPoint(tl);
                shape.addLongPoint(tr);
                shape.addLongPoint(br);
                shape.addLongPoint(bl);
                break;
        }
        return shape;
    }

    private final void paintLineAnnotation(ImageResult result, GraphicsWrapper wrapper, Annotation item,
            AnnotationContext host, StatusListener2 listener, boolean persist) throws Exception {
        LongPoint pointA = item.getPointA();
        LongPoint pointB = item.getPointB();
        LongPoint start3 = offsetForGraphic(item.getStartPoint(), wrapper);
        LongPoint end3 = offsetForGraphic(item.getEndPoint(), wrapper);
        // A zero-length line (A equal to B) is never drawn. It only has its busy flag cleared when
        // resetBusyFlag is set.
        boolean hasMovement = pointA.xCoord != pointB.xCoord || pointA.yCoord != pointB.yCoord;
        AwtRectangle oldBounds = item.getOldBounds();
        // With stored old bounds, whether those bounds still need repainting decides the redraw.
        // Without them, any line of non-zero length is redrawn.
        if (hasMovement && oldBounds != null) {
            hasMovement = isRepaintNeeded(oldBounds, item, wrapper, result);
        }
        if (hasMovement) {
            if (!locked)
                item.setBusyFlag(true);
            item.clearOldBounds();
            if (item.isMarked()) {
                item.beginEdit();
            }
            PolygonShape line = new PolygonShape();
            line.addLongPoint(start3);
            line.addLongPoint(end3);
            PolygonShape mainBounds = line.copy();
            PolygonShape arrow1Shape = null;
            PolygonShape arrow2Shape = null;
            PolygonShape outline;
            if (item.getKind() != 5 && !item.isArrow()) {
                outline = line.copy();
            } else {
                outline = new PolygonShape();
                outline.addLongPoint(start3);
                arrow1Shape = new PolygonShape();
                int deltaX = (int) (pointB.xCoord - pointA.xCoord);
                int deltaY = (int) (pointB.yCoord - pointA.yCoord);
                // The angle is measured so that cosine drives the y offset and sine the x offset,
                // which is why p2 and p3 subtract c1y from x and c1x from y. Dividing by a zero
                // deltaX is a double division, so it yields an infinity and atan gives plus or
                // minus half pi instead of throwing. deltaX and deltaY are never both zero here,
                // because hasMovement excludes equal end points. Example for a rightward line
                // (deltaX > 0, deltaY == 0): 1.5pi, plus pi, is 2.5pi, which wraps to 0.5pi.
                double angle = Math.PI * 1.5D - Math.atan((double) deltaY / deltaX);
                if (deltaX > 0 && deltaY > 0) {
                    angle = Math.PI + angle;
                }
                if (deltaX > 0 && deltaY < 0) {
                    angle = Math.PI + angle;
                }
                if (deltaX == 0 && deltaY != 0) {
                    angle = Math.PI + angle;
                }
                if (deltaY == 0 && deltaX > 0) {
                    angle = Math.PI + angle;
                }
                if (angle > 2 * Math.PI) {
                    angle -= 2 * Math.PI;
                }
                // half the opening angle of the arrow head (25 degrees)
                double bandwidth = 0.4363323129985824;
                int headSize = item.getDepthValue();
                if (host.getDocumentConfig().isSet(ViewerSettings.filenetGroup)) {
                    headSize *= 2;
                    if (result.getDisplayWidth() <= 100.0) {
                        headSize = headSize * 100 / 125;
                    }
                }
                // Example: depth 5 and width scale 2 give 20, and the unlocked padding adds 15,
                // for 35. When the doubling setting is on, depth 5 first becomes 10, then 10 * 100
                // / 125 = 8 if the display width is at most 100.
                int arrowSize = headSize * 2 * item.getWidthScale();
                if (!locked) {
                    if (result.isScaled()) {
                        arrowSize += 15 * result.getDpiValue();
                    } else {
                        arrowSize += 15;
                    }
                }
                // Worked example with arrowSize 40 at angle 0.5pi: c1 = (-16, 36) and c2 = (16,
                // 36) after int truncation. That puts the barbs at B + (-36, +16) and B + (-36,
                // -16), pointing back along the shaft and symmetric about it.
                int c1x = (int) (arrowSize * Math.cos(angle + bandwidth));
                int c1y = (int) (arrowSize * Math.sin(angle + bandwidth));
                int c2x = (int) (arrowSize * Math.cos(angle - bandwidth));
                int c2y = (int) (arrowSize * Math.sin(angle - bandwidth));
                LongPoint p1 = new LongPoint(pointB.xCoord, pointB.yCoord);
                LongPoint p2 = new LongPoint(pointB.xCoord - c1y, pointB.yCoord - c1x);
                LongPoint p3 = new LongPoint(pointB.xCoord - c2y, pointB.yCoord - c2x);
                PolygonShape shaft = new PolygonShape();
                if (!item.isArrow()) {
                    // a single head: the shaft stops at the middle of the head's base
                    shaft.addLongPoint(pointA);
                    shaft.addPoint((int) (pointB.xCoord - arrowSize / 2 * Math.cos(Math.PI / 2 - angle)),
                            (int) (pointB.yCoord - arrowSize / 2 * Math.sin(Math.PI / 2 - angle)));
                } else {
                    shaft.addLongPoint(pointA);
                    shaft.addLongPoint(pointB);
                }
                line = transformShape(transformPath(shaft, item, result), wrapper);
                LongPoint head1 = offsetForGraphic(transformPoint(p1, item, result), wrapper);
                LongPoint head2 = offsetForGraphic(transformPoint(p2, item, result), wrapper);
                LongPoint head3 = offsetForGraphic(transformPoint(p3, item, result), wrapper);
                arrow1Shape.addLongPoint(head1);
                arrow1Shape.addLongPoint(head2);
                arrow1Shape.addLongPoint(head3);
                mainBounds.addLongPoint(head1);
                mainBounds.addLongPoint(head2);
                mainBounds.addLongPoint(head3);
                outline.addLongPoint(head1);
                Rectangle arrowBb = arrow1Shape.getBoundingBox();
                Rectangle bb = mainBounds.getBoundingBox();
                // The head's box always lies inside mainBounds' box, so an equal or larger area
                // means the head spans the whole line.
                if (arrowBb.width * arrowBb.height >= bb.width * bb.height) {
                    item.setHeadCoversLine(true);
                } else {
                    item.setHeadCoversLine(false);
                }
                if (item.isArrow()) {
                    LongPoint q1 = new LongPoint(pointA.xCoord, pointA.yCoord);
                    LongPoint q2 = new LongPoint(pointA.xCoord + c1y, pointA.yCoord + c1x);
                    LongPoint q3 = new LongPoint(pointA.xCoord + c2y, pointA.yCoord + c2x);
                    LongPoint tail1 = offsetForGraphic(transformPoint(q1, item, result), wrapper);
                    LongPoint tail2 = offsetForGraphic(transformPoint(q2, item, result), wrapper);
                    LongPoint tail3 = offsetForGraphic(transformPoint(q3, item, result), wrapper);
                    arrow2Shape = new PolygonShape();
                    arrow2Shape.addLongPoint(tail1);
                    arrow2Shape.addLongPoint(tail2);
                    arrow2Shape.addLongPoint(tail3);
                    mainBounds.addLongPoint(tail1);
                    mainBounds.addLongPoint(tail2);
                    mainBounds.addLongPoint(tail3);
                    outline.addLongPoint(tail1);
                    try {
                        // The length is taken from the untransformed shaft, so it is in item
                        // coordinates, not screen coordinates.
                        LongPoint pt1 = shaft.getPoint(0);
                        LongPoint pt2 = shaft.getPoint(1);
                        long dx = pt2.xCoord - pt1.xCoord;
                        long dy = pt2.yCoord - pt1.yCoord;
                        item.setLength(Math.sqrt(dx * dx + dy * dy));
                    } catch (Exception e1) {
                        jiLogManager.handleException(logName, e1);
                    }
                }
            }
            PolygonShape allPoints = new PolygonShape(line);
            if (arrow1Shape != null) {
                for (int i = 0; i < arrow1Shape.size(); i++) {
                    allPoints.addLongPoint(arrow1Shape.getPoint(i));
                }
            }
            if (arrow2Shape != null) {
                for (int i = 0; i < arrow2Shape.size(); i++) {
                    allPoints.addLongPoint(arrow2Shape.getPoint(i));
                }
            }
            AwtRectangle totalBounds = new AwtRectangle(allPoints.getBounds());
            boolean visible = isRepaintNeeded(totalBounds, item, wrapper, result);
            item.setBoundsRect(totalBounds);
            if (visible) {
                boolean drawLine = true;
                AwtRectangle headBounds = null;
                AwtRectangle previousArrowBounds = null;
                if (arrow1Shape != null) {
                    if (headBounds == null) {
                        headBounds = new AwtRectangle();
                    }
                    if (item.isArrow()) {
                        PolygonShape side1 = new PolygonShape();
                        side1.addLongPoint(arrow1Shape.getPoint(0));
                        side1.addLongPoint(arrow1Shape.getPoint(1));
                        drawShape(wrapper, side1, item, false, false, host, 1, false, headBounds, null, 0, persist, persist);
                        PolygonShape side2 = new PolygonShape();
                        side2.addLongPoint(arrow1Shape.getPoint(0));
                        side2.addLongPoint(arrow1Shape.getPoint(2));
                        drawShape(wrapper, side2, item, false, false, host, 1, false, headBounds, null, 0, persist, persist);
                    } else {
                        drawShape(wrapper, arrow1Shape, item, true, true, host, 1, false, headBounds, null, 0, persist,
                                persist);
                        // Clipping is attempted only on a two-point line, the form the shaft has
                        // here.
                        if (line.size() == 2) {
                            int[] xpoints = line.xpoints;
                            int[] ypoints = line.ypoints;
                            LongPoint lineStart = line.getPoint(0);
                            LongPoint lineEnd = line.getPoint(1);
                            if (arrow1Shape.contains(lineStart.xCoord, lineStart.yCoord)
                                    && arrow1Shape.contains(lineEnd.xCoord, lineEnd.yCoord)) {
                                // the line lies entirely inside the filled head
                                drawLine = false;
                            } else {
                                // clip the line where it meets the base of the head
                                LongPoint crossing = intersectLines(arrow1Shape.getPoint(1), arrow1Shape.getPoint(2),
                                        lineStart, lineEnd);
                                // Whichever end lies inside the head is moved onto the head's
                                // base. If neither end is inside, end 1 is moved.
                                if (crossing != null) {
                                    if (arrow1Shape.contains(lineStart.xCoord, lineStart.yCoord)) {
                                        xpoints[0] = (int) crossing.xCoord;
                                        ypoints[0] = (int) crossing.yCoord;
                                    } else {
                                        xpoints[1] = (int) crossing.xCoord;
                                        ypoints[1] = (int) crossing.yCoord;
                                    }
                                }
                            }
                        }
                    }
                    previousArrowBounds = item.getArrowBounds();
                }
                if (arrow2Shape != null) {
                    if (headBounds == null) {
                        headBounds = new AwtRectangle();
                    }
                    if (item.isArrow()) {
                        PolygonShape side1 = new PolygonShape();
                        side1.addLongPoint(arrow2Shape.getPoint(0));
                        side1.addLongPoint(arrow2Shape.getPoint(1));
                        drawShape(wrapper, side1, item, false, false, host, 1, false, headBounds, null, 0, persist, persist);
                        PolygonShape side2 = new PolygonShape();
                        side2.addLongPoint(arrow2Shape.getPoint(0));
                        side2.addLongPoint(arrow2Shape.getPoint(2));
                        drawShape(wrapper, side2, item, false, false, host, 1, false, headBounds, null, 0, persist, persist);
                    }
                    previousArrowBounds = item.getArrowBounds();
                }
                AwtRectangle lineBounds = new AwtRectangle();
                if (drawLine) {
                    drawShape(wrapper, line, item, false, true, host, layoutPosition(item, result), false, lineBounds,
                            null, 0, persist,
                            persist && item.getLineStyle() != 4 && item.getLineStyle() != 5);
                }
                // The union keeps the arrow area recorded before the line was drawn, together with
                // whatever the line draw left in it.
                if (previousArrowBounds != null) {
                    AwtRectangle merged = item.getArrowBounds().union(previousArrowBounds);
                    item.setArrowBounds(merged.x, merged.y, merged.width, merged.height);
                }
                // Only two opposite corners of each rectangle are added. That is enough for
                // getBounds to return the box enclosing the head, plus the line when it was drawn.
                if (headBounds != null) {
                    PolygonShape combined = new PolygonShape();
                    combined.addPoint((int) headBounds.x, (int) headBounds.y);
                    combined.addPoint((int) (headBounds.x + headBounds.width), (int) (headBounds.y + headBounds.height));
                    if (drawLine) {
                        combined.addPoint((int) lineBounds.x, (int) lineBounds.y);
                        combined.addPoint((int) (lineBounds.x + lineBounds.width),
                                (int) (lineBounds.y + lineBounds.height));
                    }
                    lineBounds = new AwtRectangle(combined.getBounds());
                }
                item.setBoundsRect(lineBounds);
                if (item.isMarked()) {
                    item.setSelectionBounds(lineBounds);
                    // A horizontal or vertical line is passed to selection painting as
                    // non-diagonal.
                    boolean diagonal = true;
                    if (pointA.xCoord == pointB.xCoord || pointA.yCoord == pointB.yCoord) {
                        diagonal = false;
                    }
                    // Selection handles are never painted while printing.
                    if (!printing) {
                        AwtRectangle area = paintAnnotation(wrapper, item, outline, host.getComponent(), host,
                                AnnotationGeometry.handleSize(1, item, result, scale, locked), allPoints, diagonal,
                                listener, false, false);
                        if (area != null) {
                            item.setSelectionBounds(area.x, area.y, area.width, area.height);
                        }
                    }
                }
            }
        } else if (resetBusyFlag && !locked) {
            item.setBusyFlag(false);
        }
    }
		
	private final void drawAnnotation(
    	ImageResult g, GraphicsWrapper o, Annotation p, AnnotationContext context, StatusListener2 reporter, boolean isExport
	) throws Exception {
        int increment1 = 0;
		int increment2 = 0;
		PolygonShape shape = p.getShape();
		
		if (p.getType() == 8)
		{
			increment1 = arrowSize;
			increment2 = arrowSize;
			if (p.isScaledToImage())
			{	LongPoint topLeft = transformCoords(
					p.getOriginX() * g.getImageWidth() / p.getImageSize().width,
                    p.getOriginY() * g.getImageHeight() / p.getImageSize().height,
                        p, g
                );
				shape = new PolygonShape(p.getBoundsAt(
                        topLeft.xCoord,
                        topLeft.yCoord,
                        p.getWidth(),
                        p.getHeight()
                ));
			}
		}
		
		PolygonShape shape2 = transformShape(shape, o);

		AwtRectangle bounds = new AwtRectangle(shape2.getBounds());
        int increment3 = p.getBorderWidth();
        // A border wider than 1 replaces the arrow padding. For example, border 3 gives 15 px per
        // side, and width grows by 30 + arrowSize / 2.
        if (increment3 > 1)
		{
			increment1 = increment3 * 5;
		}
		bounds.x -= increment1;
		bounds.y -= increment1;
        bounds.width += increment1 * 2 + arrowSize / 2;
        bounds.height += increment1 * 2 + arrowSize / 2;
		
		// Shapes outside the repaint area are not drawn. They are marked undrawn only after a
		// move.
		if (isRepaintNeeded(bounds, p, o, g))
		{ 		
			// A locked editor leaves the drawn flag unchanged both here and in the else branch
			// below.
			if (!locked)
			{
				p.setDrawn(true);
			}
			
			if (p.isSelected())
			{
				// Selection bounds are cleared before redrawing and only set again when getBounds4
				// returns non-null.
				p.clearSelectionBounds();
			}
		
			AwtRectangle rect = new AwtRectangle();
            boolean flag = p.isHollow();
			
            int position = layoutPosition(p, g);

            boolean b = p.getType() != 10;

			PolygonShape shape3 = drawShape(
				o, shape2, p, flag, p.isOpenPath(), context, position, false, rect,
				null, 0, isExport, b
			);

			if (p.isAngle() && shape2.size() == 3)
			{
				LongPoint point1 = shape2.getPoint(0);
				LongPoint point2 = shape2.getPoint(1);
				LongPoint point3 = shape2.getPoint(2);

                // Sets the arc size. For example, scale 1 and position 2 give 29. While scale is
                // still 0 this is just 2 * position, and it is never below 1.
                int num1 = (int) Math.round(25 * scale + 2 * position);
                num1 = Math.max(num1, 1);

				double a1 = 0;
				double a2 = 0;
				try
				{
					a1 = angleBetween(point1, point2, p);
					a2 = angleBetween(point3, point2, p);

					// Swapping the rays turns a nonzero angle x into 360 − x.
					if (p.isReversed())
					{
						double temp = a1;
						a1 = a2;
						a2 = temp;
					}

					// Measures from a2 round to a1 so the result is never negative. For example,
					// a1 = π/2 and a2 = π give π/2 − π + 2π = 3π/2, stored as 270 degrees.
					double num2;
					if (a2 > a1)
					{
						num2 = a1 - (a2 - Math.PI * 2);
					}
					else
					{
						num2 = a1 - a2;
					}

					p.setAngle(360 * num2 / (Math.PI * 2));
				}
				catch(Exception e)
				{ jiLogManager.handleException(logName, e); }

				PolygonShape pp = new PolygonShape();

                pp.addLongPoint(new LongPoint(rect.x, rect.y ));
				pp.addLongPoint(new LongPoint(rect.x + rect.width, rect.y + rect.height ));

				Rectangle plgRect = shape3.getBounds();

                // The arc is skipped unless the drawn shape is wider and taller than the arc
                // itself.
                if (plgRect.width > num1 && plgRect.height > num1)
				{
					PolygonShape plg = drawCircle
					(
						o, (int)point2.xCoord, (int)point2.yCoord,
                            num1, num1, position,
						p, context, reporter, a1, a2, isExport
					);

					pp.addPolygon(plg);
					rect = new AwtRectangle(pp.getBounds());

					// Thin strokes get one extra pixel on each side so the arc edge is not
					// clipped.
					if (position <= 2)
					{
						rect.x -= 1;
						rect.y -= 1;
						rect.width += 2;
						rect.height += 2;
					}
				}
			}
			
			if (p.getType() == 8)
			{
                PolygonShape resultShape = new PolygonShape(shape3);
                if (p.isCollapsed())
				{
					int __position = layoutPosition(p, g);
					PolygonShape shape5 = p.getOutline();
					if	(p.isScaledToImage())
					{
						LongPoint topLeft = transformCoords(
							p.getOriginX() * g.getImageWidth() / p.getImageSize().width,
						    p.getOriginY() * g.getImageHeight() / p.getImageSize().height,
						        p, g
						);
                        shape5 = new PolygonShape(p.getBoundsAt(
								topLeft.xCoord,
							    topLeft.yCoord,
							    p.getWidth(),
								p.getHeight()
						));
					}

					Color pColor = pickColor(p, isExport, context).darker();
					Color labelColor = Color.black;

					// Overwrites the arrowSize field. The padding at the top of the next call and
					// the value passed to activeTool.paint both use this value, not the initial 4.
					arrowSize = (shape5.getBounds().width / 6);
                    AwtRectangle curRect = new AwtRectangle();
					PolygonShape _pp = p.getOutline().copy();

					if	(p.isScaledToImage())
					{
						LongPoint topLeft = transformCoords(
							p.getOriginX() * g.getImageWidth() / p.getImageSize().width,
						    p.getOriginY() * g.getImageHeight() / p.getImageSize().height,
						        p, g
                        );
						_pp = new PolygonShape(p.getBoundsAt(
								topLeft.xCoord,
							    topLeft.yCoord,
							    p.getWidth(),
								p.getHeight()
						));
					}
					// The outline must have at least four points here, and at least five in the
					// other branch, for the getPoint calls below.
					_pp.translate(arrowSize / 2, arrowSize / 2);

					PolygonShape arrowShape = new PolygonShape();

					LongPoint point11 = _pp.getPoint(1);
					LongPoint point22 = _pp.getPoint(2);
					LongPoint point33 = _pp.getPoint(3);

					arrowShape.addPoint((int)point11.xCoord, (int)point11.yCoord + arrowSize / 2);
					arrowShape.addPoint((int)point22.xCoord, (int)point22.yCoord);
					arrowShape.addPoint((int)(point33.xCoord + arrowSize / 2), (int)point33.yCoord);
					int width = 1 + (int) scaleLength(arrowSize, p, g);
					AwtRectangle rect2 = new AwtRectangle();

					PolygonShape plg = null;

					// Coordinates from transformCoords are already in image space, so
					// transformPath is applied only in the other case.
					if (p.isScaledToImage())
					{
						plg = drawShape(
							o, transformShape(arrowShape, o), p, false, false, context,
                                width, false, rect2, labelColor, width, isExport, isExport
						);
					}
					else
					{
						plg = drawShape(
							o, transformShape(transformPath(arrowShape, p, g), o), p, false, false,
                                context, width, false, rect2, labelColor, width, isExport, isExport
						);
					}
					resultShape.addPolygon(plg);

                    drawShape(
							o, shape2, p, p.isHollow(), p.isOpenPath(), context, layoutPosition(p, g), false,
                                curRect, null, 0, isExport, isExport
					);
					drawShape(
							o, shape3, p, true, false, context, __position, false,
                                new AwtRectangle(), pColor, 1, isExport, isExport
                    );

                }
                else
				{
                	int __position = layoutPosition(p, g);
					PolygonShape shape5 = p.getOutline();
					if	(p.isScaledToImage())
					{
						LongPoint topLeft = transformCoords(
							p.getOriginX() * g.getImageWidth() / p.getImageSize().width,
						    p.getOriginY() * g.getImageHeight() / p.getImageSize().height,
						        p, g
						);
                        shape5 = new PolygonShape(p.getBoundsAt(
                               topLeft.xCoord,
                               topLeft.yCoord,
                               p.getWidth(),
                               p.getHeight()
                        ));
					}
					LongPoint point2 = shape5.getPoint(2);
					LongPoint point3 = shape5.getPoint(3);

					Color pColor = pickColor(p, isExport, context).darker();
					// Export passes a null label color only in this branch. The collapsed branch
					// always passes black.
					Color labelColor = isExport ? null : Color.black;

                    arrowSize = (shape5.getBounds().width / 6);
                    AwtRectangle curRect2 = new AwtRectangle();
                    PolygonShape _pp = p.getOutline().copy();

					if (p.isScaledToImage())
					{
						LongPoint topLeft = transformCoords(
							p.getOriginX() * g.getImageWidth() / p.getImageSize().width,
						    p.getOriginY() * g.getImageHeight() / p.getImageSize().height,
						        p, g
						);
						_pp = new PolygonShape(p.getBoundsAt(
							topLeft.xCoord,
							topLeft.yCoord,
							p.getWidth(),
                            p.getHeight()
						));
					}

					_pp.translate(arrowSize / 2, arrowSize / 2);
					PolygonShape arrowShape = new PolygonShape();

					LongPoint point11 = _pp.getPoint(1);
					LongPoint point22 = _pp.getPoint(2);
					LongPoint point33 = _pp.getPoint(3);
					LongPoint point44 = _pp.getPoint(4);

					arrowShape.addPoint((int)point11.xCoord, (int)point11.yCoord+arrowSize/2);
					arrowShape.addPoint((int)point22.xCoord, (int)point22.yCoord-arrowSize/2);
					arrowShape.addPoint((int)(point33.xCoord-arrowSize/2), (int)point33.yCoord);
					arrowShape.addPoint((int)(point44.xCoord+arrowSize/2), (int)point44.yCoord);

					int width = 1 + (int) scaleLength(arrowSize, p, g);
					
					AwtRectangle temp = new AwtRectangle();

					PolygonShape plg = null;

					if (p.isScaledToImage())
					{
                        plg = drawShape(
                                o, transformShape(arrowShape, o), p, false, false,
                                context, width, false,
                                temp,
                                labelColor, width,
                                isExport, false
                        );
					}
					else
					{
						plg = drawShape(
							o, transformShape(transformPath(arrowShape, p, g), o), p, false, false,
                                context, width, false,
                                temp,
                                labelColor, width,
                                isExport, false
                        );
					}

					resultShape.addPolygon(plg);
                    resultShape.addPolygon(drawShape(
                            o, shape2, p, p.isHollow(), p.isOpenPath(),
                            context, layoutPosition(p, g), false, curRect2, null, 0,
                            isExport, isExport
                    ));

					PolygonShape _pp2 = p.getOutline().copy();

					if (p.isScaledToImage())
					{
						LongPoint topLeft = transformCoords(
							p.getOriginX() * g.getImageWidth() / p.getImageSize().width,
						    p.getOriginY() * g.getImageHeight() / p.getImageSize().height,
						        p, g
						);
						_pp2 = new PolygonShape(p.getBoundsAt(topLeft.xCoord, topLeft.yCoord, p.getWidth(), p.getHeight()));
					}

					LongPoint _point2 = _pp2.getPoint(2);
					LongPoint _point3 = _pp2.getPoint(3);

					PolygonShape shape12 = new PolygonShape();
                    // increment2 still holds the arrowSize value from the start of this call, not
                    // the one reassigned above.
                    shape12.addLongPoint(new LongPoint(point3.xCoord, point2.yCoord+increment2/2));
                    shape12.addPoint((int)_point3.xCoord, (int)_point2.yCoord);
					shape12.addLongPoint(_point2);
					shape12.addLongPoint(_point3);

					AwtRectangle cur4 = new AwtRectangle();

					PolygonShape plg15 = null;

                    if (p.isScaledToImage()) {
                        plg15 = drawShape(
                                o, transformShape(shape12, o), p, false, true, context,
                                __position, false, cur4, pColor, 0,
                                isExport, isExport
                        );
                    }
                    else {
                        plg15 = drawShape(
                                o, transformShape(transformPath(shape12, p, g), o), p, false, true,
                                context, __position, false,
                                cur4,
                                pColor, 0,
                                isExport, isExport
                        );
                    }
					resultShape.addPolygon(plg15);

                    resultShape.addPolygon(drawShape(
                            o, shape3, p, true, false, context,
                            __position, false,
                                new AwtRectangle(), pColor, 1,
                            isExport, isExport
                    ));
				}
				// For this type, the paint and selection bounds become the union of every piece
				// drawn above.
				shape3 = new PolygonShape(resultShape.getBounds());
				rect = new AwtRectangle(resultShape.getBounds());
			}
			
			
			p.setPaintBounds(rect);
			
			if (p.isSelected() && !printing)
			{
				AwtRectangle rect1 = getBounds4(
					o, p, shape3, context.getComponent(), context,
					AnnotationGeometry.handleSize(1, p, g, scale, locked), reporter
				);
				if (rect1 != null)
				{
					p.setSelectionBounds(rect1.x, rect1.y, rect1.width, rect1.height);
				}
			}
			
			// A failure while painting the text is logged so the shape still counts as drawn.
			try
			{
				if (p.getType() == 8 && !p.isTextHidden())
				{
					activeTool.paint(
						o, p, zoom, g, 
						context.getComponent(), this, anchorRect, 
						shape3, arrowSize, active3, rotation
					);
				}
			}catch (Exception e){ jiLogManager.handleException(logName, e); }
		}
		else 
		{
			if (moved && !locked)
			{
				p.setDrawn(false);
			}
		}
	}
	
	/**
	 * Returns the direction from p2 to p1 in [0, 2π). For example, p1 (20,10) and vertex p2
	 * (10,10) give π, and p1 (10,20) with p2 (10,10) give 3π/2.
	 */
	private final double angleBetween(LongPoint p1, LongPoint p2, Annotation annotation)
	{
		double angle = 0;

		// A vertical ray would divide by zero here, so it is given ±π/2 directly.
		if (p1.xCoord-p2.xCoord != 0)
		{
			angle = Math.atan((double)(p1.yCoord - p2.yCoord) /
				(double)(p1.xCoord - p2.xCoord));
		}
		else
		{
			if (p1.yCoord > p2.yCoord)
			{
				angle = -Math.PI/2;
			}
			else
			{
				angle = Math.PI/2;
			}
		}

		if (p1.xCoord > p2.xCoord)
		{
			angle = Math.PI + angle;
		}
		else if (p1.yCoord > p2.yCoord)
		{
			angle = Math.PI * 2 + angle;
		}

		return angle;
	}

	private boolean canShowHandles(Annotation p, GraphicsWrapper g)
	{
		// Handles are shown only while active3 is set, for type 8, in page mode 1.
		return (active3 && p.getType() == 8 &&
				displayMode == 1);
	}

	/**
	 * Fills and strokes the shape, possibly widened to borderWidth, and returns the outline
	 * vertices. As side effects it records point indices, screen and paint bounds on current, and
	 * rewrites outBox. Geometry is computed even when graphics is inactive.
	 */
	protected final PolygonShape drawShape(final GraphicsWrapper graphics, final PolygonShape inputShape,
			final Annotation current, final boolean closed, final boolean filled, final AnnotationContext host,
			final int lineWidth, final boolean option, final AwtRectangle outBox, final Color color, final int width,
			final boolean burnMode, final boolean inArc) throws java.lang.Exception {

		final boolean isActive = graphics.isActive();
		// With burnMode, inArc marks a selected annotation; without inArc it is armed.
		final boolean isSelected = burnMode && inArc;
		final boolean isArmed = burnMode && !inArc;
		// segments are painted one at a time except while a selected annotation is burned
		final boolean paintAllPolyLines = !burnMode || isArmed;
		final boolean isArrow = current.getSubType() == 7;

		// All geometry and bounds use the filtered shape, not inputShape.
		final PolygonShape shape = ViewerUtil.removeOversizedRects(inputShape);

		PolygonShape fillShape = new PolygonShape();
		final PolygonShape borderShape = new PolygonShape();
		Rectangle polyRect = shape.getBounds();
		PolygonShape maskShape = new PolygonShape();
		int borderWidth = lineWidth;

		final boolean isHighlighted = burnMode || current.isHighlighted();
		final boolean drawHandles = canShowHandles(current, graphics);
		final Color fillColor = AnnotationEditor.fillColor(current, burnMode, host, this.displayMode,
				this.burnEnabled);
		final Color borderColor = AnnotationEditor.borderColor(current, burnMode, host, this.displayMode,
				this.burnEnabled);

		Color fillColorFinal2 = null;

		if (color != null) {
			fillColorFinal2 = AnnotationDefaults.adjustColor(color, isHighlighted, this.displayMode,
					this.burnEnabled);
		}
		Color previous = null;
		int previousWidth = 0;

		boolean restored = false;

		// temporarily draw a thin black outline, restored before returning
		if (current.isOutlined() && !isArrow
				&& (burnMode || ((current.getOutline() == null) && (current.getLineWidth() <= 0)))) {
			// The caller's color and width are kept so the end of this method can restore them.
			previous = current.getLineColor();
			previousWidth = current.getLineWidth();
			restored = true;
			current.setLineWidth(1);
			current.setLineColor(Color.black);
		}

		// A positive width overrides lineWidth.
		if (width > 0) {
			borderWidth = width;
		}

		if (filled && isActive) {
			if (drawHandles) {
				graphics.setColorIfActive(ViewerUtil.getHandleColor());
			} else if (isHighlighted) {
				setFillColor(graphics, host, fillColor, fillColorFinal2);
			} else {
				if (fillColorFinal2 != null) {
					graphics.setColorIfActive(fillColorFinal2);
				} else {
					graphics.setColorIfActive(fillColor);
				}
			}
			// Reverse redaction refreshes the region from its source instead of filling, only in
			// server mode or when the document setting allows it.
			if (current.isReverseRedaction()
					&& (ViewerUtil.isServerMode() || (host.getDocumentConfig()
							.isSet(ViewerSettings.allowAnnotationReverseRedaction)))) {
				graphics.refreshRegion(shape.getBounds(), current.getRedactionSource());
			} else {
				graphics.fillPolygon(shape);
			}

			// Only the highlighted branch can have begun XOR mode.
			if (!drawHandles) {
				if (isHighlighted) {
					graphics.endXor();
				}
			}
		}

		if (isActive) {
			if (fillColorFinal2 != null) {
				graphics.setColorIfActive(fillColorFinal2);
			} else {
				graphics.setColorIfActive(borderColor);
			}
		}

		PolygonShape mergedShape;

		// With no line width and no override the outline is the shape itself, and each vertex maps
		// to its own index.
		if ((current.getLineWidth() <= 0) && (width < 1)) {
			mergedShape = shape.copy();
			for (int i = 0; i < shape.size(); i++) {
				current.setPointIndex(i, i);
			}
		} else if (borderWidth <= 2) {
			if (isActive) {
				if (closed) {
					graphics.drawPolygon(shape);
				} else {
					graphics.drawPolyline(shape.xpoints, shape.ypoints, shape.size());
				}
			}
			mergedShape = shape.copy();
			for (int i = 0; i < shape.size(); i++) {
				current.setPointIndex(i, i);
			}
		} else {
			final int n = shape.size();
			final int[] xpoints = shape.xpoints;
			final int[] ypoints = shape.ypoints;
			// Kept as double so odd widths stay exact: 5 gives 2.5.
			final double halfWidth = borderWidth / 2.0;

			if (n < 2) {
				mergedShape = shape.copy();
				for (int i = 0; i < shape.size(); i++) {
					current.setPointIndex(i, i);
				}
			} else if (n >= 3) {
				PolygonShape leftSide = null;
				PolygonShape rightSide = null;

				if (isArmed && isActive) {
					leftSide = new PolygonShape();
					rightSide = new PolygonShape();
				}

				LongPoint lastLeftPt = null;
				LongPoint lastRightPt = null;

				mergedShape = new PolygonShape();

				// A closed annotation starts the outline with its last vertex, so the first
				// widened segment joins back to it.
				if (!current.isOpen()) {
					mergedShape.addPoint(xpoints[n - 1], ypoints[n - 1]);
				}

				for (int i = 0; i < n; i++) {
					try {
						final int leftX = xpoints[i];
						final int leftY = ypoints[i];
						int rightX;
						int rightY;

						// Indices wrap past the end. For n=4, i=2 uses points 3 and 0, and i=3
						// uses points 0 and 1.
						if (i + 1 < n) {
							rightX = xpoints[i + 1];
							rightY = ypoints[i + 1];
						} else {
							rightX = xpoints[0];
							rightY = ypoints[0];
						}

						int nextRightX;
						int nextRightY;

						if (i + 2 < n) {
							nextRightX = xpoints[i + 2];
							nextRightY = ypoints[i + 2];
						} else if (i + 1 < n) {
							nextRightX = xpoints[0];
							nextRightY = ypoints[0];

							// An open line stops at the second-to-last vertex and appends the
							// first point, so the wrap-around segment is never widened. The first
							// and last vertex indices are swapped to match.
							if (!closed) {
								current.setPointIndex(n - 1, 0);
								current.setPointIndex(0, n - 1);
								current.setPointIndex(i, mergedShape.size() - 1);
								mergedShape.addPoint(nextRightX, nextRightY);
								break;
							}
						} else {
							nextRightX = xpoints[1];
							nextRightY = ypoints[1];
						}

						// lengths of this segment and of the next one
						final int deltaX = leftX - rightX;
						final int deltaY = leftY - rightY;
						final int length = (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
						final int deltaX2 = rightX - nextRightX;
						final int deltaY2 = rightY - nextRightY;
						final int length2 = (int) Math.sqrt(deltaX2 * deltaX2 + deltaY2 * deltaY2);

						// Zero-length segments are skipped, so asin never divides by zero. Lengths
						// are truncated to int, so (0,0)→(3,4) gives 5.
						if (length != 0 && length2 != 0) {
							// asin only covers -π/2..π/2. Flipping when the segment runs rightward
							// extends the angle to a full turn, and the checks below keep angles
							// inside 0..2π.
							double angle = Math.asin((double) deltaY / length);
							if (leftX < rightX) {
								angle = Math.PI - angle;
							}
							double normal = angle + Math.PI / 2;
							if (normal < 0.0) {
								normal += 2 * Math.PI;
							}
							double nextAngle = -(Math.asin((double) deltaY2 / length2) - Math.PI / 2);
							if (nextRightX < rightX) {
								nextAngle = 2 * Math.PI - nextAngle;
							}
							double bisector = (normal + nextAngle + 2 * Math.PI) / 2.0;
							if (bisector > 2 * Math.PI) {
								bisector -= 2 * Math.PI;
							}
							double direction = normal + Math.PI / 2;
							if (direction > 2 * Math.PI) {
								direction -= 2 * Math.PI;
							}
							double opposite = bisector + Math.PI;
							if (opposite > 2 * Math.PI) {
								opposite -= 2 * Math.PI;
							}
							final double miterAngle = opposite - direction;
							final double joinAngle = bisector - Math.PI / 2;
							final double startAngle = 2 * Math.PI - normal;

							// corners of the thick segment at its start and at the following point
							final int startOffsetX = (int) (halfWidth * Math.cos(startAngle));
							final int startOffsetY = (int) (halfWidth * Math.sin(startAngle));
							final LongPoint startLeft = new LongPoint(leftX + startOffsetX, leftY - startOffsetY);
							final LongPoint startRight = new LongPoint(leftX - startOffsetX, leftY + startOffsetY);
							final double endAngle = 2 * Math.PI - nextAngle + Math.PI / 2;
							final int endOffsetX = (int) (halfWidth * Math.sin(endAngle));
							final int endOffsetY = (int) (halfWidth * Math.cos(endAngle));
							final LongPoint endRight = new LongPoint(nextRightX + endOffsetX, nextRightY + endOffsetY);
							final LongPoint endLeft = new LongPoint(nextRightX - endOffsetX, nextRightY - endOffsetY);

							// The miter offset is halfWidth divided by cos of the miter angle,
							// stored negative. For borderWidth 6 and miterAngle 0 it is -3; as the
							// cosine nears 0 it grows without bound, hence the clamps below.
							double outerOffset = -(borderWidth / (2.0 * Math.cos(miterAngle)));
							double innerOffset = outerOffset;
							// The turn between this segment and the next, in degrees. A difference
							// of 0.05 rad gives about 2.9, which falls within ±4 and is drawn as a
							// straight join.
							final double turn = 360.0 * (normal - nextAngle) / (2 * Math.PI);

							fillShape = new PolygonShape();

							if (turn <= 4.0 && turn >= -4.0) {
								// nearly straight: join with plain rectangles
								final LongPoint joinLeft = new LongPoint(startLeft.xCoord + (rightX - leftX),
										startLeft.yCoord + (rightY - leftY));
								final LongPoint joinRight = new LongPoint(startRight.xCoord + (rightX - leftX),
										startRight.yCoord + (rightY - leftY));

								if (current.isOpen()) {
									if (mergedShape.size() > 0) {
										current.setPointIndex(i, mergedShape.size() - 1);
									} else {
										current.setPointIndex(i, n - 1);
									}
								}

								mergedShape.addLongPoint(joinLeft);
								fillShape.addLongPoint(startLeft);
								fillShape.addLongPoint(joinLeft);
								fillShape.addLongPoint(joinRight);
								fillShape.addLongPoint(startRight);
								borderShape.addLongPoint(startLeft);
								borderShape.addLongPoint(joinLeft);
								borderShape.addLongPoint(joinRight);
								borderShape.addLongPoint(startRight);

								if (isActive && paintAllPolyLines) {
									graphics.fillPolygon(fillShape);
								}

								fillShape = new PolygonShape();
								fillShape.addLongPoint(endRight);
								fillShape.addLongPoint(joinLeft);
								fillShape.addLongPoint(joinRight);
								fillShape.addLongPoint(endLeft);
								borderShape.addLongPoint(endRight);
								borderShape.addLongPoint(joinLeft);
								borderShape.addLongPoint(joinRight);
								borderShape.addLongPoint(endLeft);

								if (isActive && paintAllPolyLines) {
									graphics.fillPolygon(fillShape);
								}
							} else {
								// Turns from 0 to 180 degrees clamp the inner offset to
								// ±borderWidth, and all others clamp the outer one, so a sharp
								// corner cannot throw a point far from the line.
								if (!(turn > 180.0) && !(turn < 0.0)) {
									if (innerOffset < 0.0) {
										innerOffset = Math.max(innerOffset, -borderWidth);
									} else {
										innerOffset = Math.min(innerOffset, borderWidth);
									}
								} else if (outerOffset < 0.0) {
									outerOffset = Math.max(outerOffset, -borderWidth);
								} else {
									outerOffset = Math.min(outerOffset, borderWidth);
								}

								final LongPoint prevQuadrantWidthPoint = new LongPoint(
										(int) (rightX + outerOffset * Math.cos(joinAngle)),
										(int) (rightY + outerOffset * Math.sin(joinAngle)));
								final LongPoint oneQuadrantHeightPoint = new LongPoint(
										(int) (rightX - innerOffset * Math.cos(joinAngle)),
										(int) (rightY - innerOffset * Math.sin(joinAngle)));

								fillShape.addLongPoint(startLeft);
								fillShape.addLongPoint(prevQuadrantWidthPoint);
								fillShape.addLongPoint(endLeft);

								// The side lists only exist while armed and active. Each new edge
								// is cut where it crosses the previous one, and the uncut end
								// point is kept in lastLeftPt until the loop ends.
								if (leftSide != null) {
									if (leftSide.npoints == 0) {
										leftSide.addLongPoint(startLeft);
										leftSide.addLongPoint(prevQuadrantWidthPoint);
										leftSide.addLongPoint(endLeft);
									} else {
										LongPoint from = lastLeftPt;
										LongPoint to = leftSide.getPoint(leftSide.npoints - 1);
										// If the previous step added no crossing, the line to
										// intersect runs through the last two stored points.
										if (lastLeftPt == null) {
											from = to;
											to = leftSide.getPoint(leftSide.npoints - 2);
										}
										final LongPoint crossing = intersectLines(from, to, prevQuadrantWidthPoint,
												endLeft);
										if (crossing != null) {
											leftSide.addLongPoint(crossing);
											lastLeftPt = endLeft;
										} else {
											leftSide.addLongPoint(endLeft);
											lastLeftPt = null;
										}
									}
								}

								fillShape.addLongPoint(endRight);
								fillShape.addLongPoint(oneQuadrantHeightPoint);
								fillShape.addLongPoint(startRight);

								if (rightSide != null) {
									if (rightSide.npoints == 0) {
										rightSide.addLongPoint(startRight);
										rightSide.addLongPoint(oneQuadrantHeightPoint);
										rightSide.addLongPoint(endRight);
									} else {
										LongPoint from = lastRightPt;
										LongPoint to = rightSide.getPoint(rightSide.npoints - 1);
										if (lastRightPt == null) {
											from = to;
											to = rightSide.getPoint(rightSide.npoints - 2);
										}
										final LongPoint crossing = intersectLines(from, to, oneQuadrantHeightPoint,
												endRight);
										if (crossing != null) {
											rightSide.addLongPoint(crossing);
											lastRightPt = endRight;
										} else {
											rightSide.addLongPoint(endRight);
											lastRightPt = null;
										}
									}
								}

								borderShape.addLongPoint(startLeft);
								borderShape.addLongPoint(prevQuadrantWidthPoint);
								borderShape.addLongPoint(endLeft);
								borderShape.addLongPoint(endRight);
								borderShape.addLongPoint(oneQuadrantHeightPoint);
								borderShape.addLongPoint(startRight);

								if (current.isOpen()) {
									if (mergedShape.size() > 0) {
										current.setPointIndex(i, mergedShape.size() - 1);
									} else {
										current.setPointIndex(i, n - 1);
									}
								} else if (mergedShape.size() > 1) {
									current.setPointIndex(i, i);
								}

								// The turn direction decides whether the inner or the outer corner
								// point becomes the outline vertex in mergedShape.
								if (turn <= 0.0 && turn >= -180.0 || turn >= 270.0) {
									mergedShape.addLongPoint(oneQuadrantHeightPoint);
								} else {
									mergedShape.addLongPoint(prevQuadrantWidthPoint);
								}

								// Armed burns skip the per-segment fill even though
								// paintAllPolyLines is true for them; their sides are filled once
								// as a single polygon after the loop.
								if (isActive && paintAllPolyLines && (!burnMode || !isArmed)) {
									graphics.fillPolygon(fillShape);
								}
							}
						}
					} catch (Exception exception) {
						jiLogManager.handleException(this.logName, exception);
					}
				}

				if (isActive && burnMode) {
					if (isArmed) {
						final PolygonShape mergedResolveShape = new PolygonShape();

						// The pending end point is added unless it already closes the side.
						if (lastLeftPt != null && !lastLeftPt.equals(leftSide.getPoint(leftSide.npoints - 1))) {
							leftSide.addLongPoint(lastLeftPt);
						}
						if (lastRightPt != null
								&& !lastRightPt.equals(rightSide.getPoint(rightSide.npoints - 1))) {
							rightSide.addLongPoint(lastRightPt);
						}

						// The right side is appended in reverse, so that both sides form one ring.
						mergedResolveShape.addPolygon(leftSide);

						for (int i = rightSide.npoints - 1; i >= 0; i--) {
							mergedResolveShape.addLongPoint(rightSide.getPoint(i));
						}

						// The current color is saved so the outline can be drawn in it after the
						// XOR fill.
						final Color imgColor = graphics.getColor();

						setFillColor(graphics, host, fillColor, fillColorFinal2);
						graphics.fillPolygon(mergedResolveShape);
						graphics.endXor();
						graphics.setColorIfActive(imgColor);
						graphics.drawPolygon(mergedResolveShape);
					} else if (isSelected) {
						if (filled) {
							if (drawHandles) {
								graphics.setColorIfActive(ViewerUtil.getHandleColor());
							} else if (isHighlighted) {
								setFillColor(graphics, host, fillColor, fillColorFinal2);
							} else {
								if (fillColorFinal2 != null) {
									graphics.setColorIfActive(fillColorFinal2);
								} else {
									graphics.setColorIfActive(fillColor);
								}
							}

							graphics.fillPolygon(mergedShape);
							if (!drawHandles) {
								if (isHighlighted) {
									graphics.endXor();
								}
							}
						}

						if (fillColorFinal2 != null) {
							graphics.setColorIfActive(fillColorFinal2);
						} else {
							graphics.setColorIfActive(borderColor);
						}

						if (closed) {
							graphics.drawPolygon(mergedShape);
						} else {
							// open line: start from the last point and end at the first one
							final Polygon temp1 = new PolygonShape();
							temp1.addPoint(mergedShape.xpoints[mergedShape.npoints - 1],
									mergedShape.ypoints[mergedShape.npoints - 1]);

							for (int i = 1; i < mergedShape.npoints - 1; i++) {
								temp1.addPoint(mergedShape.xpoints[i], mergedShape.ypoints[i]);
							}
							temp1.addPoint(mergedShape.xpoints[0], mergedShape.ypoints[0]);

							graphics.drawPolyline(temp1.xpoints, temp1.ypoints, temp1.npoints);
						}
					}
				}
			} else {
				// Exactly two points: the fill is the four-point base from computeArrowBase, with
				// point 1 repeated to close it.
				mergedShape = new PolygonShape();

				final int startX = xpoints[0];
				final int startY = ypoints[0];
				final int endX = xpoints[1];
				final int endY = ypoints[1];
				current.setPointIndex(0, 0);
				current.setPointIndex(1, 1);
				mergedShape.addPoint(startX, startY);
				mergedShape.addPoint(endX, endY);

				final PolygonShape arrowHeads = computeArrowBase(this.pageImage, current, shape, borderWidth);

				fillShape = new PolygonShape();
				fillShape.addLongPoint(arrowHeads.getPoint(1));
				fillShape.addLongPoint(arrowHeads.getPoint(0));
				fillShape.addLongPoint(arrowHeads.getPoint(3));
				fillShape.addLongPoint(arrowHeads.getPoint(2));
				fillShape.addLongPoint(arrowHeads.getPoint(1));

				borderShape.addLongPoint(arrowHeads.getPoint(0));
				borderShape.addLongPoint(arrowHeads.getPoint(3));
				borderShape.addLongPoint(arrowHeads.getPoint(2));
				borderShape.addLongPoint(arrowHeads.getPoint(1));

				if (isActive) {
					if (isHighlighted && !drawHandles) {
						if (!paintAllPolyLines) {
							graphics.drawPolyline(mergedShape.xpoints, mergedShape.ypoints, mergedShape.npoints);
						} else {
							final Color imgColor = graphics.getColor();
							setFillColor(graphics, host, fillColor, fillColorFinal2);
							graphics.fillPolygon(fillShape);
							graphics.endXor();
							graphics.setColorIfActive(imgColor);
							graphics.drawPolygon(fillShape);
						}
					} else if (paintAllPolyLines) {
						graphics.fillPolygon(fillShape);
					}
				}
			}

			// Screen bounds use the widened border rather than the centre line.
			polyRect = borderShape.getBounds();
		}

		for (int i = 0; i < fillShape.size(); i++) {
			maskShape.addLongPoint(fillShape.getPoint(i));
		}

		for (int i = 0; i < borderShape.size(); i++) {
			maskShape.addLongPoint(borderShape.getPoint(i));
		}

		for (int i = 0; i < shape.size(); i++) {
			maskShape.addLongPoint(shape.getPoint(i));
		}

		maskShape = ViewerUtil.removeOversizedRects(maskShape);

		ViewerUtil.removeOversizedRects(fillShape);

		// A non-empty outBox passed in is merged with the new bounds by adding its two corners.
		if ((outBox.width > 0L) && (outBox.height > 0L)) {
			maskShape.addPoint((int) outBox.x, (int) outBox.y);
			maskShape.addPoint((int) outBox.x + (int) outBox.width, (int) outBox.y + (int) outBox.height);
		}

		final Rectangle bounds = maskShape.getBounds();

		// outBox is an output; the caller's rectangle is overwritten.
		outBox.x = bounds.x;
		outBox.y = bounds.y;
		outBox.width = bounds.width;
		outBox.height = bounds.height;

		if (borderWidth <= 2) {
			// slightly bigger bounding box so that handles
			// aren't cut off
			outBox.x -= 1L;
			outBox.y -= 1L;
			outBox.width += 2L;
			outBox.height += 2L;
		}

		if (graphics.isRenderGraphics()) {
			clipToGraphics(current, graphics.getGraphics(), outBox.x, outBox.y, outBox.width, outBox.height);
		}

		current.setScreenBounds(new AwtRectangle(polyRect));

		// Only the values saved above are put back, so the caller sees its own line settings
		// again.
		if (restored) {
			current.setLineWidth(previousWidth);
			current.setLineColor(previous);
		}

		return mergedShape;
	}

	private void setFillColor(final GraphicsWrapper graphics, final AnnotationContext host, final Color fillColor,
			final Color fillColorFinal2) {
		// Only the branch without a fixed color enters XOR mode. On screen the paint is the
		// background brightened twice, XOR'd with the fill color.
		if (fillColorFinal2 != null) {
			graphics.setColorIfActive(fillColorFinal2);
		} else {
			final Color hCol = fillColor;
			if (graphics.isRenderGraphics()) {
				graphics.setColorIfActive(hCol);
			} else {
				final Color bCol = host.getBackground();
				graphics.setColorIfActive(bCol.brighter().brighter());
			}
			graphics.beginXor(hCol);
		}
	}

	/**
	 * Moves the given bounds into the coordinate space of the graphics clip and
	 * stores them on the annotation.
	 */
	private void clipToGraphics(final Annotation current, final Graphics g, final long left, final long top,
			final long width, final long height) {
		final AwtRectangle clip = new AwtRectangle(left, top, width, height);
		// Requires g to have a clip; getClipBounds returns null when none is set.
		final Rectangle clipRect = g.getClipBounds();

		int x = clipRect.x;
		int y = clipRect.y;

		// A non-negative clip origin is treated as -1, so bounds always shift by at least one.
		// Clip x 10 gives left+1+lastTime, and clip x -20 gives left+20+lastTime.
		if (x >= 0) {
			x = -1;
		}

		if (y >= 0) {
			y = -1;
		}

		clip.x = clip.x - x + this.lastTime;
		clip.y = clip.y - y + this.offsetY;

		current.setPaintBounds(clip.x, clip.y, clip.width, clip.height);
	}

	/**
	 * Returns true if a visible annotation of the given type in the group matches
	 * the given text.
	 *
	 * @param annotations
	 *            the annotations to search
	 * @param type
	 *            the type of annotation that is being sought
	 * @param findSelected
	 *            whether to match against the selected text of the annotations
	 * @param isCaseSensitive
	 *            whether to consider letter case in the search
	 * @param expr
	 *            the text to look for
	 * @param findAny
	 *            whether any matching annotation is enough
	 */
	final public boolean hasMatch(final AnnotationList annotations, final int type, final boolean findSelected,
			final boolean isCaseSensitive, final String expr, final boolean findAny) {
		final int n = annotations.count();

		if (n > 0) {
			for (int i = 0; i < n; i++) {
				final Annotation current = annotations.get(i);
				// maskType(type) == type needs every bit of type to be present. An empty model
				// yields false.
				if (current.maskType(type) == type
						&& (findSelected ? current.matchesSelectedText(expr, isCaseSensitive)
								: current.matchesText(expr, isCaseSensitive))
						&& this.isVisible(current)) {
					if (findAny) {
						return true;
					}
					// Unless findAny is set, a match must also be searchable.
					if (current.isSearchable()) {
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns true if the annotation is visible to the user.
	 */
	final public boolean isVisible(final Annotation item) {
		// A hidden annotation is invisible without a view and visible when nothing is selectable.
		// Otherwise it falls through to the checks below.
		if (!item.isVisibleTo(this.documentKey, this.readOnly) && !item.isAlwaysVisible()) {
			if (this.view == null) {
				return false;
			}
			if (!this.isSelectable()) {
				return true;
			}
		}

		if (this.view != null && this.view.showsAllAnnotations()) {
			return true;
		}

		// Otherwise it is visible only when not editable.
		return !this.isEditable();
	}

	private final boolean isRepaintNeeded(final AwtRectangle clip, final Annotation item,
			final GraphicsWrapper graphics, final ImageResult page) {
		boolean ok;
		try {
			if (!this.isVisible(item)) {
				return false;
			}
			if (this.done) {
				return true;
			}
			if (this.active3) {
				return true;
			}
			// busy2 is set only while bounds are computed and is cleared in finally, including on
			// early returns.
			this.busy2 = true;
			AwtRectangle bounds = computeBounds(item, false, false, page);
			if (bounds != null) {
				int wid = 0;

				// Padding per side: subtype 5 with line width 3 gives 26. Type 8 overrides it with
				// 2*arrowSize+1, which is 9 for the default 4.
				if (item.getSubType() == 5) {
					wid = 20 + (2 * item.getLineWidth());
				}

				if (item.getType() == 8) {
					wid = (2 * this.arrowSize) + 1;
				}

				bounds.x -= (long) wid;
				bounds.y -= (long) wid;
				bounds.width += (long) (2 * wid);
				bounds.height += (long) (2 * wid);

				// The clip is applied only when not rendering and when it is non-empty in at least
				// one dimension.
				if (!graphics.isRenderGraphics()) {
					final Rectangle clipRect = graphics.getClipBounds();
					if ((clipRect != null) && ((clipRect.width > 0) || (clipRect.height > 0))) {
						bounds = bounds.intersection(new AwtRectangle(clipRect));
					}
				}

				AwtRectangle visible;
				// The visible area is taken from altBounds while active2, else currentView, else
				// anchorRect.
				if (this.active2 && (this.altBounds != null)) {
					visible = this.altBounds.intersection(bounds);
				} else if (this.currentView != null) {
					visible = this.currentView.intersection(bounds);
				} else {
					visible = this.anchorRect.intersection(bounds);
				}

				ok = (visible.width > 0L) && (visible.height > 0L);
			} else {
				// An annotation without bounds is always repainted.
				ok = true;
			}
		} finally {
			this.busy2 = false;
		}
		return ok;
	}

    private final PolygonShape drawCircle(GraphicsWrapper gc, int startx, int starty, int xradius, int yradius, int borderwidth, Annotation s, AnnotationContext callback, StatusListener2 status, double startAngle, double endAngle, boolean makePreview) throws Exception {

        // This local hides the field of the same name, so drawing here is gated on whether the
        // graphics wrapper is active, not on toolbar focus.
        boolean highlightAsSelected = gc.isActive();

        PolygonShape pageShape = new PolygonShape();

        int posx = startx;
        int posy = starty;

        int xaxis = xradius;
        int yaxis = yradius;

        boolean fillShape = (makePreview || s.isRounded());
        Color fillColor = borderColor(s, makePreview, callback, displayMode, burnEnabled);
        Color fillColor2 = fillColor(s, makePreview, callback, displayMode, burnEnabled);

        // The origin moves up and left by half the border and the axes grow by the same amount,
        // but every point adds halfBorder back, so the centre stays put and only the radii grow.
        // Border 6, radii 30x20 gives radii 33x23 about the same centre.
        if (borderwidth > 1) {
            posx = posx - (borderwidth / 2);
            posy = posy - (borderwidth / 2);
            xaxis = xaxis + (borderwidth / 2);
            yaxis = yaxis + (borderwidth / 2);
        }

        // One outline point per three pixels of circumference on the larger axis, kept between 2
        // and 360. Radius 30 gives about 188.5, so 62 points; radius 0 gives 2; radius 600 is
        // capped at 360.
        double circumference = ((2 * Math.PI) * Math.max(xaxis, yaxis));
        int minSize = (int) (circumference / 3d);
        minSize = Math.max(minSize, 2);
        minSize = Math.min(minSize, 360);//cant be more than full circle

        PolygonShape arc = new PolygonShape();

        int halfBorder = (borderwidth / 2);
        PolygonShape furthestPoints = new PolygonShape();
        // Unequal angles draw an open arc; equal angles draw the whole ellipse.
        if (endAngle != startAngle) {
            double sweep;
            // The sweep runs from startAngle down to endAngle, wrapping through 2*PI when endAngle
            // is larger. Start PI/2 and end PI give 3*PI/2.
            if (endAngle > startAngle) {
                sweep = startAngle - (endAngle - (2 * Math.PI));
            }
            else {
                sweep = startAngle - endAngle;
            }
            // For arcs the point count is one per degree of sweep and replaces the circumference
            // count. A 3*PI/2 sweep gives 270 points; a sweep under one degree gives 0, so the arc
            // stays empty.
            minSize = (int) (360 * sweep / (2 * Math.PI));
            // -100 is off the top-left edge, where points are dropped anyway, so this start value
            // never suppresses a point that would be kept.
            int pointX = -100;
            int pointY = -100;
            for (int i = 0; i < minSize; i++) {
                // The angle steps down from startAngle, offset by -PI.
                double angle = -Math.PI + (startAngle - i * sweep / minSize);
                int s1 = posy + halfBorder + ((int) (yaxis * Math.sin(angle)));
                int c1 = posx + halfBorder + ((int) (xaxis * Math.cos(angle)));

                // skip repeated points and points off the top/left edge
                if ((c1 != pointX || s1 != pointY)) {
                    // Points at or beyond the top or left edge are not added, but the last-point
                    // tracker still moves so that the next repeat is still skipped.
                    if (c1 > 0 && s1 > 0) {
                        arc.addPoint(c1, s1);
                    }
                    pointX = c1;
                    pointY = s1;
                }
            }
        }
        else {
            // Full ellipse, starting at angle 0, which is the rightmost point at centre height.
            // furthestPoints collects the same outline for the preview outline below.
            for (int y = 0; y < minSize; y++) {
                double angle = y * 2.0 * Math.PI / minSize;
                int s2 = posy + halfBorder + ((int) (yaxis * Math.sin(angle)));
                int c2 = posx + halfBorder + ((int) (xaxis * Math.cos(angle)));
                arc.addPoint(c2, s2);
                furthestPoints.addPoint(c2, s2);
            }
        }

        if (highlightAsSelected) {
            gc.setColorIfActive(fillColor);
        }

        // The filled ring is built only for full ellipses with a border wider than 2; arcs and
        // thin borders take the outline path below.
        if (borderwidth > 2 && endAngle == startAngle) {
            if (s.hasShadow() && !makePreview) {
                PolygonShape shadow = new PolygonShape();
                // The shadow fill uses radii reduced by half the border, so it fills inside the
                // ring. Radii 33x23 with border 6 give 30x20.
                int innerX = xaxis - borderwidth / 2;
                int innerY = yaxis - borderwidth / 2;
                for (int y = 0; y < minSize; y++) {
                    int s3 = posy + halfBorder + ((int) (innerY * Math.sin(y * 2 * Math.PI / minSize)));
                    int c3 = posx + halfBorder + ((int) (innerX * Math.cos(y * 2 * Math.PI / minSize)));
                    shadow.addPoint(c3, s3);
                    furthestPoints.addPoint(c3, s3);
                }
                if (highlightAsSelected) {
                    if (fillShape) {
                        setFillColor(gc, callback, fillColor2, null);
                    }
                    else {
                        gc.setColorIfActive(fillColor2);
                    }
                    // The fill is finished with endXor and the border colour is restored before
                    // the ring is drawn, so the ring does not pick up the fill colour.
                    gc.fillPolygon(shadow);
                    gc.endXor();
                    gc.setColorIfActive(fillColor);
                }
            }

            // inner edge of the ring, appended to the outer edge
            int ringX = xaxis - borderwidth;
            // Border 6 on radii 33x23 gives an inner edge of 27x17, so the polygon is the outer
            // loop followed by the inner loop.
            int ringY = yaxis - borderwidth;
            for (int y = 0; y < minSize; y++) {
                int s5 = posy + halfBorder + ((int) (ringY * Math.sin(y * 2 * Math.PI / minSize)));
                arc.addPoint(posx + halfBorder + ((int) (ringX * Math.cos(y * 2 * Math.PI / minSize))), s5);
            }

            // A filled preview draws only the outline of furthestPoints, which is the outer edge
            // plus the shadow points when a shadow was built, instead of filling the ring.
            if (makePreview && fillShape) {
                if (highlightAsSelected) {
                    if (s.hasShadow()) {
                        setFillColor(gc, callback, fillColor2, null);
                        gc.fillPolygon(furthestPoints);
                        gc.endXor();
                        gc.setColorIfActive(fillColor);
                    }
                    gc.drawPolygon(furthestPoints);
                }
            }
            else {
                if (highlightAsSelected) {
                    gc.fillPolygon(arc);
                }
                int y1 = posy - 2 + halfBorder; //go in one thickness below top of the arc..
                // Both loops start at angle 0, so this 2-pixel-high block spans from the inner
                // radius almost to the outer radius at centre height, covering the join between
                // the outer and inner loops.
                int x1 = posx + halfBorder + xaxis - borderwidth;

                if (highlightAsSelected) {
                    gc.fillRectangle(x1, y1, borderwidth - 1, 2);
                }
            }
            // The annotation bounds come from the outline polygon, including the inner loop when a
            // ring was built.
            s.setBoundsRect(new AwtRectangle(arc.getBoundingBox()));
        }
        else {
            if (s.hasShadow() && endAngle == startAngle && highlightAsSelected) {
                if (fillShape) {
                    setFillColor(gc, callback, fillColor2, null);
                }
                else {
                    gc.setColorIfActive(fillColor2);
                }

                gc.fillPolygon(arc);
                gc.endXor();
                gc.setColorIfActive(fillColor);
            }

            if (highlightAsSelected) {
                //if not a complete circle..
                if (startAngle != endAngle) {
                    // An open arc is drawn as a polyline so it is not closed back to its first
                    // point.
                    gc.drawPolyline(arc.getXPoints(), arc.getYPoints(), arc.size());
                }
                else {
                    gc.drawPolygon(arc);
                }
            }
            s.setBoundsRect(new AwtRectangle(arc.getBoundingBox()));
        }

        // The returned shape is the four edge midpoints of the outline bounds, in the order top,
        // right, left, bottom. Its bounds equal the outline bounds: bounds (10,20,40,30) give
        // (30,20), (50,35), (10,35), (30,50).
        Rectangle r2 = arc.getBounds();
        pageShape.addPoint(r2.x + (r2.width / 2), r2.y);
        pageShape.addPoint(r2.x + r2.width, r2.y + (r2.height / 2));

        pageShape.addPoint(r2.x, r2.y + (r2.height / 2));
        pageShape.addPoint(r2.x + (r2.width / 2), r2.y + r2.height);

        // The clip is applied only on render graphics.
        if (gc.isRenderGraphics()) {
            Rectangle r3 = pageShape.getBounds();

            Graphics gc1 = gc.getGraphics();

            clipToGraphics(s, gc1, r3.x, r3.y, r3.width, r3.height);
        }
        return pageShape;
    }

    private final void drawShape(ImageResult frameImage, GraphicsWrapper gc, Annotation s, AnnotationContext callback, StatusListener2 status, boolean big, boolean makePreview) throws Exception {

        LongPoint origin = s.getOrigin();

        LongPoint centre = offsetForGraphic(s.getCenter(), gc);

        long halfWidth = s.getHalfWidth();
        long halfHeight = s.getHalfHeight();

        // Half extents are scaled to screen length before drawing.
        long nww = scaleLength(halfWidth, s, frameImage);
        long hwww = scaleLength(halfHeight, s, frameImage);

        // At 90 and 270 degrees the screen axes are swapped, so half height becomes the horizontal
        // radius and half width the vertical one.
        if ((rotation == 90 || rotation == 270)) {
            nww = scaleLength(halfHeight, s, frameImage);
            hwww = scaleLength(halfWidth, s, frameImage);
        }

        // This page-space box is built from the origin and the unscaled half extents. Origin
        // (100,50) with half extents 20x10 gives (80,40,40,20).
        AwtRectangle r = new AwtRectangle(origin.xCoord - halfWidth, origin.yCoord - halfHeight, 2L * halfWidth, 2L * halfHeight);

        if (isRepaintNeeded(r, s, gc, frameImage)) {
            // While locked, an annotation in the repaint area is not marked in view, but one
            // outside it is always marked out of view.
            if (!locked) {
                s.setInView(true);
            }
            if ((s.isEditingPoints())) {
                s.resetPoints();
            }

            int borderwidth = layoutPosition(s, frameImage);

            // Equal start and end angles request the full ellipse. Long screen values are cast to
            // int here.
            PolygonShape arc2 = drawCircle(gc, (int) centre.xCoord, (int) centre.yCoord, (int) nww, (int) hwww, borderwidth, s, callback, status, 0.0, 0.0, makePreview);

            if ((s.isEditingPoints())) {
                // The returned shape always has four points, so this records point indices 0 to 3.
                int vl = arc2.size();

                for (int i = 0; i < vl; i++) {
                    s.setPointAt(i, i);
                }

                AwtRectangle box1 = getBounds4(gc, s, arc2, callback.getComponent(), callback, AnnotationGeometry.handleSize(1, s, frameImage, scale, locked), status);

                // The bounding box is stored only for big drawing and when bounds were returned.
                if (box1 != null && big) {
                    s.setBoundingBox(box1.x, box1.y, box1.width, box1.height);
                }
            }
        }
        else {
            s.setInView(false);
        }
    }

    /**
     * Recomputes every button state first, then counts the visible items. On an exception the
     * count reached so far is returned.
     */
    private final int countSelected(Annotation s, AnnotationContext callback) {
        int selected = 0;
        try {
            updateButtonStates(s, callback);

            for (CachedIcon c : items) {
                if (c.isVisible()) {
                    selected++;
                }
            }
        }
        catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }
        return selected;
    }

    /**
     * Initialise button visibility and disablement for the given annotation.
     *
     * @param s
     */
    public final void updateButtonStates(Annotation s, AnnotationContext callback) {
        // A null annotation leaves every button unchanged.
        if (s != null) {
            try {
                // Every change below is made while holding cacheLock.
                synchronized (cacheLock) {

                    for (CachedIcon c : items) {
                        if (!(c instanceof ToolbarButton)) {
                            c.setVisible(true);
                        }
                    }

                    // In burn mode, keys are reset by setButtonVisible only when the annotation
                    // needs burning; otherwise the burn-mode pass at the end hides all but
                    // annburn.
                    if (!view.isBurnMode() || AnnotationDataParser.needsBurn(s, callback)) {
                        for (CachedIcon c : items) {//initialise them all to visible, then hide those which are irrelevant
                            setButtonVisible(c.getKey(), true);
                        }
                    }

                    // The following are defaults; the type switch below re-enables what each type
                    // supports, so this block must stay ahead of it.
                    setButtonEnabled("annedittext", false);

                    setButtonEnabled("anneditsecurity", s.hasEditPermission(documentKey, readOnly) && s.getPermissionLevel() == 2);

                    setButtonVisible("annfont", ViewerSettings.forDocument(logName).isSet(ViewerSettings.extendedFonts) && isReadOnlyAnnotation(s));
                    setButtonVisible("annlinewidthmore", true);
                    setButtonVisible("annlinewidthmore2", true);
                    setButtonVisible("annlinewidthless", true);
                    setButtonVisible("annlinewidthless2", !s.isWidthLocked(callback));
                    setButtonEnabled("annfont", false);
                    setButtonEnabled("annlinewidthmore2", false);
                    setButtonEnabled("annlinewidthless2", false);
                    setButtonEnabled("anntransparent", false);
                    setButtonEnabled("annalignmentleft", false);
                    setButtonEnabled("annalignmentcentre", false);

                    setButtonEnabled("annalignmentright", false);
                    setButtonEnabled("annheadmore", false);
                    setButtonEnabled("annheadless", false);
                    setButtonEnabled("annrotatel", false);
                    setButtonEnabled("annrotater", false);
                    setButtonEnabled("anndelete", s.canDelete(documentKey, readOnly));
                    setButtonEnabled("anntxColor", false);
                    setButtonEnabled("annangleflip", false);
                    setButtonEnabled("annstrikethrough", false);

                    setButtonEnabled("annburn", false);

                    // This local hides the burnEnabled field. It is true unless the document has a
                    // burn toggle, in which case annburn is offered only in burn mode.
                    boolean burnEnabled = true;

                    if (view.getDocument().getBurnToggleEnabled()) { //if current mode is burn
                        burnEnabled = view.isBurnMode();
                    }

                    if (burnEnabled) {

                        boolean burningSupported = AnnotationDataParser.isBurnWithServer(view.getDocument(), s);

                        if (burningSupported) {
                            setButtonEnabled("annburn", true);
                            setButtonVisible("annburn", true);
                            if (s != null) {
                                setButtonSelected("annburn", s.isBurned());
                            }
                        }

                    }

                    // True only on page row 0, column 0; it drives the rotate buttons for subtype
                    // 9 when rotation is not allowed.
                    boolean readOnlyDoc = view.getPageRow() == 0 && view.getPageColumn() == 0;
                    boolean rotationAllowed = view.getDocument().isRotationAllowed();

                    // types 1 and 3 continue to the sub type checks below, the others leave the block
                    typeChecks: {
                        switch (s.getDrawKind()) {
                            case 1:
                                break;
                            case 3:
                                switch (s.getSubType()) {
                                    case 8:
                                        setButtonEnabled("annlinewidthmore", false);
                                        setButtonEnabled("annlinewidthless", false);
                                        setButtonEnabled("annlinecolor", false);
                                        setButtonEnabled("annedittext", true);
                                        if (rotationAllowed) {
                                            setButtonEnabled("annfillcolor", false);
                                        }
                                        break;
                                    case 14:
                                        setButtonEnabled("annedittext", false);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                setButtonEnabled("annfillcolor", false);
                                if (s.isFixedWidth()) {
                                    setButtonEnabled("annlinewidthmore", false);
                                    setButtonEnabled("annlinewidthless", false);
                                }
                                break typeChecks;
                            case 5:
                                setButtonEnabled("annfillcolor", false);
                                setButtonEnabled("annheadmore", true);
                                setButtonEnabled("annheadless", true);
                                break typeChecks;
                            case 6:
                                setButtonEnabled("annfillcolor", false);
                                if (s.isFixedAngle()) {
                                    setButtonEnabled("annlinewidthmore", false);
                                    setButtonEnabled("annlinewidthless", false);
                                    setButtonEnabled("annangleflip", true);
                                }
                                break typeChecks;
                            case 7:
                                setButtonEnabled("annlinewidthmore", false);
                                setButtonEnabled("annlinewidthless", false);
                                setButtonEnabled("annlinewidthmore2", true);
                                setButtonEnabled("annlinewidthless2", true);
                                if (ViewerSettings.forDocument(logName).isSet(ViewerSettings.extendedFonts) && isReadOnlyAnnotation(s)) {
                                    setButtonEnabled("annfont", true);
                                }
                                setButtonEnabled("anntransparent", true);
                                if (ViewerUtil.isAlignmentSupported(callback.getDocumentConfig())) {
                                    setButtonEnabled("annalignmentleft", true);
                                    setButtonEnabled("annalignmentright", true);
                                    setButtonEnabled("annalignmentcentre", true);
                                }
                                setButtonEnabled("annstrikethrough", true);

                                // When document rotation is not allowed, type 7 enables both
                                // rotate buttons outright; otherwise they depend on the annotation
                                // or the document setting.
                                if (!rotationAllowed) {
                                    setButtonEnabled("annrotatel", true);
                                    setButtonEnabled("annrotater", true);
                                    break typeChecks;
                                }
                                boolean allowAnnotationRotation = s.getType() == 9 || s.isTextRotatable();
                                if (!allowAnnotationRotation) {
                                    allowAnnotationRotation = view.getDocument().isSettingEnabled(ViewerSettings.filenetAllowUserDefinedTextAnnotationRotation);
                                }
                                if (allowAnnotationRotation) {
                                    setButtonEnabled("annrotatel", true);
                                    setButtonEnabled("annrotater", true);
                                }
                                break typeChecks;
                            case 9:
                                switch (s.getSubType()) {
                                    case 7:
                                        setButtonEnabled("annlinewidthmore", false);
                                        setButtonEnabled("annlinewidthless", false);
                                        setButtonEnabled("annlinewidthmore2", true);
                                        setButtonEnabled("annlinewidthless2", true);
                                        if (callback.getDocumentConfig().isSet(ViewerSettings.extendedFonts) && isReadOnlyAnnotation(s)) {
                                            setButtonEnabled("annfont", true);
                                        }
                                        setButtonEnabled("anntransparent", true);
                                        if (ViewerUtil.isAlignmentSupported(callback.getDocumentConfig())) {
                                            setButtonEnabled("annalignmentleft", true);
                                            setButtonEnabled("annalignmentcentre", true);
                                            setButtonEnabled("annalignmentright", true);
                                        }
                                        setButtonEnabled("annrotatel", true);
                                        setButtonEnabled("annrotater", true);
                                        setButtonEnabled("annstrikethrough", true);
                                        break;
                                    case 9:
                                        setButtonEnabled("annlinewidthmore", false);
                                        setButtonEnabled("annlinewidthless", false);
                                        setButtonEnabled("annlinecolor", false);
                                        setButtonEnabled("annfillcolor", false);
                                        setButtonEnabled("annedittext", false);

                                        if (!rotationAllowed) {
                                            // The rotate buttons follow readOnlyDoc here.
                                            setButtonEnabled("annrotatel", readOnlyDoc);
                                            setButtonEnabled("annrotater", readOnlyDoc);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break typeChecks;
                            default:
                                break typeChecks;
                        }

                        // Reached only by types 1 and 3. For type 3, subtypes 8 and 14 were
                        // handled above, so only 9, 11 and 13 change anything here.
                        switch (s.getSubType()) {
                            case 9:
                                setButtonEnabled("annlinewidthmore", false);
                                setButtonEnabled("annlinewidthless", false);
                                setButtonEnabled("annlinecolor", false);
                                setButtonEnabled("annfillcolor", false);
                                setButtonEnabled("annedittext", false);

                                if (!rotationAllowed) {
                                    setButtonEnabled("annrotatel", readOnlyDoc);
                                    setButtonEnabled("annrotater", readOnlyDoc);
                                }
                                break;
                            case 11:
                                setButtonEnabled("annedittext", false);
                                break;
                            case 13:
                                setButtonEnabled("annedittext", false);
                                break;
                            default:
                                break;
                        }
                    }

                    String[] names = null;
                    Map map = null;

                    if (view.getDocument() != null) {
                        map = view.getDocument().getFieldSubstitutions();
                    }
                    // The substitution map is keyed by button label and holds an array of style
                    // keys. The style key and each entry are folded with the same flag, so
                    // matching ignores case as the button helpers do.
                    if (map != null && map.size() > 0) {
                        String toMatch = s.getStyleKey(s.getSubType(), false);

                        byte FOLD = 4;

                        toMatch = ViewerUtil.toLowerForFlags(toMatch, FOLD, logName);

                        for (CachedIcon cc : items) {
                            names = (String[]) map.get(cc.getLabel());

                            if (names != null) {
                                // An empty array disables the button for every subtype; otherwise
                                // the button is disabled only when one entry equals the
                                // annotation's style key.
                                if (names.length == 0) {//if 0, then ignore any subtype
                                    setButtonEnabled(cc.getKey(), false);
                                    continue;
                                }
                                for (int i = 0; i < names.length; i++) {

                                    String name = names[i];

                                    name = ViewerUtil.toLowerForFlags(name, FOLD, logName);

                                    if (name.equals(toMatch)) {
                                        setButtonEnabled(cc.getKey(), false);
                                    }

                                }
                            }
                        }

                        // active is recomputed only when the map has entries; with no map it keeps
                        // its previous value.
                        active = false;

                        for (CachedIcon cc : items) {
                            if (cc.isVisible()) {
                                active = true;
                                break;
                            }
                        }
                    }

                    // This runs last, so in burn mode it overrides every earlier visibility
                    // change. Unlike setButtonVisible, it compares the key to annburn with exact
                    // case.
                    if (view.isBurnMode() && !AnnotationDataParser.needsBurn(s, callback)) {
                        for (CachedIcon cc : items) {

                            String key = cc.getKey();

                            if (("annburn").equals(key) == false) {

                                setButtonVisible(key, false);

                            }

                        }
                    }

                }
            }
            catch (Exception e) {
                jiLogManager.handleException(logName, e);
            }
        }
    }

    /**
     * Sets the visible flag of the buttons whose key matches, ignoring case.
     */
    private final void setButtonEnabled(String buttonKey, boolean enable) {
        // Every item whose folded key matches is changed, not just the first; items with a null
        // key are skipped and a null buttonKey does nothing.
        if (buttonKey != null) {
            try {
                String key2 = ViewerUtil.toLowerForFlags(buttonKey, 4, logName);

                for (CachedIcon cc : items) {

                    String label2 = cc.getKey();

                    if (label2 != null && ViewerUtil.toLowerForFlags(label2, 4, logName).equals(key2)) {
                        cc.setVisible(enable);
                    }
                }
            }
            catch (Exception e) {
                jiLogManager.handleException(logName, e);
            }
        }
    }

    private final void setButtonSelected(String buttonKey, boolean checked) {
        if (buttonKey != null) {
            try {
                String key2 = ViewerUtil.toLowerForFlags(buttonKey, 4, logName);

                for (CachedIcon cc : items) {

                    String label2 = cc.getKey();

                    // Same key matching as setButtonEnabled; only the highlight flag changes.
                    if (label2 != null && ViewerUtil.toLowerForFlags(label2, 4, logName).equals(key2)) {
                        cc.setHighlighted(checked);
                    }
                }
            }
            catch (Exception e) {
                jiLogManager.handleException(logName, e);
            }
        }
    }

    /**
     * Sets the enabled flag of the buttons whose key matches; a disabled button loses the selection and its state.
     */
    private final void setButtonVisible(String buttonKey, boolean visible) {
        if (buttonKey != null) {

            try {
                String key2 = ViewerUtil.toLowerForFlags(buttonKey, 4, logName);

                for (CachedIcon cc : items) {

                    String label2 = cc.getKey();

                    if (label2 != null && ViewerUtil.toLowerForFlags(label2, 4, logName).equals(key2)) {
                        cc.setEnabled(visible);
                        // A button switched off also stops being the active selection and has its
                        // state reset to 0, so it is not painted pressed afterwards.
                        if (!visible) {
                            if (cc == activeSelection) {
                                activeSelection = null;
                            }
                            if (cc.getState() != 0) {
                                cc.setState(0);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                jiLogManager.handleException(logName, e);
            }
        }
    }

    public final void refreshHandles(Annotation s, Graphics g, Document2 doc, StatusListener2 status) {

        try {

            // Repaints a handle only when its pressed state actually changes, so an unchanged
            // handle causes no redraw.
            if (this.activeSelection != null) {
                CachedIcon selection = this.activeSelection;

                // keep the pressed state of the handle buttons in step with the annotation
                if (rotateHandle != null && selection.equals(rotateHandle)) {
                    // The rotate handle tracks types 7 and 9. The arrow handle is checked only for
                    // type 7, and only while the rotate handle is the selection.
                    if (s.getType() == 7 || s.getType() == 9) {
                        boolean enabled = s.isRotateEnabled();

                        if (rotateHandle.isPressed() != enabled) {
                            rotateHandle.setPressed(enabled);
                            paintItem(selection, g, view, status, false, s);
                        }

                    }
                    if (s.getType() == 7) {
                        boolean enabled2 = s.isArrowEnabled();
                        if (arrowHandle.isPressed() != enabled2) {
                            arrowHandle.setPressed(enabled2);
                            paintItem(selection, g, view, status, false, s);
                        }
                    }
                }
                // The angle flip button tracks type 6 only.
                if (angleFlipButton != null && selection.equals(angleFlipButton) && s.getType() == 6) {
                    boolean enabled3 = s.isFlipEnabled();
                    if (angleFlipButton.isPressed() != enabled3) {
                        angleFlipButton.setPressed(enabled3);
                        paintItem(selection, g, view, status, false, s);
                    }
                }
            }

        }
        catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }
    }

    /**
     * Paints every keyed toolbar button; the selected one is painted pressed.
     *
     * @param toolbarFocussed
     * @param g
     */
    public final synchronized void paintButtons(boolean toolbarFocussed, Graphics g, Document2 doc, StatusListener2 status) {

        try {

            // Stored before painting so that paintItem calls made during this pass see the current
            // focus state.
            this.highlightAsSelected = toolbarFocussed;

            if (isToolbarShown()) {

                for (CachedIcon c : items) {
                    if (c.getKey() != null) {

                        // Unavailable buttons are forced back to state 0; the available active
                        // selection is forced to state 2. Items with a null key are neither
                        // updated nor painted.
                        if (!c.isAvailable()) {
                            if (c.getState() != 0) {
                                c.setState(0);
                            }
                        }
                        else if (c == activeSelection && c.getState() != 2) {
                            c.setState(2);
                        }

                        // The current item is read once per button, so a change made during the
                        // loop is seen by later buttons.
                        Annotation current = view.getCurrentItem();
                        boolean selectedItem = c == activeSelection; //only got a pressed appearance if selected

                        if (selectedItem) {
                            paintItem(c, g, view, status, true, current);
                        }
                        else {
                            paintItem(c, g, view, status, false, current);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }

    }

    /**
     * Returns the availability of the first matching item. It returns true when nothing matches,
     * the key is null, or an exception occurs.
     */
    private final boolean isButtonEnabled(String buttonKey) {

        if (buttonKey != null) {
            try {
                String key2 = ViewerUtil.toLowerForFlags(buttonKey, 4, logName);

                for (CachedIcon cc : items) {

                    String label2 = cc.getKey();

                    if (label2 != null && ViewerUtil.toLowerForFlags(label2, 4, logName).equals(key2)) {
                        return cc.isAvailable();
                    }
                }
            }
            catch (Exception e) {
                jiLogManager.handleException(logName, e);
            }
        }
        return true;
    }

    private static final boolean isEditable(Annotation s, String documentKey, boolean readOnly, AnnotationContext callback) {
        //dont allow editing if protected or hidden
        if (s.isProtected() || s.isHiddenFromUser()) {
            return false;
        }
        return (AnnotationDataParser.isPermittedBurn(s, documentKey, readOnly, callback));
    }

    /**
     * Unlike isEditable, this check does not reject annotations hidden from the user; only
     * protection and the burn permission apply.
     */
    private static final boolean isEditableStrict(Annotation s, String documentKey, boolean readOnly, AnnotationContext callback) {
        //dont allow editing if protected..
        if (s.isProtected()) {
            return false;
        }
        return (AnnotationDataParser.isPermittedBurn(s, documentKey, readOnly, callback));
    }

    protected final AwtRectangle getBounds4(GraphicsWrapper g, final Annotation selectedItem, final PolygonShape polygon, final Component comp, final AnnotationContext callback, int size, final StatusListener2 status) {

        // Runs the annotation painter in bounds mode with no target; drawShape checks the result
        // for null before using it.
        return paintAnnotation(g, selectedItem, polygon, comp, callback, size, null, true, status, false, false);

    }

	/**
	 * Paints handles, outline and toolbox for one annotation and stores its display bounds on it.
	 * Returns the close box under the bottom right corner, or null when that box is not drawn, the
	 * call is skipped or painting is already in progress. Render graphics get no painting at all.
	 */
	protected final AwtRectangle paintAnnotation(GraphicsWrapper graphics,
												 final Annotation annotation, PolygonShape shape,
												 final Component component,
												 final AnnotationContext annotationContext, int pageViewID, PolygonShape clipShape,
												 final boolean isAnnotationSelected,
												 StatusListener2 statusListener,
												 boolean isHiResImage, boolean allowResizePopUps) {

        AwtRectangle annotationBounds=null;

        // Colour changes and handle drawing below happen only when the graphics were active on
        // entry.
        boolean wasActive = graphics.isActive();
        Rectangle oldViewClip = null;
		if(!graphics.isRenderGraphics()) {

			boolean savePatternedState = graphics.isPatterned();
			Color oldColour = null;

			// interactive graphics: leave XOR and pattern mode while painting
			if (wasActive) {
				oldColour = graphics.getXorColor();
				// XOR is left only when an XOR colour is set; the outer finally restores it with
				// that same colour.
				if (oldColour != null) {
					graphics.endXor();
				}

				graphics.setPatterned(false);
			}

			try {

				// This return is inside the outer try, so XOR and pattern state are still
				// restored, but the painting flag is only claimed when all three checks pass.
				if (shape == null || clipRegion == null || !painting.compareAndSet(false, true)) {
					return null;
				}

				// The finally block releases the painting flag taken by compareAndSet above.
				try {

                    boolean actionAllowed = true;

					if(!annotation.isActionAllowed()){
						if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
							jiLogManager.logText(logName, "ann actd=false");
						}
                        actionAllowed = false;
					}

					// Painting is also suppressed while keys are queued and a deferred painter
					// exists, unless resize pop-ups are allowed. Bounds are still computed when
					// painting is suppressed.
					if(!allowResizePopUps && view.queuedKeyCount()>0 && deferredPainter!=null){
						if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
							jiLogManager.logText(logName, "ann actd=false");
						}
                        actionAllowed = false;
					}

					annotation.setShapeBounds(shape);

					annotation.setClipShape(clipShape);

					// oldViewClip keeps the first clip seen, so the clip restored at the end is
					// the one from before any change.
					if(isHiResImage){

                        if (anchorRect != null) {

                            if(oldViewClip==null) {
                                oldViewClip = graphics.getClipBounds();
                            }
                            graphics.setClipRect(anchorRect.toRectangle());
                        }

					} else {

						Rectangle anchorAnnotationClip = annotation.computeRect(anchorRect);

						// This branch only applies when the graphics have no clip yet, so
						// oldViewClip stays null here and the new clip is not undone at the end.
						if (anchorAnnotationClip != null && graphics.getClipBounds() == null) {
                            if(oldViewClip==null) {
                                oldViewClip = graphics.getClipBounds();
                            }
                            graphics.setClipRect(anchorAnnotationClip);
						}
                    }

                    if (actionAllowed && graphics.getClipBounds() != null) {
                        if (oldViewClip == null) {
                            oldViewClip = graphics.getClipBounds();
                        }
                        graphics.setClipBounds((int) anchorRect.x, (int) anchorRect.y, (int) anchorRect.width, (int) anchorRect.height);
                    }

                    int shapeSize = shape.size();

                    // bounding box
                    int minX = (int) (clipRegion.width);
                    // Minima start at the clip region size and maxima at 0. When no point or
                    // rectangle contributes, maxX - minX stays negative.
                    int minY = (int) (clipRegion.height);
                    int maxX = 0;
                    int maxY = 0;

                    if(actionAllowed) {

                        annotation.setPaintFlag(true);
                    }

                    // find rect bounding all points
                    if(!isEditable(annotation, documentKey, readOnly, annotationContext)) {

                        // Read-only annotations are bounded by their raw points. Editable ones are
                        // bounded by their handle rectangles further down.
                        for (int indexPt = 0; indexPt < shapeSize; indexPt++) {
                            LongPoint p = shape.getPoint(indexPt);
                            minX = Math.min(minX, (int) (p.xCoord));
                            minY = Math.min(minY, (int) (p.yCoord));

                            maxX = Math.max(maxX, (int) (p.xCoord));
                            maxY = Math.max(maxY, (int) (p.yCoord));
                        }

                        annotation.resetHitArea();
                        annotation.resetState();


                    } else {

                        minX = (int) (clipRegion.width);
                        minY = (int) (clipRegion.height);
                        maxX = 0;
                        maxY = 0;

                    }

                    int shapeSize1 = shape.size();

					// With baseSize 10 the handle is 12 px, dragCount 6, the inner box 10 px and
					// innerHalf 5.
					int oldBoxSize = baseSize +2;
					dragCount = oldBoxSize/2;
					innerSize = oldBoxSize -2;
					innerHalf = innerSize/2;

					int hoverIndex = annotation.getHoverIndex();

					// The close box loses its active colour once nothing is hovered.
					if(hoverIndex<0)
						active4 = false;

					annotation.resetState();

					if(wasActive)
						graphics.setColorIfActive(Color.yellow);

					if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
						jiLogManager.logText(logName, "ann anch 1");
					}

                    // filled box for each point, red for the hovered one
                    if(isEditable(annotation, documentKey, readOnly, annotationContext)) {

						if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
							jiLogManager.logText(logName, "ann anch 2");
						}

                        if(wasActive){

                            for (int indexPt = 0; indexPt < shapeSize1; indexPt++) {
                                LongPoint point = shape.getPoint(indexPt);

                                // The hovered handle is shown in the overlay colour, except that
                                // yellow or no colour becomes red. This keeps it distinct from the
                                // yellow handles, and it only applies once dragging has ended.
                                if (hoverIndex == indexPt && view.isDragEnded()) {
                                    Color cbColor = annotation.getOverlayColor();
                                    if (cbColor != null) {
                                        if (cbColor.equals(Color.yellow))
                                            cbColor = Color.red;
                                    } else {
                                        cbColor = Color.red;
                                    }

                                    graphics.setColorIfActive(cbColor);

                                } else {
                                    graphics.setColorIfActive(Color.yellow);
                                }


                                // The box is centred on the point: with innerHalf 5 a point at
                                // (100,100) fills 95..105.
                                if(actionAllowed)
                                    graphics.fillRectangle((int) (point.xCoord - innerHalf),
                                        (int) (point.yCoord - innerHalf), innerSize, innerSize);

                                graphics.setColorIfActive(Color.black);

                                if (actionAllowed) {
                                    graphics.drawLine((int) (point.xCoord - 1), (int) (point.yCoord), (int) (point.xCoord + 1), (int) (point.yCoord));
                                }
                            }
                        }
                    }

					if(wasActive)
						graphics.setColorIfActive(Color.black);

					// One frame per handle; each further step of j would draw a frame one pixel
					// further inside.
					int cbLen = 1;

					boolean doDrawDragBox = true;

					if(isEditable(annotation, documentKey, readOnly, annotationContext)){

						for (int rectIndex = 0; rectIndex < shapeSize1; rectIndex++) {

							LongPoint point = shape.getPoint(rectIndex);

                            // draw frame around handle
                            if(wasActive && actionAllowed) {
                                for (int j = 0; j < cbLen; j++) {

                                    graphics.drawRect((int) (point.xCoord - innerHalf + j), (int) (point.yCoord - innerHalf + j),
                                            innerSize - 2 * j, innerSize - 2 * j);

                                }
                            }
                            // maintain bounding box for all vertices
                            annotation.setHandleRect((point.xCoord - dragCount), (point.yCoord - dragCount), oldBoxSize, oldBoxSize);
                            // The box grows by dragCount around each point, matching the handle
                            // rectangle registered above.
                            minX = Math.min(minX, (int) (point.xCoord - dragCount));
                            minY = Math.min(minY, (int) (point.yCoord - dragCount));

                            maxX = Math.max(maxX, (int) (point.xCoord + dragCount));
                            maxY = Math.max(maxY, (int) (point.yCoord + dragCount));

                        }
                    }

                    AwtRectangle overrideRect = annotation.getBoundsOverride();

                    if (overrideRect != null) {
                        // Only the top-left corner of the override widens the box; its width and
                        // height are not used.
                        minX = Math.min(minX, (int) (overrideRect.x));
                        minY = Math.min(minY, (int) (overrideRect.y));

                        maxX = Math.max(maxX, (int) (overrideRect.x));
                        maxY = Math.max(maxY, (int) (overrideRect.y));


                    }

                    AwtRectangle dealRect;
                    // Modes 7, 8 and 9 do not add their outer bounds to the box.
                    boolean isStandardAnnotation = annotation.getMode() != 9 &&
                            annotation.getMode() != 8 &&
                            annotation.getMode() != 7;

                    if (isStandardAnnotation) {


                        if ((dealRect = annotation.getOuterBounds()) != null) {


                            // Outer bounds with zero width also turn off the dashed outline drawn
                            // below.
                            if (!(dealRect.width != 0 && dealRect.width != 0))
                                doDrawDragBox = false;

                            if (doDrawDragBox) {


                                minX = Math.min(minX, (int) dealRect.x);
                                minY = Math.min(minY, (int) dealRect.y);

                                maxX = Math.max(maxX, (int) (dealRect.x + dealRect.width));
                                maxY = Math.max(maxY, (int) (dealRect.y + dealRect.height));


                            }
                        }
                    }

					// box with a cross below the bottom right corner
                    boolean editableStrict = isEditableStrict(annotation, documentKey, readOnly, annotationContext);


                    if (isAnnotationSelected && editableStrict) {

                        // With innerHalf 5 the close box is 10 px square.
                        handleBox = 2 * innerHalf;

                        // The close box starts one pixel past the bottom right of the box. With
                        // maxX 200 it covers 201..211, and the cross arms span 204..208 around
                        // 206.
                        annotationBounds = new AwtRectangle(
                                        maxX + 1,
                                        maxY + 1,
                                        handleBox,

                                        (handleBox));

                        if (wasActive) {

                            if (active4)
                                graphics.setColorIfActive(Color.white);
                            else
                                graphics.setColorIfActive(Color.pink);

                            if(actionAllowed) {
                                graphics.fillRectangle((int) (annotationBounds.x),
                                        (int) (annotationBounds.y), (int) (annotationBounds.width),
                                        (int) (annotationBounds.height));
                            }

                            graphics.setColorIfActive(Color.black);

                            int len = 2;


                            if (actionAllowed) {
                                graphics.drawRect((int) (annotationBounds.x),
                                        (int) (annotationBounds.y), (int) (annotationBounds.width),
                                        (int) (annotationBounds.height));

                                graphics.drawLine((maxX + 1 + innerHalf - len),
                                        (maxY + 1 + innerHalf),
                                        (maxX + 1 + innerHalf + len),
                                        (maxY + 1 + innerHalf));

                                graphics.drawLine((maxX + 1 + innerHalf),
                                        (maxY + 1 + innerHalf - len),
                                        (maxX + 1 + innerHalf),
                                        (maxY + 1 + innerHalf + len));
                            }

                        }
                    }

                    annotation.setSelectedState(isAnnotationSelected);

                    // width += 1 makes the box include its last pixel column and row.
                    AwtRectangle displayBounds = new AwtRectangle(minX, minY, maxX - minX, maxY - minY);

                    // ensure bounds covers shape
                    displayBounds.width += 1;
                    displayBounds.height += 1;
                    if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
                    	jiLogManager.logText(logName, "ann dr 1");
                    }

                    if (doDrawDragBox) {

                    	if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
                    		jiLogManager.logText(logName, "ann dr 2");
                    	}

                        // Mode 7 gets the dashed outline only when drawable; other modes get it
                        // whenever painting is allowed.
                        if (annotation.getMode() == 7) {
                            if (annotation.isDrawable()) {

                            	if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
                            		jiLogManager.logText(logName, "ann dr 3");
                            	}

                                if (actionAllowed) {

                                	if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
                                		jiLogManager.logText(logName, "ann dr 4");
                                	}

                                    drawDashedRectangle(graphics, displayBounds, Color.gray, component, borderWidth);
                                }
                            }
                        } else {

                            if (actionAllowed)
                                // grey heavy bounding box
                                drawDashedRectangle(graphics, displayBounds, Color.gray, component, borderWidth);

                        }
                    }

					// paint annotation buttons if possible
					if(!annotation.isFinalized()) {
						try {
							if (view != null && annotation.isInteractive()) {

								buildAnnotationButtons(component, annotationContext);

								updateCustomButtonStates();

								// The toolbox is laid out only while busy is set; otherwise bounds
								// keeps any earlier value.
								if (busy) {

									int spanned = countSelected(annotation, annotationContext);

									mode = spanned * 16;
									heightOffset = spanned * 16;

									// With 3 selected, the horizontal toolbox is 48 + 3 + 4 = 55
									// px wide and the vertical one is 48 + 2 + 4 = 54 px high.
									int boxW_Bottom = mode + 4 - 1 + 2 * (spanned - 1);
									int boxH_Bottom = instanceCount + 4 - 1;

									int boxH_Right = heightOffset + 3 - 1 + 2 * (spanned - 1);
									int boxW_Right = instanceCount2 + 5 - 1;

									// graphics clip
									Rectangle clip = graphics.getClipBounds();

									int testCase = 0;
									boolean done2 = false;
									int spacing = 3;


									try {
										// find first toolbox position that fits into the clip
										while (!done2) {

											// Cases are tried in numeric order, so 11 comes after
											// the four corners and before the vertical corners.
											switch (testCase) {
												case 11: {	// next to drag point

													boxWidth = boxW_Bottom;
													boxHeight = boxH_Bottom;

													boxX = (int) ( displayBounds.x  + displayBounds.width + spacing + dragCount) +2;
													boxY = (int) ( displayBounds.y +displayBounds.height  + spacing + dragCount) + 2;

													caseIndex = testCase;
													break;
												} case 0: {	// above, left aligned

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x);
														boxY = (int) (displayBounds.y - boxHeight - spacing);

														caseIndex = testCase;
													break;
												} case 1: {	// above, right aligned

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x + displayBounds.width - boxWidth);
														boxY = (int) (displayBounds.y - boxHeight - spacing);
														caseIndex = testCase;
													break;
												} case 2: {	// below, left aligned

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x);
														boxY = (int) (displayBounds.y + displayBounds.height + spacing + 2 +  dragCount);
														caseIndex = testCase;
													break;
												} case 3: { // below, right aligned

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;
														boxX = (int) (displayBounds.x + displayBounds.width - boxWidth) - 3;
														boxY = (int) (displayBounds.y + displayBounds.height + spacing);
														caseIndex = testCase;
													break;
												} case 4: { // left, top aligned

														boxHeight = boxH_Right;
														boxWidth = boxW_Right;

														boxX = (int) (displayBounds.x - boxWidth - spacing);
														boxY = (int) (displayBounds.y);
														caseIndex = testCase;
													break;
												} case 5: { // left, bottom aligned

														boxHeight = boxH_Right;
														boxWidth = boxW_Right;

														boxX = (int) (displayBounds.x - boxWidth - spacing);
														boxY = (int) (displayBounds.y + displayBounds.height - boxHeight);
														caseIndex = testCase;
													break;
												} case 6: { // right, top aligned

														boxHeight = boxH_Right;
														boxWidth = boxW_Right;

														boxX = (int) (displayBounds.x + displayBounds.width + spacing + 2 + dragCount);
														boxY = (int) (displayBounds.y);
														caseIndex = testCase;
													break;
												} case 7: { // right, bottom aligned

														boxHeight = boxH_Right;
														boxWidth = boxW_Right;

														boxX = (int) (displayBounds.x + displayBounds.width + spacing);
														boxY = (int) (displayBounds.y + displayBounds.height - boxHeight) - 3;
														caseIndex = testCase;
													break;
												} case 8: { // top left corner

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x - boxWidth - spacing);
														boxY = (int) (displayBounds.y - boxHeight - spacing);
														caseIndex = testCase;
													break;
												} case 9: {	// top right corner

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x + displayBounds.width + spacing);
														boxY = (int) (displayBounds.y - boxHeight - spacing);
														caseIndex = testCase;
													break;
												} case 10: { // bottom left corner

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x - boxWidth - spacing);
														boxY = (int) (displayBounds.y + displayBounds.height + spacing);
														caseIndex = testCase;
													break;
												} case 12: { // top left corner, vertical

														boxWidth = boxW_Right;
														boxHeight = boxH_Right;

														boxX = (int) (displayBounds.x - boxWidth - spacing);
														boxY = (int) (displayBounds.y - boxHeight - spacing);
														caseIndex = testCase;
													break;
												} case 13: { // top right corner, vertical

														boxWidth = boxW_Right;
														boxHeight = boxH_Right;

														boxX = (int) (displayBounds.x + displayBounds.width + spacing);
														boxY = (int) (displayBounds.y - boxHeight - spacing);
														caseIndex = testCase;
													break;
												} case 14: { // bottom left corner, vertical

														boxWidth = boxW_Right;
														boxHeight = boxH_Right;

														boxX = (int) (displayBounds.x - boxWidth - spacing);
														boxY = (int) (displayBounds.y + displayBounds.height + spacing);
														caseIndex = testCase;
													break;
												} case 15: { // bottom right corner, vertical

														boxWidth = boxW_Right;
														boxHeight = boxH_Right;

														boxX = (int) (displayBounds.x + displayBounds.width + spacing);
														boxY = (int) (displayBounds.y + displayBounds.height + spacing);
														caseIndex = testCase;
													break;
												}
												// Reached after case 15 fails. The box is placed by
												// fitting the display bounds into the anchor
												// rectangle; if that throws, it goes above and
												// left-aligned without a fit check.
												default: {

													try{
														// no candidate fits: place it inside the anchor rectangle
														AwtRectangle boxParameters = anchorRect.fitInto(displayBounds);

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;
														boxX = (int) (boxParameters.x);
														boxY = (int) (boxParameters.y);
														done2 = true;
														caseIndex = testCase;
														break;

													}catch(Exception e){

														boxWidth = boxW_Bottom;
														boxHeight = boxH_Bottom;

														boxX = (int) (displayBounds.x);
														boxY = (int) (displayBounds.y - boxHeight - spacing);
														done2 = true;
														caseIndex = testCase;


													}
												}

											}

											if (!done2) {

												// candidate to draw
												Rectangle candidate = clip.intersection(
														new Rectangle(
																boxX,
																boxY,
																(boxWidth + 4),
																(boxHeight + 4)));

												// A candidate is accepted only if the box plus a 4
												// px margin lies wholly inside the clip.
												if (candidate.width < boxWidth + 4 || candidate.height < boxHeight + 4) {
													testCase++;
												} else {
													done2 = true;

												}
											}

										}

									} catch (Exception e) {
										// A null clip makes intersection throw here, leaving the
										// last tried position in place.
										jiLogManager.handleException(logName, e);
									}

										bounds = new AwtRectangle(boxX, boxY, boxWidth,
												boxHeight);


									}

					paintAnnotations(graphics.getGraphics(), component, statusListener, annotation);

							}

						}catch(Exception e){
							jiLogManager.handleException(logName, e);
						}
					}

                    // With dragCount 6 the left edge moves 6 px left and the width grows by 19, so
                    // the right edge moves 13 px right.
                    displayBounds.x -= dragCount;
                    displayBounds.y -= dragCount;

					displayBounds.width += 1 + (3 * dragCount);
                    displayBounds.height += 1 + (3 * dragCount);

					// include the toolbox
					if (bounds != null) {
						// wBounds and hBounds are right and bottom edges, not sizes. With display
						// x 100, right edge 150 and toolbox right edge 215, the result is x 98 and
						// width 215 - 98 + 12 = 129.
						int xValBounds = (int) (Math.min(displayBounds.x, bounds.x));
						int yValBounds = (int) (Math.min(displayBounds.y, bounds.y));

						int wBounds = Math.max(
								(int) (displayBounds.x + displayBounds.width),
								(int) (bounds.x + bounds.width)
						);
						int hBounds = Math.max(
								(int) (displayBounds.y + displayBounds.height),
								(int) (bounds.y + bounds.height)
						);

						displayBounds.x = xValBounds - 2;
						displayBounds.y = yValBounds - 2;
						displayBounds.width = wBounds - displayBounds.x + 6 + 6;
						displayBounds.height = hBounds - displayBounds.y + 6 + 6;

					}

					// include the clip shape
					if (clipShape != null) {
						Rectangle boundsGot2 = clipShape.getBounds();
						if (boundsGot2.x < displayBounds.x) {
							displayBounds.width += displayBounds.x - boundsGot2.x;
							displayBounds.x = boundsGot2.x;
						}

						if (boundsGot2.y < displayBounds.y) {
							displayBounds.height += displayBounds.y - boundsGot2.y;
							displayBounds.y = boundsGot2.y;
						}

						// The clip shape only extends the left and top edges; for the other two
						// edges only its size is compared, not its right or bottom edge.
						displayBounds.width = Math.max(displayBounds.width, boundsGot2.width);
						displayBounds.height = Math.max(displayBounds.height, boundsGot2.height);

					}

					displayBounds.x = displayBounds.x - 1;
					displayBounds.y = displayBounds.y - 1;
					displayBounds.width = displayBounds.width + 2;
					displayBounds.height = displayBounds.height + 2;

					// include the outer bounds
					AwtRectangle outerBounds = annotation.getOuterBounds();


					if (outerBounds != null && outerBounds.width > 0 && outerBounds.height > 0) {

						// The bounds of these four corner points form the union of the outer
						// bounds and the display bounds.
						PolygonShape shape2 = new PolygonShape();

						shape2.addPoint((int) (outerBounds.x), (int) (outerBounds.y));
						shape2.addPoint((int) (outerBounds.x + outerBounds.width), (int) (outerBounds.y + outerBounds.height));

						shape2.addPoint((int) (displayBounds.x), (int) (displayBounds.y));
						shape2.addPoint((int) (displayBounds.x + displayBounds.width), (int) (displayBounds.y + displayBounds.height));

						Rectangle ann3 = shape2.getBounds();
						displayBounds = new AwtRectangle(ann3);

					}

					annotation.setDisplayBounds(displayBounds);

				} catch (Exception e) {
					jiLogManager.handleException(logName, e);
				} finally {
					painting.set(false);
				}

                // Runs after the painting flag is released; a failure here is logged so the XOR
                // and pattern restore below still runs.
                if (oldViewClip != null) {
                    try {
                        graphics.setClipBounds(oldViewClip.x, oldViewClip.y, oldViewClip.width, oldViewClip.height);
                    } catch (Exception e) {
						jiLogManager.handleException(logName, e);
                    }
                }

            }finally {
				if (oldColour != null) {
					graphics.beginXor(oldColour);
				}

				// Pattern mode was only turned off, so it needs restoring only when it was on
				// before.
				if (savePatternedState) {
					graphics.setPatterned(savePatternedState);
				}
			}

        }

        return annotationBounds;
    }

	/**
	 * Flag bit 4 paints layer 4 directly. Otherwise both layers are painted once when the icon
	 * becomes active and once more when it stops. The flags from the first paint are kept in index
	 * so the second paint uses the same values.
	 */
	private final void paintOnFlagChange(GraphicsWrapper graphics, Annotation item, Component component, boolean isActiveIcon, StatusListener2 statusListener, int previousFlags) {

        if(graphics.isRenderGraphics()) {
            return;
        }

        if((previousFlags & 4)>0) {

            paintFocusRing(graphics, item, component, isActiveIcon, statusListener, previousFlags, 4);
        } else {

            if (isActiveIcon) {

                if (item.isFlagged()) {
                } else {

                    // The annotation is flagged after painting so repeated active calls do not
                    // paint again.
                    index = previousFlags;
                    paintBothLayers(graphics, item, component, isActiveIcon, statusListener, previousFlags);
                    item.setFlagged(true);
                }
            } else if (item.isFlagged()) {
                paintBothLayers(graphics, item, component, isActiveIcon, statusListener, index);
                item.setFlagged(false);
            }
        }
    }

	/**
	 * Paints layer 1 and then layer 2 with the same flags.
	 */
	private final void paintBothLayers(GraphicsWrapper graphics, Annotation item, Component component, boolean isActiveIcon, StatusListener2 statusListener, int flags) {

		paintFocusRing(graphics, item, component, isActiveIcon, statusListener, flags, 1);
        paintFocusRing(graphics, item, component, isActiveIcon, statusListener, flags, 2);
	}

    private final void paintFocusRing(GraphicsWrapper wrapper, Annotation item, Component annotComp, boolean drawDashedOutline,
            StatusListener2 observer, int mode, int hoverState) {
        if (!item.isDisplayed() || !item.hasFocusRing()) {
            return;
        }
        GraphicsWrapper clip = wrapper.createCopy();
        Graphics g = clip.getGraphics();
        Color bkColor = Color.white;
        AwtRectangle loc = item.getDisplayBounds();
        // The switch is on mode & hoverState, so only a result of exactly 1, 2 or 4 draws
        // anything. A result of 0, or a combination such as 3, leaves the ring untouched.
        switch ((mode & hoverState)) {
        case 1:
            int dashSize = 1;
            int outlineThickness = 1;
            AwtRectangle debugRect = new AwtRectangle(loc.toRectangle());
            // Grows the box by 2 pixels on every side, so a 10 by 10 item at (50, 50) is outlined
            // at (48, 48, 14, 14).
            debugRect.x -= outlineThickness + dashSize;
            debugRect.y -= outlineThickness + dashSize;
            debugRect.width += (2 * (outlineThickness + dashSize));
            debugRect.height += (2 * (outlineThickness + dashSize));
            clip.endXor();
            Color dashColor = Color.gray;
            clip.setColorIfActive(dashColor);
            if (!item.showsDragOutline()) {
                drawDashedRectangle(clip, debugRect, dashColor, annotComp, borderWidth);
            } else {
                // Instead of drawing, this repaints the content pane inside the grown box to wipe
                // an earlier outline, then records that no outline is shown.
                Rectangle oldclip = clip.getClipBounds();
                clip.setClipRect(debugRect.toRectangle());
                view.getContentPane().paint(g);
                clip.setClipRect(oldclip);
                item.setOutlineShown(false);
            }
            break;
        case 2:
            clip.beginXor(Color.black);
            int segmentLength = 12;
            int minSize = 4;
            int margin = 5;
            // diagLength is 2*4 + 2*12 + 4 = 36 pixels. An item narrower or shorter than that
            // raises the margin to a quarter of the shortfall. A width of 0 gives a margin of 9,
            // while any width from 13 up keeps 5.
            int diagLength = 2 * minSize + segmentLength * 2 + 4;
            if (loc.width < diagLength) {
                margin = (int) Math.max(margin, (diagLength - loc.width) / 4);
            }
            if (loc.height < diagLength) {
                margin = (int) Math.max(margin, (diagLength - loc.height) / 4);
            }
            // The box grows by margin + minSize on each side, plus one pixel. With margin 5, a
            // 10-pixel-wide item gets a bracket box 29 pixels wide that starts 9 pixels to its
            // left.
            Rectangle rect = new Rectangle(loc.toRectangle());
            rect.x -= margin + minSize;
            rect.y -= margin + minSize;
            rect.width += 1 + ((margin + minSize) * 2);
            rect.height += 1 + ((margin + minSize) * 2);
            g.setColor(bkColor);
            // Each corner gets a 12 by 4 bar along the edge and a 4 by 8 bar running from it down
            // or up the side, forming an L-shaped bracket.
            g.fillRect(rect.x, rect.y, segmentLength, minSize);
            g.fillRect(rect.x, rect.y + rect.height - minSize, segmentLength, minSize);
            g.fillRect(rect.x + rect.width - segmentLength, rect.y, segmentLength, minSize);
            g.fillRect(rect.x + rect.width - segmentLength, rect.y + rect.height - minSize, segmentLength, minSize);
            g.fillRect(rect.x, rect.y + minSize, minSize, segmentLength - minSize);
            g.fillRect(rect.x + rect.width - minSize, rect.y + minSize, minSize, segmentLength - minSize);
            g.fillRect(rect.x, rect.y + rect.height - segmentLength, minSize, segmentLength - minSize);
            g.fillRect(rect.x + rect.width - minSize, rect.y + rect.height - segmentLength, minSize, segmentLength - minSize);
            // Returns the wrapper to paint mode so later drawing through it is not XORed.
            clip.endXor();
            break;
        case 4:
            int magnifierBorder = 1;
            int magnifierWidth = 4;
            AwtRectangle magnifierRect = new AwtRectangle(loc.toRectangle());
            magnifierRect.x -= magnifierWidth + magnifierBorder;
            magnifierRect.y -= magnifierWidth + magnifierBorder;
            magnifierRect.width += (2 * (magnifierWidth + magnifierBorder));
            magnifierRect.height += (2 * (magnifierWidth + magnifierBorder));
            clip.endXor();
            Color focusColor = Color.blue;
            clip.setColorIfActive(focusColor);
            // Unlike case 1, the outline is drawn when the flag is set and the area is repainted
            // when it is clear. A border width of 0 makes the outline a solid line.
            if (item.showsFocusOutline()) {
                drawDashedRectangle(clip, magnifierRect, focusColor, annotComp, 0);
            } else {
                Rectangle oldclip = clip.getClipBounds();
                clip.setClipRect(magnifierRect.toRectangle());
                view.getContentPane().paint(g);
                clip.setClipRect(oldclip);
                item.setOutlineShown(false);
            }
            break;
        }
    }

    public final void paintAnnotations(Graphics g, Component observer, StatusListener2 statuslistener, Annotation selAnnot) {
        if (selAnnot.isHidden()) {
            return;
        }
        if (view.isDragEnded() || !selAnnot.isPaintable() || !selAnnot.isVisibleFor(documentKey, readOnly)) {
            return;
        }
        try {
            painted = true;
            // While the annotation still has pending work, painting is handed to a background painter.
            if (ViewerUtil.rotationSupported && (selAnnot.isRotated(rotation))) {
                // Rotated annotations only consult getRotatedPaintDelay. When it is 0 they paint
                // at once, without checking getPaintDelay.
                if (selAnnot.getRotatedPaintDelay() > 0) {
                    // Only one background painter is started. Later calls hand it the newest
                    // annotation and bounds, and drop the update when bounds is null.
                    if (deferredPainter == null) {
                        deferredPainter = new SaveWaiter(bounds, observer, view, statuslistener, selAnnot);
                        ui.awt.ThreadUtil.createThread(logName, deferredPainter);
                        return;
                    } else {
                        if (bounds != null) {
                            deferredPainter.update(selAnnot, bounds);
                        }
                        return;
                    }
                }
            } else if (selAnnot.getPaintDelay() > 0) {
                if (deferredPainter == null) {
                    deferredPainter = new SaveWaiter(bounds, observer, view, statuslistener, selAnnot);
                    ui.awt.ThreadUtil.createThread(logName, deferredPainter);
                    return;
                } else {
                    if (bounds != null) {
                        deferredPainter.update(selAnnot, bounds);
                    }
                    return;
                }
            }

            final AwtRectangle annotBounds = new AwtRectangle(bounds);
            if (active) {
                try {
                    if (view != null) {
                        // AWT drawing must happen on the event thread. Off that thread, the work
                        // is queued and uses the view's own graphics, fetched when the task runs,
                        // since g belongs to the caller's paint.
                        if (ThreadUtil.isEventThread() && g != null) {
                            paintContent(view, g, statuslistener, annotBounds);
                        } else {
                            ThreadUtil.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    Graphics g2 = view.getGraphics2();
                                    paintContent(view, g2, statuslistener, annotBounds);
                                }
                            }, logName);
                        }
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(logName, ex);
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
        }
    }

    /**
     * repaintEnabled is cleared even when enabled3 keeps the toolbar, so isToolbarShown reports
     * false while the panel stays attached.
     */
    public final void hideToolbar() {
        repaintEnabled = false;
        if (toolbar != null && !enabled3) {
            toolbar.removeAll();
            if ((toolbar != null) && toolbar.getParent() != null) {
                toolbar.getParent().remove(toolbar);
            }
            toolbar = null;
        }
    }

    /**
     * Marks the toolbar as shown even when there is no parent to put it in. With a parent, the
     * panel is created once and later calls only move it.
     */
    private void showToolbar(Container parentComp, AwtRectangle annotBounds) {
        repaintEnabled = true;
        if (parentComp == null) {
            return;
        }

        if (toolbar == null) {
            toolbar = new JiPanel(logName);
            toolbar.setName("gwt-debug-viewone-ANNOTCONTEXT-toolbar");
            toolbar.setBounds(annotBounds.toRectangle());
            toolbar.setVisible(false); // the bar is drawn with the page; its panel only names the buttons
            parentComp.add(toolbar);
        } else {
            toolbar.setBounds(annotBounds.toRectangle());
        }
    }

    /**
     * Adds at most one child panel per key, matched by component name. Does nothing until
     * showToolbar has created the toolbar.
     */
    private void ensureToolbarItem(AwtRectangle annotBounds, String key) {
        if (toolbar == null) {
            return;
        }

        Component[] comps = toolbar.getComponents();
        boolean found = false;
        for (Component comp : comps) {
            if (key.equals(comp.getName())) {
                found = true;
                break;
            }
        }

        if (!found) {
            JiPanel header = new JiPanel(logName);
            header.setName(key);
            toolbar.add(header);
            header.setBounds(annotBounds.toRectangle());
        }
    }

    public final boolean isToolbarShown() {
        return repaintEnabled;
    }

    private final void paintContent(Container parentComp, Graphics graphics, StatusListener2 statuslistener, AwtRectangle annotBounds) {
        // Without a graphics context nothing can be drawn now, so a repaint of the content pane is
        // requested instead.
        if (graphics == null) {
            view.getContentPane().repaint();
            return;
        }

        GraphicsWrapper gw = new GraphicsWrapper(graphics, view, annotationAllowed, view.getDocument().isOptionSet(
                ViewerSettings.newAnnotAntiAlias));
        boolean isActive = gw.isActive();
        // busy4 keeps paints from overlapping. It is claimed last, so the early returns before the
        // try never leave it set. Once claimed, the finally releases it on every exit, including
        // the return when active is false.
        if (view.isDragEnded() || view.queuedKeyCount() != 0 || !busy4.compareAndSet(false, true)) {
            return;
        }

        try {
            Color bkgcolor;
            synchronized (cacheLock) {
                if (!active) {
                    return;
                }

                Annotation selAnnot = null;
                selAnnot = view.getSelectedAnnotation();
                boolean col = true;
                // col is cleared on entry, so this body runs at most once per call, and not at all
                // when nothing is selected.
                while (col && selAnnot != null) {
                    col = false;
                    layoutItems(annotBounds);
                    bkgcolor = view.getBackground();
                    if (!busy) {
                        updateCustomButtonStates();
                    }

                    showToolbar(parentComp, annotBounds);
                    if (isActive) {
                        gw.setColorIfActive(bkgcolor);
                        // drawRect covers width + 1 by height + 1 pixels, so the fill starts one
                        // pixel in. The outline is drawn after the fill so it stays on top.
                        gw.fillRectangle((int) annotBounds.x + 1, (int) annotBounds.y + 1, (int) annotBounds.width, (int) annotBounds.height);

                        gw.setColorIfActive(bkgcolor.darker());
                        gw.drawRect((int) annotBounds.x, (int) annotBounds.y, (int) annotBounds.width, (int) annotBounds.height);
                    }

                    for (CachedIcon ci : items) {
                        if (ci instanceof ToolbarButton) {
                            ToolbarButton cb = (ToolbarButton) ci;
                            cb.setComponent(view);
                        }

                        paintItem(ci, gw.getGraphics(), view, statuslistener, (ci.getState() == 2), selAnnot);
                    }

                    if (selAnnot != null) {
                        selAnnot.setSelectionPainted(true);
                        if (!selAnnot.isPaintSuppressed() && ViewerUtil.rotationSupported && (selAnnot.isRotated(rotation))) {
                            PolygonShape rotatedSelection = selAnnot.getRotatedOutline();
                            if (rotatedSelection != null) {
                                paintAnnotation(gw, selAnnot, rotatedSelection, view, view.getDocument(), AnnotationGeometry.handleSize(1, selAnnot,
                                        pageImage, scale, locked), selAnnot.getOriginalOutline(), false, statuslistener, true, false);
                            }

                            if (selAnnot.hasTextBox() && (selAnnot.getTextBoxColor() != null) && (selAnnot.getTextBoxLeft() >= 0)
                                    && (selAnnot.isPaintSuppressed())) {
                                gw.setColorIfActive(selAnnot.getTextBoxColor());

                                int tx1 = selAnnot.getTextBoxLeft();
                                int tx2 = selAnnot.getTextBoxRight();
                                int ty1 = selAnnot.getTextBoxTop();
                                int ty2 = selAnnot.getTextBoxBottom();

                                // Inset of the corners when the box is drawn rounded.
                                int cs = 0;
                                if (selAnnot.hasRoundedTextBox()) {
                                    cs = 5;
                                }

                                if (isActive) {
                                    if ((!selAnnot.hasRoundedTextBox()) && ViewerUtil.rotationSupported) {
                                        gw.drawLine(tx1 + cs + 1, ty1, tx2 - cs - 1, ty1);
                                        gw.drawLine(tx1 + 1, ty1 + cs + 1, tx1 + 1, ty2 - cs - 1);
                                        gw.drawLine(tx2 - 1, ty1 + cs + 1, tx2 - 1, ty2 - cs - 1);
                                        gw.drawLine(tx1 + cs + 1, ty2 - 1, tx2 - cs - 2, ty2 - 1);
                                    } else {
                                        gw.drawLine(tx1 + cs, ty1, tx2 - cs, ty1);
                                        gw.drawLine(tx1, ty1 + cs, tx1, ty2 - cs);
                                        gw.drawLine(tx2, ty1 + cs, tx2, ty2 - cs);
                                        gw.drawLine(tx1 + cs, ty2, tx2 - cs, ty2);
                                    }
                                }

                                selAnnot.setTextBoxPainted(true);
                            }

                            PolygonShape psel = selAnnot.getSelectionOutline();
                            if (psel != null && isActive) {
                                if (activeTool != null) {
                                    activeTool.paintHandles(psel, gw, selAnnot.getHandleColor(), selAnnot.getHandleStyle(),
                                            (ViewerUtil.rotationSupported && selAnnot.isRotated(rotation)), anchorRect, this, selAnnot);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            jiLogManager.handleException(logName, t);
        } finally {
            busy4.set(false);
        }
    }

    private final void paintItem(CachedIcon citem, Graphics g, Component observer, StatusListener2 statuslistener,
            boolean borderedOnly, Annotation selected) {
        boolean allow = annotationAllowed.get();
        if (!citem.isVisible()) {
            return;
        }
        // While an annotation is selected, buttons are drawn only when the toolbar is shown.
        if (selected != null && !repaintEnabled) {
            return;
        }
        Image img = null;
        AwtRectangle bounds = citem.getBounds5();
        if (allow) {
            if (g == null) {
                g = view.getGraphics2();
            }
            g.setColor(observer.getBackground());
            g.fillRect((int) bounds.x, (int) bounds.y, (int) bounds.width, (int) bounds.height);
        }
        try {
            int dispCode;
            // dispCode sets the icon offset. Idle buttons draw the icon at (x + 3, y + 2), and
            // pressed or highlighted ones at (x + 4, y + 3), so the icon appears pushed in.
            if (citem.getState() != 1 && !citem.isHighlighted()) {
                dispCode = 2;
            } else {
                dispCode = 3;
            }

            if (allow) {
                if (ViewerSettings.isEnabled(logName, ViewerSettings.STYLED_BUTTONS)) {
                    if (borderedOnly && citem.isAvailable()) {
                        g.setColor(ThreadUtil.getTheme(logName).getSelectedColor(logName));
                        img = citem.getTintedImage(statuslistener, ThreadUtil.getTheme(logName).getSelectedColor(logName));
                        if (ThreadUtil.getTheme(logName).useGradient(logName)) {
                            Rectangle gi = bounds.toRectangle();
                            gi.width -= 2;
                            gi.height -= 1;
                            GraphicsUtil.fillGradient(g, gi, ThreadUtil.getTheme(logName).getSelectedColor(logName),
                                    ThreadUtil.getTheme(logName).getGradientEndColor(logName), true);
                        } else {
                            g.fillRect((int) bounds.x, (int) bounds.y, (int) bounds.width, (int) bounds.height);
                        }
                    } else {
                        g.setColor(observer.getBackground());
                        img = citem.getImage(statuslistener);
                        g.fillRect((int) bounds.x, (int) bounds.y, (int) bounds.width, (int) bounds.height);
                    }
                } else {
                    img = citem.getImage(statuslistener);
                }
                // The result of drawImage is not acted upon.
                if (img == null ? false : !g.drawImage(img, (int) (bounds.x + 1 + dispCode),
                        (int) (bounds.y + dispCode), null)) {
                }
            }
        } catch (Throwable t) {
            jiLogManager.handleException(logName, t);
        }

        // These run whether or not drawing is allowed. buttonLayout is dereferenced without a null
        // check, so it must be set before any visible item is painted.
        ensureToolbarItem(bounds, citem.key);
        buttonLayout.setBounds(bounds.toRectangle());
        if (allow && citem.isAvailable() && (borderedOnly || citem.isHighlighted())) {
            Color c = buttonLayout.getHighlightColor();
            if (c == null) {
                c = ThreadUtil.getTheme(logName).getHighlightColor();
            }
            Color c2 = buttonLayout.getShadowColor();
            if (c2 == null) {
                c2 = ThreadUtil.getTheme(logName).getShadowColor();
            }

            int x1 = (int) bounds.x;
            int y1 = (int) bounds.y;
            int x2 = (int) (bounds.x + bounds.width - 1);
            int y2 = (int) (bounds.y + bounds.height - 1);

            // Raised look for idle buttons, sunken look for pressed or highlighted ones.
            if (citem.getState() != 1 && !citem.isHighlighted()) {
                g.setColor(c);
            } else {
                g.setColor(c2);
            }
            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x1, y1, x2, y1);

            if (citem.getState() != 1 && !citem.isHighlighted()) {
                g.setColor(c2);
            } else {
                g.setColor(c);
            }
            g.drawLine(x2, y1, x2, y2);
            g.drawLine(x1, y2, x2, y2);
        }
    }

    private boolean isMirrorLayout() {
        if (view == null) {
            return false;
        }
        if (view.getDocument() == null) {
            return false;
        }
        return view.getDocument().isOptionSet(ViewerSettings.rtlGUI);
    }

    /**
     * Flags on the annotation itself are checked first, so they count even when there is no view
     * or document. A null annotation is never read-only.
     */
    private boolean isReadOnlyAnnotation(Annotation a) {
        if (a == null) {
            return false;
        }
        if (a.isLocked()) {
            return true;
        }
        if (a.isReadOnly()) {
            return true;
        }
        if (view == null) {
            return false;
        }
        if (view.getDocument() == null) {
            return false;
        }
        if (view.getDocument().isOptionSet(ViewerSettings.ANNOTATIONS_READ_ONLY)) {
            return true;
        }
        return false;
    }

    /**
     * busy marks a pending relayout. Items are laid out once and the flag is cleared, so later
     * paints reuse the stored item bounds until busy is set again.
     */
    private final void layoutItems(AwtRectangle bounds) {
        if (!busy) {
            return;
        }
        busy = false;
        boolean mirror = isMirrorLayout();
        long startX = bounds.x + originX;
        if (mirror) {
            startX = bounds.x + bounds.width - originX;
        }
        long xp = startX;
        long yp = bounds.y;
        long fudge = defaultTolerance;
        long yoffset = 0;
        for (CachedIcon citem : items) {
            if (citem.isVisible()) {
                LongDimension d = citem.getSize();
                long x0 = xp + 1;
                if (mirror) {
                    x0 = xp - d.width - 3;
                }
                // Each cell is the item size plus the tolerance of 2, offset one pixel in. For
                // bounds at x 100 with a 30 by 20 item, the first cell is (101, y + 1, 33, 22),
                // and the next item starts 33 pixels further along.
                AwtRectangle cbounds = new AwtRectangle(x0, yp + 1, d.width + fudge + 1, d.height + fudge);
                yoffset = Math.max(yoffset, d.height);

                // Wrap to the next row when the row is full.
                if (!mirror) {
                    xp += d.width + 1 + 2;
                    // The test runs after the item is placed, so an item that crosses the margin
                    // keeps its place on the current row and only the next one wraps. Rows advance
                    // by the tallest item in them plus 3.
                    if (xp > bounds.x + bounds.width - 2 - 2) {
                        xp = startX;
                        yp += (yoffset + 1 + 2);
                        yoffset = 0;
                    }
                } else {
                    xp -= (d.width + 1 + 2);
                    if (xp < bounds.x + originX + 2 + 2) {
                        xp = startX;
                        yp += (yoffset + 1 + 2);
                        yoffset = 0;
                    }
                }
                citem.setBounds(cbounds);
            }
        }
    }

    public final Rectangle getBounds3() {
        if (bounds != null) {
            return bounds.toRectangle();
        } else {
            return null;
        }
    }

    public final AwtRectangle getAnnotationBounds() {
        return bounds;
    }

    public final int getSelectedIndex() {
        return caseIndex;
    }

    public final boolean canAttachTo(ImageViewer viewer) {
        return false;
    }

    /**
     * Clears selection and drag state but leaves the toolbar and the laid-out item bounds
     * untouched.
     */
    public final void reset() {
        burnMode = false;
        activeSelection = null;
        active4 = false;
        view.clearSelection();
        activeHandle = -1;
        hoverSub = -1;
    }

    private void drawDashedLine(GraphicsWrapper g, long fx0, long fy0, long fx1, long fy1, Color borderColor, Component annotComp,
            int borderWidth) {
        if (annotationAllowed.get()) {
            g.setColorIfActive(borderColor);
        }

        if (borderWidth > 0) {
            // The dash count comes from the longer axis, because drawDashedRectangle only passes
            // horizontal or vertical lines. Each period is dashGapFactor + borderWidth pixels.
            // With the defaults of 3 and 2, a line from x 0 to 50 gives 10 periods of 5 pixels: a
            // 3-pixel dash followed by a 2-pixel gap.
            int dimension = Math.max((int) ((fx1 - fx0) / (dashGapFactor + borderWidth)), (int) ((fy1 - fy0) / (dashGapFactor + borderWidth)));
            double x1 = (((double) (fx1)) - fx0) / dimension;
            double x2 = Math.max(x1 - borderWidth, 0.0);

            double y1 = (((double) (fy1)) - fy0) / dimension;
            double y2 = Math.max(y1 - borderWidth, 0.0);

            double x0 = fx0;
            double y0 = fy0;
            for (int i = 0; i < dimension; i++) {
                if (annotationAllowed.get()) {
                    g.drawLine((int) x0, (int) y0, (int) (x0 + x2), (int) (y0 + y2));
                }
                x0 += x1;
                y0 += y1;
            }
            // Because dimension is rounded down, the loop can stop up to a period short of the
            // end. This closes the line with a last dash that ends exactly on the end point. It is
            // skipped in XOR mode, where pixels drawn twice would be erased again.
            if (!g.isXorActive() && annotationAllowed.get()) {
                g.drawLine((int) (fx1 - x2), (int) fy0, (int) fx1, (int) fy0);
                g.drawLine((int) fx1, (int) (fy1 - y2), (int) fx1, (int) fy1);
            }
        } else {
            g.drawLine((int) fx0, (int) fy0, (int) fx1, (int) fy1);
        }
    }

    private void drawDashedRectangle(GraphicsWrapper g, AwtRectangle rect, Color borderColor, Component annotComp, int borderWidth) {
        if (borderColor == null) {
            borderColor = Color.gray;
        }
        if (borderWidth > 0) {
            drawDashedLine(g, rect.x, rect.y, rect.x + rect.width, rect.y, borderColor, annotComp, borderWidth);
            drawDashedLine(g, rect.x + rect.width, rect.y, rect.x + rect.width, rect.y + rect.height, borderColor, annotComp, borderWidth);
            drawDashedLine(g, rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height, borderColor, annotComp, borderWidth);
            drawDashedLine(g, rect.x, rect.y, rect.x, rect.y + rect.height, borderColor, annotComp, borderWidth);
        } else {
            drawDashedLine(g, rect.x, rect.y, rect.x + rect.width, rect.y, borderColor, annotComp, borderWidth);
            drawDashedLine(g, rect.x + rect.width, rect.y + 1, rect.x + rect.width, rect.y + rect.height, borderColor, annotComp, borderWidth);
            drawDashedLine(g, rect.x, rect.y + rect.height, rect.x + rect.width - 1, rect.y + rect.height, borderColor, annotComp, borderWidth);
            drawDashedLine(g, rect.x, rect.y + 1, rect.x, rect.y + rect.height, borderColor, annotComp, borderWidth);
        }
    }

    public void repaintAnnotation(Annotation selAnnot) {
        try {
            view.setAnnotationStyle(selAnnot);
        } catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
        }
    }

    /**
     * Bit 1 of mode flips x against the image width. With a width of 800, 100 becomes 700 and 0
     * becomes 800.
     */
    private final int mirrorX(ImageResult image, int ax, int mode) {
        if ((mode & 1) > 0) {
            return image.getImageWidth() - ax;
        }
        return ax;
    }

    /**
     * Bit 2 of mode flips y the same way, against the image height.
     */
    private final int mirrorY(ImageResult image, int ay, int mode) {
        if ((mode & 2) > 0) {
            return image.getImageHeight() - ay;
        }
        return ay;
    }
    
    final public Annotation createPageRotation(Document2 doc, int pageNumber, AnnotationList list){
    	
    	if (!isEditable(doc)){
    		jiLogManager.logAnnotText(logName, "Adding an annotation has been disabled");
			return null;
		}
    	
    	final AnnotationFactory factory = DefaultAnnotationFactory.getInstance();
    	Annotation resultItem = factory.createAnnotationOfType("pagerotation", doc);
    	resultItem.setCreating(true);
    	
    	// Failures while configuring or adding the item are logged only; the item is still
    	// returned and gets security below.
    	try {
    		resultItem.setLines(16, new String[0]);
    		resultItem.setKind(2);
    		resultItem.setNumber(pageNumber);
    		resultItem.setRotation(0);
    		list.addItem(resultItem, false, doc, true);
    	}catch (Exception e){
    		jiLogManager.handleException(logName, e);
    	}

		// XML mode with XML allowed uses default security; otherwise a custom dialog runs only
		// when a dialog class is configured, and the document key is always set.
		SecureSettings security = resultItem.getAttributes();
		if (doc.isXmlMode() && doc.isAllowXML()){
			AnnotationDataParser.createDefaultSecurity(resultItem, security, doc);
		}else{
			if (doc.getDocumentConfig().getStringOption(ViewerSettings.securityDialogClass) != null){
				security = showCustomSecurityDialog(resultItem, security, doc);
			}
			security.setDocumentKey(this.documentKey);
		}

		return resultItem;
    }

	public void storeAnnotInfo(Document2 doc, int pageNumber, AnnotationList annotations, String filterId, String filterVersion, boolean perPage) {
		String key = "annotinfo";
		// Per-page records use the page as suffix, e.g. page 3 gives "annotinfo3"; the
		// document-wide record uses plain "annotinfo" and page -1.
		if (perPage) {
			key = key + pageNumber;
		} else {
			pageNumber = -1;
		}
		Annotation info = annotations.findItem(key);
		if (info == null) {
			createAnnotInfo(doc, annotations, filterId, filterVersion, pageNumber);
		} else {
			updateAnnotInfo(doc, info, filterId, filterVersion, pageNumber);
		}
	}

	public final void createAnnotInfo(Document2 doc, AnnotationList annotations, String filterId, String filterVersion, int pageNumber) {
		Annotation info = DefaultAnnotationFactory.getInstance().createAnnotationInfo(pageNumber, doc);
		try {
			info.setLines(20, Annotation.buildAnnotInfoData(pageNumber, filterId, filterVersion));
			info.setKind(2);
			info.setSaveKey(doc.getSaveKey());
			// Page -1 marks the document-wide record, which gets no page number.
			if (pageNumber != -1) {
				info.setNumber(pageNumber);
			}
			annotations.appendItem(info, false, doc);
		} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
		SecureSettings security = info.getAttributes();
		if (doc.isXmlMode() && doc.isAllowXML()) {
			AnnotationDataParser.createDefaultSecurity(info, security, doc);
		} else {
			if (doc.getDocumentConfig().getStringOption(ViewerSettings.securityDialogClass) != null) {
				security = showCustomSecurityDialog(info, security, doc);
			}
			security.setDocumentKey(this.documentKey);
		}
		jiLogManager.logAnnotText(logName,
				"Created ANNOTINFO - filterId: " + filterId + ", filterVersion: " + filterVersion + ", page: " + pageNumber);
	}

	public void updateAnnotInfo(Document2 doc, Annotation info, String filterId, String filterVersion, int pageNumber) {
		// Records without data are only logged, never rewritten.
		if (info.getData() != null) {
			String currentFilterId = info.getValue("FILTERID");
			String currentFilterVersion = info.getValue("FILTERVERSION");
			int currentPage = -1;
			// PAGE is read only for per-page records; a document-wide record keeps -1, so it
			// matches when pageNumber is -1.
			if (pageNumber != -1) {
				currentPage = Integer.parseInt(info.getValue("PAGE"));
			}
			// filterId and filterVersion must be non-null; a stored value that is null simply
			// counts as changed.
			if (filterId.equals(currentFilterId) && filterVersion.equals(currentFilterVersion) && pageNumber == currentPage) {
				jiLogManager.logAnnotText(logName, "The ANNOTINFO has not changed - not updating");
			} else {
				String[] data = Annotation.buildAnnotInfoData(pageNumber, filterId, filterVersion);
				try {
					info.setData(data);
					// Creation sets kind 2, an update sets kind 1.
					info.setKind(1);
				} catch (Exception e) {
					jiLogManager.handleException(logName, e);
				}
				jiLogManager.logAnnotText(logName,
						"Updated ANNOTINFO - filterId: " + filterId + ", filterVersion: " + filterVersion + ", page: " + pageNumber);
			}
		} else {
			jiLogManager.logAnnotText(logName, "The ANNOTINFO does not contain any data");
		}
	}
   
    public Annotation createAnnotation(ImageResult res, int pageHeight, int anno_State, int evX, int evY, Color drawColor, Color fillColor, int anno_Number, Document2 doc, double scaleX, String text, int evKeyCode, FontSpec spec, int fontSize, int opacity, AnnotationList list, StatusListener2 status, String title, String contents, String author, AnnotationProperties props) throws Exception{
    	
    	if (!isEditable(doc)){
    		jiLogManager.logAnnotText(logName, "Adding an annotation has been disabled");
			return null;
		}
    	
		// In burn mode a type the filter rejects, given its burnable default and the burn-all and
		// burn-to-PDF settings, shows message 1714 with the type label and returns null before any
		// state changes.
		if (doc.isBurnMode()) {
			String configKey;
			boolean burnState = AnnotationDataParser.readDefaultFlag(doc, null, Annotation.defaultNameFor(anno_State, props), "burnable", false);
			if (!AnnotationFilterImpl.matchesType(anno_State, burnState, doc.isSettingEnabled(ViewerSettings.burnAllAnnotations), doc.isBurningToPDF())) {
				configKey = AnnotationDataParser.typeLabel(anno_State, logName);
				String message = Messages.getMessage(1714, logName, new Object[] { configKey });
				Dialogs.showLocalizedMessage(message, doc, logName);
				return null;
			}
		}
		
		boolean useRubberband = doc.isSettingEnabled(ViewerSettings.allowTextRubberband);
		
		// When props is given, its color, fill, font and opacity replace the arguments even if
		// those fields are null, so a passed drawColor is lost when props.color is null.
		if (props != null) {
			drawColor = props.color;
		}
		
		if (props != null) {
			fillColor = props.fillColor;
		}
		
		if (props != null) {
			spec = props.font;
		}
		
		if (props != null) {
			opacity = props.opacity;
		}
		
		int coordX = mirrorX(res, evX, pageHeight);
		int coordY = mirrorY(res, evY, pageHeight);
		
		boolean lock = false;
		boolean movable = false;
		boolean optionC = false;
		
		// props.selected makes type 4 dashed, props.modified closes a type 6 polygon and
		// props.locked fills it; the names do not match these uses.
		if (props != null) {
			lock = props.selected;
		}
		
		if (props != null) {
			movable = props.modified;
		}
		
		if (props != null) {
			optionC = props.locked;
		}
		
		double scale = 1.0d;
		if (props != null) {
			scale = props.scale;
		}
	
		// Editor state is reset for each new item; activeId carries the type into the event sent
		// at the end.
		this.changed = false;
    		
		// Numbers below 1 become 1, e.g. 0 or -5 give 1; the width below is computed from the
		// clamped value.
		anno_Number = Math.max(anno_Number, 1);
		
		int width = AnnotationDefaults.computeWidth(anno_State, false, (fillColor != null), props, doc, scaleX, anno_Number);
		Annotation resultItem = null;
		this.reset3();
		this.activeId = anno_State;
		this.currentIndex = -1;
		
		this.enabled2 =true;
		this.multiPoint = false;
		boolean redactActive = false;
		boolean xmlEnabled = doc.isXmlMode();
		final String atName = AnnotationDefaults.buildAnnotationName(anno_State, evKeyCode, list, logName);

		// Unknown types leave resultItem null, so none of the settings after the switch are
		// applied and null is returned.
		switch (anno_State){
		case 1:{
			Color borderColor = doc.getColorSetting(ViewerSettings.annotationLineColor);
			// The rectangle starts with zero size at the anchor.
			Annotation annotation = DefaultAnnotationFactory.getInstance().createRectangleAnnotation(fillColor, borderColor, width, doc, new Rectangle(coordX, coordY, 0, 0));
			annotation.setName(atName);
			if (drawColor != null){
				annotation.setColor(drawColor);
			}
			resultItem = annotation;
			break;
		}
		
		case 2:
			resultItem = DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			resultItem.setBoundsLong(coordX, coordY, 1L, 1L);
			if (drawColor != null){
				resultItem.setColor(drawColor);
			}
			break;

		case 3:{

			Annotation annotation = DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			// Polygon-based types start with one point at the anchor.
			Polygon polygon = new Polygon();
			polygon.addPoint(coordX, coordY);
			annotation.setPolygon(3, polygon);
			if (drawColor != null){
				annotation.setColor(drawColor);
			}
			resultItem = annotation;
			break;
		}
		
		case 4:
			resultItem = DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			resultItem.setLine(coordX, coordY, coordX, coordY);
			
			if (lock){
				resultItem.setDashed(true);
			}
			
			if(drawColor != null){
				resultItem.setColor(drawColor);
			}
			break;
			
		case 5:{
			Annotation annotation  = DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			annotation.setRect(coordX, coordY, coordX, coordY);
			if (drawColor != null){
				annotation.setColor(drawColor);
				// Type 5 uses the draw color for both line and fill.
				annotation.setFillColor(drawColor);
			}
			resultItem = annotation;
			break;
		}
		
		case 6:{
			Annotation annotation = DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			Polygon polygon = new Polygon();
			polygon.addPoint(coordX, coordY);
			annotation.setPolygon(6, polygon);
			
			if (movable){
				annotation.setClosed(true);
			}
			
			if (optionC){
				annotation.setFilled(true);
			}
			if (drawColor != null){
				annotation.setColor(drawColor);
			}
			resultItem = annotation;
			break;
		}
		
		case 7:{

			Color textColor = doc.getColorSetting(ViewerSettings.annotationTextColor);
			Annotation annotation = DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, textColor, width, doc);
			annotation.setViewMetrics(res.getDpiX(), res.getDpiY(), res.getRotation());
			annotation.setAutoSize(true);
			annotation.setAutoWrap(true);
			
			if (xmlEnabled){
				annotation.setAlignment(0);
			}
			
			annotation.setFont(spec);
			// Font size is converted to pixels only when the item has a nonzero offset.
			if (annotation.getOffsetValue() != 0){
				fontSize = AnnotationDataParser.toPixels(fontSize, 0, annotation.getScaleValue(), xmlEnabled);
			}
			
			if (ViewerSettings.getConfig(logName).isSet(ViewerSettings.extendedFonts)) {
				String defaultFontName = FontUtils.getDefaultFamily();
				String fontName = FontUtils.resolveFontName(logName, defaultFontName, doc, status, jiLogManager.isTrace(jiLogManager.TRACE_ANNOT));
				
				// A blank name or "v1bitmap" only records name and size without loading a font.
				if (!ViewerUtil.isBlank(fontName) && !"v1bitmap".equals(fontName)) {
					annotation.setFontName(fontName);
					annotation.setFontSize(fontSize);
					// fontName, required style flags, adapted font size
					
					int convertedVal = AnnotationDataParser.toPixels(annotation.getWidthValue(), annotation.getOffsetValue(), annotation.getScaleValue(), xmlEnabled);
					// fontSpec is the same object as spec, not a copy, so the caller's FontSpec
					// (or props.font) is overwritten with the loaded font's values.
					FontSpec fontSpec = spec;
					fontSpec.font = FontUtils.loadFont(fontName, doc.getSettingValue(ViewerSettings.extendedFontStyle), convertedVal, status, doc, logName, jiLogManager.isTrace(jiLogManager.TRACE_ANNOT));
					fontSpec.family = FontUtils.getFamilyName(fontSpec.font, Locale.ENGLISH);
					fontSpec.baseSize = fontSpec.font.getSize();
					fontSpec.size  = fontSpec.font.getSize();
					fontSpec.bold = fontSpec.font.isBold();
					fontSpec.italic = fontSpec.font.isItalic();
					fontSpec.antialias= fontSpec.font.isPlain();
					annotation.setFont(fontSpec);
				}else {
					annotation.setFontName(fontName);
					annotation.setFontSize(fontSize);
				}
			}else {
				annotation.setFontSize(fontSize);
			}

			
			// A single space is laid out first; real text, if any, is set just below.
			annotation.setTextLayout(documentKey, 7, 0, " ", coordX, coordY, useRubberband);
			annotation.setNumber(anno_Number);
			annotation.setContext(doc, logName, status, res.getViewSettings());
			annotation.setOpacity(opacity);
			if (xmlEnabled){
				annotation.setFlagged(true);
			}
			
			if (drawColor != null){
				annotation.setColor(drawColor);
			}
			
			if (fillColor == null){
				annotation.setFillVisible(false);
			}
			
			// props.page 0 hides the fill and 1 shows it; other values keep the result of the
			// fillColor check above.
			if (props != null) {
				switch (props.page){
				case 0:{
					annotation.setFillVisible(false);
					break;
				}
				case 1:{
					annotation.setFillVisible(true);
					break;
				}
				
				}
			}
			
			if (!ViewerUtil.isBlank(text)){
                setText(doc, annotation, text);
			}
			
			// A text item on a rotated or flipped page cannot be rotated unless the
			// resize-on-rotated setting allows it.
			if (!ViewerSettings.isBoolSetting(logName, ViewerSettings.allowResizeAnnotationRotatedDocument) && annotation.getType() == 7){
				if (doc.getFullPageFullImageRotation() != 0 || doc.getFullPageFullImageFlip() != 0){
					annotation.setRotatable(false);
				}
			}
			resultItem = annotation;
			break;
		}
			
		case 8:{
			// Only type 8 sets redactActive.
			redactActive = true;
			Annotation annotation  = DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			annotation.setStampBounds(coordX, coordY, ViewerUtil.getHorizontalDpi(), ViewerUtil.getVerticalDpi(), "", doc.isSettingEnabled(ViewerSettings.annotationNoteRectangular));
			annotation.setShowBorder(false);

			
			resultItem = annotation;
			break;
		}
		
		case 9:{
			
			// drawColor is non-null from here on, so later "drawColor == null" fallbacks never
			// apply to this type.
			if (drawColor == null){
				drawColor = doc.getColorSetting(ViewerSettings.annotationTextColor);
			}
			
			text = ViewerUtil.decodeNewlines(text);
			
			Annotation annotation = DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, drawColor, width, doc);
			annotation.setViewMetrics(res.getDpiX(), res.getDpiY(), res.getRotation());
			this.setText(doc, annotation, text);
			
			// Non-text-tool items leave the case here with only layout, color, scale and aspect
			// flag set; font, number, context, opacity and fill handling below apply to text tools
			// only.
			if (!annotation.isTextTool()){
				annotation.setTextLayout(documentKey, anno_State, 0, text, coordX, coordY, useRubberband);
				
				if (drawColor != null){
					annotation.setColor(drawColor);
				}
				
				annotation.setScale(scale);
				annotation.setFlipped(PropertyAccess.getBooleanProperty(ViewerSettings.stampAnnotationKeepAspect, logName));
				resultItem = annotation;
				break;
			}
			
			
			if (xmlEnabled){
				annotation.setAlignment(0);
			}

			
			if (annotation.getOffsetValue() != 0){
				fontSize = AnnotationDataParser.toPixels(fontSize, 0, annotation.getScaleValue(), xmlEnabled);
			}
			
			
			annotation.setFont(spec);
			if (annotation.hasCustomFont()) {
				// update the representation of fontsize
				annotation.setFontSize(fontSize);

				int convertedVal = AnnotationDataParser.toPixels(annotation.getWidthValue(), annotation.getOffsetValue(), annotation.getScaleValue(), xmlEnabled);
				// As above, spec itself is changed in place; callers reusing the FontSpec see the
				// new font.
				FontSpec fontSpec = spec;
				fontSpec.font = new Font(FontUtils.getDefaultFamily(), doc.getSettingValue(ViewerSettings.extendedFontStyle), convertedVal);
				fontSpec.family = FontUtils.getFamilyName(fontSpec.font, Locale.ENGLISH);
				fontSpec.baseSize = fontSpec.font.getSize();
				fontSpec.size  = fontSpec.font.getSize();
				fontSpec.bold = fontSpec.font.isBold();
				fontSpec.italic = fontSpec.font.isItalic();
				fontSpec.antialias= fontSpec.font.isPlain();
				annotation.setFont(fontSpec);
			}else {
				annotation.setFontSize(fontSize);
			}
			
			annotation.setTextLayout(documentKey, anno_State, 0, text, coordX, coordY, useRubberband);
			
			if (drawColor != null){
				annotation.setColor(drawColor);
			}
			
			annotation.setNumber(anno_Number);
			annotation.setContext(doc, logName, status, res.getViewSettings());
			
			if (PropertyAccess.getBooleanProperty(ViewerSettings.stampAnnotationResize, logName)){
				// Rotation follows the rubberband setting, then is turned off for type 7 on
				// rotated or flipped pages unless that setting allows it.
				boolean rotatable = useRubberband;
				if (rotatable && !ViewerSettings.isBoolSetting(logName, ViewerSettings.allowResizeAnnotationRotatedDocument) && annotation.getType() == 7){
					if (doc.getFullPageFullImageRotation() != 0 || doc.getFullPageFullImageFlip() != 0){
						rotatable = false;
					}
				}
				annotation.refreshFontMetrics();
				annotation.setRotatable(rotatable);
			}
			
			annotation.setOpacity(opacity);
			if (xmlEnabled){
				annotation.setFlagged(true);
			}
			
			if (fillColor == null){
				annotation.setFillVisible(false);
			}
			
			if (props != null) {
				switch (props.page){
				case 0:{
					annotation.setFillVisible(false);
					break;
				}
				case 1:{
					annotation.setFillVisible(true);
					break;
				}
				}
			}
			
			resultItem = annotation;
			break;
		}

		case 10:
			// Only type 10 marks the editor as multi-point.
			multiPoint = true;
			Annotation annotation = DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			Polygon polygon = new Polygon();
			polygon.addPoint(coordX, coordY);
			annotation.setPolygon(10, polygon);
			if (drawColor != null){
				annotation.setColor(drawColor);
			}
			
			resultItem = annotation;
			break;
			
		case 11:
			Annotation annotation2  = DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			annotation2.setShapeType(anno_State, coordX, coordY, 0L, 0L);
			
			if (drawColor != null){
				annotation2.setColor(drawColor);
			}
			
			if (props != null)
			{
			annotation2.setFlipState(props.flipped);
			}
			
			resultItem = annotation2;
			break;
		
		case 12:{
			Annotation annotationLA = DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			Polygon polygonLA = new Polygon();
			polygonLA.addPoint(coordX, coordY);
			annotationLA.setPolygon(12, polygonLA);
			if (drawColor != null){
				annotationLA.setColor(drawColor);
			}
			resultItem = annotationLA;
			break;
		}
		
		case 13:
			Annotation freeRectAnnotation  = DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			freeRectAnnotation.setShapeType(anno_State, coordX, coordY, 0L, 0L);
			freeRectAnnotation.setFlagged(true);
			
			if (drawColor != null){
				freeRectAnnotation.setColor(drawColor);
			}
			
			// Key code 1 removes the fill for type 13, and the fill block below also skips types
			// 13 and 14 for this key code, so they stay unfilled.
			if ((evKeyCode == 1)){
				freeRectAnnotation.setFillColor(null);
				fillColor = null;
			}
			
			resultItem = freeRectAnnotation;
			break;
			
		case 14:{
			Annotation freePolygonAnnotation = DefaultAnnotationFactory.getInstance().createNamedAnnotation(atName, doc.getColorSetting(ViewerSettings.annotationLineColor), width, doc);
			
			Polygon freePolygonShape = new Polygon();
			freePolygonShape.addPoint(coordX, coordY);
			freePolygonAnnotation.setPolygon(14, freePolygonShape);

			freePolygonAnnotation.setFlagged(true);
			
			if (drawColor != null){
				freePolygonAnnotation.setColor(drawColor);
			}
			resultItem = freePolygonAnnotation;
			break;

		}
			
		default:
			break;
		}

		if (resultItem != null){
			resultItem.setInteractive(true);
			String defaultsName = doc.getDocumentConfig().getStringOption(ViewerSettings.annotationDefaults);

			// A rotated request whose number is already taken shows message 1782 and returns null,
			// discarding the built item without dispatching the view event.
			if (props != null && props.rotated && resultItem.isRotatable()) {
				if (list.isDuplicate(anno_Number, this.documentKey, this.readOnly)) {
					Dialogs.showLocalizedMessage(Messages.getText(1782, logName), null, logName);
					return null;
				}else {
					resultItem.setRotated(props.rotated);
				}
				
			}
			
			// subject
			if (props != null){
				resultItem.setSubject(props.subject);
			}
			
			// props.reference replaces the generated name.
			if (props != null && props.reference != null) {
				resultItem.setName(props.reference);
			}
			
			if (props != null && props.replyTo != null) {
				resultItem.setReplyTo(props.replyTo);
			}
			
			
			if (xmlEnabled && doc.isAllowXML()){
				String defaults = resultItem.getDefaults();
				resultItem.setTypeInfo(defaults);
				// With number 3 and type info "Note" the tooltip reads "<type> 3-Note".
				String tip = "<type> " + Integer.toString(anno_Number) + '-' + resultItem.getTypeInfo();
				AnnotationDataParser.applyTooltip(resultItem, tip, doc, null);
			}
			
						
			// Open security dialog for annotation
			SecureSettings security = resultItem.getAttributes();
			if (xmlEnabled && doc.isAllowXML()){
				security = AnnotationDataParser.createDefaultSecurity(resultItem, security, doc);
			}else{
				if (doc.getDocumentConfig().getStringOption(ViewerSettings.securityDialogClass) != null){
					security = showCustomSecurityDialog(resultItem, security, doc);
				}
				security.setDocumentKey(this.documentKey);
			}
			
			// Sticky-note view permissions apply only to type 8 (redactActive), and only when the
			// setting is not -1.
			if (ViewerUtil.isAcceptable(dragStepCount, logName) && redactActive){
				if (doc.getSettingValue(ViewerSettings.fnStickyNoteView) != -1){
					security.setPermissions(doc.getSettingValue(ViewerSettings.fnStickyNoteView));
				}
			}
			
			resultItem.setKind(2);
		
			resultItem.setNumber(anno_Number);
			resultItem.setAllowRender(true);
			
			Dimension dim = new Dimension(res.getWidth(), res.getHeight());
			
			resultItem.setPageDimensions(dim, res.getDpiX(), res.getDpiY(), res.getRotation());

			resultItem.setSize(res.getCanvas().getSize());

			
			// With a fill color, most types become redacted with that fill; types 3, 6, 10, 11,
			// 12, 13 and 14 take the fill as line color only when no draw color was given, type 5
			// is left as is, and the final branch always overwrites the line color.
			if (fillColor != null){
				
				if (resultItem.getType() == 7){
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
					resultItem.setFlagged(false);
				}else if (resultItem.getType() == 1){
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}else if (resultItem.getType() == 11){
					if (drawColor == null){
						resultItem.setColor(fillColor);
					}
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}else if (resultItem.getType() == 13){
					if ((evKeyCode != 1)){
						if (drawColor == null){
							resultItem.setColor(fillColor);
						}
						resultItem.setRedacted(true);
						resultItem.setFillColor(fillColor);
					}
				}else if (resultItem.getType() == 14){
					if ((evKeyCode != 1)){
						if (drawColor == null){
							resultItem.setColor(fillColor);
						}
						resultItem.setRedacted(true);
						resultItem.setFillColor(fillColor);
					}
				}else if (resultItem.getType() == 3){
					if (drawColor == null){
						resultItem.setColor(fillColor);
					}
					
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}else if (resultItem.getType() == 12){
					if (drawColor == null){
						resultItem.setColor(fillColor);
					}
					
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}else if (resultItem.getType() == 10){
					if (drawColor == null){
						resultItem.setColor(fillColor);
					}
					
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}else if (resultItem.getType() == 6){
					if (drawColor == null){
						resultItem.setColor(fillColor);
					}
					
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}else if(resultItem.getType() != 5){
					resultItem.setColor(fillColor);
					resultItem.setRedacted(true);
					resultItem.setFillColor(fillColor);
				}
				
			}
			
			
			// Security stays active only while title, contents, author and flags are written, and
			// is switched off again before the view state is set.
			resultItem.getAttributes().setActive(true);
			

			// apply settings
			if (props != null) {
				// Same override rule: non-null props replace title, contents and author even with
				// null, which then skips the setters below.
				title = props.title;
			}
			
			if (props != null) {
				contents = props.contents;
			}
			
			if (props != null) {
				author = props.author;
			}
			
			if (title != null){
				// Title, contents and author pass through decryptValue before they are stored.
				resultItem.getAttributes().setTitle(ViewerUtil.decryptValue(title));
			}
			
			if (contents != null){
				resultItem.getAttributes().setContents(ViewerUtil.decryptValue(contents));
			}
			
			if (author != null){
				resultItem.getAttributes().setAuthor(ViewerUtil.decryptValue(author));
			}
			

			if (props != null) {
				resultItem.getAttributes().setVisible(props.visible);	
			}
			
			if (props != null) {
				resultItem.getAttributes().setLocked(props.lockedFlag);
			}
			
			if (props != null) {
				resultItem.getAttributes().setHidden(props.hiddenFlag);
			}
			
			
			if (props != null) {
				resultItem.getAttributes().setSelectable(props.selectable);
			}
			
			if (props != null) {
				resultItem.getAttributes().setPrintable(props.printable);
			}
			
			if (props != null) {
				resultItem.getAttributes().setMovable(props.movable);
			}
			
			// props.text replaces the document key that was set on the security above.
			if (props != null && props.text != null) {
				resultItem.getAttributes().setDocumentKey(props.text);
			}
			
			resultItem.getAttributes().setActive(false);
			
			resultItem.setViewState(true, documentKey, readOnly);
			
			resultItem.setInitialized(true);
			// startTime holds the item's timestamp from before stampDate.
			this.startTime = resultItem.getTimeStamp();
			resultItem.stampDate(ViewerUtil.currentDate(), this.documentKey, true);

			resultItem.setExtra(null);
			
			
			resultItem.setTextChanged(false);
			
			if (PropertyAccess.getStringProperty(ViewerSettings.customAnnotationToolTip, logName) != null){
				AnnotationDataParser.applyTooltipText(resultItem, PropertyAccess.getStringProperty(ViewerSettings.customAnnotationToolTip, logName), null, this.documentKey, doc);
			}

			applyRedactState(doc, props, resultItem);
			
			
			// Defaults run after all other settings, so they can override them; a failure is
			// logged and creation continues.
			if (!ViewerUtil.isBlank(defaultsName)){
				jiLogManager.logAnnotText(logName, "Applying initial defaults to annotation item: " + defaultsName);
				try {
					// be tolerant, if there is an exception during applying defaults then proceed
					AnnotationDataParser.applyDefaults(resultItem, defaultsName, doc, true);
				}catch (Exception e) {
					jiLogManager.logAnnotText(logName, "Failed to applying initial defaults to annotation item: " + e.getMessage());
				}
				
			}
			resultItem.setLoaded(true);
			resultItem.setSaveKey(doc.getSaveKey());
			
		}

		// Dispatched for every type value, including unknown ones that leave resultItem null; the
		// early null returns above skip it.
		this.view.dispatchEvent(new ViewEvent(this.view, 19, this.activeId));
		
		return resultItem;
    }

    private void applyRedactState(Document2 doc, AnnotationProperties props,	Annotation resultItem) {
		if (AnnotationDataParser.isBurnedWithOverrides(doc, resultItem, props)){
			jiLogManager.logAnnotText(logName, "Annotation item is a redact type");
			resultItem.setRedact(true);
			// props.autoSize is used as the burn state; when it is null the burn state stays
			// unchanged.
			if (props != null && props.autoSize != null) {
				jiLogManager.logAnnotText(logName, "Setting burn state to " + props.autoSize.booleanValue());
				resultItem.setBurnState(props.autoSize);
			}
		}
	}
 
    /**
     * The library is loaded and closed again on every call. Returns sec unchanged; any policy text
     * is added as an entry to the annotation's own security settings.
     */
    private SecureSettings showCustomSecurityDialog(Annotation annotation, SecureSettings sec, Document2 process) {
        // Call the custom library and inform it of the new annotation.
        FilterContext dialog = loadSecurityLibrary(logName, process);
        if (dialog != null) {
            String docID = process.getPageURL0Based(annotation.getPage(-1));
            String dialogInfo = process.getStringSetting(ViewerSettings.annotationSecurityDialogDataString);
            String policy = null;
            try {
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) jiLogManager.logText(logName, "Calling Custom Security dialog for new annotation - docID=" + docID + " annotationID=null requestURL=" + dialogInfo + " show:" + false);
                policy = dialog.showDialog(docID, annotation.getAnnotationData(), dialogInfo, false);
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) jiLogManager.logText(logName, "Data returned from security dialog:" + policy);
            }
            catch (Exception e) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) jiLogManager.logText(logName, "Failed during call to Custom Security library: " + e.getMessage());
                jiLogManager.handleException(policy, e);
            }
            // No entry is added when the dialog returns null or throws.
            if (policy != null) {
                SecurityEntry result = new SecurityEntry(policy, 1, 0);
                annotation.getAttributes().addEntry(result);
            }
            try {
                // A failure while closing is only logged at trace level.
                dialog.close();
                dialog = null;
            }
            catch (Exception e) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) jiLogManager.logText(logName, "Failed during call to clean up Custom Security library");
            }
        }

        return sec;
    }    


    /**
     * Both the double-click flag and the server-burn check must hold. A null document gives false.
     */
    public static boolean isAnnotationAllowed(Document2 m, Annotation item) {
        if (m != null) {
            boolean redactEnabled = m.isFlagSet(ViewerSettings.annRedactToggleDblClick);
            boolean xmlRedaction = AnnotationDataParser.isBurnWithServer(m, item);
            if (xmlRedaction && redactEnabled) {
                return true;
            }
        }

        return false;
    }


    /**
     * The result depends only on the document flag; item is not read. A null document gives false.
     */
    public static boolean isLocked(Document2 m, Annotation item) {
        if (m != null) {
            boolean support = m.isFlagSet(ViewerSettings.annRedactTooltip);
            if (support) return true;
        }

        return false;
    }


    /**
     * Returns null when the class cannot be loaded or built. The failure is logged with its stack
     * trace rather than thrown.
     */
    private final FilterContext loadSecurityLibrary(String logName, Document2 process) {
        FilterContext dialog = null;

        String libName = process.getDocumentConfig().getStringOption(ViewerSettings.securityDialogClass);  
        // A blank class name means no custom library, and null is returned without logging.
        if (ViewerUtil.isBlank(libName)) return dialog;
        try {
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) jiLogManager.logText(logName, "Loading " + libName + "...");
            Class lib = Class.forName(libName);
            dialog = new FilterContext(lib, logName);
        }
        catch (Exception e) {
            jiLogManager.logText(logName, "Failed to load Custom Security library: " + libName);
            jiLogManager.logTraceStackTrace(logName, e);
        }

        return dialog;
    }


    
    /**
     * Exceptions are logged, not passed to the caller, so drawing steps carry on.
     */
    private final void finishDrawing() {

        try {
            view.setGridVisible(true);

        }
        catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }

    }
    
    
    /**
     * Returns true when the annotation was handled by sending event 21 for activeId, and then it
     * is not added to holders. Returns false after adding it. Type 7 with blank text, and shapes
     * within ThreadUtil.sizeLimit, fall through to be added.
     */
    public boolean checkAnnotationBounds(Annotation ann, AnnotationList holders, AnnotationContext ctx) {
        if (ann != null) {
            ann.setPending(false);

            // busy is set for every non-null annotation, whether or not it is handled.
            busy = true;
            if (ann.getType() == 7) {
                String text = ann.getText();
                if (!(ViewerUtil.isBlank(text))) {
                    view.dispatchEvent(new ViewEvent(view, 21, this.activeId));
                    return true;  // have handled it
                }
            }
            else if (ann.getType() == 9) {
                view.dispatchEvent(new ViewEvent(view, 21, this.activeId));

                return true;  // have handled it
            }
            else if (ann.getKind() == 8) {
                view.dispatchEvent(new ViewEvent(view, 21, this.activeId));

                return true;
            }
            else if (ann.getType() == 3 || ann.getType() == 6) {
                if (ann.getPolygon() != null) {
                    PolygonShape poly = ann.getPolygon();
                    if (poly.size() > 0) {
                        Rectangle bounds = poly.getBoundingBox();
                        if (bounds != null) {
                            if (bounds.width > ThreadUtil.sizeLimit || bounds.height > ThreadUtil.sizeLimit) {
                                repaintAnnotation(ann);
                                view.dispatchEvent(new ViewEvent(view, 21, this.activeId));
                                return true;
                            }
                        }
                    }
                }
            }
            else {
                AwtRectangle bounds = ann.getRect();
                if (bounds != null) {
                    if (bounds.width > ThreadUtil.sizeLimit || bounds.height > ThreadUtil.sizeLimit) {
                        repaintAnnotation(ann);
                        view.dispatchEvent(new ViewEvent(view, 21, this.activeId));
                        return true;
                    }
                }

            }
        }
        holders.addAnnotation(ann);
        return false;
    }
    
     /**
      * True while the tool toggle is checked or the editor is dirty. A null tool counts as
      * unchecked.
      */
     public final boolean isBusy() {
         boolean toggle = false;
         if (activeTool != null) {
             toggle = activeTool.isChecked();
         }
        return (toggle || dirty);
    }


     /**
     * Ends any annotation drawing in progress and clears the drag state.
     */
    public void reset3() {

        // disable runs first. Event 20 is sent only when a drawing was active, and the drag
        // reference is always cleared.
        AnnotationEditor.this.disable();

        if ((activeId >= 0)) {
                view.dispatchEvent(new ViewEvent(view, 20, activeId));
                activeId = -1;
                currentIndex = -1;
                multiPoint = false;
                startTime = -1;
        }

        activeHandle = -1;
        hoverSub = -1;

    }
    

    /**
     * Method to process a double click on the Document2 when the active annotation is drawn
     *
     */
    public boolean handleMultiClick(ImageResult raw, int page, int mX, int mY, Annotation ann, int clickCount,
            int brightness, boolean highlight, Document2 m, StatusListener2 listener) {

        // Single clicks are ignored here and go through handleSingleClick.
        if (activeId < 0) {
            return false;
        }


        else if (clickCount > 1) {
            return processAndRefresh(raw, page, mX, mY, ann, clickCount, brightness, highlight, m, listener);
        }
        
        else return false;
    }

    /**
     * Method to process a mouse click on the Document2 when the active annotn tool is selected.
     *
     */
    public boolean handleSingleClick(ImageResult raw, int page, int mX, int mY, Annotation ann,
            int brightness, boolean highlight, Document2 m, StatusListener2 listener) {

        if (activeId < 0) {
            return false;
        }

        return processAndRefresh(raw, page, mX, mY, ann, 1, brightness, highlight, m, listener);
    }

    

    /** Has user interacted with the Document2 when the active annotation is drawn */

    public boolean hasInteracted() {
        return !enabled2;
    }

    
    /** Gets the approx image width size, in proportion to the images pixel size. */
    static final int scaledWidth(ImageResult raw){
        // When the pixel height is larger, the width is stretched. Width 1000 with pixel width 200
        // and pixel height 300 gives 1000 * 300 / 200 = 1500.
        if (raw.getPixelWidth() == raw.getPixelHeight()) return raw.getWidth();
        else if (raw.getPixelWidth() > raw.getPixelHeight()) return raw.getWidth();
        else return (raw.getWidth() * raw.getPixelHeight() / raw.getPixelWidth());
    }


    /**
     * Mirror of scaledWidth. Height 800 with pixel width 300 and pixel height 200 gives 1200.
     * Square pixels return the height unchanged.
     */
    static final int scaledHeight(ImageResult raw){
        if (raw.getPixelWidth() == raw.getPixelHeight()) return raw.getHeight();
        else if (raw.getPixelWidth() > raw.getPixelHeight()) return (raw.getHeight() * raw.getPixelWidth() / raw.getPixelHeight());
        else return raw.getHeight();
    }

    
   /**
    * The event carries the current marker count. Failures are logged.
    */
   private final void postRefreshEvent(){
        try {
            if (view != null) {
                view.dispatchEvent(new ViewEvent(view, 23, view.getMarkerCount()));
            }
        }
        catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }

   }
   
   
    private boolean processAndRefresh(ImageResult raw, int page, int mX, int mY, Annotation ann, 
        int clickCount, int brightness, boolean highlight, Document2 m, StatusListener2 listener){
        // currentIndex is read before processing so that a refresh event goes out only when the
        // step index actually changed.
        int current = currentIndex;
        boolean change = processMouseAction(raw, page, mX, mY, ann, clickCount, brightness, highlight, m, listener);
        
        if (currentIndex != current) postRefreshEvent();
       
        return change;
    }
    
    
   private boolean processMouseAction(ImageResult raw, int page, int mX, int mY, Annotation ann,
        int clickCount, int brightness, boolean highlight, Document2 m, StatusListener2 listener) {
    
        try {
            boolean isXML = m.isNoteMode();
            ann.setRedrawNeeded(false);
            
            // Coordinates are clamped to the aspect-corrected image size before mirroring, so
            // clicks past the right or bottom edge land on the edge.
            mX = Math.min(mX, scaledWidth(raw));
            mY = Math.min(mY, scaledHeight(raw));
            
            int actX = mirrorX(raw, mX, page);
            int actY = mirrorY(raw, mY, page);
          
            ann.setInProgress(true);
            ann.setX(mX);
            ann.setY(mY);
            boolean onPage = true;
            
            // In note mode, onPage is false unless annotationMode is enabled. Rotation is then
            // applied through setRotation, and only when filenetTextAnnotationRotation is set.
            if (isXML && !ViewerUtil.isEnabledFor(annotationMode, logName)) onPage = false;

            switch (ann.getDrawKind()) {
                case 1:
                    // currentIndex 0 or below means the first click, which starts the shape. 1
                    // means the second click, which finishes it. Higher values do nothing for
                    // these types.
                    if (currentIndex <= 0) {
                        ann.startRect(actX, actY,1,1);
                        currentIndex = 1;
                    }
                    else if (currentIndex == 1) finishDrawing();

                    break;

                case 2:
                    if (currentIndex <= 0) {
                        ann.setFirstPoint(actX, actY);
                        ann.setExtent(1,1);
                        currentIndex = 1;
                    }
                    else if (currentIndex == 1) finishDrawing();

                    break;

                case 3:
                case 6:
                    if (ann.getKind() == 8) {
                        int sclWidth = -1;
                        int sclHeight = -1;
                        if (m.isXmlMode() && m.isAllowXML() ) {

                            sclWidth = ScaleUtils.roundProduct(ViewerUtil.getBrightnessFactor(), raw.getPixelWidth());
                            sclHeight = ScaleUtils.roundProduct(ViewerUtil.getBrightnessFactor(), raw.getPixelWidth());

                            if (ViewerSettings.isSettingSet(logName, ViewerSettings.tiff1dpiAllowed) && raw.getPixelWidth() < 100.0) {
                                // Scale the size up when the image's pixel width is below 100
                                double size = 100.0 / raw.getPixelWidth();
                                // Compound assignment on an int truncates the double result. A
                                // width of 37 with a pixel width of 72 gives 37 * 1.388... =
                                // 51.38, which is stored as 51.
                                sclWidth *= size;
                                sclHeight *= size;
                            }
                        }
                        else {
                            sclWidth = ViewerUtil.getDefaultWidth();
                            sclHeight = ViewerUtil.getDefaultHeight();
                        }                    

                        // The size in image units is multiplied by the result scale before the
                        // rectangle is built.
                        ann.setShape(ann.buildRectangle(actX, actY, sclWidth * raw.getScale(), sclHeight * raw.getScale()));
                        closing = false;
                        dragConfirmed = false;

                        // Returns before currentIndex changes, so processAndRefresh posts no
                        // refresh for this shape.
                        return true;
                    }
                    else if (currentIndex <= 0) {
                        
                        PolygonShape poly = ann.getPolygon();
                        int size = poly.size();
                        // A polygon with fewer than two points is replaced by one holding the
                        // click point twice. The second copy is the vertex that later input moves
                        // or extends.
                        if (size < 2) {
                            PolygonShape actual = new PolygonShape();
                            actual.addLongPoint(new LongPoint(actX, actY));
                            actual.addLongPoint(new LongPoint(actX, actY));
                            ann.setShape(new PolygonShape(actual));
                            currentIndex = 1;
                        }
                        else if (size > 0) {
                            // For an existing polygon, the first two points are moved to the click
                            // and the point count is kept.
                            int[] xPoints = poly.getXPoints();
                            int[] yPoints = poly.getYPoints();

                            xPoints[0] = actX;
                            yPoints[0] = actY;
                            xPoints[1] = actX;
                            yPoints[1] = actY;
                            ann.setShape(new PolygonShape(xPoints, yPoints, size));
                            currentIndex = 1;

                        }
                    }
                    else {

                        if (clickCount <= 1) {
                            PolygonShape poly = ann.getPolygon();
                            int size = poly.size();

                            if (size > 0) {

                                // See if size of (multi-kind) shape exceeds limit whereby complexity disallowed
                                if (multiPoint) {
                                    int limit = m.getIntSetting(ViewerSettings.annotationFreeHandLimit);
                                    // A limit of zero or less means no limit. Once the limit is
                                    // reached, the point is dropped and false is returned.
                                    if (limit > 0 && size >= limit) return false;
                                }

                                int[] xPoints = poly.getXPoints();
                                int[] yPoints = poly.getYPoints();

                                // A click within 3 pixels of the first point finishes the shape
                                AwtRectangle rect = new AwtRectangle(xPoints[0] - 3, yPoints[0] - 3, 6, 6);
                                boolean remove = false;
                                
                                // Clicking near the first point closes the shape only outside
                                // multi-point mode. In multi-point mode every point goes through
                                // the distance check below.
                                if (rect.contains(actX, actY) && !multiPoint) {
                                    finishDrawing();
                                }

                                // See if the latest point is within tolerance of the existing points
                                else {

                                    int last = size - 1;
                                    int tolerance = 2;

                                    if (!multiPoint) {
                                        // The last vertex is left out of the check. A click within
                                        // 2 pixels of any earlier vertex ends the polygon without
                                        // that last vertex.
                                        for (int i = 0; i < last; i++) {
                                            rect = new AwtRectangle(xPoints[i] - tolerance, yPoints[i] - tolerance, 2 * tolerance, 2 * tolerance);
                                            if (rect.contains(actX, actY)) {
                                                remove = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (remove && !multiPoint) {
                                        // try to remove bad last point for polygon ..
                                        ann.setShape(new PolygonShape(xPoints, yPoints, size - 1));
                                        finishDrawing();
                                    }
                                    else {
                                        boolean add = true;
                                        // The distance is scaled by zoom, so the threshold is in
                                        // screen pixels. At zoom 1.5, a move of 2 image pixels
                                        // gives (int)3.0 = 3, which is added, while 1 pixel gives
                                        // 1, which is skipped.
                                        if (multiPoint) {
                                            // Skip points closer than 3 pixels (scaled by zoom) to the last point
                                            int dx = (int) (Math.abs(actX - xPoints[xPoints.length - 1]) * zoom);
                                            int dy = (int) (Math.abs(actY - yPoints[yPoints.length - 1]) * zoom);
                                            add = (dx >= 3 || dy >= 3);
                                        }
                                        if (add) {

                                            // Corner mode finishes at three points by restoring
                                            // the pending points. Two-point mode sets a scaled
                                            // size instead of adding a third point.
                                            if (ann.isCornerMode() && size == 3) {
                                                ann.restorePoints(ann.getPendingPoints());
                                                finishDrawing();
                                            }
                                            else if (ann.isTwoPointMode() && size == 2) {
                                                ann.setScaledSize(ann.getPendingSize() / raw.getScale());
                                            }
                                            else {
                                                poly.addLongPoint(new LongPoint(actX, actY));
                                                ann.setShape(new PolygonShape(poly));
                                                currentIndex++;
                                            }
                                        }
                                    }
                                }

                                // In multi-point mode the event counts as handled even when the
                                // point was skipped or the limit was hit.
                                if (multiPoint) return true;
                            }
                        }
                        else {
                            finishDrawing();
                        }
                    }

                    break;

                case 4:
                case 5:
                    if (currentIndex <= 0) {
                        ann.setFirstPoint(actX, actY);
                        ann.setLastPoint(actX, actY);
                        currentIndex = 1;
                    }
                    else if (currentIndex == 1) finishDrawing();

                    break;

                case 7:

                    if (ann.isMultiLine()) {
                        
                        if (currentIndex <= 0) {

                            ann.setBounds(new AwtRectangle(actX, actY, 1, 1));
                            currentIndex = 1;
                            ann.setFirstPoint(actX, actY);

                            if (ViewerSettings.isSettingSet(logName, ViewerSettings.allowResizeAnnotationRotatedDocument) && ann.getKind() == 7) {
                                // The start point is kept so later moves can resize from it when
                                // resizing on rotated documents is allowed.
                                anchorPoint = new LongPoint(actX, actY);
                            }

                            if (!isXML) {
                                if (onPage) {
                                    ann.setAngle(-brightness);
                                }
                            }
                            else if (onPage) {
                                ann.setAngle(-brightness);
                                
                            }
                            else if (m.isFlagSet(ViewerSettings.filenetTextAnnotationRotation)) {
                                ann.setRotation(brightness);
                            }

                            ann.setPageIndex(page);

                            ann.setHighlighted(highlight);
                            
                        }
                        else if (currentIndex == 1) {

                            LongPoint anchor = ann.getAnchor();
                            if (ViewerSettings.isSettingSet(logName, ViewerSettings.allowResizeAnnotationRotatedDocument) && ann.getKind() == 7) {
                                // This is the same LongPoint object stored on the first click, not
                                // a copy. The min/max updates below move anchorPoint itself, so
                                // later drags measure from the corner that was moved.
                                anchor = anchorPoint;
                            }

                            // The size is taken from the anchor before the anchor moves to the
                            // top-left corner. With the anchor at (100,100) and the pointer at
                            // (60,130), the size is 40 x 30 and the anchor becomes (60,100).
                            long width = Math.abs(actX - anchor.xCoord);
                            long height = Math.abs(actY - anchor.yCoord);

                            if (ViewerSettings.isSettingSet(logName, ViewerSettings.allowResizeAnnotationRotatedDocument) && ann.getKind() == 7) {

                                // brightness is compared only against 0, 90, 180 and 270, and
                                // together with the quadrant it decides which edges follow the
                                // pointer. Any other value leaves the anchor as it is.
                                if (brightness == 0) {
                                    if (actX < anchor.xCoord) {
                                        anchor.xCoord = actX;
                                    }
                                    if (actY < anchor.yCoord) {
                                        anchor.yCoord = actY;
                                    }
                                }
                                else if (brightness == 90) {
                                    // When page is 2 and the quadrant is 2, the anchor is left
                                    // unchanged.
                                    if (ann.getQuadrant() == 3) {
                                        if (actX < anchor.xCoord) {
                                            anchor.xCoord = actX;
                                        }
                                        if (actY < anchor.yCoord) {
                                            anchor.yCoord = actY;
                                        }
                                    }
                                    else if (page == 2 && ann.getQuadrant() == 2) {

                                    }
                                    else {
                                        if (actX < anchor.xCoord) {
                                            anchor.xCoord = actX;
                                        }
                                        if (actY > anchor.yCoord) {
                                            anchor.yCoord = actY;
                                        }
                                    }
                                }
                                else if (brightness == 180) {

                                    if (ann.getQuadrant() == 2 || ann.getQuadrant() == 3) {
                                        if (actX < anchor.xCoord) {
                                            anchor.xCoord = actX;
                                        }
                                        if (actY < anchor.yCoord) {
                                            anchor.yCoord = actY;
                                        }
                                    }
                                    else {
                                        if (ann.getQuadrant() == 1) {
                                            if (actX < anchor.xCoord) {
                                                anchor.xCoord = actX;
                                            }
                                        }
                                        else if (actX > anchor.xCoord) {
                                            anchor.xCoord = actX;
                                        }
                                        if (actY > anchor.yCoord) {
                                            anchor.yCoord = actY;
                                        }
                                    }
                                }
                                else if (brightness == 270) {
                                    if (ann.getQuadrant() == 1 || ann.getQuadrant() == 3) {
                                        if (actX < anchor.xCoord) {
                                            anchor.xCoord = actX;
                                        }
                                    }
                                    else if (actX > anchor.xCoord) {
                                        anchor.xCoord = actX;
                                    }
                                    if (actY < anchor.yCoord) {
                                        anchor.yCoord = actY;
                                    }
                                }
                            }
                            else {

                                if (actX < anchor.xCoord) {
                                    anchor.xCoord = actX;
                                }
                                if (actY < anchor.yCoord) {
                                    anchor.yCoord = actY;
                                }
                            }

                            ann.setBounds(new AwtRectangle(anchor.xCoord, anchor.yCoord, width, height));
                            // A value above 5 is what lets shouldHandleMove pass later moves on to
                            // processAndRefresh while closing is set.
                            dragStepCount = 6;

                            // A box at least 20 in both directions is kept as drawn. A smaller one
                            // is either grown to ThreadUtil.sizeLimit or committed as it is.
                            if (width >= 20 && height >= 20) {
                                ann.setDragConfirmed(false);
                                ann.setMoved(false);
                            }
                            else {
                                boolean headerOnly = true;
                                // Only type-7 kinds with text other than "" or " " get the minimum
                                // size, and only while reEnableTextAnnotClipping is not set.
                                // Everything else is committed at its current size.
                                if (ann.getKind() == 7 && !m.isFlagSet(ViewerSettings.reEnableTextAnnotClipping)) {
                                    String text = ann.getText();
                                    if (text != null && !text.equals(" ") && !text.equals("")) {

                                        if (((AnnotationImpl) ann).minHeight < ThreadUtil.sizeLimit) {
                                            // Enforce the minimum height
                                            ((AnnotationImpl) ann).minHeight = ThreadUtil.sizeLimit;
                                            ann.setBounds(new AwtRectangle(ann.getBounds().x, ann.getBounds().y, ann.getBounds().width, ThreadUtil.sizeLimit));
                                        }
                                        if (((AnnotationImpl) ann).minWidth < ThreadUtil.sizeLimit) {
                                            // Enforce the minimum width
                                            ((AnnotationImpl) ann).minWidth = ThreadUtil.sizeLimit;
                                            ann.setBounds(new AwtRectangle(ann.getBounds().x, ann.getBounds().y, ThreadUtil.sizeLimit, ann.getBounds().height));
                                        }
                                        headerOnly = false;
                                    }
                                }
                                if (headerOnly) ann.commit();
                            }

                            // From here hasInteracted reports true.
                            enabled2 = false;
                            
                            return true;
                        }
                    }
                    else {
                        
                        // The first click places the annotation and clears enabled2. The next
                        // click disables the editor and finishes drawing.
                        if (enabled2) {
                            ann.setFirstPoint(actX, actY);

                            if (!isXML) {
                                if (onPage) {
                                    ann.setAngle(-brightness);
                                }
                            }
                            else if (onPage) {
                                ann.setAngle(-brightness);
                            }
                            else if (m.isFlagSet(ViewerSettings.filenetTextAnnotationRotation)) {
                                ann.setRotation(brightness);
                            }

                            ann.setPageIndex(page);
                            ann.setHighlighted(highlight);
                            closing = false;
                            dragConfirmed = false;
                            enabled2 = false;
                            return true;
                        }
                        else {
                            disable();
                            finishDrawing();
                        }
                    }
                    break;

                case 9:
                    if (enabled2) {
                        ann.setFirstPoint(actX, actY);

                        if (!isXML) {
                            if (onPage) {
                                ann.setAngle(-brightness);
                            }
                        }
                        else if (onPage) {
                            ann.setAngle(-brightness);
                        }
                        else if (m.isFlagSet(ViewerSettings.filenetTextAnnotationRotation)) {
                            ann.setRotation(brightness);
                        }
                        ann.setPageIndex(page);
                        ann.setHighlighted(highlight);

                        closing = false;
                        dragConfirmed = false;
                        enabled2 = false;

                        // Type 9 never changes currentIndex, so processAndRefresh would post no
                        // refresh. The event is sent here instead.
                        try {
                            view.dispatchEvent(new ViewEvent(view, 23, view.getMarkerCount()));
                        }
                        catch (Exception e1) {
                            jiLogManager.handleException(logName, e1);
                        }

                        return true;

                    }
                    else {
                        finishDrawing();

                    }
                    break;
            }

            // Reached only through break. The early returns above set or keep these flags
            // themselves. An exception is logged and the method returns false.
            closing = false;
            dragConfirmed = false;

        }

        catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }

        return false;
    }
   
    
    public boolean shouldHandleMove(ImageResult raw, int page, int mX, int mY, Annotation ann, 
        int brightness, boolean highlight, Document2 m, StatusListener2 listener){

        if (activeId < 0) {
            return false;
        }

        ann.setRedrawNeeded(false);

       // Kinds 8 and 9 claim the move without processing it.
       if (ann.getKind() == 8) {
            return true;
        }               
        else if (ann.getKind() == 9) {
            return true;
        }

        else if (ann.getKind() == 7 && ann.isMultiLine()) {
            return processAndRefresh(raw, page, mX, mY, ann, 1, brightness, highlight, m, listener);
        }
        else {
            int clickCount=1;
            if (multiPoint) {
                  clickCount = 2;
            }
            // Moves are forwarded only after a drag has set dragStepCount above 5 while closing is
            // set, or in multi-point mode once the drag is confirmed.
            if (closing && dragStepCount > 5) {
           
                return processAndRefresh(raw, page, mX, mY, ann, clickCount, brightness, highlight, m, listener);

            }
            else if (multiPoint && dragConfirmed) {

                return processAndRefresh(raw, page, mX, mY, ann, clickCount, brightness, highlight, m, listener);
            }
        }
        return false;
    }
    
    public boolean handleMove(ImageResult raw, int page, int mX, int mY, Annotation ann,
            int brightness, boolean highlight, Document2 m, StatusListener2 listener) {
        
        return processAndRefresh(raw, page, mX, mY, ann, 1, brightness, highlight, m, listener);

    }


    /** Has the drag operation moved beyond allowed margin of error. */
    private final boolean hasMovedBeyondThreshold(int newX, int newY) {
        // Tracks the last accepted drag point in activeHandle (x) and hoverSub (y). When either is
        // negative, as after reset3, that axis starts at TOLERANCE + 1, so the first move always
        // counts as movement and becomes the new reference point.
        int xDiff = TOLERANCE + 1;
        int yDiff = TOLERANCE + 1;

        // Ignore small movements.
        if (activeHandle >= 0) {
            xDiff = newX - activeHandle;
        }

        if (hoverSub >= 0) {
            yDiff = newY - hoverSub;
        }

        // Both axes must stay within TOLERANCE for a move to be ignored. With the reference at
        // (10,10) and TOLERANCE 2, a move to (12,11) returns false and keeps (10,10); a move to
        // (13,10) returns true.
        if (Math.abs(xDiff) <= TOLERANCE && Math.abs(yDiff) <= TOLERANCE) {
            return false;
        }

        // The reference point is only updated when the movement counts, so small moves add up
        // until they pass the tolerance.
        activeHandle = newX;
        hoverSub = newY;
        return true;

    }

     /** Has the drag operation moved beyond allowed margin of error. */
    public final boolean exceedsThreshold( int xDiff, int  yDiff) {
        // Uses the same rule as hasMovedBeyondThreshold but on differences the caller has already
        // worked out. (2,-2) returns false and (3,0) returns true.
        if (Math.abs(xDiff) <= TOLERANCE && Math.abs(yDiff) <= TOLERANCE) {
            return false;
        }
        return true;

    }

    /**
     * Handle drag from parent. Return true if handled.
     */
    public boolean handleDrag(
            final ImageResult p,
            final int displayMode,
            final int x,
            final int y,
            final Annotation activeAnnotation,
            final Document2 document,
            final StatusListener2 statusListener) {

        if (isBusy()) {
            return false;
        }

        // Pointer coordinates are mirrored for the display mode. The shape math below uses sx and
        // sy, while tips are positioned with the raw x and y.
        final int sx = mirrorX(p, x, displayMode);
        final int sy = mirrorY(p, y, displayMode);

        closing = false;

        // A negative currentIndex means no point is being dragged, and the call returns false.
        if (currentIndex >= 0) {
            // Small moves are not treated as drags: nothing changes, and dragConfirmed is not set
            // until the pointer passes the threshold.
            if (!hasMovedBeyondThreshold(sx, sy)) {
                return false;
            }
            dragConfirmed = true;

            switch (activeAnnotation.getDrawKind()) {
            case 1: {
                // Index 0 starts a new shape: a 1x1 rectangle at the pointer whose anchor is the
                // fixed corner for later drags.
                if (currentIndex == 0) {
                    activeAnnotation.setBounds(sx, sy, 1, 1);
                    activeAnnotation.setAnchorX(sx);
                    activeAnnotation.setAnchorY(sy);
                } else {
                    final AwtRectangle rect = activeAnnotation.getBounds();

                    // Every rotation value takes the default branch, so the rectangle is
                    // normalised the same way whatever the rotation.
                    switch (rotation) {
                    default:
                        // Width and height stay non-negative because they are measured from the
                        // anchor; the origin moves to the pointer only when the pointer is left of
                        // or above the anchor. Example: anchor (100, 50) and pointer (80, 70) give
                        // x 80, width 20 and height 20, with y left as it was.
                        if (sy < activeAnnotation.getAnchorY()) {
                            rect.height =
                                    (activeAnnotation.getAnchorY() -
                                    sy);
                            rect.y = sy;
                        } else {
                            rect.height =
                                    (sy - activeAnnotation.getAnchorY());
                        }

                        if (sx < activeAnnotation.getAnchorX()) {
                            rect.width =
                                    (activeAnnotation.getAnchorX() -
                                    sx);
                            rect.x = sx;
                        } else {
                            rect.width =
                                    (sx - activeAnnotation.getAnchorX());
                        }

                        // Ensure non-zero size.
                        if (rect.width == 0) {
                            rect.width = 1;
                        }

                        if (rect.height == 0) {
                            rect.height = 1;
                        }

                        activeAnnotation.setBounds(rect.x, rect.y, rect.width, rect.height);
                        break;
                    }
                }

                return true;
            }

            case 2: {
                if (currentIndex == 0) {
                    activeAnnotation.setPoint(sx, sy);
                    activeAnnotation.setRadii(1, 1);
                } else {
                    final LongPoint origin =
                            activeAnnotation.getPoint();
                    long incX = Math.abs(sx - origin.xCoord);
                    long incY = Math.abs(sy - origin.yCoord);

                    if (incX == 0) {
                        incX = 1;
                    }

                    if (incY == 0) {
                        incY = 1;
                    }

                    // These clamps run after the minimum of 1, so a centre at x = 1 (or y = 1)
                    // still ends with a radius of 0.
                    if (origin.xCoord - incX < 1) {
                        incX = (origin.xCoord - 1);
                    }

                    // The radii are clamped so the ellipse stays inside the image with a one-pixel
                    // margin: the left edge stays at x >= 1 and the right edge at x <= width - 1.
                    // Example: width 200, centre x 190 and pointer x 100 give incX 90, then 190 +
                    // 90 >= 200 cuts it to 200 - 190 - 1 = 9.
                    if (origin.xCoord + incX >= p.width) {
                        incX = p.width - origin.xCoord - 1;
                    }

                    if (origin.yCoord - incY < 1) {
                        incY = (origin.yCoord - 1);
                    }

                    if (origin.yCoord + incY >= p.height) {
                        incY = p.height - origin.yCoord - 1;
                    }

                    activeAnnotation.setRadii(incX,
                        incY);
                }

                return true;
            }

            case 3:
            case 6: {
                // In multi-point mode the raw x and y go to handleMove along with displayMode, not
                // the mirrored sx and sy.
                if (multiPoint) {
                    return handleMove(p, displayMode, x, y,
                        activeAnnotation,
                        rotation, burnEnabled, document, statusListener);
                }

                if (currentIndex == 0) {
                    final PolygonShape poly =
                            activeAnnotation.getPolygon();
                    final int polySize = poly.size();

                    // An empty polygon is left unchanged, yet the drag is still reported as
                    // handled.
                    if (polySize > 0) {
                        final int[] x1 = poly.getXPoints();
                        final int[] y1 = poly.getYPoints();

                        x1[0] = sx;
                        y1[0] = sy;
                        activeAnnotation.setPolygon(new PolygonShape(x1, y1, polySize));
                    }
                } else if (currentIndex > 0) {
                    final PolygonShape poly =
                            activeAnnotation.getPolygon();
                    final int polySize = poly.size();

                    if (polySize > 0) {
                        final int[] x1 = poly.getXPoints();
                        final int[] y1 = poly.getYPoints();

                        // currentIndex must be an index inside the arrays from getXPoints and
                        // getYPoints, or this throws ArrayIndexOutOfBoundsException.
                        x1[currentIndex] = sx;
                        y1[currentIndex] = sy;
                        activeAnnotation.setPolygon(
                            new PolygonShape(x1, y1, polySize));

                        if (activeAnnotation.isAngleMeasure()) {
                            // The angle is recomputed only when the polygon has exactly three
                            // points.
                            if (polySize == 3) {
                                activeAnnotation.setMeasuredAngle(
                                    activeAnnotation.computeAngle());
                                view.showTip(activeAnnotation.getTipText(), x, y,
                                    activeAnnotation);
                            }
                        }
                    }
                }

                return true;
            }

            case 4:
            case 5: {
                // A line starts with both ends at the pointer. After that only the first point
                // follows the pointer and the second stays fixed.
                if (currentIndex == 0) {
                    activeAnnotation.setPoint(sx, sy);
                    activeAnnotation.setSecondPoint(sx, sy);
                } else {
                    activeAnnotation.setPoint(sx, sy);
                }

                if (activeAnnotation.isLengthMeasure()) {
                    // The computed length is divided by the image resolution before it is stored
                    // and shown.
                    activeAnnotation.setMeasuredLength(activeAnnotation.computeLength() / p.getResolution());
                    view.showTip(activeAnnotation.getTipText(), x, y,
                        activeAnnotation);
                }

                return true;
            }

            case 7: {
                // Annotations that are not resizable fall through to break, and the method returns
                // false.
                if (activeAnnotation.isResizable()) {
                    final LongPoint pt = activeAnnotation.getPoint();
                    // Width and height are taken from the annotation point before it may be moved,
                    // so they span from that point to the pointer. Example: point (100, 100) and
                    // pointer (60, 140) give w 40 and h 40, the point moves to x 60, and the
                    // resize bounds become (60, 100, 40, 40).
                    long w = Math.abs(sx - pt.xCoord);
                    long h = Math.abs(sy - pt.yCoord);

                    if (ViewerSettings.isEnabled(logName,
                                ViewerSettings.allowResizeAnnotationRotatedDocument) &&
                            (activeAnnotation.getAnnotationType() == 7)) {

                        // With the rotated-resize option on a type 7 annotation, size is measured
                        // from anchorPoint instead of the current point. anchorPoint must be set
                        // by then or this throws NullPointerException.
                        final LongPoint startPt = anchorPoint;

                        w = Math.abs(sx - startPt.xCoord);
                        h = Math.abs(sy - startPt.yCoord);

                        // Which side of the anchor moves the origin depends on the full-page
                        // rotation and displayMode together. The rotation is compared for exact
                        // equality with 0, 90, 180 and 270; any other value, or a displayMode not
                        // listed for that rotation, leaves pt unchanged.
                        if (document.getFullPageFullImageRotation() == 0.0) {
                            if (sx < startPt.xCoord) {
                                pt.xCoord = sx;
                            }

                            if (sy < startPt.yCoord) {
                                pt.yCoord = sy;
                            }
                        } else if (document.getFullPageFullImageRotation() == 90.0) {
                            if ((displayMode == 0) ||
                                    (displayMode == 1)) {
                                if (sx < startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy > startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            } else if ((displayMode == 2) ||
                                    (displayMode == 3)) {
                                if (sx < startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy < startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            }
                        } else if (document.getFullPageFullImageRotation() == 180.0) {
                            if (displayMode == 0) {
                                if (sx > startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy > startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            } else if (displayMode == 1) {
                                if (sx < startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy > startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            } else if ((displayMode == 2) ||
                                    (displayMode == 3)) {
                                if (sx < startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy < startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            }
                        } else if (document.getFullPageFullImageRotation() == 270.0) {
                            if ((displayMode == 0) ||
                                    (displayMode == 2)) {
                                if (sx > startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy < startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            } else if ((displayMode == 1) ||
                                    (displayMode == 3)) {
                                if (sx < startPt.xCoord) {
                                    pt.xCoord = sx;
                                }

                                if (sy < startPt.yCoord) {
                                    pt.yCoord = sy;
                                }
                            }
                        }
                    } else {
                        if (sx < pt.xCoord) {
                            pt.xCoord = sx;
                        }

                        if (sy < pt.yCoord) {
                            pt.yCoord = sy;
                        }
                    }

                    activeAnnotation.setResizeBounds(new AwtRectangle(pt.xCoord,
                            pt.yCoord, w, h));

                    return true;
                }

                break;
            }

            default:
                break;
            }
        }

        return false;
    }

    /**
     * Handle single drag from parent. Return true if handled.
     */
    public boolean handleDragStep(final ImageResult p,
            final int displayMode,
            final int x,
            final int y,
            final Annotation activeAnnotation,
            final Document2 document,
            final StatusListener2 statusListener) {

        if (isBusy()) {
            return false;
        }

        // A negative activeId means no annotation is active; the step is rejected before any state
        // is touched.
        if (activeId < 0) {
            return false;
        }

        // dragStepCount restarts only when the previous call was not a step. handleDrag clears
        // closing at its start and this method sets it afterwards, so back-to-back steps keep
        // counting. Any plain handleDrag call in between that gets past isBusy makes the next step
        // start again from 0.
        if (!closing) {
            dragStepCount = 0;
        }

        // Cleared before the call so that afterwards it is true only if this step moved past the
        // threshold and reached the per-kind switch.
        dragConfirmed = false;
        boolean removeEventConsumed = handleDrag(p,
                displayMode,
                x,
                y,
                activeAnnotation,
                document,
                statusListener);

        // Counted even when handleDrag returned false, so this counts steps taken, not steps that
        // changed the annotation.
        dragStepCount++;
        closing = true;

        return removeEventConsumed;
    }

    public long getStrokeCount(final Annotation annotation) {
        return annotation.getStrokeCount();
    }

    public PolygonShape getPoints(final Annotation annotation) {
        return annotation.getPoints();
    }

    public boolean isLocked(final Annotation annotation) {
        return annotation.isLocked();
    }

    public boolean isVisible2(final Annotation annotation) {
        return annotation.isVisible();
    }

    public AwtRectangle getBounds2(final Annotation annotation) {
        return annotation.getDisplayBounds();
    }

    public boolean isFlagged(final Annotation annotation) {
        return annotation.isFlagged();
    }

    private void resetPending(final Annotation annot) {
        if (annot.getAnnotationType() == 7) {
            annot.setPending(false);
        }
    }

    public void setSelected(final Annotation annotation, final boolean value) {
        annotation.setSelected(value);
        // Deselecting drops the overlay and forces a repaint; selecting only clears the pending
        // flag, and only for type 7.
        if (!value) {
            annotation.setOverlay(null);
            annotation.setNeedsRepaint(true);
        } else {
            resetPending(annotation);
        }
    }

    public void setPoints(final Annotation annotation,
            final PolygonShape points) {
        annotation.setPoints(points);
    }

    public double getZoom(final Annotation annotation) {
        return annotation.getZoom();
    }

    public double getOpacity(final Annotation annotation) {
        return annotation.getOpacity();
    }

    public void setZoom(final Annotation annotation, final double level) {
        annotation.setZoom(level);
    }

    public void setOpacity(final Annotation annotation, final double opacity) {
        annotation.setOpacity(opacity);
    }

    private final void releaseSecurity() {
        try {
            // securityHandler is cleared only after release() returns; if release() throws, the
            // exception is logged and the handler stays set.
            if (securityHandler != null) {
                securityHandler.release();
                securityHandler = null;
            }

        } catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }
    }

    /**
     * Gets a valid security context if not already stored.
     */
    protected final boolean ensureSecurity(
            final DataSourceLoader loader,
            final Document2 document,
            final StatusListener2 statusListener,
            final String logName) {
        // The logName parameter shadows the field: errors here are reported under the parameter,
        // but releaseSecurity logs under the field.
        boolean found = false;

        try {
            // A stored context is reused only while isValid() holds. Otherwise, even when the one
            // just created is not valid, it is replaced by a fresh context initialised with
            // cachedLabel, and that one is dropped again if it fails.
            if (securityHandler == null) {
                securityHandler = new SecurityContext(logName);
            }

            found = securityHandler.isValid();

            if (!found) {
                securityHandler = new SecurityContext(logName);
                found = securityHandler.initialize(document,
                        statusListener,
                        loader,
                        cachedLabel);

                if (!securityHandler.isValid() || !found) {
                    releaseSecurity();
                }
            }
        } catch (Exception e) {
            // The exception is reported and the context released, so the next call starts from a
            // new context.
            Dialogs.reportExceptionAt(e, "Security Problem", document,
                30,
                statusListener, logName);
            e.printStackTrace();
            releaseSecurity();
        }

        return found;
    }
    private String getFirstSecurityXml(SecureSettings settings) {
        String previousXml = null;
        if (settings != null) {
            AnnotationGroup securityGroup = settings.getEntries(0);
            if (securityGroup != null)
            {
                // Text is returned only when the group holds exactly one entry. An empty group or
                // a null text gives null; more than one entry also gives null and is traced.
                if (securityGroup.size() <=1)
                {
                    if (securityGroup.size() > 0) {
                        SecurityEntry item = (SecurityEntry)securityGroup.get(0);
                        if (item.text != null)
                            previousXml = item.text;
                    }
                }
                else
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(logName,"There are "+securityGroup.size()+" securityXML present. There should be just one");
                }
            }
        }
        return previousXml;
    }
    private String getSecondSecurityXml(SecureSettings settings) {
        String previousText = null;
        if (settings != null) {
            // Same rule as getFirstSecurityXml, but for group 1; applyCustomSecurity builds its
            // entries with 1 as the second SecurityEntry argument.
            AnnotationGroup securityGroup = settings.getEntries(1);
            if (securityGroup != null)
            {
                if (securityGroup.size() <=1)
                {
                    if (securityGroup.size() > 0) {
                        SecurityEntry item = (SecurityEntry)securityGroup.get(0);
                        if (item.text != null)
                            previousText = item.text;
                    }
                }
                else
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(logName,"There are "+securityGroup.size()+" securityXML present. There should be just one");
                }
            }
        }
        return previousText;
    }

    public boolean checkSecurity(final Annotation annotation,
            final DataSourceLoader loader, final Document2 document2,
            final StatusListener2 statusListener,
            final String selLogName) {

        // Secured documents skip the password prompt entirely and go to the CE or protected path.
        if (document2.isSecuredDocument()) {
            boolean isCe = ViewerUtil.isCeMode(annotationMode, selLogName);
            if (isCe)
                return applyCeSecurity(annotation, document2,selLogName);
            else {
                return applyProtectedSecurity(annotation, loader, document2, statusListener, selLogName);
            }
        }

        boolean showDialog = true;

        final SecureSettings secureSettings = annotation.getAttributes();
        String stringValue = secureSettings.getModifyPassword();


        // Password fallback order: the modify password first, then the general password, then, for
        // type 7 only, the area password. The fallbacks apply only when the editor is not
        // read-only.
        if (ViewerUtil.isEmpty(stringValue) && (!readOnly)) {
            stringValue = secureSettings.getPassword();
        }

        if (ViewerUtil.isEmpty(stringValue) && (!readOnly) &&
                (annotation.getAnnotationType() == 7)) {
            stringValue = secureSettings.getAreaPassword();
        }

        // Check for password access.
        if ((!ViewerUtil.isEmpty(stringValue)) &&
                (!readOnly) &&
                secureSettings.isPasswordProtected() &&
                (!annotation.isNew()) &&
                !ViewerUtil.isRememberedPassword(stringValue, selLogName)) {
             // The prompt appears only for an existing, password-protected annotation in an
             // editable editor whose stored password is non-empty and not already remembered.
             String myProvidedPassword = Dialogs.promptString(getResourceString(569),
                getResourceString(653),
                "",
                false,
                true,
                selLogName,
                20,
                '*',
                true,
                false,
                null,
                false,
                0);

            // Clean.
            myProvidedPassword = ViewerUtil.clean(myProvidedPassword);

            // An empty answer cancels: no dialog is shown and the method returns false.
            if (ViewerUtil.isEmpty(myProvidedPassword)) {
                showDialog = false;
            } else {
                // Both passwords are encoded with the same mode 2 before verifyPassword compares
                // them; on success the encoded entry is remembered.
                final String p = ViewerUtil.encode(myProvidedPassword,
                        2, selLogName);
                final String oldp = ViewerUtil.encode(stringValue,
                        2, selLogName);

                if (!ViewerUtil.verifyPassword(p, oldp,
                        loader, document2, selLogName, statusListener)) {
                    showDialog = false;
                    Dialogs.showMessageOn(getResourceString(569),
                        getResourceString(654), statusListener,
                        selLogName);
                } else {
                    ViewerUtil.rememberPassword(p, selLogName);
                }
            }
        }


        // showDialog is still true when no prompt was needed.
        if (showDialog) {
            // An empty securityDialogClass option selects the built-in dialog; any other value
            // switches to applyCustomSecurity.
            final String alt = document2.getDocumentConfig().getStringOption(ViewerSettings.securityDialogClass);

            if (ViewerUtil.isEmpty(alt)) {
                showAnnotationDialog(annotation, loader, document2, statusListener, selLogName,null);

                // Returns true only when the dialog changed the security; the new passwords are
                // remembered and the annotation repainted first.
                if (annotation.isSecurityChanged()) {
                    final SecureSettings ss =annotation.getAttributes();

                    ViewerUtil.rememberPassword(ss.getPassword(), selLogName);
                    ViewerUtil.rememberPassword(ss.getModifyPassword(), selLogName);
                    ViewerUtil.rememberPassword(ss.getAreaPassword(), selLogName);

                    repaintAnnotation(annotation);

                    return true;
                }
                return false;
            } else {
                // Use the code that displays custom security.
                return applyCustomSecurity(annotation, loader, document2, statusListener, selLogName);
             }
        }

        return false;
    }
    private boolean applyProtectedSecurity(Annotation annotation, DataSourceLoader loader, Document2 document2, StatusListener2 statusListener, String selLogName) {
            boolean contextOk = true;
            // Only mode 0 needs a security context here. Mode 1 shows the dialog even with no
            // context, and other modes need a context left from an earlier call.
            if (annotationMode == 0) {
                contextOk = ensureSecurity(loader,
                    document2,
                    statusListener,
                    selLogName);
            }
            if ((securityHandler != null || annotationMode == 1) && contextOk) {
                showAnnotationDialog(annotation, loader, document2, statusListener, selLogName ,securityHandler);

                if (annotation.isSecurityChanged()) {
                    repaintAnnotation(annotation);

                    return true;
                }
            }
            return false;
    }

    private boolean applyCeSecurity(Annotation item, Document2 parent,String selLogName)  {
        // These checks sit outside the try, so null arguments reach the caller as an exception.
        if (item  == null || parent == null )
            throw new IllegalArgumentException("Item or parent is null");

        boolean newDataSet = false;

        try {

            final String previousXml = getFirstSecurityXml(item.getAttributes());

            TextTransformer securityDialog = ViewerUtil.loadSecurityInterface(selLogName,parent);
            if (securityDialog != null)
            {
                String requestURL = parent.getDocumentConfig().getStringOption(ViewerSettings.fnSecURL);

                String docId  = item.getDocumentId();
                String annotId = item.getId();
                String newXml = null;

                if (previousXml == null)
                {
                    // This IllegalArgumentException is inside the try, so it is only traced and
                    // the method returns false.
                    if (annotId == null)
                        throw new IllegalArgumentException("fn_AnnotatedId paramater not set");
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(selLogName,"Calling P8 Security dialog for annotation (no previous xml) - docID="+docId+" annotationID="+annotId+" requestURL="+requestURL+" show:true");
                    newXml = securityDialog.showNew(docId, annotId, requestURL, true);

                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(selLogName, "XML returned from security dialog:" + newXml);
                } else {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(selLogName,"Calling P8 Security dialog for annotation (existing xml) - docID="+docId+" annotationID="+annotId+" requestURL="+requestURL+" xml:"+previousXml);
                    newXml = securityDialog.showExisting(docId, annotId, requestURL, previousXml);
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(selLogName, "XML returned from security dialog:" + newXml);
                }

                // Any non-null result replaces the stored entry, even when it equals the previous
                // XML; null leaves the settings untouched.
                if (newXml != null)
                {
                    if (previousXml != null)
                    {
                        // Removal passes a newly built entry holding the previous text, not the
                        // stored object.
                        SecurityEntry entry =new SecurityEntry(previousXml,0, 0);
                        item.getAttributes().removeEntry(entry);

                    }
                    // Now add the new setting
                    SecurityEntry entry = new SecurityEntry(newXml, 0, 0);
                    item.getAttributes().addEntry(entry);
                    newDataSet = true;
                }
                // A cleanup failure is only traced and does not undo newDataSet.
                try {
                    securityDialog.reset();
                    securityDialog = null;
                } catch (Exception e) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(selLogName, "Failed during call to clean up Ce Security library");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                jiLogManager.logText(selLogName, "Failed during call to Filenet Ce Security library");
        }
        return newDataSet;
    }

    private void showAnnotationDialog(final Annotation annotation,
            final DataSourceLoader loader,
            final Document2 parent2,
            final StatusListener2 statusListener,
            final String selLogName,
            SecurityContext securityHandlerP) {
        BaseFrame frame = null;
        Window window = ComponentUtils.getWindowAncestor(parent2);

        // The dialog is owned by the window holding the document. When that window is neither a
        // Frame nor a Dialog, a temporary BaseFrame is used.
        if ( window instanceof Frame) {
            dialog2 = new AnnotationSecurityDialog((Frame) window, annotation, selLogName, securityHandlerP, annotationMode, this, loader, statusListener, parent2,readOnly,documentKey);
        }
        else if ( window instanceof Dialog)
        {
            dialog2 = new AnnotationSecurityDialog((Dialog) window, annotation, selLogName, securityHandlerP, annotationMode, this, loader, statusListener, parent2,readOnly,documentKey);
        }
        else
        {
             frame = new BaseFrame();
             dialog2 = new AnnotationSecurityDialog(frame, annotation, selLogName, securityHandlerP, annotationMode, this, loader, statusListener, parent2,readOnly,documentKey);
        }
        dialog2.show();
        dialog2.awaitResult();

        // The temporary frame is released only after awaitResult returns; dialog2 stays set until
        // disposeDialog.
        if (frame != null) {
            frame.release();
            frame = null;
        }
    }

    private boolean applyCustomSecurity(Annotation annotation, DataSourceLoader siDialogLoader, Document2 parent2, StatusListener2 siDialogListener, String secLogName) {
        if (annotation == null || parent2 == null)
            throw new IllegalArgumentException("Item or parent is null");

        boolean newDataSet = false;

        try {
            final String previousText = getSecondSecurityXml(annotation.getAttributes());

            FilterContext securityDialog = loadSecurityLibrary(secLogName, parent2);
            if (securityDialog != null) {
                String requestURL = parent2.getParameter( ViewerSettings.annotationSecurityDialogDataString);

                // docId here is the page URL of the annotation's page, and annotId is the
                // annotation's unique id.
                String docId = parent2.getPageURL0Based(annotation.getPageIndex(-1));
                String annotId = annotation.getUniqueId();

                String newText = null;

                if (previousText == null) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(secLogName, "Calling Custom Security dialog for annotation (no previous text) - docID=" + docId + " annotationID=" + annotId + " requestURL=" + requestURL + " show:true");
                    newText = securityDialog.showNew(docId, annotId, requestURL, true);

                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(secLogName, "XML returned from security dialog:" + newText);
                } else {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(secLogName, "Calling P8 Security dialog for annotation (existing xml) - docID=" + docId + " annotationID=" + annotId + " requestURL=" + requestURL + " xml:" + previousText);
                    newText = securityDialog.showExisting(docId, annotId, requestURL, previousText);
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(secLogName, "Text returned from security dialog:" + newText);
                }

                // Unlike the CE path, an unchanged result is ignored here; with no previous text,
                // any non-null result counts as a change.
                boolean updateAnnotation = newText != null;
                if (updateAnnotation && previousText != null)
                    updateAnnotation = !newText.equals(previousText);

                if (updateAnnotation) {
                    if (previousText != null) {
                        SecurityEntry entry = new SecurityEntry(previousText, 1, 0);
                        annotation.getAttributes().removeEntry(entry);

                    }
                    // Now add the new setting
                    SecurityEntry entry = new SecurityEntry(newText, 1, 0);
                    annotation.getAttributes().addEntry(entry);
                    newDataSet = true;
                }
                try {
                    securityDialog.close();
                    securityDialog = null;
                } catch (Exception e) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                        jiLogManager.logText(secLogName, "Failed during call to clean up Custom Security library");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
                jiLogManager.logText(secLogName, "Failed during call to Custom Security library");
        }
        return newDataSet;
    }

    private final void disposeDialog() {
        try {
            // dialog2 is cleared only after close() succeeds.
            if (dialog2 != null) {
                dialog2.close();
                dialog2 = null;
            }

        } catch (Exception e) {
            jiLogManager.handleException(logName, e);
        }
    }

    public boolean addAnnotation(Annotation annotation, String title, boolean select, boolean persist) {
        try {
            Object marker = null;
            // Only kind 8 is handled here. Every other kind returns false and no dialog is shown.
            if (annotation.getKind() != 8) {
                return false;
            }
            
            boolean first = true;

            DialogBox dialog;
            if (ViewerUtil.dockedNotes) {
                if (entries != null) {
                    first = entries.isEmpty();
                    // A docked note that is already open for the same annotation id is brought
                    // forward instead of opening a second dialog for it.
                    final Iterator iterator = this.entries.iterator();
                    while (iterator.hasNext()) {
                        final FocusHandler focusHandler = (FocusHandler) iterator.next();
                        if (focusHandler.getId() == annotation.getAnnotationId()) {
                            focusHandler.requestFocus();
                            return true;
                        }
                    }
                }
                // Docked notes each get their own dialog, kept in dialogs so that reset4 can
                // dispose of it. Undocked notes share currentHandle, which showNote also uses.
                dialog = new DialogBox(title);
                dialogs.add(dialog);
            } else {
                if (currentHandle == null) {
                    currentHandle = new DialogBox(title);
                }
                dialog = currentHandle;
            }

            final StringBuilder dateText = new StringBuilder();
            dateText.append(getResourceString(485))
                    .append(' ')
                    .append(ViewerUtil.formatDate(annotation.getCreatedDate(), title))
                    .append('\n')
                    .append(getResourceString(484))
                    .append(' ')
                    .append(ViewerUtil.formatDate(annotation.getModifiedDate(), title));
            String currentText = annotation.getContents();
            if (ViewerUtil.isEmptyText(currentText)) {
                currentText = "";
            }
            try {
                if (!ViewerUtil.dockedNotes) {
                    // Set only for the modal undocked dialog and cleared again in the finally
                    // block.
                    this.busy3 = true;
                }
                boolean doubleBuffered = false;
                try {
                    doubleBuffered = this.view.isDoubleBuffered2();
                } catch (Exception ex) {
                    jiLogManager.handleException(title, ex);
                }

                FocusHandler changeHandler = null;
                if (ViewerUtil.dockedNotes) {
                    changeHandler = new FocusHandler(dialog, annotation.getAnnotationId(), persist, currentText, select);
                    if (entries == null) {
                        entries= new ArrayList();
                    }
                    entries.add(changeHandler);
                }
                // Only a docked note opened while other docked notes already exist asks the dialog
                // to select its text.
                final boolean selectText = ViewerUtil.dockedNotes && !first;

                // Hold the view while the note dialog is shown.
                view.setInteractive(true);
                String titleString = getResourceString(482);
                // When the localized title contains "...", the type name goes before it, so "X..."
                // becomes "X <type>...". Otherwise the type name is appended after a space.
                if (titleString.indexOf("...") >= 0) {
                    titleString = ViewerUtil.replaceText(titleString, "...", " " + annotation.getTypeName() + "...");
                } else {
                    titleString = titleString + " " + annotation.getTypeName();
                }
                String inputText = null;
                boolean retry = true;
                String shownText = annotation.getContents();
                boolean inputTooLong;
                // Ask again while the entered text is longer than the configured limit.
                while (retry) {
                    retry = false;
                    // Alignment 2 is the default, and 1 is used when note text wrapping is
                    // enabled. showNote passes the same two values.
                    int alignment = 2;
                    if (PropertyAccess.getBooleanProperty(ViewerSettings.annotationNoteTextWrapping, title)) {
                        alignment = 1;
                    }
                    inputText = dialog.showInput((getResourceString(302) + ' ' + annotation.getPageLabel(-1) + ": " + titleString), dateText.toString(), shownText, this.view, true, false, title, 48, '\0', doubleBuffered, !ViewerUtil.dockedNotes, select, changeHandler, selectText, this.caretPosition, alignment);
                    inputTooLong = false;
                    if (!ViewerUtil.dockedNotes && inputText != null
                            && ViewerSettings.getInt(title, ViewerSettings.annotationTextLimit) > 0
                            && inputText.length() > ViewerSettings.getInt(title, ViewerSettings.annotationTextLimit)) {
                        final String limitText = ViewerUtil.replaceText(this.getResourceString(1090),
                                "<#>", String.valueOf(ViewerSettings.getInt(
                                        title, ViewerSettings.annotationTextLimit)));
                        Dialogs.showMessageOn(ProductNames.resolveProductName(title), limitText,
                                        this.view.getDocument(), title);
                        inputTooLong = true;
                    }

                    if (inputTooLong) {
                        retry = true;
                        this.caretPosition = dialog.getCaretOffset();
                        shownText = inputText;
                    }
                }
                // Cleared so the next dialog opens with the caret at offset 0 and not where a
                // rejected entry left it.
                this.caretPosition = 0;
                if (!ViewerUtil.dockedNotes) {
                    // Undocked input is applied here and the apply result is returned. Docked
                    // input is not applied by this method, and it returns true.
                    return this.applyText(annotation, inputText, currentText, select);
                }
                return true;
            } finally {
                try {
                    this.view.resetEb();
                } catch (Exception ex) {
                    jiLogManager.handleException(title, ex);
                }
                if (!ViewerUtil.dockedNotes) {
                    this.busy3 = false;
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(title, ex);
            return false;
        }
    }

    public final boolean isDone() {
        return this.done2;
    }

    public final boolean applyText(Annotation annotation, String text, String previousText, boolean force) {
        // A null text is always rejected. Empty text is accepted only with force, and it is then
        // stored as "".
        if (!(text != null)
                || (!(!ViewerUtil.isEmptyText(text)) && !force)) {
            return false;
        }
        if (ViewerUtil.isEmptyText(text)) {
            text = "";
        }
        boolean changed = true;
        // Text that equals the previous contents is not written again. Nothing is written and the
        // modified date stays as it was.
        if ((!ViewerUtil.isEmptyText(previousText) || force)
                && text.equals(previousText)) {
            changed = false;
        }
        if (changed) {
            this.updateText(this.document, annotation, text, true);
            annotation.setModifiedInfo(ViewerUtil.currentDate(), this.documentKey);
            // Needs pageImage to be set whenever the text changed.
            annotation.setDisplayBounds(new Dimension(this.pageImage.getWidth(), this.pageImage.getHeight()), this.pageImage.scaleFactor);
            this.repaintAnnotation(annotation);
        }
        // A forced call reports success even when nothing was written.
        return changed || force;
    }

    public void showNote(Annotation annotation) {
        try {
            if (annotation.getKind() != 8) {
                return;
            }
            String text = annotation.getContents();
            String title = annotation.getTitle();
            if (title == null) {
                title = getResourceString(482);
            }
            // An empty note shows the localized placeholder text, followed by a blank line and the
            // creation date.
            if (ViewerUtil.isEmptyText(text)) {
                text = getResourceString(483);
            }
            String label = text
                    + " \n \n" + ViewerUtil.formatDate(annotation.getCreatedDate(), this.logName);
            if (this.currentHandle == null) {
                this.currentHandle = new DialogBox(this.logName);
            }
            if (PropertyAccess.getBooleanProperty(ViewerSettings.annotationNoteTextWrapping, this.logName)) {
                this.currentHandle.showInput(title, "", label, this.view,
                        true, false, this.logName, 48, '\0', false,
                        true, false, null, ViewerUtil.dockedNotes, 0, 1);
            } else {
                this.currentHandle.showInput(title, "", label, this.view,
                        true, false, this.logName, 48, '\0', false,
                        true, false, null, ViewerUtil.dockedNotes, 0, 2);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(this.logName, ex);
        }
    }

    public final void selectMode(AnnotationContext context, boolean useRegion, boolean regionAllowed,
            int index) {
        try {
            int modeId = 0;
            // Region mode needs both flags. Any other combination gives point mode.
            if (regionAllowed && useRegion) {
                modeId = 1;
            }
            // A new mode object is made only when none exists or the format id differs. A repeated
            // region request keeps the existing RegionMode and ignores the new index.
            if (activeMode == null
                    || this.activeMode.getFormatId() != modeId) {
                switch (modeId) {
                case 0:
                    this.activeMode = new PointMode(context, this.logName);
                    break;
                case 1:
                    this.activeMode = new RegionMode(this.logName, context, index);
                    break;
                default:
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void endMode() {
        try {
            if (activeMode != null) {
                // prepare runs before the mode is dropped. activeMode is still cleared if prepare
                // throws.
                this.activeMode.prepare();
            }
        } catch (Exception ex) {
            jiLogManager.handleException(this.logName, ex);
        }
        this.activeMode = null;
    }

    /**
     * Each release step has its own try, so one failure does not stop the dialogs and focus
     * handlers from being disposed. labels is null after this call.
     */
    public void reset4() {
        try {
            this.rotateHandle = null;
            this.fontButton = null;
            this.arrowHandle= null;
            this.angleFlipButton = null;
            this.close();
            this.reset2();
            this.endMode();
            this.clearQueue();
            this.releaseSecurity();
            this.reset();
            try {
                if (buttonLayout!= null) {
                    buttonLayout.release();
                    buttonLayout = null;
                }
                if (this.items != null) {
                    this.items.clear();
                }
                this.groups.clear();
                this.labels = null;
                this.customButtonModel = null;
                this.clickHandler = null;
            } catch (Exception ex) {
                jiLogManager.handleException(this.logName, ex);
            }
            if (activeTool != null) {
                activeTool.release();
            }
            try {
                if (currentHandle != null) {
                    currentHandle.dispose();
                }
            } catch (Exception ex) {
                jiLogManager.handleException(this.logName, ex);
            }
            try {
                if (entries != null) {
                    for (final FocusHandler focusHandler: entries) {
                        focusHandler.dialogDisposed();
                    }
                    entries.clear();
                }
            } catch (Exception ex) {
                jiLogManager.handleException(this.logName, ex);
            }
            try {
                if (dialogs != null) {
                    final Iterator iterator = this.dialogs.iterator();
                    while (iterator.hasNext()) {
                        ((DialogBox) iterator.next()).dispose();
                    }
                    this.dialogs.clear();
                }
            } catch (Exception ex) {
                jiLogManager.handleException(this.logName, ex);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(this.logName, ex);
        }
    }

    public final void setText(AnnotationContext context, Annotation annotation, String text) {
        this.updateText(context, annotation, text, false);
    }

    public final void updateText(AnnotationContext context, Annotation annotation, String text, boolean force) {
        // The appearance is reset only when existing contents are replaced by different text or
        // removed, and only for annotations with an icon or popup. applyContents runs in every
        // case.
        final String oldText = annotation.getContents();
        if (oldText == null || text == null) {
            if (oldText == null && text != null) {
                annotation.applyContents(context, text);
            } else {
                if (oldText != null && text == null) {
                    if (annotation.hasIcon() || annotation.hasPopup()) {
                        annotation.resetAppearance();
                    }
                    annotation.applyContents(context, text);
                } else {
                    annotation.applyContents(context, text);
                }
            }
        } else if (!oldText.equals(text)) {
            if (annotation.hasIcon() || annotation.hasPopup()) {
                annotation.resetAppearance();
            }
            annotation.applyContents(context, text);
        } else {
            annotation.applyContents(context, text);
        }
        if (this.view != null) {
            // Refreshes the view after every call, even when the text did not change.
            this.view.applyAnnotationsTo(this.view.getMarkerCount(), force);
        }
    }

    public boolean acceptKey(KeyEvent keyEvent, Annotation annotation) {
        final int keyCode = keyEvent.getKeyCode();
        final char keyChar = keyEvent.getKeyChar();
        // Printable key codes are accepted unless the annotation font cannot draw the character.
        // That font check is skipped when the setting allows it.
        if (keyCode >= 32) {
            if (!ViewerSettings.isBooleanSet(this.logName, ViewerSettings.ignoreDisplayableCharacterCheck)) {
                final Font font = annotation.getFont() != null ? annotation.getFont().font : null;
                if (font != null && !font.canDisplay(keyEvent.getKeyChar())) {
                    return false;
                }
            }
            return true;
        }
        // Enter is accepted so notes can have line breaks.
        if (keyCode == 10) {
            return true;
        }
        if (keyCode != 0 || keyChar == '\uffff') {
            return false;
        }
        return true;
    }

    public final boolean handleKeyEvent(Document2 document, Annotation annotation, KeyEvent keyEvent, List<Rectangle> shape, List<KeyEvent> list) {
        // flag1 marks navigation keys, which is also the return value. flag2 marks an insertion,
        // flag3 a change to text or selection that needs a re-render, and flag4 a cut or copy.
        boolean flag1 = false;
        int i = 0;
        boolean flag2 = false;
        boolean flag3 = false;
        boolean flag4 = false;
        int keyCode = keyEvent.getKeyCode();
        String annotationContents = annotation.getContents();
        int j = Math.max(annotation.getItemCount(), 0);
        int[] downXPositions = null;
        int[] downYPositions = null;
        int[] downWidths = null;
        int[] downHeights = null;
        String[] downNames = null;
        Rectangle layoutBounds = annotation.getLayout().getBounds();
        PolygonShape rect = new PolygonShape();
        int oldSelectionStart = annotation.getSelectionStart();
        int oldSelectionEnd = annotation.getSelectionEnd();
        annotation.setRedrawNeeded(false);
        // Snapshot of the pre-edit glyph layout, copied into new arrays so the edits below cannot
        // change it through a shared array. The dirty-region code compares against it after the
        // edit.
        if (annotation.getXPositions() != null) {
            int[] xPositions = annotation.getXPositions();
            downXPositions = new int[xPositions.length];
            System.arraycopy(xPositions, 0, downXPositions, 0, xPositions.length);
            int[] yPositions = annotation.getYPositions();
            downYPositions = new int[yPositions.length];
            System.arraycopy(yPositions, 0, downYPositions, 0, yPositions.length);
            int[] widths = annotation.getWidths();
            downWidths = new int[widths.length];
            System.arraycopy(widths, 0, downWidths, 0, widths.length);
            int[] heights = annotation.getHeights();
            downHeights = new int[heights.length];
            System.arraycopy(heights, 0, downHeights, 0, heights.length);
            String[] names = annotation.getNames();
            downNames = new String[names.length];
            System.arraycopy(names, 0, downNames, 0, names.length);
        }
        try {
            // The tool is checked only outside in-place editing of a rotated annotation.
            if ((!ViewerUtil.inPlaceEditing || !annotation.isRotatedAt(rotation)) && activeTool != null) {
                activeTool.applyChecked(true);
            }
            // Taken before the loop. Line 269 re-checks the same condition, so the region is built
            // only when in-place rotated editing holds both before and after the keys are handled.
            boolean flag7 = ViewerUtil.inPlaceEditing && annotation.isRotatedAt(rotation);
            // Handles keyEvent, then removes each queued event from list and handles it in turn.
            // The caller's list is emptied by this call.
            for (boolean checkLoop = true; checkLoop; ) {
                checkLoop = false;
                // 1, 2 and 8 are the AWT SHIFT_MASK, CTRL_MASK and ALT_MASK bits.
                boolean shiftDown = (keyEvent.getModifiers() & 1) > 0;
                boolean ctrlDown = (keyEvent.getModifiers() & 2) > 0;
                boolean altDown = (keyEvent.getModifiers() & 8) > 0;
                String temp = annotation.getContents();
                switch (keyCode) {
                    default:
                        boolean flag9 = true;
                        if (ctrlDown) {
                            // 88, 86, 90 and 67 are VK_X, VK_V, VK_Z and VK_C. 120, 118, 122 and
                            // 99 are the ASCII codes of the same letters in lower case.
                            if (keyCode != 120 && keyCode != 88) {
                                if (keyCode == 118 || keyCode == 86) {
                                    if (ctrlDown) {
                                        // When the clipboard text is empty, the annotation's
                                        // default text is pasted instead. When it is null, nothing
                                        // is pasted.
                                        String str2 = readClipboardText();
                                        if (str2 != null) {
                                            if (ViewerUtil.isNullOrEmpty(str2)) {
                                                str2 = annotation.getDefaultText();
                                            }
                                            insertText(document, annotation, str2, true, cachedLabel);
                                            flag2 = true;
                                            flag9 = false;
                                            flag3 = true;
                                        }
                                    }
                                } else {
                                    if (keyCode != 122 && keyCode != 90) {
                                        if ((keyCode == 99 || keyCode == 67) && ctrlDown) {
                                            cutOrCopy(annotation, true, false, document);
                                            flag4 = true;
                                            flag9 = false;
                                            flag3 = true;
                                        }
                                    } else if (ctrlDown) {
                                        undoEdit(annotation, document);
                                        flag9 = false;
                                        flag3 = true;
                                    }
                                }
                            } else if (ctrlDown) {
                                cutOrCopy(annotation, true, true, document);
                                flag4 = true;
                                flag9 = false;
                                flag3 = true;
                            }
                        }
                        // A mapping applies only on an exact match of key name and all three
                        // modifiers. Every matching entry inserts its text, so duplicate entries
                        // insert more than once. A match also stops the plain character from being
                        // typed.
                        KeyMapping keyMapping1 = ViewerUtil.getAnnotationStore();
                        for (int i4 = 0; i4 < keyMapping1.size(); i4++) {
                            if (!keyMapping1.getKey(i4).toUpperCase().equals(KeyEvent.getKeyText(keyCode)) || keyMapping1.isCtrl(i4) != ctrlDown || keyMapping1.isShift(i4) != shiftDown || keyMapping1.isAlt(i4) != altDown) {
                                continue;
                            }
                            if (annotation.getSelectionStart() >= 0 && annotation.getSelectionEnd() >= 0) {
                                cutOrCopy(annotation, false, true, document);
                                flag4 = true;
                            }
                            insertText(document, annotation, keyMapping1.getText(i4), true, cachedLabel);
                            flag2 = true;
                            flag3 = true;
                            flag9 = false;
                        }
                        // A plain character is typed only when no ctrl action and no mapping
                        // handled the key. It first replaces any selection without publishing it.
                        if (flag9 && acceptKey(keyEvent, annotation)) {
                            if (annotation.getSelectionStart() >= 0 && annotation.getSelectionEnd() >= 0) {
                                cutOrCopy(annotation, false, true, document);
                                flag4 = true;
                            }
                            insertText(document, annotation, keyEvent.getKeyChar() + "", true, cachedLabel);
                            flag2 = true;
                            flag3 = true;
                        }
                        break;
                    case 37:
                        // left arrow
                        flag1 = true;
                        // Shift extends the selection, so the view must be re-rendered.
                        if (shiftDown) {
                            flag3 = true;
                        }
                        if (ctrlDown) {
                            annotation.extendLeft(shiftDown);
                            break;
                        }
                        annotation.moveLeft(shiftDown);
                        break;
                    case 39: // right arrow
                        flag1 = true;
                        if (shiftDown) {
                            flag3 = true;
                        }
                        if (ctrlDown) {
                            annotation.extendRight(shiftDown);
                            break;
                        }
                        annotation.moveRight(shiftDown);
                        break;
                    // Page up and page down are ignored and do not count as navigation.
                    case 33:
                    case 34:
                        break;
                    case 40:// down arrow
                        flag1 = true;
                        if (shiftDown) {
                            flag3 = true;
                        }
                        annotation.moveDown(shiftDown);
                        break;
                    case 38: // up arrow
                        if (shiftDown) {
                            flag3 = true;
                        }
                        flag1 = true;
                        annotation.moveUp(shiftDown);
                        break;
                    case 36:// home
                        flag1 = true;
                        if (shiftDown) {
                            flag3 = true;
                        }
                        if (ctrlDown) {
                            annotation.extendToLineStart(shiftDown);
                            break;
                        }
                        annotation.moveToLineStart(shiftDown);
                        break;
                    case 35: // end
                        flag1 = true;
                        if (shiftDown) {
                            flag3 = true;
                        }
                        if (ctrlDown) {
                            annotation.extendToLineEnd(shiftDown);
                            break;
                        }
                        annotation.moveToLineEnd(shiftDown);
                        break;
                    case 127: // delete
                        if (!ViewerUtil.isNullOrEmpty(temp)) {
                            if (annotation.getSelectionStart() >= 0 && annotation.getSelectionEnd() >= 0) {
                                cutOrCopy(annotation, true, true, document);
                                flag3 = true;
                                flag4 = true;
                            } else if (annotation.getCaretIndex() < ViewerUtil.countCodePoints(annotation.getContents())) {
                                annotation.beginEdit();
                                setText(document, annotation, temp.substring(0, annotation.getCaretIndex()) + temp.substring(annotation.getCaretIndex() + 1));
                                flag3 = true;
                            }
                        }
                        break;
                    case 8: // backspace
                        if (!ViewerUtil.isNullOrEmpty(temp)) {
                            // Removes the character before the caret by stepping left and then
                            // cutting the one now under the caret.
                            annotation.beginEdit();
                            annotation.moveLeft(false);
                            setText(document, annotation, temp.substring(0, annotation.getCaretIndex()) + temp.substring(annotation.getCaretIndex() + 1));
                            flag3 = true;
                        }
                        break;
                    case 9: // tab
                        // The padding string is built once from the tab-length setting and reused.
                        initPaddingText();
                        insertText(document, annotation, paddingText, false, cachedLabel);
                        flag2 = true;
                        flag3 = true;
                        break;
                    case 155: // insert
                        // Only Shift+Insert acts, inserting the default text.
                        if (shiftDown) {
                            insertText(document, annotation, annotation.getDefaultText(), true, cachedLabel);
                            flag2 = true;
                            flag3 = true;
                        }
                        break;
                }
                if (list != null && !list.isEmpty()) {
                    keyEvent = list.remove(0);
                    keyCode = keyEvent.getKeyCode();
                    checkLoop = true;
                }
            }
            if (flag7 && ViewerUtil.inPlaceEditing && annotation.isRotatedAt(rotation)) {
                if (flag3) {
                    annotation.renderOnto(document, pageImage);
                }
                try {
                    if (downXPositions != null) {
                        int[] xPositions = annotation.getXPositions();
                        int[] yPositions = annotation.getYPositions();
                        int[] widths = annotation.getWidths();
                        int[] heights = annotation.getHeights();
                        String[] names = annotation.getNames();
                        try {
                            int index = 0;
                            // oldFirst/oldLast and newFirst/newLast start as an empty range: min at
                            // the content length and max at -1. If nothing is marked, the fill
                            // loops below do nothing.
                            int newLength = annotation.getContents().length();
                            int oldLength = annotationContents.length();
                            int oldFirst = oldLength;
                            int oldLast = -1;
                            int newFirst = newLength;
                            int newLast = -1;
                            // dirty area: glyphs that disappeared from the old layout
                            for (int i7 = 0; i7 < oldLength; i7++) {
                                // Any exception from here on is swallowed, and the points gathered
                                // so far are kept.
                                boolean flag11 = false;
                                String str3 = downNames[i7];
                                for (int k7 = 0; k7 < newLength; k7++) {
                                    if (names[k7].equals(str3)) {
                                        flag11 = true;
                                        break;
                                    }
                                }
                                if (!flag11 && i7 < oldLength) {
                                    rect.addPoint(downXPositions[i7], downYPositions[i7]);
                                    rect.addPoint(downXPositions[i7] + downWidths[i7], downYPositions[i7] + downHeights[i7]);
                                    oldFirst = Math.min(i7, oldFirst);
                                    oldLast = Math.max(i7, oldLast);
                                }
                            }
                            // dirty area: glyphs that are new in the current layout
                            for (int j7 = 0; j7 < newLength; j7++) {
                                boolean flag12 = false;
                                String str4 = names[j7];
                                // While the annotation is semi-transparent or blocked, flag12
                                // stays false, so every current glyph is marked dirty.
                                if (!document.isAnnotationSemiTransparent(annotation, false) && !annotation.isBlocked()) {
                                    for (int l7 = 0; l7 < downNames.length; l7++) {
                                        if (downNames[l7].equals(str4)) {
                                            flag12 = true;
                                            break;
                                        }
                                    }
                                }
                                if (!flag12) {
                                    rect.addPoint(xPositions[j7], yPositions[j7]);
                                    rect.addPoint(xPositions[j7] + widths[j7], yPositions[j7] + heights[j7]);
                                    newFirst = Math.min(j7, newFirst);
                                    newLast = Math.max(j7, newLast);
                                }
                            }
                            // After an insertion, every glyph from the old item count j to the new
                            // last index is marked at triple width. For example, with j=3 and 5
                            // items now, indices 3 and 4 are marked. An index past the arrays ends
                            // this step through the empty catch.
                            if (flag2) {
                                try {
                                    int lastLen = Math.max(annotation.getItemCount() - 1, 0);
                                    for (int k8 = j; k8 <= lastLen; k8++) {
                                        rect.addPoint(xPositions[k8], yPositions[k8]);
                                        rect.addPoint(xPositions[k8] + widths[k8] * 3, yPositions[k8] + heights[k8]);
                                        newFirst = Math.min(k8, newFirst);
                                        newLast = Math.max(k8, newLast);
                                    }
                                } catch (Exception exception1) {
                                }
                            }
                            int newSelectionStart = annotation.getSelectionStart();
                            int newSelectionEnd = annotation.getSelectionEnd();
                            // Marks glyphs in the new selection that were not in the old one, or
                            // the whole new selection when there was none before. The next block
                            // does the reverse against the old layout. Both ends of a selection
                            // are inclusive.
                            if (newSelectionStart >= 0 && newSelectionEnd >= 0) {
                                for (int l8 = newSelectionStart; l8 < newSelectionEnd + 1; l8++) {
                                    if (oldSelectionStart < 0 || oldSelectionEnd < 0) {
                                        if (l8 < xPositions.length) {
                                            rect.addPoint(xPositions[l8], yPositions[l8]);
                                            rect.addPoint(xPositions[l8] + widths[l8], yPositions[l8] + heights[l8]);
                                            newFirst = Math.min(l8, newFirst);
                                            newLast = Math.max(l8, newLast);
                                        }
                                    } else if (l8 < oldSelectionStart || l8 > oldSelectionEnd) {
                                        if (l8 < xPositions.length) {
                                            rect.addPoint(xPositions[l8], yPositions[l8]);
                                            rect.addPoint(xPositions[l8] + widths[l8], yPositions[l8] + heights[l8]);
                                            newFirst = Math.min(l8, newFirst);
                                            newLast = Math.max(l8, newLast);
                                        }
                                    }
                                }
                            }
                            if (oldSelectionStart >= 0 && oldSelectionEnd >= 0) {
                                for (int i9 = oldSelectionStart; i9 < oldSelectionEnd + 1; i9++) {
                                    if (newSelectionStart < 0 || newSelectionEnd < 0) {
                                        if (i9 < downXPositions.length) {
                                            rect.addPoint(downXPositions[i9], downYPositions[i9]);
                                            rect.addPoint(downXPositions[i9] + downWidths[i9], downYPositions[i9] + downHeights[i9]);
                                            oldFirst = Math.min(i9, oldFirst);
                                            oldLast = Math.max(i9, oldLast);
                                        }
                                    } else if (i9 < newSelectionStart || i9 > newSelectionEnd) {
                                        if (i9 < downXPositions.length) {
                                            rect.addPoint(downXPositions[i9], downYPositions[i9]);
                                            rect.addPoint(downXPositions[i9] + downWidths[i9], downYPositions[i9] + downHeights[i9]);
                                            oldFirst = Math.min(i9, oldFirst);
                                            oldLast = Math.max(i9, oldLast);
                                        }
                                    }
                                }
                            }
                            // Fills the gap between the lowest and highest dirty index so the
                            // region covers one contiguous run. The end index is excluded here
                            // because it was already added.
                            for (int j9 = oldFirst; j9 < oldLast; j9++) {
                                rect.addPoint(downXPositions[j9], downYPositions[j9]);
                                rect.addPoint(downXPositions[j9] + downWidths[j9], downYPositions[j9] + downHeights[j9]);
                            }
                            for (int k9 = newFirst; k9 < newLast; k9++) {
                                rect.addPoint(xPositions[k9], yPositions[k9]);
                                rect.addPoint(xPositions[k9] + widths[k9], yPositions[k9] + heights[k9]);
                            }
                            // If nothing was marked but the item count changed, the old glyph at j
                            // is repainted with 4 px on each side.
                            if (rect.size() == 0 && j != Math.max(annotation.getItemCount(), 0)) {
                                if (j < oldLength) {
                                    rect.addPoint(downXPositions[j] - 4, downYPositions[j]);
                                    rect.addPoint(downXPositions[j] + downWidths[j] + 4, downYPositions[j] + downHeights[j]);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception exception2) {
                    jiLogManager.handleException(logName, exception2);
                }
                // Cut, copy and selection delete ask for a full redraw instead of a computed
                // region.
                if (flag4) {
                    annotation.setRedrawNeeded(true);
                } else {
                    // Region points are relative to the layout box, of which left and bottom are
                    // the edges; min and max keep both right when width or height is
                    // negative.
                    int left = Math.min(layoutBounds.x, layoutBounds.x + layoutBounds.width);
                    int bottom = Math.max(layoutBounds.y, layoutBounds.y + layoutBounds.height);
                    PolygonShape poly = new PolygonShape();
                    try {
                        // With neither flag set, y counts down from the top: bottom - (height - y).
                        // For bounds y=100 and height=50, bottom=150 and a point at y=10 maps to 110.
                        // Otherwise y counts up from the bottom, so the same point maps to 140.
                        if ((annotation.isHorizontal() + annotation.isVertical()) == 0) {
                            for (int j10 = 0; j10 < rect.size(); j10++) {
                                LongPoint point = rect.getPoint(j10);
                                poly.addPoint((int) (left + point.xCoord), (int) (bottom - (layoutBounds.height - point.yCoord)));
                            }
                        } else {
                            for (int k10 = 0; k10 < rect.size(); k10++) {
                                LongPoint point2 = rect.getPoint(k10);
                                poly.addPoint((int) (left + point2.xCoord), (int) (bottom - point2.yCoord));
                            }
                        }
                    } catch (Exception exception3) {
                        jiLogManager.handleException(logName, exception3);
                    }
                    // The repaint rectangle ends up 4 px wider on the left and 6 px wider on the
                    // right. For x=20, w=30 it becomes x=16, w=40, with the right edge at 56
                    // instead of 50.
                    Rectangle rectangle = poly.getBounds();
                    rectangle.width += 2;
                    rectangle.x -= 4;
                    rectangle.width += 8;
                    // Silent annotations never add a repaint rectangle.
                    if (!annotation.isSilent())
                        shape.add(rectangle);
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
        // The last-edit time is stamped for every key except navigation keys.
        if (!flag1)
            annotation.setLastTime(System.currentTimeMillis());
        return flag1;
    }

    /**
     * Returns "" when there is no view or on error. A null from the clipboard is passed through.
     */
    private final String readClipboardText() {
        String s = "";
        try {
            if (view != null) {
                // Cleared before the paste event is sent, so the wait below starts from a reset
                // state.
                ViewerUtil.clearReportState();
                // notify listeners Paste
                ui.awt.ThreadUtil.createThread(logName, new EventTask());
                // Polls every 100 ms for at most 10000 ms in total, then reads whatever the
                // clipboard holds, ready or not.
                for (int j = 100, k = 0, l = 10000; !ViewerUtil.isClipboardReady() && k < l; valritor.util.TextUtil.sleep(j, 1002, logName))
                    k += j;
                s = ViewerUtil.getClipboardText();
            }
        } catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
        }
        return s;
    }

    /**
     * Built only once, so later changes to the tab-length setting are not picked up. A length of 0
     * gives an empty string, and on error the text stays null.
     */
    private final void initPaddingText() {
        try {
            if (paddingText == null) {
                char ac[] = new char[app.document.ViewerSettings.getInt(logName, app.document.ViewerSettings.annotationTabLength)];
                for (int i = 0; i < ac.length; i++)
                    ac[i] = ' ';
                paddingText = new String(ac);
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
    }

    private final void undoEdit(Annotation annotation, Document2 document) {
        try {
            annotation.paste(document);
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
    }

    /**
     * flag publishes the copied text. flag1 removes the selection, or the whole text when nothing
     * is selected, and restores the caret index from before the edit.
     */
    private final String cutOrCopy(Annotation annotation, boolean flag, boolean flag1, Document2 document) {
        String s = null;
        try {
            String s1 = annotation.getContents();
            if (!ViewerUtil.isNullOrEmpty(s1)) {
                s = copySelection(annotation, flag);
                if (!ViewerUtil.isNullOrEmpty(s) && s != null && flag1) {
                    int i = annotation.getCaretIndex();
                    annotation.beginEdit();
                    setText(document, annotation, s1.substring(0, annotation.getSelectionStart()) + s1.substring(annotation.getSelectionEnd() + 1));
                    annotation.clearSelection();
                    annotation.setCaretIndex(i);
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
        return s;
    }

    /**
     * The selection is inclusive at both ends: "hello" with selection 1..3 gives "ell". With no
     * selection the whole text is returned.
     */
    public final String copySelection(Annotation annotation, boolean flag) {
        String s = null;
        try {
            String s1 = annotation.getContents();
            if (!ViewerUtil.isNullOrEmpty(s1)) {
                if (annotation.getSelectionStart() >= 0 && annotation.getSelectionEnd() >= 0) {
                    s = s1.substring(annotation.getSelectionStart(), annotation.getSelectionEnd() + 1);
                } else {
                    s = s1;
                }
                if (!ViewerUtil.isNullOrEmpty(s) && flag) {
                    annotation.setCopiedText(s);
                    if (view != null) {
                        view.dispatchRenderEvent(new ClipEvent(view, 1, s));//tell listeners copy, if applicable
                    }
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
        return s;
    }

    /**
     * Text is encoded and decoded through charset, so characters it cannot represent come back as
     * the charset's replacement. An unknown charset falls back to the text unchanged.
     */
    public final void insertText(AnnotationContext context, Annotation annotation, String sourceText, boolean replaceSelection, String charset) {
        try {
            if (!ViewerUtil.isNullOrEmpty(sourceText)) {
                String lastUsedText;
                String contents;
                String converted = sourceText;
                try {
                    if (charset != null) {
                        converted = new String(sourceText.getBytes(charset), charset);
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    converted = sourceText;
                }
                contents = annotation.getContents();
                if (ViewerUtil.isNullOrEmpty(contents))
                    contents = "";
                // The edit is begun only when replaceSelection is set. Tab passes false.
                if (replaceSelection)
                    annotation.beginEdit();
                if (ViewerUtil.isNullOrEmpty(contents)) {
                    setText(context, annotation, converted);
                    annotation.moveToLineEnd(false);
                } else if (annotation.isOverwrite()) {
                    setText(context, annotation, contents + converted);
                    annotation.extendToLineEnd(false);
                } else {
                    // The caret is clamped to the content length before splitting. It then moves
                    // right once for each inserted char.
                    lastUsedText = contents.substring(0, Math.min(annotation.getCaretIndex(), contents.length()));
                    String lastUsedLabel = contents.substring(Math.min(annotation.getCaretIndex(), contents.length()));
                    setText(context, annotation, lastUsedText + converted + lastUsedLabel);
                    for (int i = 0; i < converted.length(); i++) {
                        annotation.moveRight(false);
                    }
                }
            }
        } catch (Exception exception) {
            jiLogManager.handleException(logName, exception);
        }
    }

    public final int layoutPosition(Annotation annotation, ImageResult image) {
        return AnnotationGeometry.handleSize(1, annotation, image, scale, locked);
    }

    public final void setActive(boolean selected) {
        if (activeTool != null) {
            activeTool.setChecked(selected);
        }
    }

    /**
     * Also stores the flag. Returns false when there is no tool.
     */
    public final boolean setEnabled(boolean enabled) {
        enabled3 = enabled;
        if (activeTool != null) {
            return activeTool.applyChecked(enabled);
        }
        return false;
    }

    public final boolean disable() {
        return setEnabled(false);
    }

    /**
     * changed is true only between a press and the matching release.
     */
    public final void mousePressed2(MouseEvent event) {
        changed = true;
    }

    public final boolean isMousePressed() {
        return changed;
    }

    public final void mouseReleased2(MouseEvent event) {
        changed = false;
    }

    public final void setAnnotationAllowed(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_RENDER)) {
            jiLogManager.logText(logName, "ann allow g=" + flag);
        }
        // Atomic so the flag can be set from another thread.
        annotationAllowed.set(flag);
    }

    /**
     * Static, so the charset is shared by every editor.
     */
    public final void setCharset(String charset) {
        AnnotationEditor.cachedLabel = charset;
    }

    public final String getCharset() {
        return cachedLabel;
    }

    private String[] loadSourceLines(DocumentSource source, AnnotationContext context, String titleKey, boolean multiSelect, boolean optionalSelection) throws Exception {
        try {
            String[] selectedLines = source.promptSelection(context.getDocumentConfig().isSet(app.document.ViewerSettings.annotationSuppressEmptyMessages), context.getComponent(), titleKey, logName, multiSelect, false);
            // A missing selection is an error unless it is optional. That FileNotFoundException is
            // rethrown, while any other failure is printed and yields null.
            if (!optionalSelection && selectedLines == null) {
                String message = source + "\n ----- " + getResourceString(286) + " -----";
                throw new FileNotFoundException(message);
            }
            return selectedLines;
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a status event of type 1. A null listener is ignored.
     */
    public final void fireStatus(StatusListener2 statusListener, String message) {
        if (statusListener != null) {
            statusListener.statusChanged(new ji.v1event.StatusEvent(this, 1, message));
        }
    }

    public final void fireStatusEvent(StatusListener2 statusListener, ji.v1event.StatusEvent event) {
        if (statusListener != null) {
            statusListener.statusChanged(event);
        }
    }

	/**
	 * Queues the annotation list and sends it. With retry set the send runs in a worker thread,
	 * otherwise in the calling thread.
	 * 
	 * @param list
	 * @param protocol, e.g. "http", "file" null: don't care
	 * @param listener
	 */
	public final boolean queueAndSend(AnnotationList list, URL url, String protocol, Document2 host,
	    StatusListener2 listener, Document2 doc, boolean awaitReturn, String insert, String state,
	    boolean retry, boolean changed[], boolean multi[], boolean saveOnly)
		{
		boolean success = true;
		try
			{
			if (pageList != null)
				{
				pageList.add(list);
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
					{
					jiLogManager.logText(logName, "Annotations queued for sending to " + url);
					}
				SendTask sendThread = null;
				// A worker left from an earlier queued send means no new sender is made; the list
				// is still queued and success stays true.
				if (activeTool2 == null)
					{
					if (listener != null)
						{
						ThreadUtil.setOperationMessage(getResourceString(487));
						listener.statusChanged(new StatusEvent(this, 9, ""));
						listener.statusChanged(new StatusEvent(this, 15, ""));
						}

					sendThread = new SendTask(url, protocol, host, listener, doc, insert, state,
					    retry, changed, multi, saveOnly);
					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
						{
						jiLogManager.logText(logName, "sendThread create ");
						}

					// Without retry the send runs in the calling thread, so success is final when
					// this returns.
					if (retry == false)
						{
						if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
							{
							jiLogManager.logText(logName, "sendThread run");
							}
						sendThread.run();
						}
					else
						{
						if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
							{
							jiLogManager.logText(logName, "sendThread start");
							}

						// Under the lock the worker clears activeTool2 with, so a worker that ends
						// before createThread returns cannot be left here as if still running.
						synchronized (this)
							{
							activeTool2 = ui.awt.ThreadUtil.createThread(logName, sendThread);
							}
						}
					}

				// The call waits for the worker only when both awaitReturn and retry are set.
				if (awaitReturn == true && retry == true && activeTool2 != null)
					{
					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
						{
						jiLogManager.logText(logName, "sendThread w/cr");
						}
					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
						{
						jiLogManager.logText(logName, "j2 sendThread j");
						}
					ViewerUtil.joinThread(activeTool2, logName);
					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
						{
						jiLogManager.logText(logName, "j2 sendThread finished ");
						}
					}
				else
					{
					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
						{
						jiLogManager.logText(logName, "sendThread go");
						}
					}
				// Success reflects only a sender created in this call.
				if (sendThread != null)
					{
					success = sendThread.isSuccessful();
					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
						{
						jiLogManager.logText(logName, "sendThread s: " + success);
						}
					}
				}
			}
		catch (Exception excpt)
			{
			success = false;
			jiLogManager.handleException(logName, excpt);
			try
				{
				if (listener != null)
					{
					listener.statusChanged(new StatusEvent(this, 10, ""));
					listener.statusChanged(new StatusEvent(this, 16, ""));
					listener.statusChanged(new StatusEvent(this, 27, ""));
					}
				}
			catch (Exception ex)
				{
				jiLogManager.handleException(logName, ex);
				}
			}
		return success;
		}

	/**
	 * Posts a save status code to the listener.
	 * 
	 * @param listener
	 * @param code
	 */
	private final void sendStatusCode(StatusListener2 listener, int code)
		{
		try
			{
			if (listener != null)
				{
				// The code is sent as its decimal text, so 0 becomes "0".
				listener.statusChanged(new StatusEvent(this, 4, "" + code));
				}
			}
		catch (Exception excpt)
			{
			jiLogManager.handleException(logName, excpt);
			}
		}

	/**
	 * Send the list of annotations to an external HTTP port.
	 * 
	 * @param list The list of annotations to send
	 * @param dest The destination <code>URL</code> to send the annotations to
	 * @param protocol The protocol used by the <code>URL</code>, or <code>null</code> for don't care
	 * @param listener A listener that the status of the send operation is posted to, or
	 *            <code>null</code> for no listener.
	 * @return <code>true</code> if the list of annotations were sent successfully, otherwise
	 *         <code>false</code>.
	 */
	private final boolean sendAnnotations(AnnotationList list, URL dest, String protocol,
	    Document2 annotViewer, StatusListener2 listener, String xmlEncoding, boolean xmlStrict,
	    String msg, boolean changed[], boolean multi[], boolean saveOnly)
		{
		boolean success = true;
		// closed tells whether this send failed, so it starts clear on each send.
		closed = false;
		boolean servletSend = true;
		HttpUploader annotStream = null;
		String origCacheManImgId = "";
		boolean usePrebuiltXmlUnicodePayload = ViewerSettings.isBooleanSet(logName,
		    ViewerSettings.annotationUseEncoding);

		try
			{
			if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
				{
				jiLogManager.logText(logName, "Sending annotations encoding : " + xmlEncoding);
				}

			if (pageList != null)
				{
				// Only a protocol that begins with "post" switches to a form POST; a null or any
				// other protocol goes to the servlet.
				if ((protocol != null)
				    && (ViewerUtil.toLowerForFlags(protocol, 4, logName).startsWith("post")))
					{
					servletSend = false;
					}

				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
					{
					if (servletSend)
						{
						jiLogManager.logText(logName, "Sending annotations to servlet " + dest);
						}
					else
						{
						jiLogManager.logText(logName, "Sending annotations using POST " + dest);
						}
					}

				fireStatus(listener, getResourceString(487) + "...");
				byte data[] = buildAnnotationBytes(list, annotViewer, annotViewer, false, changed,
				    xmlEncoding, xmlStrict, !"viewone".equals(annotViewer
				        .getOption(ViewerSettings.annotHandler)), multi, saveOnly, null);
				boolean gzip = false;
				// Compression is skipped when the viewer configuration is sent, so the form body
				// is always built from plain annotation text and gzip stays false.
				if (!annotViewer.isOptionSet(ViewerSettings.sendViewerConfig))
					{
					if (annotViewer.isOptionSet(ViewerSettings.annotationGZip))
						{
						data = GzipCodec.compress(data);
						if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
							{
							jiLogManager.logText(logName,
							    "Annotation Data is being sent with a GZIP content encoding.");
							jiLogManager.logText(logName, "GZipped Data: \n" + new String(data));
							}
						gzip = true;
						}
					}

				String contentType;
				if (annotViewer.isOptionSet(ViewerSettings.sendViewerConfig))
					{
					String encoding = xmlEncoding;
					if (encoding == null)
						{
						encoding = ViewerUtil.getDefaultEncoding(logName);
						}

					// Write the viewer configuration into a buffer
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					annotViewer.writeViewerConfig(baos, encoding, ResourceAccess
					    .describe(logName, ViewerUtil.isServerMode()));
					baos.flush();
					// Send configuration and annotations as form fields
					StringBuffer sb = new StringBuffer();
					sb.append("viewerConfig");
					sb.append("=");
					String config = new String(baos.toByteArray(), encoding);
					sb.append(PercentEncoder.encode(config, encoding));
					sb.append("&annotations=");
					String annotData = new String(data, encoding);
					sb.append(PercentEncoder.encode(annotData, encoding));

					// The body becomes "viewerConfig=<encoded>&annotations=<encoded>", with both
					// parts percent-encoded in the same charset.
					data = sb.toString().getBytes(encoding);
					contentType = "application/x-www-form-urlencoded;charset=" + encoding;
					}
				else
					{
					// The default encoding is resolved before the content type is built, so the
					// charset parameter is always filled in.
					if (xmlEncoding == null)
						{
						xmlEncoding = ViewerUtil.getDefaultEncoding(logName);
						}
					contentType = "text/plain;charset=" + xmlEncoding;
					}
				// The length is taken after compression or form encoding, so it matches the bytes
				// actually sent.
				annotStream = new HttpUploader(dest, logName, servletSend, contentType, data.length,
				    annotViewer, gzip);

				String multiPart = getResourceString(1100) + "...";
				StatusEvent readBodyStatus = new StatusEvent(annotViewer, 17, multiPart);
				readBodyStatus.setIndeterminate(true);
				readBodyStatus.setProgress(0);
				readBodyStatus.setMessage(multiPart);
				fireStatusEvent(listener, readBodyStatus);

				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
					{
					jiLogManager.logText(logName, "Sending total of " + data.length + " bytes...");
					}

				if (servletSend)
					annotStream.send(listener, data);
				else
					{
					annotStream.sendForm(listener, data, annotViewer.isXmlEnabled()
					    && annotViewer.isAllowXML(), usePrebuiltXmlUnicodePayload, xmlEncoding,
					    msg, gzip);
					}

				multiPart = getResourceString(1091) + "...";
				readBodyStatus = new StatusEvent(annotViewer, 17, multiPart);
				readBodyStatus.setIndeterminate(true);
				readBodyStatus.setProgress(0);
				readBodyStatus.setMessage(multiPart);
				fireStatusEvent(listener, readBodyStatus);

				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
					{
					jiLogManager.logText(logName, "Waiting for reply...");
					}

				String serverResponse = annotStream.readHeader();
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
					{
					jiLogManager.logText(logName, "Header response: " + serverResponse);
					}
				String statusMsg = null;
				String failedDialog = null;
				if (serverResponse != null)
					{
					statusMsg = HttpUploader.parseStatus(serverResponse, logName, false);
					}
				// A header status counts as an error only when it is present, non-empty and not an
				// OK status; a missing or empty status leads on to reading the body.
				boolean hasServerError = statusMsg != null;
				if (hasServerError)
					{
					hasServerError &= (!statusMsg.equals(""));
					hasServerError &= (!HttpUploader.isOkStatus(statusMsg));
					}
				if (!hasServerError)
					{
					// No error status in the header, so read the body of the reply
					try
						{
						serverResponse = annotStream.readBody(1024);
						}
					catch (IOException bodyExcpt)
						{
						String statusLine = annotStream.getConnection().getHeaderField(0);
						if (statusLine != null)
							{
							throw new IOException(
							    "Error saving annotations, server returned: " + statusLine);
							}
						else
							{
							throw new IOException("Error saving annotations");
							}
						}

					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
						{
						jiLogManager.logText(logName, "Response3: " + serverResponse);
						}

					if (serverResponse != null)
						{
						// An HTML page in the reply is taken as success
						if ((ViewerUtil.toLowerForFlags(serverResponse, 4, logName)
						    .indexOf("doctype html") >= 0))
							{
							// An HTML page in the reply stands for success, and no docid is taken
							// from it.
							serverResponse = "<ok>";
							}
						else
							{
							int idx = serverResponse.indexOf("docid");
							if (idx != -1)
								{
								// Everything from "docid" to the end of the reply is kept; a reply
								// ending in "docid=12" makes the success notice end in ",
								// docid=12".
								origCacheManImgId = ", " + serverResponse.substring(idx);
								}
							}

						if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
							{
							jiLogManager.logText(logName, "Response4: " + serverResponse);
							}
						if (serverResponse.toUpperCase().startsWith("RESPONSE"))
							{
							if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
								{
								jiLogManager.logText(logName, "Replacing FileNET ID's");
								}

							int startIndex = 0;

							boolean notFound = false;
							while (!notFound)
								{
								// Skip "<N>" tokens that are followed by '#'
								startIndex = serverResponse.indexOf("<N>", startIndex + 1) + 2;

								if (startIndex != -1)
									{
									char ch = serverResponse.charAt(startIndex + 1);
									if (ch != '#')
										{
										notFound = true;
										}
									}
								else
									{
									notFound = true;
									}
								}

							// The id pairs follow the first "<N>" token, as key=value entries
							String idPairs = serverResponse.substring(startIndex + 1);
							boolean done = false;
							int lastIndex = 0;
							while (!done)
								{
								int eqIndex = idPairs.indexOf('=', lastIndex);
								// Find the next "<N>" token
								int n2Index = idPairs.indexOf("<N>", lastIndex);
								if (eqIndex != -1)
									{
									String key = idPairs.substring(lastIndex, eqIndex).trim();

									// A "status" key ends the id list; the key is lowered by
									// toLowerForFlags first, so "Status" also stops it.
									if (ViewerUtil.toLowerForFlags(key, 4, logName).equals("status"))
										{
										break;
										}

									String value = null;
									if (n2Index != -1)
										{
										// Capture only up to the next token..
										value = idPairs.substring(eqIndex + 1, n2Index).trim();
										}
									else
										{
										// No <N> token, must be the end of the text to replace..
										value = idPairs.substring(eqIndex + 1).trim();
										done = true;
										}
									// Replace the ID of the annotation just sent by the new ID
									// returned
									if (value.length() > 0)
										{
										replaceId(key, value, list);
										}
									// "<N>" is three characters long, so the next key starts right
									// after the token.
									lastIndex = n2Index + 3;
									}
								else
									{
									done = true;
									}
								}
							}
						else
							{
							statusMsg = HttpUploader.parseStatus(serverResponse, logName, jiLogManager
							    .isTrace(jiLogManager.TRACE_ANNOT));
							if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
								{
								jiLogManager.logText(logName, "Response5: " + statusMsg);
								}

							// Without a RESPONSE prefix the status is parsed from the body, and
							// this result replaces the header check.
							hasServerError = !statusMsg.equals("")
							    && !HttpUploader.isOkStatus(statusMsg);
							}
						}
					}

				if (hasServerError)
					{
					// Failed to save annotations on the server
					closed = true;
					success = false;
					String statusMsgLC = ViewerUtil.toLowerForFlags(statusMsg, 4, logName);
					// Check for a dialog message sent by the server
					if ((statusMsg != null) && statusMsgLC.indexOf("<dialog>") > -1)
						{
						// The text after the "<dialog>" tag is taken from the original status,
						// using the index found in the lowered copy.
						failedDialog = statusMsg.substring(statusMsgLC.indexOf("<dialog>")
						    + "<dialog>".length());
						}

					if (failedDialog != null)
						{
						lastError += failedDialog;
						}
					else
						{
						jiLogManager.logText(logName, "Annotation Save: Server response: " + statusMsg);
						lastError += getResourceString(1197);
						}

					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
						{
						jiLogManager.logText(logName, lastError);
						if (ViewerUtil.isEmpty(serverResponse))
							{
							jiLogManager.logText(logName, "Reply received: <EMPTY>");
							}
						else
							{
							jiLogManager.logText(logName, "Reply received (" + serverResponse.length()
							    + " bytes): " + serverResponse);
							}
						}
					if ((annotViewer.getOption(ViewerSettings.serviceAnnotationError)) != null
					    && statusMsg != null)
						{
						// An empty status is reported as "<EMPTY>" and not as an empty message.
						if (statusMsg.equals(""))
							{
							ThreadUtil.reportError("<EMPTY>", annotViewer, logName);
							}
						else
							{
							ThreadUtil.reportError(statusMsg, annotViewer, logName);
							}
						}
					}
				else if ((jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) && servletSend)
					{
					if (ViewerUtil.isEmpty(serverResponse))
						{
						jiLogManager.logText(logName, "Reply received: <EMPTY>");
						}
					else
						{
						jiLogManager.logText(logName, "Reply received (" + serverResponse.length()
						    + " bytes): " + serverResponse);
						}
					}

				annotStream.flush();

				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
					{
					if (servletSend)
						{
						jiLogManager.logText(logName, "Closing servlet stream...");
						}
					else
						{
						jiLogManager.logText(logName, "Closing POST stream...");
						}
					}
				annotStream.close();
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
					{
					if (servletSend)
						{
						jiLogManager.logText(logName, "Closed servlet stream.");
						}
					else
						{
						jiLogManager.logText(logName, "Closed POST stream.");
						}
					}

				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
					{
					if (closed)
						{
						jiLogManager.logText(logName, "Send failed");
						}
					else
						{
						jiLogManager.logText(logName, "Sent OK");
						}
					}

				sendStatusCode(listener, 0);
				if (closed)
					{
					multiPart = getResourceString(486) + ".";
					fireStatus(listener, multiPart);
					ThreadUtil.setOperationMessage(getResourceString(486));
					if (listener != null)
						{
						listener.statusChanged(new StatusEvent(this, 9, ""));
						listener.statusChanged(new StatusEvent(this, 27, ""));
						}
					}
				else
					{
					multiPart = getResourceString(480) + ".";
					fireStatus(listener, multiPart);
					ThreadUtil.setOperationMessage(getResourceString(480));
					if (listener != null)
						{
						listener.statusChanged(new StatusEvent(this, 9, ""));
						}
					}

				// Saved and dirty state change only when this send has not failed.
				if (!closed)
					{
					if (activeMode != null)
						{
						activeMode.postProcess(list, annotationMode, saveOnly, logName);
						}
					annotViewer.markSaved();
					annotViewer.clearDirty();
					annotViewer.clearPendingIds();
					}
				}
			else
				{
				// Can't send to a null list
				closed = true;
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
					{
					jiLogManager.logText(logName, "Send aborted");
					}
				}
			}
		catch (Exception excpt)
			{
			excpt.printStackTrace();
			lastError += excpt.toString();
			closed = true;
			success = false;

			if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
				{
				jiLogManager.logText(logName, "Annotation send failed...");
				}

			if (listener != null)
				{
				listener.statusChanged(new StatusEvent(this, 1, Messages.getMessage(486, logName)
				    + "."));
				}

			try
				{
				jiLogManager.logText(logName, dest.toString());
				}
			catch (Exception ex)
				{
				jiLogManager.handleException(logName, ex);
				}

			// Log the error text of the connection; when offline, also show it
			try
				{
				if (annotStream != null)
					{
					String sErrMsg = NetworkUtils.readErrorText(annotStream.getConnection(), logName);
					jiLogManager.logText(logName, sErrMsg);

					if (NetworkUtils.isOffline())
						{
						// Error display is switched on only to show the offline alert, and the
						// finally block switches it off again even if the alert fails.
						ViewerUtil.setErrorsSuppressed(false);
						String sTitle = getResourceString(479);
						String sMsg = getResourceString(486) + "#1: " + sErrMsg;
						String sOption = null;
						Dialogs.showAlert(sTitle, sMsg, null, 120, sOption, null, logName);
						}
					}
				}
			catch (Exception ex2)
				{
				jiLogManager.handleException(logName, ex2);
				}
			finally
				{
				ViewerUtil.setErrorsSuppressed(true);
				}
			}
		finally
			{
			// This runs on every path, so after a normal close the listener gets code 0 a second
			// time and the stream is aborted anyway.
			sendStatusCode(listener, 0);
			if (annotStream != null)
				{
				try
					{
					annotStream.abort();
					}
				catch (IOException catchMe)
					{
					catchMe.printStackTrace();
					}
				}
			}

		// The outcome notice is sent after the finally block, so code 24 or 25 follows stream
		// cleanup on every path.
		if (success)
			{
			annotViewer.notifyStatus(this, 24, "annotationsave: ok" + origCacheManImgId, 1, 1, 0, 0);
			}
		else
			{
			annotViewer.notifyStatus(this, 25, "annotationsave: failed", 1, 1, 0, 0);
			}
		return success;
		}

	/**
	 * Only the first annotation whose id matches is changed; an empty collection returns false at
	 * once.
	 */
	private final boolean replaceId(String oldId, String id, AnnotationList annotList)
		{
		int size = annotList.size();
		boolean found = false;
		if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
			{
			jiLogManager.logText(logName, "Replacing ID:" + oldId + " with:" + id);
			}

		if (size > 0)
			{
			Described e = annotList.keys();
			Annotation annot = null;
			while (e.isActive() && !found)
				{
				annot = annotList.get(e.getTitle());
				if (annot != null)
					{
					String id2 = annot.getId();
					if ((id2 != null) && id2.equals(oldId))
						{
						annot.setId(id);
						found = true;
						}
					}
				}
			}
		return found;
		}

	/**
	 * Saves the annotations to a temporary file and sends that file to the given URL.
	 * 
	 * @param list
	 * @param dest
	 * @param annotViewer
	 * @param listener
	 * @param xmlEncoding
	 * @param changed
	 * @param multi
	 * @return
	 */
	private final boolean sendAnnotationsBatch(AnnotationList list, URL dest, Component annotViewer,
	    Document2 activeDoc, StatusListener2 listener, String xmlEncoding, boolean changed[],
	    boolean multi[])
		{
		String tempFile = null;
		boolean success = true;
		if (pageList != null)
			{
			try
				{
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
					{
					jiLogManager.logText(logName, "Sending annotations");
					}

				fireStatus(listener, getResourceString(487) + "...");

				// Whether the file is gzipped depends only on annotationGZipGet; annotationGZip on
				// its own just produces the log note below.
				tempFile = saveToFile(list, activeDoc, true, null, changed, xmlEncoding, activeDoc
				    .isAnnotationsSaveReady(), multi, activeDoc
				    .isOptionSet(ViewerSettings.annotationGZipGet));
				if (activeDoc.isOptionSet(ViewerSettings.annotationGZip))
					{
					if (!activeDoc.isOptionSet(ViewerSettings.annotationGZipGet))
						{
						jiLogManager
						    .logAnnotText(
						        logName,
						        "Annotation Data not gzipped by the annotationGZip parameter when using annotationSave parameter.");
						}
					}
				success = HttpUploader.sendDocument(dest.toString(), tempFile, logName, listener,
				    this, activeDoc);
				}
			catch (Exception excpt)
				{
				excpt.printStackTrace();
				success = false;
				}

			// The temporary file is deleted whether or not the upload succeeded.
			try
				{
				if (tempFile != null && FileUtils.exists(tempFile, logName))
					{
					FileUtils.deleteFile(tempFile, logName);
					}
				}
			catch (Exception excpt)
				{
				jiLogManager.handleException(logName, excpt);
				}
			}
		else
			{
			// Can't send to a null list
			closed = true;
			lastError += "Send aborted";
			if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
				{
				jiLogManager.logText(logName, lastError);
				}
			}
		return success;
		}

	/**
	 * Builds the data of the annotations to send. When the document has a valid parent id and
	 * pending ids, only the annotations of the pending pages are built.
	 * 
	 * @return
	 * @throws Exception
	 */
	public final byte[] buildAnnotationBytes(AnnotationList annotations,
	    Component annotationPanel, Document2 doc, boolean oldProductionStyleStandalone,
	    boolean changed[], String xmlEncoding, boolean xmlStrict, boolean updateOnDemand,
	    boolean multi[], boolean saveOnly, AnnotationFilter filter) throws Exception
		{
		if (xmlEncoding == null)
			{
			xmlEncoding = ViewerUtil.getDefaultEncoding(logName);
			}
		// This field is static, so the encoding of the most recent build is visible to every
		// editor.
		cachedLabel = xmlEncoding;
		// The mode is chosen before any rendering, since activeMode renders the data below.
		selectMode(doc, updateOnDemand && doc.isAllowXML(), doc.isXmlEnabled(), annotationMode);

		boolean fAnnotsDone = false;
		byte[] mydata = null;

		if (ThreadUtil.isValidParentId(doc.getParentId()))
			{
			List pendingIds = doc.getPendingIds();
			if (pendingIds != null && !pendingIds.isEmpty())
				{
				fAnnotsDone = true;
				// Duplicate pending ids collapse into one page, and a key that is not a number
				// counts as page 1.
				Set pendingA = new HashSet(pendingIds);
				Iterator iterator = pendingA.iterator();
				AnnotationList idAnnotationList = new AnnotationList(logName);
				while (iterator.hasNext())
					{
					String thekey = (String) iterator.next();
					int pageNumber = ViewerUtil.parseIntOrDefault(thekey, 1);
					if (PageAnnotations.hasChanges(pageNumber, logName, doc, oldProductionStyleStandalone))
						{
						if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
							{
							jiLogManager.logText(logName, "Sending update for annotations on page: "
							    + pageNumber);
							}
						if (PageAnnotations.collectChanges(pageNumber, doc.getCurrentDoc(),
						    idAnnotationList, logName, doc, oldProductionStyleStandalone)
						    && idAnnotationList.countOnPage(pageNumber) == 0)
							{
							// Add an entry for a page that has no annotations left
							Annotation removeOperation = DefaultAnnotationFactory
							    .getInstance().createRemoveAnnotation(doc);
							removeOperation.setAction(18, null);
							removeOperation.setPage(pageNumber);
							removeOperation.setFlag(1);
							idAnnotationList.addAnnotation(removeOperation, doc);
							}
						}
					}
				// The partial list is marked complete before rendering.
				idAnnotationList.setComplete(true);
				mydata = activeMode
				    .render(idAnnotationList, doc, oldProductionStyleStandalone, changed, xmlEncoding,
				        xmlStrict, readOnly, multi, saveOnly, filter);
				}
			}
		// With no valid parent id or no pending ids, the whole collection is rendered.
		if (!fAnnotsDone)
			{
			mydata = activeMode.render(annotations, doc, oldProductionStyleStandalone, changed,
			    xmlEncoding, xmlStrict, readOnly, multi, saveOnly, filter);
			}
		if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
			{
			// The trace text is decoded with the same encoding used to build the data.
			String strAnnot = new String(mydata, xmlEncoding);
			if (doc.isXmlEnabled() && doc.isAllowXML())
				{
				String general = "Sending Unescape for Reference:\n";
				strAnnot = ViewerUtil.unescapeReference(strAnnot);
				jiLogManager.logText(logName, general + strAnnot);
				}
			else
				{
				jiLogManager.logText(logName, "Sending:\n" + strAnnot);
				}
			}
		return mydata;
		}

	/**
	 * Returns the name of the active annotation format, or null.
	 * 
	 * @return
	 */
	public String getFormatName()
		{
		String mapping = null;
		if (activeMode != null)
			{
			// Format id 0 maps to "ini" and 1 to "fnxml"; any other id, or no active mode, gives
			// null.
			switch (activeMode.getFormatId())
				{
				case 0:
					mapping = "ini";
					break;
				case 1:
					mapping = "fnxml";
					break;
				default:
					break;
				}
			}
		return mapping;
		}

	/**
	 * Writes the annotation data to a file, a temporary one when no path is given.
	 * 
	 * @return the path of the file, or null when there is no data
	 * @throws Exception
	 */
	public final String saveToFile(AnnotationList annotations, Document2 annotViewer,
	    boolean oldProductionStyleStandalone, String temp, boolean changed[], String xmlEncoding,
	    boolean xmlStrict, boolean multi[], boolean fileZipped) throws Exception
		{
		String result = null; // file name

		// Data for a file is always built with updateOnDemand and saveOnly off and with no filter.
		byte[] mydata = buildAnnotationBytes(annotations, annotViewer, annotViewer,
		    oldProductionStyleStandalone, changed, xmlEncoding, xmlStrict, false, multi, false, null);
		if (mydata != null)
			{
			// Compression here is controlled by the caller's flag, not by the annotationGZip
			// option.
			if (fileZipped)
				{
				mydata = GzipCodec.compress(mydata);
				if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT))
					{
					jiLogManager.logText(logName, "Annotation Data saved to file is being gzipped.");
					jiLogManager.logText(logName, "GZipped Data: \n" + new String(mydata));
					}
				}

			if (temp == null)
				{
				// The cache path is looked up once and reused for later saves by this editor.
				if (ioHandle == null)
					{
					ioHandle = CacheManager.forDocument(logName);
					}
				temp = ioHandle.getPath();
				}
			// An existing file at the path is deleted before the new data is written.
			if (FileUtils.exists(temp, logName))
				{
				FileUtils.deleteFile(temp, logName);
				}
			DataSink dos =
			    StreamFactory.getInstance().openFile(temp, true, false, 0, false, logName);

			dos.writeBytes(mydata);
			dos.close();
			result = temp;
			AnnotationFiles.remember(temp);
			}
		return result;
		}

	private final void clearQueue()
		{
		try
			{
			if (pageList != null)
				{
				pageList.clear();
				// With the list set to null, later queue and send calls treat the queue as absent.
				pageList = null;
				}
			}
		catch (Exception trash)
			{
			jiLogManager.handleException(logName, trash);
			}
		try
			{
			if (ioHandle != null)
				{
				ioHandle = null;
				}
			}
		catch (Exception trash)
			{
			jiLogManager.handleException(logName, trash);
			}
		}
    
    /** Reads the annotations of a document source and parses them. */
    public final AnnotationList parseAnnotations(
    	DocumentSource source, AnnotationContext context,
	    StatusListener2 listener, String documentId, boolean keepExisting, 
	    boolean reload, boolean reserved, boolean existing) throws Exception {
        
    	// This start time measures only the read. Parsing is timed from the start taken below.
    	long readStart = System.currentTimeMillis();
		String[] lines=loadSourceLines(source, context, documentId, reload, existing);

		// The read time is logged only when network tracing or trace level 18 is on.
		if (jiLogManager.isTraceNet() || jiLogManager.isTrace(jiLogManager.TRACE_DECOMP))
		    jiLogManager.logText(logName, locked+": Read annotations in "+((System.currentTimeMillis()-readStart))+" milliseconds");
		jiLogManager.logAnnotText(logName, "Parsing annotations :  "+source.getDisplayName()+"\n");

		final long start = System.currentTimeMillis();
		AnnotationList list = null;
		
		// A parse error left from an earlier parse is cleared first, so after this call the
		// context holds only errors from this parse.
		if (context!=null)
		    context.setAnnotationParseError(null);
		
		// With no lines read, nothing is parsed and null is returned rather than an empty list.
		if (lines!=null)
		    list = this.createAnnotations(
		    	context, listener, documentId, lines, true, 
		    	context.getDocumentConfig().isSet(ViewerSettings.allowTextRubberband), keepExisting
		    );

		if (jiLogManager.isTraceNet() || jiLogManager.isTrace(jiLogManager.TRACE_DECOMP))
		    jiLogManager.logText(logName, locked+": Parsed annotations in "+((System.currentTimeMillis()-start))+" milliseconds");
		return list;
    }


    /** create annotated elements from annotation text
     * @param text          is text of annotations
     * @param doc           is document for viewing
     * @param listener      is message dispatcher for viewer events
     * @param documentId    is document ID
     * @return list of parsed annotations
     */
    public final AnnotationList parseAnnotationText(
    	String text, Document2 doc, 
    	StatusListener2 listener, String documentId) throws Exception {
        AnnotationContext context;
        
        // With this option set, the document is wrapped so that isAllowXML reports false. Every
        // other context call still goes to the document.
        if (doc.hasOption(ViewerSettings.modifyAnnotsFileNet)) {
        	context = new NoXmlContext(doc);
        }
        else
            context = doc;
		
        String delim = context.getDocumentConfig().getStringOption(ViewerSettings.delimiter);
        
        // Each configured delimiter becomes CRLF so the text splits into lines below. For example,
        // with ';' as the delimiter, "a;b" becomes "a\r\nb".
        text = ViewerUtil.replaceString(text, delim, "\r\n");
        
        String[] lines = null;
        
        // This path turns the text into bytes with the platform default charset before splitting
        // it. The other path splits the string directly.
        if (context.getDocumentConfig().isSet(ViewerSettings.annotationJSEditWithDefaultEncoding))
        	lines = ViewerUtil.parseTextLines(text.getBytes(),
		        context.getDocumentConfig().isSet(ViewerSettings.annotationSuppressEmptyMessages), 
		        context.getComponent(), documentId, "JS", logName, true);
		else
			lines = ViewerUtil.readTextLinesSafe(text, context.getComponent(), "JS", logName, true, context.getDocumentConfig().isSet(ViewerSettings.annotationSuppressEmptyMessages));
                                        
        // Text passed in here is never treated as coming from the source, and existing annotations
        // are not kept.
        return this.createAnnotations(
	        	context, listener, documentId, lines, false, 
			    context.getDocumentConfig().isSet(ViewerSettings.allowTextRubberband), false
	     );
    }

    
    /** create annotated elements
     * 
     * @param context       is annotation context
     * @param listener      is message dispatcher for viewer events
     * @param lines         text of annotations
     * @return list of parsed annotations
     */
    public final AnnotationList createAnnotations(
    	AnnotationContext context, StatusListener2 listener, 
    	String documentId, String[] lines, boolean fromSource, boolean allowRubberband, boolean keepExisting) throws Exception {
    	
		// A new parser is built for each call, with this editor's mode, document key and read-only
		// flag.
		final AnnotationDataParser parser = new AnnotationDataParser(logName, annotationMode, documentKey, readOnly, context, null, null);

		return parser.parseAnnotations(context, listener, documentId, lines, fromSource, allowRubberband, keepExisting);
    }

    /** close editor and its edit dialog
     * @return true, if an open edit dialog was closed. 
     */
    public final boolean close() {
        boolean closed = false;

        // The closing2 flag stops a nested call, made while this close is running, from tearing
        // down the same fields twice. The finally block clears it, so a later close can run again.
        if (!closing2) {
	        try {
	    		disposeDialog();
	    		closing2=true;
				// State tied to the edited document is reset before any component is torn down.
				lastSourceType=-1;
				document=null;
	            // Only an open dialog makes this call report true. With no dialog, the state above
	            // is still reset and false is returned.
	            if (dialog != null) {
	                closed = true;
	                try {
	                    try {
	                        // A failure while destroying the current handle is logged, and the
	                        // dialog is still hidden and dismantled.
	                        if (currentHandle!=null) {
	                        	currentHandle.dispose();
	                        	currentHandle=null;
	                        }
	                    }
	                    catch (Exception ex) {
	                        jiLogManager.handleException(logName, ex);
	                    }
	                    dialog.setVisible(false);

	                    // Because enabled is static, one editor switching it off stops this
	                    // restore for every editor. The saved source and text go back only when an
	                    // annotation is still being edited.
	                    if (enabled && annotation!=null) {
	                    	annotation.restoreSource(originalSource);
	                    	annotation.restoreText(originalText, document);
	                    }
	                    component = null;
	                    annotation = null;

	                    // With no content panel, nothing below runs, and the dialog and its window
	                    // listener are released further down.
	                    if (contentPanel != null) {
	                        if (primaryPanel != null) {
	                            if (keyHandler!=null)
	                                primaryPanel.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                primaryPanel.removeFocusListener(focusHandler);
	                            if (actionHandler!=null)
	                                primaryPanel.removeActionListener(actionHandler);
	                            if (mouseHandler!=null)
	                                primaryPanel.removeMouseListener(mouseHandler);
	                            contentPanel.remove(primaryPanel);
	                            primaryPanel=null;
	                        }
	                        if (secondTextField != null) {
	                            if (keyHandler!=null)
	                                secondTextField.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                secondTextField.removeFocusListener(focusHandler);
	                            if (actionHandler!=null)
	                                secondTextField.removeActionListener(actionHandler);
	                            if (mouseHandler!=null)
	                                secondTextField.removeMouseListener(mouseHandler);
	                            contentPanel.remove(secondTextField);
	                            secondTextField=null;
	                        }
	                        if (arrowCheck != null) {
	                            if (keyHandler!=null)
	                                arrowCheck.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                arrowCheck.removeFocusListener(focusHandler);
	                            if (checkListener!=null)
	                                arrowCheck.removeItemListener(checkListener);
	                            if (mouseHandler!=null)
	                                arrowCheck.removeMouseListener(mouseHandler);
	                            contentPanel.remove(arrowCheck);
	                            arrowCheck=null;
	                        }
	                        if (checkSecond != null) {
	                            if (keyHandler!=null)
	                                checkSecond.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                checkSecond.removeFocusListener(focusHandler);
	                            if (checkListener!=null)
	                                checkSecond.removeItemListener(checkListener);
	                            if (mouseHandler!=null)
	                                checkSecond.removeMouseListener(mouseHandler);
	                            contentPanel.remove(checkSecond);
	                            checkSecond=null;
	                        }
	                        if (boxCheck != null) {
	                            if (keyHandler!=null)
	                                boxCheck.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                boxCheck.removeFocusListener(focusHandler);
	                            if (checkListener!=null)
	                                boxCheck.removeItemListener(checkListener);
	                            if (mouseHandler!=null)
	                                boxCheck.removeMouseListener(mouseHandler);
	                            contentPanel.remove(boxCheck);
	                            boxCheck=null;
	                        }
	                        if (checkFourth != null) {
	                            if (keyHandler!=null)
	                                checkFourth.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                checkFourth.removeFocusListener(focusHandler);
	                            if (checkListener!=null)
	                                checkFourth.removeItemListener(checkListener);
	                            if (mouseHandler!=null)
	                                checkFourth.removeMouseListener(mouseHandler);
	                            contentPanel.remove(checkFourth);
	                            checkFourth=null;
	                        }
	                        if (checkbox != null) {
	                            if (keyHandler!=null)
	                                checkbox.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                checkbox.removeFocusListener(focusHandler);
	                            if (checkListener!=null)
	                                checkbox.removeItemListener(checkListener);
	                            if (mouseHandler!=null)
	                                checkbox.removeMouseListener(mouseHandler);
	                            contentPanel.remove(checkbox);
	                            checkbox=null;
	                        }
	                        if (checkSixth != null) {
	                            if (keyHandler!=null)
	                                checkSixth.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                checkSixth.removeFocusListener(focusHandler);
	                            if (checkListener!=null)
	                                checkSixth.removeItemListener(checkListener);
	                            if (mouseHandler!=null)
	                                checkSixth.removeMouseListener(mouseHandler);
	                            contentPanel.remove(checkSixth);
	                            checkSixth=null;
	                        }
	                        if (firstLabel != null) {
	                            if (keyHandler!=null)
	                                firstLabel.removeKeyListener(keyHandler);
	                            if (mouseHandler!=null)
	                                firstLabel.removeMouseListener(mouseHandler);
	                            contentPanel.remove(firstLabel);
	                            firstLabel=null;
	                        }
	                        if (secondLabel != null) {
	                            if (keyHandler!=null)
	                                secondLabel.removeKeyListener(keyHandler);
	                            if (mouseHandler!=null)
	                                secondLabel.removeMouseListener(mouseHandler);
	                            contentPanel.remove(secondLabel);
	                            secondLabel=null;
	                        }
	                        if (infoLabel != null) {
	                            if (keyHandler!=null)
	                                infoLabel.removeKeyListener(keyHandler);
	                            if (mouseHandler!=null)
	                                infoLabel.removeMouseListener(mouseHandler);
	                            contentPanel.remove(infoLabel);
	                            infoLabel=null;
	                        }
	                        if (emptyLabel != null) {
	                            if (keyHandler!=null)
	                                emptyLabel.removeKeyListener(keyHandler);
	                            if (mouseHandler!=null)
	                                emptyLabel.removeMouseListener(mouseHandler);
	                            // emptyLabel, fieldInput and both choices sit in annotationPanel
	                            // rather than contentPanel. They must be handled before
	                            // annotationPanel is emptied and nulled below, or they stay
	                            // attached.
	                            if (annotationPanel!=null)
	                                annotationPanel.remove(emptyLabel);
	                            emptyLabel=null;
	                        }
	                        if (fieldInput != null) {
	                            if (keyHandler!=null)
	                                fieldInput.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                fieldInput.removeFocusListener(focusHandler);
	                            if (mouseHandler!=null)
	                                fieldInput.removeMouseListener(mouseHandler);
	                            if (actionHandler!=null)
	                                fieldInput.removeActionListener(actionHandler);
	                            if (annotationPanel!=null)
	                                annotationPanel.remove(fieldInput);
	                            fieldInput=null;
	                        }
	                        if (firstChoice != null) {
	                            // Choice items are dropped before the choice itself is removed
	                            // from its panel.
	                            firstChoice.removeAll();
	                            if (keyHandler!=null)
	                                firstChoice.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                firstChoice.removeFocusListener(focusHandler);
	                            if (mouseHandler!=null)
	                                firstChoice.removeMouseListener(mouseHandler);
	                            if (annotationPanel!=null)
	                                annotationPanel.remove(firstChoice);
	                            firstChoice=null;
	                        }
	                        if (pairChoice != null) {
	                            pairChoice.removeAll();
	                            if (keyHandler!=null)
	                                pairChoice.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                pairChoice.removeFocusListener(focusHandler);
	                            if (mouseHandler!=null)
	                                pairChoice.removeMouseListener(mouseHandler);
	                            if (annotationPanel!=null)
	                                annotationPanel.remove(pairChoice);
	                            pairChoice=null;
	                        }
	                        // The group only needs its reference dropped, because each checkbox in
	                        // it has already been removed.
	                        if (checkGroup!=null) {
	                            checkGroup=null;
	                        }

	                        if (annotationPanel != null) {
	                            annotationPanel.removeAll();
	                            if (keyHandler!=null)
	                                annotationPanel.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                annotationPanel.removeFocusListener(focusHandler);
	                            if (mouseHandler!=null)
	                                annotationPanel.removeMouseListener(mouseHandler);
	                            contentPanel.remove(annotationPanel);
	                            annotationPanel.flush();
	                            annotationPanel=null;
	                        }

	                        if (editButton!=null) {
	                            if (keyHandler!=null)
	                                editButton.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                editButton.removeFocusListener(focusHandler);
	                            if (actionHandler!=null)
	                                editButton.removeActionListener(actionHandler);
	                            if (mouseHandler!=null)
	                                editButton.removeMouseListener(mouseHandler);
	                            contentPanel.remove(editButton);
	                            editButton=null;
	                        }
	                        if (cancelButton2!=null) {
	                            if (keyHandler!=null)
	                                cancelButton2.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                cancelButton2.removeFocusListener(focusHandler);
	                            if (actionHandler!=null)
	                                cancelButton2.removeActionListener(actionHandler);
	                            if (mouseHandler!=null)
	                                cancelButton2.removeMouseListener(mouseHandler);
	                            contentPanel.remove(cancelButton2);
	                            cancelButton2=null;
	                        }
	                        if (okButton!=null) {
	                            if (keyHandler!=null)
	                                okButton.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                okButton.removeFocusListener(focusHandler);
	                            if (actionHandler!=null)
	                                okButton.removeActionListener(actionHandler);
	                            if (mouseHandler!=null)
	                                okButton.removeMouseListener(mouseHandler);
	                            contentPanel.remove(okButton);
	                            okButton=null;
	                        }
	                        if (cancelButton!=null) {
	                            if (keyHandler!=null)
	                                cancelButton.removeKeyListener(keyHandler);
	                            if (focusHandler!=null)
	                                cancelButton.removeFocusListener(focusHandler);
	                            if (actionHandler!=null)
	                                cancelButton.removeActionListener(actionHandler);
	                            if (mouseHandler!=null)
	                                cancelButton.removeMouseListener(mouseHandler);
	                            contentPanel.remove(cancelButton);
	                            cancelButton=null;
	                        }

	                        // Only the mouse and key listeners were added to the dialog itself.
	                        // The window listener is removed after this block.
	                        if (mouseHandler!=null)
	                            dialog.removeMouseListener(mouseHandler);
	                        if (keyHandler!=null)
	                            dialog.removeKeyListener(keyHandler);

	                        // The handler references are cleared only after every component has
	                        // used them in its removal above.
	                        focusHandler = null;
	                        actionHandler = null;
	                        checkListener = null;
	                        mouseHandler = null;
	                        keyHandler = null;

	                        // The content panel is the last part detached, after all of its
	                        // children have been removed.
	                        dialog.remove(contentPanel);
	                        contentPanel.flush();
	                        contentPanel = null;
	                    }
	                }
	                catch (Exception ex) {
	                    jiLogManager.handleException(logName, ex);
	                }
	                // This is outside the inner try, so the window listener is removed and the
	                // dialog released even when the component teardown above throws.
	                if (dialog!=null) {
	                    if (windowHandler!=null) {
	                        dialog.removeWindowListener(windowHandler);
	                        windowHandler=null;
	                    }

	                    dialog = null;
	                }
	            }
	        }
	        catch (Exception ex) {
	            jiLogManager.handleException(logName, ex);
	        }
	        finally {
	        	closing2=false;
	        }
        }
        return closed;
    }

    /** Destroys all graphic handles and releases all focus handlers.
     * @return true, if anything was destroyed or released.
     */
    public final boolean disposeHandles() {
        boolean disposed = false;
        // The clearing flag makes a call that arrives while a disposal is running return false at
        // once instead of walking the lists a second time.
        if (!clearing) {
        	clearing=true;
            try {
	        	try {
	        		if (dialogs!=null) {
	        			boolean keepAlive=true;
	        			// repeat while handles remain, at most twice the number of handles
	        			for (int passes=2*dialogs.size(); keepAlive && passes>0; --passes) {
	        				keepAlive=false;
	        				for (DialogBox handle: dialogs) {
	        					// The result is true as soon as one handle or handler is visited,
	        					// even if its destroy or release then throws.
	        					disposed=true;
	        					handle.dispose();
	        					keepAlive=true;
	        				}
	        			}
	        			// The list is cleared even if fewer passes ran than there were handles, so
	        			// no handle stays listed after disposal.
	        			dialogs.clear();
	        		}
				}
	        	catch (Exception ex) {
	        		// A failure here is printed and not logged, and the focus handlers below are
	        		// still released.
	        		ex.printStackTrace();
				}
	        	try {
		        	if (entries!=null) {
		        		for (FocusHandler handler: entries) {
		    				disposed=true;
		    				handler.dialogDisposed();
		        		}
		        		// Every handler is released before the list is cleared, so a later
		        		// removeHandleFor finds nothing.
		        		entries.clear();
		        	}
	        	}
	        	catch (Exception ex) {
	                jiLogManager.handleException(logName, ex);
	        	}
            }
            catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            }
            finally {
            	clearing=false;
            }
        }

        return disposed;
    }

    /** Destroys the graphic handle and releases the focus handler that belong to an annotation.
     * @param target annotation whose handle is dropped
     * @return true, if a handle for the given annotation is found and dropped.
     */
    public final boolean removeHandleFor(Annotation target) {
        boolean removed = false;
        try {
            DialogBox graphic = null, handle=null;
            // A null entries list leaves graphic null, so the call does nothing and returns false.
            if (entries!=null) {
            	for (FocusHandler handler: entries) {
    				if (handler.getId()==target.getHandleId()) {
    					graphic=handler.getGraphic();
    					break;
    				}
    			}
            }
            // With no focus handler for the annotation's handle id, no graphic is found and
            // nothing is destroyed or released.
            if (graphic != null) {
		        try {
		        	if (dialogs!=null) {
		        		// A match is taken out through the iterator and the loop stops right away,
		        		// so the list is never walked after it changes.
		        		for (Iterator<DialogBox> iterator = dialogs.iterator(); iterator.hasNext();) {
			                removed = true;
			                handle = iterator.next();
			                if (handle.equals(graphic)) {
				                iterator.remove();
				                handle.dispose();
				                break;
			                }
						}
		        	}
		        }
		        catch (Exception ex) {
		            jiLogManager.handleException(logName, ex);
		        }
		        
		        try {
		        	if (entries!=null) {
		        		FocusHandler handler;
		        		// The loop uses an index so the entry can be removed by position. It
		        		// returns right after that, so only the first entry with a matching id is
		        		// dropped.
		        		for (int i=0; i<entries.size(); ++i) {
		        			handler=entries.get(i);
		    				// The handle id is read again for each entry, so the same target is
		    				// used as in the search above.
		    				if (handler.getId()==target.getHandleId()) {
		    					entries.remove(i);
		    					handler.dialogDisposed();
		        				return true;
		    				}
		        		}
		        	}
		        }
		        catch (Exception ex) {
		            jiLogManager.handleException(logName, ex);
		        }
            }
        }
        catch (Exception ex) {
            jiLogManager.handleException(logName, ex);
        }
        return removed;
    }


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
					title = getResourceString(492);
				else
					title = getResourceString(493);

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
					editButton = new Button(getResourceString(515));
					ThreadUtil.applyFont(editButton, logName);
					editButton.addMouseListener(mouseHandler);
					editButton.addKeyListener(keyHandler);
					cancelButton2 = new Button(getResourceString(517));
					ThreadUtil.applyFont(cancelButton2, logName);
					cancelButton2.addMouseListener(mouseHandler);
					cancelButton2.addKeyListener(keyHandler);
				}

				// create dialog buttons --
				okButton = new Button(getResourceString(232));
				ThreadUtil.applyFont(okButton, logName);
				okButton.addMouseListener(mouseHandler);
				okButton.addKeyListener(keyHandler);
				cancelButton = new Button(getResourceString(235));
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

				String firstLabelString = getResourceString(495);
				String secondLabelString = getResourceString(494);				

				this.firstLabel = new Label(firstLabelString+":");
				this.secondLabel = new Label(secondLabelString+":");
				this.infoLabel = new Label(getResourceString(499)+":");
				this.emptyLabel = new Label(getResourceString(505));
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

					checkbox = new Checkbox(getResourceString(504),checkGroup,false);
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

					checkSecond = new Checkbox(getResourceString(500),checkGroup,false);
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
						checkFourth = new Checkbox(getResourceString(501),checkGroup,false);
						checkFourth.setBounds(xPos,yPos,iWidth,iHeight);
						checkFourth.addItemListener(checkListener);
						checkFourth.addMouseListener(mouseHandler);
						checkFourth.addKeyListener(keyHandler);
						checkFourth.addFocusListener(focusHandler);
						contentPanel.add(checkFourth);
						yPos+=30;
					}

					boxCheck = new Checkbox(getResourceString(502),checkGroup,false);
					boxCheck.setBounds(xPos,yPos,iWidth,iHeight);
					boxCheck.addItemListener(checkListener);
					boxCheck.addMouseListener(mouseHandler);
					boxCheck.addKeyListener(keyHandler);
					boxCheck.addFocusListener(focusHandler);
					contentPanel.add(boxCheck);
					yPos+=30;

					arrowCheck = new Checkbox(getResourceString(503),checkGroup,false);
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
				String[] units=ThreadUtil.getUnitNames(logName);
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
				editButton.setLabel(getResourceString(516));
				cancelButton2.setEnabled(true);
				autoSave=false;
			}
			else
			{
				editButton.setLabel(getResourceString(515));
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
							String nullLabel=getResourceString(507);

							controls=new ControlItem[docAnnotations.count()];
							int contentIndex=0;

							// sort annotation list by page
							AnnotationGroup docvalueAnnotationGroup=new AnnotationGroup("newAnnotList2");

							Described pos=docAnnotations.iterator();
							SortedStringList annotatede=new SortedStringList(docAnnotations.count());
							while(pos.isActive())
							{
								Annotation annotation2=docAnnotations.get(pos.getTitle());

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
								Annotation annotation2=(Annotation)docvalueAnnotationGroup.get(annotatede.poll());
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

				// Each flag tells whether the current value differs from the original value: a
				// false flag writes the original value back at once, and a true flag writes the
				// new value inside the block that follows.
				boolean changedTitle=ThreadUtil.isDifferent(annotation.getName(), primaryPanel.getText());
				boolean changedComment=ThreadUtil.isDifferent(annotation.getDescription(), secondTextField.getText());
				boolean changedSource=ThreadUtil.isDifferent(text, originalSource);
				boolean changedText=ThreadUtil.isDifferent(currentText, originalText);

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
 
 // Parses annotations from text and prepares each one for editing by the given user.
 public final AnnotationList addAnnotation(final String text, final String annotationID,
                                           final Document2 model, final String documentID,
                                           final StatusListener2 listener, 
                                           final String userName,
                                           final boolean autoSave) throws Exception
 {
  // A null parse result is returned unchanged. Every parsed annotation is put into edit mode 2 and
  // unlocked.
  final AnnotationList annotations = parseAnnotationText(text, model, listener, annotationID);
  if (annotations != null)
  {
   final Described annotationList = annotations.keys();
   while (annotationList.isActive())
   {
    final Annotation annotation = annotations.get(annotationList.getTitle());
    annotation.setEditMode(2);
    annotation.prepareForEdit(true, userName, autoSave);
    annotation.setLocked(false);
    
    // Creation data, tooltip, redaction state and defaults are applied only when this option is
    // set.
    if (model.isOptionSet(ViewerSettings.AnnotationSetCreatedIDOnJSAddAnnotation))
    {
     String timeAndAuthor = annotation.getAuthor();
     String subject = annotation.getSubject();
     Date date = annotation.getDate();
     
     // Without a subject, the creation date and author are filled in from the current date and the
     // user name. With a subject, only the existing author is written back.
     if (ViewerUtil.isEmpty(subject))
     {
      if (date == null)
       date = ViewerUtil.currentDate();
      
      if (ViewerUtil.isEmpty(timeAndAuthor))
       timeAndAuthor = userName;
      
      annotation.setCreated(date, timeAndAuthor, true);
      annotation.setDateText(null);
     }
     else
     {
      annotation.setAuthor(timeAndAuthor, true);
     }
     
     if (PropertyAccess.getStringProperty(ViewerSettings.customAnnotationToolTip, documentID) != null)
     {
      AnnotationDataParser.applyTooltipText(annotation,
                                            PropertyAccess.getStringProperty(ViewerSettings.customAnnotationToolTip, documentID),
                                            null, timeAndAuthor, model);
     }
     
     applyRedactState(model, null, annotation);
     
     String initialDefaults = model.getDocumentConfig().getStringOption(ViewerSettings.annotationDefaults);
     if (! ViewerUtil.isEmpty(initialDefaults))
     {
      jiLogManager.logAnnotText(documentID, "Applying initial defaults to annotation item: " + initialDefaults);
      // A failure while applying the defaults is only logged, so the other annotations are still
      // processed.
      try
      {
       AnnotationDataParser.applyDefaults(annotation, initialDefaults, model, true);
      }
      catch (Exception e)
      {
       jiLogManager.logAnnotText(documentID, "Failed to applying initial defaults to annotation item: " + e.getMessage());        
      }           
     }
    }
   }
  }
  return annotations;
 }
 
 /**
  * Recomputes the line or arrow shape of the annotation on the graphics and
  * repaints it when the area it covers is affected.
  */
 private final void updateShape(final ImageResult page, final GraphicsWrapper graphics,
                                final Annotation annotation, final AnnotationContext context,
                                final StatusListener2 delayUpdateListener, final boolean visible)
                                throws Exception
 {
  final LongPoint startPoint = annotation.getStartPoint();
  final LongPoint endPoint = annotation.getEndPoint();
  LongPoint newStart = offsetForGraphic(annotation.getViewStartPoint(), graphics);
  LongPoint newEnd = offsetForGraphic(annotation.getViewEndPoint(), graphics);
  boolean needPaint = true;
  // A zero-length line is never redrawn, and the else branch at the end handles it.
  if (startPoint.xCoord == endPoint.xCoord && startPoint.yCoord == endPoint.yCoord)
   needPaint = false;
  final AwtRectangle origBounds = annotation.getShapeBounds();
  if (needPaint && origBounds != null)
  {
   needPaint = isRepaintNeeded(origBounds, annotation, graphics, page);
  }
  if (needPaint)
  {
   LongPoint topPoint = null;
   LongPoint arrowLeft = null;
   LongPoint arrowRight = null;
   if (!locked)
   {
    annotation.setChanged(true);
   }
   annotation.resetPaintState();
   if (annotation.hasLabel())
    annotation.clearLabel();
   PolygonShape rawShape = new PolygonShape();
   rawShape.addLongPoint(newStart);
   rawShape.addLongPoint(newEnd);
   PolygonShape shaftInterior = rawShape.copy();
   PolygonShape tmpArrow = null;
   PolygonShape predrawnShape;
   if (annotation.getType() == 5)
   {
    /******************************************************************************
     * Draw arrow annotations 
     ******************************************************************************/
    
    predrawnShape = new PolygonShape();
    predrawnShape.addLongPoint(newStart);
    tmpArrow = new PolygonShape();
    int diameter = (int)(endPoint.xCoord - startPoint.xCoord); // Horizontal difference between start and end points
    int delta = (int)(endPoint.yCoord - startPoint.yCoord); // Vertical difference between start and end points

    // direction of the arrow, turned around where the atan result points the wrong way
    double arrowAngle = 4.71238898038469 - Math.atan(delta / (double)diameter);
    if (diameter > 0 && delta > 0)
     arrowAngle += Math.PI;
    if (diameter > 0 && delta < 0)
     arrowAngle += Math.PI;
    if (diameter == 0 && delta != 0)
     arrowAngle += Math.PI;
    if (delta == 0 && diameter > 0)
     arrowAngle += Math.PI;
    if (arrowAngle > Math.PI * 2)
     arrowAngle -= (Math.PI * 2);

    // half the opening angle of the arrow head
    double param = 0.4363323129985824;
    int drawHeight = annotation.getLineWidth();
    if (context.getDocumentConfig().isSet(ViewerSettings.doubleLineWidth))
    {
     drawHeight = drawHeight * 2; //twice as thick

     if (page.getZoom() <= 100.0)
     {
      // Integer arithmetic: a doubled width of 6 becomes 6 * 100 / 125 = 4, truncated from 4.8.
      drawHeight = ((drawHeight * 100) / 125);
     }
    }

    // Example: line width 3 and thickness factor 2 give 3 * 2 * 2 = 12, or 27 once the unlocked
    // extra of 15 is added.
    int padding = ((drawHeight * 2) * annotation.getThicknessFactor()); // length of the arrow head sides (in pixels)
    if (!locked)
    {
     if (page.hasDeviceScale())
      padding = padding + (15 * page.getDeviceScale());
     else
      padding = padding + 15;
    }

    int eachX = (int)(padding * Math.cos(arrowAngle + param));
    int eachY = (int)(padding * Math.sin(arrowAngle + param));
    int spreadX = (int)(padding * Math.cos(arrowAngle - param));
    int spreadY = (int)(padding * Math.sin(arrowAngle - param));

    LongPoint one = new LongPoint(endPoint.xCoord, endPoint.yCoord); //point of arrow
    // The x offset subtracts the sine term and the y offset the cosine term, which matches the
    // 3π/2-based angle above.
    LongPoint two = new LongPoint(endPoint.xCoord - eachY, endPoint.yCoord - eachX);
    LongPoint three = new LongPoint(endPoint.xCoord - spreadY, endPoint.yCoord - spreadX);
    PolygonShape tmpLine = new PolygonShape();
    if (!annotation.isFullLength())
    {
     // the shaft stops short of the arrow point
     tmpLine.addLongPoint(startPoint);
     // The shortened shaft ends padding / 2 back from the arrow point, so it stops inside the
     // head.
     tmpLine.addPoint((int)(endPoint.xCoord - (padding / 2) * Math.cos(Math.PI / 2 - arrowAngle)), 
                      (int)(endPoint.yCoord - (padding / 2) * Math.sin(Math.PI / 2 - arrowAngle)));
    }
    else
    {      
     tmpLine.addLongPoint(startPoint);
     tmpLine.addLongPoint(endPoint);
    }
    // map the shaft and the head points onto the page, then onto the graphics
    rawShape = transformShape(transformPath(tmpLine, annotation, page), graphics);

    topPoint = offsetForGraphic(transformPoint(one, annotation, page), graphics);
    arrowLeft = offsetForGraphic(transformPoint(two, annotation, page), graphics);
    arrowRight = offsetForGraphic(transformPoint(three, annotation, page), graphics);

    tmpArrow.addLongPoint(topPoint);
    tmpArrow.addLongPoint(arrowLeft);
    tmpArrow.addLongPoint(arrowRight);

    shaftInterior.addLongPoint(topPoint);
    shaftInterior.addLongPoint(arrowLeft);
    shaftInterior.addLongPoint(arrowRight);
    predrawnShape.addLongPoint(topPoint);

    Rectangle rect1 = tmpArrow.getBoundingBox();
    Rectangle rect2 = shaftInterior.getBoundingBox();
    // The head counts as the whole arrow when its box is at least as large as the box of the shaft
    // plus head, as it is for short arrows.
    if ((rect1.width * rect1.height) >= (rect2.width * rect2.height))
     annotation.setHeadOnly(true);
    else
     annotation.setHeadOnly(false);
   }
   else
    predrawnShape = rawShape.copy();

   PolygonShape interiorShape = new PolygonShape(rawShape);
   if (tmpArrow != null)
    for (int i = 0; i < tmpArrow.size(); i++)
     interiorShape.addLongPoint(tmpArrow.getPoint(i));
   // whole bounds set in graphics coordinates used to determine if the change made to current annotation will affect other annotations upon repaint of image
   AwtRectangle newBounds = new AwtRectangle(interiorShape.getBounds());
   // The bounds are stored even when no repaint is needed, so the next call compares against them.
   needPaint = isRepaintNeeded(newBounds, annotation, graphics, page);
   annotation.setShapeBounds(newBounds);
   if (needPaint)
   {
    // Corners 0 and 1 lie at the shaft start and corners 2 and 3 at its end. So 0-3 and 1-2 are
    // the two long sides of the shaft band.
    PolygonShape anchorPoly = computeArrowBase(page, annotation, rawShape, layoutPosition(annotation, page));
    shaftInterior.addLongPoint(rawShape.getPoint(1));
    PolygonShape newShape = new PolygonShape();
    // This holds when exactly one shaft end lies inside the head triangle. The outline then joins
    // the band to the head base at the points where the band sides cross it.
    if ((tmpArrow.contains(rawShape.getPoint(0).toPoint()) && !tmpArrow.contains(rawShape.getPoint(1).toPoint())) 
        || (!tmpArrow.contains(rawShape.getPoint(0).toPoint()) && tmpArrow.contains(rawShape.getPoint(1).toPoint())))
    {
     LongPoint int1 = intersectLines(anchorPoly.getPoint(0), anchorPoly.getPoint(3), arrowLeft, arrowRight);
     LongPoint int2 = intersectLines(anchorPoly.getPoint(1), anchorPoly.getPoint(2), arrowLeft, arrowRight);
     newShape.addLongPoint(topPoint);
     newShape.addLongPoint(arrowLeft);
     // A band side that does not cross the base segment yields null and is left out of the
     // outline.
     if (int2 != null)
      newShape.addLongPoint(int2);

     newShape.addLongPoint(anchorPoly.getPoint(1));
     newShape.addLongPoint(anchorPoly.getPoint(0));
     if (int1 != null)
      newShape.addLongPoint(int1);
     newShape.addLongPoint(arrowRight);
     newShape.addLongPoint(topPoint);
    }
    else
    {
     newShape.addLongPoint(topPoint);
     newShape.addLongPoint(arrowLeft);
     newShape.addLongPoint(arrowRight);
     newShape.addLongPoint(topPoint);
    }
    AwtRectangle rectTwo = new AwtRectangle();
    drawShape(graphics, newShape, annotation, true, true,
              context, 1, false,
              rectTwo, null, 0, visible, visible);
    AwtRectangle oldBounds = annotation.getPaintedArea();
    if (oldBounds != null)
    {
     AwtRectangle unionOfPaintedAnnots = annotation.getPaintedArea().union(oldBounds);
     annotation.setPaintedArea(unionOfPaintedAnnots.x, unionOfPaintedAnnots.y,
                               unionOfPaintedAnnots.width, unionOfPaintedAnnots.height);
    }
    // After painting, the shape bounds become the area drawShape reported rather than the outline
    // bounds.
    annotation.setShapeBounds(rectTwo);
    if (annotation.hasLabel())
    {
     annotation.setLabelBounds(rectTwo);
     boolean diag = true;
     if (startPoint.xCoord == endPoint.xCoord || startPoint.yCoord == endPoint.yCoord)
      diag = false;
     
     // Labels are not painted while printing.
     if (!printing)
     {
      AwtRectangle bounds = paintAnnotation(graphics, annotation, predrawnShape, context.getComponent(),
                                            context, AnnotationGeometry.handleSize(1, annotation, page, scale, locked),
                                            interiorShape, diag,
                                            delayUpdateListener, false, false); 
      if (bounds != null)
       annotation.setLabelArea(bounds.x, bounds.y, bounds.width, bounds.height);
     }
    }
   }
  }
  else
  {
   // A moved line that needs no repaint is marked unchanged again, but only when unlocked.
   if (moved && !locked)
   {
    annotation.setChanged(false);
   }
  }
 }
 
 /**
  * Returns the four corners of a band of the given width along the first
  * segment of the shape: both corners at the start of the segment, then both
  * corners at its end. Only the X and Y coordinates of the shape are used.
 */
 private PolygonShape computeArrowBase(ImageResult page, 
                                       Annotation annotation, 
                                       PolygonShape shape,
                                       int dimension)
 {
  double doublePI = 2 * Math.PI;
  PolygonShape boundary = null;
  double param;
  double arrowAngle;
  double tmp;
  int px = shape.xpoints[0];
  int py = shape.ypoints[0];
  //Horizontal difference between start and end points
  int diameter = px - shape.xpoints[1];
  //Vertical difference between start and end points
  int delta = py - shape.ypoints[1];
  double tempdiam = diameter;
  double tempdelta = delta;
  // A zero-length first segment gives 0 / 0, so the angle is NaN. Since (int)NaN is 0, all four
  // corners then collapse onto the start point. The shape needs at least two points.
  arrowAngle = Math.asin(tempdelta / Math.sqrt((tempdiam * tempdiam) + (tempdelta * tempdelta)));
  if (px < shape.xpoints[1])
   arrowAngle = Math.PI - arrowAngle;
  param = Math.PI / 2;
  arrowAngle += param;
  if (arrowAngle < 0)
   arrowAngle += doublePI;
  // Example: a segment from (0,0) to (10,0) gives asin 0, then π, then 3π/2, and finally π/2. With
  // a dimension of 8 the corners are (0,-4), (0,4), (10,4) and (10,-4).
  arrowAngle = doublePI - arrowAngle;
  param = dimension / 2.0;
  tmp = arrowAngle;
  boundary = new PolygonShape();
  LongPoint one = new LongPoint(px + ((int)(param * Math.cos(tmp))), py - ((int)(param * Math.sin(tmp))));
  LongPoint two = new LongPoint(px - ((int)(param * Math.cos(tmp))), py + ((int)(param * Math.sin(tmp))));
  LongPoint pOne = new LongPoint(one.xCoord + (shape.xpoints[1] - px), one.yCoord + (shape.ypoints[1] - py));
  LongPoint pTwo = new LongPoint(two.xCoord + (shape.xpoints[1] - px), two.yCoord + (shape.ypoints[1] - py));
  boundary.addLongPoint(one);
  boundary.addLongPoint(two);
  boundary.addLongPoint(pTwo);
  boundary.addLongPoint(pOne);
  return boundary;
 }
 
 // helper method for updateShape(...): intersection of the segments l1A-l1B and l2A-l2B, or null
 private LongPoint intersectLines(LongPoint l1A, 
                                  LongPoint l1B, 
                                  LongPoint l2A, 
                                  LongPoint l2B)
 {
  double intersectX = -1.0;
  double intersectY = -1.0;
  // A shared endpoint is returned at once, before any slope is computed.
  if (l1A.equals(l2A))
   return l1A;      
  else if (l1A.equals(l2B))
   return l1A;     
  else if (l1B.equals(l2A))
   return l1B;      
  else if (l1B.equals(l2B))
   return l1B;
  // When one segment is a single point, the result is computed for that point against the other
  // segment's line.
  if (l1A.equals(l1B) || l2A.equals(l2B))
  {
   if (l1A.equals(l1B) && l2A.equals(l2B)) // both are points and don't match
    return null;   
   LongPoint pt, line1, line2;
   if (l1A.equals(l1B))
   {
    pt = l1A;
    line1 = l2A;
    line2 = l2B;
   }
   else
   {
    pt = l2A;
    line1 = l1A;
    line2 = l1B;
   }
   if (line1.xCoord == line2.xCoord)
   {
    intersectX = l1A.xCoord;
    intersectY = pt.yCoord;
   }
   else if (line1.yCoord == line2.yCoord)
   {
    intersectY = l1A.yCoord;
    intersectX = pt.xCoord;
   }
   else
   {            
    // Slope and y intercept of the line. The next two lines solve it against the perpendicular
    // through pt, using x = (c - b) / (m + 1/m).
    double lineSlope = ((double)line1.yCoord - line2.yCoord) / ((double)line1.xCoord - line2.xCoord);
    double lineY = line1.yCoord - ((double)line1.yCoord - line2.yCoord) / ((double)line1.xCoord - line2.xCoord) * line1.xCoord;
    intersectX = (pt.yCoord + pt.xCoord / lineSlope - lineY) / (lineSlope + 1.0 / lineSlope);
    intersectY = -intersectX / lineSlope + pt.yCoord + pt.xCoord / lineSlope;
   }
  }
  else
  {
   double axisY; // crossing of line 1 with the Y axis
   double axisX; // crossing of line 2 with the Y axis
   double tempslope;
   // The divisor is promoted to double, so a vertical segment gives an infinite slope instead of
   // an ArithmeticException.
   double coefficient = ((double)(l1A.yCoord - l1B.yCoord) /
                         (l1A.xCoord - l1B.xCoord));
   axisY = (l1B.yCoord - coefficient * l1B.xCoord);
   tempslope = ((double)(l2A.yCoord - l2B.yCoord) /
                (l2A.xCoord - l2B.xCoord));
   axisX = (l2B.yCoord - tempslope * l2B.xCoord);
   // Equal slopes return null even when the segments overlap. Two horizontal segments always match
   // here, since 0.0 == -0.0, and so do two vertical segments whose slopes are the same infinity.
   if (coefficient == tempslope) // parallel lines
    return null;
   if (l1A.xCoord != l1B.xCoord && l2A.xCoord != l2B.xCoord)
   {
    if (l1A.yCoord != l1B.yCoord && l2A.yCoord != l2B.yCoord)
    {
     intersectX = (l2A.yCoord - l1A.yCoord + coefficient * l1A.xCoord - tempslope * l2A.xCoord) / (coefficient - tempslope);
     if (!Double.isNaN(tempslope) && !Double.isInfinite(tempslope) 
         && !Double.isNaN(axisX) && !Double.isInfinite(axisX))
     {
      intersectY = tempslope * intersectX + axisX;
     }
     else
      intersectY = coefficient * intersectX + axisY;
    }
    else if (l1A.yCoord == l1B.yCoord && l2A.yCoord == l2B.yCoord) // both lines are horizontal
    {
     int max = (int)Math.max((int)Math.max((int)Math.max(l1A.xCoord, l1B.xCoord), l2A.xCoord), l2B.xCoord); 
     int min = (int)Math.min((int)Math.min((int)Math.min(l1A.xCoord, l1B.xCoord), l2A.xCoord), l2B.xCoord); 
     intersectY = l1A.yCoord;
     intersectX = min + (max - min)/2;
    }
    else if (l1A.yCoord == l1B.yCoord) // line1 is horizontal
    {
     intersectY = l1A.yCoord;
     intersectX = (intersectY - axisX) / tempslope;
    }
    else // line2 is horizontal
    {
     intersectY = l2A.yCoord;
     intersectX = (intersectY - axisY) / coefficient;
    }
   }
   else if (l1A.xCoord == l1B.xCoord && l2A.xCoord == l2B.xCoord) // both lines are vertical
   {
    if (l1A.xCoord != l2A.xCoord)
     return null;
    int max = (int)Math.max((int)Math.max((int)Math.max(l1A.yCoord, l1B.yCoord), l2A.yCoord), l2B.yCoord); 
    int min = (int)Math.min((int)Math.min((int)Math.min(l1A.yCoord, l1B.yCoord), l2A.yCoord), l2B.yCoord); 
    intersectX = l1A.xCoord;
    intersectY = min + (max - min)/2;
   }
   else if (l1A.xCoord == l1B.xCoord) // line1 is vertical
   {
    intersectX = l1A.xCoord;
    intersectY = tempslope * intersectX + axisX;
   }
   else // line2 is vertical
   {
    intersectX = l2A.xCoord;
    intersectY = coefficient * intersectX + axisY;
   }
  }
  // The result must lie inside the overlap of both segments' bounding boxes, so this finds a
  // segment crossing and not a line crossing.
  long minX1 = Math.min(l1A.xCoord, l1B.xCoord);
  long maxX1 = Math.max(l1A.xCoord, l1B.xCoord);
  long minY1 = Math.min(l1A.yCoord, l1B.yCoord);
  long maxY1 = Math.max(l1A.yCoord, l1B.yCoord);
  long minX2 = Math.min(l2A.xCoord, l2B.xCoord);
  long maxX2 = Math.max(l2A.xCoord, l2B.xCoord);
  long minY2 = Math.min(l2A.yCoord, l2B.yCoord);
  long maxY2 = Math.max(l2A.yCoord, l2B.yCoord);
  long minX = Math.max(minX1, minX2);
  long minY = Math.max(minY1, minY2);
  long maxX = Math.min(maxX1, maxX2);
  long maxY = Math.min(maxY1, maxY2);
  if (intersectX < minX || intersectX > maxX)
   return null;  
  if (intersectY < minY || intersectY > maxY)  
   return null; 
  // The coordinates are truncated toward zero.
  return new LongPoint((long)intersectX, (long)intersectY);
 }    
 
 private final void refreshButtons()
 {
  // The view is updated on a new thread rather than on the caller.
  ui.awt.ThreadUtil.createThread(logName, new DocumentCloseTask());
 }
 
 private final Color pickColor(final Annotation annotation, final boolean isRedaction,
                               final AnnotationContext context)
 {
  if (isRedaction)
   return context.getDocumentConfig().getColor(ViewerSettings.transparentRedactionColor);
  else
   return annotation.getLineColor();
 }
}
