package app.clip;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

/**
 * Utility class for handling clipboard operations, e.g. putting strings or images into clipboard
 * and getting strings from clipboard.
 */
public class ClipboardManager {

    private String tag;
    /**
     * Every transferable this class placed on the clipboard that has not yet lost ownership. It is
     * static so clearClipboard covers all instances. Every access also locks on the list, so
     * check-then-clear stays atomic.
     */
    private static List<Transferable> pending = Collections.synchronizedList(new ArrayList<Transferable>());

    /**
     * Constructor.
     * @param tag the tag for logging purpose
     */
    public ClipboardManager(String tag) {
        this.tag = tag;
    }

    /**
     * Owns its image only while it owns the clipboard. After losing ownership the image is
     * dropped, and getTransferData throws IOException instead of returning null.
     */
    private static class OwnedImageTransferable implements Transferable, ClipboardOwner {

        DataFlavor[] flavors = { DataFlavor.imageFlavor };
        private Image image;

        public OwnedImageTransferable(Image image) {
            this.image = image;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            for (DataFlavor available : getTransferDataFlavors()) {
                if (flavor.equals(available)) {
                    return true;
                }
            }
            return false;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return flavors;
        }

        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
            if (isDataFlavorSupported(flavor)) {
                if (image != null) {
                    return image;
                } else {
                    throw new IOException("Clipboard data already removed");
                }
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        /**
         * Unregister first so clearClipboard no longer counts this entry, then flush and drop the
         * image, which is no longer needed on the clipboard.
         */
        public void lostOwnership(Clipboard c, Transferable t) {
            unregister(this);
            ViewerUtil.flushImageOptional(image, true);
            image = null;
        }
    }

    /**
     * a StringSelection that unregisters itself when it loses clipboard ownership.
     */
    private static class OwnedStringSelection extends StringSelection {

        public OwnedStringSelection(String data) {
            super(data);
        }

        /**
         * Leaves the registry, then keeps StringSelection's own handling.
         */
        public void lostOwnership(Clipboard c, Transferable t) {
            unregister(this);
            super.lostOwnership(c, t);
        }
    }

    private static class OwnedHtmlTransferable extends HtmlTransferable implements ClipboardOwner {

        public OwnedHtmlTransferable(String html, String plain) {
            super(html, plain);
        }

        /**
         * Only leaves the registry; the html and plain strings stay referenced by this object.
         */
        public void lostOwnership(Clipboard clipboard, Transferable transferable) {
            unregister(this);
        }
        
    }

    /**
     * unregisters a Transferable object as clipboard owner.
     * @param transferable the transferable object
     */
    private static void unregister(Transferable transferable) {
        // Same lock as clearClipboard, so a removal cannot fall between its isEmpty check and
        // clear.
        synchronized (pending) {
            pending.remove(transferable);
        }
    }

    /**
     * register a Transferable object as clipboard owner.
     * @param transferable the transferable object
     */
    private static void register(Transferable transferable) {
        synchronized (pending) {
            pending.add(transferable);
        }
    }

    /**
     * replaces the clipboard contents with empty contents if this class still owns any of it.
     */
    public static final void clearClipboard() {
        // Content is replaced only while something of ours is registered, so text copied by other
        // programs is left alone. The placeholder offers no flavors and has no owner. The registry
        // is cleared here, whenever the lostOwnership callbacks arrive.
        synchronized (pending) {
            if (!pending.isEmpty()) {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return false;
                    }

                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[0];
                    }

                    public Object getTransferData(DataFlavor flavor)
                        throws UnsupportedFlavorException, IOException {
                        throw new UnsupportedFlavorException(flavor);
                    }
                }, null);
                pending.clear();
            }
        }
    }

    /**
     * Copy a text to Clipboard
     * @param s the text to be copied
     */
    public final void copyText(String s) {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            OwnedStringSelection ss = new OwnedStringSelection(s); //use extended stringselection
            // The selection is both contents and owner, so it receives lostOwnership. It is
            // registered only after setContents succeeds, so a failed copy leaves nothing behind.
            // Failures are logged under tag, not thrown.
            clipboard.setContents(ss, ss);
            register(ss);
        } catch (Exception ex) {
            jiLogManager.handleException(tag, ex);
        }
    }

    /**
     * Copy a html to Clipboard
     * @param html the html to be copied
     * @param plain the plain to be copied
     */
    public final void copyHtml(String html, String plain) {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            OwnedHtmlTransferable ss = new OwnedHtmlTransferable(html, plain);
            // Same order as copyText: set contents with itself as owner, then register.
            clipboard.setContents(ss, ss);
            register(ss);
        } catch (Exception ex) {
            jiLogManager.handleException(tag, ex);
        }
    }

    /**
     * Get the String residing on the clipboard.
     *
     * @return any text found on the Clipboard; if none found, return an empty String.
     */
    public final String pasteText() {
        String result = "";
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // On an empty clipboard, non-text contents or any failure, the result stays "" and the
            // error is logged under tag.
            Transferable contents = clipboard.getContents(clipboard);
            if (contents != null) {
                result = (String) contents.getTransferData(DataFlavor.stringFlavor);
            }
        } catch (Exception ex) {
            jiLogManager.handleException(tag, ex);
        }
        return result;
    }

    /**
     * Places an image on the system clipboard.
     * @param image the image to place onto the clipboard
     */
    public static final void copyImage(Image image) {
        // Unlike copyText, there is no try block: a clipboard failure propagates to the caller,
        // and nothing is registered.
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        OwnedImageTransferable ss = new OwnedImageTransferable(image);
        clipboard.setContents(ss, ss);
        register(ss);
    }
}
