package viewer.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Window;

import ji.applet.support.AppletCallback;
import ji.applet.support.DebugLog;
import ji.applet.support.JsShutdownHandler;
import ui.awt.ManagedTask;
import app.document.Command;
import app.document.DocumentModel;
import app.document.ViewerSettings;
import ji.document.pool.jiDocumentPoolItemDefaults;
import app.io.PropertiesLoader;
import ji.sec.NativeLibraryLoader;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.EventMessage;
import ji.v1event.ViewerEventListener;

import valritor.io.CacheManager;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.LinkHandler;

/**
 * Applet lifecycle container. start, stop and destroy do their work either directly or as queued
 * commands, guarded by the shared locks when synchronizeOpen is set. Stop and destroy each run
 * once per start.
 */
public class ViewONE_AppletImpl extends jiAppletContainer implements ViewerEventListener, LinkHandler, jiTraceParameterProvider, AppletProvider, jiJavaScriptAPI
{
	private Window frame;

	protected DocumentModel document;

	private boolean usePool;
	private Applet applet;

	private String[] documentUrls;
	private String[] paramNames;
	private String[] docThumbs;
	private String alternateDocument;
	private String[] backgroundImages;
	private String[] argValues;
	private class StringHolder { String value; }
	private final StringHolder paramValue = new StringHolder();
	private String[] documentIndexNames;
	private String[] attributeNames;	
	private String cacheKey;
	private String bundleName;
	private String backgroundImage2;
	private boolean initialized;
	private String exitPath;
	private String errorText;
	private String errorDetail;
	private PropertyAccess featureSet;
	private boolean hiddenFlag;
	protected boolean active;
	private boolean clientStopped;
	private boolean clientDestroyed;
	private AppletWorker commandProcessor;
	private CommandProcessor commandQueue;

	private boolean useCommandQueue = true;

	private boolean needsRemoval;
	private boolean quickStop;

	private static boolean debugMode;
		
	private AppletCallback shutdownListener;
	private PropertiesLoader fileIo;
	protected String logName;

	/**
	 * Per-instance lock, always taken inside getGlobalLock() and never the other way round.
	 */
	private final Object dispatchLock = new Object();
	/**
	 * Static, so the choice between synchronised and direct lifecycle calls applies to every
	 * instance in the JVM.
	 */
	private static boolean synchronizeOpen = true;


