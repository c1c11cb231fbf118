/*
 * Form-style access to the parts of a parsed multipart request. The constructor accepts only a
 * request part marked last, and initialize indexes its root-level children in a multi-value map by
 * the "name" parameter of Content-Disposition. Lookups then read from that map. Values come from
 * part names, decoded from URL and numeric-entity form. Files are parts carrying a filename
 * parameter, either directly or as children of a file item. dispose passes disposal on to the
 * request.
 */
package ji.net.multipart;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.AnnotationRegistry;
import app.util.LabelledData;
import app.util.MultiValueMap;
import app.util.MultiValueMap2;

public class MultipartParams {
    
    private MultipartPart request;
    private MultiValueMap params;
    
    /**
     * A null request, or one not marked last, leaves both request and params null.
     */
    public MultipartParams(MultipartPart request) {
        if (request != null && request.isLast()) { 
            this.request = request;
            initialize(null);
        }
    }
    
    public String getParameter(String name) throws IOException {
        String[] _values = getParameterValues(name);
        
        return (_values == null || _values.length == 0) ? null : _values[0];
    }
    
    /**
     * Non-root items are skipped. A file item contributes the names of its complete children and
     * any other item its own name, each run through decodeValue, so values come from part names
     * rather than part content.
     */
    public String[] getParameterValues(String name) throws IOException {
        ArrayList values = new ArrayList();
        List _formItems = params.getList(name);
        Iterator _it = null;
        List children;
        MultipartPart child;
        int i = 0, _size = 0;
        MultipartPart formItem = null;
        
        for (_it = _formItems.iterator(); _it.hasNext(); ) {
            formItem = (MultipartPart)_it.next();
            
            if (formItem != null && formItem.isRoot()) {
                if (formItem.isFile()) {
                    children = formItem.getChildList();
                    _size = children.size();
                    for (i = 0; i < _size; i++) {
                        child = (MultipartPart)children.get(i);
                        if (child.isComplete()) {
                            values.add(decodeValue(child.getName()));
                        }
                    }
                }
                else {
                    values.add(decodeValue(formItem.getName()));
                }
            }
        }
        
        // Gives an empty array when nothing matched.
        return (String[])values.toArray(new String[values.size()]);
    }
    
    public MultipartPart getFile(String name) throws IOException {
        MultipartPart[] _parts = getFiles(name);
        
        return (_parts == null || _parts.length == 0) ? null : _parts[0];
    }
    
    /**
     * Keeps every listed part that is not a form field, whether root or not.
     */
    public MultipartPart[] getFormItems(String name) throws IOException {
        ArrayList values = new ArrayList();
        List _formItems =  params.getList(name);
        Iterator _it = null;
        MultipartPart formItem = null;

        for (_it = _formItems.iterator(); _it.hasNext(); ) {
            formItem = (MultipartPart)_it.next();
            if (formItem != null && !formItem.isFormField()) {
                values.add(formItem);
            }
        }
        return (MultipartPart[])values.toArray(new MultipartPart[values.size()]);
    }
    
    /**
     * A file item is searched among its direct children only; other items count when their own
     * Content-Disposition has a filename parameter.
     */
    public MultipartPart[] getFiles(String name) throws IOException {
        ArrayList files = new ArrayList();
        List _formItems =  params.getList(name);
        Iterator _it = null;
        List children;
        MultipartPart child;
        int i = 0, _size = 0;
        MultipartPart formItem = null;

        for (_it = _formItems.iterator(); _it.hasNext(); ) {
            formItem = (MultipartPart)_it.next();
            if (formItem != null) {
                if (formItem.isFile()) {
                    children = formItem.getChildList();
                    _size = children.size();
                    for (i = 0; i < _size; i++) {
                        child = (MultipartPart)children.get(i);
                                
                        if (child.hasHeaderValue("Content-Disposition", "filename")) {
                            files.add(child);
                        }
                    }
                }
                else if (formItem.hasHeaderValue("Content-Disposition", "filename")) {
                    files.add(formItem);
                }
            }
        }
        return (MultipartPart[])files.toArray(new MultipartPart[files.size()]);
    }
    
    public MultiValueMap getParamMap() {
        return this.params;
    }
    
