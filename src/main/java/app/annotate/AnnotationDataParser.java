/*
 * Turns annotation text into Annotation objects and hands them to an AnnotationList made by the
 * context's factory; the text is a series of bracketed [TYPE] headers, each followed by KEY =
 * VALUE lines. parseAnnotations may first decode hex input and drops any text before the first
 * bracket. Each loop step then handles one section: shared keys, a type-specific factory call,
 * common attributes, security, custom properties and fonts, and a jump to the next header. Every
 * key lookup goes through findAttribute, which scans from the line after the header up to the next
 * one and shares the fields errorMessage, lastIndex and rawLine with the parse helpers; once
 * errorMessage is set, later lookups and parses in that section return null or defaults.
 * Annotations are added in one batch only if no section failed, and public static helpers cover
 * font loading, tooltip templates, annotationDefaults and burn rules, security defaults and type
 * code and name mapping.
 */
package app.annotate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import ji.annotate.api.Annotation;
import ji.annotate.api.ExtendedAnnotation;
import ji.annotate.api.TextTransformer;
import ui.awt.AnnotationGroup;
import ui.awt.Described;
import ui.awt.PolygonShape;
import ui.awt.StringSplitter;
import app.document.ViewerSettings;
import font.FontSpec;
import app.image.ImageHeader;
import ji.res.ResourceStrings;
import ji.secure.SecureSettings;
import ji.secure.SecurityEntry;
import app.util.PageRanges;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import app.util.WordMatcher;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

/**
 * Each instance is bound to one viewer parent and one security mode. It keeps scratch state in
 * errorMessage, lastIndex and rawLine, and the helpers read each other's results through these
 * fields. One instance therefore serves one parse at a time, and the helper call order used in
 * parseAnnotations matters.
 */
public class AnnotationDataParser {
    /**
     * Key passed to every log line, property lookup, resource string and note counter, so settings
     * resolve for one viewer parent.
     */
    private final String parentId;
    /**
     * Chooses the security branch. 0 reads FNREAD, FNWRITE and FNAPPEND style entries; a value
     * ViewerUtil.checkFlag accepts reads FNEDIT, FNEDITSECURITY and FNDELETE flags; any other
     * value reads FNPERMISSION groups. It also goes to ViewerUtil.isAcceptable, which turns
     * CUSTOMBYTES handling on.
     */
    private final int securityMode;
    /**
     * Error text for the section being parsed, null when there is none. Every lookup and parse
     * helper does nothing while it is set, so the first failure freezes all later reads of that
     * section. parseAnnotations clears it when it reads each new header.
     */
    private String errorMessage = null;
    /**
     * Token replacements taken from the context. Helpers apply them only when this map is non-null
     * and the page passed in is greater than 0.
     */
    private final Map<String, AnnotationSubstitution> substitutions;
    /**
     * Passed to AnnotationList.save. expandTooltip uses it as the last fallback for the <user>
     * field.
     */
    private final String userId;
    /**
     * Only forwarded to AnnotationList.save.
     */
    private final boolean incoming;
    /**
     * Line index where the last findAttribute scan stopped: the matching line, or the next header
     * or end of data when nothing matched. collectCustomProperties and parsePermissions restart at
     * lastIndex + 1 to find the next occurrence of a repeated key.
     */
    private int lastIndex = 0;
    /**
     * Trimmed, original-case text of the last line whose lower-cased form started with the
     * searched key. It is set even when that line is then rejected, for example X1 = 5 while
     * looking for X. Callers therefore read it only after findAttribute returned a non-empty
     * value.
     */
    private String rawLine = null;
    private final boolean turkishLocale;
    private final AnnotationContext context;
    private final SimpleDateFormat dateFormat;
    /**
     * Names accepted by typeCode and isKnownType. Both sides are compared after the same
     * ViewerUtil.convertCase call. This list is separate from the section names that typeName
     * returns.
     */
    public static final String[] ANNOTATION_TYPE_NAMES = {"LINE", "ARROW", "TEXT", "NOTE", "HIGHLIGHT", "HIGHLIGHTPOLY",
            "RECTANGLE", "REDACT", "REDACTPOLY", "POLY", "OPENPOLY", "OVAL", "FREEHAND", "STAMP"};
    /**
     * Type codes rejected by isWangSupported. By typeName's mapping these are ARROW, DOCUMENT,
     * HIGHLIGHTPOLYGON, NOTE, OVAL, POLYGON and REDACTPOLYGON.
     */
    public static final int[] WANG_EXCLUDED_TYPES = {5, 17, 14, 8, 2, 3, 12};

    /**
     * Only captures configuration; nothing is parsed here. The Turkish flag comes from the JVM
     * default locale once per instance, not once per parse.
     */
    public AnnotationDataParser(String parentId, int securityMode, String userId, boolean incoming,
            AnnotationContext context, Object initParam, SimpleDateFormat dateFormat) {
        this.parentId = parentId;
        this.securityMode = securityMode;
        this.userId = userId;
        this.incoming = incoming;
        this.dateFormat = dateFormat;
        this.context = context;
        // Read once per instance. A null map switches substitution off in every helper, because
        // each helper checks it before substituting.
        this.substitutions = context.getAnnotationSubsitutions();
        // the Turkish locale needs locale-independent lower casing of keys
        this.turkishLocale = TextUtil.toLowerCase2(Locale.getDefault().getCountry()).startsWith("tr");
    }

