package viewer.applet;

import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import ui.awt.AnnotationGroup;
import ui.awt.Worker;
import app.document.Document2;
import app.document.PageList;
import ji.pool.PoolItem;
import ji.pool.ResourcePool;
import app.util.ViewerUtil;
import app.util.WritablePropertyMap;
import ji.v1base.jiAppletContainer;
import ji.v1event.AppletEventHandler;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.AppletCallback;

/**
 * Applet implementation of the ViewONE viewer.
 */
public class ViewONE_AppletImpl extends jiAppletContainer implements AppletEventHandler, AppletCallback, jiTraceParameterProvider, AppletProvider,jiJavaScriptAPI {

	private Window frame;
	protected Document2 document;
	private PoolItem poolEntry;
	/**
	 * The pool is static, so every instance that uses it shares the same pool.
	 */
	static ResourcePool pool;
	private boolean usePool;
	private String[] paramNames;
	private String backgroundImage2, imageBackColor, allButtons;
	private String bootState;
	private String annotationHideFlag;
	private String errorText, errorDetail;
	private Rectangle innerBounds;
	Object[] pageData;
	Object[] pageIndex;
	protected boolean active;

	private boolean destroyed;
	private int initCount = 0;
	private boolean commandsEnabled = true;
	private boolean destroying;
	private Worker commandThread;
	private AppletWorker commandProcessor;
	private WritablePropertyMap imageCache;
	private AnnotationGroup eventPropagation, eventFilter;
	
	private class StringHolder {
	    String value;
	}
	
	public final Map<String,String> htmlParamsList = new HashMap<String,String>();

	private static AnnotationGroup appletWorker = new AnnotationGroup("jiApplet1");
	protected String logName;
	PageList currentDocument;
	
	private void destroyApplet(boolean waitForCommandThread) {
	    if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "jiDestroy start "+Thread.currentThread().getName() + " " + logName);

		if (jiLogManager.isTrace(11) ||
			jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   	jiLogManager.logText(logName, "jiDestroy1a23");
		}
				
		if (jiLogManager.isTrace(11) ||
			jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   	jiLogManager.logText(logName, "jiDestroy1b");
		}

