package ji.awt.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import app.document.Document2;
import valritor.logging.jiLogManager;

/**
 * Lets files be dropped on a document view: the first dropped file is opened in the view, at its
 * first page.
 */
public class FileDropSupport {

    /** Makes the document a drop target for files; false if that fails. */
    public static boolean install(final Document2 document, final String id) {
        try {
            new DropTarget(document, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
                @Override
                public void drop(DropTargetDropEvent event) {
                    try {
                        if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                            event.rejectDrop();
                            return;
                        }
                        event.acceptDrop(DnDConstants.ACTION_COPY);
                        List<?> files = (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                        if (!files.isEmpty()) {
                            document.openFile(((File) files.get(0)).toURI().toString(), 1);
                        }
                        event.dropComplete(true);
                    } catch (Exception e) {
                        jiLogManager.handleException(id, e);
                        event.dropComplete(false);
                    }
                }
            }, true);
            return true;
        } catch (Exception e) {
            jiLogManager.handleException(id, e);
            return false;
        }
    }
}