    /**
     * Returns null when lines is null, when no section produced an annotation, or when an [EMPTY]
     * header is met without annotAutoDetectEmpty. Otherwise it returns the list from
     * newAnnotationEntry, which receives the buffered annotations only if no section failed.
     * fromServer marks annotations as imported and selects data-driven edit security. applySize
     * lets TEXT sections take WIDTH and HEIGHT and is passed to stamp initContent. wangSave fails
     * every section whose type isWangSupported rejects.
     */
    public final AnnotationList parseAnnotations(AnnotationContext ctx, StatusListener2 statusListener, String encoding,
            String[] lines, boolean fromServer, boolean applySize, boolean wangSave) throws Exception {
        // Created lazily by the first section that succeeds, so data with no successful section
        // returns null.
        AnnotationList annotationList = null;
        // Clears an error left on the context by an earlier parse; failures in this parse set it
        // again.
        if (ctx != null) {
            ctx.setAnnotationParseError(null);
        }
        // fileNet, customBytesMode and p8Mode are fixed for the whole parse and select behaviour
        // inside most type branches below.
        boolean fileNet = ctx.getDocumentConfig().isSet(ViewerSettings.filenetGroup);
        // When true, HYPERLINK and HYPERLINKSETTINGS are read from the decoded CUSTOMBYTES text
        // instead of their own keys, and STAMP resources are passed on as raw lines.
        boolean customBytesMode = ViewerUtil.isAcceptable(securityMode, parentId);
        boolean p8Mode = ViewerUtil.checkFlag(securityMode, parentId);
        boolean hasErrors = false;
        boolean progressShown = false;
        boolean fontSubstituted = false;
        boolean fontError = false;
        // Set when the configured annotationUnits is "inches". Together with ctx.isAllowXML it
        // puts every shape into relative mode.
        boolean inchUnits = "inches".equals(ctx.getDocumentConfig().getStringOption(ViewerSettings.annotationUnits));
        // In relative mode the shape helpers skip real coordinates and return placeholder
        // geometry: the points 0,0 and 10000,10000, a 0,0,10000,10000 box, or three dummy polygon
        // points. The raw KEY = VALUE lines are attached with addRelativeValue or
        // setRelativePoints instead of being parsed as numbers.
        boolean relativeCoordinates = inchUnits && ctx.isAllowXML();
        if (lines != null) {
            // These locals live across all sections. page, rotation, transparent and creatorId
            // keep whatever the previous section left unless the current one assigns them, which
            // matters for branches that skip an assignment.
            int page = 0;
            int rotation = 0;
            boolean transparent = false;
            int lineWidth = 0;
            int baseLineWidth = 0;
            Color lineColor = null;
            // Updated by applyCreationStamp near the end of each annotation section. TEXT and
            // STAMP call initContent before the current section's CREATEDID is read, so they
            // receive the previous section's value, or null for the first section.
            String creatorId = null;
            // Set only by XSLVERSION in a [VERSION] section; checked at the end against 415000.
            int xslVersion = 0;
            // selectable, selectColor, selector and blankOutImage are reset to their defaults at
            // the start of each section and then overridden by that section's keys.
            boolean selectable = PropertyAccess.getBooleanProperty(ViewerSettings.allowSelectAnnotation, parentId);
            Color selectColor = AnnotationDefaults.selectColor;
            String selector = AnnotationDefaults.selector;
            boolean blankOutImage = false;
            // -1 disables substitution, because every helper requires page > 0. When a
            // substitution map exists it takes the section's PAGE number; a page range gives -3,
            // which also disables substitution.
            int substitutionPage = -1;
            boolean template = false;
            // Set from the ID line of a [DOCUMENT] section and given to later annotations in
            // p8Mode. It stays set until another DOCUMENT section replaces it.
            String documentId = null;
            // ATTACHID of the current section. It is applied only when the section succeeds.
            String attachId = null;
            boolean trackProgress = true;
            // Progress events start only after the parse has run for more than one second, so
            // short parses report nothing.
            long startTime = System.currentTimeMillis();
            // With annotation tracing on, the raw input is dumped before any decoding or
            // normalisation.
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                jiLogManager.logText(parentId, "");
                jiLogManager.logText(parentId, "Original Annotation Data:");
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i] != null) {
                        jiLogManager.logText(parentId, lines[i]);
                    }
                }
                jiLogManager.logText(parentId, "End Original Annotation Data");
                jiLogManager.logText(parentId, "");
                jiLogManager.logText(parentId, "");
            }
            try {
                // check whether the data is hex encoded
                if (lines.length > 0 && lines[0] != null && !ViewerUtil.isEmpty(lines[0])) {
                    // At most the first six characters of the first line are tested. If each one,
                    // lower-cased, is a digit or an ASCII letter, all lines are treated as hex
                    // text. A first line such as [LINE] fails at the bracket, so bracketed data
                    // skips decoding.
                    int checkLength = Math.min(lines[0].length(), 6);
                    boolean hexEncoded = true;
                    for (int i = 0; i < checkLength; i++) {
                        char c = lines[0].toLowerCase().toCharArray()[i];
                        if ((c < '0' || c > '9') && (c < 'a' || c > 'z')) {
                            hexEncoded = false;
                            break;
                        }
                    }
                    // Decoding builds new lines in a separate group. A line of odd length, or a
                    // pair that is not hex, throws inside this loop. Because lines is replaced
                    // only after every row has decoded, the catch below then keeps the original
                    // input intact.
                    if (hexEncoded) {
                        AnnotationGroup decoded = new AnnotationGroup("jiAnnotate8");
                        for (int i = 0; i < lines.length; i++) {
                            String hexLine = lines[i];
                            String row = "";
                            // Every two hex digits become one character. CR (13) or LF (10) ends a
                            // row, and that row is flushed into the decoded group.
                            for (int pos = 0; pos < hexLine.length(); pos += 2) {
                                String hex = hexLine.substring(pos, pos + 2);
                                int value = Integer.valueOf(hex, 16);
                                // row restarts for each input line, so a decoded row never spans
                                // two input lines; text after the last break is flushed just
                                // below.
                                if (value != 13 && value != 10) {
                                    row = row + (char) value;
                                } else {
                                    // Rows are trimmed and cleaned, and empty rows are dropped so
                                    // they do not become blank entries.
                                    String cleaned = ViewerUtil.cleanLine(ViewerUtil.trim(row));
                                    if (!ViewerUtil.isEmpty(cleaned)) {
                                        decoded.add(cleaned);
                                    }
                                    row = "";
                                }
                            }
                            // last row may not end with CR/LF
                            if (row.length() > 0) {
                                String cleaned = ViewerUtil.cleanLine(ViewerUtil.trim(row));
                                if (!ViewerUtil.isEmpty(cleaned)) {
                                    decoded.add(cleaned);
                                }
                            }
                        }
                        // If nothing decoded, the original lines stay. Otherwise the decoded rows
                        // replace lines, and rows that start with // are left as null entries,
                        // which the section loop skips.
                        if (decoded.size() > 0) {
                            lines = new String[decoded.size()];
                            for (int i = 0; i < decoded.size(); i++) {
                                String line = ViewerUtil.cleanLine(ViewerUtil.trim((String) decoded.get(i)));
                                if (!ViewerUtil.isEmpty(line) && !line.startsWith("//")) {
                                    lines[i] = line;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                jiLogManager.handleException(parentId, ex);
            }
            // normalise lines and drop everything before the first [section]
            boolean foundStart = false;
            for (int i = 0; i < lines.length; i++) {
                if (!ViewerUtil.isEmpty(lines[i])) {
                    // Each non-empty line is normalised before any lookup, including lines that
                    // are then nulled as preamble.
                    lines[i] = ViewerUtil.normalizeLine(lines[i]);
                    // The first line with '[' anywhere in it starts the data, and every earlier
                    // line becomes null. If no line contains '[', no line is removed.
                    if (!foundStart && lines[i].indexOf("[") >= 0) {
                        foundStart = true;
                        if (i > 0) {
                            for (int j = 0; j < i; j++) {
                                lines[j] = null;
                            }
                        }
                    }
                }
            }
            // Successful annotations wait here. They move into annotationList only after the whole
            // input parsed without an error, so one bad section keeps every annotation out.
            Vector<Annotation> annotations = new Vector<>(Math.max(lines.length / 5, 10));
            // Set when any annotation receives an F_ORDINAL. It triggers renumberAnnotations after
            // the batch add.
            boolean ordinalFound = false;
            // Becomes false at the first recognised header, whether VERSION, REMOVE, CUSTOM,
            // ANNOTINFO, DOCUMENT or an annotation type; EMPTY does not count. Unknown headers
            // before that point are ignored, and after it they fail their section.
            boolean noAnnotationYet = true;
            // Set by an [EMPTY] header when parsing continues past it. It suppresses the "not in
            // the required format" error if no other section is recognised.
            boolean emptyMarker = false;
            int totalLines = lines.length;
            int linesDone = 0;
            // Progress is reported about every 2% of lines: 1000 lines give a chunk of 20, and
            // fewer than 100 lines give a chunk of 1.
            int chunkSize = Math.max(totalLines / 50, 1);
            int linesToNextReport = chunkSize;
            // Inside the body, index is moved to the line before the next header, so one iteration
            // covers a whole section. A line that is not a header advances the loop by one.
            for (int index = 0; index < lines.length; index++) {
                int startIndex = index;
                try {
                    // Null or blank lines, including the nulled preamble and dropped // rows, are
                    // skipped.
                    if (!ViewerUtil.isEmpty(lines[index])) {
                        String customBytes = "";
                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                            jiLogManager.logText(parentId, " \n");
                        }
                        // type is null for a line that extractTag does not read as a header. Such
                        // a line adds nothing, and the loop moves to the next line.
                        String type = ViewerUtil.extractTag(lines[index], true);
                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                            jiLogManager.logText(parentId, "Type:" + type);
                        }
                        Annotation annotation = null;
                        if (type != null) {
                            // Lower-cased with TextUtil.toLowerCase2 so it can be compared with
                            // the bracketed tags built below.
                            String tag = toLowerInvariant(type);
                            // Each section starts without an error, which re-enables the lookup
                            // helpers after a failed previous section.
                            errorMessage = null;
                            // Set when a fileNet TEXT section has an explicit TRANSPARENT key. It
                            // stops F_TEXT_BACKMODE custom properties from overriding that choice.
                            boolean transparencySet = false;
                            // Filled only by a TEXT section that has applySize and explicit WIDTH
                            // and HEIGHT. The rotated-size swap in the common block uses them;
                            // they stay 0 for every other section.
                            int textWidth = 0;
                            int textHeight = 0;
                            try {
                                // PAGE is read first, with page -1, so the page value itself is
                                // never substituted. Its number then becomes the page for all
                                // later substitutions in this section.
                                substitutionPage = -1;
                                // Optional at this point; the common block reads PAGE again as a
                                // required key for most annotation types.
                                String pageValue = getAttribute("page", lines, index + 1, false, -1, encoding);
                                if (pageValue != null) {
                                    int pageNumber;
                                    // A value that PageRanges treats as a range yields -3, which
                                    // is not above 0 and so disables substitution for the section.
                                    if (PageRanges.isRangeSpec(pageValue)) {
                                        pageNumber = -3;
                                    } else {
                                        // A non-numeric PAGE sets errorMessage here, which makes
                                        // every later lookup in the section return null.
                                        pageNumber = parseInt(pageValue, "page", -1);
                                    }
                                    if (substitutions != null) {
                                        substitutionPage = pageNumber;
                                    }
                                }
                                // TEMPLATE is read with page 0, so it is never substituted. A
                                // nonzero value marks the annotation as a template after
                                // finishParse.
                                template = false;
                                String templateValue = getAttribute("template", lines, index + 1, false, 0, encoding);
                                if (!ViewerUtil.isEmpty(templateValue)) {
                                    template = parseBoolean(templateValue, "template", 0);
                                }
                                Color fillColor = null;
                                // FILLCOLOR stays null when absent. Several branches then choose
                                // their own default: the redact colour, the note colour or yellow.
                                String fillColorValue = getAttribute("fillcolor", lines, index + 1, false, substitutionPage, encoding);
                                if (!ViewerUtil.isEmpty(fillColorValue)) {
                                    fillColor = parseColor(fillColorValue, "fillcolor", ctx, substitutionPage);
                                    // With annotationLimitedColors, every parsed colour passes
                                    // through ViewerUtil.limitColor, and so do the default colours
                                    // chosen later in the branches.
                                    if (ctx.getDocumentConfig().isSet(ViewerSettings.annotationLimitedColors)) {
                                        fillColor = ViewerUtil.limitColor(fillColor);
                                    }
                                }
                                // lineColor is reset to black, or its limited form, at the start
                                // of each section, so COLOR never carries over from the previous
                                // section.
                                lineColor = Color.black;
                                if (ctx.getDocumentConfig().isSet(ViewerSettings.annotationLimitedColors)) {
                                    lineColor = ViewerUtil.limitColor(lineColor);
                                }
                                // COLOR replaces the black default; the same limited-colours rule
                                // applies.
                                String colorValue = getAttribute("color", lines, index + 1, false, substitutionPage, encoding);
                                if (!ViewerUtil.isEmpty(colorValue)) {
                                    lineColor = parseColor(colorValue, "color", ctx, substitutionPage);
                                    if (ctx.getDocumentConfig().isSet(ViewerSettings.annotationLimitedColors)) {
                                        lineColor = ViewerUtil.limitColor(lineColor);
                                    }
                                }
                                String lineWidthValue = getAttribute("linewidth", lines, index + 1, false, substitutionPage, encoding);
                                // lineWidth changes only when LINEWIDTH is present. Otherwise the
                                // value given by the previous section, without any doubling,
                                // stays.
                                if (lineWidthValue != null) {
                                    // Example: LINEWIDTH = 3 in one section and none in the next.
                                    // The next section starts from 3 again, and an ARROW doubling
                                    // there gives 6 without changing baseLineWidth.
                                    baseLineWidth = parseInt(lineWidthValue, "linewidth", substitutionPage);
                                }
                                // lineWidth is the working copy that ARROW and FREEHAND may
                                // double; the common block stores it on the annotation.
                                lineWidth = baseLineWidth;
                                // ATTACHID keeps its case and is applied only to a successful
                                // annotation. ANNOTINFO sections also drop ATTACHID lines from the
                                // text they store.
                                attachId = findAttribute("attachId", lines, index + 1, false, true, substitutionPage, encoding);
                                // Anything before the first bracket is cut off, so the rest of the
                                // tag is compared from '[' onward.
                                int bracket = tag.indexOf("[");
                                if (bracket > 0) {
                                    tag = tag.substring(bracket);
                                }
                                // Selection settings restart from the viewer defaults in every
                                // section.
                                selectable = PropertyAccess.getBooleanProperty(ViewerSettings.allowSelectAnnotation, parentId);
                                selectColor = AnnotationDefaults.selectColor;
                                selector = AnnotationDefaults.selector;
                                blankOutImage = false;
                                // SELECTABLE, BLANKOUTIMAGE, SELECTCOLOR and SELECTOR are
                                // optional. An invalid number or colour sets errorMessage and
                                // fails the section.
                                String selectableValue = getAttribute("SELECTABLE", lines, index + 1, false, substitutionPage, encoding);
                                if (selectableValue != null) {
                                    selectable = parseBoolean(selectableValue, "SELECTABLE", substitutionPage);
                                }
                                String blankOutValue = getAttribute("BLANKOUTIMAGE", lines, index + 1, false, substitutionPage, encoding);
                                if (blankOutValue != null) {
                                    blankOutImage = parseBoolean(blankOutValue, "BLANKOUTIMAGE", substitutionPage);
                                }
                                String selectColorValue = getAttribute("SELECTCOLOR", lines, index + 1, false, substitutionPage, encoding);
                                if (selectColorValue != null) {
                                    selectColor = parseColor(selectColorValue, "SELECTCOLOR", ctx, substitutionPage);
                                }
                                String selectorValue = getAttribute("SELECTOR", lines, index + 1, false, substitutionPage, encoding);
                                if (selectorValue != null) {
                                    jiLogManager.logAnnotText(parentId, "SELECTOR = " + selectorValue);
                                    selector = selectorValue;
                                }
                                // Evaluated only in customBytesMode. The decoded text later
                                // supplies the hyperlink values as key=value pairs separated by
                                // semicolons.
                                if (customBytesMode) {
                                    String bytesValue = getAttribute("CUSTOMBYTES", lines, index + 1, false, substitutionPage, encoding);
                                    if (bytesValue != null) {
                                        jiLogManager.logAnnotText(parentId, "CUSTOMBYTES = " + bytesValue);
                                        // decodeCustomBytes throws on a token outside the byte
                                        // range; the catch at the end of the type branch turns
                                        // that into this section's error.
                                        customBytes = decodeCustomBytes(bytesValue);
                                    }
                                }
                                // Trace output of the tag and the three mode flags.
                                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                    jiLogManager.logText(parentId, "Annotation: FN0..: " + tag);
                                }
                                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                    jiLogManager.logText(parentId, "Annotation: FN0A..." + fileNet);
                                }
                                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                    jiLogManager.logText(parentId, "Annotation: FN0B..." + ctx.isAllowXML());
                                }
                                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                    jiLogManager.logText(parentId, "Annotation: FN0C..." + p8Mode);
                                }
                                // VERSION and REMOVE sections create no annotation. They still
                                // count as recognised, so unknown headers after them are errors.
                                if (isVersionTag(tag)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Version section");
                                    }
                                    // A missing XSLVERSION keeps the previous value, which is 0 at
                                    // first; an invalid one fails the section.
                                    String versionValue = getAttribute("xslversion", lines, index + 1, false, substitutionPage, encoding);
                                    if (versionValue != null) {
                                        xslVersion = parseInt(versionValue, "xslversion", substitutionPage);
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 18)) {
                                    jiLogManager.logAnnotText(parentId, "Remove section");
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 16)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Custom section");
                                    }
                                    // Body lines up to the next header, trimmed, with blank ones
                                    // dropped and substitution applied when a page is known.
                                    String[] sectionLines = collectLines(lines, index, substitutionPage);
                                    boolean pageRotation = false;
                                    // ROTATION is only considered for page rotation in fileNet
                                    // mode with filenetSaveImageRotation set; otherwise the
                                    // section stays a plain Custom annotation.
                                    if (fileNet && ctx.getDocumentConfig().isSet(ViewerSettings.filenetSaveImageRotation)) {
                                        String rotationValue = getAttribute("rotation", lines, index + 1, false, substitutionPage, encoding);
                                        if (rotationValue != null) {
                                            pageRotation = true;
                                            rotation = parseInt(rotationValue, "rotation", substitutionPage);
                                        }
                                    }
                                    if (pageRotation) {
                                        // The factory's "pagerotation" annotation is used through
                                        // ExtendedAnnotation, so the factory must return that
                                        // interface for this type.
                                        annotation = ctx.getAnnotationFactory().createAnnotationOfType("pagerotation", ctx);
                                        ExtendedAnnotation rotationAnnotation = (ExtendedAnnotation) annotation;
                                        rotationAnnotation.setRotation(rotation);
                                        rotationAnnotation.setLines(16, sectionLines);
                                        rotationAnnotation.setPageRotation(true);
                                        // With fileNet and XML it stores FNID, and in p8Mode also
                                        // FNANNOTATEDID, in the same way as the common block.
                                        if (fileNet && ctx.isAllowXML()) {
                                            String fnId = substituteValue(getAttribute("fnid", lines, index + 1, false, substitutionPage, encoding), "fnid", substitutionPage);
                                            if (fnId != null) {
                                                rotationAnnotation.setFnId(fnId);
                                            }
                                        }
                                        if (p8Mode) {
                                            String annotatedId = substituteValue(getAttribute("fnannotatedid", lines, index + 1, false, substitutionPage, encoding),
                                                    "fnannotatedid", substitutionPage);
                                            if (annotatedId != null) {
                                                rotationAnnotation.setFnAnnotatedId(annotatedId);
                                            }
                                        }
                                        // Its CREATEDID also becomes creatorId for later sections,
                                        // as in the common block.
                                        creatorId = applyCreationStamp(encoding, lines, rotationAnnotation, substitutionPage, index,
                                                ctx.getDocumentConfig().isSet(ViewerSettings.annotationCreatorFromId), fileNet);
                                        // Security model 2 is set before applySecurity, which then
                                        // adds entries according to securityMode.
                                        rotationAnnotation.setSecurityModel(2);
                                        applySecurity(rotationAnnotation, ctx, encoding, lines, fromServer, substitutionPage, index);
                                        applyModificationStamp(encoding, lines, rotationAnnotation, substitutionPage, index, fileNet);
                                    } else {
                                        // Without rotation the section becomes a generic Custom
                                        // annotation that holds the body lines.
                                        annotation = ctx.getAnnotationFactory().createAnnotationOfType("Custom", ctx);
                                        annotation.setLines(16, sectionLines);
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 20)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annot Info section");
                                    }
                                    // The filter sees trimmed lines and rejects any that start
                                    // with attachid, in any case.
                                    String[] sectionLines = collectLinesFiltered(lines, index, substitutionPage, new AnnotationFilter() {
                                        @Override
                                        public boolean accept(String value) {
                                            return !value.toLowerCase().startsWith("attachid");
                                        }
                                    });
                                    int infoPage = ViewerUtil.toInt(getAttribute("PAGE", sectionLines, 0, false, -1, encoding), -1);
                                    annotation = ctx.getAnnotationFactory().createAnnotationInfo(infoPage, ctx);
                                    annotation.setLines(20, sectionLines);
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 17)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Document section");
                                    }
                                    String[] sectionLines = collectLines(lines, index, substitutionPage);
                                    boolean idFound = false;
                                    for (int i = 0; i < sectionLines.length; i++) {
                                        if (!sectionLines[i].startsWith("ID")) {
                                            continue;
                                        }
                                        if (sectionLines[i].length() > 3) {
                                            documentId = sectionLines[i].substring(4).trim();
                                        } else {
                                            documentId = "";
                                        }
                                        idFound = true;
                                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                            jiLogManager.logText(parentId, "Document ID = " + documentId);
                                        }
                                        break;
                                    }
                                    // Sets hasErrors directly as well as errorMessage, so the
                                    // whole batch is blocked.
                                    if (!idFound) {
                                        hasErrors = true;
                                        errorMessage = "No Document ID Tag present";
                                    }
                                    // The DOCUMENT annotation stores the whole body; page is not
                                    // read for it.
                                    annotation = ctx.getAnnotationFactory().createDocumentAnnotation(ctx);
                                    annotation.setLines(17, sectionLines);
                                    // With fileNet and XML, a DOCUMENT section sets static
                                    // SecurityEntry defaults that applySecurity and
                                    // createDefaultSecurity fall back on. It must therefore come
                                    // before the annotations meant to use them. The fields are
                                    // static, so the values persist across parsers in the same
                                    // JVM.
                                    if (fileNet && ctx.isAllowXML()) {
                                        // Mode 0 defaults: read, write and append names and their
                                        // types. parseSecurityType maps type text starting with
                                        // group to 1 and anything else to 0.
                                        if (securityMode == 0) {
                                            String value = findAttribute("fndefaultclientpermission", lines, index + 1, false, true, substitutionPage, encoding);
                                            if (value != null) {
                                                jiLogManager.logAnnotText(parentId, "fndefaultclientpermission = " + value);
                                                // Each default is replaced only when its key is
                                                // present; otherwise the value from an earlier
                                                // DOCUMENT section remains.
                                                SecurityEntry.clientPermission = value;
                                            }
                                            value = findAttribute("fndefaultread", lines, index + 1, false, true, substitutionPage, encoding);
                                            if (value != null) {
                                                jiLogManager.logAnnotText(parentId, "fndefaultread = " + value);
                                                SecurityEntry.defaultRead = value;
                                            }
                                            value = findAttribute("fndefaultreadtype", lines, index + 1, false, true, substitutionPage, encoding);
                                            if (value != null) {
                                                jiLogManager.logAnnotText(parentId, "fndefaultreadtype = " + value);
                                                SecurityEntry.defaultReadType = parseSecurityType(value);
                                            }
                                            value = findAttribute("fndefaultwrite", lines, index + 1, false, true, substitutionPage, encoding);
                                            if (value != null) {
                                                jiLogManager.logAnnotText(parentId, "fndefaultwrite = " + value);
                                                SecurityEntry.defaultWrite = value;
                                            }
                                            value = findAttribute("fndefaultwritetype", lines, index + 1, false, true, substitutionPage, encoding);
                                            if (value != null) {
                                                jiLogManager.logAnnotText(parentId, "fndefaultwritetype = " + value);
                                                SecurityEntry.defaultWriteType = parseSecurityType(value);
                                            }
                                            value = findAttribute("fndefaultappend", lines, index + 1, false, true, substitutionPage, encoding);
                                            if (value != null) {
                                                jiLogManager.logAnnotText(parentId, "fndefaultappend = " + value);
                                                SecurityEntry.defaultAppend = value;
                                            }
                                            value = findAttribute("fndefaultappendtype", lines, index + 1, false, true, substitutionPage, encoding);
                                            if (value != null) {
                                                jiLogManager.logAnnotText(parentId, "fndefaultappendtype = " + value);
                                                SecurityEntry.defaultAppendType = parseSecurityType(value);
                                            }
                                        } else if (ViewerUtil.checkFlag(securityMode, parentId)) {
                                            String value = findAttribute("fndefaulteditsecurity", lines, index + 1, false, true, substitutionPage, encoding);
                                            if (value != null) {
                                                SecurityEntry.defaultEditSecurity = parseBoolean(value, "fndefaulteditsecurity", substitutionPage);
                                            }
                                            value = findAttribute("fndefaultdelete", lines, index + 1, false, true, substitutionPage, encoding);
                                            if (value != null) {
                                                SecurityEntry.defaultDelete = parseBoolean(value, "fndefaultdelete", substitutionPage);
                                            }
                                        } else {
                                            // Other modes: a list of FNDEFAULTPERMISSION groups
                                            // becomes the default permission set, and the client
                                            // permission then decides the admin flag.
                                            ViewerUtil.setDefaultPermissions(parsePermissions("fndefault", lines, index + 1, substitutionPage, encoding));
                                            String value = findAttribute("fndefaultclientpermission", lines, index + 1, false, true, substitutionPage, encoding);
                                            if (value != null) {
                                                jiLogManager.logAnnotText(parentId, "fndefaultclientpermission = " + value);
                                                SecurityEntry.clientPermission = value;
                                            }
                                            // Admin is a case-insensitive match of the static
                                            // client permission against admin. When this section
                                            // has no value, it reflects the value from an earlier
                                            // DOCUMENT section.
                                            if (SecurityEntry.clientPermission.toLowerCase().equals("admin".toLowerCase())) {
                                                ctx.setUserAdmin(true);
                                            } else {
                                                ctx.setUserAdmin(false);
                                            }
                                        }
                                    }
                                    noAnnotationYet = false;
                                } else if (isEmptyTag(tag)) {
                                    emptyMarker = true;
                                    if (!ctx.getDocumentConfig().isSet(ViewerSettings.annotAutoDetectEmpty)) {
                                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                            jiLogManager.logText(parentId, "Empty annotations file");
                                        }
                                        return null;
                                    }
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId,
                                                "Found an empty marker, but continuing to parse in case there are other annotations");
                                    }
                                } else if (isTypeTag(tag, 4)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: LINE...");
                                    }
                                    PolygonShape points = parseLinePoints(lines, index, "x1", "y1", "x2", "y2", relativeCoordinates, substitutionPage, encoding);
                                    if (parseBoolean(getAttribute("rulertool", lines, index + 1, false, substitutionPage, encoding), "ruler", substitutionPage)) {
                                        annotation = ctx.getAnnotationFactory().createLockedInkAnnotation(lineColor, lineWidth, points, ctx);
                                    } else {
                                        annotation = ctx.getAnnotationFactory().createInkAnnotation(lineColor, lineWidth, points, ctx);
                                    }
                                    // Relative values are added in x1, y1, x2, y2 order, and a
                                    // missing key adds an empty string in its place.
                                    if (relativeCoordinates) {
                                        annotation.addRelativeValue(getRawLine("x1", lines, index + 1, false, substitutionPage, encoding));
                                        annotation.addRelativeValue(getRawLine("y1", lines, index + 1, false, substitutionPage, encoding));
                                        annotation.addRelativeValue(getRawLine("x2", lines, index + 1, false, substitutionPage, encoding));
                                        annotation.addRelativeValue(getRawLine("y2", lines, index + 1, false, substitutionPage, encoding));
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 5)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: ARROW...");
                                    }
                                    PolygonShape points = parseLinePoints(lines, index, "x1", "y1", "x2", "y2", relativeCoordinates, substitutionPage, encoding);
                                    // Width doubling applies when fileNet is on, p8Mode is off and
                                    // filenetIDMLinewidth is off, so 3 becomes 6. The doubled
                                    // value is what setLineWidth and setOriginalLineWidth receive
                                    // in the common block.
                                    if (!PropertyAccess.getBooleanProperty(ViewerSettings.filenetIDMLinewidth, parentId) && fileNet && !p8Mode) {
                                        lineWidth = (int) (lineWidth * 2.0);
                                    }
                                    int headSize = 1;
                                    String headSizeValue = getAttribute("arrowheadsize", lines, index + 1, false, substitutionPage, encoding);
                                    if (headSizeValue != null) {
                                        headSize = parseInt(headSizeValue, "arrowheadsize", substitutionPage);
                                    }
                                    // The arrow colour is FILLCOLOR when present, otherwise COLOR
                                    // or black.
                                    Color arrowColor = null;
                                    if (fillColor != null) {
                                        arrowColor = fillColor;
                                    } else if (lineColor != null) {
                                        arrowColor = lineColor;
                                    }
                                    annotation = ctx.getAnnotationFactory().createShapeAnnotation(arrowColor, lineWidth, headSize, points, ctx);
                                    if (relativeCoordinates) {
                                        annotation.addRelativeValue(getRawLine("x1", lines, index + 1, false, substitutionPage, encoding));
                                        annotation.addRelativeValue(getRawLine("y1", lines, index + 1, false, substitutionPage, encoding));
                                        annotation.addRelativeValue(getRawLine("x2", lines, index + 1, false, substitutionPage, encoding));
                                        annotation.addRelativeValue(getRawLine("y2", lines, index + 1, false, substitutionPage, encoding));
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 13)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: HIGHLIGHT...");
                                    }
                                    // X, Y, WIDTH and HEIGHT are required outside relative mode;
                                    // relative mode uses a 0,0,10000,10000 placeholder box.
                                    Rectangle bounds = parseRectangle(lines, index, "x", "y", "width", "height", relativeCoordinates, substitutionPage, encoding, false);
                                    annotation = ctx.getAnnotationFactory().createHighlightAnnotation(fillColor, ctx, bounds);
                                    if (relativeCoordinates) {
                                        addRelativeRectangle(annotation, lines, index, substitutionPage, encoding);
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 1)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: RECTANGLE...");
                                    }
                                    Rectangle bounds = parseRectangle(lines, index, "x", "y", "width", "height", relativeCoordinates, substitutionPage, encoding, false);
                                    annotation = ctx.getAnnotationFactory().createRectangleAnnotation(fillColor, lineColor, lineWidth, ctx, bounds);
                                    if (relativeCoordinates) {
                                        addRelativeRectangle(annotation, lines, index, substitutionPage, encoding);
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 11)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: REDACT...");
                                    }
                                    Rectangle bounds = parseRectangle(lines, index, "x", "y", "width", "height", relativeCoordinates, substitutionPage, encoding, true);
                                    String widthToken = null;
                                    // Example: X = 0, WIDTH = <imagewidth> is accepted and the
                                    // token stored, while X = 5 with the same WIDTH fails as
                                    // non-numeric.
                                    if (bounds.width == -123123) {
                                        // Reads the size token again; getAttribute returns it
                                        // lower-cased.
                                        widthToken = getAttribute("width", lines, index + 1, true, substitutionPage, encoding);
                                    }
                                    String heightToken = null;
                                    if (bounds.height == -123123) {
                                        heightToken = getAttribute("height", lines, index + 1, true, substitutionPage, encoding);
                                    }
                                    // Without FILLCOLOR the configured redact colour is used,
                                    // limited when limited colours are on.
                                    if (fillColor == null) {
                                        fillColor = ctx.getDocumentConfig().getColor(ViewerSettings.annotationRedactColor);
                                        if (ctx.getDocumentConfig().isSet(ViewerSettings.annotationLimitedColors)) {
                                            fillColor = ViewerUtil.limitColor(fillColor);
                                        }
                                    }
                                    annotation = ctx.getAnnotationFactory().createRedactRectangleAnnotation(fillColor, lineColor, lineWidth, ctx, bounds);
                                    // REVERSEREDACT is optional; a nonzero value turns reverse
                                    // redaction on.
                                    String reverseValue = getAttribute("reverseredact", lines, index + 1, false, substitutionPage, encoding);
                                    if (reverseValue != null) {
                                        annotation.setReverseRedact(parseBoolean(reverseValue, "reverseredact", substitutionPage));
                                    }
                                    // Tokens are set after creation so the factory receives the
                                    // plain rectangle.
                                    if (widthToken != null) {
                                        annotation.setWidthToken(widthToken);
                                    }
                                    if (heightToken != null) {
                                        annotation.setHeightToken(heightToken);
                                    }
                                    if (relativeCoordinates) {
                                        addRelativeRectangle(annotation, lines, index, substitutionPage, encoding);
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 8)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: NOTE...");
                                    }
                                    Rectangle bounds = parseRectangle(lines, index, "x", "y", "width", "height", relativeCoordinates, substitutionPage, encoding, false);
                                    // TEXT keeps its case. It is read and then substituted with
                                    // page 0, so the substitution map never applies to note text.
                                    String rawText = findAttribute("text", lines, index + 1, false, true, 0, encoding);
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Text1 encoding = " + encoding);
                                    }
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Text1 = " + rawText);
                                    }
                                    String text;
                                    if (rawText != null) {
                                        text = substituteValue(rawText, "text", 0);
                                    } else {
                                        text = "";
                                    }
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Text2 = " + rawText + ", " + text);
                                    }
                                    // Escape sequences in the text are resolved by
                                    // ViewerUtil.unescapeText before the note is created.
                                    String noteText = ViewerUtil.unescapeText(text);
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Text3 = " + rawText + ", " + noteText);
                                    }
                                    // Without FILLCOLOR the configured note colour is used.
                                    if (fillColor == null) {
                                        fillColor = ctx.getDocumentConfig().getColor(ViewerSettings.annotationNoteColor);
                                        if (ctx.getDocumentConfig().isSet(ViewerSettings.annotationLimitedColors)) {
                                            fillColor = ViewerUtil.limitColor(fillColor);
                                        }
                                    }
                                    // The note counter is read before createNoteAnnotation and written back
                                    // when the data has a NOTEID. Any change made to it while the
                                    // note was created is therefore undone in that case.
                                    int noteCounter = ViewerUtil.getNoteCount(parentId);
                                    boolean rectangular = ctx.getDocumentConfig().isSet(ViewerSettings.annotationNoteRectangular);
                                    // In p8Mode RECTANGULAR is ignored, and the configured
                                    // annotationNoteRectangular is kept.
                                    if (!p8Mode) {
                                        String rectangularValue = getAttribute("rectangular", lines, index + 1, false, substitutionPage, encoding);
                                        if (rectangularValue != null) {
                                            rectangular = parseBoolean(rectangularValue, "rectangular", substitutionPage);
                                        }
                                    }
                                    annotation = ctx.getAnnotationFactory().createNoteAnnotation(fillColor, ctx, bounds, true, noteText, rectangular);
                                    // NOTEID is read lower-cased. Outside fileNet, a numeric
                                    // NOTEID above the restored counter raises the counter:
                                    // counter 4 and NOTEID 9 leave it at 9, while NOTEID 2 leaves
                                    // it at 4.
                                    String noteId = findAttribute("noteid", lines, index + 1, false, false, substitutionPage, encoding);
                                    if (noteId != null) {
                                        jiLogManager.logAnnotText(parentId, "noteid = " + noteId);
                                        annotation.setNoteId(noteId);
                                        ViewerUtil.setNoteCount(parentId, noteCounter);
                                        if (!fileNet) {
                                            int currentCounter = ViewerUtil.getNoteCount(parentId);
                                            if (ViewerUtil.isNumeric(noteId)) {
                                                int noteNumber = ViewerUtil.toInt(noteId, currentCounter);
                                                if (currentCounter < noteNumber) {
                                                    ViewerUtil.setNoteCount(parentId, noteNumber);
                                                }
                                            }
                                        }
                                    }
                                    if (relativeCoordinates) {
                                        addRelativeRectangle(annotation, lines, index, substitutionPage, encoding);
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 2)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: OVAL...");
                                    }
                                    Rectangle bounds = parseRectangle(lines, index, "x", "y", "width", "height", relativeCoordinates, substitutionPage, encoding, false);
                                    annotation = ctx.getAnnotationFactory().createOvalAnnotation(fillColor, lineColor, lineWidth, ctx, bounds);
                                    if (relativeCoordinates) {
                                        addRelativeRectangle(annotation, lines, index, substitutionPage, encoding);
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 7)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: TEXT...");
                                    }
                                    // Both coordinates are required outside relative mode;
                                    // relative mode places the text at 0,0.
                                    Point position = parsePoint(lines, index, "x", "y", relativeCoordinates, substitutionPage, encoding);
                                    String rawText = findAttribute("text", lines, index + 1, false, true, 0, encoding);
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Text1 encoding = " + encoding);
                                    }
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Text1 = " + rawText);
                                    }
                                    String text;
                                    if (rawText != null) {
                                        text = substituteValue(rawText, "text", 0);
                                    } else {
                                        text = "";
                                    }
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Text2 = " + rawText + ", " + text);
                                    }
                                    // Escape sequences in the text are resolved before initContent
                                    // receives it.
                                    String displayText = ViewerUtil.unescapeText(text);
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Text3 = " + rawText + ", " + displayText);
                                    }
                                    // FONTHEIGHT is required. A value below 1, or the 0 returned
                                    // after an error, becomes 1.
                                    int fontHeight = Math.max(parseInt(findAttribute("fontheight", lines, index + 1, true, false, substitutionPage, encoding),
                                            "fontheight", substitutionPage), 1);
                                    double textScale = 1.0;
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: FN8..." + fillColor);
                                    }
                                    // The configured text colour is used only when lineColor is
                                    // null; lineColor is reset each section, so it normally comes
                                    // from COLOR or black.
                                    Color textColor = ctx.getDocumentConfig().getColor(ViewerSettings.annotationTextColor);
                                    if (lineColor != null) {
                                        textColor = lineColor;
                                    }
                                    // The text annotation's own width comes from defaultLineWidth;
                                    // the section's LINEWIDTH is applied later by the common
                                    // block.
                                    int defaultLineWidth = ctx.getDocumentConfig().getIntOption(ViewerSettings.defaultLineWidth);
                                    annotation = ctx.getAnnotationFactory().createTextAnnotation(fillColor, textColor, defaultLineWidth, ctx);
                                    // Type 7 content is initialised with creatorId, which at this
                                    // point still holds the previous section's creator.
                                    annotation.initContent(creatorId, 7, 0, displayText, position.x, position.y, false);
                                    annotation.setFontHeight(fontHeight);
                                    // fileNet uses font size mode 0 and every other mode uses 1.
                                    int sizeMode = 1;
                                    if (fileNet) {
                                        sizeMode = 0;
                                    }
                                    annotation.setFontSize(fontHeight, sizeMode);
                                    if (fileNet) {
                                        // A nonzero FNSTAMP marks a fileNet text annotation as a
                                        // stamp through ExtendedAnnotation.
                                        String stampValue = getAttribute("fnstamp", lines, index + 1, false, substitutionPage, encoding);
                                        if (stampValue != null && parseBoolean(stampValue, "fnstamp", substitutionPage)) {
                                            ((ExtendedAnnotation) annotation).setFnStamp(true);
                                        }
                                    }
                                    // SCALE is optional; a non-numeric SCALE fails the section.
                                    String scaleValue = getAttribute("scale", lines, index + 1, false, substitutionPage, encoding);
                                    if (!ViewerUtil.isEmpty(scaleValue)) {
                                        annotation.setScale(parseDouble(scaleValue, "scale", substitutionPage));
                                    }
                                    // FONTSPEC takes precedence. FONTSOURCE keeps its case and is
                                    // either passed to applyFont or stored directly in the other
                                    // branch.
                                    String fontSpec = getAttribute("fontspec", lines, index + 1, false, substitutionPage, encoding);
                                    String fontSource = findAttribute("fontsource", lines, index + 1, false, true, substitutionPage, encoding);
                                    if (!ViewerUtil.isEmpty(fontSource) && jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "FONTSOURCE = " + fontSource);
                                    }
                                    // With FONTSPEC present, STRIKETHROUGH and UNDERLINE are
                                    // collected and applied through applyFont rather than set
                                    // directly.
                                    if (!ViewerUtil.isEmpty(fontSpec)) {
                                        boolean strikethrough = false;
                                        boolean underline = false;
                                        String strikeValue = getAttribute("strikethrough", lines, index + 1, false, substitutionPage, encoding);
                                        if (!ViewerUtil.isEmpty(strikeValue) && parseBoolean(strikeValue, "strikethrough", substitutionPage)) {
                                            strikethrough = true;
                                        }
                                        String underlineValue = getAttribute("underline", lines, index + 1, false, substitutionPage, encoding);
                                        if (!ViewerUtil.isEmpty(underlineValue) && parseBoolean(underlineValue, "underline", substitutionPage)) {
                                            underline = true;
                                        }
                                        StringTokenizer tokenizer = new StringTokenizer(fontSpec, ",");
                                        // FONTSPEC needs at least a name and a style separated by
                                        // commas: Arial, 1 gives name Arial and style 1. Fields
                                        // after the second are kept in the stored spec but not
                                        // read here.
                                        if (tokenizer.countTokens() >= 2) {
                                            annotation.setFontSpec(fontSpec);
                                            String fontName = ViewerUtil.trim(tokenizer.nextToken());
                                            // A style that is not a number becomes 0.
                                            int fontStyle = ViewerUtil.toInt(ViewerUtil.trim(tokenizer.nextToken()), 0);
                                            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                                jiLogManager.logText(parentId, "FONTSPEC = " + fontSpec);
                                            }
                                            // A FontException sets fontError, which suppresses the
                                            // substitution warning at the end, and stores its
                                            // message on the context. The section itself still
                                            // succeeds.
                                            try {
                                                fontSubstituted = applyFont(ctx, annotation, fontName, fontStyle, fontSource, fontHeight, strikethrough,
                                                        underline, statusListener, parentId);
                                            } catch (FontException ex) {
                                                fontError = true;
                                                ctx.setAnnotationParseError(ex.getMessage());
                                            }
                                        } else {
                                            // A malformed FONTSPEC is only logged, and the
                                            // annotation keeps its default font.
                                            jiLogManager.logText(parentId,
                                                    "Annotation font error! (incorrect format spec - need 'name' and 'style' properties): "
                                                    + fontSpec);
                                        }
                                    } else {
                                        // Without FONTSPEC, FONTSOURCE is stored as is and the
                                        // font factory resolves FONTTYPE. STRIKETHROUGH is applied
                                        // directly, and UNDERLINE is not read in this branch.
                                        if (!ViewerUtil.isEmpty(fontSource)) {
                                            annotation.setFontSource(fontSource);
                                        }
                                        String fontType = getAttribute("fonttype", lines, index + 1, false, substitutionPage, encoding);
                                        if (!ViewerUtil.isEmpty(fontType)) {
                                            annotation.setFont(ctx.getFontFactory().findFontFile(statusListener, parentId, fontType, false));
                                        }
                                        String strikeValue = getAttribute("strikethrough", lines, index + 1, false, substitutionPage, encoding);
                                        if (!ViewerUtil.isEmpty(strikeValue) && parseBoolean(strikeValue, "strikethrough", substitutionPage)) {
                                            annotation.setStrikethrough(true);
                                        }
                                    }
                                    // With annotationAlignmentSupport, only ALIGNMENT = right has
                                    // an effect, setting alignment 1.
                                    if (PropertyAccess.getBooleanProperty(ViewerSettings.annotationAlignmentSupport, parentId)) {
                                        String alignment = getAttribute("alignment", lines, index + 1, false, substitutionPage, encoding);
                                        if (!ViewerUtil.isEmpty(alignment)) {
                                            alignment = substituteValue(alignment, "alignment", substitutionPage);
                                            if (!ViewerUtil.isEmpty(alignment) && alignment.equalsIgnoreCase("right")) {
                                                annotation.setAlignment(1);
                                            }
                                        }
                                    }
                                    // TEXTALIGNMENT accepts right (1) and centre (2), compared
                                    // case-insensitively; any other value is ignored.
                                    String textAlignment = getAttribute("textalignment", lines, index + 1, false, substitutionPage, encoding);
                                    if (!ViewerUtil.isEmpty(textAlignment)) {
                                        textAlignment = substituteValue(textAlignment, "textalignment", substitutionPage);
                                        if (!ViewerUtil.isEmpty(textAlignment)) {
                                            if (textAlignment.equalsIgnoreCase("right")) {
                                                annotation.setTextAlignment(1);
                                            }
                                            if (textAlignment.equalsIgnoreCase("centre")) {
                                                annotation.setTextAlignment(2);
                                            }
                                        }
                                    }
                                    // fontHeight is at least 1 here. textScale is fontHeight
                                    // divided by the font's size, so FONTHEIGHT 24 with a 12-point
                                    // font gives 2.0.
                                    if (fontHeight != 0) {
                                        textScale = (double) fontHeight / annotation.getFont().size;
                                    }
                                    // && binds tighter than ||. The scale is set outside fileNet,
                                    // or inside fileNet only when recalculateTextScale and
                                    // annotationSecurityModel are both true.
                                    if (!fileNet || ctx.recalculateTextScale() && ctx.getDocumentConfig().isSet(ViewerSettings.annotationSecurityModel)) {
                                        annotation.setTextScale(textScale);
                                    }
                                    // An explicit BORDER wins, read lower-cased. Otherwise,
                                    // outside fileNet, TRANSPARENT decides the border.
                                    String borderValue = findAttribute("border", lines, index + 1, false, false, substitutionPage, encoding);
                                    if (borderValue != null) {
                                        annotation.setBorder(parseBoolean(borderValue, "border", substitutionPage));
                                    } else if (!fileNet) {
                                        // A nonzero TRANSPARENT means no border, and a missing or
                                        // 0 value means a border. The value is also stored in the
                                        // shared transparent variable.
                                        transparent = parseBoolean(getAttribute("transparent", lines, index + 1, false, substitutionPage, encoding),
                                                "transparent", substitutionPage);
                                        if (transparent) {
                                            annotation.setBorder(false);
                                        } else {
                                            annotation.setBorder(true);
                                        }
                                    }
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: FN1..." + fileNet);
                                    }
                                    // In fileNet mode, an absent TRANSPARENT leaves the annotation
                                    // unchanged and lets F_TEXT_BACKMODE decide later.
                                    if (fileNet) {
                                        String transparentValue = getAttribute("transparent", lines, index + 1, false, substitutionPage, encoding);
                                        if (transparentValue != null) {
                                            transparencySet = true;
                                            transparent = parseBoolean(transparentValue, "transparent", substitutionPage);
                                            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                                jiLogManager.logText(parentId, "Annotation: FN2..." + transparent);
                                            }
                                            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                                jiLogManager.logText(parentId, "Annotation: FN2A..." + fillColor);
                                            }
                                            // A nonzero TRANSPARENT with no fill or a white fill
                                            // gives full transparency; with any other fill it
                                            // becomes semi-transparent. 0 makes the annotation
                                            // opaque.
                                            if (transparent) {
                                                if (fillColor != null) {
                                                    if (fillColor.equals(Color.white)) {
                                                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                                            jiLogManager.logText(parentId, "Annotation: FN3...");
                                                        }
                                                        annotation.setTransparent(true);
                                                    } else {
                                                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                                            jiLogManager.logText(parentId, "Annotation: FN4...");
                                                        }
                                                        annotation.setTransparent(false);
                                                        annotation.setSemiTransparent(true);
                                                    }
                                                } else {
                                                    annotation.setTransparent(true);
                                                }
                                            } else {
                                                annotation.setTransparent(false);
                                            }
                                        }
                                    } else {
                                        // Outside fileNet, SEMITRANSPARENT sets semi-transparency
                                        // directly.
                                        String semiValue = getAttribute("semitransparent", lines, index + 1, false, substitutionPage, encoding);
                                        if (semiValue != null) {
                                            annotation.setSemiTransparent(parseBoolean(semiValue, "semitransparent", substitutionPage));
                                        }
                                    }
                                    // BORDERCOLOR and BORDERWIDTH are optional; an invalid value
                                    // fails the section.
                                    String borderColorValue = findAttribute("bordercolor", lines, index + 1, false, false, substitutionPage, encoding);
                                    if (borderColorValue != null) {
                                        Color borderColor = parseColor(borderColorValue, "bordercolor", ctx, substitutionPage);
                                        if (ctx.getDocumentConfig().isSet(ViewerSettings.annotationLimitedColors)) {
                                            borderColor = ViewerUtil.limitColor(borderColor);
                                        }
                                        annotation.setBorderColor(borderColor);
                                    }
                                    String borderWidthValue = findAttribute("borderwidth", lines, index + 1, false, false, substitutionPage, encoding);
                                    if (borderWidthValue != null) {
                                        annotation.setBorderWidth(parseInt(borderWidthValue, "borderwidth", substitutionPage));
                                    }
                                    // Relative text values are added in fonttype, fontheight, x, y
                                    // order; a missing key adds an empty string.
                                    if (relativeCoordinates) {
                                        annotation.addRelativeValue(getRawLine("fonttype", lines, index + 1, false, substitutionPage, encoding));
                                        annotation.addRelativeValue(getRawLine("fontheight", lines, index + 1, false, substitutionPage, encoding));
                                        annotation.addRelativeValue(getRawLine("x", lines, index + 1, false, substitutionPage, encoding));
                                        annotation.addRelativeValue(getRawLine("y", lines, index + 1, false, substitutionPage, encoding));
                                    }
                                    // applySize controls explicit sizing. Relative mode needs both
                                    // raw WIDTH and HEIGHT lines before it marks the size as
                                    // specified.
                                    if (applySize) {
                                        if (relativeCoordinates) {
                                            String widthLine = getRawLine("width", lines, index + 1, false, substitutionPage, encoding);
                                            String heightLine = getRawLine("height", lines, index + 1, false, substitutionPage, encoding);
                                            if (widthLine != null && widthLine.length() != 0 && heightLine != null && heightLine.length() != 0) {
                                                annotation.addRelativeValue(widthLine);
                                                annotation.addRelativeValue(heightLine);
                                                annotation.setSizeSpecified(true);
                                            }
                                        } else {
                                            // Both WIDTH and HEIGHT are needed; with only one of
                                            // them the size is ignored.
                                            String widthValue = getAttribute("width", lines, index + 1, false, substitutionPage, encoding);
                                            String heightValue = getAttribute("height", lines, index + 1, false, substitutionPage, encoding);
                                            if (!ViewerUtil.isEmpty(widthValue) && !ViewerUtil.isEmpty(heightValue)) {
                                                textWidth = parseInt(widthValue, "width", substitutionPage);
                                                textHeight = parseInt(heightValue, "height", substitutionPage);
                                                // A missing TEXTROTATION parses as 0.
                                                int textRotation = parseInt(getAttribute("textrotation", lines, index + 1, false, substitutionPage, encoding),
                                                        "textrotation", substitutionPage);
                                                // If resizing rotated annotations is enabled and
                                                // TEXTROTATION is 90 or 270, the size is not set
                                                // here; the common block sets it later with width
                                                // and height swapped.
                                                if (!ViewerSettings.isEnabled(parentId, ViewerSettings.allowResizeRotatedAnnotation)
                                                        || textRotation != 90 && textRotation != 270) {
                                                    annotation.setTextSize(textWidth, textHeight);
                                                    annotation.setOriginalTextSize(textWidth, textHeight);
                                                }
                                                // The size counts as specified even in the rotated
                                                // case, where it is set later.
                                                annotation.setSizeSpecified(true);
                                            }
                                        }
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 3)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: POLYGON...");
                                    }
                                    PolygonShape points = parsePolygonPoints(lines, index, relativeCoordinates, substitutionPage, encoding);
                                    // In relative mode parsePolygonPoints returns three dummy
                                    // points, so this check always passes there.
                                    if (points.size() > 2) {
                                        annotation = ctx.getAnnotationFactory().createPolygonAnnotation(fillColor, lineColor, lineWidth, ctx, points);
                                        if (relativeCoordinates) {
                                            // In relative mode, fileNet takes the space-separated
                                            // F_POINTS list, and other modes take the raw Xn/Yn
                                            // lines.
                                            if (fileNet) {
                                                annotation.setRelativePoints(parsePermissionsPoints(getAttribute("f_points", lines, index + 1, false, substitutionPage, encoding)));
                                            } else {
                                                annotation.setRelativePoints(collectPolyPoints(lines, index, substitutionPage, encoding));
                                            }
                                        }
                                    } else {
                                        errorMessage = "polygons need at least 3 points";
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 10)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: FREEHAND...");
                                    }
                                    PolygonShape points = parsePolygonPoints(lines, index, relativeCoordinates, substitutionPage, encoding);
                                    if (points.size() > 2) {
                                        if (!PropertyAccess.getBooleanProperty(ViewerSettings.filenetIDMLinewidth, parentId) && fileNet && !p8Mode) {
                                            lineWidth = (int) (lineWidth * 2.0);
                                        }
                                        annotation = ctx.getAnnotationFactory().createFreehandAnnotation(lineColor, lineWidth, ctx, points);
                                        if (relativeCoordinates) {
                                            // In relative mode, XOFFSET, YOFFSET, WIDTH and HEIGHT
                                            // must be either all absent or all present; a partial
                                            // set fails the section.
                                            String xOffset = getAttribute("xoffset", lines, index + 1, false, substitutionPage, encoding);
                                            String yOffset = getAttribute("yoffset", lines, index + 1, false, substitutionPage, encoding);
                                            String widthValue = getAttribute("width", lines, index + 1, false, substitutionPage, encoding);
                                            String heightValue = getAttribute("height", lines, index + 1, false, substitutionPage, encoding);
                                            // All four absent: the points come from F_POINTS
                                            // alone.
                                            if (xOffset == null && yOffset == null && widthValue == null && heightValue == null) {
                                                annotation.setRelativePoints(parsePermissionsPoints(getAttribute("f_points", lines, index + 1, false, substitutionPage, encoding)));
                                            } else if (xOffset != null && yOffset != null && widthValue != null && heightValue != null) {
                                                annotation.addRelativeValue(getRawLine("xoffset", lines, index + 1, false, substitutionPage, encoding));
                                                annotation.addRelativeValue(getRawLine("yoffset", lines, index + 1, false, substitutionPage, encoding));
                                                annotation.addRelativeValue(getRawLine("width", lines, index + 1, false, substitutionPage, encoding));
                                                annotation.addRelativeValue(getRawLine("height", lines, index + 1, false, substitutionPage, encoding));
                                                annotation.setRelativePoints(parsePermissionsPoints(getAttribute("f_points", lines, index + 1, false, substitutionPage, encoding)));
                                            } else {
                                                errorMessage = "To use relative free hand co-ordinates, you must specify xoffset, yoffset, width and height parameters";
                                            }
                                        }
                                    } else {
                                        errorMessage = "freehand shapes need at least 3 points";
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 6)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: OPENPOLYGON...");
                                    }
                                    PolygonShape points = parsePolygonPoints(lines, index, relativeCoordinates, substitutionPage, encoding);
                                    if (points.size() > 2) {
                                        boolean angleTool = parseBoolean(getAttribute("angletool", lines, index + 1, false, substitutionPage, encoding), "angletool", substitutionPage);
                                        boolean angleToolFlip = parseBoolean(getAttribute("angletoolflip", lines, index + 1, false, substitutionPage, encoding),
                                                "angletoolflip", substitutionPage);
                                        if (angleTool) {
                                            annotation = ctx.getAnnotationFactory().createSmoothPolygonAnnotation(lineColor, lineWidth, ctx, points, angleToolFlip);
                                        } else {
                                            annotation = ctx.getAnnotationFactory().createOpenPolygonAnnotation(lineColor, lineWidth, ctx, points);
                                        }
                                        if (relativeCoordinates) {
                                            if (fileNet) {
                                                annotation.setRelativePoints(parsePermissionsPoints(getAttribute("f_points", lines, index + 1, false, substitutionPage, encoding)));
                                            } else {
                                                annotation.setRelativePoints(collectPolyPoints(lines, index, substitutionPage, encoding));
                                            }
                                        }
                                    } else {
                                        errorMessage = "polygons need at least 3 points";
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 12)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: REDACTPOLYGON...");
                                    }
                                    PolygonShape points = parsePolygonPoints(lines, index, relativeCoordinates, substitutionPage, encoding);
                                    if (points.size() > 2) {
                                        if (fillColor == null) {
                                            fillColor = ctx.getDocumentConfig().getColor(ViewerSettings.annotationRedactColor);
                                            if (ctx.getDocumentConfig().isSet(ViewerSettings.annotationLimitedColors)) {
                                                fillColor = ViewerUtil.limitColor(fillColor);
                                            }
                                        }
                                        annotation = ctx.getAnnotationFactory().createRedactPolygonAnnotation(fillColor, lineColor, lineWidth, ctx, points);
                                        if (relativeCoordinates) {
                                            if (fileNet) {
                                                annotation.setRelativePoints(parsePermissionsPoints(getAttribute("f_points", lines, index + 1, false, substitutionPage, encoding)));
                                            } else {
                                                annotation.setRelativePoints(collectPolyPoints(lines, index, substitutionPage, encoding));
                                            }
                                        }
                                    } else {
                                        errorMessage = "polygons need at least 3 points";
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 14)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: HIGHLIGHTPOLYGON...");
                                    }
                                    PolygonShape points = parsePolygonPoints(lines, index, relativeCoordinates, substitutionPage, encoding);
                                    if (points.size() > 2) {
                                        if (fillColor == null) {
                                            fillColor = Color.yellow;
                                            if (ctx.getDocumentConfig().isSet(ViewerSettings.annotationLimitedColors)) {
                                                fillColor = ViewerUtil.limitColor(fillColor);
                                            }
                                        }
                                        annotation = ctx.getAnnotationFactory().createHighlightPolygonAnnotation(fillColor, lineColor, lineWidth, ctx, points);
                                        if (relativeCoordinates) {
                                            if (fileNet) {
                                                annotation.setRelativePoints(parsePermissionsPoints(getAttribute("f_points", lines, index + 1, false, substitutionPage, encoding)));
                                            } else {
                                                annotation.setRelativePoints(collectPolyPoints(lines, index, substitutionPage, encoding));
                                            }
                                        }
                                    } else {
                                        errorMessage = "polygons need at least 3 points";
                                    }
                                    noAnnotationYet = false;
                                } else if (isTypeTag(tag, 9)) {
                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "Annotation: STAMP...");
                                    }
                                    Point position = parsePoint(lines, index, "x", "y", relativeCoordinates, substitutionPage, encoding);
                                    // RESOURCE keeps its case unless imagestampResourceLowercase
                                    // is set.
                                    boolean keepCase = !PropertyAccess.getBooleanProperty(ViewerSettings.imagestampResourceLowercase, parentId);
                                    String resource = findAttribute("resource", lines, index + 1, true, keepCase, substitutionPage, encoding);
                                    boolean textStamp = false;
                                    // A resource whose lower-cased text starts with the text-stamp
                                    // prefix gets the default stamp type.
                                    if (!ViewerUtil.isEmpty(resource) && TextUtil.toLowerCase2(resource).startsWith(ViewerUtil.getTextStampPrefix())) {
                                        textStamp = true;
                                    }
                                    if (textStamp) {
                                        annotation = ctx.getAnnotationFactory().createDefaultStampAnnotation(fillColor, ctx);
                                    } else {
                                        annotation = ctx.getAnnotationFactory().createStampAnnotation(fillColor, ctx);
                                    }
                                    // In customBytesMode the raw RESOURCE line goes into the
                                    // relative values, and initContent receives a null resource.
                                    if (customBytesMode) {
                                        annotation.addRelativeValue(getRawLineIfPresent("resource", lines, index + 1, false, keepCase, substitutionPage, encoding));
                                        resource = null;
                                    }
                                    // applySize is passed through to initContent, and creatorId is
                                    // still the previous section's value here.
                                    annotation.initContent(creatorId, 9, 1, resource, position.x, position.y, applySize);
                                    String overlayValue = getAttribute("OVERLAY", lines, index + 1, false, substitutionPage, encoding);
                                    boolean overlay = parseBoolean(overlayValue, "OVERLAY", substitutionPage);
                                    // OVERLAY = 1 makes the stamp non-opaque and 0 makes it
                                    // opaque; a missing OVERLAY leaves the factory default.
                                    if (overlayValue != null) {
                                        annotation.setOpaque(!overlay);
                                    }
                                    // SCALE is optional; a non-numeric value fails the section.
                                    String scaleValue = getAttribute("scale", lines, index + 1, false, substitutionPage, encoding);
                                    if (!ViewerUtil.isEmpty(scaleValue)) {
                                        annotation.setScale(parseDouble(scaleValue, "scale", substitutionPage));
                                    }
                                    // Keep-aspect comes from the viewer property and is switched
                                    // off when an explicit size is applied below.
                                    annotation.setKeepAspect(PropertyAccess.getBooleanProperty(ViewerSettings.stampAnnotationKeepAspect, parentId));
                                    // With inches and XML, the raw WIDTH and HEIGHT lines are
                                    // stored instead of numbers.
                                    if (inchUnits && ctx.isAllowXML()) {
                                        annotation.addRelativeValue(getRawLine("width", lines, index + 1, false, substitutionPage, encoding));
                                        annotation.addRelativeValue(getRawLine("height", lines, index + 1, false, substitutionPage, encoding));
                                    } else {
                                        String widthValue = getAttribute("width", lines, index + 1, false, substitutionPage, encoding);
                                        if (!ViewerUtil.isEmpty(widthValue)) {
                                            String heightValue = getAttribute("height", lines, index + 1, false, substitutionPage, encoding);
                                            if (!ViewerUtil.isEmpty(heightValue)) {
                                                int stampWidth = parseInt(widthValue, "width", substitutionPage);
                                                int stampHeight = parseInt(heightValue, "height", substitutionPage);
                                                // Both sizes must be positive: 200 and 100 apply,
                                                // while 0 and 100 only log a warning.
                                                if (stampWidth > 0 && stampHeight > 0) {
                                                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                                        jiLogManager.logText(parentId,
                                                                "Using stamp width and height ( " + stampWidth + ", " + stampHeight + ")...");
                                                    }
                                                    annotation.setStampSize(stampWidth, stampHeight);
                                                    annotation.setKeepAspect(false);
                                                } else {
                                                    jiLogManager.logText(parentId,
                                                            "*** Warning: Annotaion width/height for stamp is invalid and will be ignored (width="
                                                            + widthValue + ", height=" + heightValue + ")");
                                                }
                                            } else {
                                                jiLogManager.logText(parentId,
                                                        "*** Warning: Annotaion height for stamp is missing and so width will be ignored (width="
                                                        + widthValue + ")");
                                            }
                                        }
                                    }
                                    // In this mode the raw X and Y lines follow WIDTH and HEIGHT
                                    // in the relative list.
                                    if (inchUnits && ctx.isAllowXML()) {
                                        annotation.addRelativeValue(getRawLine("x", lines, index + 1, false, substitutionPage, encoding));
                                        annotation.addRelativeValue(getRawLine("y", lines, index + 1, false, substitutionPage, encoding));
                                    }
                                    noAnnotationYet = false;
                                } else {
                                    if (tag != null) {
                                        tag = tag.toUpperCase();
                                    } else {
                                        tag = "";
                                    }
                                    if (!noAnnotationYet) {
                                        errorMessage = tag + " - This line must define annotation type (e.g. [LINE])";
                                        jiLogManager.logText(parentId, "--ERROR-- " + errorMessage);
                                    }
                                }
                            } catch (Exception ex) {
                                jiLogManager.handleException(parentId, ex);
                                errorMessage = ex.toString();
                            }
                            // From here the code runs outside the section's inner try. An
                            // exception escapes to the per-line catch, which only logs it: the
                            // annotation is dropped, hasErrors is not set, and the loop resumes at
                            // the next line. If errorMessage is already set, every lookup below
                            // returns null and the annotation is discarded afterwards anyway.
                            if (annotation != null) {
                                annotation.setImported(fromServer);
                                annotation.setLoaded(true);
                                // Type codes 16 and 17 (CUSTOM and DOCUMENT in typeName) skip the
                                // common attributes. 16 gets a reduced set in the else branch, and
                                // 17 gets none.
                                if (annotation.getType() != 16 && annotation.getType() != 17) {
                                    // PAGE is required for every other annotation. A range is
                                    // stored as the page range, with page -3.
                                    String pageValue = getAttribute("page", lines, index + 1, true, substitutionPage, encoding);
                                    if (PageRanges.isRangeSpec(pageValue)) {
                                        page = -3;
                                        annotation.setPageRange(pageValue);
                                    } else {
                                        page = parseInt(pageValue, "page", substitutionPage);
                                    }
                                    // REDACTIONMODE is optional and read lower-cased; an invalid
                                    // number fails the section.
                                    String redactionValue = findAttribute("redactionmode", lines, index + 1, false, false, substitutionPage, encoding);
                                    if (redactionValue != null) {
                                        int redactionMode = parseInt(redactionValue, "redactionmode", substitutionPage);
                                        // 0 marks the annotation burnable only. 2 also sets the
                                        // redact flag and then, like 1, sets burn and burnable.
                                        // Other values are ignored with a trace.
                                        switch (redactionMode) {
                                            case 0:
                                                annotation.setBurnable(true);
                                                annotation.setRedactionMode(redactionMode);
                                                break;
                                            // Case 2 also runs case 1's statements.
                                            case 2:
                                                annotation.setRedactAnnotation(true);
                                                // fall through
                                            case 1:
                                                annotation.setBurn(true);
                                                annotation.setBurnable(true);
                                                annotation.setRedactionMode(redactionMode);
                                                break;
                                            default:
                                                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                                    jiLogManager.logText(parentId,
                                                            "REDACTIONMODE value of " + redactionMode
                                                            + " is invalid, it is being ignored.");
                                                }
                                                break;
                                        }
                                    }
                                    // LABEL is optional. Under fileNet with XML, every <type>
                                    // inside it becomes the localised type name from typeLabel.
                                    String label = substituteValue(getAttribute("label", lines, index + 1, false, substitutionPage, encoding), "label", substitutionPage);
                                    if (label != null) {
                                        if (fileNet && ctx.isAllowXML()) {
                                            annotation.setLabel(ViewerUtil.replace(label, "<type>", typeLabel(annotation.getAnnotationType(), parentId)));
                                        } else {
                                            annotation.setLabel(label);
                                        }
                                    }
                                    // ASPECTRATIO must be two positive numbers joined by a colon:
                                    // 4:3 is stored, while 4 or 0:1 fails the section.
                                    String ratio = substituteValue(getAttribute("aspectRatio", lines, index + 1, false, substitutionPage, encoding), "aspectRatio", substitutionPage);
                                    if (ratio != null) {
                                        if (parseAspectRatio(ratio) != null) {
                                            annotation.setAspectRatio(ratio);
                                        } else {
                                            errorMessage = "invalid aspect ratio value " + ratio + ", expect format 1:1";
                                        }
                                    }
                                    // Under fileNet with XML, FNID is stored; p8Mode also stores
                                    // FNANNOTATEDID.
                                    if (fileNet && ctx.isAllowXML()) {
                                        String fnId = substituteValue(getAttribute("fnid", lines, index + 1, false, substitutionPage, encoding), "fnid", substitutionPage);
                                        if (fnId != null) {
                                            ((ExtendedAnnotation) annotation).setFnId(fnId);
                                        }
                                    }
                                    if (p8Mode) {
                                        String annotatedId = substituteValue(getAttribute("fnannotatedid", lines, index + 1, false, substitutionPage, encoding),
                                                "fnannotatedid", substitutionPage);
                                        if (annotatedId != null) {
                                            ((ExtendedAnnotation) annotation).setFnAnnotatedId(annotatedId);
                                        }
                                    }
                                    // applyTooltip only checks whether TOOLTIPTRANSFERENCODING is
                                    // present. TOOLTIP keeps its case.
                                    String tooltipEncoding = findAttribute("tooltiptransferencoding", lines, index + 1, false, true, substitutionPage, encoding);
                                    String tooltip = substituteValue(findAttribute("tooltip", lines, index + 1, false, true, substitutionPage, encoding), "tooltip", substitutionPage);
                                    if (tooltip != null) {
                                        applyTooltip(annotation, tooltip, ctx, tooltipEncoding);
                                    }
                                    // the comment of the properties dialog, as PointMode writes it
                                    String comment = findAttribute("comment", lines, index + 1, false, true, substitutionPage, encoding);
                                    if (comment != null) {
                                        annotation.setDescription(comment);
                                    }
                                    // In customBytesMode HYPERLINK comes from the decoded
                                    // CUSTOMBYTES. A missing key there yields an empty string, not
                                    // null, so setHyperlink still runs with an empty value.
                                    String hyperlinkValue;
                                    if (customBytesMode) {
                                        hyperlinkValue = getInlineParameter("hyperlink", false, customBytes);
                                    } else {
                                        hyperlinkValue = findAttribute("hyperlink", lines, index + 1, false, true, substitutionPage, encoding);
                                    }
                                    String hyperlink = substituteValue(hyperlinkValue, "hyperlink", substitutionPage);
                                    if (hyperlink != null) {
                                        annotation.setHyperlink(hyperlink);
                                    }
                                    // HYPERLINKSETTINGS follows the same source choice and the
                                    // same empty-string rule.
                                    String settingsValue;
                                    if (customBytesMode) {
                                        settingsValue = getInlineParameter("hyperlinksettings", false, customBytes);
                                    } else {
                                        settingsValue = getAttribute("hyperlinksettings", lines, index + 1, false, substitutionPage, encoding);
                                    }
                                    String hyperlinkSettings = substituteValue(settingsValue, "hyperlinksettings", substitutionPage);
                                    if (hyperlinkSettings != null) {
                                        annotation.setHyperlinkSettings(hyperlinkSettings, ctx);
                                    }
                                    // CUTOUT and ID are optional and are applied only when
                                    // present.
                                    String cutoutValue = getAttribute("cutout", lines, index + 1, false, substitutionPage, encoding);
                                    if (cutoutValue != null) {
                                        annotation.setCutout(parseBoolean(cutoutValue, "cutout", substitutionPage));
                                    }
                                    String id = substituteValue(getAttribute("id", lines, index + 1, false, substitutionPage, encoding), "id", substitutionPage);
                                    if (id != null) {
                                        annotation.setId(id);
                                    }
                                    // lineColor is the section's COLOR or black, so this normally
                                    // always applies.
                                    if (lineColor != null) {
                                        annotation.setLineColor(lineColor);
                                    }
                                    // With inches, XML and filenetIDMLinewidth, the raw LINEWIDTH
                                    // line is kept as a relative value.
                                    if (inchUnits && ctx.isAllowXML() && PropertyAccess.getBooleanProperty(ViewerSettings.filenetIDMLinewidth, parentId)) {
                                        annotation.addRelativeValue(getRawLine("linewidth", lines, index + 1, false, substitutionPage, encoding));
                                    }
                                    // lineWidth already includes any ARROW or FREEHAND doubling,
                                    // so the original and current widths start out equal.
                                    annotation.setLineWidth(lineWidth);
                                    annotation.setOriginalLineWidth(lineWidth);
                                    // A missing ROTATION parses to 0 but is applied only when
                                    // present. The rotation variable is then reused for
                                    // TEXTROTATION and FLIP, so the swap check below sees the text
                                    // rotation for TEXT annotations and ROTATION for others.
                                    String rotationValue = getAttribute("rotation", lines, index + 1, false, substitutionPage, encoding);
                                    rotation = parseInt(rotationValue, "rotation", substitutionPage);
                                    if (rotationValue != null) {
                                        annotation.setRotation(rotation);
                                    }
                                    // Type 7 is TEXT in typeName.
                                    if (annotation.getType() == 7) {
                                        String textRotationValue = getAttribute("textrotation", lines, index + 1, false, substitutionPage, encoding);
                                        rotation = parseInt(textRotationValue, "textrotation", substitutionPage);
                                        // A 45-degree TEXTROTATION is reset to 0 only when all of
                                        // these hold: the annotation has no text rotation yet,
                                        // fileNet is on, securityMode is 0, and
                                        // filenetIDMRemove45DegreeRotation is set.
                                        if (!annotation.hasTextRotation() && fileNet && securityMode == 0
                                                && PropertyAccess.getBooleanProperty(ViewerSettings.filenetIDMRemove45DegreeRotation, parentId)
                                                && rotation == 45) {
                                            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                                jiLogManager.logText(parentId, "TEXTROTATION: Value Reset to 0");
                                            }
                                            rotation = 0;
                                        }
                                        if (textRotationValue != null) {
                                            annotation.setTextRotation(rotation);
                                        }
                                    }
                                    // Example: TEXTROTATION 90 with WIDTH 200 and HEIGHT 50 sets
                                    // the size to 50 by 200. For types other than TEXT, textWidth
                                    // and textHeight are 0 here.
                                    if (ViewerSettings.isEnabled(parentId, ViewerSettings.allowResizeRotatedAnnotation) && (rotation == 90 || rotation == 270)) {
                                        // swap width and height for rotated text
                                        annotation.setTextSize(textHeight, textWidth);
                                        annotation.setOriginalTextSize(textHeight, textWidth);
                                    }
                                    // FLIP and INVERT are applied only when present; missing
                                    // values parse to 0 and false.
                                    String flipValue = getAttribute("flip", lines, index + 1, false, substitutionPage, encoding);
                                    rotation = parseInt(flipValue, "flip", substitutionPage);
                                    if (flipValue != null) {
                                        annotation.setFlip(rotation);
                                    }
                                    String invertValue = getAttribute("invert", lines, index + 1, false, substitutionPage, encoding);
                                    boolean invert = parseBoolean(invertValue, "invert", substitutionPage);
                                    if (invertValue != null) {
                                        annotation.setInvert(invert);
                                    }
                                    // HASH is a long, and a non-numeric value fails the section.
                                    String hashValue = getAttribute("hash", lines, index + 1, false, substitutionPage, encoding);
                                    long hash = parseLong(hashValue, "hash", substitutionPage);
                                    if (hashValue != null) {
                                        annotation.setHash(hash);
                                    }
                                    // TRANSPARENT is read here outside fileNet, and in p8Mode only
                                    // when the context hides the transparency button. In plain
                                    // fileNet mode it is not read here at all.
                                    if (!fileNet || p8Mode) {
                                        boolean readTransparency = true;
                                        if (p8Mode) {
                                            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                                jiLogManager.logText(parentId,
                                                        "Annotation: FN5C..." + ctx.isHidingTransparencyButton());
                                            }
                                            if (!ctx.isHidingTransparencyButton()) {
                                                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                                    jiLogManager.logText(parentId, "Annotation: FN5A..." + transparent);
                                                }
                                                readTransparency = false;
                                            }
                                        }
                                        if (readTransparency) {
                                            String transparentValue = getAttribute("transparent", lines, index + 1, false, substitutionPage, encoding);
                                            transparent = parseBoolean(transparentValue, "transparent", substitutionPage);
                                            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                                jiLogManager.logText(parentId, "Annotation: FN5..." + transparent);
                                            }
                                            if (transparentValue != null) {
                                                annotation.setTransparent(transparent);
                                            }
                                        }
                                    }
                                    // The selection values were reset for this section at its
                                    // start and then overridden by its keys.
                                    annotation.setSelectable(selectable);
                                    annotation.setSelectColor(selectColor);
                                    annotation.setSelector(selector);
                                    annotation.setBlankOutImage(blankOutImage);
                                    // documentId comes from the most recent DOCUMENT section, or
                                    // is null.
                                    if (p8Mode) {
                                        annotation.setDocumentId(documentId);
                                    }
                                    // CREATEDID becomes creatorId, which tooltip expansion below
                                    // and the next TEXT or STAMP section use.
                                    creatorId = applyCreationStamp(encoding, lines, annotation, substitutionPage, index,
                                            ctx.getDocumentConfig().isSet(ViewerSettings.annotationCreatorFromId), fileNet);
                                    // fileNet always uses security model 2; otherwise
                                    // SECURITYMODEL is optional.
                                    if (!fileNet) {
                                        String modelValue = getAttribute("securityModel", lines, index + 1, false, substitutionPage, encoding);
                                        if (modelValue != null) {
                                            annotation.setSecurityModel(parseInt(modelValue, "securityModel", substitutionPage));
                                        }
                                    } else {
                                        annotation.setSecurityModel(2);
                                    }
                                    // setLoading(true) brackets the permission updates and is
                                    // undone in finally, even when a step throws.
                                    try {
                                        annotation.getAttributes().setLoading(true);
                                        // Model 1: EDIT sets modify and delete together, and VIEW
                                        // is an integer.
                                        if (annotation.getSecurityModel() == 1) {
                                            String editValue = getAttribute("edit", lines, index + 1, false, substitutionPage, encoding);
                                            if (editValue != null) {
                                                boolean edit = parseBoolean(editValue, "edit", substitutionPage);
                                                annotation.getAttributes().setModify(edit);
                                                annotation.getAttributes().setDelete(edit);
                                            }
                                            String viewValue = getAttribute("view", lines, index + 1, false, substitutionPage, encoding);
                                            int view = parseInt(viewValue, "view", substitutionPage);
                                            if (viewValue != null) {
                                                annotation.getAttributes().setView(view);
                                            }
                                        } else if (fileNet && ctx.isAllowXML()) {
                                            applySecurity(annotation, ctx, encoding, lines, fromServer, substitutionPage, index);
                                        } else {
                                            try {
                                                // Otherwise the init flags from annotationDefaults
                                                // are applied first, so the explicit keys below
                                                // override them. Errors from the defaults are only
                                                // traced here and do not fail the section.
                                                applyAnnotationDefaults(annotation, ctx.getDocumentConfig().getStringOption(ViewerSettings.annotationDefaults), ctx, "init", false);
                                            } catch (Exception ex) {
                                                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                                    jiLogManager.logText(parentId, ex.getMessage());
                                                }
                                            }
                                            // CUSTOMSECURITY keeps its case and is added as one
                                            // security entry.
                                            String customSecurity = findAttribute("customsecurity", lines, index + 1, false, true, substitutionPage, encoding);
                                            if (customSecurity != null) {
                                                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                                    jiLogManager.logText(parentId, "CUSTOMSECURITY = " + customSecurity);
                                                }
                                                SecurityEntry entry = new SecurityEntry(customSecurity, 1, 0);
                                                annotation.getAttributes().add(entry);
                                            }
                                            // READ, MODIFY, EXECUTE, PRINT and DELETE each
                                            // override one right when present.
                                            String readValue = getAttribute("read", lines, index + 1, false, substitutionPage, encoding);
                                            if (readValue != null) {
                                                annotation.getAttributes().setRead(parseBoolean(readValue, "read", substitutionPage));
                                            }
                                            String modifyValue = getAttribute("modify", lines, index + 1, false, substitutionPage, encoding);
                                            if (modifyValue != null) {
                                                annotation.getAttributes().setModify(parseBoolean(modifyValue, "modify", substitutionPage));
                                            }
                                            String executeValue = getAttribute("execute", lines, index + 1, false, substitutionPage, encoding);
                                            if (executeValue != null) {
                                                annotation.getAttributes().setExecute(parseBoolean(executeValue, "execute", substitutionPage));
                                            }
                                            String printValue = getAttribute("print", lines, index + 1, false, substitutionPage, encoding);
                                            if (printValue != null) {
                                                annotation.getAttributes().setPrint(parseBoolean(printValue, "print", substitutionPage));
                                            }
                                            String deleteValue = getAttribute("delete", lines, index + 1, false, substitutionPage, encoding);
                                            if (deleteValue != null) {
                                                annotation.getAttributes().setDelete(parseBoolean(deleteValue, "delete", substitutionPage));
                                            }
                                            // Without OWNER the owner is set to null explicitly.
                                            String owner = findAttribute("owner", lines, index + 1, false, true, substitutionPage, encoding);
                                            if (owner != null) {
                                                jiLogManager.logAnnotText(parentId, "owner = " + owner);
                                                annotation.getAttributes().setOwner(owner);
                                            } else {
                                                annotation.getAttributes().setOwner(null);
                                            }
                                            // Passwords are decoded by ViewerUtil.decodePassword
                                            // and logged only in masked form. A failed decode
                                            // turns a right off instead of failing the section:
                                            // modify for PASSWORDMODIFY, and modifySecurity for
                                            // PASSWORDSECURITY and PASSWORDTEXT.
                                            String modifyPassword = getAttribute("passwordmodify", lines, index + 1, false, substitutionPage, encoding);
                                            if (modifyPassword != null) {
                                                jiLogManager.logAnnotText(parentId, "passwordmodify = ****");
                                                try {
                                                    String decoded = ViewerUtil.decodePassword(modifyPassword);
                                                    annotation.getAttributes().setModifyPassword(decoded);
                                                } catch (Exception ex) {
                                                    jiLogManager.logText(parentId, "PASSWORDMODIFY: " + ex.toString());
                                                    annotation.getAttributes().setModify(false);
                                                }
                                            }
                                            String securityPassword = getAttribute("passwordsecurity", lines, index + 1, false, substitutionPage, encoding);
                                            if (securityPassword != null) {
                                                jiLogManager.logAnnotText(parentId, "passwordsecurity = ****");
                                                try {
                                                    String decoded = ViewerUtil.decodePassword(securityPassword);
                                                    annotation.getAttributes().setSecurityPassword(decoded);
                                                } catch (Exception ex) {
                                                    jiLogManager.logText(parentId, "PASSWORDSECURITY: " + ex.toString());
                                                    annotation.getAttributes().setModifySecurity(false);
                                                }
                                            }
                                            String textPassword = getAttribute("passwordtext", lines, index + 1, false, substitutionPage, encoding);
                                            if (textPassword != null) {
                                                jiLogManager.logAnnotText(parentId, "passwordsecurity = ****");
                                                try {
                                                    String decoded = ViewerUtil.decodePassword(textPassword);
                                                    annotation.getAttributes().setTextPassword(decoded);
                                                } catch (Exception ex) {
                                                    jiLogManager.logText(parentId, "PASSWORDTEXT: " + ex.toString());
                                                    annotation.getAttributes().setModifySecurity(false);
                                                }
                                            }
                                            String modifySecurity = getAttribute("modifysecurity", lines, index + 1, false, substitutionPage, encoding);
                                            if (modifySecurity != null) {
                                                annotation.getAttributes().setModifySecurity(parseBoolean(modifySecurity, "modifysecurity", substitutionPage));
                                            }
                                        }
                                    } finally {
                                        annotation.getAttributes().setLoading(false);
                                    }
                                    // The modification stamp is read after security. An
                                    // unparseable MODIFIEDDATE still yields the current date from
                                    // parseDate.
                                    applyModificationStamp(encoding, lines, annotation, substitutionPage, index, fileNet);
                                    // PAGESIZE is width,height: 2550,3300 gives Dimension(2550,
                                    // 3300). Text without a comma is ignored without an error.
                                    String pageSizeValue = getAttribute("pagesize", lines, index + 1, false, substitutionPage, encoding);
                                    Dimension pageSize = parseDimension(pageSizeValue, "pagesize", substitutionPage);
                                    if (pageSize != null) {
                                        annotation.setPageSize(pageSize, 1);
                                        annotation.setOriginalPageSize(pageSize);
                                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                            jiLogManager.logText(parentId, "PAGESIZE = " + pageSizeValue);
                                        }
                                    } else if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId, "PAGESIZE = null");
                                    }
                                    // XRES and YRES are plain doubles. Double.parseDouble throws
                                    // on bad text, and the per-line catch only logs it, dropping
                                    // the annotation.
                                    String xResValue = getAttribute("xres", lines, index + 1, false, substitutionPage, encoding);
                                    if (xResValue != null) {
                                        double xRes = Double.parseDouble(xResValue);
                                        jiLogManager.logText(parentId, "xres = " + xRes + " (" + xResValue + ")");
                                        String yResValue = getAttribute("yres", lines, index + 1, false, substitutionPage, encoding);
                                        double yRes;
                                        if (yResValue != null) {
                                            yRes = Double.parseDouble(yResValue);
                                            jiLogManager.logText(parentId, "yres = " + yRes + " (" + yResValue + ")");
                                        } else {
                                            // A missing YRES takes the XRES value.
                                            yRes = xRes;
                                        }
                                        annotation.setResolution(xRes, yRes, 0);
                                    }
                                    // Each CUSTOMPROPERTY line, with its case kept and in input
                                    // order. The values are themselves KEY = VALUE text, so
                                    // getAttribute can search the array like a section.
                                    String[] customProperties = collectCustomProperties(lines, index, substitutionPage, encoding);
                                    if (customProperties != null && customProperties.length > 0) {
                                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                            for (int i = 0; i < customProperties.length; i++) {
                                                jiLogManager.logText(parentId, "CUSTOMPROPERTY = " + customProperties[i]);
                                            }
                                        }
                                        try {
                                            // With filenetGroup and filenetZOrderEnabled,
                                            // F_ORDINAL sets the ordinal and flags the list for
                                            // renumbering.
                                            if (ctx.getDocumentConfig().isSet(ViewerSettings.filenetGroup)
                                                    && ctx.getDocumentConfig().isSet(ViewerSettings.filenetZOrderEnabled)) {
                                                String ordinalValue = getAttribute("F_ORDINAL", customProperties, 0, false, substitutionPage, encoding);
                                                if (ordinalValue != null) {
                                                    annotation.setOrdinal(parseInt(ordinalValue, "F_ORDINAL", substitutionPage));
                                                    ordinalFound = true;
                                                }
                                            }
                                            // ALIGNMENT and TEXTALIGNMENT inside custom properties
                                            // are checked after the section keys and can override
                                            // them.
                                            if (PropertyAccess.getBooleanProperty(ViewerSettings.annotationAlignmentSupport, parentId)) {
                                                String alignment = getAttribute("ALIGNMENT", customProperties, 0, false, substitutionPage, encoding);
                                                if (!ViewerUtil.isEmpty(alignment)) {
                                                    String substituted = substituteValue(alignment, "ALIGNMENT", substitutionPage);
                                                    if (!ViewerUtil.isEmpty(substituted) && substituted.equalsIgnoreCase("right")) {
                                                        annotation.setAlignment(1);
                                                    }
                                                }
                                            }
                                            String textAlignment = getAttribute("TEXTALIGNMENT", customProperties, 0, false, substitutionPage, encoding);
                                            if (!ViewerUtil.isEmpty(textAlignment)) {
                                                String substituted = substituteValue(textAlignment, "TEXTALIGNMENT", substitutionPage);
                                                if (!ViewerUtil.isEmpty(substituted)) {
                                                    if (substituted.equalsIgnoreCase("right")) {
                                                        annotation.setTextAlignment(1);
                                                    }
                                                    if (substituted.equalsIgnoreCase("centre")) {
                                                        annotation.setTextAlignment(2);
                                                    }
                                                }
                                            }
                                            // F_TEXT_BACKMODE = 1 means transparent with no
                                            // border. Any other value, including a non-number read
                                            // as 2, means opaque with a border. It is skipped when
                                            // a fileNet TEXT section gave TRANSPARENT explicitly.
                                            if (fileNet && !transparencySet) {
                                                for (int i = 0; i < customProperties.length; i++) {
                                                    String property = ViewerUtil.trim(customProperties[i].toLowerCase());
                                                    if (property.startsWith("f_text_backmode")) {
                                                        String rest = property.substring("f_text_backmode".length());
                                                        int equalsPos = rest.indexOf("=");
                                                        if (equalsPos >= 0) {
                                                            if (ViewerUtil.toInt(rest.substring(equalsPos + 1), 2) == 1) {
                                                                annotation.setTransparent(true);
                                                                annotation.setBorder(false);
                                                            } else {
                                                                annotation.setTransparent(false);
                                                                annotation.setBorder(true);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            jiLogManager.handleException(parentId, ex);
                                        }
                                        // In z-order mode F_ORDINAL entries are consumed and not
                                        // stored as custom properties; all other entries are added
                                        // unchanged.
                                        int propertyCount = customProperties.length;
                                        for (int i = 0; i < propertyCount; i++) {
                                            String property = customProperties[i];
                                            if (ctx.getDocumentConfig().isSet(ViewerSettings.filenetGroup)
                                                    && ctx.getDocumentConfig().isSet(ViewerSettings.filenetZOrderEnabled)) {
                                                if (!property.trim().toUpperCase().startsWith("F_ORDINAL".toUpperCase())) {
                                                    annotation.addCustomProperty(customProperties[i]);
                                                }
                                            } else {
                                                annotation.addCustomProperty(property);
                                            }
                                        }
                                    }
                                    // finishParse runs after every attribute is set, and TEMPLATE
                                    // is applied after it.
                                    annotation.finishParse();
                                    if (template) {
                                        annotation.setTemplate(true);
                                    }
                                } else if (annotation.getType() == 16) {
                                    String label = substituteValue(getAttribute("label", lines, index + 1, false, substitutionPage, encoding), "label", substitutionPage);
                                    if (label != null && (!fileNet || !ctx.isAllowXML())) {
                                        annotation.setLabel(label);
                                    }
                                    // PAGE is optional here and defaults to 0.
                                    page = 0;
                                    String pageValue = getAttribute("page", lines, index + 1, false, substitutionPage, encoding);
                                    if (PageRanges.isRangeSpec(pageValue)) {
                                        page = -3;
                                        annotation.setPageRange(pageValue);
                                    } else {
                                        page = parseInt(pageValue, "page", substitutionPage);
                                    }
                                    if (fileNet && ctx.isAllowXML()) {
                                        String fnId = substituteValue(getAttribute("fnid", lines, index + 1, false, substitutionPage, encoding), "fnid", substitutionPage);
                                        if (fnId != null) {
                                            ((ExtendedAnnotation) annotation).setFnId(fnId);
                                        }
                                    }
                                    String[] customProperties = collectCustomProperties(lines, index, substitutionPage, encoding);
                                    if (customProperties != null && customProperties.length > 0) {
                                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                            for (int i = 0; i < customProperties.length; i++) {
                                                jiLogManager.logText(parentId, "CUSTOMPROPERTY = " + customProperties[i]);
                                            }
                                        }
                                        for (String property : customProperties) {
                                            annotation.addCustomProperty(property);
                                        }
                                    }
                                }
                            }
                            // With wangSave, a type that isWangSupported rejects fails the
                            // section, and accepted types get state 1. tag here is the lower-case
                            // header, for example [arrow].
                            if (wangSave && annotation != null) {
                                if (!isWangSupported(annotation.getAnnotationType())) {
                                    errorMessage = "Annotations of type " + tag
                                            + " are not allowed when Wang annotation saving has been specified";
                                } else {
                                    annotation.setState(1);
                                }
                            }
                            // fileNet font settings come from F_FONT_ custom properties through
                            // applyFontSettings. || keeps any substitution recorded by earlier
                            // sections.
                            if (fileNet && annotation != null) {
                                try {
                                    fontSubstituted = applyFontSettings(annotation, statusListener, ctx, false, parentId) || fontSubstituted;
                                } catch (FontException ex) {
                                    fontError = true;
                                    ctx.setAnnotationParseError(ex.getMessage());
                                }
                            }
                            // A failed section drops its annotation and sets hasErrors. hasErrors
                            // later blocks the batch add, so successful sections are not added
                            // either.
                            if (errorMessage != null) {
                                hasErrors = true;
                                String upperTag;
                                if (tag != null) {
                                    upperTag = tag.toUpperCase();
                                } else {
                                    upperTag = "";
                                }
                                ctx.setAnnotationParseError(errorMessage);
                                jiLogManager.logText(parentId, "--ERROR-- " + upperTag + " - Annotation failed (" + errorMessage + ")");
                            } else if (annotation != null) {
                                // For most types, page is this section's page. For a DOCUMENT-type
                                // annotation it is whatever an earlier section left, 0 at first.
                                annotation.setPage(page);
                                if (!ViewerUtil.isEmpty(attachId)) {
                                    annotation.setAttachId(attachId);
                                }
                                // A customAnnotationToolTip template is expanded now that the
                                // owner, creator and dates are set.
                                if (PropertyAccess.getStringProperty(ViewerSettings.customAnnotationToolTip, parentId) != null) {
                                    applyTooltipText(annotation, PropertyAccess.getStringProperty(ViewerSettings.customAnnotationToolTip, parentId),
                                            creatorId, userId, ctx);
                                }
                                // The list is created on the first success, but it receives
                                // annotations only in the batch add after the loop.
                                if (annotationList == null) {
                                    annotationList = ctx.getAnnotationFactory().newAnnotationEntry(parentId);
                                }
                                annotations.addElement(annotation);
                                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                                    jiLogManager.logText(parentId, "Annotation OK");
                                }
                            }
                            // continue with the next [section]
                            index = skipToNextAnnotation(lines, index + 1) - 1;
                        }
                    }
                } catch (Exception ex) {
                    jiLogManager.handleException(parentId, ex);
                }
                // Progress counts index - startIndex per iteration. After a section, index sits on
                // the line before the next header (skipToNextAnnotation minus 1), so a section
                // with its header at 10 and the next header at 17 adds 6. Non-header lines add 0.
                if (trackProgress) {
                    try {
                        linesDone += index - startIndex;
                        linesToNextReport -= index - startIndex;
                        if (linesToNextReport <= 0) {
                            linesToNextReport = chunkSize;
                            if (System.currentTimeMillis() - startTime > 1000L) {
                                progressShown = true;
                                // Integer percentage: 300 of 1000 lines gives 30.
                                reportStatus(ctx.getStatusListener(), 100 * linesDone / totalLines);
                            }
                        }
                    } catch (Exception ex) {
                        jiLogManager.handleException(parentId, ex);
                    }
                }
            }
            // A final 100 is sent only if intermediate progress was shown.
            if (progressShown) {
                reportStatus(ctx.getStatusListener(), 100);
            }
            // If there was no recognised header at all and no [EMPTY], a format error is reported,
            // and it blocks the batch add.
            if (noAnnotationYet && !emptyMarker) {
                hasErrors = true;
                ctx.setAnnotationParseError("Annotation data is not in the required format.");
                jiLogManager.logText(parentId, "Annotation data is not in the required format.");
            }
            // The batch add runs only when no section failed and at least one succeeded. With
            // errors, the list, if it was created, is returned empty.
            if (!hasErrors && annotationList != null) {
                // setBatchMode returns the previous mode, which finally restores.
                boolean previousMode = annotationList.setBatchMode(true);
                try {
                    if (annotations.size() > 0) {
                        annotationList.beginAdd(annotations.size(), ctx);
                        // Taking elements from the front keeps the input order.
                        while (annotations.size() > 0) {
                            annotationList.add(annotations.elementAt(0));
                            annotations.removeElementAt(0);
                        }
                        annotationList.endAdd();
                        // In save mode, or with annotationAutoSave, the list is saved immediately.
                        if (ViewerUtil.isSaveMode() || ctx.getDocumentConfig().isSet(ViewerSettings.annotationAutoSave)) {
                            annotationList.save(userId, incoming);
                        }
                    }
                } finally {
                    annotationList.setBatchMode(previousMode);
                }
            }
            // Ordinals are renumbered after the batch add, when the list holds the annotations.
            if (ctx.getDocumentConfig().isSet(ViewerSettings.filenetGroup) && ctx.getDocumentConfig().isSet(ViewerSettings.filenetZOrderEnabled)
                    && ordinalFound) {
                renumberAnnotations(annotationList);
            }
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                jiLogManager.logText(parentId, "End of file.");
                if (hasErrors) {
                    jiLogManager.logText(parentId, "Parse complete (with errors).");
                } else {
                    jiLogManager.logText(parentId, "Parse complete.");
                }
            }
            // fileNet server data with XML must have XSLVERSION 415000 or higher. A missing
            // [VERSION] section leaves 0, which triggers this warning under those conditions.
            if (fileNet && ctx.isAllowXML() && fromServer && xslVersion < 415000) {
                jiLogManager.logText(parentId, "*** ANNOTATION VERSION ERROR: Incorrect XSL version: " + xslVersion);
                jiLogManager.logText(parentId, "*** ANNOTATION VERSION ERROR: Require as least version: 415000");
                jiLogManager.logText(parentId, "*** ANNOTATION VERSION ERROR: Annotations may not display correctly.");
                ctx.showMessage(ResourceStrings.get(479, parentId),
                        "***** Incorrect XSL version, annotations may not display correctly *****\n Minimum XSL version: 415000\nBut found version: "
                        + xslVersion, 120, null, null);
            }
        }
        // When progress was shown, a value of 1 is sent after the final 100.
        if (progressShown) {
            reportStatus(ctx.getStatusListener(), 1);
        }
        // The font-substitution warning appears once per parse, unless a font error occurred or
        // the warning is suppressed for the parent.
        if (fontSubstituted && !fontError && !ViewerSettings.forParent(parentId).isSet(ViewerSettings.annotationSuppressFontSubstitutionWarning)) {
            ctx.showMessage(ResourceStrings.get(479, parentId), ResourceStrings.get(1526, parentId), 120, null, null);
        }
        return annotationList;
    }

    /**
     * Adds the raw X, Y, WIDTH and HEIGHT lines in that order. A missing key adds an empty string,
     * so the list always gains four entries in fixed positions.
     */
    private void addRelativeRectangle(Annotation annotation, String[] lines, int index, int page, String encoding) {
        annotation.addRelativeValue(getRawLine("x", lines, index + 1, false, page, encoding));
        annotation.addRelativeValue(getRawLine("y", lines, index + 1, false, page, encoding));
        annotation.addRelativeValue(getRawLine("width", lines, index + 1, false, page, encoding));
        annotation.addRelativeValue(getRawLine("height", lines, index + 1, false, page, encoding));
    }

    /**
     * Upper-case ASCII form, used for log keys and for matching annotationDefaults section types.
     */
    private static String normalizeKey(String key) {
        return ViewerUtil.toUpperAscii(key);
    }

    /**
     * Lower-cases with TextUtil.toLowerCase2. It is used for tags and, in the Turkish locale, for
     * key names.
     */
    private static String toLowerInvariant(String value) {
        return TextUtil.toLowerCase2(value);
    }

    /**
     * Sends a status event of kind 4 that carries the percentage as text. Listener exceptions are
     * logged, not propagated.
     */
    private final void reportStatus(StatusListener2 status, int percentComplete) {
        try {
            if (status != null) {
                status.statusChanged(new StatusEvent(this, 4, "" + percentComplete));
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }

    /**
     * CREATEDID keeps its case and is the return value, or null when missing. A present CREATEDATE
     * sets the created date, the creator and the original date string; parseDate returns the
     * current date when the text does not parse, so any present CREATEDATE is applied. Without
     * CREATEDATE, the creator alone is set only when creatorFromId is true and the id is
     * non-empty.
     */
    private final String applyCreationStamp(String encoding, String[] lines, Annotation annotation, int page, int start,
            boolean creatorFromId, boolean fileNet) {
        String reference = findAttribute("createdid", lines, start + 1, false, true, page, encoding);
        String result;
        if (reference != null) {
            result = reference;
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                jiLogManager.logText(parentId, "CREATEDID = " + result);
            }
        } else {
            result = null;
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                jiLogManager.logText(parentId, "CREATEDID = null");
            }
        }
        String dateValue = getAttribute("createdate", lines, start + 1, false, page, encoding);
        Date date = parseDate(dateValue, "createdate", page, fileNet);
        if (dateValue != null && date != null) {
            annotation.setCreated(date, result, false);
            annotation.setCreateDateString(dateValue);
        } else if (creatorFromId && !ViewerUtil.isEmpty(result)) {
            annotation.setCreator(result, false);
        }
        return result;
    }

    /**
     * Same pattern for MODIFIEDID and MODIFIEDDATE, except that nothing is set when the date is
     * missing. Returns MODIFIEDID or null.
     */
    private final String applyModificationStamp(String encoding, String[] lines, Annotation annotation, int page, int start,
            boolean fileNet) {
        String reference = findAttribute("modifiedid", lines, start + 1, false, true, page, encoding);
        String result;
        if (reference != null) {
            result = reference;
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                jiLogManager.logText(parentId, "MODIFIEDID = " + result);
            }
        } else {
            result = null;
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                jiLogManager.logText(parentId, "MODIFIEDID = null");
            }
        }
        String dateValue = getAttribute("modifieddate", lines, start + 1, false, page, encoding);
        Date date = parseDate(dateValue, "modifieddate", page, fileNet);
        if (dateValue != null && date != null) {
            annotation.setModified(date, result);
            annotation.setModifiedDateString(dateValue);
        }
        return result;
    }

    /**
     * Adds security entries according to securityMode. Section values fall back to the static
     * SecurityEntry defaults that a DOCUMENT section set.
     */
    private final void applySecurity(Annotation annotation, AnnotationContext ctx, String encoding, String[] lines,
            boolean fromServer, int page, int start) {
        // Mode 0 adds one entry each for read (third constructor argument 0), write (1) and append
        // (2), each name with its type. It then adds a client permission entry (99), whose name
        // becomes the client permission.
        if (securityMode == 0) {
            SecureSettings rights = annotation.getAttributes();
            String read = findAttribute("fnread", lines, start + 1, false, true, page, encoding);
            if (read == null) {
                read = SecurityEntry.defaultRead;
            } else {
                jiLogManager.logAnnotText(parentId, "fnread = " + read);
            }
            String readTypeValue = getAttribute("fnreadtype", lines, start + 1, false, page, encoding);
            int readType;
            if (readTypeValue == null) {
                readType = SecurityEntry.defaultReadType;
            } else {
                jiLogManager.logAnnotText(parentId, "fnreadtype = " + readTypeValue);
                readType = parseSecurityType(readTypeValue);
            }
            rights.add(new SecurityEntry(read, readType, 0, 0));
            String write = findAttribute("fnwrite", lines, start + 1, false, true, page, encoding);
            if (write == null) {
                write = SecurityEntry.defaultWrite;
            } else {
                jiLogManager.logAnnotText(parentId, "fnwrite = " + write);
            }
            String writeTypeValue = getAttribute("fnwritetype", lines, start + 1, false, page, encoding);
            int writeType;
            if (writeTypeValue == null) {
                writeType = SecurityEntry.defaultWriteType;
            } else {
                jiLogManager.logAnnotText(parentId, "fnwritetype = " + writeTypeValue);
                writeType = parseSecurityType(writeTypeValue);
            }
            rights.add(new SecurityEntry(write, writeType, 1, 0));
            String append = findAttribute("fnappend", lines, start + 1, false, true, page, encoding);
            if (append == null) {
                append = SecurityEntry.defaultAppend;
            } else {
                jiLogManager.logAnnotText(parentId, "fnappend = " + append);
            }
            String appendTypeValue = getAttribute("fnappendtype", lines, start + 1, false, page, encoding);
            int appendType;
            if (appendTypeValue == null) {
                appendType = SecurityEntry.defaultAppendType;
            } else {
                jiLogManager.logAnnotText(parentId, "fnappendtype = " + appendTypeValue);
                appendType = parseSecurityType(appendTypeValue);
            }
            rights.add(new SecurityEntry(append, appendType, 2, 0));
            String clientPermission = findAttribute("fnclientpermission", lines, start + 1, false, true, page, encoding);
            if (clientPermission == null) {
                clientPermission = SecurityEntry.clientPermission;
            } else {
                jiLogManager.logAnnotText(parentId, "fnclientpermission = " + clientPermission);
            }
            SecurityEntry clientEntry = new SecurityEntry(clientPermission, 2, 99, 0);
            rights.add(clientEntry);
            rights.setClientPermission(clientEntry.name);
            // VIEW is read only for annotation type 8 when fnViewFlag is on.
            if (ViewerSettings.isEnabled(parentId, ViewerSettings.fnViewFlag) && annotation.getAnnotationType() == 8) {
                String viewValue = getAttribute("view", lines, start + 1, false, page, encoding);
                if (viewValue != null) {
                    rights.setView(parseInt(viewValue, "view", page));
                }
            }
        } else if (ViewerUtil.checkFlag(securityMode, parentId)) {
            SecureSettings current = annotation.getAttributes();
            SecureSettings rights;
            if (fromServer) {
                rights = buildEditSecurity(lines, start, page, current, encoding);
            } else {
                rights = createDefaultSecurity(annotation, current, ctx);
            }
            if (annotation.getAnnotationType() == 8) {
                String viewValue = getAttribute("view", lines, start + 1, false, page, encoding);
                if (viewValue != null) {
                    rights.setView(parseInt(viewValue, "view", page));
                }
            }
            annotation.setAttributes(rights);
        } else {
            SecureSettings rights = annotation.getAttributes();
            SecurityEntry[] entries = parsePermissions("fn", lines, start + 1, page, encoding);
            for (int i = 0; i < entries.length; i++) {
                rights.add(entries[i]);
            }
            String clientPermission = findAttribute("fnclientpermission", lines, start + 1, false, true, page, encoding);
            if (clientPermission == null) {
                clientPermission = SecurityEntry.clientPermission;
            }
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                jiLogManager.logText(parentId, "fnclientpermission = " + clientPermission);
            }
            SecurityEntry clientEntry = new SecurityEntry(clientPermission, 2, 99, 0);
            rights.add(clientEntry);
            rights.setClientPermission(clientEntry.name);
            if (ViewerSettings.isEnabled(parentId, ViewerSettings.fnViewFlag) && annotation.getAnnotationType() == 8) {
                String viewValue = getAttribute("view", lines, start + 1, false, page, encoding);
                if (viewValue != null) {
                    rights.setView(parseInt(viewValue, "view", page));
                }
            }
        }
    }

    /**
     * Fills rights for an annotation according to defaultSecurityModel and returns the same rights
     * object. Model 0 adds read, write and append defaults plus a client entry. A checkFlag model
     * sets edit flags and may add security XML from the TextTransformer. Any other model adds the
     * stored default permission list; non-zero models add the client entry at the end.
     */
    public static SecureSettings createDefaultSecurity(Annotation annotation, SecureSettings rights, AnnotationContext context) {
        String parentId = context.getParentId();
        int defaultModel = context.getDocumentConfig().getIntOption(ViewerSettings.defaultSecurityModel);
        if (defaultModel == 0) {
            SecurityEntry readEntry = new SecurityEntry(SecurityEntry.defaultRead, SecurityEntry.defaultReadType, 0, 2);
            SecurityEntry writeEntry = new SecurityEntry(SecurityEntry.defaultWrite, SecurityEntry.defaultWriteType, 1, 2);
            SecurityEntry appendEntry = new SecurityEntry(SecurityEntry.defaultAppend, SecurityEntry.defaultAppendType, 2, 2);
            rights.add(readEntry);
            rights.add(writeEntry);
            rights.add(appendEntry);
            SecurityEntry clientEntry = new SecurityEntry(SecurityEntry.clientPermission, 2, 99, 0);
            rights.add(clientEntry);
            rights.setClientPermission(clientEntry.name);
        } else if (ViewerUtil.checkFlag(defaultModel, parentId)) {
            // edit is always true here; editSecurity and delete come from the static defaults.
            rights.setEditPermissions(true, SecurityEntry.defaultEditSecurity, SecurityEntry.defaultDelete);
            TextTransformer transformer = ViewerUtil.getTextTransformer(context.getParentId(), context);
            if (transformer != null) {
                String docId = annotation.getDocId();
                String securityUrl = context.getDocumentConfig().getStringOption(ViewerSettings.fnSecURL);
                String securityXml = null;
                // Without fnSecURL no transformer call is made, but the transformer is reset
                // either way.
                if (securityUrl != null) {
                    try {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                            jiLogManager.logText(parentId,
                                    "Calling P8 Security dialog for new annotation - docID=" + docId
                                    + " annotationID=null requestURL=" + securityUrl + " show:false");
                        }
                        // Called with a null annotation id and show set to false. Failures are
                        // logged and leave securityXml null.
                        securityXml = transformer.transform(docId, null, securityUrl, false);
                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                            jiLogManager.logText(parentId, "XML returned from security dialog:" + securityXml);
                        }
                    } catch (Exception ex) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                            jiLogManager.logText(parentId,
                                    "Failed during call to Filenet Ce Security library: " + ex.getMessage());
                        }
                        jiLogManager.handleException(parentId, ex);
                    }
                } else if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                    jiLogManager.logText(parentId,
                            "Not initialising annotation security, no fnSecURL parameter specified");
                }
                // The returned XML becomes a single security entry on the annotation's attributes.
                if (securityXml != null) {
                    SecurityEntry entry = new SecurityEntry(securityXml, 0, 0);
                    annotation.getAttributes().add(entry);
                }
                try {
                    transformer.reset();
                } catch (Exception ex) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                        jiLogManager.logText(parentId, "Failed during call to clean up Ce Security library");
                    }
                }
            }
        } else {
            // Default entries are marked with origin 2, and any entry without a display name is
            // given its name as one.
            SecurityEntry[] defaults = ViewerUtil.getDefaultPermissions();
            if (defaults != null) {
                for (int i = 0; i < defaults.length; i++) {
                    defaults[i].origin = 2;
                    if (ViewerUtil.isEmpty(defaults[i].displayName)) {
                        defaults[i].displayName = defaults[i].name;
                    }
                    rights.add(defaults[i]);
                }
            }
        }
        if (defaultModel != 0) {
            SecurityEntry clientEntry = new SecurityEntry(SecurityEntry.clientPermission, 2, 99, 0);
            rights.add(clientEntry);
            rights.setClientPermission(clientEntry.name);
        }
        return rights;
    }

    /**
     * Exact match on the lower-case header text.
     */
    private boolean isVersionTag(String tag) {
        return tag.equals("[version]");
    }

    private boolean isEmptyTag(String tag) {
        return tag.equals("[empty]");
    }

    /**
     * kind is a type code as typeName maps it, so 4 builds the tag for LINE.
     */
    private boolean isTypeTag(String tag, int kind) {
        return tag.equals(typeTag(kind));
    }

    /**
     * Wraps the converted type name in brackets so it can be compared with the lower-cased header
     * tag.
     */
    private String typeTag(int typeCode) {
        String name = ViewerUtil.convertCase(typeName(typeCode), 4, parentId);
        return "[" + name + "]";
    }

    /**
     * Finds the highest page, then walks pages 1 to that page only. For each annotation that has
     * an ordinal, it writes the ordinal into the note id and raises the parent's note counter to
     * the largest value written.
     */
    private void renumberAnnotations(AnnotationList annotationList) {
        int count = annotationList.size();
        int maxPage = -1;
        for (int i = 0; i < count; i++) {
            Annotation annotation = annotationList.get(i);
            int annotationPage = annotation.getPage(0);
            maxPage = maxPage < annotationPage ? annotationPage : maxPage;
        }
        boolean preventSwap = ViewerSettings.isEnabled(parentId, ViewerSettings.filenetIDMPreventResolutionSwap);
        int nextOrdinal = -1;
        // With filenetIDMPreventResolutionSwap, the counter restarts at 1 and ordinals become a
        // running, never-decreasing sequence across pages. Ordinals 3, -1, 2 become 3, 4, 5, and a
        // leading -1 starts at 1.
        if (preventSwap) {
            ViewerUtil.setNoteCount(parentId, 1);
        }
        for (int pageNumber = 1; pageNumber <= maxPage; pageNumber++) {
            AnnotationList pageAnnotations = annotationList.getPageAnnotations(pageNumber, parentId);
            Described iterator = pageAnnotations.iterator();
            while (iterator.isActive()) {
                Annotation annotation = pageAnnotations.getByKey(iterator.getTitle());
                if (annotation.hasOrdinal()) {
                    int ordinal = annotation.getOrdinal();
                    int newOrdinal = ordinal;
                    if (preventSwap) {
                        if (ordinal == -1) {
                            if (nextOrdinal == -1) {
                                nextOrdinal = 1;
                            }
                        } else if (ordinal > nextOrdinal) {
                            nextOrdinal = ordinal;
                        }
                        if (nextOrdinal > 0) {
                            newOrdinal = nextOrdinal;
                            nextOrdinal++;
                        }
                    }
                    annotation.setNoteId("" + newOrdinal);
                    if (ViewerUtil.getNoteCount(parentId) < newOrdinal) {
                        ViewerUtil.setNoteCount(parentId, newOrdinal);
                    }
                }
            }
        }
    }

    /**
     * Without annotationSecurityModel, the tooltip is set as given, with <type> replaced by the
     * type label under filenetGroup and XML. With it, outside filenetGroup the tooltip is set as
     * given, and a template containing <type> gets it replaced. Otherwise, under XML and with any
     * transfer encoding, it is stored through setTooltipText after ViewerUtil.encode(…, 4), and
     * without them through setTooltipText unchanged.
     */
    public static void applyTooltip(Annotation annotation, String tooltip, AnnotationContext context, String transferEncoding) {
        String parentId = context.getParentId();
        if (!context.getDocumentConfig().isSet(ViewerSettings.annotationSecurityModel)) {
            if (context.getDocumentConfig().isSet(ViewerSettings.filenetGroup) && context.isAllowXML()) {
                annotation.setToolTip(ViewerUtil.replace(tooltip, "<type>", typeLabel(annotation.getAnnotationType(), parentId)));
            } else {
                annotation.setToolTip(tooltip);
            }
        } else if (!context.getDocumentConfig().isSet(ViewerSettings.filenetGroup)) {
            annotation.setToolTip(tooltip);
        } else if (tooltip.indexOf("<type>") > -1) {
            annotation.setToolTip(ViewerUtil.replace(tooltip, "<type>", typeLabel(annotation.getAnnotationType(), parentId)));
        } else if (context.isAllowXML() && transferEncoding != null) {
            annotation.setTooltipText(ViewerUtil.encode(tooltip, 4));
        } else {
            annotation.setTooltipText(tooltip);
        }
    }

    /**
     * Returns two points. Relative mode gives the fixed placeholder 0,0 and 10000,10000. Otherwise
     * all four keys are required, and a missing or non-numeric one sets errorMessage and yields 0.
     */
    private final PolygonShape parseLinePoints(String[] lines, int current, String x1Key, String y1Key, String x2Key,
            String y2Key, boolean relative, int page, String encoding) {
        PolygonShape shape = new PolygonShape();
        if (relative) {
            shape.addPoint(0, 0);
            shape.addPoint(10000, 10000);
        } else {
            shape.addPoint(parseInt(getAttribute(x1Key, lines, current + 1, true, page, encoding), x1Key, page),
                    parseInt(getAttribute(y1Key, lines, current + 1, true, page, encoding), y1Key, page));
            shape.addPoint(parseInt(getAttribute(x2Key, lines, current + 1, true, page, encoding), x2Key, page),
                    parseInt(getAttribute(y2Key, lines, current + 1, true, page, encoding), y2Key, page));
        }
        return shape;
    }

    /**
     * Relative mode returns 0,0,10000,10000. Otherwise all four keys are required, and a size
     * token is allowed only when allowSizeToken is set and the matching X or Y is 0.
     */
    private final Rectangle parseRectangle(String[] lines, int current, String xKey, String yKey, String widthKey,
            String heightKey, boolean relative, int page, String encoding, boolean allowSizeToken) {
        Rectangle rectangle;
        if (relative) {
            rectangle = new Rectangle(0, 0, 10000, 10000);
        } else {
            rectangle = new Rectangle();
            rectangle.x = parseInt(getAttribute(xKey, lines, current + 1, true, page, encoding), xKey, page);
            rectangle.y = parseInt(getAttribute(yKey, lines, current + 1, true, page, encoding), yKey, page);
            rectangle.width = parseIntValue(getAttribute(widthKey, lines, current + 1, true, page, encoding), widthKey, page,
                    allowSizeToken && rectangle.x == 0);
            rectangle.height = parseIntValue(getAttribute(heightKey, lines, current + 1, true, page, encoding), heightKey, page,
                    allowSizeToken && rectangle.y == 0);
        }
        return rectangle;
    }

    /**
     * Relative mode returns 0,0; otherwise both keys are required.
     */
    private final Point parsePoint(String[] lines, int current, String xKey, String yKey, boolean relative, int page,
            String encoding) {
        Point point;
        if (relative) {
            point = new Point(0, 0);
        } else {
            int x = parseInt(getAttribute(xKey, lines, current + 1, true, page, encoding), xKey, page);
            int y = parseInt(getAttribute(yKey, lines, current + 1, true, page, encoding), yKey, page);
            point = new Point(x, y);
        }
        return point;
    }

    /**
     * Collects the raw X1, Y1, X2, Y2 lines and onward, in order, for relative polygons. It stops
     * at the first missing X, or at the first missing Y, in which case the unpaired X stays: X1,
     * Y1, X2 gives three entries.
     */
    private final AnnotationGroup collectPolyPoints(String[] lines, int current, int page, String encoding) {
        AnnotationGroup points = new AnnotationGroup("jiAnnotate7");
        int number = 1;
        while (true) {
            String xKey = "x" + number;
            String yKey = "y" + number;
            if (ViewerUtil.isEmpty(getAttribute(xKey, lines, current + 1, false, page, encoding))) {
                return points;
            }
            // rawLine holds the line just matched, because the value was non-empty.
            points.add(rawLine);
            if (ViewerUtil.isEmpty(getAttribute(yKey, lines, current + 1, false, page, encoding))) {
                break;
            }
            points.add(rawLine);
            number++;
        }
        return points;
    }

    /**
     * Turns a space-separated list of values into alternating X and Y lines: 10 20 30 40 gives X1
     * = 10, Y1 = 20, X2 = 30, Y2 = 40. An odd count leaves a trailing X. Splitter errors are
     * logged, and the partial list is returned.
     */
    private final AnnotationGroup parsePermissionsPoints(String pointList) {
        AnnotationGroup points = new AnnotationGroup("jiAnnotate7a");
        try {
            StringSplitter splitter = new StringSplitter(pointList, " ");
            if (splitter.getCount() > 0) {
                boolean isX = true;
                int number = 1;
                while (splitter.hasMore()) {
                    String value = splitter.next();
                    if (isX) {
                        points.add("X" + number + " = " + value);
                    } else {
                        points.add("Y" + number + " = " + value);
                        number++;
                    }
                    isX = !isX;
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
        return points;
    }

    /**
     * Repeats the CUSTOMPROPERTY lookup from the line after the previous match until none is left.
     * It returns the values in input order, or an empty array.
     */
    private final String[] collectCustomProperties(String[] lines, int current, int page, String encoding) {
        AnnotationGroup properties = new AnnotationGroup("jiAnnotate7a");
        int index = current;
        while (true) {
            String property = findAttribute("customproperty", lines, index + 1, false, true, page, encoding);
            if (ViewerUtil.isEmpty(property)) {
                String[] result = new String[properties.size()];
                for (int i = 0; i < properties.size(); i++) {
                    result[i] = (String) properties.get(i);
                }
                return result;
            }
            properties.add(property);
            // lastIndex is the line just matched, so the next search starts after it.
            index = lastIndex;
        }
    }

    /**
     * Works on a copy of the current settings. All three keys are looked up as required, so a
     * missing one sets errorMessage and fails the section. Once errorMessage is set, the later
     * keys return null and fall back to false or the static defaults.
     */
    private final SecureSettings buildEditSecurity(String[] lines, int current, int page, SecureSettings current_,
            String encoding) {
        SecureSettings rights = current_.copy();
        String editKey = "fnedit";
        String editValue = getAttribute(editKey, lines, current + 1, true, page, encoding);
        boolean edit;
        if (editValue == null) {
            edit = false;
        } else {
            edit = parseBoolean(editValue, editKey, page);
        }
        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
            jiLogManager.logText(parentId, editKey + " = " + edit);
        }
        String editSecurityKey = "fneditsecurity";
        String editSecurityValue = getAttribute(editSecurityKey, lines, current + 1, true, page, encoding);
        boolean editSecurity;
        if (editSecurityValue == null) {
            editSecurity = SecurityEntry.defaultEditSecurity;
        } else {
            editSecurity = parseBoolean(editSecurityValue, editSecurityKey, page);
        }
        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
            jiLogManager.logText(parentId, editSecurityKey + " = " + editSecurity);
        }
        String deleteKey = "fndelete";
        String deleteValue = getAttribute(deleteKey, lines, current + 1, true, page, encoding);
        boolean delete;
        if (deleteValue == null) {
            delete = SecurityEntry.defaultDelete;
        } else {
            delete = parseBoolean(deleteValue, deleteKey, page);
        }
        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
            jiLogManager.logText(parentId, deleteKey + " = " + delete);
        }
        rights.setEditPermissions(edit, editSecurity, delete);
        return rights;
    }

    /**
     * Reads repeated groups of prefix + PERMISSIONID, PERMISSIONNAME, PERMISSIONTYPE and
     * PERMISSIONLEVEL, for example FNPERMISSIONID with prefix fn. Each key of a group is searched
     * from the line after the previous group's level line, so keys within a group may come in any
     * order. The first group that misses any key ends the list.
     */
    private final SecurityEntry[] parsePermissions(String prefix, String[] lines, int start, int page, String encoding) {
        AnnotationGroup entries = new AnnotationGroup("jiAnnotate7b");
        int index = start - 1;
        while (true) {
            String idKey = prefix + "permissionid";
            String id = findAttribute(idKey, lines, index + 1, false, true, page, encoding);
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                jiLogManager.logText(parentId, idKey + " = " + id);
            }
            if (ViewerUtil.isEmpty(id)) {
                break;
            }
            String nameKey = prefix + "permissionname";
            String name = findAttribute(nameKey, lines, index + 1, false, true, page, encoding);
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                jiLogManager.logText(parentId, nameKey + " = " + name);
            }
            if (ViewerUtil.isEmpty(name)) {
                break;
            }
            String typeKey = prefix + "permissiontype";
            String type = findAttribute(typeKey, lines, index + 1, false, true, page, encoding);
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                jiLogManager.logText(parentId, typeKey + " = " + type);
            }
            if (ViewerUtil.isEmpty(type)) {
                break;
            }
            String levelKey = prefix + "permissionlevel";
            String level = findAttribute(levelKey, lines, index + 1, false, true, page, encoding);
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                jiLogManager.logText(parentId, levelKey + " = " + level);
            }
            if (ViewerUtil.isEmpty(level)) {
                break;
            }
            // Type text goes through parseSecurityType; the id, name and level stay strings.
            SecurityEntry entry = new SecurityEntry(name, id, parseSecurityType(type), level, 0);
            entries.add(entry);
            // The group's level line was the last match, so the next group is searched after it.
            index = lastIndex;
        }
        SecurityEntry[] result = new SecurityEntry[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            result[i] = (SecurityEntry) entries.get(i);
        }
        return result;
    }

    /**
     * getRawLineIfPresent with keepCase false.
     */
    private final String getRawLine(String key, String[] lines, int current, boolean required, int page, String encoding) {
        return getRawLineIfPresent(key, lines, current, required, false, page, encoding);
    }

    /**
     * Returns the whole trimmed KEY = VALUE line when the key has a non-empty value, otherwise an
     * empty string, so the relative-value lists keep their positions.
     */
    private final String getRawLineIfPresent(String key, String[] lines, int current, boolean required, boolean keepCase,
            int page, String encoding) {
        if (!ViewerUtil.isEmpty(findAttribute(key, lines, current, required, keepCase, page, encoding))) {
            return rawLine;
        }
        return "";
    }

    /**
     * Reads numbered points X1/Y1, X2/Y2 and onward, stopping at the first pair with a missing or
     * empty coordinate. Non-numeric values set errorMessage and add 0. Relative mode returns three
     * dummy points, so the callers' three-point checks pass.
     */
    private final PolygonShape parsePolygonPoints(String[] lines, int current, boolean relative, int page, String encoding) {
        PolygonShape shape = new PolygonShape();
        if (!relative) {
            int number = 1;
            while (true) {
                String xKey = "x" + number;
                String yKey = "y" + number;
                String xValue = getAttribute(xKey, lines, current + 1, false, page, encoding);
                String yValue = getAttribute(yKey, lines, current + 1, false, page, encoding);
                if (ViewerUtil.isEmpty(xValue) || ViewerUtil.isEmpty(yValue)) {
                    return shape;
                }
                shape.addPoint(parseInt(xValue, xKey, page), parseInt(yValue, yKey, page));
                number++;
            }
        }
        shape.addPoint(0, 0);
        shape.addPoint(1, 1);
        shape.addPoint(2, 2);
        return shape;
    }

    /**
     * Returns the index of the next line that starts with '[', the next entry that trims to null,
     * or lines.length. The caller subtracts 1 so its loop increment lands on that line.
     */
    private int skipToNextAnnotation(String[] lines, int current) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
            jiLogManager.logText(parentId, "Next annotation...");
        }
        int index = current;
        try {
            for (; index < lines.length; index++) {
                String line = ViewerUtil.trim(lines[index]);
                if (line == null || line.startsWith("[")) {
                    return index;
                }
            }
            return index;
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
        return index;
    }

    /**
     * True only for the two image-size tokens, compared after TextUtil.toLowerCase2.
     */
    private final boolean isImageSizeToken(String value) {
        String lower = TextUtil.toLowerCase2(value);
        return "<imagewidth>".equals(lower) || "<imageheight>".equals(lower);
    }

    /**
     * Integer parse that does not accept size tokens.
     */
    private final int parseInt(String value, String name, int page) {
        return parseIntValue(value, name, page, false);
    }

    /**
     * Returns 0 without an error for null, and 0 without change when errorMessage is already set.
     * Otherwise it substitutes the value (page > 0) and returns the number, -123123 for an allowed
     * size token, or 0 with errorMessage set: WIDTH = abc gives Invalid WIDTH parameter - numeric
     * required, found 'abc'.
     */
    private final int parseIntValue(String value, String name, int page, boolean allowSizeToken) {
        if (errorMessage == null && value != null) {
            if (page > 0 && substitutions != null) {
                value = applySubstitutionMap(substitutions, page, value);
            }
            if (ViewerUtil.isNumeric(value)) {
                int result = ViewerUtil.toInt(value, 0);
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, name.toUpperCase() + " = " + result + " (" + value + ")");
                }
                return result;
            }
            if (allowSizeToken && isImageSizeToken(value)) {
                return -123123;
            }
            errorMessage = "Invalid " + name.toUpperCase() + " parameter - numeric required, found '" + value + "'";
        }
        return 0;
    }

    /**
     * Same rules as parseIntValue, for longs and without size tokens.
     */
    private final long parseLong(String value, String name, int page) {
        if (errorMessage == null && value != null) {
            if (page > 0 && substitutions != null) {
                value = applySubstitutionMap(substitutions, page, value);
            }
            if (ViewerUtil.isNumeric(value)) {
                long result = ViewerUtil.toLong(value, 0L);
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, name.toUpperCase() + " = " + result + " (" + value + ")");
                }
                return result;
            }
            errorMessage = "Invalid " + name.toUpperCase() + " parameter - numeric required, found '" + value + "'";
        }
        return 0L;
    }

    /**
     * Same rules, but null, invalid text and an earlier error all return 1.0.
     */
    private final double parseDouble(String value, String name, int page) {
        if (errorMessage == null && value != null) {
            if (page > 0 && substitutions != null) {
                value = applySubstitutionMap(substitutions, page, value);
            }
            if (ViewerUtil.isNumeric(value)) {
                double result = ViewerUtil.toDouble(value, 1.0);
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, name.toUpperCase() + " = " + result + " (" + value + ")");
                }
                return result;
            }
            errorMessage = "Invalid " + name.toUpperCase() + " parameter - numeric required";
        }
        return 1.0;
    }

    /**
     * Booleans are written as numbers: 0 is false and any other number true. Text that
     * ViewerUtil.isNumeric rejects sets errorMessage, while a null value returns false without an
     * error.
     */
    private final boolean parseBoolean(String value, String name, int page) {
        boolean result = false;
        if (errorMessage == null && value != null) {
            if (page > 0 && substitutions != null) {
                value = applySubstitutionMap(substitutions, page, value);
            }
            if (ViewerUtil.isNumeric(value)) {
                int flag = ViewerUtil.toInt(value, 0);
                if (flag != 0) {
                    result = true;
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, name.toUpperCase() + " = " + flag + " (" + value + ")");
                }
                return result;
            }
            errorMessage = "Invalid " + name.toUpperCase() + " parameter - numeric required - 0 or 1";
        }
        return result;
    }

    /**
     * Parses width,height, where either half that is not a number becomes toInt's fallback 0.
     * Without a comma it returns null, and no error is ever set.
     */
    private final Dimension parseDimension(String value, String name, int page) {
        Dimension dimension = null;
        if (errorMessage == null && value != null) {
            try {
                if (page > 0 && substitutions != null) {
                    value = applySubstitutionMap(substitutions, page, value);
                }
                int comma = value.indexOf(",");
                if (comma >= 0) {
                    int width = ViewerUtil.toInt(value.substring(0, comma), 0);
                    int height = ViewerUtil.toInt(value.substring(comma + 1), 0);
                    dimension = new Dimension(width, height);
                }
            } catch (Exception ex) {
                jiLogManager.handleException(parentId, ex);
            }
        }
        return dimension;
    }

    /**
     * Always returns a date: the current date when the value is missing, does not parse, or
     * errorMessage is already set. The text must match dd MMM yyyy, kk:mm:ss, z, meaning a
     * two-digit day, a month abbreviation, the year, a 24-hour time with kk running 1 to 24, and a
     * zone.
     */
    private final Date parseDate(String value, String name, int page, boolean fileNet) {
        Date date = ViewerUtil.currentDate();
        if (errorMessage == null) {
            boolean trace = jiLogManager.isTrace(jiLogManager.TRACE_ANNOT);
            try {
                if (value == null) {
                    return date;
                }
                String pattern = "dd MMM yyyy, kk:mm:ss, z";
                if (page > 0 && substitutions != null) {
                    value = applySubstitutionMap(substitutions, page, value);
                }
                if (trace) {
                    jiLogManager.logText(parentId, "Date: Parsing Date String: " + value);
                }
                // fileNet data is always parsed with the English locale.
                if (fileNet) {
                    if (trace) {
                        jiLogManager.logText(parentId, "Date: FileNet always use Locale.ENGLISH");
                    }
                    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
                    String text = value;
                    // remove the colon inside the time zone offset
                    int lastColon = text.lastIndexOf(58);
                    // 58 and 44 are the char codes of ':' and ','. A colon after the last comma
                    // lies in the zone, so +05:30 becomes +0530.
                    int lastComma = text.lastIndexOf(44);
                    if (lastColon != -1 && lastColon > lastComma) {
                        text = text.substring(0, lastColon) + text.substring(lastColon + 1);
                    }
                    date = format.parse(text);
                    if (trace) {
                        jiLogManager.logText(parentId, "Date: Parsed successfully.");
                    }
                } else {
                    Date parsed = null;
                    date = ViewerUtil.currentDate();
                    // Default-locale-only mode tries the JVM default locale, then the viewer
                    // locale if it differs. A failure with no different viewer locale rethrows,
                    // and the outer catch returns the current date.
                    if (PropertyAccess.getBooleanProperty(ViewerSettings.annotationDateTimeDefaultLocaleOnly, parentId)) {
                        if (trace) {
                            jiLogManager.logText(parentId,
                                    "Date: Parsing using Default System Locale only - " + Locale.getDefault().toString());
                        }
                        SimpleDateFormat format = new SimpleDateFormat(pattern);
                        try {
                            parsed = format.parse(value);
                        } catch (ParseException ex) {
                            if (trace) {
                                jiLogManager.logText(parentId,
                                        "Date: Failed to parse date string using default system locale.");
                            }
                            Locale locale = ViewerUtil.getLocale(parentId);
                            if (locale.equals(Locale.getDefault())) {
                                throw ex;
                            }
                            if (trace) {
                                jiLogManager.logText(parentId, "Date: Parsing using Current Locale: " + locale.toString());
                            }
                            parsed = new SimpleDateFormat(pattern, locale).parse(value);
                        }
                        if (trace) {
                            jiLogManager.logText(parentId, "Date: Parsed successfully.");
                        }
                    } else {
                        // Otherwise it tries locales until one parses: the JVM default locale (i =
                        // -3), then the viewer locale (-2), then English (-1), then each available
                        // locale. The viewer locale is skipped if it is null or the default.
                        // English is skipped if it is the default or shares the viewer locale's
                        // language.
                        StringBuffer failedLocales = null;
                        String successfulLocale = "";
                        if (trace) {
                            jiLogManager.logText(parentId, "Date: Parsing using any available Locale.");
                        }
                        Locale[] locales = ViewerUtil.getAvailableLocales(parentId, jiLogManager.isTrace(jiLogManager.TRACE_ANNOT));
                        for (int i = -3; i < locales.length && parsed == null; i++) {
                            Locale locale;
                            if (i == -3) {
                                locale = Locale.getDefault();
                                if (trace) {
                                    jiLogManager.logText(parentId,
                                            "Date: Parsing attempted using Default locale 1st: " + locale.toString());
                                }
                            } else if (i == -2) {
                                locale = ViewerUtil.getLocale(parentId);
                                if (locale == null || locale.equals(Locale.getDefault())) {
                                    continue;
                                }
                                if (trace) {
                                    jiLogManager.logText(parentId,
                                            "Date: Parsing attempted using Current locale 2nd: " + locale.toString());
                                }
                            } else if (i == -1) {
                                locale = Locale.ENGLISH;
                                if (locale.equals(Locale.getDefault())
                                        || locale.getLanguage().equals(ViewerUtil.getLocale(parentId).getLanguage())) {
                                    continue;
                                }
                                if (trace) {
                                    jiLogManager.logText(parentId,
                                            "Date: Parsing attempted using ENGLISH Locale: " + locale.toString());
                                }
                            } else {
                                locale = locales[i];
                                if (trace && locale != null) {
                                    jiLogManager.logText(parentId,
                                            "Date: Parsing attempted using Locale: " + locale.toString());
                                }
                            }
                            if (locale != null) {
                                SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
                                try {
                                    parsed = format.parse(value);
                                    successfulLocale = locale.toString();
                                } catch (ParseException ex) {
                                    if (failedLocales == null) {
                                        failedLocales = new StringBuffer();
                                    } else {
                                        failedLocales.append(", ");
                                    }
                                    failedLocales.append(locale.toString());
                                }
                            }
                        }
                        if (trace) {
                            if (failedLocales != null) {
                                jiLogManager.logText(parentId,
                                        "Locales that failed to parse date '" + value + "' are " + failedLocales.toString());
                            }
                            if (parsed != null) {
                                jiLogManager.logText(parentId, "Successful Locale for parsing date '" + value + "' is " + successfulLocale);
                            }
                        }
                    }
                    // If no locale parsed the text, date stays the current date.
                    if (parsed != null) {
                        date = parsed;
                    }
                }
                if (date != null) {
                    if (trace) {
                        String message = name.toUpperCase() + " = " + ViewerUtil.formatDate(date, (String) null) + " (" + value + ")";
                        jiLogManager.logText(parentId, message);
                    }
                    return date;
                }
                errorMessage = "Invalid " + name.toUpperCase() + " parameter - date required";
                return date;
            } catch (Exception ex) {
                jiLogManager.handleException(parentId, ex);
                if (trace) {
                    jiLogManager.logText(parentId, "Date Error:" + ex.toString());
                }
                return date;
            }
        }
        return date;
    }

    /**
     * Extracts alpha, red, green and blue using the masks and shifts from parseChannelMasks. A
     * channel missing from the mask gets 255 for alpha and 0 for a colour. With mask bgr, the
     * value 3368601 (0x336699) gives blue 51, green 102, red 153 and alpha 255.
     */
    private final int[] unpackColor(int value, String mask) {
        int[] channels = new int[4];
        int[] masks = parseChannelMasks(mask);
        int alphaMask = masks[0];
        int redMask = masks[1];
        int greenMask = masks[2];
        int blueMask = masks[3];
        int alphaShift = masks[4];
        int redShift = masks[5];
        int greenShift = masks[6];
        int blueShift = masks[7];
        int alpha = (value & alphaMask) >> alphaShift;
        int red = (value & redMask) >> redShift;
        int green = (value & greenMask) >> greenShift;
        int blue = (value & blueMask) >> blueShift;
        if (alphaMask == 0) {
            alpha = 255;
        }
        if (redMask == 0) {
            red = 0;
        }
        if (greenMask == 0) {
            green = 0;
        }
        if (blueMask == 0) {
            blue = 0;
        }
        channels[0] = alpha;
        channels[1] = red;
        channels[2] = green;
        channels[3] = blue;
        return channels;
    }

    /**
     * Maps a channel-order string to masks (entries 0 to 3 for a, r, g, b) and shifts (entries 4
     * to 7). The trimmed, lower-cased string is padded on the left with '0', and only its last
     * four characters count; a letter at position p gets the byte mask 255 << 8 × (3 − p). rgb
     * becomes 0rgb: red 0xFF0000 with shift 16, green 0xFF00 with shift 8, blue 0xFF with shift 0,
     * and no alpha. Returns null for a null mask.
     */
    public static final int[] parseChannelMasks(String mask) {
        if (mask == null) {
            return null;
        }
        int[] result = new int[8];
        String order = ViewerUtil.trim(mask.toLowerCase());
        // pad to four channel letters
        String padded = "0000" + order;
        String channels = padded.substring(padded.length() - 4);
        int alphaPos = channels.indexOf("a");
        int redPos = channels.indexOf("r");
        int greenPos = channels.indexOf("g");
        int bluePos = channels.indexOf("b");
        int alphaMask;
        if (alphaPos >= 0) {
            alphaMask = 255 << 8 * (3 - alphaPos);
        } else {
            alphaMask = 0;
        }
        int redMask;
        if (redPos >= 0) {
            redMask = 255 << 8 * (3 - redPos);
        } else {
            redMask = 0;
        }
        int greenMask;
        if (greenPos >= 0) {
            greenMask = 255 << 8 * (3 - greenPos);
        } else {
            greenMask = 0;
        }
        int blueMask;
        if (bluePos >= 0) {
            blueMask = 255 << 8 * (3 - bluePos);
        } else {
            blueMask = 0;
        }
        int alphaShift = 0;
        int redShift = 0;
        int greenShift = 0;
        int blueShift = 0;
        // find the lowest set bit of each mask
        if (alphaMask > 0) {
            // Each shift counts the zero bits below its mask, for example 8 for 0xFF00.
            for (; (alphaMask >> alphaShift & 1) <= 0; alphaShift++) {}
        }
        if (redMask > 0) {
            for (; (redMask >> redShift & 1) <= 0; redShift++) {}
        }
        if (greenMask > 0) {
            for (; (greenMask >> greenShift & 1) <= 0; greenShift++) {}
        }
        if (blueMask > 0) {
            for (; (blueMask >> blueShift & 1) <= 0; blueShift++) {}
        }
        result[0] = alphaMask;
        result[1] = redMask;
        result[2] = greenMask;
        result[3] = blueMask;
        result[4] = alphaShift;
        result[5] = redShift;
        result[6] = greenShift;
        result[7] = blueShift;
        return result;
    }

    /**
     * With XML and an annotationColorMask, the value must be an integer that the mask unpacks.
     * Otherwise ViewerUtil.stringToColor parses it. An unreadable colour sets errorMessage and
     * returns null; an empty value returns null without an error.
     */
    private final Color parseColor(String value, String name, AnnotationContext ctx, int page) {
        if (errorMessage == null && !ViewerUtil.isEmpty(value)) {
            String colorMask = ctx.getDocumentConfig().getStringOption(ViewerSettings.annotationColorMask);
            if (ctx.isAllowXML() && colorMask != null) {
                int[] argb = unpackColor(parseInt(value, name, page), colorMask);
                // new Color(int) uses only the low 24 bits and is opaque, so the alpha computed
                // from the mask does not reach the colour.
                Color color = new Color((argb[0] << 24) + (argb[1] << 16) + (argb[2] << 8) + argb[3]);
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, name.toUpperCase() + " = " + ViewerUtil.colorToString(color) + " (" + value + ")");
                }
                return color;
            }
            Color color = ViewerUtil.stringToColor(value);
            if (color != null) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, name.toUpperCase() + " = " + ViewerUtil.colorToString(color) + " (" + value + ")");
                }
                return color;
            }
            errorMessage = "Invalid " + name.toUpperCase() + " parameter - color required";
        }
        return null;
    }

    /**
     * Section body without a filter.
     */
    private final String[] collectLines(String[] lines, int current, int page) {
        return collectLinesFiltered(lines, current, page, null);
    }

    /**
     * Collects the trimmed, non-blank lines after the header up to the next line that starts with
     * '['. Accepted lines are substituted when page > 0.
     */
    private final String[] collectLinesFiltered(String[] lines, int current, int page, AnnotationFilter filter) {
        ArrayList<String> collected = new ArrayList<>();
        for (int i = current + 1; i < lines.length; i++) {
            String line = ViewerUtil.trim(lines[i]);
            if (!ViewerUtil.isEmpty(line)) {
                if (line.startsWith("[")) {
                    break;
                }
                if (filter == null || filter.accept(line)) {
                    if (page > 0 && substitutions != null) {
                        line = applySubstitutionMap(substitutions, page, line);
                    }
                    collected.add(line);
                }
            }
        }
        return collected.toArray(new String[collected.size()]);
    }

    /**
     * Returns the value unchanged when errorMessage is set. With tracing, TEXT values are logged
     * along with each character's code, and other values except ID are logged. Substitution
     * happens only when page > 0.
     */
    private final String substituteValue(String value, String name, int page) {
        if (errorMessage == null) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                if (ViewerUtil.convertCase(name, 4, parentId).equals("text")) {
                    String codes = "";
                    char[] chars = value.toCharArray();
                    for (int i = 0; i < chars.length; i++) {
                        if (codes.length() > 0) {
                            codes = codes + "/";
                        }
                        codes = codes + "" + (int) chars[i] + "(" + chars[i] + ")";
                    }
                    jiLogManager.logText(parentId, normalizeKey(name) + " = " + value);
                    jiLogManager.logText(parentId, normalizeKey(name) + "(codes) = " + codes);
                }
                if (!ViewerUtil.convertCase(name, 4, parentId).equals("id")) {
                    jiLogManager.logText(parentId, normalizeKey(name) + " = " + value);
                }
            }
            if (page > 0 && substitutions != null) {
                value = applySubstitutionMap(substitutions, page, value);
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) && ViewerUtil.convertCase(name, 4, parentId).equals("text")) {
                    jiLogManager.logText(parentId, "Text after subs = " + value);
                }
            }
        }
        return value;
    }

    /**
     * Lookup that returns the value in lower case.
     */
    private final String getAttribute(String key, String[] lines, int current, boolean required, int page, String encoding) {
        return findAttribute(key, lines, current, required, false, page, encoding);
    }

    /**
     * Scans from current to the next header, or the end, for the first line whose lower-cased form
     * starts with the key, followed after spaces by '=' and a non-empty value. Prefix lines are
     * passed over: looking for text skips TEXTALIGNMENT = right. An empty KEY = line is also
     * skipped, and the scan goes on. keepCase returns the value from the original text. A missing
     * required key sets errorMessage, and the result is substituted when page > 0.
     */
    private final String findAttribute(String key, String[] lines, int current, boolean required, boolean keepCase, int page,
            String encoding) {
        if (errorMessage == null) {
            String result = null;
            String lowerKey = ViewerUtil.convertCase(key, 4, parentId);
            int index = current;
            // lastIndex starts at current and advances with index, so after a match it holds the
            // matching line.
            lastIndex = index;
            while (result == null && index < lines.length) {
                String line = ViewerUtil.trim(lines[index]);
                if (!ViewerUtil.isEmpty(line)) {
                    String original = line;
                    // In the Turkish locale the part before '=' is lower-cased with
                    // TextUtil.toLowerCase2 and the rest with String.toLowerCase. 61 and 91 are
                    // the char codes of '=' and '['.
                    if (turkishLocale) {
                        try {
                            int equalsPos = line.indexOf(61);
                            if (equalsPos > 0) {
                                String name = line.substring(0, equalsPos);
                                String rest = line.substring(line.indexOf(61));
                                line = toLowerInvariant(name);
                                line = line + rest.toLowerCase();
                            } else if (line.indexOf(91) == 0) {
                                line = toLowerInvariant(line);
                            }
                        } catch (Exception ex) {
                            jiLogManager.handleException(parentId, ex);
                        }
                    } else {
                        line = line.toLowerCase();
                    }
                    // A header ends the section, so a lookup never reads another section's keys.
                    if (line.startsWith("[")) {
                        break;
                    }
                    // rawLine is updated on every prefix match, before the '=' check.
                    if (line.startsWith(lowerKey)) {
                        rawLine = original;
                        String afterKey = ViewerUtil.trim(line.substring(lowerKey.length()));
                        if (keepCase) {
                            original = ViewerUtil.trim(original.substring(lowerKey.length()));
                        }
                        if (afterKey.startsWith("=")) {
                            String value = ViewerUtil.trim(afterKey.substring(1));
                            if (keepCase) {
                                original = ViewerUtil.trim(original.substring(1));
                            }
                            if (!ViewerUtil.isEmpty(value)) {
                                if (keepCase) {
                                    result = original;
                                    break;
                                }
                                result = value;
                                break;
                            }
                        }
                    }
                }
                index++;
                lastIndex++;
            }
            // Required keys fail on an empty result as well as a missing one, with the message
            // missing KEY parameter.
            if (required && ViewerUtil.isEmpty(result)) {
                errorMessage = "missing " + normalizeKey(key) + " parameter";
            }
            if (page > 0 && substitutions != null) {
                result = applySubstitutionMap(substitutions, page, result);
            }
            return result;
        }
        return null;
    }

    /**
     * Parses space-separated signed byte numbers (−128 to 127) into a String using the platform
     * default charset. A number is taken only when a space follows it, so '1 2 3 ' yields three
     * bytes but '1 2 3' yields two; at most 256 are read. An out-of-range number throws
     * NumberFormatException.
     */
    private String decodeCustomBytes(String customBytes) {
        int spacePos = customBytes.indexOf(32, 0);
        int tokenStart = 0;
        String[] tokens = new String[256];
        int count = 0;
        for (; spacePos != -1 && count < 256; spacePos = customBytes.indexOf(32, tokenStart)) {
            tokens[count] = customBytes.substring(tokenStart, spacePos);
            count++;
            tokenStart = spacePos + 1;
        }
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = Byte.parseByte(tokens[i]);
        }
        return new String(bytes);
    }

    /**
     * Looks for key= after converting both the data and the key with convertCase, and returns the
     * original text up to the next ';' or the end. An absent key gives an empty string. With data
     * hyperlink=a;hyperlinksettings=b, the key hyperlink gives a and the key hyperlinksettings
     * gives b.
     */
    private String getInlineParameter(String key, boolean unused, String data) {
        int pos = ViewerUtil.convertCase(data, 4, parentId).indexOf(ViewerUtil.convertCase(key, 4, parentId) + "=");
        String result;
        if (pos != -1) {
            int start = pos + (key.length() + 1);
            int end = data.indexOf(";", start);
            if (end != -1) {
                result = data.substring(start, end);
            } else {
                result = data.substring(start);
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Returns 1 when the text, after convertCase, starts with group, and 0 for anything else,
     * including null.
     */
    private final int parseSecurityType(String securityType) {
        int type = 0;
        if (securityType != null && ViewerUtil.convertCase(securityType, 4, parentId).startsWith("group")) {
            type = 1;
        }
        return type;
    }

    /**
     * Applies a font to TEXT (7) or STAMP (9) annotations that have a FONTSOURCE, and returns
     * whether a substitute was used. With extendedFonts on, fontHeight -1 means check and load
     * only, leaving the annotation's font and source unchanged. Throws FontException wherever a
     * substitution would be needed but allowFontSubstitution is off.
     */
    public static final boolean applyFont(AnnotationContext context, Annotation annotation, String fontName, int style,
            String fontSource, int fontHeight, boolean strikethrough, boolean underline, StatusListener2 statusListener,
            String parentId) throws FontException {
        boolean substituted = false;
        if (annotation.getType() == 7 || annotation.getType() == 9) {
            if (!ViewerUtil.isEmpty(fontSource)) {
                // With extendedFonts off, the internal font is used, or FontException is thrown
                // when substitution is not allowed.
                if (ViewerSettings.forParent(parentId).isSet(ViewerSettings.extendedFonts)) {
                    boolean useDefaults = false;
                    if (fontHeight == -1) {
                        useDefaults = true;
                    }
                    // Sizes are capped at 667, so a FONTHEIGHT of 800 loads a 667 font.
                    int size = Math.min(fontHeight, 667);
                    Font font = null;
                    if (!ViewerUtil.isEmpty(fontSource)) {
                        int downloadMode = ViewerSettings.forParent(parentId).getIntOption(ViewerSettings.fontDownloadMode);
                        // v1bitmap means the built-in font, and nothing is loaded.
                        if (!fontSource.equals("v1bitmap")) {
                            try {
                                // Download mode 1 refuses a source that the factory knows as a
                                // font family, and mode 2 refuses a locally installed one. With
                                // substitution allowed, the source becomes null before loadFont.
                                if (context.getFontFactory().hasFontFamily(fontSource)) {
                                    if (downloadMode == 1) {
                                        if (!ViewerSettings.forParent(parentId).isSet(ViewerSettings.allowFontSubstitution)) {
                                            jiLogManager.logAnnotText(parentId,
                                                    "ERROR: The viewer is not configured to use remote fonts which have been specified in the annotation data, substitutions are not allowed");
                                            String message = ResourceStrings.get(1528, parentId);
                                            throw new FontException(message);
                                        }
                                        fontSource = null;
                                    }
                                } else if (context.getFontFactory().isFontInstalled(fontSource) && downloadMode == 2) {
                                    if (!ViewerSettings.forParent(parentId).isSet(ViewerSettings.allowFontSubstitution)) {
                                        jiLogManager.logAnnotText(parentId,
                                                "ERROR: The viewer is not configured to use local fonts which have been specified in the annotation data, substitutions are not allowed");
                                        String message = ResourceStrings.get(1527, parentId);
                                        throw new FontException(message);
                                    }
                                    fontSource = null;
                                }
                                font = context.getFontFactory()
                                        .loadFont(fontSource, style, size, statusListener, context.getComponent(), parentId, jiLogManager.isTrace(jiLogManager.TRACE_ANNOT));
                                // A loaded font whose English name differs from fontName, or any
                                // font when fontName is null, is a substitution: the font spec is
                                // cleared and the annotation state set to 1.
                                if (font != null) {
                                    if (!useDefaults) {
                                        String actualName = context.getFontFactory().getLocalizedFontName(font, Locale.ENGLISH);
                                        boolean mismatch = false;
                                        if (fontName == null) {
                                            mismatch = true;
                                        } else if (!actualName.equalsIgnoreCase(fontName)) {
                                            mismatch = true;
                                        }
                                        if (mismatch) {
                                            fontName = context.getFontFactory().getLocalizedFontName(font, Locale.ENGLISH);
                                            annotation.setFontSpec(null);
                                            annotation.setState(1);
                                            substituted = true;
                                        }
                                        annotation.setFontSource(fontSource);
                                    }
                                } else {
                                    // If no font was loaded, it throws unless substitution is
                                    // allowed.
                                    if (!ViewerSettings.forParent(parentId).isSet(ViewerSettings.allowFontSubstitution)) {
                                        jiLogManager.logAnnotText(parentId,
                                                "ERROR: Unable to find font file, substitutions are not allowed");
                                        String message = ResourceStrings.get(1524, parentId);
                                        throw new FontException(message);
                                    }
                                    jiLogManager.logAnnotText(parentId, "ERROR: Unable to find font file, using substitution");
                                    substituted = true;
                                }
                            } catch (FontException ex) {
                                throw ex;
                            } catch (Exception ex) {
                                jiLogManager.handleException(parentId, ex);
                            }
                            // Fallback when nothing loaded in download mode 1 or 3. Substitution
                            // mode 2 looks for a local font by name and keeps it only if its
                            // English name matches exactly; otherwise the built-in v1bitmap font
                            // is used.
                            if (font == null && (downloadMode == 1 || downloadMode == 3)) {
                                switch (ViewerSettings.forParent(parentId).getIntOption(ViewerSettings.fontSubstitutionMode)) {
                                    case 2: {
                                        jiLogManager.logAnnotText(parentId,
                                                "Attempting to revert to local font with name: '" + fontName + "'");
                                        fontName = context.getFontFactory().getFontFilePath(parentId, fontName);
                                        jiLogManager.logAnnotText(parentId, "Best match: '" + fontName + "'");
                                        font = new Font(fontName, style, size);
                                        String actualName = context.getFontFactory().getLocalizedFontName(font, Locale.ENGLISH);
                                        boolean mismatch = false;
                                        if (fontName == null) {
                                            mismatch = true;
                                        } else if (!actualName.equals(fontName)) {
                                            mismatch = true;
                                        }
                                        if (mismatch) {
                                            jiLogManager.logAnnotText(parentId,
                                                    "Font does not match, using default internal font");
                                            if (!useDefaults) {
                                                annotation.setFontSource("v1bitmap");
                                            }
                                            font = null;
                                            break;
                                        }
                                        jiLogManager.logAnnotText(parentId, "Using default font " + actualName);
                                        if (!useDefaults) {
                                            annotation.setFontSource("local:" + actualName);
                                        }
                                        break;
                                    }
                                    default:
                                        jiLogManager.logAnnotText(parentId, "Using default internal font");
                                        if (!useDefaults) {
                                            annotation.setFontSource("v1bitmap");
                                        }
                                        font = null;
                                        break;
                                }
                            }
                        } else {
                            jiLogManager.logAnnotText(parentId,
                                    "Processing a font with a v1bitmap FONTSOURCE, using default viewer font");
                        }
                    } else {
                        jiLogManager.logAnnotText(parentId, "Processing a font with no FONTSOURCE, using default viewer font");
                    }
                    // A loaded font is described by its own name, size and style plus the
                    // underline and strikethrough flags. With no font, the arial entry from
                    // findFontFile is used.
                    if (!useDefaults) {
                        boolean struck = false;
                        boolean underlined = false;
                        if (strikethrough) {
                            annotation.setStrikethrough(true);
                            struck = true;
                        }
                        if (underline) {
                            annotation.setUnderline(true);
                            underlined = true;
                        }
                        FontSpec spec;
                        if (font != null) {
                            spec = new FontSpec(fontName, size, font.isBold(), font.isItalic(), font.isPlain(), font);
                            spec.name = context.getFontFactory().getLocalizedFontName(font, Locale.ENGLISH);
                            spec.size = font.getSize();
                            spec.baseSize = font.getSize();
                            spec.bold = font.isBold();
                            spec.italic = font.isItalic();
                            spec.plain = font.isPlain();
                            spec.underline = underlined;
                            spec.strikethrough = struck;
                            spec.custom = true;
                        } else {
                            jiLogManager.logAnnotText(parentId, "Using internal viewer font");
                            spec = context.getFontFactory().findFontFile(statusListener, parentId, "arial", true);
                        }
                        annotation.setFont(spec);
                    }
                } else {
                    jiLogManager.logAnnotText(parentId, "Font mode is disabled");
                    if (!ViewerSettings.forParent(parentId).isSet(ViewerSettings.allowFontSubstitution)) {
                        jiLogManager.logAnnotText(parentId,
                                "ERROR: The viewer is not configured to use fonts which have been specified in the annotation data, substitutions are not allowed");
                        String message = ResourceStrings.get(1529, parentId);
                        throw new FontException(message);
                    }
                    jiLogManager.logAnnotText(parentId, "Using internal viewer font");
                    // The built-in font is applied even when fontHeight is -1, and this path
                    // always counts as a substitution.
                    annotation.setFontSource("v1bitmap");
                    annotation.setFont(context.getFontFactory().findFontFile(statusListener, parentId, "arial", false));
                    substituted = true;
                    if (strikethrough) {
                        annotation.setStrikethrough(true);
                    }
                }
            } else {
                jiLogManager.logAnnotText(parentId, "No font source specified");
            }
        }
        return substituted;
    }

    /**
     * Sets the tooltip text from a template; a null template is only logged.
     */
    public static void applyTooltipText(Annotation annotation, String tooltipTemplate, String creatorId, String userId,
            AnnotationContext context) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
            context.getLogger().log("Setting custom annotation tooltip for " + annotation.toString());
        }
        if (tooltipTemplate != null) {
            annotation.setTooltipText(expandTooltip(annotation, tooltipTemplate, context, creatorId, userId));
        } else if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
            context.getLogger().log("Error setting custom annotation tooltip due to empty string");
        }
    }

    /**
     * Expands <field> markers, matched case-insensitively: user, date, dateonly, creator,
     * createdate, createdateonly and tooltip. An unknown field disappears but the text after it
     * stays. If the counts of < and > differ, the template is returned unchanged.
     */
    public static final String expandTooltip(Annotation annotation, String tooltipTemplate, AnnotationContext context,
            String creatorId, String userId) {
        String result = tooltipTemplate;
        if (tooltipTemplate != null) {
            int openCount = 0;
            int closeCount = 0;
            for (int i = 0; i < tooltipTemplate.length(); i++) {
                if (tooltipTemplate.charAt(i) == '<') {
                    openCount++;
                } else if (tooltipTemplate.charAt(i) == '>') {
                    closeCount++;
                }
            }
            if (openCount != closeCount) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                    context.getLogger()
                            .log("Error setting custom annotation tooltip due to unmatched brackets in string: " + tooltipTemplate);
                }
                return result;
            }
            // Splitting on '<' gives tokens of the form field>text. StringTokenizer drops empty
            // tokens, so a template that starts with a marker still works.
            StringTokenizer tokenizer = new StringTokenizer(tooltipTemplate, "<");
            StringBuffer buffer = new StringBuffer();
            boolean firstToken = true;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                String prefix = token.substring(0, token.length() - token.length());
                int close = token.indexOf(">");
                if (close > -1) {
                    String field = token.substring(0, close);
                    String rest = token.substring(close + 1, token.length());
                    buffer.append(prefix);
                    // <user> is the owner, else creatorId, else userId, else empty, and nothing is
                    // written when the annotation has no attributes. With no owner and creatorId
                    // c1, By <user> becomes By c1.
                    if (field.equalsIgnoreCase("user")) {
                        if (annotation.getAttributes() != null) {
                            String user = annotation.getAttributes().getOwner();
                            if (ViewerUtil.isEmpty(user)) {
                                if (!ViewerUtil.isEmpty(creatorId)) {
                                    user = creatorId;
                                } else if (!ViewerUtil.isEmpty(userId)) {
                                    user = userId;
                                } else {
                                    user = "";
                                }
                            }
                            buffer.append(user);
                        }
                    } else if (field.equalsIgnoreCase("date")) {
                        // <date> and <dateonly> prefer the modified date and fall back to the
                        // created date.
                        Date date = annotation.getModifiedDate();
                        if (date == null) {
                            date = annotation.getCreatedDate();
                        }
                        if (date != null) {
                            buffer.append(ViewerUtil.formatDateTime(date, context.getParentId()));
                        }
                    } else if (field.equalsIgnoreCase("dateonly")) {
                        Date date = annotation.getModifiedDate();
                        if (date == null) {
                            date = annotation.getCreatedDate();
                        }
                        if (date != null) {
                            buffer.append(ViewerUtil.formatDateOnly(date, context.getParentId()));
                        }
                    } else if (field.equalsIgnoreCase("creator")) {
                        if (annotation.hasCreator()) {
                            buffer.append(annotation.getCreator());
                        }
                    } else if (field.equalsIgnoreCase("createdate")) {
                        Date date = annotation.getCreatedDate();
                        if (date != null) {
                            buffer.append(ViewerUtil.formatDateTime(date, context.getParentId()));
                        }
                    } else if (field.equalsIgnoreCase("createdateonly")) {
                        Date date = annotation.getCreatedDate();
                        if (date != null) {
                            buffer.append(ViewerUtil.formatDateOnly(date, context.getParentId()));
                        }
                    } else if (field.equalsIgnoreCase("tooltip")) {
                        String tooltip = annotation.getToolTip();
                        if (tooltip != null) {
                            buffer.append(tooltip);
                        }
                    }
                    buffer.append(rest);
                } else {
                    if (!firstToken) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
                            context.getLogger()
                                    .log("Error setting custom annotation tooltip due to bracket matching problem in string: "
                                    + tooltipTemplate);
                        }
                        break;
                    }
                    buffer.append(token);
                }
                firstToken = false;
            }
            return buffer.toString();
        }
        return result;
    }

    /**
     * Applies every substitution whose page equals the given page or is negative, in the map's
     * iteration order, replacing its token everywhere in the value. With page 2, token %N% mapped
     * to ABC for page 2 and %D% mapped to X for page -1, %N%-%D% becomes ABC-X. Null and empty
     * values are returned as they are.
     */
    private final String applySubstitutionMap(Map<String, AnnotationSubstitution> map, int page, String value) {
        String result = value;
        if (map != null && value != null) {
            try {
                if (!ViewerUtil.isEmpty(result)) {
                    String emptyDelimiter = PropertyAccess.getStringProperty(ViewerSettings.annotationEmptyDelimiter, parentId);
                    for (AnnotationSubstitution substitution : map.values()) {
                        if (substitution.page != page && substitution.page >= 0) {
                            continue;
                        }
                        // A value equal, after convertCase, to annotationEmptyDelimiter is
                        // overwritten with an empty string on the shared substitution object
                        // itself, so it stays empty for later calls.
                        if (substitution.value != null && ViewerUtil.convertCase(substitution.value, 4, parentId).equals(emptyDelimiter)) {
                            substitution.value = "";
                        }
                        result = ViewerUtil.replace(result, substitution.token, substitution.value);
                    }
                }
            } catch (Exception ex) {
                jiLogManager.handleException(parentId, ex);
            }
        }
        return result;
    }

    /**
     * Returns -1 for ANY, -2 for names not in ANNOTATION_TYPE_NAMES, and otherwise the code from
     * AnnotationDefaults.typeCodeOf.
     */
    public static final int typeCode(String type, String parentId) {
        String lowerType = ViewerUtil.convertCase(type, 4, parentId);
        if (isAnyType(lowerType, parentId)) {
            return -1;
        }
        if (!isKnownType(lowerType, parentId)) {
            return -2;
        }
        return AnnotationDefaults.typeCodeOf(lowerType);
    }

    /**
     * ANY counts as known.
     */
    private static final boolean isKnownType(String type, String parentId) {
        if (isAnyType(type, parentId)) {
            return true;
        }
        for (int i = 0; i < ANNOTATION_TYPE_NAMES.length; i++) {
            if (type.equals(ViewerUtil.convertCase(ANNOTATION_TYPE_NAMES[i], 4, parentId))) {
                return true;
            }
        }
        return false;
    }

    private static final boolean isAnyType(String type, String parentId) {
        return type.equals(ViewerUtil.convertCase("ANY", 4, parentId));
    }

    /**
     * True in burn-all edit mode. Otherwise it is true only for an annotation with its burn flag
     * set, under the burn option.
     */
    public static final boolean needsBurn(Annotation annotation, AnnotationContext context) {
        ViewerSettings documentConfig = context.getDocumentConfig();
        if (documentConfig.hasChoice(ViewerSettings.burnModeEditsOption, ViewerSettings.BurnModeOption.allIndex)) {
            return true;
        }
        if (annotation.isBurnSet()) {
            return context.getDocumentConfig().hasChoice(ViewerSettings.burnModeEditsOption, ViewerSettings.BurnModeOption.burnIndex);
        }
        return false;
    }

    /**
     * Requires canModify and then isPermittedBurn.
     */
    public static final boolean isPermitted(Annotation annotation, String parentId, boolean value, AnnotationContext context) {
        boolean permitted = false;
        if (annotation.canModify(parentId, value)) {
            permitted = true;
            if (!isPermittedBurn(annotation, parentId, value, context)) {
                permitted = false;
            }
        }
        return permitted;
    }

    /**
     * canEdit is required. In burn mode the annotation must also need burning.
     */
    public static final boolean isPermittedBurn(Annotation annotation, String parentId, boolean value, AnnotationContext context) {
        boolean permitted = false;
        if (annotation.canEdit(parentId, value)) {
            permitted = true;
            if (context.isBurnMode()) {
                permitted = needsBurn(annotation, context);
            }
        }
        return permitted;
    }

    /**
     * Linear scan of WANG_EXCLUDED_TYPES; any code not listed is supported.
     */
    public static boolean isWangSupported(int type) {
        boolean supported = true;
        for (int i = 0; i < WANG_EXCLUDED_TYPES.length && supported; i++) {
            if (WANG_EXCLUDED_TYPES[i] == type) {
                supported = false;
            }
        }
        return supported;
    }

    /**
     * Unit 0 scales by the scale percentage with a minimum of 6: value 10 at scale 100 gives 10,
     * and value 2 gives 6. doubleSize doubles first and then takes 100/120 of the result, so 10
     * gives 20 and then 16 by integer division. Unit 1 returns the value unchanged; any other unit
     * throws.
     */
    public static final int toPixels(int value, int units, double scale, boolean doubleSize) {
        int result;
        if (units == 0) {
            if (doubleSize) {
                result = Math.max((int) (value * 2.0 * scale / 100.0), 6) * 100 / 120;
            } else {
                result = Math.max((int) (value * scale / 100.0), 6);
            }
        } else {
            if (units != 1) {
                throw new RuntimeException("Invalid units");
            }
            result = value;
        }
        return result;
    }

    /**
     * Section name for a type code; 15, 19 and unknown codes give null.
     */
    public static String typeName(int type) {
        switch (type) {
            case 1:
                return "RECTANGLE";
            case 2:
                return "OVAL";
            case 3:
                return "POLYGON";
            case 4:
                return "LINE";
            case 5:
                return "ARROW";
            case 6:
                return "OPENPOLYGON";
            case 7:
                return "TEXT";
            case 8:
                return "NOTE";
            case 9:
                return "STAMP";
            case 10:
                return "FREEHAND";
            case 11:
                return "REDACT";
            case 12:
                return "REDACTPOLYGON";
            case 13:
                return "HIGHLIGHT";
            case 14:
                return "HIGHLIGHTPOLYGON";
            case 16:
                return "CUSTOM";
            case 17:
                return "DOCUMENT";
            case 18:
                return "REMOVE";
            case 20:
                return "ANNOTINFO";
            default:
                return null;
        }
    }

    /**
     * Reads the F_FONT_NAME, F_FONT_BOLD, F_FONT_ITALIC, F_FONT_UNDERLINE, F_FONT_STRIKETHROUGH
     * and F_FONT_SOURCE custom properties and calls applyFont. Bold adds 1 and italic adds 2 to
     * the style, so both give 3, matching java.awt.Font BOLD|ITALIC. Without calculateHeight,
     * which is how parseAnnotations calls it, fontHeight is -1.
     */
    public static final boolean applyFontSettings(Annotation annotation, StatusListener2 statusListener, AnnotationContext context,
            boolean calculateHeight, String parentId) throws FontException {
        boolean substituted = false;
        if (annotation.getType() == 7 || annotation.getType() == 9) {
            String fontName = annotation.getCustomProperty("F_FONT_NAME");
            if (!ViewerUtil.isEmpty(fontName)) {
                String bold = annotation.getCustomProperty("F_FONT_BOLD");
                String italic = annotation.getCustomProperty("F_FONT_ITALIC");
                String underlineValue = annotation.getCustomProperty("F_FONT_UNDERLINE");
                String strikeValue = annotation.getCustomProperty("F_FONT_STRIKETHROUGH");
                String fontSource = annotation.getCustomProperty("F_FONT_SOURCE");
                int style = 0;
                boolean underline = false;
                boolean strikethrough = false;
                if (bold != null && ViewerUtil.convertCase(bold, 4, parentId).equals("true")) {
                    style++;
                }
                if (italic != null && ViewerUtil.convertCase(italic, 4, parentId).equals("true")) {
                    style += 2;
                }
                if (underlineValue != null && ViewerUtil.convertCase(underlineValue, 4, parentId).equals("true")) {
                    underline = true;
                }
                // Strikethrough is taken from the property only once per annotation, guarded by
                // isStrikethroughSet. It is set directly rather than passed to applyFont.
                if (!annotation.isStrikethroughSet() && strikeValue != null) {
                    annotation.setStrikethroughSet(true);
                    if (ViewerUtil.convertCase(strikeValue, 4, parentId).equals("true")) {
                        annotation.setStrikethrough(true);
                    }
                }
                int fontHeight = -1;
                // The height comes from toPixels using the annotation's font height, units and
                // scale, with doubling under filenetGroup.
                if (calculateHeight) {
                    fontHeight = toPixels(annotation.getFontHeight(), annotation.getUnits(), annotation.getScale(),
                            context.getDocumentConfig().isSet(ViewerSettings.filenetGroup));
                }
                substituted = applyFont(context, annotation, fontName, style, fontSource, fontHeight, strikethrough, underline,
                        statusListener, parentId);
            }
        }
        return substituted;
    }

    public static final double[] parseAspectRatio(String value) {
        double[] ratio = null;
        if (!ViewerUtil.isEmpty(value)) {
            StringTokenizer tokenizer = new StringTokenizer(value, ":");
            if (tokenizer.countTokens() == 2) {
                String first = tokenizer.nextToken();
                String second = tokenizer.nextToken();
                ratio = new double[2];
                ratio[0] = ViewerUtil.toDouble(first, 1.0);
                ratio[1] = ViewerUtil.toDouble(second, 1.0);
                if (ratio[0] <= 0.0 || ratio[1] <= 0.0) {
                    ratio = null;
                }
            }
        }
        return ratio;
    }

    /**
     * Localised display name for a type code, taken from resource strings; other codes give null.
     */
    public static final String typeLabel(int type, String parentId) {
        String label = null;
        switch (type) {
            case 1:
                label = ResourceStrings.get(558, parentId);
                break;
            case 2:
                label = ResourceStrings.get(565, parentId);
                break;
            case 3:
                label = ResourceStrings.get(566, parentId);
                break;
            case 4:
                label = ResourceStrings.get(554, parentId);
                break;
            case 5:
                label = ResourceStrings.get(555, parentId);
                break;
            case 6:
                label = ResourceStrings.get(567, parentId);
                break;
            case 7:
                label = ResourceStrings.get(556, parentId);
                break;
            case 8:
                label = ResourceStrings.get(559, parentId);
                break;
            case 9:
                label = ResourceStrings.get(557, parentId);
                break;
            case 10:
                label = ResourceStrings.get(568, parentId);
                break;
            case 11:
                label = ResourceStrings.get(560, parentId);
                break;
            case 12:
                label = ResourceStrings.get(561, parentId);
                break;
            case 13:
                label = ResourceStrings.get(562, parentId);
                break;
            case 14:
                label = ResourceStrings.get(564, parentId);
                break;
            default:
                break;
        }
        return label;
    }

    /**
     * Public entry point with no attribute filter.
     */
    public static final void applyDefaults(Annotation annotation, String defaults, AnnotationContext context, boolean showErrors)
            throws Exception {
        applyAnnotationDefaults(annotation, defaults, context, null, showErrors);
    }

    /**
     * First sets the burn flags from the toggle option and the BURNABLE and BURN defaults. Then it
     * parses annotationDefaults as type{name=value;...} sections. Only init attributes in sections
     * that match the annotation, or all, are applied, and only under security type 2. Errors are
     * wrapped at 70 characters, shown or logged according to showErrors, and always rethrown.
     */
    private static final void applyAnnotationDefaults(Annotation annotation, String defaults, AnnotationContext context,
            String attributeName, boolean showErrors) throws Exception {
        String error = null;
        boolean handled = false;
        String parentId = context.getParentId();
        try {
            if (annotation != null && defaults != null) {
                // In toggle mode, burn (in burn mode) or burnable (otherwise) is set from
                // isBurnedDefault. Else, with a burnable default, burnable is true and burn is
                // true unless server burning applies, when it follows the BURN default. Otherwise
                // both are false.
                int toggleChoice = context.getDocumentConfig().getChoice(ViewerSettings.annotationsToggleBurnOption);
                if (toggleChoice == ViewerSettings.MixedBooleanOption.trueIndex) {
                    handled = true;
                    if (context.isBurnMode()) {
                        annotation.setBurn(isBurnedDefault(context, annotation));
                    } else {
                        annotation.setBurnable(isBurnedDefault(context, annotation));
                    }
                } else if (isBurnedDefault(context, annotation)) {
                    handled = true;
                    if (!isBurnWithServer(context, annotation)) {
                        annotation.setBurn(true);
                    } else {
                        annotation.setBurn(isRedactedDefault(context, annotation));
                    }
                    annotation.setBurnable(true);
                } else {
                    handled = true;
                    annotation.setBurn(false);
                    annotation.setBurnable(false);
                }
                StringTokenizer sections = new StringTokenizer(defaults, "}");
                while (sections.hasMoreElements()) {
                    String section = sections.nextToken();
                    int brace = section.indexOf("{");
                    if (brace == -1) {
                        error = ResourceStrings.get(1173, parentId);
                        break;
                    }
                    String typePart = section.substring(0, brace);
                    String attributes = section.substring(brace + 1, section.length());
                    String sectionType = typePart.trim();
                    if (!ViewerUtil.isEmpty(sectionType)) {
                        boolean matches = sectionType.equals("all");
                        if (!matches) {
                            if (PropertyAccess.getBooleanProperty(ViewerSettings.annotationDefaultsTighterTypeCheck, parentId)) {
                                matches = annotation.isTypeStrict(sectionType);
                            } else {
                                matches = annotation.isType(sectionType);
                            }
                        }
                        if (matches) {
                            if (jiLogManager.isTraceDebug()) {
                                jiLogManager.logAnnotText(parentId,
                                        "annotationDefaults specified type '" + sectionType + "' is matched.");
                            }
                            StringTokenizer attributeTokens = new StringTokenizer(attributes.trim(), ";");
                            while (attributeTokens.hasMoreElements()) {
                                String attribute = attributeTokens.nextToken();
                                int equalsPos = attribute.indexOf(61);
                                if (equalsPos == -1) {
                                    error = ResourceStrings.get(1173, parentId);
                                    break;
                                }
                                String name = attribute.substring(0, equalsPos).trim();
                                String value = attribute.substring(equalsPos + 1, attribute.length()).trim();
                                if (!ViewerUtil.isEmpty(name) && !ViewerUtil.isEmpty(value)) {
                                    // Any name other than init is logged and skipped, and so is
                                    // init when attributeName is given and differs.
                                    if (attributeName != null && !attributeName.equalsIgnoreCase(name) || !name.equalsIgnoreCase("init")) {
                                        jiLogManager.logAnnotText(parentId,
                                                "annotationDefaults unrecognised attribute name '" + name + "'");
                                        continue;
                                    }
                                    boolean invalid = false;
                                    if (ViewerUtil.getSecurityType(context.getDocumentConfig()) == 2) {
                                        SecureSettings rights = annotation.getAttributes();
                                        if (rights != null) {
                                            // init must be a quoted list of 0/1 flags at least 13
                                            // characters long; "1,1,0,1,0,0" is exactly 13. The
                                            // positions map to read, modify, execute, print,
                                            // delete and modifySecurity. A seventh flag, any other
                                            // number, or an empty flag makes the value invalid.
                                            if (value.length() >= 13 && (value.startsWith("\"") && value.endsWith("\"")
                                                    || value.startsWith("'") && value.endsWith("'"))) {
                                                handled = true;
                                                String flags = value.substring(1, value.length() - 1);
                                                if (!ViewerUtil.isEmpty(flags) && flags.indexOf(",") > -1) {
                                                    StringTokenizer flagTokens = new StringTokenizer(flags, ",");
                                                    for (int position = 0; flagTokens.hasMoreElements() && position < 6; position++) {
                                                        String flag = flagTokens.nextToken();
                                                        if (ViewerUtil.isEmpty(flag)) {
                                                            invalid = true;
                                                            jiLogManager.logAnnotText(parentId,
                                                                    "annotationDefaults: invalid value for init parameter");
                                                            break;
                                                        }
                                                        String trimmedFlag = flag.trim();
                                                        boolean enabled;
                                                        try {
                                                            int number = Integer.parseInt(trimmedFlag);
                                                            if (number == 0) {
                                                                enabled = false;
                                                            } else {
                                                                if (number != 1) {
                                                                    invalid = true;
                                                                    jiLogManager.logAnnotText(parentId,
                                                                            "annotationDefaults: invalid value for init parameter");
                                                                    break;
                                                                }
                                                                enabled = true;
                                                            }
                                                        } catch (NumberFormatException ex) {
                                                            invalid = true;
                                                            jiLogManager.logAnnotText(parentId,
                                                                    "annotationDefaults: invalid value for init parameter");
                                                            break;
                                                        }
                                                        switch (position) {
                                                            case 0:
                                                                rights.setRead(enabled);
                                                                break;
                                                            case 1:
                                                                rights.setModify(enabled);
                                                                break;
                                                            case 2:
                                                                rights.setExecute(enabled);
                                                                break;
                                                            case 3:
                                                                rights.setPrint(enabled);
                                                                break;
                                                            case 4:
                                                                rights.setDelete(enabled);
                                                                break;
                                                            case 5:
                                                                rights.setModifySecurity(enabled);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    if (flagTokens.hasMoreElements()) {
                                                        invalid = true;
                                                        jiLogManager.logAnnotText(parentId,
                                                                "annotationDefaults: invalid value for init parameter");
                                                    }
                                                } else {
                                                    invalid = true;
                                                    jiLogManager.logAnnotText(parentId,
                                                            "annotationDefaults: invalid value for init parameter");
                                                }
                                            } else {
                                                invalid = true;
                                                jiLogManager.logAnnotText(parentId,
                                                        "annotationDefaults: invalid value for init parameter");
                                            }
                                        }
                                    } else {
                                        invalid = true;
                                        jiLogManager.logAnnotText(parentId,
                                                "annotationDefaults: invalid value for init parameter");
                                    }
                                    if (invalid) {
                                        error = ResourceStrings.get(1193, parentId);
                                    }
                                }
                            }
                            if (error != null) {
                                break;
                            }
                            continue;
                        }
                        handled = true;
                        if (jiLogManager.isTraceDebug()) {
                            jiLogManager.logAnnotText(parentId,
                                    "annotationDefaults specified type '" + sectionType + "' did not match annotation item.");
                        }
                    }
                }
            }
            if (error == null && !handled && context != null && !ViewerUtil.isEmpty(context.getDocumentConfig().getStringOption(ViewerSettings.viewOneServer))
                    && !context.getDocumentConfig().isSet(ViewerSettings.burnAllAnnotations)) {
                error = ResourceStrings.get(1174, parentId);
                jiLogManager.logAnnotText(parentId, "annotationDefaults: Empty property value");
            }
            if (error != null) {
                try {
                    error = ViewerUtil.wrapText(error, 70);
                } catch (Exception ex) {
                    jiLogManager.handleException(parentId, ex);
                }
                throw new Exception(error + "\n" + ResourceStrings.get(1175, parentId) + " 'annotationDefaults'");
            }
        } catch (Exception ex) {
            if (showErrors) {
                context.showException(ex, ResourceStrings.get(569, parentId), 120, null);
            } else {
                jiLogManager.handleException(parentId, ex);
            }
            throw ex;
        }
    }

    public static boolean isBurnedDefault(AnnotationContext context, Annotation annotation) {
        return isBurnedWithOverrides(context, annotation, null);
    }

    public static boolean isBurnedWithOverrides(AnnotationContext context, Annotation annotation, AnnotationProperties parameters) {
        boolean result = false;
        if (annotation != null) {
            result = annotation.isBurnableSet();
        }
        if (!result && context != null) {
            result = readDefaultFlags(context, annotation, null, WordMatcher.BURNABLE, false);
        }
        if (!result && parameters != null && parameters.burnable != null) {
            result = parameters.burnable;
        }
        return result;
    }

    public static final boolean readDefaultFlag(AnnotationContext context, Annotation annotation, String typeName, String word,
            boolean defaultValue) {
        return readDefaultFlags(context, annotation, typeName, new WordMatcher(word), defaultValue);
    }

    public static final boolean readDefaultFlags(AnnotationContext context, Annotation annotation, String typeName,
            WordMatcher matcher, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            String defaults = context.getDocumentConfig().getStringOption(ViewerSettings.annotationDefaults);
            String parentId = context.getParentId();
            if ((annotation != null || typeName != null) && defaults != null) {
                StringTokenizer sections = new StringTokenizer(defaults, "}");
                while (sections.hasMoreElements()) {
                    String section = sections.nextToken();
                    int brace = section.indexOf("{");
                    if (brace == -1) {
                        jiLogManager.logAnnotText(parentId, "unable to parse annotation defaults - missing {");
                        return result;
                    }
                    String typePart = section.substring(0, brace);
                    String attributes = section.substring(brace + 1, section.length());
                    String sectionType = typePart.trim();
                    if (!ViewerUtil.isEmpty(sectionType)) {
                        String key = normalizeKey(sectionType);
                        boolean matches;
                        if (annotation != null) {
                            if (PropertyAccess.getBooleanProperty(ViewerSettings.annotationDefaultsTighterTypeCheck, parentId)) {
                                matches = annotation.isTypeStrict(key);
                            } else {
                                matches = annotation.isType(key);
                            }
                        } else {
                            matches = normalizeKey(typeName).equals(key);
                        }
                        if (!matches && !key.equals("ALL")) {
                            if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) && jiLogManager.isTraceDebug()) {
                                jiLogManager.logAnnotText(parentId,
                                        "annotationDefaults specified type '" + sectionType + "' did not match annotation item.");
                            }
                            continue;
                        }
                        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT) && jiLogManager.isTraceDebug()) {
                            jiLogManager.logAnnotText(parentId,
                                    "annotationDefaults specified type '" + sectionType + "' is matched.");
                        }
                        StringTokenizer attributeTokens = new StringTokenizer(attributes.trim(), ";");
                        while (attributeTokens.hasMoreElements()) {
                            String attribute = attributeTokens.nextToken();
                            int equalsPos = attribute.indexOf(61);
                            if (equalsPos == -1) {
                                jiLogManager.logAnnotText(parentId, "unable to parse annotation defaults - missing =");
                                break;
                            }
                            String name = attribute.substring(0, equalsPos).trim();
                            String value = attribute.substring(equalsPos + 1, attribute.length()).trim();
                            if (!ViewerUtil.isEmpty(name) && !ViewerUtil.isEmpty(value) && matcher.matches(name)) {
                                jiLogManager.logAnnotText(parentId,
                                        "annotationDefaults specified attribute '" + name + "' is matched.");
                                if (value.equalsIgnoreCase("true")) {
                                    result = true;
                                    jiLogManager.logAnnotText(parentId, "annotationDefaults setting " + matcher + "=true");
                                    continue;
                                }
                                result = false;
                                jiLogManager.logAnnotText(parentId, "annotationDefaults setting " + matcher + "=false");
                            }
                        }
                    }
                }
                return result;
            }
        } catch (Exception ex) {
            jiLogManager.handleException(context.getParentId(), ex);
        }
        return result;
    }

    static boolean isBurnWithServer(AnnotationContext context, Annotation annotation) {
        if (context != null) {
            if (context.getBurnToggleEnabled()) {
                return true;
            }
            boolean serverBurn = context.isServerBurn();
            if (!serverBurn && context.getDocumentConfig().isSet(ViewerSettings.allowSaveBurnableAnnotations)) {
                serverBurn = true;
            }
            if (serverBurn && context.getDocumentConfig().isSet(ViewerSettings.annRedactToggleIcon) && annotation != null
                    && isBurnedDefault(context, annotation)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRedactedDefault(AnnotationContext context, Annotation annotation) {
        return isRedactedWithOverrides(context, annotation, null);
    }

    public static boolean isRedactedWithOverrides(AnnotationContext context, Annotation annotation, AnnotationProperties parameters) {
        boolean result = false;
        if (annotation != null) {
            result = annotation.isBurnSet();
        }
        if (!result && context != null) {
            result = readDefaultFlags(context, annotation, null, WordMatcher.BURN, false);
        }
        if (!result && parameters != null && parameters.burn != null) {
            result = parameters.burn;
        }
        return result;
    }

    public static int parseFilterVersion(String filterName, String parentId) {
        int version = -1;
        if (filterName != null && filterName.length() > 1) {
            String lowerName = ViewerUtil.convertCase(filterName, 4, parentId);
            int versionPos = lowerName.indexOf("v");
            int suffixPos = lowerName.indexOf("j");
            if (versionPos > -1) {
                try {
                    if (suffixPos > 0) {
                        version = Integer.parseInt(lowerName.substring(versionPos + 1, suffixPos - 1));
                    } else if (lowerName.length() > 1) {
                        version = Integer.parseInt(lowerName.substring(versionPos + 1));
                    }
                } catch (NumberFormatException ex) {
                    // no version number present
                }
            }
        } else if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) {
            jiLogManager.logText(parentId, "*** No valid filter version found, setting to -1");
        }
        return version;
    }

    public static void applyToMatching(AnnotationList annotationList, int page, ImageHeader header,
            StatusListener2 statusListener, AnnotationContext context) {
        if (annotationList != null && annotationList.size() > 0) {
            Described iterator = annotationList.iterator();
            while (iterator.isActive()) {
                Annotation annotation = annotationList.getByKey(iterator.getTitle());
                if (annotation.getPage(page) == page) {
                    annotation.refresh(context, statusListener, header, context.getUserId(), context);
                }
            }
        }
    }

    interface AnnotationFilter {
        boolean accept(String value);
    }

    static class FontException extends Exception {
        public FontException(String message) {
            super(message);
        }
    }
}
