package lorvarix.filter.email.msg;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import app.document.ViewerSettings;
import app.util.ByteArrayMatcher;
import app.util.CodePageMapper;
import app.util.QuotedPrintableWriter;

/**
 * Filters RTF input, writing its text and encapsulated HTML content.
 */
public class RtfFilterOutputStream extends FilterOutputStream {

    private final byte SPACE = 0x20;

    private final byte CARRIAGE_RETURN = 0x0D;
    private final byte LINE_FEED = 0x0A;

    private GroupStack groupStack;
    // 1 text, 3 escape, 4 hex literal, 501 token done, 502 token done after '}',
    // 503 token done with a following escape, 504 '<' read inside a token
    private int tokenState;
    private GroupStatus groupStatus;
    private ByteArrayOutputStream tokenBuffer; // buffer to collect token data while token state not final
    private long byteCount;
    private QuotedPrintableWriter charWriter;
    private ByteArrayOutputStream pendingBytes;
    private String defaultCharset = "windows-1252"; //default unless adjusted by charset specifications
    private String currentFontKey;
    private HashMap fontNames;
    private String encodingName = null;
    private boolean suppressOutput; //true if rtf content is being escaped from html
    private XmlTagMatcher xmlMatcher;
    private boolean xmlAllowed;

    public RtfFilterOutputStream(String emailID, OutputStream out) {
        super(out);
        fontNames = new HashMap();
        charWriter = new QuotedPrintableWriter(defaultCharset);
        suppressOutput = false;
        // Decides whether '<' in plain text starts tag testing and whether a lowercase 'x' starts
        // an XML skip.
        xmlAllowed = ViewerSettings.isBooleanSet(emailID, ViewerSettings.omitXMLContentFromEmail);
        // Must exist before pushGroup below, since currentEncoding walks the stack.
        groupStack = new GroupStack();
        tokenState = 1;
        pushGroup(2); //start of document, prior to reading first char
        tokenBuffer = new ByteArrayOutputStream();
        byteCount = 0;
    }

    @Override
    public void close() throws IOException {
        flush();
        super.close();
    }

    public void reset() {

    }

