/*
 * Runs a dialog's show, wait, hide and dispose steps across threads. showDialog registers the
 * dialog, creates a DialogCloseListener, adds it as a window listener and hands its show runnable
 * to ThreadUtil.invokeRunnable. For a modal dialog the calling thread then polls a worker running
 * that listener, which ends once the listener is marked closed; optional time limits end the wait
 * and hide the dialog. dispose guards against overlapping runs through the disposing flag and
 * calls the subclass's onDispose, on the event thread when the disposeDialogsEDT setting is on.
 * hideDialog hides on the event thread.
 */
package ji.v1base;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.awt.Worker;
import app.document.ViewerSettings;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

/**
 *  Superclass for dialogs, which can show themselves, wait for closing and
 *  dispose themselves through <code>ThreadUtil</code>.
 *
 */
public abstract class BaseDialog extends Dialog {

    /** Parent application */
    protected String appKey;

    /** Hiding flag; when set the dialog is no longer shown. */
    protected boolean hiding = false;

    /** Whether the dispose work is handed to ThreadUtil.runOnEventThread */
    private boolean useSettings = true;

    /**
     * Set while the dispose runnable is inside onDispose and cleared in its finally block; it is
     * also the monitor for every check and update of itself, so a dispose call arriving in that
     * window takes the short path instead of starting a second onDispose.
     */
    private AtomicBoolean disposing = new AtomicBoolean(false);

    /**
     * Getter for app key.
     */
    protected String getAppKey(){
        return appKey;
    }

    /**
     *  Constructor for BaseDialog, inheriting the general behaviour of the Dialog.
     *
     *@param s Frame parent frame
     *@param title String title of the dialog
     *@param b boolean modal status
     */
    public BaseDialog(String app, Frame s, String title, boolean b) {
        super(s, title, b);
        this.appKey = app;
        // Read once here; when true, dispose queues its work through ThreadUtil.runOnEventThread,
        // otherwise onDispose runs synchronously on whatever thread called dispose.
        useSettings = PropertyAccess.getBooleanProperty(ViewerSettings.disposeDialogsEDT,app);
    }

    /**
     * Constructor for BaseDialog, inheriting the general behaviour of the Dialog.
     *
     * @param d Dialog parent dialog
     * @param title String title of the dialog
     * @param b boolean modal status
     */
    public BaseDialog(String app,Dialog d, String title, boolean b){
        super(d, title, b);
        this.appKey = app;
        useSettings = PropertyAccess.getBooleanProperty(ViewerSettings.disposeDialogsEDT,app);
    }


    /**
     * Get the container, to avoid ambiguity between overrides in the class being constructed
     */
    public Container getContainer(){
        return this;
    }

    /**
     *  Name of this dialog, used in trace messages.
     *
     */
    public abstract String getDialogName();

    /**
     * Final; sub-classes do their work in onDispose.
     */
    public final void dispose() {
        // A dispose call made while onDispose is running, for example one made from inside
        // onDispose, only releases the AWT dialog through super.dispose, and only on the event
        // thread; on any other thread it returns without doing anything.
        synchronized(disposing) {
            if (disposing.get()) {

                if (ThreadUtil.isEventThread()) {
                    if(jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)){
                        jiLogManager.logText(appKey,"Shutdown dialog: disposing super of " + getDialogName() + " dialog");
                    }
                    super.dispose();
                }
                return;
            }
        }

