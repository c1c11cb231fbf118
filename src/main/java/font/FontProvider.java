/*
 * Lazily created singleton FontService whose six service methods each forward to a static
 * FontUtils helper. loadFont casts its owner argument to an AWT Component before passing it on.
 */
package font;

import java.awt.Component;
import java.awt.Font;
import java.util.Locale;

import ji.font.api.FontService;
import ji.v1event.StatusListener2;

public class FontProvider implements FontService {

    /**
     * Set on the first getInstance call. It is package-private, so other code in this package can
     * also read or replace it.
     */
    static FontProvider instance;

    private FontProvider() {
        super();
    }

    @Override
    public final Font loadFont(String name, int n, int n0, StatusListener2 stat, Object owner, String lang, boolean flag) {
        // A non-null owner that is not an AWT Component raises ClassCastException here.
        return FontUtils.loadFont(name, n, n0, stat, (Component) owner, lang, flag);
    }

    @Override
    public FontSpec findFontFile(StatusListener2 l, String name, String path, boolean z) {
        return FontUtils.lookupFont(l, name, path, z);
    }

    @Override
    public String getFontFilePath(String family, String name) {
        return FontUtils.getFontFilePath(family, name);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The private
     * constructor leaves this as the only way for other classes to obtain one.
     */
    public static synchronized FontService getInstance() {
        if (FontProvider.instance == null) {
            FontProvider.instance = new FontProvider();
        }
        return FontProvider.instance;
    }

    @Override
    public boolean hasFontFamily(String family) {
        return FontUtils.isRemote(family);
    }

    @Override
    public boolean isFontInstalled(String name) {
        return FontUtils.isLocal(name);
    }

    @Override
    public String getLocalizedFontName(Font f, Locale locale) {
        return FontUtils.getFamilyName(f, locale);
    }

}
