package com.ibm.dv.email;

import lorvarix.filter.email.EmailSource;
import lorvarix.filter.email.eml.EmlMessage;
import lorvarix.filter.email.msg.MsgMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import app.document.DocumentFileCallbacks;
import app.document.ImageRef;
import app.filter.FilterContext2;
import ji.info.ModuleLicense;
import app.io.DataSink;
import app.io.ProductInfo;
import app.io.StreamFactory;
import app.io.StreamUtils;
import app.util.AppEnvironment;
import app.util.CacheUtils;
import app.util.PropertyAccess;
import app.util.ViewerUtil;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;
import valritor.logging.jiLoggingPropertyInitialisation;
import valritor.logging.jiTraceParameterProvider;

/**
 * Exports one email file at a time as an HTML file beside it, with referenced images in a sibling
 * directory named after the file.
 */
public class EmailExporter {

    private String filePath;

    private final String logId;
    private Properties properties;
    private EmailSource message;
    private FilterContext2 filter;

    private boolean emlEnabled;
    private boolean msgEnabled;
    private boolean msgDetected;
    private boolean emlDetected;
    private boolean mhtDetected;

    private File parentDir;
    private String baseName;

    private HashMap<String, String> cidUrls;
    private HashMap<String, String> cidPaths;
    HashSet<String> cidNames;

    /**
     * Create a new instance. The instance can be used to open and parse several email files and can subsequently be
     * closed so that resources can be released.
     */
    public EmailExporter(final Properties properties, final String logId) {
        this.logId = logId;
        this.properties = properties;
        cidUrls = new HashMap<String, String>();
        cidPaths = new HashMap<String, String>();
        cidNames = new HashSet<String>();
        filter = null;

        // setup systems used by parser and exporter (cache, logging) - this
        // should be done just once
        if (PropertyAccess.find(this.logId) == null) {
            PropertyAccess.load(this.logId).loadFromMap(properties);
            boolean override = false;
            AppEnvironment.getOrCreate(this.logId, override, false, true, true, null, null, null);
            final AppEnvironment environment = AppEnvironment.getInstance(this.logId);
            // Enable email support
            environment.setProvider(new ProductInfo() {
                @Override
                public boolean isLicensed() {
                    return false;
                }

                @Override
                public boolean isTrial() {
                    return false;
                }

                @Override
                public boolean isExpired() {
                    return false;
                }

                public boolean isOffline() {
                    return false;
                }

                public boolean isSupported() {
                    return true;
                }

                @Override
                public boolean isEnabled() {
                    return true;
                }

                @Override
                public String getVendor() {
                    return null;
                }

                @Override
                public String getVersion() {
                    return null;
                }

                public String getBuild() {
                    return null;
                }

                @Override
                public String getEdition() {
                    return null;
                }

                @Override
                public ModuleLicense getLicense(final Product key) {
                    return null;
                }

                @Override
                public String getPath() {
                    return null;
                }

                @Override
                public String getRegion() {
                    return null;
                }

                @Override
                public String getSerial() {
                    return null;
                }

                @Override
                public String getOwner() {
                    return null;
                }

                public String getCopyright() {
                    return null;
                }

                @Override
                public String getKeyFor(final Product product) {
                    return null;
                }

                @Override
                public String getStatus(final Product feature) {
                    return null;
                }

                @Override
                public void setActive(final Product feature) {

                }

                @Override
                public String formatLabel(final String template) {
                    return null;
                }

                @Override
                public boolean isSupported(final Product feature) {
                    return Product.EMAIL.equals(feature);
                }

                @Override
                public String getProductName() {
                    return null;
                }

                @Override
                public String getLocale() {
                    return null;
                }

                @Override
                public boolean isBundled() {
                    return false;
                }

                @Override
                public boolean isDebug() {
                    return false;
                }

            });
            environment.setOffline(true);

            CacheManager.initialize(this.logId, null, null, new DocumentFileCallbacks(this.logId), environment);

            // Without properties, every trace parameter reads "false", so tracing stays off.
            if (properties != null) {
                jiLoggingPropertyInitialisation.initTrace(properties, null);
            } else {
                // trace off by default
                jiLogManager.initTrace(this.logId, new jiTraceParameterProvider() {
                    @Override
                    public String getParameterWithDefault(final String parameter, final String value) {
                        return "false";
                    }

                });

            }
        }
    }

    /**
     * Closes any previous message and re-enables both formats, so setFormats must be called after
     * open. A null path throws NullPointerException before the file check, and ".mht" is matched
     * case-sensitively.
     */
    public void open(final String filepath) {
        if (message != null) {
            close();
        }

        this.emlEnabled = true;
        this.msgEnabled = true;
        emlDetected = false;
        msgDetected = false;
        mhtDetected = filepath.endsWith(".mht");

        final File inputFile = new File(filepath);
        if (!inputFile.isFile()) {
            throw new IllegalArgumentException("Email message file does not exist:  " + inputFile.getAbsolutePath());
        }
        this.filePath = filepath;

        // record output directory
        this.parentDir = inputFile.getParentFile();
    }

