/*
 * Provides a list of attachment references read from an XML document at a URL. On its first call,
 * getItems fetches the URL, parses it with AttachmentListHandler and caches the result as an
 * array; later calls and getAlternates return that same array. writeDocument does nothing. isReady
 * stays true until a fetch has produced an empty list.
 */
package app.document;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.net.DataSourceLoader;
import ji.parser.xml.XmlHandler;
import ji.parser.xml.XmlParser;
import app.util.ConnectionOptions;
import app.util.UrlReader;
import app.util.ViewerUtil;

/**
 * A DocumentWriter implementation that reads its list of attachments from an
 * XML document at a URL.
 */
public class XmlDocumentSource implements DocumentWriter {

    private final URL url;
    private final String clientId;
    private ImageRef[] documents;

    public XmlDocumentSource(URL url, String clientId) {
        this.url = url;
        this.clientId = clientId;
    }

    @Override
    public boolean isReady() {
        // Returns true when a URL is set and either nothing has been fetched yet or the fetch
        // found attachments. A document with no attachments makes it false for good.
        return (url != null) && ( (documents == null) || (documents.length != 0));
    }

    @Override
    public ImageRef[] getItems() throws Exception {
        // the URL is only read once.
        if (documents != null){
            return documents;
        }
        // if we have data to process
        if (url != null) {
            URLConnection conn = UrlReader.openConnectionWithAccept(url, null, false, clientId, new ConnectionOptions.RequestConfigurator(clientId));
            InputStream inputStream = conn.getInputStream();
            AttachmentListHandler handler = new AttachmentListHandler();
            try {
                // Without a charset argument, InputStreamReader decodes the body with the platform
                // default charset.
                XmlParser.parse(handler, new InputStreamReader(inputStream));
            } finally {
                inputStream.close();
            }

            List<ImageRef> attachments = handler.getAttachments();
            // The list is null when no attachment element appeared. An empty array is stored
            // instead, so the cache check stops later refetching.
            if (attachments == null) {
                documents = new ImageRef[0];
            } else {
                // Our viewer expects an ImageRef[]
                documents = attachments.toArray(new ImageRef[0]);
            }
            return documents;
        }
        // Only reached when url is null; nothing is cached, so every call returns null.
        return null;
    }

    @Override
    public ImageRef[] getAlternates() throws Exception {
        return getItems();
    }

    @Override
    public void writeDocument(ImageRef sel, OutputStream out, DataSourceLoader loader) throws Exception {
    }

    /**
     * XmlHandler that collects the attachment entries of the XML document.
     */
    public class AttachmentListHandler implements XmlHandler {

        /**
         * Appended to the normalized document id to form each attachment's key.
         */
        private final String attachMarker = "#attach=";
        private List<ImageRef> attachments;

        @Override
        public void startElement(String name, Hashtable<String, String> attributes) throws Exception {

            if (name == null) {
                return;
            }

            if (name.equals("document")) {
                return;
            } else if (name.equals("pages")) {
            } else if (name.equals("page")) {
            } else if (name.equals("attachments")) {
            } else if (name.equals("attachment")) {
                // The list is created on the first attachment element, even if that element lacks
                // a displayName.
                if (attachments == null) {
                    attachments = new ArrayList<ImageRef>();
                }

                // add a record for each attachment that has a display name.
                String displayName = attributes.get("displayName");
                // Attachments without a displayName are skipped entirely.
                if (displayName != null) {

                    displayName = ViewerUtil.decode(displayName, 4);

                    String docId = ViewerUtil.decode(attributes.get("docId"), 4);
                    String attachKey = ViewerUtil.normalizeId(docId) + attachMarker;

                    int attachIndex = 0;
                    String attachIndexS = attributes.get("attachIndex");
                    if((attachIndexS != null) && (attachIndexS.length() > 0)){
                        // Converts the one-based index to zero-based, so "3" becomes 2. A missing
                        // or empty value gives 0, and a non-numeric value throws
                        // NumberFormatException out of startElement.
                        attachIndex = Integer.valueOf(attachIndexS).intValue()-1;
                    }

                    // The tooltip is always the display name.
                    String tooltip = displayName;// default to display name

                    String extension = attributes.get("extension");
                    String mimetype = attributes.get("mimetype");
                    String iconbase = attributes.get("iconbase");

                    // Build the Image reference
                    ImageRef ir = new ImageRef(attachIndex, null, attachKey, displayName, displayName, tooltip, mimetype, extension, false, clientId);
                    attachments.add(ir);
                }
            }
        }

        @Override
        public void startDocument() throws Exception {
        }

        @Override
        public void endDocument() throws Exception {
        }

        @Override
        public void characters(String str) throws Exception {
        }

        @Override
        public void endElement(String name) throws Exception {

        }

        /**
         * Returns null until the first attachment element has been seen.
         */
        public List<ImageRef> getAttachments() {
            return attachments;
        }
    }
}
