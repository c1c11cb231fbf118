/*
 * FontService implementation that forwards the family, install, lookup and localized-name queries
 * to FontUtils. getFontFilePath and loadFont always return null, so callers must handle a missing
 * path and a missing font.
 */
package font;

import java.awt.Font;
import java.util.Locale;

import ji.font.api.FontService;
import ji.v1event.StatusListener2;

public final class FontResolver implements FontService {

    @Override
    public String getFontFilePath(String lang, String name) {
        return null;
    }

    @Override
    public boolean hasFontFamily(String name) {
        return FontUtils.isRemote(name);
    }

    @Override
    public boolean isFontInstalled(String name) {
        return FontUtils.isLocal(name);
    }

    @Override
    public FontSpec findFontFile(StatusListener2 l, String name, String path, boolean z) {
        return FontUtils.lookupFont(l, name, path, z);
    }

    @Override
    public String getLocalizedFontName(Font f, Locale locale) {
        return FontUtils.getFamilyName(f, locale);
    }

    @Override
    public Font loadFont(String name, int n, int n0, StatusListener2 stat, Object c, String lang, boolean flag) {
        // Returns null whatever the arguments, whereas FontProvider loads through FontUtils.
        return null;
    }
}
