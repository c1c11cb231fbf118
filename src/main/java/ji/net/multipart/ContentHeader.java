/*
 * Parses and writes one MIME-style header line. Both constructors feed the value text through
 * parse. Parse keeps the undecoded text, splits off the main value at the first ';' when an '='
 * follows it, and collects name=value parameters. The main value and each parameter pass through
 * decodeText, which removes line breaks and decodes "=?charset?B|Q?text?=" encoded words. writeTo
 * goes the other way: it turns non-ASCII values into one UTF-8 Base64 encoded word and folds each
 * parameter onto its own continuation line, and toString renders through it. Validity is fixed at
 * construction, and header lists check it before accepting a header.
 */
package ji.net.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import ji.logging.jiLogger;
import app.util.Base64Encoder;
import app.util.OrderedCaseMap;
import app.util.QuotedPrintable;

/**
 * A single MIME header: the name is kept in name, the main value in value, the undecoded
 * text in rawValue and any ";name=value" parameters in params.
 */
public class ContentHeader implements Header {

    /**
     * Header name as given, or the text before the first colon; the line-parsing constructor does
     * not trim it.
     */
    private String name;
    /**
     * Main value after encoded-word decoding; for "form-data; name=\"f\"" it holds "form-data".
     */
    private String value;
    /**
     * Text handed to parse, before decoding and before the parameters are split off.
     */
    private String rawValue;
    /**
     * Stays null until parse finds a parameter section or setParam is called; getParam and writeTo
     * treat null as no parameters.
     */
    private OrderedCaseMap params;
    private boolean valid;

    /**
     * Builds a header from a known name and value text; it is valid only when the name is non-null
     * and parse produced a value.
     */
    public ContentHeader(String name, String rawValue) {
        this.name = name;
        parse(rawValue, null);
        valid = (this.name != null && value != null);
    }

    /**
     * Builds a header from a whole "Name: value" line. Without a colon the whole line becomes the
     * name and the header stays invalid. With a colon it is valid even when the value is empty.
     * For "Content-Type: text/plain" the name is "Content-Type" and "text/plain" is parsed.
     */
    public ContentHeader(String value, jiLogger logger) {
        valid = false;
        int index = value.indexOf(":");
        if (index != -1) {
            name = value.substring(0, index);
            // Skips the colon; surrounding whitespace is trimmed, and a line ending at the colon
            // gets an empty value.
            if (value.length() > name.length() + 1) {
                // Reassigns the parameter, not the field; parse then sets the field from the
                // trimmed text.
                value = value.substring(name.length() + 1);
                parse(value.trim(), logger);
            }
            else parse("", logger);
            valid = true;
        }
        else name = value;
    }

