/*
 * Produces a license text block in a markup chosen by the caller. Every line is surrounded by the
 * prefix and suffix, and blocks are preceded by the separator and ended by lineEnd. buildHeader
 * writes the product lines and optional support details from valritor.util.ProductInfo, then
 * appends the module block from buildModuleText. buildModuleText looks up a localized message for
 * each enabled, installed module in the fixed moduleInfos map. Products without an entry in that
 * map add no line.
 */
package ji.info;

import static java.util.Collections.unmodifiableMap;
import static app.io.ProductInfo.Product.*;

import java.util.HashMap;
import java.util.Map;

import app.io.ProductInfo;
import app.io.ProductInfo.Product;
import ji.res.Messages;
import app.util.ResourceMessage;
import app.util.ViewerUtil;
import app.util.ViewoneMessage;

public class LicenseTextBuilder {

    private final String productCode;
    private final String prefix;
    private final String suffix;
    private final String separator;
    private final String lineEnd;
    private final String lineBreak;

    /**
     * Read-only map from module to its resource message, built once per builder with productCode
     * as the message owner.
     */
    private final Map<Product, ViewoneMessage> moduleInfos;


    public LicenseTextBuilder(final String productCode, String prefix, String suffix, String separator,
                              String lineEnd, String lineBreak) {

        this.productCode = productCode;

        this.prefix = prefix;
        this.suffix = suffix;
        this.separator = separator;
        this.lineEnd = lineEnd;
        this.lineBreak = lineBreak;

        Map<Product, ViewoneMessage> moduleInfos = new HashMap<Product, ViewoneMessage>();
        moduleInfos.put(ANNOTATIONS, new ResourceMessage(productCode, 959));
        moduleInfos.put(HTMLVIEWER, new ResourceMessage(productCode, 1858));
        moduleInfos.put(HTML_TOUCHDEVICE, new ResourceMessage(productCode, 1859));
        moduleInfos.put(PRINTACC, new ResourceMessage(productCode, 958));
        moduleInfos.put(PDF, new ResourceMessage(productCode, 746));
        moduleInfos.put(COLD, new ResourceMessage(productCode, 933));
        moduleInfos.put(JPEG2000, new ResourceMessage(productCode, 955));
        moduleInfos.put(PNG, new ResourceMessage(productCode, 748));
        moduleInfos.put(EMAIL, new ResourceMessage(productCode, 1358));
        // The three office formats share one message id and differ only in the name passed as its
        // argument.
        moduleInfos.put(XSLX, new ResourceMessage(productCode, 1723, new String[]{"Microsoft Excel"}));
        moduleInfos.put(PPTX, new ResourceMessage(productCode, 1723, new String[]{"Microsoft PowerPoint"}));
        moduleInfos.put(DOCX, new ResourceMessage(productCode, 1723, new String[]{"Microsoft Word"}));
        moduleInfos.put(UV, new ResourceMessage(productCode, 1160, new String[]{"Oracle Outside In Viewer \u00a9 1991, 2013 Oracle."}));
        moduleInfos.put(BURN, new ResourceMessage(productCode, 1161));
        moduleInfos.put(STREAM, new ResourceMessage(productCode, 1368));
        moduleInfos.put(PRO, new ResourceMessage(productCode, 749));

        this.moduleInfos =  unmodifiableMap(moduleInfos);
    }

    public String buildHeader(String productName, String productVersion, String copyright,
                              final ProductInfo productInfo)
    {
        StringBuffer buf = new StringBuffer();

        buf.append(separator);
        buf.append(wrap(productName));
        buf.append(wrap(productVersion));
        buf.append(wrap(copyright));

        final String shortVersion = productInfo.getVersion();

        // The version line is skipped when ProductInfo reports no version, and each support detail
        // is skipped when empty.
        if (shortVersion != null)
            buf.append(wrap(Messages.getMessage(45, productCode) + shortVersion));

        if (!ViewerUtil.isEmpty(valritor.util.ProductInfo.getCompanyName()))
            buf.append(wrap(Messages.getMessage(680, productCode) + " - " + valritor.util.ProductInfo.getCompanyName()));
        if (!ViewerUtil.isEmpty(valritor.util.ProductInfo.getSupportUrl()))
            buf.append(wrap(valritor.util.ProductInfo.getSupportUrl()));
        if (!ViewerUtil.isEmpty(valritor.util.ProductInfo.getSupportEmail()))
            buf.append(wrap(valritor.util.ProductInfo.getSupportEmail()));

        if (productInfo.isSupport())
            buf.append(wrap("(Support License)"));

        buf.append(lineEnd);

        /**  Module infos */
        buf.append(separator);
        // The field productCode is passed here, so the module text uses the same code as the
        // header messages.
        buf.append(buildModuleText(productCode, productInfo));

        /** Footer */

        buf.append(lineEnd);
        return buf.toString();
    }

    public String buildModuleText(String productCode, final ProductInfo productInfo)
    {
        StringBuffer modBuf = new StringBuffer();
        Product[] products = Product.values();
        ViewoneMessage message;
        String desc;
        ModuleLicense license;

        message = null;
        desc = null;
        license = null;

        // Each product's license is dereferenced without a null check, so getLicense must return a
        // license for every Product value.
        for (int i = 0; i < products.length; i++) {

            if (products[i] != null) {
                license = productInfo.getLicense(products[i]);
                final Product modType = license.getModuleType();
                desc = license.getDescription();
                desc = null;

                if (license.isEnabled()) {
                    message = null;
                    String text = null;

                    // A module that is enabled but not installed gets no message and therefore no
                    // line.
                    if (license.isInstalled()) {
                        message = getModuleInfo(modType);

                    } else
                        if (productInfo.isTrial()) {

                        }

                    if (message != null) {

                        text = message.getMessageWithParentId(productCode);
                        // Trial licenses have one more localized message appended after a space.
                        if (license.isTrial())
                            text += " " + Messages.getMessage(12, productCode);
                    }

                    if (text != null)
                        modBuf.append(wrap(text));
                }
            }
        }

        int pos = -1;

        // Replaces each two-character sequence of backslash and n with lineBreak, searching again
        // from the start after each replacement. For example, text A, backslash, n, B becomes A,
        // lineBreak, B.
        while ((pos = modBuf.indexOf("\\n")) != -1) {
            modBuf.replace(pos, pos + 2, lineBreak);
        }

        StringBuffer moduleBuf = new StringBuffer("");

        // A heading line is added only when at least one module produced text. Otherwise an empty
        // string is returned and that block of the header holds only the separator.
        if (modBuf.length() != 0)
            moduleBuf.append(wrap(Messages.getMessage(54, productCode))).append(modBuf.toString());

        return moduleBuf.toString();
    }

    /**
     * String concatenation turns a null text into the word null; for example, prefix <li> and
     * suffix </li> around null give <li>null</li>.
     */
    private String wrap(String text) {
        return prefix + text + suffix;
    }

    private ViewoneMessage getModuleInfo(final Product modType) {

        return moduleInfos.get(modType);
    }
}
