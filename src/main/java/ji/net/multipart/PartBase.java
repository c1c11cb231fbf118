package ji.net.multipart;

import java.io.File;

import ji.http.HttpMessage;
import ji.logging.jiLogger;

public class PartBase {
    public PartBase(String partName, File file, HttpMessage requestHeaders, jiLogger logger) {
        // A null file gives a null source rather than a factory.
        this(partName, (file == null) ? null
                        : new FilePartFactory(file, partName), requestHeaders, logger);
    }

    /**
     * The source may be null.
     *
     * @param partName
     *            the name of this part
     * @param source
     *            the source of the part's content
     * @param requestHeaders
     *            the request headers
     * @param logger
     *            the logger
     */
    public PartBase(String partName, PartFactory source, HttpMessage requestHeaders, jiLogger logger) {
        this.name = partName;
        // part stays null until a subclass sets it, and dispose skips it while null.
        this.part = null;
        this.logger = logger;
        this.requestHeaders = requestHeaders;
        this.finished = false;
        this.source = source;
    }

    protected HttpMessage requestHeaders;
    protected jiLogger logger;
    protected final String name;
    protected MultipartPart part;
    protected boolean finished;
    protected PartFactory source;

    public void setRequestHeaders(HttpMessage request_headers) {
        this.requestHeaders = request_headers;
    }

    public String getHeader(String key) {
        // Null when no request headers have been set.
        return null == requestHeaders ? null : requestHeaders.getHeader(key);
    }

    /**
     * Marks this part as finished or not.
     *
     * @param val
     *            the new finished state
     */
    public void setFinished(boolean val) {
        finished = val;
    }

    public void dispose() {
        if (null != part) {
            part.dispose();
        }

        return;
    }
}