		// The inner finally runs every cleanup step even if destroyImage throws. Each step has its
		// own try, so one failure does not stop the steps after it.
		try {
			try {
				destroying = true;

				if (jiLogManager.isTrace(11) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "jiDestroy2");
				}
	
				// destroyed is set only after destroyImage returns, so repeated calls tear down
				// the image once. The cleanup in the finally block still runs on every call.
				if (!destroyed) {
					
					if (jiLogManager.isTrace(11) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				     	jiLogManager.logText(logName, "jiDestroy3");
					}
	
					if (jiLogManager.isTrace(11) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy7");
					}
					
					if (jiLogManager.isTrace(11) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy8");
					}
					
					destroyImage();
	
					if (jiLogManager.isTrace(11) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy9");
					}
					
					destroyed = true;
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				 
					if (jiLogManager.isTrace(11) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy9a");
					}
				
					try {
					if (currentDocument!=null)
						currentDocument.dispose();
			
					currentDocument = null;
			  
					} catch (Exception e) {
						jiLogManager.handleException(logName, e);
					}
					
					try {
						if (imageCache != null) {
							imageCache.clear();
							imageCache = null;
						}
					} catch (Exception e) {
						jiLogManager.handleException(logName, e);
					}
					
					if (jiLogManager.isTrace(11) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy9b");
					}
						
					try {
						if (htmlParamsList != null)
							htmlParamsList.clear();
					} catch (Exception e) {
						jiLogManager.handleException(logName, e);
					}
					
					if (jiLogManager.isTrace(11) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy9c");
					}
	
					// appletWorker is static, so disposing it and setting it to null affects every
					// instance in the same class loader. Later calls find null and skip this step.
					try {
						if (appletWorker != null) {
							appletWorker.dispose();
							appletWorker = null;
						}
					} catch (Exception e) {
						jiLogManager.handleException(logName, e);
					}
	
					if (jiLogManager.isTrace(11) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy9d");
					}

					// Commands are released after the document, cache and parameters are cleared.
					// When waitForCommandThread is true, this call blocks until the command thread
					// ends.
					releaseCommands(waitForCommandThread);
					
					if (jiLogManager.isTrace(11) ||
						jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   				jiLogManager.logText(logName, "jiDestroy10");
					}
			}

			if (jiLogManager.isTrace(11) ||
				jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   		jiLogManager.logText(logName, "jiDestroy11");
			}
			
			if (jiLogManager.isTrace(11) ||
				jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   		jiLogManager.logText(logName, "jiDestroy12");
			}
			
			if (jiLogManager.isTrace(11) ||
				jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   		jiLogManager.logText(logName, "jiDestroy13");
			}
			
			// This runs after the cleanup in the finally block, so the event groups are cleared
			// last.
			clearEventInterestInternal(-1, eventPropagation);
			clearEventInterestInternal(1, eventFilter);
			
			if (jiLogManager.isTrace(11) ||
				jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   		jiLogManager.logText(logName, "jiDestroy14");
			}
			
		} finally {
		    // The end trace is written even when teardown throws.
		    if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "jiDestroy end "+Thread.currentThread().getName() + " " + logName);
		}

	}

	/**
	 * commandsEnabled is cleared before the stop request, so the flag is already false while the
	 * processor winds down. The join happens only when the caller asks to wait and a command
	 * thread exists.
	 */
	private final void releaseCommands(boolean waitForCommandThread) {
		try {
			commandsEnabled = false;
	
			if (jiLogManager.isTrace(11) ||
				jiLogManager.isTrace(4)) {
					jiLogManager.logText(this.logName, "Applet command processor releasing commands: " + waitForCommandThread);
			}
			if (commandProcessor != null) {
				commandProcessor.requestStop();
			}
			
			if (jiLogManager.isTrace(11) ||
				jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   		jiLogManager.logText(logName, "set commandLock to null in releaseCommands");
			}
			if (commandThread != null  && waitForCommandThread) {
				
				try {
					ViewerUtil.joinThread(commandThread, logName);
				} catch (InterruptedException e) {
					
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(logName, e);
		}
	
	}

	@Override
	public void resize(int width, int height) {
		if (width ==0 && height == 0 && frame != null ) {
		}
		super.resize(width, height);
	}
	
	/**
	 * active is cleared first. The listener is removed before stopActivity and dispose, so this
	 * applet gets no document callbacks during teardown.
	 */
	private void destroyImage() {
		
		if (jiLogManager.isTrace(11) ||
			jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
	   		jiLogManager.logText(logName, "A-DestroyImage1");
		}
		
		active= false;
	
		try {
			 
			 if(document != null) {
			     if (jiLogManager.isTrace(11) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage2");
				 }
			     
			    document.removeListener(this);
	     
			    if (jiLogManager.isTrace(11) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage3-1");
				 }
			    
				// stopActivity and dispose each have their own try, so a failure in either still
				// lets the document be removed and the pool entry released.
				try {
					document.stopActivity();
				} catch(Exception e) {e.printStackTrace();}
				
				if (jiLogManager.isTrace(11) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage3-2");
				 }
				
				try {
					// Pooled documents get false here, and their pool entry goes back to the
					// shared pool below.
					document.dispose(!usePool);
				} catch(Exception e) { e.printStackTrace(); }

				if (jiLogManager.isTrace(11) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage4");
				 }
			    
			    remove(document);
			    if(usePool) {
			        // release the pool entry
			        pool.release(poolEntry);
			    }
			    
			    if (jiLogManager.isTrace(11) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
					   jiLogManager.logText(logName, "A-DestroyImage4a");
				}
	
			    ViewerUtil.removeAllComponents(this, logName);
			    
			    if (jiLogManager.isTrace(11) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage5");
				 }
			    
			    if (jiLogManager.isTrace(11) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage7");
				 }
			    
			     if (imageCache != null) {
			         imageCache.clear();
			         imageCache = null;
			     }

			     if (htmlParamsList != null) htmlParamsList.clear();

			     if (jiLogManager.isTrace(11) ||
					jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
				   	jiLogManager.logText(logName, "A-DestroyImage8");
				 }
			     
			     // document is set to null only when every earlier step in this block completes.
			     // An exception thrown by remove or the pool release leaves it set.
			     document = null;
			 }
		} catch(Exception e) {
			jiLogManager.handleException(logName, e);
		}
		
		if (jiLogManager.isTrace(11) ||
			jiLogManager.showAppletMethods|| jiLogManager.showClose || jiLogManager.isTraceTime()) {
		   	jiLogManager.logText(logName, "A-DestroyImage9");
		}
		
	}
	
	/**
	 * Methods called through the JavaScript API log at trace level 31, prefixed with the current
	 * active flag. This one always returns false.
	 */
	@Override
	public boolean isMSJVM() {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(this.logName, active + ">JS: isMSJVM()");
		}
		return false;
	}
	
	@Override
	public void setPrintAutoRotate(boolean autoRotate) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(this.logName, active + ">JS: setPrintAutoRotate(" + autoRotate + ")");
		}
		
		if(document != null)
		    document.setPrintAutoRotate(autoRotate);
	}
	
	@Override
	public void setPrintJobName(String name) {
		if (jiLogManager.isTrace(31)) {
			jiLogManager.logText(this.logName, active + ">JS: setPrintJobName(" + name + ")");
		}
		
		if(document != null) document.setPrintJobName(name);
	
	}
	
	  /**
	     * Gets the applet info.
	     *
	     * @return the version of the applet
	     * @see java.applet.Applet#getAppletInfo
	     */
	    @Override
	   public String getAppletInfo() {
	    	if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + ">JS: getAppletInfo()");
			}
			return getVersion();
	    }

	     /**
	     * Gets the applet information parameters.
	     *
	     * @return always null
	     */
	    @Override
	    public String[][] getParameterInfo() {
	        return null;
	    }

	    @Override
	    public void waitForAnnotationSave() {
	    	if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + ">JS: waitForAnnotationSave()");
			}
			if (isDocumentReady()) {
			    document.waitForAnnotationSave();
			}
	    }
	
	   @Override
	   public void closeDocument() {
		   if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + ">JS: closeDocument()");
			}
		   // Closing through the JavaScript API always flushes.
		   closeDocumentInternal(true);
       }
        
	   /**
	    * This does nothing unless the document is ready. addFlush picks closeWithFlush or
	    * closeWithoutFlush, and the method returns only after any annotation save finishes.
	    */
	   private void closeDocumentInternal(boolean addFlush) { 
		   if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + " closeDocument() internal");
			}
        
		 if (isDocumentReady()){
           pageData = null;
           pageIndex = null;
           if (addFlush) {
        	   document.closeWithFlush();
           } else {
        	   document.closeWithoutFlush(); 
           }
           document.waitForAnnotationSave();
		 }
		 
	   } 
	    
	      @Override
	    public void setSize(int width, int height) {
	   		// The time is recorded before resizing, and validate runs afterwards so the layout
	   		// reflects the new size.
	   		ViewerUtil.lastBoundsChange = System.currentTimeMillis();  

			if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + ">JS: setSize(" +width + ", " +  height + ")");
			}
	    	
	        super.setSize(width, height);
	        
	        validate();
	    }
	    
	    @Override
	    public void setInnerBounds(int x, int y, int width, int height) {
	        if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + ">JS: setInnerBounds()");
				}
				// Replacing the rectangle makes the getInner methods report these values from now
				// on. applyBounds then applies them.
				innerBounds = null;
				innerBounds = new Rectangle(x, y, width, height);
	
				applyBounds();
		    } 
	    
	    /**
	     * Gets image width.
	     *
	     * @return image width
	     */
	    @Override
	    public final int getImageWidth() {
	    	if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + ">JS: getImageWidth()");
			}
	    	
	        // This returns 0 both when document is null and when the call throws, so callers
	        // cannot tell a failure from a zero width. The height and resolution getters below
	        // behave the same way.
	        try {
	        return document.getImageWidth();
	        } catch (Exception e) { return 0; }
	    }
	    
	    /**
	     * Gets image height.
	     *
	     * @return image height
	     */
	    @Override
	    public final int getImageHeight() {
	    	if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + ">JS: getImageHeight()");
			}
	       
	    	try {
	        return document.getImageHeight();
	    	} catch (Exception e) { return 0; }
	    }
	    
	    /**
	     * Gets X resolution.
	     *
	     * @return X resolution
	     */
	    @Override
	    public final int getXResolution() {
	    	if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + ">JS: getXResolution()");
			}
	        try { return document.getXResolution(); } catch (Exception e) {
	            return 0; }
	    }
	    
	    /**
	     * Gets Y resolution
	     *
	     * @return Y resolution
	     */
	    @Override
	    public final int getYResolution() {
	    	if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + ">JS: getYResolution()");
			}
	    	
	        try { return document.getYResolution(); } catch (Exception e) {
	            return 0; }
	    }
	    
	    /**
	     * Unlike the JavaScript getters, this does not trace. Any exception is logged, and the
	     * method returns 0.
	     */
	    @Override
	    public int getWidth() {
	    	int result = 0;
	    	try{
	    		result = getSize().width;
	    	} catch (Exception e) {
	    		jiLogManager.handleException(logName, e);
	    	}
	        return result;
	    }
	    
	    @Override
	    public int getInnerWidth() {
	    	if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + ">JS: getInnerWidth()");
			}
	    	// With no inner bounds set, this falls back to the full applet width, while getInnerX
	    	// and getInnerY fall back to 0.
	    	try {
	    	if(innerBounds != null) return innerBounds.width;
	    	else return getSize().width;
	    	} catch (Exception e) { return 0; }	
	   }
	    
	    @Override
	    public int getHeight() {
	    	int result = 0;
	    	try{
	    	result = getSize().height;
	    	} catch (Exception e) {
	    		jiLogManager.handleException(logName, e);
	    	}
	        return result;
	    }
	    
	    @Override
	    public int getInnerHeight() {
	    	if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + ">JS: getInnerHeight()");
			}
	        try{
	        if(innerBounds != null) return innerBounds.height;
	        else return getSize().height;
	    	} catch (Exception e) {
	            return 0; }
	    }
	    
	    @Override
	    public int getInnerX() {
	    	if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + ">JS: getInnerX()");
			}
	        try{
	            if(innerBounds == null) return 0;
	            else return innerBounds.x;
	    	} catch (Exception e) {
	            return 0; }
	    }
	    
	    @Override
	    public int getInnerY() {
	    	if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(logName, active + ">JS: getInnerY()");
			}
	        try{
	            if(innerBounds == null) return 0;
	            else return innerBounds.y;
	    	} catch (Exception e) {
	            return 0; }
	    }
	    
	    /** returns the load count */
	    @Override
	    public final int getLoadCount() { 
	        return initCount;
	    }
	    
	    /**
	     * lastBounds starts as an all-zero rectangle, so a first setBounds(0, 0, 0, 0) counts as
	     * unchanged and is ignored. A first setBounds(10, 20, 300, 200) differs, so it is stored
	     * and applied.
	     */
	    Rectangle requestedBounds = new Rectangle();
	    Rectangle lastBounds = new Rectangle();
	    
		boolean layoutEnabled = true;

	    /**
	     * flushBounds runs on every call, even when the bounds turn out unchanged. Only a real
	     * change reaches super.setBounds, stamps lastBoundsChange and, while layoutEnabled is
	     * true, runs applyBounds.
	     */
	    @Override
	    public final void setBounds(int x, int y, int width, int height) {
		 
	    	if (jiLogManager.isTrace(31)) {
				jiLogManager.logText(this.logName, active + ">JS: setBounds(" + x + ", " + y + ", " + width + ", " + height + ")");
			}
	    	
			flushBounds();
	     
	     // save off the requested bounds
	     requestedBounds.setBounds(x, y, width, height);
	     if(requestedBounds.equals(lastBounds)) {
			
	     // bounds not changed, keep old ones
	     return;
	     } else {
	      lastBounds.setBounds(x, y, width, height);  
	     }

	     super.setBounds(x, y, width, height);
	     
	   ViewerUtil.lastBoundsChange=System.currentTimeMillis();
	        	
				if (layoutEnabled) {
	        	applyBounds();
				}
	        
	    }
		
	    /**
	     * Unlike the int overload, this skips flushBounds and applyBounds and only records and
	     * forwards the rectangle. A null rectangle is not equal to lastBounds, so it throws
	     * NullPointerException when reading bounds.x.
	     */
	    @Override
	    public final void setBounds(Rectangle bounds){
	    // Rectangle.equals compares x, y, width and height, so a rectangle with the same values as
	    // the last one is ignored even if it is a different object.
	    if(lastBounds.equals(bounds)) {
	            return;
	        }
	        ViewerUtil.lastBoundsChange=System.currentTimeMillis();
	        lastBounds.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	        if (jiLogManager.isTrace(31)) {
	        	jiLogManager.logText(logName, active+">JS: setBounds(" + bounds + ")");
	        }
	      super.setBounds(bounds);
	    }
	    
	}
