/*
 * Wraps a single AbstractExtension.runLoad call with status reporting. Before the call it sets an
 * operation message built from a localized message and the mime type's label, then notifies the
 * listener. Afterwards it sets the operation message to the saved value and sends a closing status
 * event.
 */
package ji.ext;

import java.awt.Canvas;

import app.document.Document2;
import ji.res.Messages;
import app.util.ThreadUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

public class ExtensionLoader extends Canvas {

    private String id = null;

    /**
     * Creates a loader with the given identifier.
     *
     * @param ID identifier
     */
    public ExtensionLoader(String ID) {
        super();
        this.id = ID;
    }

    /**
     * Load the extension.
     */
    public void load(AbstractExtension ext, int mimeType, String URI, String sessionKey,
                     Document2 doc, StatusListener2 listener, String idx, boolean secFlag, Object[] args)
        throws Exception {
        String opMsg = "";
        try {
            // Without a listener neither status event is sent and no message is built, but the
            // operation message is still read and then set again in the finally block.
            if (listener != null) {
                ThreadUtil.setOperationMessage(Messages.getMessage(710, idx) + " " + Messages.getLabel(mimeType + "", idx));
                listener.statusChanged(new StatusEvent(this, 9, "..."));
            }

            // Message put back once loading has finished
            opMsg = ThreadUtil.getOperationMessage(idx);

            ext.runLoad(URI, sessionKey, mimeType, doc, listener, idx, secFlag, args);
        } finally {
            ThreadUtil.setOperationMessage(opMsg);

            if (listener != null) {
                listener.statusChanged(new StatusEvent(this, 13, ""));
            }
        }
    }

    /**
     * Disposal.
     */
    public void dispose() throws Exception {
    }
}
