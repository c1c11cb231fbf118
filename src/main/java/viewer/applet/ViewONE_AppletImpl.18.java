package viewer.applet;
import java.util.ArrayList;
import java.util.List;

import ui.awt.Worker;
import app.document.PageList;
import app.document.Document2;
import app.document.Command;
import app.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.EventMessage;
import ji.v1event.ViewerEventListener;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.AppletInterface;
import valritor.util.TextUtil;
import app.io.PropertiesLoader;

/**
 * Applet container that queues incoming commands onto one worker thread and uses a per-instance
 * dispatchLock so that command dispatch and document opening run one at a time.
 */
public class ViewONE_AppletImpl extends jiAppletContainer implements ViewerEventListener, AppletInterface, jiTraceParameterProvider, AppletProvider, jiJavaScriptAPI {
    protected Document2 document;
    private String appletName2;
    private String[] documentUrls;
    private String[] paramNames;
    private String[] customParams;
    private String cacheKey2;
    private String[] attributeNames;
    private String cacheKey;
    private String cacheUrl;
    private String fontBoldFlag;
    private String[] headerNames;
    private String baseUrl;
    private String bundleName;
    private String annotationHideFlag;
    private String errorText;
    private JsSecurityPolicy permissions;
    protected boolean active;
    private boolean commandsEnabled = true;
    private boolean clientStopped;
    private boolean clientDestroyed;
    private Worker commandThread;
    private AppletWorker commandProcessor;
    private PropertiesLoader fileIo;
    protected String logName;
    private final Object dispatchLock = new Object();
    private static boolean synchronizeOpen = true;
    
    @Override
    public String removeCustomAppParameter(String name) {
        if (jiLogManager.isTrace(31)) jiLogManager.logText(logName, active + ">JS: removeCustomAppParam(" + name + ")");
        // Returns null without touching the document when it is not ready yet or the permission
        // check refuses the call.
        if (!isDocumentReady() || !this.permissions.checkPermission("removeCustomAppParam", 12)) {
        	return null;
        }
        return document.removeAppParam(name, logName);
    }
    
    @Override
	public String getImageProperties() {
    	if (!isDocumentReady()) return null;
    	// Returns null rather than an empty result when there is no document.
    	if (this.document != null) return EventMessage.wrap(this.document.getPropertyTree()).toString();
    	return null;
	}

    
    final class FocusRequest implements Runnable {
        @Override
        public void run() 
        {
	    	// Focus goes to the document when one exists and otherwise falls back to the container
	    	// itself.
	    	if (isDocumentReady()) {
	         	if (document != null) document.requestFocus();
	        	else
	        		ViewONE_AppletImpl.super.requestFocus();
	    	}
	    	else
	    		ViewONE_AppletImpl.super.requestFocus();
        }
    }

    
    class SyncDocOpener implements Runnable {
        boolean synchronous = true;

        public SyncDocOpener(boolean synchronous) {
            this.synchronous = synchronous;
        }

