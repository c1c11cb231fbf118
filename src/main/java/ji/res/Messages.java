package ji.res;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import valritor.logging.jiLogManager;

/**
 * UI texts by numeric id. The texts come from a StringResources catalogue set with setResources
 * (or passed to getMessageFrom); the language is kept per viewer (parent id). With no catalogue,
 * or no text for an id, a lookup returns the id itself, e.g. "232".
 */
public class Messages {

    /** Catalogue used for every language. */
    private static StringResources resources = null;

    /** Language code (as given to setLanguage) of each viewer. */
    private static final Map<String, String> languages = new HashMap<String, String>();

    /** Values set by setProperty, used by translate and getLabel before the catalogue. */
    private static final Map<String, String> properties = new HashMap<String, String>();

    private Messages() {
    }

    public static void setResources(StringResources res) {
        resources = res;
    }

    /** Stores a named text; translate and getLabel return it for that name. */
    public static void setProperty(String name, String value) {
        synchronized (properties) {
            properties.put(name, value);
        }
    }

    public static void setLanguage(String language, String parentId) {
        synchronized (languages) {
            languages.put(parentId, language);
        }
    }

    /** The language set for the viewer, or the language of the default locale. */
    public static String getLanguage(String parentId) {
        String lang;
        synchronized (languages) {
            lang = languages.get(parentId);
        }
        if (lang == null || lang.length() == 0) {
            lang = LocaleUtils.getLanguageCode();
        }
        return lang;
    }

    public static String getViewerLanguage(String parentId) {
        return getLanguage(parentId);
    }

    /** Three-letter ISO code of the viewer's language (for example "eng"), which names its catalogue file. */
    public static String getLanguageCode(String parentId) {
        Locale locale = parseLocale(getLanguage(parentId));
        try {
            return locale.getISO3Language();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
            return locale.getLanguage();
        }
    }

    public static boolean isRightToLeft(String parentId) {
        return LocaleUtils.isRightToLeft(parseLocale(getLanguage(parentId)).getLanguage());
    }

    /** True for viewers whose language is written without spaces between words (Chinese, Japanese, Korean). */
    public static boolean isTextMode(String parentId) {
        String lang = parseLocale(getLanguage(parentId)).getLanguage();
        return "zh".equals(lang) || "ja".equals(lang) || "ko".equals(lang);
    }

    /** Labels are joined to their values without a space in the same languages as isTextMode. */
    public static boolean isCompact(String parentId) {
        return isTextMode(parentId);
    }

    /** True where text alignment is mirrored, that is for right-to-left languages. */
    public static boolean isFixedMode(String parentId) {
        return isRightToLeft(parentId);
    }

    /**
     * Normalizes a locale code: "-" becomes "_", the language is lower case and the country upper
     * case ("EN-us" gives "en_US"). Null gives "".
     */
    public static String normalizeLocale(String code) {
        if (code == null) {
            return "";
        }
        String s = code.trim().replace('-', '_');
        int pos = s.indexOf('_');
        if (pos < 0) {
            return s.toLowerCase();
        }
        return s.substring(0, pos).toLowerCase() + "_" + s.substring(pos + 1).toUpperCase();
    }

    private static Locale parseLocale(String code) {
        String s = normalizeLocale(code);
        int pos = s.indexOf('_');
        return pos < 0 ? new Locale(s) : new Locale(s.substring(0, pos), s.substring(pos + 1));
    }

    // ------------------------------------------------------------------ lookups

    /** The text of id in the given catalogue, or the id when there is none. */
    public static String getMessageFrom(int id, String parentId, StringResources res) {
        String text = null;
        if (res != null) {
            try {
                text = res.getString(id);
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }
        if (text == null || text.length() == 0) {
            text = String.valueOf(id);
        }
        return text;
    }

    public static String getMessage(int id, String parentId) {
        return getMessageFrom(id, parentId, resources);
    }

    public static String getString(int id, String parentId) {
        return getMessage(id, parentId);
    }

    public static String getText(int id, String parentId) {
        return getMessage(id, parentId);
    }

    public static String get(int id, String parentId) {
        return getMessage(id, parentId);
    }

    public static String getForParent(int id, String parentId) {
        return getMessage(id, parentId);
    }

    public static String getForLanguage(int id, String language, String parentId) {
        return getMessage(id, parentId);
    }

    /** The texts of several ids joined by a space. */
    public static String getCombinedMessage(int[] ids, String parentId) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                buf.append(' ');
            }
            buf.append(getMessage(ids[i], parentId));
        }
        return buf.toString();
    }

    /** The value set by setProperty for the key, else the catalogue's text for it, else the key. */
    public static String translate(String key, String parentId) {
        synchronized (properties) {
            if (properties.containsKey(key)) {
                return properties.get(key);
            }
        }
        String text = null;
        if (resources != null && key != null) {
            try {
                text = resources.lookup(key);
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }
        return text == null ? key : text;
    }

    public static String getLabel(String key, String parentId) {
        return translate(key, parentId);
    }

    // ------------------------------------------------------------------ formatting

    /** Replaces each "{n}" in the pattern with args[n]; a null pattern gives "". */
    public static String format(String pattern, Object[] args) {
        if (pattern == null) {
            return "";
        }
        if (args == null) {
            return pattern;
        }
        String text = pattern;
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    public static String format(int id, String parentId, Object[] args) {
        return format(getMessage(id, parentId), args);
    }

    public static String getMessage(int id, String parentId, Object[] args) {
        return format(id, parentId, args);
    }

    public static String formatMessage(int id, String parentId, Object[] args) {
        return format(id, parentId, args);
    }

    public static String getFormatted(int id, String parentId, Object[] args) {
        return format(id, parentId, args);
    }

    public static String formatText(int id, String parentId, Object[] args) {
        return format(id, parentId, args);
    }

    public static String formatForParent(int id, String parentId, Object[] args) {
        return format(id, parentId, args);
    }

    public static String formatForLanguage(int id, Object[] args, String language, String parentId) {
        return format(id, parentId, args);
    }

    public static String formatIntArgsForParent(int id, int[] args, String parentId) {
        return format(id, parentId, box(args));
    }

    public static String formatIntArgsForLanguage(int id, int[] args, String language, String parentId) {
        return format(id, parentId, box(args));
    }

    private static Object[] box(int[] args) {
        Object[] boxed = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            boxed[i] = Integer.valueOf(args[i]);
        }
        return boxed;
    }
}
