/*
 * Runs commands for one Document2 in order on a single processor thread: callers on any thread
 * pass Command objects to enqueue, and run takes them from the head of a shared list and hands
 * each to execute. execute's switch maps the command's numeric code to one call on the document.
 * The run loop keeps going until requestStop has been called and the list is empty, and between
 * drains it waits on the list's monitor for up to five seconds; enqueue, requestStop and cancelAll
 * notify that monitor to wake it. When run ends it sets finished and notifies this, which releases
 * a thread blocked in awaitCompletion, and it sets the stop flag so that later enqueue calls
 * release their commands instead of queuing them. Commands whose caller waits for a result are
 * completed under the command's own monitor and woken with notifyAll.
 */
package app.document;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.net.URL;

import ui.awt.AnnotationGroup;
import ji.document.datasource.DocumentSource;
import app.filter.search.SearchListener;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import valritor.logging.jiLogManager;

/**
 * Runs queued commands one after another on a single document thread. Starting it in a thread of its own is the
 * responsibility of the caller.
 */
class CommandProcessor implements Runnable {
    /** The document that owns this command processor */
    private final Document2 document;
    /**
     * This thread-local is set by the command processor thread
     */
    public static final ThreadLocal<Boolean> processorThreadFlag = new ThreadLocal<Boolean>();

    /**
     * held while the processor runs, notified when it stops
     */
    private final Object lock = new Object();

    /** The pending commands */
    private final AnnotationGroup queue = new AnnotationGroup("jiDocument10", 1);
    /**
     * Set by requestStop and at the end of run, and cleared by reset; it is read through
     * isStopRequested under this monitor. Once true, enqueue releases new commands instead of
     * adding them, and the run loop exits as soon as the queue is also empty.
     */
    private boolean stopRequested = false;
    /**
     * True whenever no run is in progress: it starts true, run sets it false on entry and back to
     * true in its finally block under this monitor, and awaitCompletion skips waiting while it is
     * true.
     */
    private boolean finished = true;

