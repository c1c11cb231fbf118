package app.annotate;

import java.util.StringTokenizer;

import valritor.logging.jiLogManager;

/** Represents text mapping for text annotations. Mappings can be created
 *  from this model by modifier and a key. A comma separated string describes
 *  key to text mapping as follows: [key],[mapping],mapping modifiers. For
 *  mapping modifiers CTRL, ALT, SHIFT are supported.
 */
public class KeyMapping
{
    // key modifier flags
    private static int ctrlFlag = 1;
    private static int shiftFlag = 2;
    private static int altFlag = 4;
    private static String ctrlLabel = "CTRL";
    private static String shiftLabel = "SHIFT";
    private static String altLabel = "ALT";

    // mapping data
    private int[] modifiers; // key modifiers mapping to texts
    private String[] texts; // config texts mapping to keys
    private String[] keys; // config keys mapping to texts
    private int count;

    // default constructor
    public KeyMapping () {}

    /**
     * Creates new mapping for text annotations.
     * @param data Array of strings which follow the format
     *             key, text, modifiers. Each of these strings describes a
     *             distinct mapping between keys and text. Last part of
     *             the string can be either SHIFT, CTRL, ALT.
     * @param namespace logging namespace
     */
    public KeyMapping(String data[], String namespace)
    {
        // count is always data.length, even for entries that fail or are skipped, so index i
        // always refers to the i-th input string.
        this.count = data.length;
        modifiers = new int[count];
        keys = new String[count];
        texts = new String[count];

        for (int i = 0; i < count; i++)
        {
            try
            {
                StringTokenizer tok = new StringTokenizer(data[i], ",");
                // A line with only a key and a text is skipped. Its key and text stay null, so
                // getKey and getText return null for it, not "".
                if (tok.countTokens() > 2) // must have at least three tokens, initial two for key and message
                {
                    String key = tok.nextToken().trim();
                    String message = tok.nextToken().trim();
                    // get modifiers
                    while (tok.hasMoreTokens())
                    {
                        String modifier = tok.nextToken().trim();
                        // Labels are case sensitive. Unknown labels are ignored, and repeated ones
                        // just set the same bit again.
                        if (modifier.equals(shiftLabel))
                            modifiers[i] |= shiftFlag;
                        else if (modifier.equals(ctrlLabel))
                            modifiers[i] |= ctrlFlag;
                        else if (modifier.equals(altLabel))
                            modifiers[i] |= altFlag;
                    }

                    // handle key
                    if (key.indexOf("0x") > -1)
                        keys[i] = new String(new char[] { (char) Integer.decode(key).intValue()});
                    else
                        keys[i] = key;

                    // handle text
                    if (message.indexOf("0x") > -1)
                    {
                       String msg = new String(message);
                       texts[i] = "";

                       // Hex texts are consecutive "0x" groups with no separators, e.g. "0x410x42"
                       // gives "AB". Decoding stops at the first piece that does not start with
                       // "0x". If the message only contains "0x" further in, the text stays "".
                       while(msg.startsWith("0x"))
                        {
                            String hx;

                            if(msg.indexOf("0x", 2) > -1)
                            {
                                hx = msg.substring(0, msg.indexOf("0x", 2));
                                msg = msg.substring(msg.indexOf("0x", 2));
                            }else
                            {
                                hx = msg;
                                msg = "";
                            }

                            // A space or other junk in a piece makes Integer.decode throw. The
                            // entry is then left with its key set and a partial text.
                            texts[i] += new String(new char[] { (char) Integer.decode(hx).intValue()});
                        }

                    } else
                        texts[i] = message;
                }
            } catch (Exception e)
            {
                // One bad entry is logged and skipped; the remaining entries are still loaded.
                jiLogManager.logText(namespace, "failed to load text annotation key mapping: "+data[i]);
            }

        }
    }

    /**
     * Returns size of key mapping array.
     */
    public int size()
    {
        return count;
    }

    /**
     * Returns true if shift modifier of a mapping is set
     * @param i the index of the mapping
     */
    public boolean isShift(int i)
    {
        if (i < 0 || i >= count)
            return false;
        return (modifiers[i] & shiftFlag) > 0;
    }


    /**
     * Returns true if ctrl modifier of a mapping is set
     * @param i the index of the mapping
     */
    public boolean isCtrl(int i)
    {
        if (i < 0 || i >= count)
            return false;
        return (modifiers[i] & ctrlFlag) > 0;
    }

    /**
     * Returns true if alt modifier of a mapping is set
     * @param i the index of the mapping
     */
    public boolean isAlt(int i)
    {
        if (i < 0 || i >= count)
            return false;
        return (modifiers[i] & altFlag) > 0;
    }

    /**
     * Returns text related to mapped key
     * @param i the index of the mapping
     */
    public String getText(int i)
    {
        if (i < 0 || i >= count)
            return "";
        return texts[i];
    }

    /**
     * Returns key of a mapping
     * @param i the index of the mapping
     */
    public String getKey(int i)
    {
        if (i < 0 || i >= count)
            return "";
        return keys[i];
    }

}