        // The runnable sets disposing under the lock before calling onDispose, so two callers
        // cannot run it at the same time; the finally block clears the flag even when onDispose
        // throws, so a later dispose can run onDispose again.
        Runnable r = new Runnable() {
            public void run() {
                try{
                    synchronized (disposing) {
                        if (disposing.get()) {
                            return;
                        }
                        else{
                            disposing.set(true);
                        }
                    }

                    if(jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)){
                        jiLogManager.logText(appKey,"Shutdown dialog: disposing " + getDialogName() + " dialog");
                    }
                    onDispose();
                }catch (Exception ex){
                    // Exceptions from onDispose are logged through jiLogManager and never reach
                    // the caller of dispose.
                    jiLogManager.handleException(appKey,ex);
                }finally{
                    synchronized (disposing) {
                        disposing.set(false);
                    }
                }
            }
        };

        if (useSettings) {
            ThreadUtil.runOnEventThread(r,appKey);
        }else{
            r.run();
        }
    }

    /**
     * Called by dispose to release the dialog.
     */
    public abstract void onDispose();

    /**
     * Hide this dialog through <code>ThreadUtil</code> if it is visible.
     */
    public void hideDialog(){
        // This visibility check runs on the caller's thread and is repeated inside the runnable,
        // because the dialog may already be hidden when the event thread gets to it; only the
        // inner check decides whether to hide.
        if(isVisible()){
            if(jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)){
                jiLogManager.logText(appKey,"Shutdown dialog: request for hide() " + Thread.currentThread().getName());
            }
            ThreadUtil.runOnEventThread( new Runnable(){
                public void run() {
                    try{
                        if(BaseDialog.super.isVisible()){
                            if(jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)){
                                jiLogManager.logText(appKey,"Shutdown dialog: hiding dialog in " + Thread.currentThread().getName());
                            }
                            // super.hide bypasses any override of hide in this class or its
                            // subclasses; the key flag is set back to true, undoing the false that
                            // showDialog sets for modal dialogs.
                            BaseDialog.super.hide();
                            ViewerUtil.setKeyFlag(true);
                        }else{
                            if(jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)){
                                jiLogManager.logText(appKey,"Shutdown dialog: ignoring request to hide (already hidden) in " + Thread.currentThread().getName());
                            }
                        }
                    }catch (Exception ex){
                        jiLogManager.handleException(appKey,ex);
                    }

                }
            },appKey);
        }else{
            if(jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)){
                jiLogManager.logText(appKey,"Shutdown dialog: ignoring request to hide, we're already hidden");
            }
        }
    }

    /**
     *  Show this Dialog; when modal, wait until it is closed, giving up after
     *  tmsec seconds when tmsec is positive.
     */
    public void showDialog(int tmsec) {

       // Hard cap in seconds on the modal wait, with 0 meaning no cap; it is separate from tmsec,
       // and whichever limit passes first ends the loop.
       int timeout = 0;

       // A call from a thread whose name contains "jiApplet.class" gets a 120-second cap, so a
       // modal wait cannot hold that thread indefinitely.
       if(Thread.currentThread().getName().indexOf("jiApplet.class") > -1){
           if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
               jiLogManager.logText(appKey, "Shutdown dialog: attempt to show dialog from applet thread - may cause lockup");
           }
           timeout = 120;
       }

        try {

            ThreadUtil.registerComponent(this, appKey);

            if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                jiLogManager.logText(appKey, "Shutdown dialog: creating dialog listener");
            }

            DialogCloseListener dcl = new DialogCloseListener();

            // The listener's run blocks on the listener's monitor until closed is set, so whether
            // this worker is still alive is what the modal wait below watches.
            Worker listenerThread = ui.awt.ThreadUtil.createPrioritizedThread(appKey, dcl, 1);

            if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                jiLogManager.logText(appKey, "Shutdown dialog: starting listener thread");
            }

            // The listener is attached before the dialog is shown, so a window close during the
            // show marks it closed and wakes the worker.
            addWindowListener(dcl);

            if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                jiLogManager.logText(appKey, "Shutdown dialog: invoking runnable");
            }

            if (isModal()) {

                // Key handling is switched off while a modal dialog is up; windowClosed,
                // hideDialog, the show runnable's not-shown branch and the auto-close below each
                // set it back to true.
                ViewerUtil.setKeyFlag(false);

                ThreadUtil.invokeRunnable(dcl.showRunnable(),false,appKey);

                if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                    jiLogManager.logText(appKey, "Shutdown dialog: modal, waiting");
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                    jiLogManager.logText(appKey, "Shutdown dialog: about to wait for modal dialog to close in " + Thread.currentThread().getName());
                }
                // only wait while the listener thread is alive
                if (listenerThread != null && listenerThread.isAlive()) {
                    // When isLoadFlagOne is true, the cap becomes 30 seconds, replacing the 120
                    // set for applet threads, and each polling round below brings the dialog to
                    // the front.
                    if (ViewerUtil.isLoadFlagOne(appKey)) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                            jiLogManager.logText(appKey, "Shutdown dialog: parent is not visible, setting timeout 30s");
                        }
                        timeout = 30;
                    }
                    long startTime = System.currentTimeMillis();
                    // Polls in one-second joins. With timeout 30 and tmsec 0, the loop ends when
                    // the worker dies or after about 30 to 31 seconds. With timeout 0 and tmsec
                    // 10, the tmsec check breaks out once more than 10 seconds have passed. With
                    // both 0, it waits until the worker dies.
                    while (listenerThread.isAlive() && (timeout <= 0 || (System.currentTimeMillis() - startTime <= timeout * 1000))) {
                        if(tmsec > 0 && System.currentTimeMillis() - startTime > tmsec * 1000){
                            if(jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)){
                                jiLogManager.logText(appKey,"Shutdown dialog: closing due to seconds timeout");
                            }
                            break;
                        }

                        // join returns early when the worker ends, so a close is noticed within
                        // about one second.
                        listenerThread.join(1000L);
                        if (ViewerUtil.isLoadFlagOne(appKey)) {
                            toFront();
                            if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                                jiLogManager.logText(appKey, "Shutdown dialog: bringing to front");
                            }
                        }else if(tmsec > 0){
                            if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                                // With tmsec 10 and 3.5 seconds elapsed, the logged remainder is
                                // (10000 - 3500) / 1000 = 6 seconds, truncated by long division.
                                jiLogManager.logText(appKey, "Shutdown dialog: waiting for close " + ((tmsec * 1000) - (System.currentTimeMillis() - startTime)) / 1000L + " seconds");
                            }
                        }else{
                            if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                                jiLogManager.logText(appKey, "Shutdown dialog: waiting for close (no timeout)");
                            }
                        }

                    }
                    // if we timed out, hide the dialog
                    if (isVisible() && !dcl.isClosed()) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                            jiLogManager.logText(appKey, "Shutdown dialog: Timed out: auto-closing");
                        }
                        setVisible(false);
                        ViewerUtil.setKeyFlag(true);
                    }
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                    jiLogManager.logText(appKey, "Shutdown dialog: finished waiting");
                }
                // The listener is removed only in the modal branch; a non-modal dialog keeps it
                // attached, so its later window events still reach it.
                removeWindowListener(dcl);
                if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                    jiLogManager.logText(appKey, "Shutdown dialog: removed window listener");
                }
            } else {
                if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                    jiLogManager.logText(appKey, "Shutdown dialog: non modal, not waiting");
                }
                // Non-modal dialogs return without waiting; the show runnable marks the listener
                // closed once show returns, and for a non-modal dialog show returns at once.
                ThreadUtil.invokeRunnable(dcl.showRunnable(),true,appKey);
            }

            // done waiting, but make sure the dialog listener is closed
            if (!dcl.isClosed()) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                    jiLogManager.logText(appKey, "Shutdown dialog: close listener not finished, finishing");
                }
                synchronized (dcl) {
                    dcl.markClosed();
                }
            }

        } catch (Exception e) {
            // Any failure here, including an InterruptedException from join, is logged and ends
            // showDialog without being rethrown.
            jiLogManager.handleException(appKey, e);
        }
    }

    /** Whether closing is allowed; false here. */
    protected boolean allowsClose(){
        return false;
    }

    /**
     * A <code>DialogCloseListener</code> is essentially a window
     * adapter that can wait for a <code>BaseDialog</code> to close
     *
     **/

    private class DialogCloseListener extends WindowAdapter
            implements Runnable {

        /** Closed flag for <code>DialogCloseListener</code> */
        boolean closed = false;

        /** {@inheritDoc} */
        public void windowClosed(WindowEvent we) {
            // Both window callbacks set closed and call notify under this listener's monitor,
            // which wakes the worker blocked in run; only windowClosed also restores key handling.
            synchronized (this) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                    jiLogManager.logText(appKey, "Shutdown dialog: window closed");
                }
                closed = true;
                ViewerUtil.setKeyFlag(true);
                notify();
            }
        }

        /** {@inheritDoc} */
        public void windowClosing(WindowEvent we) {
            synchronized (this) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                    jiLogManager.logText(appKey, "Shutdown dialog: window closing");
                }
                closed = true;
                notify();
            }
        }

        /**
         *  Has the dialog been closed?
         *
         *@return boolean true if the dialog has been marked closed
         */
        public boolean isClosed() {
            synchronized (this) {
                return closed;
            }
        }

        /**
         * Mark that the show runnable has started.
         */
        public synchronized void requestHide(){
            hideRequested = true;
        }

        boolean hideRequested = false;

        /**
         * Runnable that shows the dialog and then marks this listener closed.
         *
         */
        public Runnable showRunnable() {
            return new Runnable() {
                public void run() {
                    requestHide();
                    try {
                        // hiding is a BaseDialog field; when it is set the dialog is never shown,
                        // and for a modal dialog key handling is restored here, because no close
                        // event will arrive to do it.
                        if(!hiding){
                            if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                                jiLogManager.logText(appKey,"Shutdown dialog: showing dialog in " + Thread.currentThread().getName());
                            }
                            // For a modal dialog, super.show blocks until the dialog is hidden or
                            // disposed, so the closed marking below happens only afterwards; for a
                            // non-modal dialog it returns at once.
                            BaseDialog.super.show();
                            toFront();
                            if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                                jiLogManager.logText(appKey,"Shutdown dialog: finished showing dialog in " + Thread.currentThread().getName());
                            }
                        }else{
                            if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                                jiLogManager.logText(appKey,"Shutdown dialog: not showing dialog - resources already released");
                            }
                            if (isModal()) {
                                ViewerUtil.setKeyFlag(true);
                            }
                        }
                        // Marking closed here, whether or not the dialog was shown, ends the
                        // worker's wait even when no window event arrives, as when the dialog is
                        // hidden rather than closed.
                        synchronized (DialogCloseListener.this) {
                            closed = true;
                            DialogCloseListener.this.notify();
                        }
                    } catch (Exception e) {
                        jiLogManager.handleException(appKey,e);
                    }
                    if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                        jiLogManager.logText(appKey,"Shutdown dialog: closed listener sub-thread finished");
                    }
                }
            };
        }

        /**
         *  The work method that will run and wait until the selected dialog has
         *  reported that it is closed
         *
         */
        public void run() {
            // closed is checked under the same monitor the setters use, so a close that happened
            // before the worker started is not missed. Otherwise wait blocks until a notify, and
            // an interrupt ends the wait and the thread without setting closed.
            synchronized (this) {
                if (!closed) {
                    try {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                            jiLogManager.logText(appKey, "Shutdown dialog: dialog opened, waiting for close");
                        }
                        wait();
                    } catch (InterruptedException ie) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                            jiLogManager.logText(appKey, "Shutdown dialog: interrupt caught (dialog finished)");
                        }
                    }
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                    jiLogManager.logText(appKey,"Shutdown dialog: closed listener thread finished");
                }
            }
        }

        /**
         * Has the same effect as the window callbacks but leaves key handling alone; showDialog
         * calls it to release a worker that is still waiting.
         */
        public void markClosed() {
            synchronized (this) {
                closed = true;
                notify();
            }
        }
    }
}
