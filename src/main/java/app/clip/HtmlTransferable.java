/*
 * Offers one HTML fragment on the clipboard in four flavors, with a separate plain-text version
 * for the string flavor. The constructor fills the flavor list once, and each flavor method reads
 * from it. getTransferData picks its answer by representation class.
 */
package app.clip;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * this class provides a Transferable object, so that HTML source code can be put into 
 * system clipboard.
 */
public class HtmlTransferable implements Transferable {

    private String html = null;
    private String plain = null;
    
    /**
     * Insertion order is the order in which flavors are offered, with stringFlavor first.
     */
    private List flavors= new ArrayList();

    public HtmlTransferable(String html, String plain) {
        super();
        
         // If a DataFlavor cannot be built, the stack trace is printed and the constructor still
         // finishes, keeping only the flavors added before the failure.
         try {
            flavors.add(DataFlavor.stringFlavor);
            flavors.add(new DataFlavor("text/html;class=java.lang.String"));
            flavors.add(new DataFlavor("text/html;class=java.io.Reader"));
            flavors.add(new DataFlavor("text/html;charset=unicode;class=java.io.InputStream"));
        } catch(ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }

        this.html = html;
        this.plain = plain;
    }
    
    /**
     * The cast is needed because the list is raw.
     */
    public DataFlavor[] getTransferDataFlavors() {
        return (DataFlavor[]) flavors.toArray(new DataFlavor[flavors.size()]);
    }

    /**
     * Membership uses DataFlavor.equals, so a request must match one of the registered flavors.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavors.contains(flavor);
    }

    /**
     * stringFlavor is tested first because its representation class is also String, so the later
     * String branch would otherwise return html instead of plain. The InputStream bytes use the
     * "unicode" charset that the flavor declares. If html is null, Reader and InputStream requests
     * throw NullPointerException.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException 
    {
        if(flavor.equals(DataFlavor.stringFlavor))
            return plain;
        else
            if(String.class.equals(flavor.getRepresentationClass()))
                return html;
            else
                if(Reader.class.equals(flavor.getRepresentationClass()))
                    return new StringReader(html);
            	else
                if(InputStream.class.equals(flavor.getRepresentationClass()))
                    return new ByteArrayInputStream(html.getBytes(Charset.forName("unicode")));
                else
                    throw new UnsupportedFlavorException(flavor);
    }
}
