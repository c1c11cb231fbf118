package ji.res;

/**
 * Splits text into the units the text renderer lays out when the viewer's language is not written
 * in multibyte text (see Messages.isTextMode): one entry per char.
 */
public class TextResources {

    public static int[] splitText(String text, String id, boolean flag) {
        int[] units = new int[text == null ? 0 : text.length()];
        for (int i = 0; i < units.length; i++) {
            units[i] = text.charAt(i);
        }
        return units;
    }
}