	private void initWorker()
	{
		try
		{
			ViewerUtil.setAppletMode(true);
			ViewerUtil.initialize();
			needsRemoval = false;

			if(debugMode)
			{
				jiLogManager.setTrace(39, true);
				jiLogManager.logTime(logName, "Start1");
			}

			if(!needsRemoval)
			{
				if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
					jiLogManager.logText(logName,"initA shuttingDown=" + ViewerUtil.isLoadFlagOne(logName));

				if(ViewerUtil.isCommandQueueDisabled())
					useCommandQueue = false;

				// Set on every init. It sends stopWorker down its direct stop-and-destroy branch,
				// and makes destroyWorker skip its own destroy step, since stop has already
				// destroyed.
				quickStop = true;

				// With the queue enabled, initialisation runs as a queued command in place of
				// calling initApplet on this thread.
				if(!useCommandQueue)
					initApplet();
				else
					addCommand(new Command(44));
			}
			else
			{
				// tell the user to restart the browser instead of showing the viewer
				setLayout(new BorderLayout());
				TextArea area = new TextArea("A previous version of viewONE needed to be removed which has just been completed.\nPlease restart your browser to use viewONE",
						2, 1, 3);
				area.setEditable(false);
				add(area, "Center");
				validate();
			}

			if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
				jiLogManager.logText(logName,"initC shuttingDown=" + ViewerUtil.isLoadFlagOne(logName));
		}
		catch(Throwable t)
		{
			throw t;
		}
		if(jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33))
			jiLogManager.logText(logName,"init complete.");
	}

	@Override
	public String onBeforeUnload(String reason) {
		try {
			DebugLog.log(logName, ">JS: onBeforeUnload()");
			// Returns an empty string when inactive, when the handler is not a JsShutdownHandler,
			// or on any failure. The last argument tells the handler whether init has not yet
			// completed.
			if (!active || !(shutdownListener instanceof JsShutdownHandler)) return "";
			return ((JsShutdownHandler) shutdownListener).beforeUnload(reason, commandProcessor, !initialized);
		} catch (Throwable t) {
			DebugLog.log(logName, ">JS: onBeforeUnload() FAILED: " + t.getMessage());
			return "";
		}
	}

	@Override
	public String onBeforeUnloadResponse(boolean leavePage) {
		try {
			DebugLog.log(logName, ">JS: onBeforeUnloadResponse(" + leavePage + ")");
			// Same guards as onBeforeUnload; an empty string is the answer whenever no handler can
			// respond.
			if (!active || !(shutdownListener instanceof JsShutdownHandler)) return "";
			return ((JsShutdownHandler) shutdownListener).answerDialog(leavePage);
		} catch (Throwable t) {
			DebugLog.log(logName, ">JS: onBeforeUnloadResponse(" + leavePage + ") FAILED: " + t.getMessage());
			return "";
		}
	}

	@Override
	public void start() 
	{
		try {
			clientStopped = false;
			// Clearing this lets a later stop() run again; clientDestroyed is never reset, so
			// destroy runs at most once.
			initDocumentState();
			prepareDocuments();

			if (jiLogManager.isTrace(4))
				jiLogManager.logText( logName, "start start " + Thread.currentThread().getName() + " " + logName);

			// frame is null after releaseResources, so start, stop and destroy all return early
			// once the applet has been destroyed.
			if (frame == null) {
				if (jiLogManager.isTrace(4))
					jiLogManager.logText( logName, "parent container null, aborting");
				return;
			}

			if(jiLogManager.isTraceNet())
				jiLogManager.logText(logName,"Applet Start");
			ViewerUtil.initEncoding(logName);

			if(jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
			{
				if(synchronizeOpen)
					jiLogManager.logText(logName,"start synchronizing...");
				else
					jiLogManager.logText(logName,"start pre-start...");
			}
			// Lock order is always the global lock first and then dispatchLock, here and in stop()
			// and destroy(). Taking them in another order anywhere risks deadlock between applet
			// instances.
			if(synchronizeOpen)
			{
				synchronized(getGlobalLock())
				{				
					synchronized (dispatchLock)
					{
						if(jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
							jiLogManager.logText(logName,"start synchronized");

						startWorker();
						
						if(jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
							jiLogManager.logText(logName,"start end synchronized");
					}
				}
				if(jiLogManager.isTrace(33) || jiLogManager.showClose)
					jiLogManager.logText(logName,"start released dispatch lock");
			}
			else
			{
				startWorker();
			}
		} catch (Exception e ) {
			e.printStackTrace();
		} finally {
			if(jiLogManager.isTraceNet())
				jiLogManager.logText(logName,"Applet Start done");			if(jiLogManager.isTrace(4))
				jiLogManager.logText( logName, "start end " + Thread.currentThread().getName() + " " + logName);
		}
	}

	private void startWorker()
	{
		if(jiLogManager.isTrace(11))
			jiLogManager.logText(logName, "startWorker called");
		try
		{
			// A failure here is logged and start continues.
			try {
				if(document != null)
					document.setStopped(false);
			} catch (Exception e) {
				jiLogManager.handleException(logName,e);
			}

			if(!needsRemoval)
			{	
				if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
					jiLogManager.logText(logName,"start");

				// As with init, start runs either directly or as a queued command.
				if(!useCommandQueue)
					start2();
				else
					addCommand(new Command(45));

				if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
					jiLogManager.logText(logName,"start done");
			}
		}
		catch(Exception e)
		{
			// ignored
		}
		if(jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33))
			jiLogManager.logText(logName,"start complete.");
	}
		


	@Override
	public void stop()
	{
		try {
			if(jiLogManager.isTraceNet())
				jiLogManager.logText( logName, "Applet Stop");					
			if (jiLogManager.isTrace(4))
				jiLogManager.logText( logName, "stop start " + Thread.currentThread().getName() + " " + logName);

			if (frame == null) {
				if (jiLogManager.isTrace(4))
					jiLogManager.logText( logName, "parent container null, aborting");
				return;
			}

			if(clientStopped)
			{
				if(jiLogManager.isTrace(4))
					jiLogManager.logText( logName, "stop already called, returning");
				return;
			}
			clientStopped = true;

			// Only for non-pooled use; while this flag is set, getRenderedImageChecksum returns
			// null.
			if (!usePool)
				ViewerUtil.setLoadFlagOne(logName, true);

			if (shutdownListener != null)
				shutdownListener.setEnabled(true);

			try {
				if(document != null)
					document.setStopped(true);
			} catch (Exception e) {
				jiLogManager.handleException(logName,e);
			}			
			if(jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
				jiLogManager.logText(logName,"stop pre-start...");

			if(synchronizeOpen)
			{
				if(jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
					jiLogManager.logText(logName,"stop synchronizing...");
				synchronized(getGlobalLock())
				{
					synchronized (dispatchLock)
					{
						if(jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
							jiLogManager.logText(logName,"stop synchronized");

						stopWorker(false);

						if(jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
							jiLogManager.logText(logName,"stop end synchronized");
					}
				}
				if(jiLogManager.isTrace(33) || jiLogManager.showClose)
					jiLogManager.logText(logName,"stop released dispatch lock");
			}
			else
			{
				// Without the shared locks, stop waits for pending commands before tearing down,
				// so it does not overlap a queued start.
				stopWorker(true);
			}

		} catch (Throwable t) {
			jiLogManager.handleException(logName,t);
		} finally {
			// This finally block also runs on the early returns above (null frame, repeated stop),
			// so the processor is always asked to stop and the queue is always waited on before
			// returning.
			if(commandProcessor != null)
				commandProcessor.requestStop();
			if(commandQueue != null)
				commandQueue.stopAndWait();


			if (jiLogManager.isTrace(4))
				jiLogManager.logText( logName, "stopFinished called in stop()");					
			if (shutdownListener != null)
				shutdownListener.onShow();
			if (jiLogManager.isTraceNet())
				jiLogManager.logText( logName, "Applet Stop Done");					
			if (jiLogManager.isTrace(4))
				jiLogManager.logText( logName, "stop end " + Thread.currentThread().getName() + " " + logName);

		}
	}

	private void stopWorker(boolean bWait)
	{
		try
		{
			if(bWait)
			{
				// Only the unsynchronised path waits; under the locks, waiting for the command
				// queue is left to stop()'s finally block.
				if(commandProcessor != null)
					commandProcessor.waitForCommands();
			}

			if(!needsRemoval)
			{
				if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime() || jiLogManager.isTrace(2) || jiLogManager.isTrace(4))
				{
					jiLogManager.logText(logName,"stop quick="+quickStop);
					jiLogManager.logText(logName,"stop useCommandQueue="+useCommandQueue);
				}

				ViewerUtil.flushCount();

				if(!quickStop)
				{

					if(!useCommandQueue)
					{
						new Frame("test").setBounds(100, 100, 300, 100);
						stopApplet();
					}
					else
					{
						addCommand(new Command(46));
					}
				}
				else
				{
                                        // In quick stop the processor is asked to stop first, so
                                        // stopApplet and destroyApplet below run on this thread
                                        // rather than racing with queued commands.
                                        if(commandProcessor != null)
                                                commandProcessor.requestStop();

					if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
						jiLogManager.logText(logName,"A-Stop1");

				if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
					jiLogManager.logText(logName,"A-Stop2");

				if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
					jiLogManager.logText(logName,"A-Stop3");

					stopApplet();

					if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
						jiLogManager.logText(logName,"A-Stop4");

					// Notify only when a document exists and stop notifications are not suppressed
					// globally.
					boolean bResponse = document != null;

					if(DocumentModel.suppressStopNotification)
						bResponse = false;

					if (bResponse)
					{
						notifyAppletStopped();
					}

					if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
						jiLogManager.logText(logName,"A-Stop5");
					
					destroyApplet(bWait);

					if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
						jiLogManager.logText(logName,"A-Stop6");

					if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
						jiLogManager.logText(logName,"A-Stop7");
				}
			} 
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		} 
		finally 
		{
			if (jiLogManager.isTrace(4))
				jiLogManager.logText( logName, "stopFinished called in stopWorker");					
			if (shutdownListener != null)
				shutdownListener.onShow();
		}

		if(jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33))
			jiLogManager.logText(logName,"stop complete.");
	}

	// tells the document that the applet has stopped
	private final void notifyAppletStopped() 
	{
		try
		{
		    // Skipped when there is no document or it already reports the applet as stopped, so
		    // repeated stops notify once.
		    if ( ( document != null && !document.isAppletStopped()) )
		    {
  				if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime() )
  					jiLogManager.logText(logName,"doAppletStopped3 ");

  				// Pooled documents are not told the applet stopped; they stay usable for reuse.
  				if(!usePool)
  				{
  					document.doAppletStopped();
  				}
		    }
		} 
		catch (Exception e) 
		{
		    e.printStackTrace();
		}
	}

	@Override
	public void releaseResources() 
	{ 
		 // Nulling frame is what makes later start, stop and destroy return early.
		 frame = null; 
		 commandProcessor = null;
		 commandQueue = null;
		 applet = null;
	}

	@Override
	public void destroy()
	{
		try 
		{
			if(jiLogManager.isTraceNet() || jiLogManager.showClose)
				jiLogManager.logText(logName,"Applet Destroy");

			if (jiLogManager.isTrace(4))
				jiLogManager.logText( logName, "destroy start " + Thread.currentThread().getName() + " " + logName);

			
			if (frame == null) {
				if (jiLogManager.isTrace(4))
					jiLogManager.logText( logName, "parent container null, aborting");
				return;
			}

			if(clientDestroyed)
			{
				if(jiLogManager.isTrace(4))
					jiLogManager.logText( logName, "destroy already called, returning");
				return;
			}

			clientDestroyed = true;

			if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
		    	jiLogManager.logText(logName, "JVM-destroy1");

			if(jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
			{
				if(synchronizeOpen)
					jiLogManager.logText(logName,"destroy synchronizing...");
				else
					jiLogManager.logText(logName,"destroy pre-start..");
			}

			if(synchronizeOpen)
			{
				if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
			    	jiLogManager.logText(logName, "JVM-destroy2");
				
				synchronized(getGlobalLock())
				{
					if(jiLogManager.isTrace(33) || jiLogManager.showClose)
						jiLogManager.logText(logName,"destroy synchronized 1");

					synchronized (dispatchLock)
					{
						if(jiLogManager.isTrace(33) || jiLogManager.showClose || jiLogManager.isTrace(4))
							jiLogManager.logText(logName,"destroy synchronized 2");

						destroyWorker( true );
						
						if(jiLogManager.isTrace(33) || jiLogManager.showClose || jiLogManager.isTrace(4))
							jiLogManager.logText(logName,"destroy end synchronized");
					}
				}
				
				if(jiLogManager.isTrace(33) || jiLogManager.showClose)
					jiLogManager.logText(logName,"destroy released dispatch lock");
			}
			else
			{
				destroyWorker( true );
			}

			if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
		    	jiLogManager.logText(logName, "JVM-destroy3");
					
		} 
		catch (Throwable t) 
		{
			jiLogManager.handleException(logName,t);
		} 
		finally
		{		     
				// Each cleanup step catches its own failure so later steps still run.
				try 
				{	    					
					try 
					{
						if (shutdownListener != null)
						{
							if (jiLogManager.isTrace(4))
								jiLogManager.logText( logName, "notifying shutdown object destroyFinished");
							shutdownListener.onHide();
						}
						else if (jiLogManager.isTrace(4))
							jiLogManager.logText( logName, "not notifying shutdown object destroyFinished (null)");
					}
					catch(Exception e)
					{
						jiLogManager.handleException(logName,e);
					}
				}
				finally 
				{
					// Cleared after onHide so later onBeforeUnload calls find no handler and
					// return an empty string.
					shutdownListener = null;
					
					try 
					{
						releaseResources();
					} 
					catch(Throwable t) 
					{
						jiLogManager.handleException(logName,t);
					}
				}
				
				try
				{
					// Native libraries are unloaded only when the unloadNativeLibs setting is
					// true.
					if (PropertyAccess.getBooleanProperty(ViewerSettings.unloadNativeLibs,logName))
					{					
						NativeLibraryLoader.unload(this, logName);
					}
					
					try 
					{
						jiDocumentPoolItemDefaults.destroy(); 
					}
					catch(Throwable t) 
					{
						jiLogManager.handleException(logName,t);
					}
				}
				finally 
				{
					// Pooled viewers keep the shared viewer resources and feature set and only
					// close their cache manager; non-pooled viewers release everything.
					if(!usePool) {
						try 
						{
							ViewerUtil.releaseResources(logName);
						} 
						catch(Throwable t) 
						{
							jiLogManager.handleException(logName,t);
						}
					} else {
						try 
						{
							CacheManager cm = CacheManager.getInstance(logName);
							if(cm != null)
								cm.close();
							
						} catch(Throwable t) {
							jiLogManager.handleException(logName,t);
						}
					}
					try 
					{
						ViewerUtil.registerObject(null,logName);
					} 
					catch(Throwable t) 
					{
						jiLogManager.handleException(logName,t);
					}
					
					applet = null;
		
					if(featureSet != null && !usePool)
					{
						featureSet.dispose();
						featureSet = null;
					}				
				}
			
			DocumentModel.instanceCount--;
			
			ManagedTask.disposeStaticResources();
			
			if(jiLogManager.isTraceNet() || jiLogManager.showClose)
				jiLogManager.logText(logName,"Applet Destroy done");
			if (jiLogManager.isTrace(4))
				jiLogManager.logText( logName, "destroy end " + Thread.currentThread().getName() + " " + logName);
		}		
	}
	
	private void destroyWorker(boolean bWait)
	{
		try
		{
			if (!needsRemoval)
			{
				if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
					jiLogManager.logText(logName,"A-Destroy");

				// Skipped in quick-stop mode because stopWorker has already called destroyApplet.
				if (!quickStop)
				{
					if(!useCommandQueue)
						destroyApplet(bWait);
					else
						addCommand(new Command(47));
				}

				if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
					jiLogManager.logText(logName,"A-Destroyed");
			}
		} 
		catch (Exception e) 
		{ 
			jiLogManager.handleException(logName,e);
		}		

       if(jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33))
	       	jiLogManager.logText(logName,"destroy complete.");		
	}

 	 /**
	 * runs the link script for the message on the document and, if there is one,
	 * on its linked document
	 */
	@Override
	public final void performLinkCommand (Object oMsg, String scriptName)
	{
		if (document != null)
		{
			// oMsg must be an EventMessage, otherwise the cast throws.
			EventMessage msg = (EventMessage) oMsg;

			// Scripts run only when hiddenFlag is set. The linked document gets the exitPath
			// script, not scriptName.
			if (hiddenFlag)
			{
				dispatchScriptEvent(msg, scriptName, document);

				if (document.hasLinkedDocument())
					dispatchScriptEvent(msg, exitPath, document.getLinkedDocument());
			}
		}
	}

	/**
	 * called from JavaScript
	 */
	@Override
	public final String getRenderedImageChecksum ()
	{
		if(jiLogManager.isTrace(31))
			jiLogManager.logText(logName,active+">JS: getRenderedImageChecksum()");

		String retVal = null;

		// Returns null while inactive, while the load flag is set, with no document, or when the
		// checksum call throws.
		if (active && !ViewerUtil.isLoadFlagOne(logName))
		{
			if(document != null)
			{
				try
				{
					long chksum = document.getRenderedImageChecksum();
					// -1 means no checksum is available and is reported as null.
					if(chksum != -1)
						retVal = String.valueOf(chksum);
				}
				catch(Exception e)
				{
					if(jiLogManager.isTrace(31))
						jiLogManager.logText(logName, active + ">JS: getRenderedImageChecksum() failed " + e.getMessage());
				}

				if(jiLogManager.isTrace(31))
					jiLogManager.logText(logName,active+">JS: getRenderedImageChecksum() returning " + retVal);
			}
			else if(jiLogManager.isTrace(31))
				jiLogManager.logText(logName,active+">JS: getRenderedImageChecksum() null image");
		}
		else if(jiLogManager.isTrace(31))
			jiLogManager.logText(logName,active+">JS: getRenderedImageChecksum() no init");

		return retVal;
	}
	
}