    public String exportHtml() throws IOException, Exception {
        return doExport(true);
    }

    private String doExport(final boolean exportHtml) throws IOException, Exception {
        jiLogManager.logText(logId, "Exporting " + filePath + " to " + exportHtml);
        // the cid maps are this message's alone
        cidUrls.clear();
        cidPaths.clear();
        cidNames.clear();

        // parse data
        parse();

        final String htmlName = baseName + ".html";

        // the HTML output file
        final File indexFile = new File(parentDir, htmlName);

        final HashMap<String, ImageRef> images = new HashMap<String, ImageRef>();
        message.hasAttachments();
        final ImageRef[] attachments = message.getAttachments(false);

        // map attachment names to their export locations
        if (attachments != null && attachments.length != 0) {

            final File attachmentDirectory = new File(parentDir, baseName);
            // An existing directory is accepted, so re-exporting into the same place does not
            // fail.
            if (attachmentDirectory.mkdir() || attachmentDirectory.isDirectory()) {
                String script = null;
                String attachs = null;
                int attsees = 0;
                StringBuilder url = null;

                for (int i = 0; i < attachments.length; i++) {
                    int cid = 1;
                    Integer index = null;
                    final ImageRef image = attachments[i];

                    // create a file name for the attachment
                    String tmpName = image.getFilename();
                    // A filename is kept only if it resolves inside the attachment directory. An
                    // empty name, one like "../x", or an absolute path is replaced by "image" plus
                    // the index, for example image2 followed by the tag or MIME extension.
                    if (ViewerUtil.isEmpty(tmpName)
                            || !isInsideDirectory(attachmentDirectory, new File(attachmentDirectory, tmpName))) {
                        if (image.tag != null) {
                            tmpName = "image" + i + image.tag;
                        } else if (image.mimeType != null) {
                            tmpName = "image" + i + CacheUtils.getExtension(image.mimeType);
                        } else {
                            tmpName = "image" + i;
                        }
                    }
                    final File tmpFile = new File(attachmentDirectory, tmpName);
                    final String filespec = tmpFile.getAbsolutePath();

                    // The internal id and the filename both map to the same file, so a cid
                    // reference by either one resolves. A later attachment with an equal key
                    // overwrites the earlier one.
                    if (image.internalId != null) {
                        cidUrls.put(image.internalId,
                                "./" + attachmentDirectory.getName() + "/" + tmpFile.getName());
                        images.put(image.internalId, image);
                        cidPaths.put(image.internalId, filespec);
                    }

                    if (image.getFilename() != null) {
                        cidUrls.put(image.getFilename(),
                                "./" + attachmentDirectory.getName() + "/" + tmpFile.getName());
                        images.put(image.getFilename(), image);
                        cidPaths.put(image.getFilename(), filespec);
                    }
                }
            } else {
                // unable to create directory for attachments
                throw new IllegalStateException(
                        "Unable to create directory for image files: " + attachmentDirectory.getAbsolutePath());
            }
        }

        if (exportHtml) {

            StreamUtils.writeStreamToFile(buildStream(), new File(parentDir, htmlName), logId);
            jiLogManager.logText(logId, "Exported " + filePath);

            // Only cids collected while building the HTML are exported; unreferenced attachments
            // are not written. A referenced name with no attachment throws, which leaves later
            // ones unexported after the HTML is already on disk.
            for (final Iterator<String> i = cidNames.iterator(); i.hasNext();) {
                final String cid = i.next();
                final ImageRef image = images.get(cid);
                exportAttachment(cid, image);
            }
        } else {
            // we did not export the html
            // but we have done everything up to that point
            if (attachments != null) {
                jiLogManager.logText(logId, "Email image data parsed and mapped.");
            } else {
                jiLogManager.logText(logId, "Email message parsed");
            }
        }
        return indexFile.getAbsolutePath();
    }

    /**
     * Set the email format(s) to import attempt.
     *
     * @param eml
     *            true to import EML
     * @param msg
     *            true to import MSG
     */
    public void setFormats(final boolean eml, final boolean msg) {
        emlEnabled = eml;
        msgEnabled = msg;
        if (!eml && !msg) {
            throw new IllegalStateException("Invalid settings:  at least one of eml and msg must be true");
        }
    }

