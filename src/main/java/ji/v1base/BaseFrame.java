package ji.v1base;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.v1event.FrameListener;

import valritor.logging.jiLogManager;

/**
 *  Base class for Frames - utility functions.
 *
 */
public class BaseFrame extends Frame {
    /** Listener told when the frame closes. */
    private FrameListener listener = null;
    /** Flag for closure or exit */
    private boolean exitOnClose = false;
    /** Flag for being active in resources closing */
    private boolean closing = false;
    /** The close handler to respond to the close window event **/
    private CloseHandler closeHandler = null;

    /**
     * Get the container, to avoid ambiguity between overrides in the class being constructed
     */
    public Container getContainer(){
        return this;
    }
	
    /**
     *  Constructor for the base frame.
     */
    public BaseFrame() {
        super();
        closeHandler = new CloseHandler();
        // Kept in a field so releaseResources can remove it again.
        addWindowListener( closeHandler );
    }

    /**
     * Constructor for the base frame providing a Title.
     */
    public BaseFrame( String title) {
        super(title);
        closeHandler = new CloseHandler();
        addWindowListener( closeHandler );
    }

	/**
	 * The creator of this frame.
	 */
	public final void setListener (FrameListener creator) {
		listener = creator;
	}


    /**
     *  Hides the frame and releases its resources.
     *
     */
    public void dispose() {
        // Hide first - failures are ignored
        try {
            // Exceptions are swallowed so that release always runs.
            setVisible(false);
        } catch (Exception e) {
            // Expected to fail sometimes
        }
        // Release - which calls super.dispose() itself
        release();
    }

    /**
     * Respond to window closing event.
     */
    public void onWindowClosing() {
        try {
            if(listener != null){
                // The listener is cleared after being told, so releaseResources does not tell it a
                // second time.
                listener.setActive(exitOnClose);
            }
            listener = null;

            // Only with exitOnClose set does closing hide, dispose and end the JVM; otherwise the
            // window stays open and the listener was only informed.
            if (exitOnClose) {
                setVisible(false);
                dispose();
                System.exit(0);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(null,ex);
        }
    }

	
    /**
     * Release the listener, the close handler and the native resources.
     *
     */
    public void release(){
        releaseResources( true );
    }

    /**
     * Release resources with or without releasing the native resources as well
     * @param disposeNative Whether the native resources should also be disposed
     */
    public void releaseResources( boolean disposeNative ){
        try {
            // Guards against re-entry while a release is running; reset at the end so a later call
            // runs again.
            if (!closing) {
                closing = true;

                // Each step has its own try so that one failure does not skip the remaining steps.
                try{
                    if(listener != null){
                        listener.setActive(exitOnClose);
                    }
                    listener = null;
                }catch(Exception e){
                    jiLogManager.handleException("",e);
                }

                try{
                    if( closeHandler != null ){
                        removeWindowListener( closeHandler );
                        closeHandler = null;
                    }
                }catch(Exception e){
                    jiLogManager.handleException("",e);
                }

                try {
                    if (disposeNative){
                        try {
                            // The native peer is removed before Frame.dispose; this calls the
                            // Frame version, not the override above.
                            super.removeNotify();
                            super.dispose();
                        }
                        catch (Exception e) {
                            jiLogManager.handleException("", e);
                        }
                    }
                }
                catch (Exception e) {
                	jiLogManager.handleException("",e);
                }
                closing = false;
            }
        } catch (Exception ex) {
            jiLogManager.handleException(null, ex);
        }
    }

    /** Whether closing is allowed; false here. */
    protected boolean allowsClose(){
        return false;
    }

    /**
     * Window adapter to respond to the close event.
     */
    class CloseHandler extends WindowAdapter{
        @Override
        public void windowClosing(WindowEvent e){
            onWindowClosing();
        }
    }
}