    @Override
    public void setParam(String key, String value) {
        // The map is created on first use, so a header built without parameters can still gain
        // them, such as the boundary added to a content type.
        if (params == null) {
            params = new OrderedCaseMap(false, true, true);
        }
        params.put(key,value);
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    /**
     * Case-sensitive: only names beginning with an uppercase X match.
     */
    public boolean isExtensionHeader() {
        return name.startsWith("X");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean hasParam(String value) {
        // Compares the argument with the main value, ignoring case under English rules; two nulls
        // count as a match.
        if (value == null && this.value == null) {
            return true;
        }
        if (value == null) {
            return false;
        }
        return value.toLowerCase(Locale.ENGLISH).equals(this.value.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public String getRawValue() {
        return rawValue;
    }

    @Override
    public String getParam(String key) {
        String _return = null;

        if (params != null) {
            _return = (String)params.get(key);
        }
        return _return;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        // For one parameter the output is "Content-Type:
        // multipart/mixed;\r\n\tboundary=\"b1\"\r\n", with each parameter starting on a line
        // folded with CRLF and a tab.
        if (name != null) {
            // The name and fixed separators use the platform default charset, while values go
            // through encodeValue and come out as UTF-8.
            os.write(name.getBytes());
            os.write(": ".getBytes());
        }
        if (value != null) { 
            os.write(encodeValue(value));
        }
        if (params != null) {
            os.write(";".getBytes());
            // Parameters are written in the map's iteration order and always quoted; a null value
            // gives an empty pair of quotes.
            Iterator _i = params.keySet().iterator();
            String key;
            String value;
            while (_i.hasNext()) {
                key = (String)_i.next();
                value = (String)params.get(key);
                
                os.write("\r\n\t".getBytes());
                os.write(key.getBytes());
                os.write("=\"".getBytes());
                if (value != null) {
                    os.write(encodeValue(value));
                } 
                os.write("\"".getBytes());
            }
        }
        os.write("\r\n".getBytes());
    }

    @Override
    public String toString() {
        // Renders the header as it would be written to a stream; the fallback string is used only
        // if writing throws.
        try { 
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            writeTo(os);
            os.flush();
            return os.toString();
        }
        catch (IOException ioe) {}

        return super.toString() + ":  Error in Content Header";
    }

    /**
     * When no '=' follows a ';', the whole text is the value, so "text/plain; charset" keeps the
     * ';' inside the value. Otherwise the part before the first ';' is the value and the rest is
     * split into parameters.
     */
    private void parse(String value, jiLogger logger) {
        rawValue = value;
        this.value = value;
        int index = this.value.indexOf(";");
        if (index == -1 || value.indexOf('=', index) == -1) {
            this.value = decodeText(this.value, logger);
            return;
        }
        this.value = decodeText(this.value.substring(0, index).trim(), logger);
        
        // A text ending right after its ';' yields a value but leaves params null.
        if (value.length() > index + 1) {
            params = new OrderedCaseMap(false, true, true);
            String sub = rawValue.substring(index + 1);
            String param = null;
            String _value = null;
            int pos;
                    
            // Splitting on CR, LF and tab as well as ';' lets folded parameter lines separate
            // parameters too.
            StringTokenizer st = new StringTokenizer(sub, ";\r\n\t");
            
            String token = null;
            while (st.hasMoreTokens()) {
                token = st.nextToken();

                
                // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c". A token
                // without '=', or one ending at its '=', leaves param null and is skipped below.
                pos = token.indexOf('=');
                if (pos != -1) {
                    if (pos + 1 != token.length()) {
                        param = token.substring(0, pos);
                        _value = token.substring(pos + 1);
                    }
                    else continue;
                }
                
                if (param == null || _value == null) {
                    continue;
                }

                // One leading quote is dropped, then one trailing quote if present: "\"x\"" and
                // "\"x" both become x, and "\"\"" becomes empty.
                _value = _value.trim();
                if (_value.startsWith("\"")) {
                    _value = _value.substring(1);
                    if (_value.endsWith("\"")) {
	                 if (_value.length() == 1) {
		              _value = "";
	                 }
	                 else {
		                _value = _value.substring(0, _value.length() - 1);
	                 }
                    }
                }
                // Names are trimmed here, and decodeText runs on the unquoted value, so a
                // parameter can itself carry an encoded word.
                params.put(param.trim(), decodeText(_value, logger));
                // Reset so a later token lacking '=' does not reuse the previous pair.
                param = null;
                _value = null;
            }
        }
    }

    // Decodes encoded words of the form =?charset?B|Q?text?= in a header value
    private String decodeText(String text, jiLogger logger) {
        // Works on UTF-8 bytes, so CR and CRLF pairs are removed without splitting characters,
        // while a lone LF stays. If UTF-8 were unsupported, the text would be used unchanged.
        try { text = new String(removeLineBreaks(text.getBytes("UTF-8")), "UTF-8"); }
        catch (UnsupportedEncodingException e) {
             if (logger != null) {
                 logger.log("Unable to remove CRLF from header value", e);
             }
        }
         
	final int textLength = text.length();
        StringBuffer _return = new StringBuffer();
        char c = 0;
        char prevChar = 0;
        // index is the position of the next character to read.
        int index = 0;
        // Marks where the current field of an encoded word begins: just after "=?" for the
        // charset, then just after each following '?'.
        int tokenstart = -1;
        String charset = null, encoding = null, encodedText = null;
        boolean decode = false;
        // Set after an encoded word ends. The first space or tab after it is held in lastwhite
        // instead of being written, and it is written only if the next non-white character does
        // not start another encoded word. So "=?..?= =?..?=" joins the two decoded texts with no
        // space, while "=?..?= x" keeps the space.
        boolean skipwhite = false;
        char lastwhite = 0;

        while (index < textLength) {
            prevChar = c;
            c = text.charAt(index++);

            if (!decode) {
                switch (c) {
                    case '\t':  // white space
                    case ' ':
                        if (skipwhite) {
                            lastwhite = c;
                            skipwhite = false;
                        }
                        else {
                            _return.append(c);
                        }
                        break;

                    case '=':
                        // c2 keeps the '=' while c advances; a pair that is not "=?" is copied as
                        // both characters.
                        char c2 = c;
                        if (index < text.length()) {
                            c = text.charAt(index++);
                            if (c == '?') { // start of an encoded word
                                decode = true;
                                tokenstart = index;
                                lastwhite = 0; // whitespace between two encoded words is dropped
                                break;
                            }
                            // not a match? print any skipped whitespace
                            if (lastwhite != 0) {
                                _return.append(lastwhite);
                                lastwhite = 0;
                            }
                            _return.append(c2);
                            _return.append(c);
                        }
                        else {
                            // '=' at the end of the text
                            if (lastwhite != 0) {
                                _return.append(lastwhite);
                                lastwhite = 0;
                            }
                            _return.append(c);
                        }
						break;
						
					default:
						if (lastwhite != 0) {
							_return.append(lastwhite);
							lastwhite = 0;
						}
						_return.append(c);
						skipwhite = false;
						break;
				}

            }
            else {
                // Each stage waits for the next '?': first the charset, then the encoding letter,
                // then the encoded text, which ends at the first "?=".
                if (charset == null) {
                    if (c == '?') {
                        charset = text.substring(tokenstart, index - 1);
                        tokenstart = index;
                    }
                }
                else if (encoding == null) {
                    if (c == '?') {
                        encoding = text.substring(tokenstart, index - 1);
                        tokenstart = index;
                    }
                }
                else if (encodedText == null) {
                    // Requires at least one character of encoded text, so an immediate "?=" right
                    // after the encoding's '?' does not end the word.
                    if (index - 2 > tokenstart) {
                        if (prevChar == '?' && c == '=') {
                            encodedText = text.substring(tokenstart, index - 2);
                            decode = false;
                        }
                    }
                }
                if (encodedText != null) {
                    skipwhite = true;
                    // B selects Base64 and Q quoted-printable; the resulting bytes are read in the
                    // declared charset.
                    byte[] encodedBytes = encodedText.getBytes();
                    byte[] decodedBytes = null;
                    try {
		                if ("B".equalsIgnoreCase(encoding)) {
                            // decode
                            decodedBytes = Base64Encoder.decode(encodedBytes, 0, encodedBytes.length, -1);
		                }
                        else if ("Q".equalsIgnoreCase(encoding)) {
                            // quoted
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            OutputStream decodingStream = QuotedPrintable.decodingStream(os, charset);

                            decodingStream.write(encodedBytes);
                            decodingStream.flush();
                            decodedBytes = os.toByteArray();
                            decodingStream.close();
                        }
                        // Null bytes mean the encoding letter was neither B nor Q, and the whole
                        // word is rebuilt unchanged.
                        if (decodedBytes == null) {
                            _return.append("=?").append(charset).append('?').append(encoding).append('?').append(encodedText).append("?="); // just append the original text
                        }
                        else {
                            _return.append(new String(decodedBytes, charset));
                        }
                    }
                    catch(IOException ioe) {
                        if (logger != null) {
                            logger.log(encodedText, ioe);
                        }
                        _return.append(encodedText); // just append the original text
                    }
                    finally {
                        // Clears the word state so the next "=?" starts with a fresh charset,
                        // encoding and text.
                        encodedText = null;
                        decode = false;
                        encoding = charset = null;
                    }
                } 
            }
        }
        return _return.toString();
    }
    
    /**
     * Returns a copy without line breaks. A CR is dropped together with an LF right after it, and
     * a lone CR is dropped too, so "a\r\nb\rc" becomes "abc". The buffer is then trimmed to the
     * bytes kept.
     */
    private byte[] removeLineBreaks(final byte[] src) {
        byte[] buffer = new byte[src.length];
        int cnt = 0;
        
        // Copy all bytes but carriage returns and the line feeds that follow them
        for (int n = 0; n < src.length; n++) {
            switch (src[n]) 
            { 
                case 13:
                     // Skip the carriage return and a following line feed.
                     if (n + 1 < src.length && src[n + 1] == 10) {
                         n++;
                     }
                     break;
                
                default:
                     buffer[cnt++] = src[n];
            }
        }
        byte[] result = new byte[cnt];
        System.arraycopy(buffer,0,result,0,cnt);
        return result;
    }

    /**
     * A value with any character above 127 becomes one encoded word: "=?UTF-8?B?", then the Base64
     * text, then "?=". Pure ASCII values are written as they are, and either way the bytes are
     * taken as UTF-8.
     */
    private byte[] encodeValue(String value) {
        char[] _c = value.toCharArray();
        String encoding = "UTF-8";
        String encodedText = null;
        byte[] _return = null;
        
        boolean encode = false;
        
        for (int i = 0; i < _c.length; i++) {
            if (_c[i] > 127) {
                encode = true;
                break;
            }
        }
        if (encode) {
            StringBuffer buf = new StringBuffer();
            
            buf.append("=?").append(encoding).append("?");
            buf.append("B?").append(Base64Encoder.encode(value));
            buf.append("?=");
            
            encodedText = buf.toString();
        }
        else {
            encodedText = value;
        }
        try {
            _return = encodedText.getBytes(encoding);
        }
        catch(UnsupportedEncodingException uee) {
            _return = encodedText.getBytes();
        }
        
        return _return;
    }
}
