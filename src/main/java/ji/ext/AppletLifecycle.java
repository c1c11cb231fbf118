/*
 * Ties an applet instance to extension lifecycle callbacks and logs each step under the given log
 * name. releaseResources and shutdown2 both lead to releaseAppletResources, which logs the current
 * thread and drops the applet reference. Once that reference is null, releaseResources matches no
 * instance id and returns false. The window callbacks do nothing.
 */
package ji.ext;

import java.awt.Window;

import viewer.applet.ViewONE_AppletImpl;

import valritor.logging.jiLogManager;

public class AppletLifecycle implements ExtensionLibrary, ResourceHolder, LifecycleListener {

    private ViewONE_AppletImpl applet;
    private Object lock = new Object();

    private String logName;

    public AppletLifecycle(ViewONE_AppletImpl applet, String logName) throws Exception {
        this.applet = applet;
        this.logName = logName;
    }

    @Override
    public boolean isLibraryOK(Object[] args, String logName) throws Exception {
        log("Testing library");
        throw new NullPointerException();
    }

    @Override
    public boolean releaseResources(String instanceId) {
        log("releaseResources(String parentId) called");

        try {
            // Only the matching applet instance is released; a null applet or a different id falls
            // through to return false.
            if (applet != null && applet.getInstanceId().equals(instanceId)) {
                releaseAppletResources();
                return true;
            }
        } catch (Exception e) {
            // Any exception, such as one from getInstanceId, is logged only when tracing, and the
            // method returns false.
            log("An exception occurred when releasing resources: " + e.getMessage());
        }
        return false;
    }

    private void releaseAppletResources() {
        log("releaseResources() called");

        try {
            Thread t = Thread.currentThread();
            log("releaseResources thread=" + t.getName());
        } catch (UnsatisfiedLinkError ule) {
            log("UnsatisfiedLinkError when trying to use native method");
        } catch (Exception e) {
            log("problem when removing ourselves as a shutdown callback from " + "external DLL");
        }

        if (applet != null) {
            applet = null;
        }
    }

    @Override
    public void shutdown2() {
        Thread t = Thread.currentThread();
        log("shutdown() called thread=" + t.getName());

        // Unlike releaseResources, shutdown releases without checking any instance id.
        releaseAppletResources();

    }

    /**
     * Writes only when isTrace(TRACE) or isTrace(TRACE_SHUTDOWN_DIALOG) holds; otherwise the message is dropped.
     */
    private void log(String msg) {
        if (jiLogManager.isTrace(jiLogManager.TRACE) ||
                jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG)) {
            jiLogManager.logText(logName, msg);


        }

    }

    @Override
    public void onWindowOpened(Window window) {
    }

    @Override
    public void onWindowClosed(Window window) {
    }

}