    /**
     * Creates a new CommandProcessor and links it to the given document
     *
     * @param document the document
     */
    public CommandProcessor(Document2 document) {
        // The document supplies instanceName and documentName for every log call in this class and
        // receives every command dispatched by execute.
        this.document = document;
        // Creation is logged only when the shutdown-dialog trace category is enabled, the same
        // category used for the stop-sequence messages at the end of run.
        if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
            jiLogManager.logText(document.instanceName,
                    document.documentName + ": Creating command processor");
        }
    }

    /**
     * restarts the processor
     */
    public void reset() {
        // Clearing the stop flag lets enqueue accept commands again; finished is set to true so
        // awaitCompletion returns at once until run is started again and sets it false.
        stopRequested = false;
        finished = true;
        // Releases every command still queued, so a restarted processor does not execute work that
        // was queued before the reset.
        cancelAll();
    }

    /**
     * This is where the commandProcessor actually does its work, and will be in some new thread while doing this.
     */
    @Override
    public void run() {
        // The lock monitor is held for the whole lifetime of run, so another thread synchronizing
        // on lock blocks until this processor stops; the lock.notifyAll in the finally block is
        // issued while it is still held.
        synchronized (lock) {
            // finished is written under this monitor because awaitCompletion reads it and waits on
            // the same monitor, so the write and the later notifyAll are seen together.
            synchronized (this) {
                finished = false;
            }
            // Marks the current thread so that isProcessorThread returns true for any code running
            // inside execute; the mark is removed in the finally block so the thread does not keep
            // it after run returns.
            processorThreadFlag.set(true);
            try {
                // Continues until a stop was requested and the queue is empty. Example:
                // requestStop is called while three commands are queued; isIdle stays false,
                // drainQueue runs all three, and the next check returns true so the loop ends.
                while (!isIdle()) {
                    // Runs queued commands until a pass finds the list empty; each command is
                    // executed without the queue monitor held, so enqueue is not blocked while a
                    // long document call runs.
                    drainQueue();
                    synchronized (queue) {
                        if (queue.size() > 0) {
                            // Commands that arrived after the first drain are left for the next
                            // pass of the loop, which runs them without the queue lock held.
                            continue;
                        }
                        // The stop check is repeated under the queue monitor: requestStop must
                        // take that monitor to notify, so a stop issued after this check cannot
                        // notify before the wait starts, and its notification wakes the wait
                        // instead of being lost.
                        if (!isIdle()) {
                            // Waits at most 5000 ms for enqueue, requestStop or cancelAll to
                            // notify the queue; on timeout the loop simply re-checks isIdle and
                            // drains again, so a missed notification delays work by at most five
                            // seconds.
                            queue.wait(5000);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any throwable, including an InterruptedException from the wait, ends the loop;
                // it is logged for the document's instance, and the finally block still performs
                // the full stop sequence, so commands still queued are not executed by this run.
                jiLogManager.handleException(document.instanceName, e);
            } finally {
                // The stop is traced twice: once under the lifecycle category, and once with the
                // document name under the general or shutdown-dialog categories.
                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
                    jiLogManager
                            .logText(document.instanceName, "Command processor stopping");
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                    jiLogManager.logText(document.instanceName,
                            document.documentName + ": Command processor stopping");
                }
                // finished is set and this is notified in one synchronized block, so a thread in
                // awaitCompletion either sees finished true before it waits or is woken by this
                // notifyAll.
                synchronized (this) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                        jiLogManager.logText(document.instanceName,
                                document.documentName + ": Command processor finished flag set");
                    }
                    finished = true;
                    if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
                        jiLogManager.logText(document.instanceName,
                                document.documentName + ": Notifying this");
                    }
                    this.notifyAll();
                }
                // Setting the stop flag here also covers the exception path, so after run ends
                // enqueue releases new commands instead of adding them to the list.
                stopRequested = true;
                // Wakes any thread waiting on lock; the monitor is still held here because this
                // finally block sits inside the synchronized(lock) block of run.
                lock.notifyAll();
                processorThreadFlag.remove();
            }

        }
    }

    /**
     * returns true once a stop was requested and no work is left in the queue
     *
     * @return true if complete
     */
    private final boolean isIdle() {
        // The size check and the stop flag are read under the queue monitor, the same monitor
        // enqueue holds while it checks the flag and adds. The order here, queue monitor then this
        // through isStopRequested, matches enqueue, and no method in this class takes the queue
        // monitor while holding this.
        synchronized (queue) {
            if (isStopRequested()) {
                // stop can be requested while work is still queued
                if (queue.size() > 0) {
                    return false;
                } else {
                    return true;
                }
            }
            // Without a stop request the processor is not idle even when the queue is empty; run
            // then waits on the queue for new work.
            return false;
        }
    }

    /**
     * Pops and runs commands one at a time until a pass finds the list empty. Each pop happens
     * under the queue monitor, and the monitor is released before the command is executed, so
     * other threads can enqueue meanwhile and their commands are picked up by later passes.
     */
    private final void drainQueue() {
        Command command = null;
        do {
            command = null;
            synchronized (queue) {
                if (queue.size() > 0) {
                    // Taking index 0 means commands run in the order enqueue added them.
                    command = (Command) queue.get(0);
                    queue.removeAt(0);
                }
            }

            // The test-API setting is checked once per popped command, so a change to it takes
            // effect from the next command on.
            if (PropertyAccess.isEnabled(ViewerSettings.javascriptTestAPI, document.instanceName)) {
                if (command != null) {
                    final Command cmd = command;
                    // make this synchronized so we get the result before the interface
                    synchronized (command) {
                        // execute, the marking and notifyAll all run while this thread holds the
                        // command's monitor, so a caller waiting on the command can resume only
                        // after the outcome has been recorded.
                        try {
                            execute(command);
                            cmd.markSucceeded();
                        } catch (Throwable e) {
                            // A throwable escaping execute is recorded on the command as a failure
                            // instead of ending the drain loop.
                            cmd.markFailed(e);
                        }
                        // Wakes every thread waiting on this command, whether the command
                        // succeeded or failed.
                        cmd.notifyAll();
                    }

                }
            } else {
                // Without the test API, commands are executed directly; the result codes inside
                // execute still do their own marking and notifying when a caller waits.
                if (command != null) {
                    execute(command);
                }
            }
        } while (command != null);

    }

    /**
     * tells the lister if i have been asked to stop running
     *
     * @return true if i should stop
     */
    synchronized boolean isStopRequested() {
        // Synchronized on this, the monitor under which requestStop writes the flag, so readers on
        // other threads see the current value.
        return stopRequested;
    }

    /**
     * add work to the queue for later execution
     *
     * @param command the command to be added to the queue
     */
    @SuppressWarnings({"SynchronizationOnLocalVariableOrMethodParameter"})
    public void enqueue(Command command) {
        // The stop check and the add happen under one queue monitor, and the stop flag is set
        // before isIdle can report idle, so a command is either added before the loop can decide
        // to exit or released here.
        try {
            synchronized (queue) {
                if (isStopRequested()) {
                    if (command != null) {
                        command.release();
                    }
                    return;
                }
                queue.add(command);
                // In this class only run waits on the queue monitor, so notify wakes the processor
                // thread when it is sleeping between drains.
                queue.notify();
            }
        } catch (Throwable e) {
            // If adding or notifying throws, the command is released, the same handling as on the
            // stop path.
            if (command != null) {
                command.release();
            }
        }
    }

    /**
     * Stops the processor
     */
    public void requestStop() {
        // The flag is set under this monitor and the queue is notified afterwards under its own
        // monitor; the two blocks are not nested, keeping to the queue-before-this order used in
        // isIdle and enqueue.
        synchronized (this) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
                jiLogManager.logText(document.instanceName,
                        "Command queue stop issued");
            }
            stopRequested = true;
        }
        synchronized (queue) {
            // Wakes run from its wait of up to five seconds so it re-checks isIdle at once;
            // commands already queued are still executed before run returns.
            queue.notify();
        }
    }

    /**
     * Waits up to two minutes for the processor to finish
     */
    public void awaitCompletion() {
        // Waits on this, which run's finally block notifies after setting finished. Example: if
        // run is still executing commands, the caller blocks for up to 120000 ms (two minutes); if
        // run finishes after 30 seconds, the caller resumes then.
        if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
            jiLogManager.logText(document.instanceName, "waiting for completion of command");
        }
        synchronized (this) {
            // The finished check and the wait share this monitor, so a notification from run
            // cannot arrive between them and be missed.
            if (!finished) {
                try {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
                        jiLogManager.logText(document.instanceName, "Now waiting on this for finish");
                    }
                    // A single timed wait rather than a loop: after a timeout or a spurious wakeup
                    // the method returns with finished possibly still false, so its return alone
                    // does not show that the processor has stopped.
                    this.wait(120000);
                    if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
                        jiLogManager.logText(document.instanceName, "finished waiting");
                    }
                } catch (InterruptedException e) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
                        jiLogManager.logText(document.instanceName, "Couldn't wait for completion: interrupted");
                    }
                    // Interruption is logged and the method returns without waiting further.
                    jiLogManager.handleException(document.instanceName, e);
                } catch (Throwable e) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
                        jiLogManager.logText(document.instanceName, "Couldn't wait for completion: exception");
                    }
                    jiLogManager.handleException(document.instanceName, e);
                }
            } else {
                // finished is already true, either because run has not started yet or because it
                // has ended, so no waiting is needed.
                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
                    jiLogManager.logText(document.instanceName, "Already completed #2");
                }

            }
        }
    }

    /**
     * cancels all queued commands and empties the queue
     */
    final void cancelAll() {
        // Each queued command is released while the queue monitor is held, so enqueue and
        // drainQueue cannot change the list during the walk; an exception from any step is
        // ignored.
        try {
            synchronized (queue) {
                for (int i = 0; i < queue.size(); i++) {
                    Command command = (Command) queue.get(i);
                    command.release();
                }
                queue.dispose();
                // Wakes a waiting run so it re-checks isIdle after the list has been disposed.
                queue.notify();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * cancels all cancellable tasks
     */
    public final void cancelPending() {
        // Marks cancellable commands cancelled and releases them but leaves them in the list;
        // execute later pops them and returns at once because isCancelled is true. The outer loop
        // repeats while a pass cancels something: with two cancellable commands, the first pass
        // cancels both, and the second finds none left uncancelled and ends.
        try {
            Command command = null;
            do {
                command = null;
                synchronized (queue) {
                    boolean wasCancelled = false;
                    int size = queue.size();
                    for (int index = 0; index < size; index++) {
                        // command ends each pass holding the last element examined; it is cleared
                        // below only when nothing was cancelled, which is what ends the do-while.
                        // An empty list leaves it null from the start of the pass.
                        command = (Command) queue.get(index);
                        // only commands that allow cancelling and are not cancelled yet
                        if (command.isCancellable() && !command.isCancelled()) {
                            wasCancelled = true;
                            command.setCancelled(true);
                            command.release();
                        }
                    }
                    if (!wasCancelled) {
                        command = null;
                    }
                }

            } while (command != null);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * runs a command
     *
     * @param command the command
     */
    final void execute(Command command) {
        // Dispatches one command on the processor thread. The document call runs inside an inner
        // try that records and logs any throwable, so one failing command does not stop the
        // processor; the finally block releases the command and clears the document's
        // processingCommand flag on every path, including the early return for cancelled commands.
        try {
            // Cancelled commands, such as those marked by cancelPending while still queued, are
            // skipped; the finally block still releases them and disposes those without a waiting
            // caller.
            if (command.isCancelled()) {
                return;
            }
            // The parent command is captured here and named in the trace line written after the
            // switch.
            Command parentCommand = null;
            if (command != null) {
                parentCommand = command.getParentCommand();
            }
            if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                jiLogManager.logText(document.instanceName, (document.documentName + ": Document: Processing command: " + command));
            }
            // processingCommand is true only while a command is being dispatched; it is reset in
            // the finally block even when the document call throws.
            document.processingCommand = true;
            try {
                if (command != null) {
                    // Each case maps one numeric code to one document call and passes it the
                    // command fields it needs; codes without a case, such as 11 or 44, fall to
                    // default and do nothing.
                    switch (command.code) {
                        // Codes 0 to 8 open or prepare a document, each code choosing a different
                        // document method and passing it some of the parameter, argument, target,
                        // rawTarget, options, rawOptions, data, values and secondValues fields.
                        case 0:
                            document.open(command.parameter);
                            break;
                        case 1:
                            document.prepareOpen(command.argument);
                            break;
                        case 2:
                            document.openBytes(command.argument);
                            break;
                        case 3:
                            document.prepareOpenURL(command.target, command.argument);
                            break;
                        case 4:
                            document.prepareOpenURLRaw(command.rawTarget, command.argument);
                            break;
                        case 5:
                            document.prepareOpenURLWithOptions(command.target, command.options, command.argument);
                            break;
                        case 6:
                            document.prepareOpenURLRawWithOptions(command.rawTarget, command.rawOptions, command.argument);
                            break;
                        case 7:
                            document.prepareOpenData(command.data, command.values, command.argument);
                            break;
                        case 8:
                            document.prepareOpenFtp(command.data, command.values, command.secondValues, command.argument);
                            break;
                        case 9: {
                            // With the test API enabled the synchronous path is taken only when a
                            // caller waits for the result; without the test API it is taken
                            // whenever the document is headless.
                            if (PropertyAccess.isEnabled(ViewerSettings.javascriptTestAPI, document.instanceName)) {
                                if (command.isWaitingForResult()) {
                                    // Flushing painting before and after gotoNextPageNow means
                                    // pending painting is finished both before the page change and
                                    // after it by the time this command completes.
                                    document.flushPainting();
                                    document.gotoNextPageNow(command.argument);
                                    document.flushPainting();
                                } else {
                                    // On the other path gotoNextPage is called without any
                                    // flushing.
                                    document.gotoNextPage(command.argument);
                                }
                            } else {
                                if (document.isHeadless()) {
                                    document.flushPainting();
                                    document.gotoNextPageNow(command.argument);
                                    document.flushPainting();
                                } else {
                                    document.gotoNextPage(command.argument);
                                }
                            }
                            break;
                        }
                        case 10:
                            document.gotoPage(command.parameter);
                            break;
                        case 12:
                            document.setViewMode(command.argument);
                            break;
                        case 13:
                            document.setDisplayMode(command.argument);
                            break;
                        case 14:
                            document.selectPage(command.parameter);
                            break;
                        case 15:
                            document.setTilt(command.parameter);
                            break;
                        case 16: {
                            document.setZoom(command.parameter);
                            break;
                        }

                        case 17:
                            document.cancelDrawing(command.argument);
                            break;

                        case 18:
                            document.fitPage(false, false);
                            break;

                        case 19:
                            document.fitWidth(false, false);
                            break;

                        case 20:
                            // Codes 20 to 30 change rotation or flip the page and then call
                            // refreshCursor, so the cursor is updated after each orientation
                            // change; saveAs under code 48 is followed by the same call.
                            document.rotate(command.parameter);
                            document.refreshCursor();
                            break;
                        case 21:
                            document.rotateClockwise(command.parameter);
                            document.refreshCursor();
                            break;
                        case 22:
                            document.rotateCounterClockwise(command.parameter);
                            document.refreshCursor();
                            break;
                        case 23:
                            document.resetRotation(command.parameter);
                            document.refreshCursor();
                            break;
                        case 24:
                            document.rotateLeft(command.parameter);
                            document.refreshCursor();
                            break;
                        case 25:
                            document.rotateRight(command.parameter);
                            document.refreshCursor();
                            break;
                        case 26:
                            document.rotateUpsideDown(command.parameter);
                            document.refreshCursor();
                            break;
                        case 27:
                            document.flipHorizontal(command.parameter);
                            document.refreshCursor();
                            break;
                        case 28:
                            document.flipVertical(command.parameter);
                            document.refreshCursor();
                            break;
                        case 29:
                            document.rotateFlipClockwise(command.parameter);
                            document.refreshCursor();
                            break;
                        case 30:
                            document.rotateFlipCounterClockwise(command.parameter);
                            document.refreshCursor();
                            break;

                        case 31:
                            document.goFirst();
                            break;

                        case 32:
                            document.goFirstTwoPages();
                            break;

                        case 33:
                            document.goLast();
                            break;

                        case 34:
                            document.goBack();
                            break;

                        case 35:
                            document.goForward();
                            break;

                        case 36: {
                            document.selectSrgb(command.argument);
                            break;
                        }
                        case 37: {
                            document.selectCmyk();
                            break;
                        }
                        case 38: {
                            document.selectCmykToRgb(command.argument);
                            break;
                        }
                        case 39: {
                            document.selectNoColorProfile();
                            break;
                        }
                        case 40:
                            document.setMousePosition(command.argument);
                            break;

                        case 41:
                            document.moveMouseToPage();
                            break;

                        case 42:
                            document.moveMouseToAnnotation();
                            break;

                        case 43: {
                            // Code 43 casts values and secondValues to String arrays and colors
                            // and secondColors to Color arrays; a mismatched type throws
                            // ClassCastException, which the inner catch stores on the command and
                            // logs.
                            document.prepareOpenPages((String[]) command.values, (Color[]) command.colors, (String[]) command.secondValues, (Color[]) command.secondColors);
                            break;
                        }

                        case 48:
                            document.saveAs(command.parameter, command.secondParameter);
                            document.refreshCursor();
                            break;

                        case 49:
                            document.saveAsSvg(command.parameter, command.secondParameter);
                            break;

                        case 52:
                            // Codes 52, 68 and 69 pick an overload by the runtime type of payload:
                            // byte[], String or URL; any other type, including null, matches no
                            // branch and the command does nothing.
                            if (command.payload instanceof byte[]) {
                                document.prepareLogin((byte[]) command.payload);
                            } else if (command.payload instanceof String) {
                                document.prepareLogin((String) command.payload);
                            } else if (command.payload instanceof URL) {
                                document.prepareLogin((URL) command.payload);
                            }
                            break;

                        case 53:
                            document.loadDecodeTables(command.rawTarget, command.target);
                            break;

                        case 54:
                            // Code 54 runs the prepare step first and the update second, in that
                            // order, within one command.
                            document.prepareUpdateDecodeTables();
                            document.updateDecodeTables();
                            break;

                        case 55:
                            document.updateDecodeTablesFromFile(command.parameter, command.secondParameter);
                            break;

                        case 57:
                            // The tile rectangle is unpacked from bounds into x, y, width and
                            // height; a null bounds throws NullPointerException, which is caught,
                            // stored on the command and logged.
                            document.startTile(command.bounds.x, command.bounds.y, command.bounds.width, command.bounds.height, command.parameter, command.argument);
                            break;

                        case 58:
                            document.hideSplashScreen(command.parameter);
                            break;

                        case 59: {
                            document.setMouseCursor((String) command.payload);
                            break;
                        }
                        case 60: {
                            // Code 60 and the other codes using this pattern (124, 125, 126, 127,
                            // 135, 173, 179 and 193) run only when a caller waits: the result is
                            // stored and the command marked while its monitor is held, then
                            // notifyAll wakes the caller. Without a waiter the code is only logged
                            // and the document is not called.
                            if (command.isWaitingForResult()) {
                                final Command command2 = command;
                                synchronized (command2) {
                                    try {
                                        // getMouseCursor receives the payload cast to String; a
                                        // non-String payload throws ClassCastException, which is
                                        // caught here and recorded with markFailed rather than
                                        // reaching the outer handler.
                                        command2.setResultText(document.getMouseCursor((String) command2.payload));

                                        command2.markSucceeded();
                                    } catch (Throwable e2) {
                                        command2.markFailed(e2);
                                    }
                                    command2.notifyAll();
                                }
                            } else {
                                jiLogManager.logText(document.instanceName,
                                        "Cannot run command " + command.code + " without waiting for result");
                            }
                            break;
                        }
                        case 61: {
                            document.setHighlightWordMatches(command.argument, command.secondArgument);
                            break;
                        }
                        case 62: {
                            // Codes 62 and 129 call prepareScaledUrl with the same target and
                            // secondTarget and differ only in the last flag: true for 62, false
                            // for 129.
                            document.prepareScaledUrl(command.target, command.secondTarget, true);
                            break;
                        }
                        case 63: {
                            document.reopen(command.parameter);
                            break;
                        }
                        case 64: {
                            document.setDocumentTitle((String) command.payload);
                            break;
                        }
                        case 65: {
                            document.setHighlightBorderFlags(command.thirdArgument);
                            break;
                        }
                        case 66: {
                            document.prepareOpenWatermarkURL(command.target, command.parameter);
                            break;
                        }
                        case 67: {
                            document.clearDocument();
                            break;
                        }
                        case 68:
                            if (command.payload instanceof byte[]) {
                                document.prepareOpenWatermark((byte[]) command.payload);
                            } else if (command.payload instanceof String) {
                                document.prepareOpenWatermark((String) command.payload);
                            } else if (command.payload instanceof URL) {
                                document.prepareOpenWatermark((URL) command.payload);
                            }
                            break;
                        case 69:
                            if (command.payload instanceof byte[]) {
                                document.prepareOpenFilter((byte[]) command.payload);
                            } else if (command.payload instanceof String) {
                                document.prepareOpenFilter((String) command.payload);
                            } else if (command.payload instanceof URL) {
                                document.prepareOpenFilter((URL) command.payload);
                            }
                            break;
                        case 70: {
                            // The cache size update is called with true as its second argument
                            // from this dispatcher.
                            document.updateCacheMaxSize(command.argument, true);
                            break;
                        }
                        case 71: {
                            document.prepareOpenImagePlugins((String[]) command.values);
                            break;
                        }
                        case 72: {
                            document.setDocInfoProxy(command.payload);
                            break;
                        }
                        case 73: {
                            document.setOptionsProxy(command.payload);
                            break;
                        }
                        case 74: {
                            document.fitToArea();
                            break;
                        }

                        case 75:
                            document.fitWidthRotate();
                            break;

                        case 76: {
                            document.digestFiles(command.argument);
                            break;
                        }
                        case 78: {
                            document.writeFilesWithMetaInfo(command.rawTarget, command.argument);
                            break;
                        }
                        case 79: {
                            document.writeFiles(command.data, command.target, command.argument);
                            break;
                        }
                        case 80: {
                            document.updateViewRegion(command.secondParameter);
                            break;
                        }
                        case 81: {
                            document.renderPage(command.target, command.options, command.parameter);
                            break;
                        }
                        case 82: {
                            document.paintPageImmediately(command.parameter);
                            break;
                        }
                        case 83: {
                            document.addLayer(command.values, command.argument);
                            break;
                        }
                        case 84: {
                            document.removeLayer(command.data, command.argument);
                            break;
                        }
                        case 86: {
                            // payload must be an int array here; any other type throws
                            // ClassCastException and is handled by the inner catch.
                            document.setDecodeBuffer((int[]) command.payload);
                            break;
                        }
                        case 87: {
                            document.saveDocument(command.rawTarget, command.parameter);
                            break;
                        }
                        case 90: {
                            document.prepareOpenImages((String[]) command.values);
                            break;
                        }
                        case 91: {
                            document.setViewInfoProxy(command.payload);
                            break;
                        }
                        case 92: {
                            document.prepareOpenFonts((String[]) command.values, (Color[]) command.secondValues);
                            break;
                        }

                        case 93: {
                            document.drawWatermarks(command.secondParameter, command.data, command.argument, command.parameter);
                            break;
                        }
                        case 94: {
                            document.waitUntilPageLoaded(command.parameter);
                            break;
                        }
                        case 96: {
                            document.killIdleThreads();
                            break;
                        }

                        case 97: {
                            document.runSocketCommand(command.target, command.argument);
                            break;
                        }
                        case 98: {
                            document.setSocketHandler((String) command.payload);
                            break;
                        }

                        case 99: {
                            document.saveDocumentImages(command.argument, command.secondArgument);
                            break;
                        }
                        case 100: {
                            document.saveDocumentText(command.thirdArgument);
                            break;
                        }

                        case 101: {
                            document.savePdf(command.argument, command.parameter);
                            break;
                        }

                        case 102: {
                            document.addHighlight(command.argument);
                            break;
                        }

                        case 103: {
                            document.removeHighlight();
                            break;
                        }
                        case 104: {
                            document.getHighlights();
                            break;
                        }
                        case 105: {
                            document.getHighlightCount();
                            break;
                        }
                        case 106: {
                            document.getGhostHighlight(command.argument);
                            break;
                        }
                        case 107: {
                            document.setGhostHighlight(command.argument);
                            break;
                        }
                        case 108: {
                            document.setHighlightAnnotation(command.argument);
                            break;
                        }
                        case 109: {
                            document.getHighlightAnnotation();
                            break;
                        }

                        case 110: {
                            document.getAllHighlights();
                            break;
                        }

                        case 111: {
                            document.showMenu(command.parameter);
                            break;
                        }
                        case 112: {
                            document.getCurrentViewIndex();
                            break;
                        }
                        case 113: {
                            document.setCurrentViewIndex(command.argument, command.secondArgument, command.extraArgument, command.additionalArgument);
                            break;
                        }

                        case 114: {
                            document.waitAfterDecode(command.argument);
                            break;
                        }

                        case 115: {
                            document.setVisibleExpert(command.parameter, command.secondParameter);
                            break;
                        }
                        case 116: {
                            document.getPageImpl(command.argument, command.secondArgument);
                            break;
                        }
                        case 117: {
                            document.drawWatermarkSurround(command.argument, command.secondArgument, command.thirdArgument);
                            break;
                        }
                        case 118: {
                            document.setPainterInfoProxy(command.argument);
                            break;
                        }

                        case 119: {
                            document.checkAnnotationsPresent();
                            break;
                        }

                        case 120: {
                            document.setDocumentCursor(command.cursor, command.parameter);
                            break;
                        }
                        case 121: {
                            document.unfreezeDocument();
                            break;
                        }
                        case 122: {
                            document.redraw();
                            break;
                        }
                        case 123: {
                            document.setSelectable(command.parameter, command.argument);
                            break;
                        }

                        case 124: {
                            if (command.isWaitingForResult()) {
                                final Command command2 = command;
                                synchronized (command2) {
                                    try {
                                        command2.setResultObject(document.createViewIndex(command2.target, command2.argument));

                                        command2.markSucceeded();
                                    } catch (Throwable e2) {
                                        command2.markFailed(e2);
                                    }
                                    command2.notifyAll();
                                }
                            } else {
                                jiLogManager.logText(document.instanceName,
                                        "Cannot run command " + command.code + " without waiting for result");
                            }
                            break;
                        }

                        case 125: {
                            if (command.isWaitingForResult()) {
                                final Command command2 = command;
                                synchronized (command2) {
                                    try {
                                        command2.setResultObject(document.getViewAnnotations(command2.target, command2.argument, command2.secondArgument));

                                        command2.markSucceeded();
                                    } catch (Throwable e2) {
                                        command2.markFailed(e2);
                                    }
                                    command2.notifyAll();
                                }
                            } else {
                                jiLogManager.logText(document.instanceName,
                                        "Cannot run command " + command.code + " without waiting for result");
                            }
                            break;
                        }

                        case 126: {
                            if (command.isWaitingForResult()) {
                                final Command command2 = command;
                                synchronized (command2) {
                                    try {
                                        command2.setResultText(document.getMouseCursorAt(command2.target, command2.argument));

                                        command2.markSucceeded();
                                    } catch (Throwable e2) {
                                        command2.markFailed(e2);
                                    }
                                    command2.notifyAll();
                                }
                            } else {
                                jiLogManager.logText(document.instanceName,
                                        "Cannot run command " + command.code + " without waiting for result");
                            }
                            break;
                        }

                        case 127: {
                            if (command.isWaitingForResult()) {
                                final Command command2 = command;
                                synchronized (command2) {
                                    try {
                                        command2.setResultObject(document.clearViewRelatedHighlights());

                                        command2.markSucceeded();
                                    } catch (Throwable e2) {
                                        command2.markFailed(e2);
                                    }
                                    command2.notifyAll();
                                }
                            } else {
                                jiLogManager.logText(document.instanceName,
                                        "Cannot run command " + command.code + " without waiting for result");
                            }
                            break;
                        }

                        case 128: {
                            document.searchNext(false, command.parameter, false);
                            break;
                        }
                        case 129: {
                            document.prepareScaledUrl(command.target, command.secondTarget, false);
                            break;
                        }
                        case 130: {
                            document.setTextHighlightAnnotations();
                            break;
                        }

                        case 131: {
                            document.getAllHighlightFileNames();
                            break;
                        }

                        case 132: {
                            // data is cast to SearchListener and passed with target, two
                            // parameters and two search options; a data object of another type
                            // throws ClassCastException into the inner catch.
                            document.markTextOnAllPages((SearchListener) command.data, command.target, command.parameter, command.secondParameter, command.searchOption, command.secondSearchOption);
                            break;
                        }
                        case 133: {
                            document.clearQueue(command.parameter);
                            break;
                        }
                        case 134: {
                            ViewerUtil.setUnderlineColor((String) command.payload);
                            break;
                        }
                        case 135: {
                            if (command.isWaitingForResult()) {
                                final Command command2 = command;
                                synchronized (command2) {
                                    try {
                                        command2.setResult(document.getHighlightFileNames(command2.target, command2.argument));

                                        command2.markSucceeded();
                                    } catch (Throwable e2) {
                                        command2.markFailed(e2);
                                    }
                                    command2.notifyAll();
                                }
                            } else {
                                jiLogManager.logText(document.instanceName,
                                        "Cannot run command " + command.code + " without waiting for result");
                            }
                            break;
                        }
                        case 136: {
                            document.paintPdfAnnotations();
                            break;
                        }
                        case 137: {
                            document.waitUntilPageQueued(command.target, command.argument);
                            break;
                        }
                        case 138: {
                            // Code 138 calls cancel on the document's cancelHandler field
                            // directly; a null handler throws NullPointerException, which is
                            // caught and recorded by the inner catch.
                            document.cancelHandler.cancel();
                            break;
                        }
                        case 139: {
                            document.setHighlightBorderFlag(command.parameter);
                            break;
                        }
                        case 141: {
                            document.markWordsOnPage((String[]) command.values, (SearchTerm2) command.data, command.secondParameter);
                            break;
                        }
                        case 142: {
                            document.markListTextOnPage(command.thirdArgument);
                            break;
                        }
                        case 143: {
                            // Codes 143, 152 and 153 act only when the document has an
                            // interactionHandler and do nothing otherwise; 152 and 153 also pass
                            // the document itself as the last argument.
                            if (document.interactionHandler != null) {
                                document.interactionHandler.performCancel();
                            }
                            break;
                        }

                        case 144: {
                            document.setCurrentBackground(command.parameter);
                            break;
                        }

                        case 145: {
                            // Codes 145 and 148 hand the whole command to the document rather than
                            // individual fields.
                            document.showStatusMessage(command);
                            break;
                        }

                        case 148: {
                            document.sendHyperlinkMessage(command);
                            break;
                        }

                        case 149: {
                            document.setPageOpaque(command.parameter, command.target);
                            break;
                        }
                        case 150: {
                            document.repaintImmediately();
                            break;
                        }
                        case 151: {
                            document.setMousePoints(command.parameter, command.secondParameter);
                            break;
                        }
                        case 152: {
                            if (document.interactionHandler != null) {
                                document.interactionHandler.handleMouseClick(command.data, command.argument, document);
                            }
                            break;
                        }
                        case 153: {
                            if (document.interactionHandler != null) {
                                document.interactionHandler.handleMouseRelease(command.data, command.argument, document);
                            }
                            break;
                        }
                        case 154: {
                            document.setDpi(command.parameter);
                            break;
                        }
                        case 155: {
                            document.goBackInHistory();
                            break;
                        }
                        case 157: {
                            document.openFromData((byte[]) command.data, command.argument);
                            break;
                        }
                        case 158: {
                            document.setEpubStyleSheet(command.argument);
                            break;
                        }

                        case 159: {
                            // data must be a boolean array for this call; any other type throws
                            // ClassCastException into the inner catch.
                            document.setDocConfigProxy(command.argument, (boolean[]) command.data);
                            break;
                        }
                        case 160: {
                            document.runDrawImmediatePageCallback(command.parameter);
                            break;
                        }
                        case 161: {
                            document.goToPageExpert(command.parameter);
                            break;
                        }
                        case 162: {
                            // Codes 162 and 163 both call stepPage, with 1 and 2 respectively.
                            document.stepPage(1);
                            break;
                        }
                        case 163: {
                            document.stepPage(2);
                            break;
                        }
                        case 164: {
                            document.prepareOpenPagesURL(command.argument);
                            break;
                        }
                        case 165: {
                            document.setEnabledHighlightModes(command.argument);
                            break;
                        }
                        case 166: {
                            document.getEnabledHighlightModes(command.target);
                            break;
                        }
                        case 167: {
                            document.setMultiThreadedDecoding(command.parameter);
                            break;
                        }
                        case 168: {
                            Object obj = command.payload;
                            // payload is cast to ActionEvent and passed after a fixed 0 and null;
                            // a payload of another type throws ClassCastException, caught by the
                            // inner catch.
                            document.fireImageMouseClickedEvent(command.target,
                                    0, null,
                                    (ActionEvent) obj);
                            break;
                        }

                        case 169: {
                            document.setCurrentPageExpert(command.parameter);
                            break;
                        }
                        case 170:
                        // Codes 170 and 171 share one case and make the same goToPageItem call.
                        case 171: {
                            document.goToPageItem(command.argument, command.parameter, command.secondParameter);
                            break;
                        }
                        case 172: {
                            document.exportToEpub(command.parameter, command.target);
                            break;
                        }
                        case 173: {
                            if (command.isWaitingForResult()) {
                                final Command command2 = command;
                                synchronized (command2) {
                                    try {
                                        command2.setResultObject(document.getCurrentViews());

                                        command2.markSucceeded();
                                    } catch (Throwable e2) {
                                        command2.markFailed(e2);
                                    }
                                    command2.notifyAll();
                                }
                            } else {
                                jiLogManager.logText(document.instanceName,
                                        "Cannot run command " + command.code + " without waiting for result");
                            }
                            break;
                        }

                        case 175: {
                            document.setImageScale(command.argument);
                            break;
                        }

                        case 176: {
                            document.reconstructPdfInfo((PageList) command.payload);
                            break;
                        }
                        case 177: {
                            document.prepareOpenPreDocURL((DocumentSource) command.data, command.target, command.argument);
                            break;
                        }
                        case 178: {
                            document.disposeRange();
                            break;
                        }

                        case 179: {
                            if (command.isWaitingForResult()) {
                                final Command command2 = command;
                                synchronized (command2) {
                                    try {
                                        // isAnnotationSelected receives the payload as a String,
                                        // and its boolean answer is boxed before being stored as
                                        // the result.
                                        command2.setResult(new Boolean(document.isAnnotationSelected((String) command2.payload)));
                                        command2.markSucceeded();
                                    } catch (Throwable e2) {
                                        command2.markFailed(e2);
                                    }
                                    command2.notifyAll();
                                }
                            } else {
                                jiLogManager.logText(document.instanceName,
                                        "Cannot run command " + command.code + " without waiting for result");
                            }
                            break;
                        }

                        case 180: {
                            document.removeHighlighter();
                            break;
                        }

                        case 181: {
                            document.addHighlighter();
                            break;
                        }

                        case 182: {
                            // Code 182 unpacks values by position: index 0 as a Boolean, index 1
                            // as a String and index 2 unchanged; an array with fewer than three
                            // elements throws ArrayIndexOutOfBoundsException, caught by the inner
                            // catch.
                            document.setRectHighlightAnnotation((Boolean) command.values[0], (String) command.values[1],
                                    command.values[2]);
                            break;
                        }

                        case 184: {
                            document.zoomOut();
                            break;
                        }

                        case 185: {
                            document.zoomIn();
                            break;
                        }

                        case 186: {
                            document.setResizable(command.parameter);
                            break;
                        }
                        case 187: {
                            document.setDpiScale(command.argument);
                            break;
                        }

                        case 188: {
                            document.setPageInfoJson();
                            break;
                        }

                        case 189: {
                            // Codes 189, 191, 192, 194, 195, 196 and 198 store a result directly,
                            // without taking the command's monitor or calling notifyAll, and they
                            // run whether or not a caller waits.
                            command.setResultText(document.getDocumentPageSize(command.parameter));
                            break;
                        }

                        case 190: {
                            document.goToPageLabel((String) command.payload);
                            break;
                        }

                        case 191: {
                            command.setResultText(document.getPageBoundsJson());
                            break;
                        }

                        case 192: {
                            // highlightOnPageScaled receives target, secondTarget, thirdArgument,
                            // bounds and extraArgument unchanged, and its return value becomes the
                            // command's result object.
                            command.setResultObject(document.highlightOnPageScaled(command.target, command.secondTarget, command.thirdArgument, command.bounds, command.extraArgument));
                            break;
                        }

                        case 193:
                            if (command.isWaitingForResult()) {
                                final Command command2 = command;
                                synchronized (command2) {
                                    try {
                                        command2.setResult(document.isPageSupported(command2.target, command2.argument));
                                        command2.markSucceeded();
                                    } catch (Throwable e2) {
                                        command2.markFailed(e2);
                                    }
                                    command2.notifyAll();
                                }
                            } else {
                                jiLogManager.logText(document.instanceName,
                                        "Cannot run command " + command.code + " without waiting for result");
                            }
                            break;

                        case 194: {
                            command.setResultObject(document.getPageTextJson(command.target, command.secondTarget, command.options));
                            break;
                        }

                        case 195: {
                            command.setResultObject(document.getScrollMapping(command.target, command.secondTarget));
                            break;
                        }

                        case 196: {
                            command.setResultObject(document.zoomInPaint(command.target, command.secondTarget));
                            break;
                        }

                        case 197: {
                            document.flattenHighlightOnPage();
                            break;
                        }

                        case 198: {
                            command.setResultText(document.getJustifyJson());
                            break;
                        }
                        // Unknown codes are ignored; the command is still released, and disposed
                        // unless a caller waits, in the finally block.
                        default:
                            break;

                    }
                }
            } catch (Throwable e) {
                // The throwable is stored on the command and logged under the document's instance
                // name, or under an empty name if document is null, then execution continues to
                // the trace line, so one failing document call does not end the drain loop.
                if (command != null) {
                    command.setException(e);
                }
                if (document != null) {
                    jiLogManager.handleException(document.instanceName, e);
                } else {
                    jiLogManager.handleException("", e);
                }
            }
            if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                jiLogManager.logText(document.instanceName,
                        (document.documentName + ": Document:" +
                                " Processed command: " + parentCommand));
            }
        } catch (Exception e) {
            // Only an exception escaping the outer block reaches here, for example one raised by
            // the trace logging; it is printed to standard error rather than passed to the log
            // manager.
            e.printStackTrace();
        } finally {
            if (command != null) {
                // Release runs on every exit path. A command with a waiting caller is left
                // undisposed for that caller; any other command is disposed here.
                command.release();
                if (!command.isWaitingForResult()) {
                    command.dispose();
                }
            }
            document.processingCommand = false;
        }
    }

    /**
     * Returns true only on a thread currently inside run, because run sets the thread-local to
     * true on entry and removes it on exit; on any other thread get returns null and the method
     * returns false.
     */
    public static boolean isProcessorThread() {
        Boolean value = processorThreadFlag.get();
        if (value == null) {
            return false;
        } else {
            return value;
        }
    }
}
