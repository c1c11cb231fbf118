package ji.font.api;

import java.awt.Font;
import java.util.Locale;

import font.FontSpec;
import ji.v1event.StatusListener2;

/**
 * Service that resolves fonts.
 */
public interface FontService {

    /**
     * Load a font by family name, style and size.
     */
    Font loadFont(String familyName, int fontStyle, int fontSize,
                  StatusListener2 context, Object fontKey, String logId,
                  boolean isFirst);

    /**
     * Find a font file by family name.
     */
    FontSpec findFontFile(StatusListener2 context, String familyName, String logId,
                          boolean isFirst);

    /**
     * Get the file path for a font by family name.
     */
    String getFontFilePath(String familyName, String logId);

    /**
     * Check whether a font family name is known to this service.
     */
    boolean hasFontFamily(String familyName);

    /**
     * Check whether a font family is installed on the system.
     */
    boolean isFontInstalled(String familyName);

    /**
     * Get the localized/display name of a font.
     */
    String getLocalizedFontName(Font font, Locale locale);

}
