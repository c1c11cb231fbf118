package com.ibm.dv.email;

import com.ibm.dv.util.ByteSequenceSearcher;
import com.ibm.dv.util.ByteSequenceSearcher.Match;
import com.ibm.dv.util.CharsetDecodingStream;
import com.ibm.dv.util.InjectingInputStream;

import lorvarix.filter.email.EmailSource;
import lorvarix.filter.email.HeaderFormatter;
import lorvarix.filter.email.RtfConverterLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.document.ViewerConfig;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import ji.filter.external.ExternalFilterBase;
import ji.logging.jiLogger;
import app.util.EncodingUtil;

import valritor.logging.jiLogManager;

/**
 * A "tool" that accepts an email message and converts it to HTML.
 *
 */
public class EmailHtmlWriter {

    public static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern ENCODING_PATTERN = Pattern.compile("encoding\\s*=\\s*[\"'](.*)[\"']");
    /**
     * Matched against the whole tag text and case-insensitive only in "meta". <meta
     * charset="utf-8"> gives utf-8, and a content attribute ending in charset=iso-8859-1 gives
     * iso-8859-1.
     */
    private static final Pattern META_CHARSET_PATTERN = Pattern.compile(
            "<[Mm][Ee][Tt][Aa].*?charset\\s*=\\s*\"?'?(.*?)\\s*\"?'?\\s*\\/?>");
    /**
     * Injected around tags to hide them from rendering without removing source bytes.
     */
    private static final byte[] COMMENT_START = "<!--".getBytes(UTF8);
    private static final byte[] COMMENT_END = "-->".getBytes(UTF8);

    private final EmailSource email;
    private final jiLogger logger;
    private final MailFormat format;
    private final String logName;

    public EmailHtmlWriter(final EmailSource message, final MailFormat format, final String logName) {
        // Only format is checked. A null message fails later, when renderHtml or openHtmlStream
        // runs.
        if (format == null) {
            throw new IllegalStateException("There is no email message to get HTML input stream for.");
        }
        this.logName = logName;
        // Text is logged only when trace level 30 is on, and null or empty text is dropped.
        // Exceptions are always handed to the log manager.
        this.logger = new jiLogger() {

            @Override
            public void log(final String str) {
                if (str != null && str.length() > 0) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
                        jiLogManager.logText(logName, str);
                    }
                }
            }