    /**
     * Only the array forms are filtered. The inherited write(int) passes each byte straight to
     * out.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        processBytes(b, off, len);
    }

    @Override
    public void write(byte[] b) throws IOException {
        processBytes(b, 0, b.length);
    }

    private void processBytes(byte[] b, int off, int len) throws IOException {
        int byteCode = -1;
        for (int i = off, j = off + len; i < j; i++) {
            groupStack.size();
            byteCount++; // NOTE: 0th byte is byteCount 1!
            switch (groupStatus.status) {
                case 0: // OUTSIDE_DOC
                    break;
                // The first byte is handled under status 0. A '{' here saves that status, so the
                // matching final '}' restores it and later bytes are ignored.
                case 2: // NEW_DOC
                    pushGroup(0);
                    // falls through: the character is handled as in an open group
                case 4: // OPEN_GROUP
                    switch (tokenState) {
                        case 3:
                        case 4:
                            if (pendingBytes != null) { //flush current pending buffer
                                charWriter.flushTo(out);
                                flushPendingBytes();//side effect pendingBytes = null;
                            }
                            handleControlByte(b[i]);
                            // A '<' ends the control word and starts testing for an HTML tag. The
                            // token is processed first so its effects apply before the tag state
                            // replaces the group status.
                            if (tokenState == 504) {
                                processToken();
                                pushGroup(14);
                            }
                            break;
                        default:
                            handleTextByte(b[i]);
                            break;
                    }
                    break;
                // Only braces are tracked. A nested '{' saves this same skip status, so skipping
                // lasts until the '}' that closes the group where it began.
                case 6: // SKIP_GROUP
                    switch (b[i]) {
                        case '{':
                            openGroup();
                            break;
                        case '}':
                            closeGroup();
                            break;
                    }
                    break;
                case 8: // HTML_GROUP
                    switch (tokenState) {
                        case 3:
                            handleControlByte(b[i]);
                            if (tokenState != 504) {
                                break;
                            }
                            processToken();
                            pushGroup(14);
                            // falls through: the byte is handled again in the new group
                        case 4:
                            if (pendingBytes != null) { //flush current pending buffer
                                charWriter.flushTo(out);
                                flushPendingBytes();//side effect pendingBytes = null;
                            }
                            handleControlByte(b[i]);
                            break;
                        default:
                            switch (b[i]) {
                                case '<':
                                    pushGroup(14);
                                    break;
                                case '\\':
                                    if (tokenState == 3) {
                                        processToken();
                                    }
                                    tokenState = 3;
                                    break;
                                case '{':
                                    openGroup();
                                    pushGroup(4);
                                    break;
                                case '}':
                                    closeGroup();
                                    break;
                                default:
                                    writeByte(b[i]);
                                    break;
                            }
                            break;
                    }
                    break;
                case 14: // HTML_TAG_TESTING
                    switch (b[i]) {
                        case '?':
                            pushGroup(12);
                            break;
                        case '!':
                            pushGroup(15);
                            break;
                        default:
                            // 'X' always starts an XML skip, but 'x' does so only when xmlAllowed
                            // is set. Any other byte re-emits the withheld '<' and enters the tag.
                            if ((xmlAllowed && b[i] == 'x')
                                    || (b[i] == 'X')) {
                                //this may be an inline XML declaration for an embedded jpeg200 or embedded
                                //content -- we can only test for printable xml content after the byte for 'x' has been read
                                pushGroup(16);
                                xmlMatcher = new XmlTagMatcher(b[i]);
                                break;
                            } else {
                                writeChar('<'); //flush < that was skipped
                                writeByte(b[i]); // this should be 'a'-'z' or 'A'-'Z' as the start of an html tag
                                pushGroup(10);
                                break;
                            }
                    }
                    break;
                // Just one '-' after "<!" is enough to enter comment skipping. Anything else is
                // written out with "<!", as in "<!DOCTYPE".
                case 15: // "<!" read, testing for a comment
                    if (b[i] == '-') {
                        pushGroup(13);
                    } else {
                        writeChar('<');
                        writeChar('!');
                        writeByte(b[i]);
                        pushGroup(10);
                    }
                    break;
                // Skips to the next '>', as in "<?...?>", then continues as OPEN_GROUP.
                case 12: // HTML_TAG_SKIP
                    if (b[i] == '>') {
                        pushGroup(4);
                    }
                    break;
                case 16: // XML_CONTENT_SKIP
                    if (xmlMatcher.matches(b[i])) {
                        pushGroup(4);
                    }
                    break;
                case 13: // HTML_TAG_SKIP_COMMENT
                    if (b[i] == '-') {
                        pushGroup(20);
                    }
                    break;
                // Comment skipping ends at "-->". Extra dashes keep state 21, so "--->" also ends
                // it, and skipping then resumes as OPEN_GROUP.
                case 20: // HTML_TAG_SKIP_COMMENT_CLOSING_1
                    if (b[i] == '-') {
                        pushGroup(21);
                    } else {
                        pushGroup(13);
                    }
                    break;
                case 21: // HTML_TAG_SKIP_COMMENT_CLOSING_2
                    if (b[i] == '>') {
                        pushGroup(4);
                    } else if (b[i] == '-') {
                        pushGroup(21);
                    } else {
                        pushGroup(13);
                    }
                    break;
                // Tag text is passed through until '>', which returns to HTML_GROUP. Control words
                // inside the tag are still decoded.
                case 10: // HTML_TAG_OPEN
                    switch (tokenState) {
                        case 3:
                        case 4:
                            handleControlByte(b[i]);
                            break;
                        default:
                            switch (b[i]) {
                                case '>':
                                    writeByte(b[i]);
                                    pushGroup(8);
                                    break;
                                default:
                                    handleTextByte(b[i]);
                                    break;
                            }
                            break;
                    }
                    break;
                case 50: // READING_FONT_TABLE
                    handleTextByte(b[i]);
                    break;
                // Every byte goes through handleControlByte, so font names gather as tokens. A '}'
                // closes the group here only when a token is pending; with an empty buffer it
                // becomes a one-byte token instead.
                case 51: // READING_FONT
                    handleControlByte(b[i]);
                    break;
                default:
                    throw new IOException("Unhandled RTF group status " + groupStatus);
            }
            // Any state above 500 means the token is complete. It is processed after the byte that
            // ended it, so that byte's own effect, such as a closed group, is already applied.
            if (tokenState > 500) {
                processToken();
            }

        }
    }


    private boolean matchesPrefix(byte[] src, byte[] toMatch) {
        return ByteArrayMatcher.bytesMatchPrefix(src, toMatch, true);
    }


    /**
     * True only for 'f' followed by an integer. For example, "f12" and "f-1" are true, while "f"
     * and "fs24" are false.
     */
    private boolean isFontNumber(byte[] bytes) {
        boolean ok = false;
        if (bytes.length > 1 && bytes[0] == 'f') {
            try {
                Integer.parseInt(new String(bytes, 1, bytes.length - 1, "UTF-8"));
                ok = true;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {

            }
        }
        return ok;
    }

    private boolean isDelimiter(byte b) {
        boolean ok = false;
        for (int i = 0; i < RtfConstants.escapeChars.length; i++) {
            ok = b == RtfConstants.escapeChars[i];
            if (ok) break;
        }
        return ok;
    }

    /**
     * handle text data (not escaped token)
     *
     * @param b
     * @throws IOException
     */
    private void handleTextByte(byte b) throws IOException {
        switch (b) {
            case '\\':
                tokenState = 3;
                break;
            case '{':
                openGroup();
                if (groupStatus.status == 50) {
                    pushGroup(51);
                } else {
                    pushGroup(4);
                }
                break;
            case '}':
                closeGroup();
                break;
            case '*':
            case LINE_FEED:
            case CARRIAGE_RETURN:
                // ignore
                break;
            // Without xmlAllowed, '<' in plain text is written as is.
            case '<':
                if (xmlAllowed) {
                    //may start an html tag or inline xml, tested with the next byte
                    pushGroup(14);
                    break;
                }
            default:
                writeByte(b);
                break;

        }

    }

    /**
     * In hex state, at most two bytes follow the quote; the second one completes the token.
     * Otherwise the byte either extends the control word or ends it.
     */
    private void handleControlByte(byte b) throws IOException {
        if (tokenState == 4) {
            int size = tokenBuffer.size();
            if (size == 2) {
                tokenBuffer.write(b);
                tokenState = 501;
            } else if (size == 1) {
                tokenBuffer.write(b);
            } else {
                throw new IllegalStateException("Invalid hex decode.");
            }

        } else {
            switch (b) {
                case '\\':
                    if (tokenBuffer.toByteArray().length == 0) {
                        tokenBuffer.write(b);
                        tokenState = 501;
                    } else {
                        tokenState = 503;
                    }
                    break;
                case '<':
                    tokenState = 504;
                    break;
                // An empty buffer means "\}" is a literal brace token. Otherwise the brace ends
                // the word and closes the group at once, before the word is processed.
                case '}':
                    if (tokenBuffer.size() == 0) { //was not in a token, this is a real close brace
                        tokenBuffer.write(b);
                        tokenState = 501;
                    } else {
                        closeGroup(); //the token is still in effect -- need to process closed group
                        tokenState = 502;
                    }
                    break;
                // With a word pending, the group is opened first, so the word's effects, for
                // example pushGroup(8), apply to the new inner group.
                case '{':
                    if (tokenBuffer.size() == 0) {
                        tokenBuffer.write(b);
                    } else {
                        openGroup(); //the token is still in effect -- need to process opened group
                        if (groupStatus.status == 50) {
                            pushGroup(51);
                        } else {
                            pushGroup(4);
                        }
                    }
                    tokenState = 501;
                    break;
                // Only in tokens that begin with '*' do these bytes end the token, giving the
                // two-byte forms matched as starTilde, starDash and starUnderscore.
                case '-':
                case '_':
                case '~':
                    tokenBuffer.write(b);
                    if (tokenBuffer.toByteArray()[0] != '*') {
                        //part of the current token; a token starting with '*' ends here
                        break;
                    }
                case LINE_FEED:
                case CARRIAGE_RETURN:
                case SPACE:
                    //end of escape
                    tokenState = 501;
                    break;
                // Falls through, so the quote itself is stored as the first byte of the hex token.
                case '\'':
                    //indicates a hexadecimal literal
                    tokenState = 4;
                default:
                    tokenBuffer.write(b);
                    break;

            }
        }
    }


    /**
     * Consumes and clears tokenBuffer. Branches are tested in order and only the first match
     * applies. An empty token returns early and leaves tokenState unchanged.
     */
    private void processToken() throws IOException {
        final byte[] TOKEN = tokenBuffer.toByteArray();
        tokenBuffer.reset();

        if (TOKEN.length == 0) return;

        if (ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.htmlRtf0, true)) {
            suppressOutput = false;
        } else if (ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.htmlRtf, false)) {
            suppressOutput = true;

        } else if ((TOKEN[0] == '*') && TOKEN.length == 1) {
            //do nothing, the void tag

        } else if ((ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.openBrace, false)
                || ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.closeBrace, false))
                && tokenState != 502) {
            writeByte(TOKEN[0]);
            tokenState = 3;

        } else if (ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.mhtmlTag, false)) {
            pushGroup(6);

        } else if (ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.htmlTag, false)
                && tokenState != 502) {
            // Under state 502 the '}' that ended this token has already closed its group, so no
            // HTML group is started for it.
            pushGroup(8);

        } else if (matchesPrefix(TOKEN, RtfConstants.starTilde)) {
            writeByte((byte) '~');

        } else if (matchesPrefix(TOKEN, RtfConstants.starDash)) {
            writeByte((byte) '-');

        } else if (matchesPrefix(TOKEN, RtfConstants.starUnderscore)) {
            writeByte((byte) '_');

        } else if (isDelimiter(TOKEN[0])) {
            writeByte(TOKEN[0]);

        } else if (TOKEN[0] == '\'') { //hex
            // A hex token is the quote plus two digits. For example, \'e9 gives the token "'e9"
            // and the pair "e9", which charWriter decodes later in its current charset.
            if (TOKEN.length >= 3) {
                //translate hex to char according to charset
                byte[] hexBytes = new byte[]{TOKEN[1], TOKEN[2]};
                charWriter.addHexPair(hexBytes);
            }

        } else if (ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.fontTable, false)) { //font table
            pushGroup(50);
            tokenState = 501;

        } else if (ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.field, false)) {
            pushGroup(6);
            tokenState = 501;

        } else if (tokenState != 504
                && ((groupStatus.status == 8) || (groupStatus.status == 10))
                && ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.par, false)) {
            //this replaces the <br> tag
            writeByte(CARRIAGE_RETURN);
            writeByte(LINE_FEED);

        } else if (ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.pn, false)
                || ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.starPn, false)) {
            pushGroup(6);
            tokenState = 501;

        } else if (ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.lang, false)) {
            // Takes the text after the first four bytes. It applies until the next openGroup or
            // closeGroup clears it.
            if (TOKEN.length > 4) {
                //specifies the language for the next RTF block
                setEncodingName(new String(TOKEN, 4, TOKEN.length - 4).trim());
            }

        } else if (isFontNumber(TOKEN)) {
            //if reading_font then set current font name, otherwise set group charset to specified font name
            if (groupStatus.status == 51) {
                currentFontKey = new String(TOKEN);
            } else {
                String fontName = (String) fontNames.get(new String(TOKEN));
                if (fontName != null) {
                    applyCharset(fontName);
                }
            }

        } else if (ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.fCharset, false)) {
            // Records the text after the fCharset prefix under the font key from the preceding
            // \fN, for example "f1". A later \f1 outside the font table applies that charset.
            if (groupStatus.status == 51 && currentFontKey != null) {
                String fontName = new String(TOKEN, RtfConstants.fCharset.length, TOKEN.length - RtfConstants.fCharset.length);
                fontNames.put(currentFontKey, fontName);
            }

        } else if (ByteArrayMatcher.bytesMatchPrefix(TOKEN, RtfConstants.ansiCpg, false)) {

            // The code page after the prefix becomes the default charset for groups pushed later.
            // A non-numeric value raises IOException.
            if (TOKEN.length > RtfConstants.ansiCpg.length) {
                String codePage = new String(TOKEN, RtfConstants.ansiCpg.length, TOKEN.length - RtfConstants.ansiCpg.length, "ASCII");
                try {
                    defaultCharset = CodePageMapper.getCharsetName(Integer.parseInt(codePage));
                    charWriter.setCharset(defaultCharset);
                } catch (NumberFormatException e) {
                    throw new IOException("Parse error for " + new String(TOKEN));
                }
            }
        }
        if (tokenState == 503) {
            //a new escape follows, so continue reading a token
            tokenState = 3;
        } else {
            tokenState = 1;
        }

    }

    private void writeChar(char c) throws IOException {
        if (suppressOutput) return;

        writeByte((byte) c);
    }

    /**
     * write byte, or if the group status has a charset, add bytes to pending buffer
     *
     * @param b
     * @throws IOException
     */
    private void writeByte(byte b) throws IOException {
        if (suppressOutput) return;
        if (groupStatus.status > 49) return; // no output while reading fonts
            // Any non-null group charset routes the byte through pendingBytes, which is decoded in
            // flushPendingBytes.
            if (groupStatus.charset == null) {
                out.write(b);

            } else {
                if (pendingBytes == null) {
                    pendingBytes = new ByteArrayOutputStream();
                }
                pendingBytes.write(b);
            }
    }


    /**
     * The writer is flushed before switching, so hex pairs already collected decode in the old
     * charset. A name that parseCharsetName rejects leaves the group unchanged.
     */
    private void applyCharset(String charsetName) throws UnsupportedEncodingException, IOException {
        charsetName = RtfConstants.parseCharsetName(charsetName);
        if (charsetName != null) {
            charWriter.flushTo(out);
            groupStatus.charset = charsetName;
            charWriter.setCharset(groupStatus.charset);
        }
    }

    private void setEncodingName(String name) {
        name = RtfConstants.parseFontCharsetName(name);
        if (name != null) {
            encodingName = name;
        }
    }

    /**
     * Replaces the current status rather than nesting it; only openGroup saves the previous status
     * on the stack. The new status takes its charset from currentEncoding(), and its own charset
     * is still null at that point.
     */
    private void pushGroup(int status) {
        groupStatus = new GroupStatus(status);
        groupStatus.charset = currentEncoding();
    }

    /**
     * Charset precedence: a pending \lang name, then this status's own charset, then the saved
     * statuses from the top of the stack down, then defaultCharset. Because defaultCharset starts
     * as windows-1252, a group normally gets a non-null charset.
     */
    private String currentEncoding() {
        String charset = encodingName;
        if (charset == null) charset = groupStatus.charset;
        if (charset == null) {
            int index = 0;
            int top = groupStack.size();
            while (charset == null && index < top) {
                charset = groupStack.peekAt(index++).charset;
            }
        }
        if (charset == null) charset = defaultCharset;
        return charset;
    }

    /**
     * Decodes in the group's charset and emits chars below 'þ' (254) as one byte each. Higher
     * chars, 'þ' and 'ÿ' included, become references; for example '€' (8364) becomes "&#8364;". An
     * unknown charset writes the raw bytes. pendingBytes is always null afterwards.
     */
    private void flushPendingBytes() throws IOException {
        if (pendingBytes == null || pendingBytes.size() == 0) return;
        try {
            char[] chars = new String(pendingBytes.toByteArray(), groupStatus.charset).toCharArray();
            String s = null;
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] < 'þ') {
                    out.write((byte) chars[i]);
                } else {
                    s = "&#" + Integer.toString((int) chars[i]) + ";";
                    out.write(s.getBytes());
                }
            }
        } catch (UnsupportedEncodingException e) {
            out.write(pendingBytes.toByteArray()); //just write as is
        }
        pendingBytes = null;
    }

    /**
     * Order matters. encodingName is cleared so a \lang does not leak into the new group. Buffered
     * text is flushed in the outer group's charset before the status is saved, and the caller then
     * pushes the inner status.
     */
    private void openGroup() throws IOException {
        encodingName = null;
        charWriter.setCharset(currentEncoding());
        charWriter.flushTo(out);
        flushPendingBytes();
        groupStack.push(groupStatus);
        charWriter.setCharset(currentEncoding());
    }

    /**
     * Flushes in the inner group's charset before restoring the outer status. An unbalanced '}'
     * makes pop throw IllegalStateException.
     */
    private void closeGroup() throws IOException {
        encodingName = null;
        charWriter.setCharset(currentEncoding());
        charWriter.flushTo(out);
        flushPendingBytes();
        groupStatus = groupStack.pop();
        charWriter.setCharset(currentEncoding());
    }

    private class GroupStatus {
        int status;
        String charset;

        public GroupStatus(int status) {
            this.status = status;
        }

        @Override
        public String toString() {
            final String PREF = "UNKNOWN(";
            final String SUFF = ")";
            String status = null;
            switch (this.status) {
                case 4:
                    status = "OPEN_GROUP";
                    break;
                case 6:
                    status = "SKIP_GROUP";
                    break;
                case 12:
                    status = "HTML_TAG_SKIP";
                    break;
                case 16:
                    status = "XML_CONTENT_SKIP";
                    break;
                case 10:
                    status = "HTML_TAG_OPEN";
                    break;
                case 13:
                    status = "HTML_TAG_SKIP_COMMENT";
                    break;
                case 14:
                    status = "HTML_TAG_TESTING";
                    break;
                case 8:
                    status = "HTML_GROUP";
                    break;
                case 0:
                    status = "OUTSIDE_DOC";
                    break;
                case 20:
                    status = "HTML_TAG_SKIP_COMMENT_CLOSING_1";
                    break;
                case 21:
                    status = "HTML_TAG_SKIP_COMMENT_CLOSING_2";
                    break;
                case 2:
                    status = "NEW_DOC";
                    break;
                case 50:
                    status = "READING_FONT_TABLE";
                    break;
                case 51:
                    status = "READING_FONT";
                    break;
                default:
                    status = PREF + this.status + SUFF;

            }

            return "GroupStatus [" + status + ", " + charset + "]";
        }

    }

    /**
     * Array-backed stack that starts at 10 entries and grows by 5. peekAt(0) is the top, and an
     * offset past the bottom throws.
     */
    private class GroupStack {
        private GroupStatus[] items = new GroupStatus[10];
        private int top = -1;

        GroupStack() {
        }

        void push(GroupStatus groupStatus) {
            top++;
            if (top == items.length) {
                GroupStatus[] newItems = new GroupStatus[items.length + 5];
                System.arraycopy(items, 0, newItems, 0, items.length);
                items = newItems;
            }
            items[top] = groupStatus;
        }

        GroupStatus pop() {
            GroupStatus value = peek();
            top--;
            return value;
        }

        GroupStatus peek() {
            GroupStatus value = null;
            if (top > -1) {
                value = items[top];
            } else {
                throw new IllegalStateException("Stack is empty.");
            }
            return value;
        }

        GroupStatus peekAt(int offset) {
            GroupStatus value = null;
            int m = top - offset;
            if (m > -1) {
                value = items[m];
            } else {
                throw new IllegalStateException("Invalid stack depth");
            }
            return value;
        }

        int size() {
            return top + 1;
        }

        @Override
        public String toString() {
            StringBuffer buff = new StringBuffer(getClass().getName());
            buff.append("[");
            for (int i = 0; i <= top; i++) {
                if (i > 0) buff.append(", ");
                buff.append(items[i]);
            }
            buff.append("]");

            return buff.toString();
        }
    }

    /**
     * Tracks bytes after the 'x' of "<x" and reports true once the skipped content should end.
     * State 16 is final and stays matched.
     */
    private class XmlTagMatcher {
        private int state = 0;

        public XmlTagMatcher(byte x) {

        }

        /**
         * For example, "<xml>data</xml>" skips through the closing '>'. A mismatch before "ml>" or
         * "ml/", as in "<xmp", ends the skip on the mismatching byte, and that byte is dropped
         * too.
         */
        public boolean matches(byte b) {
            switch (state) {
                case 0: //m or M
                    switch (b) {
                        case 'm':
                        case 'M':
                            state = 1;
                            break;
                        default:
                            state = 16;
                    }
                    break;
                case 1: //l or L
                    switch (b) {
                        case 'l':
                        case 'L':
                            state = 2;
                            break;
                        default:
                            state = 16;
                    }
                    break;
                case 2: //expect / or >
                    switch (b) {
                        case '>':
                            state = 10;
                            break;
                        case '/':
                            state = 3;
                            break;
                        default:
                            state = 16;
                    }
                    break;
                // After "ml/", whatever the next byte is ends the skip.
                case 3:
                    switch (b) {
                        case '>':
                            state = 16;
                            break;
                        default:
                            state = 16;
                    }
                    break;
                case 10:
                    switch (b) {
                        case '<':
                            state = 11;
                            break;
                        default:
                            state = 10;
                    }
                    break;
                case 11:
                    switch (b) {
                        case '/':
                            state = 12;
                            break;
                        default:
                            state = 10;
                    }
                    break;
                case 12:
                    switch (b) {
                        case 'x':
                        case 'X':
                            state = 13;
                            break;
                        default:
                            state = 10;
                    }
                    break;
                case 13:
                    switch (b) {
                        case 'm':
                        case 'M':
                            state = 14;
                            break;
                        default:
                            state = 10;
                    }
                    break;
                case 14:
                    switch (b) {
                        case 'l':
                        case 'L':
                            state = 15;
                            break;
                        default:
                            state = 10;
                    }
                    break;
                // Spaces are allowed before the closing '>' of "</xml".
                case 15:
                    switch (b) {
                        case '>':
                            state = 16;
                            break;
                        case ' ':
                            break;
                        default:
                            state = 10;
                            break;
                    }
                    break;

            }

            return state == 16;
        }

    }
}