        @Override
        public void run() {
            try {
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4)) jiLogManager.logText(logName, "OpenDoc synchronizing...");
                // synchronizeOpen is static, so this choice applies to every applet instance,
                // while the lock taken is this instance's own.
                if (synchronizeOpen) {
	                // Holding dispatchLock keeps the open from overlapping a queued command that
	                // is being dispatched.
	                synchronized (dispatchLock) {
	                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4)) jiLogManager.logText(logName, "OpenDoc synchronized");
	                    openDocument(synchronous);
	                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4)) jiLogManager.logText(logName, "OpenDoc complete..");
	                }
                }
                else {
                	if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33)) jiLogManager.logText(logName, "OpenDoc pre-start..");
	                openDocument(synchronous);
                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4)) jiLogManager.logText(logName, "OpenDoc complete..");
                }
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            } finally {
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33)) jiLogManager.logText(logName, "OpenDoc finally complete..");
            }
        }
    }

    private class AppletWorker implements Runnable, CommandQueue {
        ViewONE_AppletImpl owner;
        private boolean stopRequested = false;
        private final List<Command> commands = new ArrayList<>(3);
        private boolean processing = false;

        public AppletWorker(ViewONE_AppletImpl owner) {
            this.owner = owner;
        }

        @Override
        public void accept(Command command) {
            try {
                // Adding and notifying under the same monitor means a worker parked in wait()
                // cannot miss the new command.
                synchronized (this.commands) {
                    this.commands.add(command);
                    notifyQueue();
                }
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            }
        }

        private void notifyQueue() {
            if (commands != null) {
	            synchronized (this.commands) {
	                this.commands.notify();
	            }
            }
        }

        @Override
        public void run() {
            Command command = null;
            try {
                // The outer loop ends when commands are disabled or ViewerUtil.isLocked is set,
                // and the finally block then drains the queue.
                while (commandsEnabled && !ViewerUtil.isLocked) {
                    while (this.commands.size() > 0) {
                        try {
                            this.processing = true;
                            // The command stays at index 0 until it has been processed, so
                            // waitForCommands keeps seeing a non-empty queue until the command is
                            // done.
                            command = this.commands.get(0);
                            processCommand(command);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Cleared in finally so that a throwing command cannot leave
                            // waitForCommands spinning.
                            this.processing = false;
                        }
                        try {
                            this.commands.remove(0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            if (command != null) {
                                // Released only after removal, so a released command is never
                                // still queued.
                                command.release();
                            }
                        } catch (Exception ex) {
                            jiLogManager.handleException(logName, ex);
                        }
                    }
                    if (commandsEnabled) {
                        if (commands != null) {
	                        synchronized(commands) {
	                            try {
	                                // The wait is bounded to 5 seconds, so commandsEnabled and
	                                // ViewerUtil.isLocked are rechecked even if no notify arrives.
	                                commands.wait(5000);
	                            } catch (InterruptedException ex) {
	                            }
	                        }
                        }
                    }
                }
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            } catch (Error ex) {
                jiLogManager.handleException(logName, ex);
            } finally {
                try {
                    if (commands != null) {
	                    // cancel whatever is still queued
	                    while (commands.size() > 0) {
	                        try {
	                            processing = true;
	                            Command f = commands.get(0);
	                            // Cancel and complete happen under the command's own monitor,
	                            // matching the completion in dispatchCommand, so a thread waiting
	                            // on the command is released and sees the cancellation.
	                            synchronized (f) {
		                            f.setCancelled(true);
		                            f.complete();
	                            }
	                        } finally {
	                            commands.remove(0);
	                        }
	                    }
                    }
                }
                catch (Exception ex) {
                    jiLogManager.handleException(logName, ex);
                }
                owner = null;
                if (commands != null) {
                    synchronized(commands) {
                        if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "notifyAll monitor");
                        // Wakes every thread still waiting on the queue once the worker has ended.
                        commands.notifyAll();
                    }
                }
                // Resets the global lock flag and drops the thread reference so a new worker can
                // be started.
                ViewerUtil.isLocked = false;
                commandThread = null;
                if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "command queue finished");
            }
        }

        /**
         * Busy-polls every 10 ms, first until the queue is empty and then until the current
         * command has finished.
         */
        private final void waitForCommands() {
            if (commands != null) {
	            if (commandProcessor != null) {
	                if (jiLogManager.isTrace(11) || jiLogManager.isTrace(4)) jiLogManager.logText(logName, "Applet command processor waiting for commands");
	                commandProcessor.notifyQueue();
	                if (commands.size() > 0) {
	                    while (commands.size() > 0) {
	                        TextUtil.sleep(10, 0, logName);
	                    }
	                }
	            }
	            while (this.processing) {
	                TextUtil.sleep(10, 0, logName);
	            }
            }
        }


        private final void processCommand(Command command) {
            try {
                if (command != null) {
        	        if (jiLogManager.isTraceNet() || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime()) jiLogManager.logText(logName, "Applet processing command: " + command);
        	        if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33)) jiLogManager.logText(logName, "command " + command + " synchronizing...");
                    // Lock order is the command monitor first, then dispatchLock, and nested code
                    // must keep this order.
                    synchronized (getCommandMonitor())
                    {
                        synchronized (dispatchLock) {
                            if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33)) jiLogManager.logText(logName, "command = " + command + " synchronized");
                            // code 47 is the destroy command, 46 the stop command
                            boolean run = !stopRequested && command.code != 47;
                            // With Document2.cachedName, destroy always runs, even after a stop,
                            // and any other command runs only while no stop has been requested.
                            if (Document2.cachedName) run = !stopRequested || command.code == 47;
                            if (run) {
	                            if (command.code == 47){
	                                if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "cmdAppletDestroy start " + Thread.currentThread().getName() + " " + logName);
	                            } else if (command.code == 46) {
	                                if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "cmdAppletStop start " + Thread.currentThread().getName() + " " + logName);
	                            }
	                            if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33)) jiLogManager.logText(logName, "command " + command + " starting..");
	                            dispatchCommand(command);
                                if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33)) jiLogManager.logText(logName, "command " + command + " complete..");
	                            if (command.code == 47) {
	                                if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "cmdAppletDestroy end " + Thread.currentThread().getName() + " " + logName);
	                            } else if (command.code == 46) {
	                                if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "cmdAppletStop end " + Thread.currentThread().getName() + " " + logName);
	                            }
                            } else {
                                if (command != null) {
                                    // A skipped command is still completed, as cancelled, so a
                                    // caller waiting on it does not block.
                                    command.setCancelled(true);
                                    command.complete();
                                }
                                if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4)) jiLogManager.logText(logName, "command " + command + " not executed because stop already called");
                            }
                        }
                    }
                    if (jiLogManager.isTrace(33) || jiLogManager.showClose) jiLogManager.logText(logName, "process released dispatch lock");
                    if (jiLogManager.isTraceNet() || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime()) jiLogManager.logText(logName, "Applet processed command: " + command);
                }
            } catch (Exception ex) {
                jiLogManager.handleException(logName, ex);
            }
        }

        public void requestStop() {
            if (jiLogManager.isTrace(11) || jiLogManager.isTrace(4)) jiLogManager.logText(logName, "Applet command processor stop request");
            // From here on processCommand cancels later commands, following the cachedName rule
            // above.
            stopRequested = true;
            notifyQueue();
        }

		private final void dispatchCommand(Command command) {
            try {
	            switch(command.code) {
                case 46 : {
                    // Stop sets stopRequested itself, so commands queued behind it are cancelled,
                    // not run.
                    stopRequested = true;
                    owner.stopApplet();
                    break;
                }
                case 47 : {
                    owner.destroyApplet(false);
                    break;
                }
                case 0 : {
                    if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "processing close");
                    try {
                        if (document != null) {
                        	// A plain close only asks for confirmation, and the command is
                        	// completed whatever the answer.
                        	confirmDocumentClose(command);
                        }
                        if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "setting close finished");
                        synchronized (command) {
                        	// Completion happens under the command's monitor so a thread waiting
                        	// on it is woken consistently.
                        	command.complete();
                        }
                    } catch (Throwable t)  {
                        // Any Throwable, not just an Exception, is passed to the command so its
                        // waiter is released with the failure.
                        command.fail(t);
                    }
                    break;
                }
                case 156 : {
                    if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "processing close cmdShutdownApplet");
                    try {
                        boolean confirmed = true;
                        if (document != null) {
                        	confirmed = confirmDocumentClose(command);
                        }
                        // Stop and destroy happen only after the close is confirmed, and a refused
                        // close still completes the command without shutting down.
                        if (confirmed) {
                            if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "stopping client");
                            // The client flags are set before each call so that code running
                            // inside stopApplet or destroyApplet already sees them.
                            clientStopped = true;
                            owner.stopApplet();
                            if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "stopped client");
                            if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "destroying client");
                            clientDestroyed = true;
                            owner.destroyApplet(false);
                            if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "destroyed client");
                        }
                        synchronized(command) {
                            if (jiLogManager.isTrace(4)) jiLogManager.logText(logName, "setting close finished cmdShutdownApplet");
                            command.complete();
                        }
                    } catch (Throwable t)  {
                        command.fail(t);
                    }
                    break;
                }
                case 44 :
                {
                    owner.initApplet2();
                    break;
                }
                case 45 :
                {
                    owner.start2();
                    break;
                }
                case 88:
                {
                    setDocuments((PageList)command.data, command.arg);
                    // Both the main document and any secondary document get the codebase
                    // configuration.
                    configureDocument(ViewONE_AppletImpl.this.getCodeBase(), document);
                    if (document.getSecondaryDocument() != null) configureDocument(ViewONE_AppletImpl.this.getCodeBase(), document.getSecondaryDocument());
                    break;
                }
                case 93:
                {
                    openCurrentDocument();
                    break;
                }
                default:
                    // Unknown codes are ignored, and run() still removes and releases them.
                    break;
	            }
            } finally {
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime()) jiLogManager.logText(logName, "Processed: " + command);
            }
		}

    }
    
    public interface CommandQueue {
        void accept(Command command);
    }
    
    private class StringHolder {
        String value;
    }
}