            @Override
            public void log(final String str, final Throwable thrown) {
                log(str);
                jiLogManager.handleException(logName, thrown);
            }

        };
        this.email = message;
        this.format = format;
    }

    public String buildStyleBlock() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<style>\n");
        appendStyle(ViewerSettings.cssMessageHeaderData, ".messageHeaderData {border: none; font-family: Calibri,sans-serif; font-size: 12pt; text-align: left; padding: 2px 10px 2px 2px;background-color: #D2D2D2; }",
                sb, logName);
        appendStyle(ViewerSettings.cssMessageHeader,
                ".messageHeader { width: 100%; border: none; border-collapse: collapse; background-color: #D2D2D2; }", sb,
                logName);
        appendStyle(ViewerSettings.cssMessageHeaderTitle,
                ".messageHeaderTitle { border: none; font-family: Calibri,sans-serif; font-weight: bold; font-size: 12pt; text-align: left; vertical-align: top; padding: 2px 5px 2px 10px;background-color: #D2D2D2; }",
                sb, logName);
        sb.append("\n</style>");
        return sb.toString();
    }

    public String getCharsetName() {
        return email.getEncoding();
    }

    /**
     * A configured style replaces the default for that class entirely; the two are never merged.
     */
    private static void appendStyle(final ViewerConfig.StringOption key, final String defaultStyle,
            final StringBuilder sb, final String logName) {
        final String style = ViewerSettings.getString(logName, key);
        if (style != null) {
            sb.append(style).append('\n');
        } else {
            sb.append(defaultStyle).append('\n');
        }
    }

    /**
     * A null terminator means the pattern is the whole tag. Otherwise a match runs to the given
     * character, so a cid match spans both quotes.
     */
    private static TagIndex parseTags(final InputStream inputStream) throws IOException {
        final ByteSequenceSearcher tags = new ByteSequenceSearcher();
        tags.addPattern("<?xml", '>');
        tags.addPattern("<!doctype", '>');
        tags.addPattern("<html", '>');
        tags.addPattern("</html>", null);
        tags.addPattern("<head", '>');
        tags.addPattern("</head>", null);
        tags.addPattern("<body", '>');
        tags.addPattern("</body>", null);
        tags.addPattern("<meta", '>');
        tags.addPattern("<pre", '>');
        tags.addPattern("</pre>", null);
        tags.addPattern("\"cid:", '"');
        tags.addPattern("'cid:", '\'');
        final TagIndex index = new TagIndex();
        index.entries = tags.search(inputStream);
        index.complete = tags.getWideCharacter();
        return index;
    }

    private InputStream rewriteHtml(final InputStream inputStream, final TagIndex tagIndex) throws Exception {
        final Charset utf8 = UTF8;

        // The last occurrence of each structural tag is used, so an earlier stray tag does not
        // decide where markup is injected.
        final Match htmlStartTag = tagIndex.findLast("<html");
        final Match htmlEndTag = tagIndex.findLast("</html>");
        final Set<String> cidNames = collectCidNames(tagIndex);
        final String styleBlock = buildStyleBlock();
        String headerHtml = renderHtml(cidNames);

        final Match headStartTag = tagIndex.findLast("<head");
        final Match headEndTag = tagIndex.findLast("</head>");
        final Match bodyStartTag = tagIndex.findLast("<body");
        final Match bodyEndTag = tagIndex.findLast("</body>");
        final Match xmlTag = tagIndex.findFirst("<?xml");
        final Match doctypeTag = tagIndex.findFirst("<!doctype");

        final InjectingInputStream htmlStream = new InjectingInputStream();

        commentOutTags(htmlStream, tagIndex, "<?xml", ">");

        long injectOffset = 0;
        // Without an <html> tag, one is inserted after the later of the XML declaration and the
        // doctype, or at offset 0 when neither exists.
        if (htmlStartTag == null) {
            if (xmlTag != null) {
                injectOffset = xmlTag.getOffset() + xmlTag.getEndIndex();
            }
            if (doctypeTag != null) {
                injectOffset = Math.max(injectOffset, doctypeTag.getOffset() + doctypeTag.getEndIndex());
            }
            htmlStream.injectBytes(injectOffset, "<html>".getBytes(utf8));
        } else {
            // Offset plus end index addresses the byte just past a tag. For example, "<html>" at
            // offset 40 with end index 6 gives 46.
            injectOffset = htmlStartTag.getOffset() + htmlStartTag.getEndIndex();
        }
        // head tag
        boolean injectedHead = false;
        final long styleOffset;
        final long bodyTagOffset;
        if (headEndTag == null) {
            // Without a </head>, head, meta charset, style, </head>, <body> and the header all go
            // to one offset, and the calls are issued in the order that markup must appear.
            htmlStream.injectBytes(injectOffset, "<head>".getBytes(utf8));
            injectedHead = true;
            htmlStream.injectBytes(injectOffset, ("<meta charset=\"" + utf8.name() + "\">").getBytes(utf8));
            styleOffset = injectOffset;
            bodyTagOffset = injectOffset;
        } else {
            htmlStream.injectBytes(headStartTag != null ? headStartTag.getOffset() + headStartTag.getEndIndex() : injectOffset,
                    ("<meta charset=\"" + utf8.name() + "\">").getBytes(utf8));
            styleOffset = headEndTag.getOffset();
            bodyTagOffset = headEndTag.getOffset() + headEndTag.getEndIndex();
        }
        htmlStream.injectBytes(styleOffset, styleBlock.getBytes(utf8));
        if (injectedHead) {
            htmlStream.injectBytes(styleOffset, "</head>".getBytes(utf8));
        }

        // body tag
        final long headerOffset;
        if (bodyStartTag == null) {
            htmlStream.injectBytes(bodyTagOffset, "<body>".getBytes(utf8));
            headerOffset = bodyTagOffset;
        } else {
            headerOffset = bodyStartTag.getOffset() + bodyStartTag.getEndIndex();
        }
        htmlStream.injectBytes(headerOffset, headerHtml.getBytes(utf8));
        if (bodyEndTag == null) {
            // Missing closing tags both go to offset -1, </body> before </html>.
            htmlStream.injectBytes(-1, "</body>".getBytes(utf8));
        }
        if (htmlEndTag == null) {
            htmlStream.injectBytes(-1, "</html>".getBytes(utf8));

        }
        commentOutTags(htmlStream, tagIndex, "<pre", "</pre>");
        // Called for its side effect: meta tags whose charset the pattern resolves are wrapped in
        // comments, so they cannot contradict the UTF-8 meta injected above. The returned charset
        // is not used here.
        detectCharset(htmlStream, tagIndex);

        htmlStream.setBaseStream(inputStream);
        return htmlStream;
    }

    /**
     * Hides each matched tag by wrapping the tag itself in "<!--" and "-->". Text between tags
     * stays visible.
     */
    private void commentOutTags(final InjectingInputStream htmlStream, final TagIndex tagIndex, final String... tags) {
        // comment out text after closing tags
        for (final String t : tags) {
            // Every "-->" is injected before any "<!--". For adjacent tags such as "<pre></pre>",
            // one tag's end and the next tag's start share an offset, and this order puts "-->"
            // before "<!--" there.
            for (final Match m : tagIndex.findAll(t)) {
                htmlStream.injectBytes(m.getOffset() + m.getEndIndex(), COMMENT_END);
            }
        }

        // comment out text before opening tags
        for (final String t : tags) {
            for (final Match m : tagIndex.findAll(t)) {
                htmlStream.injectBytes(m.getOffset(), COMMENT_START);
            }
        }
    }

    private static Set<String> collectCidNames(final EmailHtmlWriter.TagIndex tagIndex) {

        final Set<String> names = new HashSet<>();
        for (final Match m : tagIndex.findAll("\"cid:")) {
            final String s = m.getText();
            // Strips the five characters of quote plus "cid:" and the closing quote, so
            // "cid:logo@x" in double quotes yields logo@x. Duplicates collapse in the set.
            names.add(s.substring(5, s.length() - 1));
        }
        for (final Match m : tagIndex.findAll("'cid:")) {
            final String s = m.getText();
            names.add(s.substring(5, s.length() - 1));
        }
        return names;
    }

    private static Charset detectCharset(final InjectingInputStream editableStream, final EmailHtmlWriter.TagIndex tagIndex) {
        // The first declaration naming a supported charset wins. Unknown or malformed names fall
        // through to the next candidate.
        for (final Match m : tagIndex.findAll("<?xml")) {
            final Matcher matcher = ENCODING_PATTERN.matcher(m.getText());
            if (matcher.find()) {
                try {
                    return Charset.forName(matcher.group(1));
                } catch (final java.nio.charset.UnsupportedCharsetException | java.nio.charset.IllegalCharsetNameException exc) {

                } catch (final IllegalArgumentException exc) {

                }
            }
        }
        for (final Match m : tagIndex.findAll("<meta")) {
            Charset charset = null;
            final Matcher matcher = META_CHARSET_PATTERN.matcher(m.getText());
            if (matcher.matches()) {
                try {
                    charset = Charset.forName(matcher.group(1));
                } catch (final java.nio.charset.UnsupportedCharsetException | java.nio.charset.IllegalCharsetNameException exc) {

                } catch (final IllegalArgumentException exc) {

                }
            }
            if (charset == null) {
                final String tagText = m.getText();
                // Fallback when the pattern fails. Splitting on space, quote, semicolon, slash and
                // angle brackets turns content="text/html; charset=windows-1252" into the token
                // charset=windows-1252, which returns windows-1252.
                final java.util.StringTokenizer st = new java.util.StringTokenizer(tagText, " \";/><");
                while (st.hasMoreTokens()) {
                    final String token = st.nextToken();
                    if (token.contains("charset")) {
                        final int index = token.indexOf('=');
                        if (index > -1) {
                            try {
                                return Charset.forName(token.substring(index + 1));
                            } catch (final java.nio.charset.UnsupportedCharsetException | java.nio.charset.IllegalCharsetNameException exc) {

                            } catch (final IllegalArgumentException exc) {

                            }
                        }
                    }
                }
            }
            // comment out a meta tag whose charset was detected
            if (charset != null && editableStream != null) {
                // openHtmlStream passes a null stream, so detection there leaves the source
                // unmarked.
                editableStream.injectBytes(m.getOffset(), COMMENT_START);
                editableStream.injectBytes(m.getOffset() + m.getEndIndex(), COMMENT_END);
            }

        }
        return null;
    }

    /**
     * Create and return an {@link InputStream} that will provide the HTML for the message file.
     *
     * @return An input stream containing the HTML representation of this message. This can be null.
     */
    public InputStream openHtmlStream(final boolean adjustCharset) throws Exception {
        DocumentSource htmlSource = email.getDataSource();
        if (htmlSource == null) {
            return null; // no input
        }
        switch (email.getEmailMessage()) {
        // RTF bodies are first converted to an HTML source; other body formats are read as they
        // are.
        case MSG_RTF:
            htmlSource = new RtfConverterLoader(null, logName, logger, email.getAttachments(false),
                    email.getEncoding(), lorvarix.filter.email.MailTextUtil.isQuotedPrintable(email),
                    ViewerSettings.isBooleanSet(logName, ViewerSettings.emailIgnoreEmbeddedXML)).convert(
                    new ExternalFilterBase(logName), email.getDataSource());
        }

        // MHT sources, and calls without adjustCharset, are returned without charset handling or
        // style and header injection.
        if (adjustCharset && format != MailFormat.MHT) {
            InputStream sourceStream = htmlSource.openInputStream();

            // detect encoding
            TagIndex tagIndex = parseTags(sourceStream);
            Charset sourceCharset = null;
            sourceCharset = detectCharset(null, tagIndex);
            // Charset precedence is markup declaration, then the message's encoding, then UTF-8.
            // Any failure resolving the message encoding is ignored.
            if (sourceCharset == null) {
                try {
                    sourceCharset = Charset.forName(getCharsetName());
                } catch (final Throwable exc) {
                    // the charset has either not been provided or detected
                }
            }
            if (sourceCharset == null) {
                sourceCharset = UTF8;
            }

            // correct some wrong/hybrid charsets given above
            try {
                // US-ASCII is widened to ISO-8859-1 so bytes above 0x7F still map to characters.
                // GB2312 is widened to its superset GB18030.
                if (sourceCharset == Charset.forName("US-ASCII")) {
                    sourceCharset = Charset.forName("ISO-8859-1");
                } else if (sourceCharset == Charset.forName("GB2312")) {
                    sourceCharset = Charset.forName("GB18030");
                }
            } catch (final Exception exc) {
                // ignore

            }
            // close source stream
            sourceStream.close();
            // reopen the source
            sourceStream = htmlSource.openInputStream();
            // A UTF-8 source needs no decoding, and the first index stays valid.
            if (sourceCharset != null && sourceCharset != UTF8) {
                sourceStream = new CharsetDecodingStream(sourceStream, sourceCharset, UTF8);
                // Tags are indexed again on the decoded stream because injection offsets must
                // count UTF-8 bytes. An "é" is one byte in ISO-8859-1 but two in UTF-8, so every
                // later offset would shift by one.
                tagIndex = parseTags(sourceStream);

                sourceStream.close();

                // reread
                sourceStream = htmlSource.openInputStream();

                // convert to UTF-8
                sourceStream = new CharsetDecodingStream(sourceStream, sourceCharset, UTF8);

            }
            return rewriteHtml(sourceStream, tagIndex);
        } else {
            final InputStream stream = htmlSource.openInputStream();
            EncodingUtil.getEncoding(stream);
            return stream;
        }
    }

    public String renderHtml(final Collection<String> cidNames) throws Exception {
        if (email == null) {
            throw new IllegalArgumentException("Email message has not been supplied.");
        }

        // check for empty set of referenced images
        if (cidNames != null) {
            if (!cidNames.isEmpty()) {
                email.setReferencedSources(cidNames);
            }
        }
        // Runs after referenced sources are set and before the header is built.
        email.prepare();
        return HeaderFormatter.buildHeaderHtml(email,
                ViewerSettings.isBooleanSet(logName, ViewerSettings.listEmailAttachmentsInHeader), logName);
    }

    /**
     * Holds tag matches in stream order, which findFirst and findLast depend on. Lookups compare
     * the registered pattern text exactly.
     */
    private static class TagIndex {
        private java.util.List<Match> entries;
        private Boolean complete;

        private java.util.List<Match> findAll(final String pattern) {
            final java.util.List<Match> results = new java.util.ArrayList<>();
            for (final Match m : entries) {
                if (pattern.equals(m.getPatternText())) {
                    results.add(m);
                }
            }
            return results;
        }

        /**
         * Find the last matching tag (searching from the end of the stream)
         */
        private Match findLast(final String pattern) {
            for (final ListIterator<Match> iter = entries.listIterator(entries.size()); iter.hasPrevious();) {
                final Match m = iter.previous();
                if (pattern.equals(m.getPatternText())) {
                    return m;
                }
            }
            return null;
        }

        private Match findFirst(final String pattern) {
            for (final ListIterator<Match> iter = entries.listIterator(); iter.hasNext();) {
                final Match m = iter.next();
                if (pattern.equals(m.getPatternText())) {
                    return m;
                }
            }
            return null;
        }
    }

}
