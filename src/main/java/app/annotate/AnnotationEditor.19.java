package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Label;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.document.Document2;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import app.graphic.DialogBox;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

public class AnnotationEditor {
	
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

	/** Shows the viewer's current page again. */
	class RedisplayTask implements Runnable {
		@Override
		public void run() {
			try {
				// Shows the current page again in repaint mode.
				AnnotationEditor.this.imageViewer.showPage(AnnotationEditor.this.imageViewer.getCurrentPage(), false, ViewerUtil.REPAINT_MODE);
			} catch (Exception ex) {
				// A failure is logged and not thrown, so the runnable never ends with an
				// exception.
				jiLogManager.handleException(AnnotationEditor.this.logName, ex);
			}
		}
	}
	
	private final boolean readOnly;

	private final String documentKey;
    private Document2 document = null;

    /**
     * Static, so this flag is shared by all editors.
     */
    private static boolean enabled = true;
    private boolean locked = false;

    private DialogBox currentHandle = null;
    private final List<DialogBox> dialogs = new ArrayList<>();

    /** close() is running */
    private boolean closing2 = false;
    /** disposeHandles() is running */
    private boolean clearing = false;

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
    /** annotation to edit */
    private Annotation annotation = null;

    private Label firstLabel = null;
    private Label secondLabel = null;
    private Label infoLabel = null;
    private Label emptyLabel = null;
    private Choice firstChoice = null;
    private Choice pairChoice = null;

    private Checkbox checkSixth = null;

    private ji.v1base.InputField fieldInput = null;

    private String originalSource = null;
    private String originalText = null;
    /**
     * -1 means no source type is recorded; close resets it to this value.
     */
    private int lastSourceType = -1;
    
    private int optionRowY = -1;

    private String text = null;
    private String currentText = null;
	
    private AnnotationControl[] controls = null;
    private int listWidth = 0;
    private int pendingCount = 0;
    
    /** Trace log name */
    private final String logName;
    private final int annotationMode;

	private List<FocusHandler> entries;
    
    /** Reads the annotations of a document source and parses them. */
    public final AnnotationList parseAnnotations(
    	DocumentSource source, AnnotationContext context,
	    StatusListener2 listener, String documentId, boolean keepExisting, 
	    boolean reload, boolean reserved, boolean existing) throws Exception {
        
    	// This start time measures only the read. Parsing is timed from the start taken below.
    	long readStart = System.currentTimeMillis();
		String[] lines=loadSourceLines(source, context, documentId, reload, existing);

		// The read time is logged only when network tracing or trace level 18 is on.
		if (jiLogManager.isTraceNet() || jiLogManager.isTrace(18))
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

		if (jiLogManager.isTraceNet() || jiLogManager.isTrace(18))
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

		final AnnotationList list = (AnnotationList) parser.parseAnnotations(context, listener, documentId, lines, fromSource, allowRubberband, keepExisting);
		
		return list;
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
	                        	currentHandle.destroy();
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
	        					handle.destroy();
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
		    				handler.release();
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
				                handle.destroy();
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
		    					handler.release();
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
	

}
