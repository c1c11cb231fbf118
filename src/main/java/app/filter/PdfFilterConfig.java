package app.filter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import app.document.ViewerSettings;
import ji.filter.external.DecoderDefinition;
import font.FontUtils;
import app.io.DecoderSettings;
import app.io.DecoderSettingsRegistry;
import app.util.ThreadUtil;
import app.util.ViewerUtil;

/**
 * PDF decoder definition. Most answers come from the per-document viewer settings or the
 * DecoderSettingsRegistry entry for documentId. Only code in this package can construct it.
 */
public final class PdfFilterConfig implements DecoderDefinition, DecoderConfig {

    private String[] jarNames = null; // Jar files of this decoder, created on first use
    /**
     * Built on the first getProperties call with aliases enabled and kept after that; reset does
     * not clear it, so later alias changes are not picked up.
     */
    private String fontAliases = null;

    private final FilterContext2 owner;
    private final String documentId;

    // Constructor (package level access only)
    PdfFilterConfig(FilterContext2 parent, String documentId) {
        owner = parent;
        this.documentId = documentId;
    }

    // Access Methods

    /**
     * Returns the decoder library list file.
     *
     * @return the decoder library path name.
     */
    @Override
    public String getLibraryPath() {
        return "daeja6.jiv2";
    }

    /**
     * Returns the library list.
     *
     * @return the decoder library list.
     */
    @Override
    public String[] getLibraries() {
        // Every call returns the same array, so a caller that changes an element changes later
        // results too; reset drops it and the next call rebuilds it.
        if (jarNames == null) {
            jarNames = new String[3];
            jarNames[0] = "daeja6.jar";
            jarNames[1] = "daeja-ext4.jar";
            jarNames[2] = "daeja-ext5.jar";
        }
        return jarNames;
    }

    /**
     * Returns the decoder short name.
     *
     * @return the decoder short name.
     */
    @Override
    public String getName() {
        return "PDF (J)";
    }

    /**
     * Returns the decoder class name.
     *
     * @return the decoder class name.
     */
    @Override
    public String getDecoderClass() {
        return "daeja6.filter.jpdf.jiJPDFDecoder";
    }

