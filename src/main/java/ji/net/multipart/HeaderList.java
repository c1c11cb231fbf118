/*
 * Collection of headers keyed by name in an ordered map, one header per name: adding a header
 * whose name is present replaces the earlier one and returns it. Lookups by name give the Header
 * object, its main value or one of its parameters. writeTo writes each stored header in map order.
 * setAll copies every valid header from an HTTP message, and isChunked caches its answer in a
 * tri-state field.
 */
package ji.net.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;

import ji.http.HttpMessage;
import ji.logging.jiLogger;
import app.util.OrderedCaseMap;

public class HeaderList implements Headers {
    private OrderedCaseMap headers;
    /**
     * -1 means not yet determined, 1 chunked, 0 not chunked.
     */
    private int transferEncodingCache = -1;
    private jiLogger logger;
    
    public HeaderList(jiLogger logger) {
        headers = new OrderedCaseMap(false, true, false);
        this.logger = logger;
    }
    
    @Override
    public Iterator iterator() {
        // Walks the names but yields the Header for each; remove does nothing.
        return new Iterator() {
                   Iterator keys = headers.keySet().iterator(); 

                   @Override
                   public boolean hasNext() {
                       return keys.hasNext();
                   }

                   @Override
                   public Object next() {
                       return HeaderList.this.get((String)keys.next());
                   }

                   @Override
                   public void remove() {}
               };
    }
    
    public boolean isEmpty2() {
        return headers.isEmpty();
    }
    
    @Override
    public Header add(Header h) {
        // Headers built without a name or parsed value are rejected with an
        // IllegalArgumentException.
        if (!h.isValid()) {
            throw new IllegalArgumentException("Invalid content header: missing id or value - " + ((h == null) ? "null" : h.toString()));
        }
        // Returns the header previously stored under the same name, or null.
        return (Header)headers.put(h.getName(), h);
    }
    
    @Override
    public void setAll(HttpMessage msg) {
        Enumeration headerIds = msg.getHeaderNames();
        Header contentHeader = null;
        String h = null;
        while (headerIds.hasMoreElements()) {
            h = (String)headerIds.nextElement();
            // Each name's value text is parsed into a ContentHeader, and those that are not valid
            // are skipped instead of making add throw.
            contentHeader = new ContentHeader(h, msg.getHeaderValue(h));
            if (contentHeader.isValid()) {
                this.add(contentHeader);
            }
        }
    }
    
    @Override
    public boolean contains(String id) {
        return headers.containsKey(id);
    }
    
    @Override
    public Header get(String id) {
        return (Header)headers.get(id);
    }
    
    @Override
    public String getValue(String id) {
        Header _header = (Header)headers.get(id);
    
        return (_header == null) ? null : _header.getValue();
    }
    
    @Override
    public boolean hasValue(String id, String value) {
        // True when the header exists and has the named parameter; the header's main value is not
        // consulted.
        return (getParam(id, value) != null);
    }
    
    @Override
    public String getParam(String id, String param) {
        String value = null;
        Header _h = (Header)headers.get(id);
        
        if (_h != null) {
            value = _h.getParam(param);
        }
        return value;
    }
    
    /**
     * A parameter "size=12" yields 12. A missing header or parameter throws missingValue, and
     * non-numeric text throws invalidValue naming the text.
     */
    @Override
    public long getLongParam(String id, String param) throws MultipartFormatException {
        String value = getParam(id, param);
        long _return = -1;
        
	if (value == null) {
            throw MultipartFormatException.missingValue(id + ": " + param);
        }
        try { _return = Long.parseLong(value); }
        catch (NumberFormatException nfe) {
            throw MultipartFormatException.invalidValue(id + ": " + param + "=" + value);
        }
        
        return _return;
    }
    
    @Override
    public String toString() {
        String _return = null;

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            writeTo(os);
            os.flush();
            _return = os.toString();
            os.close();
        }
        catch (IOException ioe){}
        // Stays null if writing the headers failed.
        return _return;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        Iterator _it = headers.values().iterator();
        while (_it.hasNext()) {
            ((Header)_it.next()).writeTo(os);
        }
    }
    
    @Override
    public boolean isEmpty() {
        // True only when Content-Disposition is present and its value is "attachment" in any case.
        if (headers.containsKey("Content-Disposition")) {
            Header h = (Header)headers.get("Content-Disposition");
            
            if (h != null) {
                return "attachment".equalsIgnoreCase(h.getValue());
            }
        }
        return false;
    }
    
    @Override
    public boolean isChunked() {
        // With no Content-Transfer-Encoding header the cache stays -1, so later calls look again;
        // once the header is found, the answer is fixed.
        if (transferEncodingCache == -1) {
           Header h = (Header)headers.get("Content-Transfer-Encoding");
           
           if (h != null) {
               transferEncodingCache = ("chunked".equalsIgnoreCase(h.getValue())) ? 1 : 0;
           }
        }
        return (transferEncodingCache == 1);
    }
    
    public void clear() {
        headers.clear();
    }
}
