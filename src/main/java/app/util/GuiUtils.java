/*
 * Static helpers for GUI code: a lazily built shared ColorTheme, a light-or-dark test for colors,
 * left padding of strings, and building a URL by resolving a template through a placeholder
 * resolver. The class is abstract with a protected constructor, so it is used through its static
 * members.
 */
package app.util;

import java.awt.Color;
import java.util.Map;

public abstract class GuiUtils {

    protected static ColorTheme instance;
    static ColorScheme colorScheme;
    private static final Color PALE_YELLOW =  new Color(255, 255, 198);

    protected GuiUtils() {
            // no op
    }

    public static Color getPaleYellow() {
            return PALE_YELLOW;
    }

    /**
     * Builds the theme on the first call and returns that same instance afterwards, so
     * ViewerUtil.isServerMode() picks the scheme only once.
     */
    public static ColorTheme getInstance() {
        if (instance == null) {
            ColorScheme2 colorScheme = ViewerUtil.isServerMode() ? new DefaultColorScheme() : 
                new SystemColorScheme2();
            instance = new ColorTheme(colorScheme);
        }
        return instance;
    }
    
    /**
     * Weighted channel sum with weights 0.299, 0.587 and 0.114, which add to 1, so the result
     * stays in 0 to 255 and strictly above 128 counts as light. Example: (255,0,0) gives 76.2,
     * dark; white gives 255, light.
     */
    public static boolean isLightColor(Color color) {
        return (0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114
                        * color.getBlue()) > 128;
    }

    public static String padLeft(String string, int length, char symbol) {
            if (string == null) {
                throw new NullPointerException();
            }
            // Input already at least length long comes back unchanged; otherwise symbol is
            // prepended until it is. Example: ("7", 3, '0') gives "007".
            if (string.length() >= length) {
                return string;
            }
            StringBuffer sb = new StringBuffer(length);
            int j = string.length();

            while (j < length) {
                sb.append(symbol);
                j++;
            }
            sb.append(string);
            return sb.toString();
    }

    public static String buildUrl(String formAction,
                    String formCallbackParam,
                    Map<String, String> formCallbackSubmitValue) {
            return buildUrlWithParams(formAction, formCallbackParam, null, null, formCallbackSubmitValue);
    }

    public static String buildUrlWithParams(String formAction,
                    String formCallbackParam,
                    String formAction2,
                    String formCallbackParam2,
                    Map<String, String> formCallbackSubmitValue) {
            String urlStr = null;
            String formAction3 = null;
            // With neither a second action nor submitted values there is nothing to resolve, so
            // null is returned.
            if (formAction2 == null && formCallbackSubmitValue == null) {
                return null;
            }
            DefaultPlaceholderResolver pr = new DefaultPlaceholderResolver();
            if (formAction2 != null) {
                pr.addProperties(new UrlParams(formCallbackParam, formCallbackParam2));
            }
            if (formCallbackSubmitValue != null) {
                pr.addProperties(new PrefixedPropertyMap(formCallbackSubmitValue,
                                "customAppParameter"));
            }
            // The template resolved is formAction2 when given, otherwise formCallbackParam.
            if (formAction2 == null) {
                formAction3 = formCallbackParam;
            } else {
                formAction3 = formAction2;
            }
            urlStr = pr.resolve(formAction3);
            return urlStr;
    }
}