    /**
     * Checks the mime type and returns true if this decoder accepts the specified mime type.
     *
     * @param mimeType the mime type parameter given in the viewer request.
     * @return if the decoder can accept the mime type.
     */
    @Override
    public boolean acceptsMimeType(String mimeType) {
        // Case-insensitive with the ENGLISH locale, so the result does not depend on the default
        // locale. null gives false. Only the exact token pdf matches, not a full type such as
        // application/pdf.
        if (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).equals("pdf"))
            return true;
        else
            return false;
    }

    /**
     * Returns if this decoder is secure, as set in the viewer settings.
     *
     * @return true if this decoder is secure.
     */
    @Override
    public boolean isSecure() {
        return ViewerSettings.getBoolean(documentId, ViewerSettings.javaPdfDecoderEnabled);
    }

    /**
     * Checks the parameter name and returns true if this decoder accepts decoder specific parameters
     * with this name.
     *
     * @param parameterName the parameter name given in the viewer request.
     * @return if the decoder accepts the parameter name.
     */
    @Override
    public boolean hasParameter(String parameterName) {
        return ThreadUtil.isDecoderParameter(parameterName);
    }

    /**
     * Returns the required properties when using this Java decoder.
     *
     * @return the List of properties
     */
    @Override
    public Map<String, String> getProperties() {
        Map<String, String> properties = new HashMap<String, String>();

        // useJAI is true only when the JAI preference and JAI availability are both set. Every
        // flag is passed as the string true or false.
        properties.put("useJAI", ViewerSettings.getBoolean(documentId, ViewerSettings.javaPdfUseJAI) && ViewerSettings.getBoolean(documentId, ViewerSettings.jaiAvailable) ? "true" : "false");
        properties.put("enableDownsampling", ViewerSettings.getBoolean(documentId, ViewerSettings.enableJavaPdfDownsampling) ? "true" : "false");
        properties.put("useCustomDecoder", ViewerSettings.getBoolean(documentId, ViewerSettings.platformIndependentPdfUseCustomDecoder) ? "true" : "false");
        properties.put("useCustomRenderer", ViewerSettings.getBoolean(documentId, ViewerSettings.platformIndependentPdfUseCustomRenderer) ? "true" : "false");
        properties.put("useCustomRendererAlways", ViewerSettings.getBoolean(documentId, ViewerSettings.platformIndependentPdfUseCustomRendererAlways) ? "true" : "false");
        properties.put("useTextSelectionLineMode", ViewerSettings.getBoolean(documentId, ViewerSettings.textSelectionLineMode) ? "true" : "false");
        properties.put("allowJpedalMaskHandling", ViewerSettings.getBoolean(documentId, ViewerSettings.javaPdfAllowMaskHandling) ? "true" : "false");

        // With aliases not supplied, the fontAliases key is left out entirely.
        if (ViewerSettings.getBoolean(documentId, ViewerSettings.PDFfontAliasesSupplied)) {
            if (fontAliases == null) { // Best created just once
                fontAliases = new String();
                Vector<String> fontAliasSpecs = new Vector<String>();
                FontUtils.collectFontAliases(documentId, fontAliasSpecs);
                if (!fontAliasSpecs.isEmpty()) {
                    boolean first = true;
                    for (String pair : fontAliasSpecs) {
                        // Empty entries and entries without a value after = are skipped: a= is
                        // dropped, but =b is kept. A kept pair is appended whole, so a=b and c=d
                        // give a=b,c=d.
                        if (pair.length() > 0) {
                            String[] fontSpecPair = pair.split("=");
                            if (fontSpecPair.length > 1 && fontSpecPair[0] != null && fontSpecPair[1] != null) {
                                // The comma goes only between kept pairs, so skipped entries leave
                                // no empty slot.
                                if (first)
                                    first = false;
                                else
                                    fontAliases += ",";
                                String fontOrSubstring = fontSpecPair[0];
                                String substituteFont = fontSpecPair[1];
                                fontAliases += pair;
                            }
                        }
                    }
                }
            }
            properties.put("fontAliases", fontAliases);
        }

        return properties;
    }

    /**
     * Checks if this decoder is reusable.
     *
     * @return true if this decoder is reusable.
     */
    @Override
    public boolean isReusable() {
        return true;
    }

    /**
     * Returns the decoder priority stored for this document.
     *
     * @return the value of priority for this decoder.
     */
    @Override
    public int getPriority() {
        DecoderSettings cfg = DecoderSettingsRegistry.get(documentId);
        if (cfg != null)
            return cfg.getDecoderPriority(ViewerUtil.DEFAULT_RESOLUTION);
        else
            return ViewerUtil.DEFAULT_RESOLUTION;
    }

    @Override
    public void setPriority(int priority) {
        DecoderSettings cfg = DecoderSettingsRegistry.get(documentId);
        if (cfg != null)
            cfg.setDecoderPriority(priority);
    }

    /**
     * This method is called to determine if this decoder can be allowed to be used by the convertor
     * when converting results to tiled output.
     *
     * @return the stored setting, or the default when there are no settings for the document.
     */
    @Override
    public boolean isCacheable() {
        // A document without registry settings falls back to the global
        // ViewerUtil.tiledOutputAllowed.
        DecoderSettings cfg = DecoderSettingsRegistry.get(documentId);
        if (cfg != null)
            return cfg.isTiledOutputAllowed(ViewerUtil.tiledOutputAllowed);
        else
            return ViewerUtil.tiledOutputAllowed;
    }

    /**
     * This method is called to set if this decoder can be allowed to be used by the convertor
     * when converting results to tiled output.
     */
    @Override
    public void setCacheable(boolean tiled) {
        // Does nothing when the document has no registry settings, so isCacheable then keeps
        // returning the global value.
        DecoderSettings cfg = DecoderSettingsRegistry.get(documentId);
        if (cfg != null)
            cfg.setTiledOutputAllowed(tiled);
    }

    /**
     * Returns the value set for this document in the viewer settings.
     *
     * @return the value of decoder timeout.
     */
    @Override
    public int getTimeout() {
        return ViewerSettings.getInt(documentId, ViewerSettings.JavaPdfMaxDibBandMemory);
    }

    /**
     * @return always false for this decoder.
     */
    @Override
    public boolean usesFontFinder() {
        return false;
    }

    /**
     * Clears the cached library list.
     */
    @Override
    public void reset() {
        // Only the library list is cleared; cached font aliases stay.
        jarNames = null;
    }

}