    /**
     * Builds one LabelledData per field name from the part's X-Trans-Key and X-Data-Label values
     * and its X-Trans-Code and X-Trans-Code-Val numbers. A missing header gives null or -1, and a
     * number that fails to parse also gives -1.
     */
    public AnnotationRegistry getTransactions() throws IOException {
        AnnotationRegistry data = new AnnotationRegistry();
        Iterator _it = null;
        MultipartPart2 child;
        Headers h = null;
        
        String _id = null,
               _name = null, 
               _value = null, 
               _label = null;
        int _envelope = -1, _vOrder = -1;
        Header _header = null;
        
        for (_it = params.keySet().iterator(); _it.hasNext(); ) {
            _id = (String)_it.next();
            child = (MultipartPart2)params.get(_id);
            _name = child.getName();
            
            h = child.getHeaders();
            
            _header = h.get("X-Trans-Key");
            _value = (_header == null) ? null : _header.getValue();
                    
            _header = h.get("X-Trans-Code");
            _envelope = (_header == null) ? -1 : parseInt(_header.getValue(), -1);
                    
            _header = h.get("X-Data-Label");
            _label = (_header == null) ? null : _header.getValue();
                    
            _header = h.get("X-Trans-Code-Val");
            _vOrder = (_header == null) ? -1 : parseInt(_header.getValue(), -1);
                    
            data.put(_id, new LabelledData(_id, _name,  _vOrder, _envelope, _value, _label));
        }
        
        return data;
    }
    
    /**
     * Lets a malformed numeric header fall back to the default instead of throwing.
     */
    private int parseInt(String text, int defaultVal) {
        try {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException nfe) {
            return defaultVal;
        }
    }
    
    /**
     * Maps each field name to the decoded values returned by getParameterValues.
     */
    public MultiValueMap2 getValuesMap() throws IOException {
        MultiValueMap2 valuesMap = new MultiValueMap2();
        Iterator _it = null;
        String _k = null;
        
        for (_it = params.keySet().iterator(); _it.hasNext(); ) {
            _k = (String)_it.next();
            valuesMap.put(_k, getParameterValues(_k));
        }
        return valuesMap;
    }

    public void dispose() {
        if (this.request != null) {
            this.request.dispose();
        }
    }
    
    /**
     * Rebuilds params from the given list, or from the request's children when the list is null.
     * Only root parts are indexed, keyed by the Content-Disposition "name" from
     * getHeaderOrDefault, so parts sharing a name collect under one key.
     */
    private void initialize(List values) {
        params = new MultiValueMap();
         
        List _values = values;
           
        if (values == null && request != null) { 
            _values = request.getChildList();
        }

        if (_values != null) {
            int i = 0, _size = _values.size();
            MultipartPart _part = null;
            for (; i < _size; i++) {
                _part = (MultipartPart)_values.get(i);
                if (_part.isRoot()) {
                    params.put(_part.getHeaderOrDefault("Content-Disposition", "name"), _part);
                }
            }          
        }
    }
    
    // URL-decodes the text and resolves numeric character entities (&#NN; and &#xNN;)
    private String decodeValue(String text) {
        StringBuffer _return = new StringBuffer();
        
        String decoded = text;
        // URL decoding runs first, so "%26%2365%3B" becomes "&#65;" and then 'A', and '+' becomes
        // a space. On failure the stack trace is printed and the text is kept.
        try { decoded = URLDecoder.decode(text, "UTF-8"); }
        catch (UnsupportedEncodingException uee) { uee.printStackTrace(); }
        
        char[] c = decoded.toCharArray();
        int pos = 0, start = 0, end = -1, length = c.length, next = 0, digits = 0, radix = 10;
        
        while (pos < length) {
            if (c[pos] == '&') {
                start = pos;
                end = pos + 1;
                while ((end < length) && (c[end] != ';')) {
                    end++;
                }
                
                // An '&' with no ';' after it copies the rest of the text unchanged and ends the
                // loop.
                if (start >= c.length || end >= c.length) {
                    _return.append(c, pos, end - pos);
                    pos = end + 1;
                    continue;
                }
                // "&;" has nothing inside it and is copied as is.
                if (start + 1 < end){
                    next = start + 2;
                    digits = end - next;
                    radix = 10;
                
                    // "&#65;" gives 'A' in base 10, and "&#x41;" gives 'A' in base 16.
                    if (c[start + 1] == '#') {
                        if (next < end && c[next] == 'x') {
                            radix = 16;
                            next++;
                        }
                    }
                    digits = end - next;
                    
                    // Named entities such as "&amp;", and digits that do not parse as in "&#xZZ;",
                    // are copied unchanged including the ';'.
                    if (digits > 0 && c[start + 1] == '#') {
                        try {
                            _return.append((char)Integer.parseInt(new String(c, next, digits), radix));
                        }
                        catch(NumberFormatException nfe) {
                            _return.append(c, start, end - start + 1);
                        }
                    }
                    else _return.append(c, start, end - start + 1); // not an entity so just append as is
                }
                else _return.append(c, start, end - start + 1);
                pos = end + 1;
            }
            else {
                _return.append(c[pos++]);
            }
        }
        return _return.toString();
    }
}