    /**
     * Parse the file data and create image location and name data
     *
     * @throws Exception
     */
    public void parse() throws Exception {
        close();
        InputStream input = null;
        DataSink data = null;
        //
        // Open the email message file
        //
        data = StreamFactory.getInstance().openFile(filePath, false, false, 0, false, logId);

        // first try email eml
        boolean usedEml = false;
        boolean usedMsg = false;

        // EML is tried first. Any exception discards it, and MSG is tried next. The error messages
        // below tell which formats were attempted.
        if (emlEnabled) {
            try {
                usedEml = true;
                message = new EmlMessage(data, filter, logId, null, data.getPath());

                // create the underlying datasource early on
                message.getDataSource();
                message.initialize(filePath, null);
                emlDetected = true;
                jiLogManager.logText(logId, "EML message file detected");
            } catch (final Exception e) {
                message = null;
            }
        }
        // next try email msg (unless one has already been created)
        if (msgEnabled) {
            try {
                if (message == null) {
                    usedMsg = true;
                    message = new MsgMessage(data, logId);
                    message.initialize(data, null);
                    msgDetected = true;
                    jiLogManager.logText(logId, "MSG message file detected");
                }
            } catch (final Exception e) {
                message = null;
            }
        }
        // don't continue if neither format worked
        if (message == null) {
            if (usedEml && usedMsg) {
                throw new IllegalStateException("File not recognised as an email");
            } else if (usedEml) {
                throw new IllegalStateException("File not recognised as EML format");
            } else if (usedMsg) {
                throw new IllegalStateException("File not recognised as MSG format");
            }
            throw new IllegalStateException("Invalid settings:  EmailTool set to not open EML and MSG formats");
        }

        // establish a suitable base name
        final File file = new File(filePath);
        final String archiveShortFilename = file.getName();
        // The four-character suffix is stripped only when it matches the detected format, ignoring
        // case. For example, Mail.EML parsed as EML gives Mail.
        if ((emlDetected && archiveShortFilename.toLowerCase(Locale.ENGLISH).endsWith(".eml")) || (msgDetected
                && archiveShortFilename.toLowerCase(Locale.ENGLISH).endsWith(".msg"))) {
            baseName = archiveShortFilename.substring(0, archiveShortFilename.length() - 4);
        } else {
            baseName = archiveShortFilename;
        }
        baseName = baseName == null ? null : baseName.trim();
    }

    public InputStream buildStream() throws Exception {
        final EmailHtmlWriter writer = new EmailHtmlWriter(message, getFormat(), logId);

        // The first stream is drained and discarded only so that cidNames holds every referenced
        // cid. setReferencedSources needs the full set before the second, charset-adjusted stream
        // is opened.
        final InputStream is = new ImageSrcRewritingStream(writer.openHtmlStream(false), message.getEncoding(),
                cidUrls, cidNames);

        final int p = 0;
        final byte[] b = new byte[1000000];
        int len;
        while ((len = is.read(b)) != -1) {
            ;
        }
        is.close();

        // indicate which cid urls have been referenced
        message.setReferencedSources(cidNames);

        return new ImageSrcRewritingStream(writer.openHtmlStream(true), message.getEncoding(), cidUrls, cidNames);

    }

    private void exportAttachment(final String cid, final ImageRef ref) throws IOException {
        final String filespec = cidPaths.get(cid);
        // A failed write is logged and swallowed, and the file is still closed. A missing image or
        // path throws instead.
        if (ref != null && filespec != null) {
            jiLogManager.logText(logId, "Exporting image " + cid + " to " + filespec);
            InputStream input = null;
            FileOutputStream output = null;
            final File outFile = new File(parentDir, filePath);
            try {
                output = new FileOutputStream(filespec);
                message.writeImage(ref, output);
            } catch (final Exception e) {
                jiLogManager.logText(logId, "ERROR: attachment export failed for " + ref.displayName);
                jiLogManager.logText(logId, e.getMessage());
            } finally {
                if (output != null) {
                    output.flush();
                    output.close();
                    output = null;
                }
            }
        } else if (ref == null) {
            throw new IllegalStateException("Attachment data not found for " + cid);
        } else {
            throw new IllegalStateException("No filename supplied for " + cid);
        }
    }

    private static boolean isInsideDirectory(final File dir, final File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links. Appending the separator stops a sibling
        // such as "mail2" passing as inside "mail".
        final String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * MHT, taken from the file suffix, wins over the detected parser. With nothing detected this
     * returns null, and the EmailHtmlWriter constructor throws.
     */
    private MailFormat getFormat() {
        MailFormat fmt = null;
        if (mhtDetected) {
            fmt = MailFormat.MHT;
        } else if (msgDetected) {
            fmt = MailFormat.MSG;
        } else if (emlDetected) {
            fmt = MailFormat.EML;
        }
        return fmt;
    }

    /**
     * Leaves message null, so a second call does nothing.
     */
    public void close() {
        if (message != null) {
            message.dispose();
            message = null;
        }
    }

}
