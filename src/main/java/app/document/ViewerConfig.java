/*
 * Holds named sets of typed viewer settings and fills them from string parameters. Each Option
 * subclass constructor takes the next slot number from a static counter for its type and registers
 * itself under its names in a case-insensitive table. A configuration built by create gets one
 * array per type, sized by those counters and filled from static default arrays that initDefaults
 * builds once. Parameter sources reach each option's parse through loadParameters, loadAll or
 * parseWith; parse checks the text and writes it through a setter, which clears the cached hash
 * used by encode. Static getters look up a registered configuration by name and fall back to the
 * defaults when none exists. All options must be constructed before the defaults are built and
 * arrays are allocated, because the counters are read at those points.
 */
package app.document;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import app.util.ArrayUtils;
import app.util.CommonUtil;
import app.util.PropertyAccess;
import app.util.SHA1Digest;
import app.util.ThreadUtil;
import app.util.UrlCodec;

import valritor.logging.jiLogManager;
import valritor.util.IterableParameterSource;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.TextUtil;

public abstract class ViewerConfig {

    // All option names are stored and looked up in lower case.
    static Hashtable<String, Option> options = new Hashtable<String, Option>() {
        @Override
        public synchronized Option get(Object key) {
            // The key is cast to String, so looking up any other key type throws
            // ClassCastException.
            return super.get(TextUtil.toLowerCase2((String) key));
        }

        @Override
        public synchronized boolean containsKey(Object key) {
            return super.containsKey(TextUtil.toLowerCase2((String) key));
        }

        @Override
        public synchronized Option put(String key, Option value) {
            return super.put(TextUtil.toLowerCase2(key), value);
        }
    };
    /**
     * Hidden options have no name and never enter the name table, so they are kept here so that
     * initDefaultArrays can still apply their defaults.
     */
    private static Vector<Option> hiddenOptions = new Vector();
    /**
     * Each counter is the next free slot for its type. An option constructor takes the current
     * value as its id and increments it, so ids of one type run densely from 0 to count - 1.
     * valueCount numbers the colour options.
     */
    protected static int boolCount = 0;
    protected static int intCount = 0;
    protected static int stringCount = 0;
    protected static int multiCount = 0;
    protected static int doubleCount = 0;
    protected static int valueCount = 0;
    protected static int longCount = 0;
    protected static int choiceCount = 0;
    /**
     * The per-instance value arrays are indexed by option id. They stay null until allocateArrays
     * runs and become null again after releaseResources.
     */
    private boolean[] boolValues = null;
    protected static boolean[] boolDefaults = null;
    /**
     * These id lists are filled in initDefaults and are read by the isHidden methods, which keep
     * the listed options out of describe.
     */
    private static int[] boolIds;
    private int[] intValues = null;
    protected static int[] intDefaults = null;
    private static int[] intIds;
    private String[] stringValues = null;
    protected static String[] stringDefaults = null;
    private static int[] stringIds;
    private String[][] multiValues = (String[][]) null;
    protected static String[][] multiDefaults = (String[][]) null;
    private static int[] stringArrayIds;
    private double[] doubleValues = null;
    protected static double[] doubleDefaults = null;
    private static int[] doubleIds;
    /**
     * Holds one ParamValue per colour option. Its text is "none" when the option was switched off,
     * and otherwise its colour is used.
     */
    private ParamValue[] paramValues = null;
    protected static Color[] colorDefaults = null;
    private static int[] colorIds;
    private long[] longValues = null;
    protected static long[] longDefaults = null;
    private static int[] longIds;
    private int[] choiceValues = null;
    protected static int[] choiceDefaults = null;
    private static int[] choiceIds;
    /**
     * Serves as both the lock and the done flag, so the default arrays and id lists are built only
     * once.
     */
    private static InitState initState = new InitState();
    /**
     * Maps a configuration name to its instance. find casts every stored value to ViewerSettings,
     * so only such objects should be put here.
     */
    protected static Hashtable instances = new Hashtable();
    protected String name;
    /**
     * Caches the hex digest from encode. Every setter and resetToDefaults set it back to null, so
     * the next encode call rehashes the current values.
     */
    private String cachedString;
    private URL codebase;
    private static boolean enabled = true;

    /**
     * Builds a SHA-1 fingerprint of every value, in a fixed order: colours, ints, choices,
     * booleans, longs, doubles, strings, then string lists. Numbers are fed big-endian. For
     * example, int 258 becomes bytes 00 00 01 02. The result is cached until a setter changes a
     * value. The arrays must be allocated, so this is meant to be called on a configuration from
     * create that has not been released.
     */
    public String encode() throws UnsupportedEncodingException {
        if (cachedString == null) {
            SHA1Digest digest = new SHA1Digest();
            byte[] buffer = new byte[8];

            for (int index = 0; index < paramValues.length; ++index) {
                Color color = paramValues[index].color;
                if (color != null) {
                    int rgb = color.getRGB();
                    int pos = 0;
                    // Shifting by 24 puts alpha in the first byte, so opaque red 0xFFFF0000 is fed
                    // as FF FF 00 00. Colour slots with a null colour, such as "none", add no
                    // bytes.
                    buffer[pos++] = (byte) (rgb >> 24);
                    buffer[pos++] = (byte) (rgb >> 16 & 255);
                    buffer[pos++] = (byte) (rgb >> 8 & 255);
                    buffer[pos++] = (byte) (rgb & 255);
                    digest.update(buffer, 0, 4);
                }
            }

            for (int index = 0; index < intValues.length; ++index) {
                int value = intValues[index];
                int pos = 0;
                buffer[pos++] = (byte) (value >> 24);
                buffer[pos++] = (byte) (value >> 16 & 255);
                buffer[pos++] = (byte) (value >> 8 & 255);
                buffer[pos++] = (byte) (value & 255);
                digest.update(buffer, 0, 4);
            }

            for (int index = 0; index < choiceValues.length; ++index) {
                int value = choiceValues[index];
                int pos = 0;
                buffer[pos++] = (byte) (value >> 24);
                buffer[pos++] = (byte) (value >> 16 & 255);
                buffer[pos++] = (byte) (value >> 8 & 255);
                buffer[pos++] = (byte) (value & 255);
                digest.update(buffer, 0, 4);
            }

            for (int index = 0; index < boolValues.length; ++index) {
                // Each boolean adds exactly one byte, 1 or 0.
                digest.update((byte) (boolValues[index] ? 1 : 0));
            }

            for (int index = 0; index < longValues.length; ++index) {
                long value = longValues[index];
                int pos = 0;
                // A long is split into eight bytes, most significant first. For example, 1L is fed
                // as 00 00 00 00 00 00 00 01.
                buffer[pos++] = (byte) (int) (value >> 56);
                buffer[pos++] = (byte) (int) (value >> 48 & 255L);
                buffer[pos++] = (byte) (int) (value >> 40 & 255L);
                buffer[pos++] = (byte) (int) (value >> 32 & 255L);
                buffer[pos++] = (byte) (int) (value >> 24 & 255L);
                buffer[pos++] = (byte) (int) (value >> 16 & 255L);
                buffer[pos++] = (byte) (int) (value >> 8 & 255L);
                buffer[pos++] = (byte) (int) (value & 255L);
                digest.update(buffer, 0, 8);
            }

            for (int index = 0; index < doubleValues.length; ++index) {
                // Each double is hashed in two parts: its floor as an int, then the hashCode of
                // the remaining fraction. For example, 2.75 gives a whole of 2 and a fraction of
                // 0.75, and -1.25 gives a whole of -2 and again 0.75. Values beyond int range
                // saturate in the cast.
                int whole = (int) Math.floor(doubleValues[index]);
                int value = whole;
                int pos = 0;
                buffer[pos++] = (byte) (value >> 24);
                buffer[pos++] = (byte) (value >> 16 & 255);
                buffer[pos++] = (byte) (value >> 8 & 255);
                buffer[pos++] = (byte) (value & 255);
                digest.update(buffer, 0, 4);
                int fraction = Double.valueOf(doubleValues[index] - whole).hashCode();
                pos = 0;
                buffer[pos++] = (byte) (fraction >> 24);
                buffer[pos++] = (byte) (fraction >> 16 & 255);
                buffer[pos++] = (byte) (fraction >> 8 & 255);
                buffer[pos++] = (byte) (fraction & 255);
                digest.update(buffer, 0, 4);
            }

            for (int index = 0; index < stringValues.length; ++index) {
                // Null strings are skipped and add nothing. Non-null strings are fed as their
                // UTF-8 bytes.
                if (stringValues[index] != null) {
                    digest.update(stringValues[index].getBytes("UTF-8"));
                }
            }

            for (int index = 0; index < multiValues.length; ++index) {
                String[] values = multiValues[index];
                if (values != null) {
                    for (int item = 0; item < values.length; ++item) {
                        if (values[item] != null) {
                            digest.update(values[item].getBytes("UTF-8"));
                        }
                    }
                }
            }

            // Each digest byte is turned to text through UrlCodec.hexByte and appended in order.
            byte[] hash = digest.digest();
            StringBuffer text = new StringBuffer();
            for (int index = 0; index < hash.length; ++index) {
                text.append(UrlCodec.hexByte(hash[index]));
            }

            cachedString = text.toString();
        }

        return cachedString;
    }

    /**
     * The sizes come from the static counters as they stand at the time of the call, so options
     * constructed later have no slot in this instance.
     */
    private void allocateArrays() {
        paramValues = new ParamValue[valueCount];
        boolValues = new boolean[boolCount];
        doubleValues = new double[doubleCount];
        intValues = new int[intCount];
        stringValues = new String[stringCount];
        multiValues = new String[multiCount][];
        longValues = new long[longCount];
        choiceValues = new int[choiceCount];
    }

    /**
     * Only the static defaults are prepared here; the value arrays are left null until create
     * calls allocateArrays. An exception from initDefaults is printed and swallowed, so
     * construction still completes.
     */
    protected ViewerConfig(String name) {
        this.name = name;
        try {
            initDefaults();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as create with remember set to true, so the new configuration is registered under its
     * name.
     */
    public static synchronized PropertyAccess load(String name) {
        return create(name, true);
    }

    /**
     * The steps must run in this order: allocate the arrays, then copy the defaults into them.
     * resetToDefaults loops over the arrays and would fail on null ones. The configuration is
     * registered only when it has a name and remember is true, and registering it replaces any
     * earlier one of the same name.
     */
    public static synchronized PropertyAccess create(String name, boolean remember) {
        PropertyAccess config = new PropertyAccess(name);
        ((ViewerConfig) config).allocateArrays();
        config.resetToDefaults();
        if (name != null && remember && instances != null) {
            synchronized (instances) {
                instances.put(name, config);
            }
        }

        return config;
    }

    /**
     * Stores settings under name and replaces any configuration already registered there. A null
     * name, or a null registry, makes this a no-op.
     */
    public static synchronized void register(String name, ViewerSettings settings) {
        if (name == null) {
            return;
        }

        if (instances == null) {
            return;
        }

        synchronized (instances) {
            instances.put(name, settings);
        }
    }

    /**
     * Looks the name up without creating anything, so it returns null for an unknown or null name.
     */
    public static ViewerSettings find(String name) {
        return findOrLoad(name, false);
    }

    /**
     * With a name, this returns the registered configuration or, when createMissing is set,
     * creates and registers one under the same lock. A null name with createMissing yields a fresh
     * configuration that is not registered, and without createMissing it yields null.
     */
    public static synchronized ViewerSettings findOrLoad(String name, boolean createMissing) {
        ViewerSettings settings = null;
        if (name != null) {
            if (instances != null) {
                synchronized (instances) {
                    settings = (ViewerSettings) instances.get(name);
                    if (settings == null && createMissing) {
                        settings = create(name, true);
                    }
                }
            }
        } else if (createMissing) {
            settings = create(null, false);
        }

        return settings;
    }

    /**
     * Copies the codebase and every value from other through the setters, so the cached hash is
     * cleared. Colour slots receive new ParamValue objects. Each string list gets a new outer
     * array that holds the same string references. A null other is ignored. The loops are bounded
     * by this instance's arrays.
     */
    public final void copyFrom(ViewerConfig other) {
        if (other == null) {
            return;
        }

        this.codebase = other.codebase;

        for (int index = 0; index < boolValues.length; ++index) {
            setBoolValue(index, other.boolAt(index));
        }

        for (int index = 0; index < intValues.length; ++index) {
            setIntValue(index, other.getIntAt(index));
        }

        for (int index = 0; index < stringValues.length; ++index) {
            setStringValue(index, other.getStringValue(index));
        }

        for (int index = 0; index < paramValues.length; ++index) {
            setParamValue(index, other.getParamAt(index));
        }

        for (int index = 0; index < doubleValues.length; ++index) {
            setDoubleValue(index, other.getDoubleValue(index));
        }

        for (int index = 0; index < longValues.length; ++index) {
            setLongValue(index, other.getLongValue(index));
        }

        for (int index = 0; index < choiceValues.length; ++index) {
            setChoiceValue(index, other.getChoiceValue(index));
        }

        for (int index = 0; index < multiValues.length; ++index) {
            String[] values = other.getMultiValue(index);
            if (values == null) {
                setMultiValue(index, null);
            } else {
                String[] copy = new String[values.length];
                System.arraycopy(values, 0, copy, 0, values.length);
                setMultiValue(index, copy);
            }
        }
    }

    /**
     * Unlike the guarded getters, this has no range check or catch, so a bad index throws.
     */
    protected boolean boolAt(int index) {
        return boolValues[index];
    }

    protected boolean choiceEquals(int index, int value) {
        return choiceValues[index] == value;
    }

    /**
     * Does nothing when no configuration is registered under name.
     */
    public static void setBoolean(String name, BooleanOption option, boolean value) {
        ViewerConfig config = find(name);
        if (config != null) {
            config.setBoolValue(option.id, value);
        }
    }

    /**
     * Reads from the named configuration if one exists. Otherwise it makes sure the defaults are
     * built and returns the default for that slot.
     */
    protected final static boolean getBoolean(String name, int index) {
        ViewerConfig config = find(name);
        if (config != null) {
            return config.boolAt(index);
        }

        initDefaults();
        return boolDefaults[index];
    }

    /**
     * Compares the stored choice index, or the default one when name is unknown, with value.
     */
    protected final static boolean isChoice(String name, int index, int value) {
        ViewerConfig config = find(name);
        if (config != null) {
            return config.choiceEquals(index, value);
        }

        initDefaults();
        return choiceDefaults[index] == value;
    }

    public static String getString(String name, StringOption option) {
        return getStringAt(name, option.id);
    }

    /**
     * The value comes from the named configuration, or from the string defaults when none is
     * registered. It can be null either way.
     */
    protected static String getStringAt(String name, int index) {
        ViewerConfig config = find(name);
        if (config != null) {
            return config.getStringValue(index);
        }

        initDefaults();
        return stringDefaults[index];
    }

    /**
     * Releases the named configuration's arrays and unregisters it. An unknown or null name is
     * ignored.
     */
    public final static void release(String name) {
        if (name == null) {
            return;
        }

        ViewerSettings settings = find(name);
        if (settings == null) {
            return;
        }

        settings.releaseResources();
    }

    /**
     * Unregisters first and then drops all value arrays. After this the guarded getters and
     * setters hit a NullPointerException, which their catch blocks pass to jiLogManager, so
     * getters return null or 0. isSet returns false.
     */
    public final void releaseResources() {
        logTrace(this.name, "Releasing config resources");
        synchronized (instances) {
            instances.remove(this.name);
        }

        paramValues = null;
        boolValues = null;
        stringValues = null;
        intValues = null;
        multiValues = ((String[][]) null);
        doubleValues = null;
        longValues = null;
        choiceValues = null;
    }

    protected static void initHook() {
    }

    /**
     * Ids at or above boolCount are ignored without effect. This setter has no try block, so a
     * negative id or null arrays throw to the caller.
     */
    protected void setBoolValue(int index, boolean value) {
        if (index >= boolCount) {
            return;
        }

        cachedString = null;
        boolValues[index] = value;
    }

    /**
     * Stores a new ParamValue with the same text and colour, and null clears the slot.
     * ColorOption.isChanged and valueOf read the slot's fields directly, so they expect a non-null
     * entry.
     */
    protected void setParamValue(int index, ParamValue value) {
        try {
            if (index >= valueCount) {
                return;
            }

            cachedString = null;
            if (value == null) {
                paramValues[index] = null;
            } else {
                paramValues[index] = new ParamValue(value);
            }
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
        }
    }

    /**
     * Strings are stored as new String objects. A null value clears the slot. Failures are logged
     * instead of thrown.
     */
    protected void setStringValue(int index, String value) {
        try {
            if (index >= stringCount) {
                return;
            }

            this.cachedString = null;
            if (value == null) {
                this.stringValues[index] = null;
            } else {
                this.stringValues[index] = new String(value);
            }
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
        }
    }

    /**
     * Returns null for ids at or above stringCount, and also after release, when the caught
     * NullPointerException is logged.
     */
    protected String getStringValue(int index) {
        try {
            if (index >= stringCount) {
                return null;
            }

            return stringValues[index];
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
            return null;
        }
    }

    /**
     * A registered configuration whose option was set to "none" gives null here, because that
     * ParamValue carries text but no colour.
     */
    public static Color getColor(String name, ColorOption option) {
        ViewerConfig config = find(name);
        if (config != null) {
            return config.getColorAt(option.id);
        }

        initDefaults();
        return colorDefaults[option.id];
    }

    public Color getColor(ColorOption option) {
        return this.getColorAt(option.id);
    }

    /**
     * A null slot and a "none" value both give null.
     */
    protected Color getColorAt(int index) {
        ParamValue value = this.getParamAt(index);
        if (value != null) {
            return value.color;
        }

        return null;
    }

    /**
     * Returns null for ids at or above valueCount, or when the arrays were released.
     */
    protected ParamValue getParamAt(int index) {
        try {
            if (index >= valueCount) {
                return null;
            }

            return paramValues[index];
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
            return null;
        }
    }

    /**
     * Falls back to the long default when no configuration is registered under name.
     */
    public static long getLong(String name, LongOption option) {
        ViewerConfig config = find(name);
        if (config != null) {
            return config.getLongValue(option.id);
        }

        initDefaults();
        return longDefaults[option.id];
    }

    public long getLongOption(LongOption option) {
        return this.getLongValue(option.id);
    }

    protected void setLongValue(int index, long value) {
        try {
            if (index >= longCount) {
                return;
            }

            cachedString = null;
            longValues[index] = value;
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
        }
    }

    /**
     * Returns 0 for ids at or above longCount or after release, so 0 cannot be told apart from a
     * real stored zero.
     */
    protected long getLongValue(int index) {
        try {
            if (index >= longCount) {
                return 0L;
            }

            return this.longValues[index];
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
            return 0L;
        }
    }

    /**
     * Ids at or above intCount are ignored. Other failures are logged, and any value that was
     * stored stays as it was.
     */
    protected void setIntValue(int index, int value) {
        try {
            if (index >= intCount) {
                return;
            }

            cachedString = null;
            intValues[index] = value;
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
        }
    }

    /**
     * Reads the named configuration's int, or the default when none is registered.
     */
    protected static int getIntValue(String name, int index) {
        ViewerConfig config = find(name);
        if (config != null) {
            return config.getIntAt(index);
        }

        initDefaults();
        return intDefaults[index];
    }

    /**
     * Returns 0 for out-of-range ids or after release.
     */
    protected int getIntAt(int index) {
        try {
            if (index >= intCount) {
                return 0;
            }

            return intValues[index];
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
            return 0;
        }
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through this
     * configuration without clearing the cached hash.
     */
    private void setMultiValue(int index, String[] values) {
        try {
            if (index >= multiCount) {
                return;
            }

            cachedString = null;
            this.multiValues[index] = values;
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
        }
    }

    /**
     * Returns the stored array itself, not a copy, or null when the id is out of range or the slot
     * is empty.
     */
    protected String[] getMultiValue(int index) {
        try {
            if (index >= multiCount) {
                return null;
            }

            return this.multiValues[index];
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
            return null;
        }
    }

    /**
     * Checks both indexes. If the slot holds no array, reading its length throws a
     * NullPointerException, which is caught and logged, so the result is null. For example, index
     * 0 with item 2 on the array {"a","b"} also gives null.
     */
    private final String getMultiValueAt(int index, int item) {
        try {
            if ((index < 0) || (item < 0) || ((index >= multiCount) || (multiValues[index].length <= item))) {
                return null;
            }

            return this.multiValues[index][item];
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
            return null;
        }
    }

    /**
     * Ids at or above doubleCount are ignored. A stored value clears the cached hash.
     */
    protected void setDoubleValue(int index, double value) {
        try {
            if (index >= doubleCount) {
                return;
            }

            cachedString = null;
            doubleValues[index] = value;
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
        }
    }

    /**
     * Returns 0.0 for out-of-range ids or after release.
     */
    private double getDoubleValue(int index) {
        try {
            if (index >= doubleCount) {
                return 0.0;
            }

            return this.doubleValues[index];
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
            return 0.0;
        }
    }

    /**
     * Runs its body once under the initState lock. It first sizes and fills every default array
     * from the registered and hidden options. Then it records which option ids count as hidden for
     * describe. Types with an empty id list have no option hidden by id.
     */
    protected static void initDefaults() {
        synchronized (initState) {
            if (initState.initialized) {
                return;
            }

            initDefaultArrays();
            // The options listed here make BooleanOption.isHidden return true, so describe leaves
            // them out even when they are changed.
            boolIds = new int[] {
                    ViewerSettings.routeDocs.id, ViewerSettings.sendViewerConfig.getId(),
                    ViewerSettings.obfuscate.id, ViewerSettings.viewOneServerCheck.id
            };
            intIds = new int[] {
                    ViewerSettings.viewOneServerCheckRetry.id
            };
            stringIds = new int[] {
                    ViewerSettings.annotationBurnURL.id, ViewerSettings.documentCookies.id,
                    ViewerSettings.defaultLookupList.id, ViewerSettings.routeTarget.id,
                    ViewerSettings.streamerURL.id
            };
            doubleIds = new int[] {
            };
            longIds = new int[] {
            };
            colorIds = new int[] {
            };
            // StringArrayOption.isHidden searches this list with Arrays.binarySearch, so its ids
            // must stay in ascending order for that search to be well defined.
            stringArrayIds = new int[] {
                    ViewerSettings.redactAllowMimeType.id, ViewerSettings.redactDenyMimeType.id
            };
            choiceIds = new int[] {
            };
            initState.initialized = true;
        }
    }

    /**
     * The check ignores case because the options table lower-cases its keys.
     */
    public static final boolean isRegistered(String key) {
        return options.containsKey(key);
    }

    /**
     * Applies string parameters from map on top of the current values, without resetting them
     * first. Keys and values are cast to String, so other types throw ClassCastException. Keys are
     * lower-cased into a private copy. A null map still triggers initDefaults and then returns.
     */
    public final void loadFromMap(Map<?, ?> map) {
        initDefaults();
        if (map == null) {
            return;
        }

        final Map<String, String> parameters = new HashMap<>();
        Iterator<? extends Map.Entry<?, ?>> entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<?, ?> entry = entries.next();
            parameters.put(TextUtil.toLowerCase2((String) entry.getKey()), (String) entry.getValue());
        }

        this.loadParameters(new IterableParameterSource() {
            @Override
            public String getParameterWithDefault(String key, String defaultValue) {
                // The exact key is tried first. Otherwise the lower-cased key is tried, and a hit
                // is cached under the caller's spelling. For example, a map key "ABC" is stored as
                // "abc", and a later lookup of "Abc" finds it and saves it as "Abc" too.
                if (parameters.containsKey(key)) {
                    return parameters.get(key);
                }

                String lowerKey = TextUtil.toLowerCase2(key);
                if (parameters.containsKey(lowerKey)) {
                    String value = parameters.get(lowerKey);
                    parameters.put(key, value);
                    return value;
                }

                return defaultValue;
            }

            @Override
            public Iterator<String> values() {
                // Iterates over a snapshot of the keys. getParameterWithDefault can put new keys
                // into parameters while loadParameters is still walking this iterator, and
                // iterating the live key set would then throw ConcurrentModificationException.
                return new HashSet<>(parameters.keySet()).iterator();
            }
        });
    }

    /**
     * Replaces two fixed lower-case substrings of an option name with placeholder tokens. The
     * first is replaced only when a group flag on ViewerSettings is not set for configName.
     * Matching is case-sensitive, and null text is returned unchanged.
     */
    private String applyOemFilter(String text, String configName) {
        if (text == null) {
            return text;
        }

        if (text.indexOf("filenet") > -1 && !ViewerSettings.isBooleanSet(configName, ViewerSettings.filenetGroup)) {
            text = CommonUtil.replaceText(text, "filenet", "*oem1*");
        }

        if (text.indexOf("iconect") > -1) {
            text = CommonUtil.replaceText(text, "iconect", "*oem2*");
        }

        return text;
    }

    /**
     * Resets every value to its default before loading, so options that are missing from table end
     * up at their defaults. A null table just resets.
     */
    public void loadFromTable(Hashtable table) {
        this.resetToDefaults();
        if (table != null) {
            this.loadFromMap((Map) table);
        }
    }

    /**
     * The isEmpty guard keeps null and empty keys away from the table, whose overrides would pass
     * them to toLowerCase2.
     */
    public static Option lookup(String key) {
        Option option = null;
        if (!CommonUtil.isEmpty(key)) {
            option = options.get(key);
        }

        return option;
    }

    /**
     * Writes one "dc: id: name = value" line for each element of every option that is visible and
     * differs from its default. Single-valued options give one element. String lists give one
     * element per array item, named name1, name2 and so on. For example, a changed option with id
     * 3 and value 7 gives "dc: 3: X = 7". A null value is written as an empty string. Options with
     * aliases are listed once per registered name.
     */
    public final String describe() {
        StringBuffer buffer = new StringBuffer();
        for (Option option : options.values()) {
            option.getId();
            if (!option.isHidden() && option.isChanged(this)) {
                Enumeration elements = option.enumerateElements(this);
                while (elements.hasMoreElements()) {
                    Option element = (Option) elements.nextElement();
                    String elementName = element.getName();
                    Object value = element.valueOf(this);
                    String valueText = value == null ? "" : value.toString();
                    buffer.append("dc: " + element.getId() + ": " + this.applyOemFilter(elementName, this.name)
                            + " = " + valueText + "\n");
                }
            }
        }

        return buffer.toString();
    }

    public void writeXml(ByteArrayOutputStream stream, String title, String encoding, String ignored)
            throws Exception {
        // The writer gets the stream, the encoding and the title. writeApplet serialises this
        // configuration, and flushOutput pushes the result into the stream.
        XmlParamWriter writer = new XmlParamWriter(stream, encoding, title);
        writer.writeApplet(this);
        writer.flushOutput();
    }

    public static final String getConfigName() {
        return "documentConfig";
    }

    /**
     * Lists only values that differ from their defaults, in this type order: booleans, ints,
     * doubles, strings, then string lists. Colours, longs and choices are not printed. Each line
     * is "name = value" and ends with CRLF. Options with aliases repeat once per registered name.
     */
    @Override
    public String toString() {
        String separator = " = ";
        String lineEnd = "\r\n";
        StringBuffer buffer = new StringBuffer("Viewer Configuration for ");
        buffer.append(this.name).append(" at codebase ").append(this.codebase).append(lineEnd);
        for (Option option : options.values()) {
            if (!(option instanceof BooleanOption)) {
                continue;
            }

            int id = option.getId();
            if (this.boolValues[id] == boolDefaults[id]) {
                continue;
            }

            buffer.append(option.getName());
            buffer.append(separator);
            buffer.append(this.boolValues[id] ? "true" : "false");
            buffer.append(lineEnd);
        }

        for (Option option : options.values()) {
            if (!(option instanceof IntOption)) {
                continue;
            }

            int id = option.getId();
            if (this.intValues[id] == intDefaults[id]) {
                continue;
            }

            buffer.append(option.getName());
            buffer.append(separator);
            buffer.append(Integer.toString(this.intValues[id]));
            buffer.append(lineEnd);
        }

        for (Option option : options.values()) {
            if (!(option instanceof DoubleOption)) {
                continue;
            }

            int id = option.getId();
            if (this.doubleValues[id] == doubleDefaults[id]) {
                continue;
            }

            buffer.append(option.getName());
            buffer.append(separator);
            buffer.append(Double.toString(this.doubleValues[id]));
            buffer.append(lineEnd);
        }

        for (Option option : options.values()) {
            if (!(option instanceof StringOption)) {
                continue;
            }

            int id = option.getId();
            // Null strings are skipped even when the default is not null, so clearing a defaulted
            // string does not show up here.
            if (this.stringValues[id] == null) {
                continue;
            }

            if (this.stringValues[id].equals(stringDefaults[id])) {
                continue;
            }

            buffer.append(option.getName());
            buffer.append(separator);
            buffer.append(this.stringValues[id]);
            buffer.append(lineEnd);
        }

        for (Option option : options.values()) {
            if (!(option instanceof StringArrayOption)) {
                continue;
            }

            int id = option.getId();
            if (this.multiValues[id] == null) {
                continue;
            }

            // A list equal to its default is skipped. Otherwise its items are joined with "; ", so
            // {"a","b"} prints as "name = a; b".
            if (ArrayUtils.arraysEqual(this.multiValues[id], multiDefaults[id])) {
                continue;
            }

            buffer.append(option.getName());
            buffer.append(separator);
            boolean needSeparator = false;
            for (int item = 0; item < this.multiValues[id].length; ++item) {
                if (needSeparator) {
                    buffer.append("; ");
                }

                buffer.append(this.multiValues[id][item]);
                needSeparator = true;
            }

            buffer.append(lineEnd);
        }

        return buffer.toString();
    }

    /**
     * The default arrays are sized from the counters at this moment. Each registered name entry
     * and each hidden option then writes its default into its slot. An option with aliases writes
     * the same default several times, which has no further effect.
     */
    private static void initDefaultArrays() {
        colorDefaults = new Color[valueCount];
        boolDefaults = new boolean[boolCount];
        intDefaults = new int[intCount];
        stringDefaults = new String[stringCount];
        multiDefaults = new String[multiCount][];
        doubleDefaults = new double[doubleCount];
        longDefaults = new long[longCount];
        choiceDefaults = new int[choiceCount];
        for (Option option : options.values()) {
            applyDefault(option);
        }

        Enumeration<Option> hidden = hiddenOptions.elements();
        while (hidden.hasMoreElements()) {
            applyDefault(hidden.nextElement());
        }
    }

    /**
     * The first matching type branch returns. Subclasses such as HiddenIntOption, AlphaColorOption
     * and ColorOrNoneOption therefore fall into their parent's branch. Zero, false-less and null
     * defaults are skipped because freshly allocated arrays already hold those values. Boolean
     * defaults are always copied.
     */
    private static void applyDefault(Option option) {
        if ((option instanceof BooleanOption)) {
            boolDefaults[option.id] = ((BooleanOption) option).defaultValue;
            return;
        }

        if ((option instanceof StringOption)) {
            if (((StringOption) option).defaultValue == null) {
                return;
            }

            stringDefaults[option.id] = ((StringOption) option).defaultValue;
            return;
        }

        if ((option instanceof IntOption)) {
            if (((IntOption) option).defaultValue == 0) {
                return;
            }

            intDefaults[option.id] = ((IntOption) option).defaultValue;
            return;
        }

        if ((option instanceof DoubleOption)) {
            if (((DoubleOption) option).defaultValue == 0.0) {
                return;
            }

            doubleDefaults[option.id] = ((DoubleOption) option).defaultValue;
            return;
        }

        if ((option instanceof StringArrayOption)) {
            if (((StringArrayOption) option).defaults == null) {
                return;
            }

            multiDefaults[option.id] = ((StringArrayOption) option).defaults;
            return;
        }

        if ((option instanceof ColorOption)) {
            if (((ColorOption) option).defaultColor == null) {
                return;
            }

            colorDefaults[option.id] = ((ColorOption) option).defaultColor;
            return;
        }

        if ((option instanceof LongOption)) {
            if (((LongOption) option).defaultValue == 0L) {
                return;
            }

            longDefaults[option.id] = ((LongOption) option).defaultValue;
            return;
        }

        if ((option instanceof ChoiceOption)) {
            if (((ChoiceOption) option).defaultIndex == 0) {
                return;
            }

            choiceDefaults[option.id] = ((ChoiceOption) option).defaultIndex;
        }
    }

    /**
     * Copies every default into this instance and clears the cached hash. Strings and string-list
     * arrays are shared with the defaults by reference, not copied. Each colour slot gets a fresh
     * ParamValue with null text and the default colour, which may itself be null.
     */
    protected void resetToDefaults() {
        this.cachedString = null;
        for (int index = 0; index < boolValues.length; ++index) {
            this.boolValues[index] = boolDefaults[index];
        }

        for (int index = 0; index < paramValues.length; ++index) {
            this.paramValues[index] = new ParamValue(null, colorDefaults[index]);
        }

        for (int index = 0; index < stringValues.length; ++index) {
            this.stringValues[index] = stringDefaults[index];
        }

        for (int index = 0; index < intValues.length; ++index) {
            this.intValues[index] = intDefaults[index];
        }

        for (int index = 0; index < multiValues.length; ++index) {
            this.multiValues[index] = multiDefaults[index];
        }

        for (int index = 0; index < doubleValues.length; ++index) {
            this.doubleValues[index] = doubleDefaults[index];
        }

        for (int index = 0; index < longValues.length; ++index) {
            this.longValues[index] = longDefaults[index];
        }

        for (int index = 0; index < choiceValues.length; ++index) {
            this.choiceValues[index] = choiceDefaults[index];
        }
    }

    /**
     * Walks the keys the source offers and parses the option matching each one; unknown keys are
     * ignored. For example, "list1" finds the option registered as "list<>", whose parse then
     * reads list1, list2 and so on by itself. Keys such as "list2" match nothing and are skipped.
     * A source that offers both an alias and the main name makes the option parse twice.
     */
    public void loadParameters(IterableParameterSource source) {
        Iterator keys = source.values();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Option option = options.get(key);
            // "name1" may be the first element of a multi-valued option "name<>"
            if (option == null && key.length() > 1 && key.charAt(key.length() - 1) == 49) {
                option = options.get(key.substring(0, key.length() - 1) + "<>");
            }

            if (option == null) {
                continue;
            }

            option.parseWith(source, this);
        }
    }

    /**
     * Parses every registered name entry, so an option with aliases is parsed once per name.
     * Options the source lacks keep their values, except string lists, whose parse writes the
     * defaults when no numbered keys are found.
     */
    public void loadAll(jiTraceParameterProvider source) {
        for (Option option : options.values()) {
            option.parseWith(source, this);
        }
    }

    /**
     * Parses every name of option from source, exactly as parseWith does.
     */
    public void loadOption(Option option, jiTraceParameterProvider source, String key) {
        option.parseWith(source, this);
    }

    /**
     * A released configuration has null arrays, and that case is mapped to false. An id outside
     * the array still throws.
     */
    public final boolean isSet(BooleanOption option) {
        try {
            return this.boolValues[option.id];
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Reads the raw index without range checks, so a released configuration or a bad id throws.
     */
    public int getChoice(ChoiceOption option) {
        return this.choiceValues[option.id];
    }

    public int getChoiceValue(int index) {
        return this.choiceValues[index];
    }

    public final boolean hasChoice(ChoiceOption option, int value) {
        return this.choiceValues[option.id] == value;
    }

    protected void setChoiceValue(int index, int value) {
        try {
            if (index >= choiceCount) {
                return;
            }

            cachedString = null;
            choiceValues[index] = value;
        } catch (Exception e) {
            jiLogManager.handleException(this.name, e);
        }
    }

    /**
     * Checks the named configuration, or the default choice when none is registered.
     */
    public static boolean hasChoiceFor(String name, ChoiceOption option, int value) {
        return isChoice(name, option.id, value);
    }

    public static boolean isBooleanSet(String name, BooleanOption option) {
        return getBoolean(name, option.id);
    }

    public void setBooleanValue(BooleanOption option, boolean value) {
        this.setBoolValue(option.id, value);
    }

    public static void setBooleanFor(String name, BooleanOption option, boolean value) {
        ViewerConfig config = find(name);
        if (config != null) {
            config.setBoolValue(option.id, value);
        }
    }

    public void setString(StringOption option, String value) {
        this.setStringValue(option.id, value);
    }

    public static void setStringFor(String name, StringOption option, String value) {
        ViewerConfig config = find(name);
        if (config != null) {
            config.setStringValue(option.id, value);
        }
    }

    public String getStringOption(StringOption option) {
        return this.getStringValue(option.id);
    }

    /**
     * Does nothing when no configuration is registered under name.
     */
    public static void setChoiceFor(String name, ChoiceOption option, int value) {
        ViewerSettings settings = find(name);
        if (settings != null) {
            settings.setChoice(option, value);
        }
    }

    public void setChoice(ChoiceOption option, int value) {
        this.setChoiceValue(option.id, value);
    }

    public void setInt(IntOption option, int value) {
        this.setIntValue(option.id, value);
    }

    public static int getInt(String name, IntOption option) {
        return getIntValue(name, option.id);
    }

    /**
     * Returns the stored or default array itself, so changes by the caller write straight into it.
     */
    public static String[] getStringArray(String name, StringArrayOption option) {
        ViewerConfig config = find(name);
        if (config != null) {
            return config.getMultiValue(option.id);
        }

        initDefaults();
        return multiDefaults[option.id];
    }

    public String[] getStringArrayOption(StringArrayOption option) {
        return this.getMultiValue(option.id);
    }

    public int getIntOption(IntOption option) {
        return this.getIntAt(option.id);
    }

    public static void setStringArray(String name, StringArrayOption option, String[] values) {
        ViewerConfig config = find(name);
        if (config != null) {
            config.setMultiValue(option.id, values);
        }
    }

    /**
     * Returns the requested item from the named configuration or from the defaults. A negative
     * item, a missing list or an item past the end gives null.
     */
    public static String getStringArrayAt(String name, StringArrayOption option, int item) {
        ViewerConfig config = find(name);
        if (config != null) {
            return config.getMultiValueAt(option.id, item);
        }

        initDefaults();
        String[] defaults = multiDefaults[option.id];
        if (item < 0 || defaults == null || defaults.length <= item) {
            return null;
        }

        return defaults[item];
    }

    public double getDouble(DoubleOption option) {
        return this.getDoubleValue(option.id);
    }

    /**
     * Falls back to the double default when no configuration is registered under name.
     */
    public static double getDoubleFor(String name, DoubleOption option) {
        ViewerConfig config = find(name);
        if (config != null) {
            return config.getDoubleValue(option.id);
        }

        initDefaults();
        return doubleDefaults[option.id];
    }

    public void setDouble(DoubleOption option, double value) {
        this.setDoubleValue(option.id, value);
    }

    /**
     * Only writes the message when the trace level is enabled.
     */
    protected static final void logTrace(String source, String message) {
        if (jiLogManager.isTrace(jiLogManager.TRACE)) {
            jiLogManager.logText(source, message);
        }
    }

    public String getName() {
        return this.name;
    }

    /**
     * An explicitly set codebase wins. Otherwise it is resolved from the configuration name
     * through ThreadUtil.
     */
    public URL getCodebase() {
        if (this.codebase != null) {
            return this.codebase;
        }

        return ThreadUtil.codebaseOf(this.name);
    }

    public void setCodebase(URL codebase) {
        this.codebase = codebase;
    }

    /**
     * A list of strings supplied as numbered parameters. Its id comes from multiCount, and
     * MultiOption registers it with the "<>" suffix.
     */
    public static final class StringArrayOption extends MultiOption {
        private String[] defaults = null;

        protected StringArrayOption(String name) {
            super(name, multiCount++);
        }

        // Reads numbered parameters key1, key2, ... until one is missing.
        @Override
        protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
            String[] values = null;
            String prefix = key;
            int count = 0;
            boolean more = true;
            try {
                while (more) {
                    if (readParam(source, config, prefix + (count + 1)) == null) {
                        more = false;
                        continue;
                    }

                    ++count;
                }
            } catch (Exception e) {
                jiLogManager.handleException(null, e);
            }

            if (count > 0) {
                values = new String[count];
                boolean reading = true;
                int index = 0;
                try {
                    while (reading) {
                        String value = readParam(source, config, prefix + (index + 1));
                        if (value == null) {
                            reading = false;
                            continue;
                        }

                        if (value.length() <= 0) {
                            values[index] = null;
                        } else {
                            values[index] = value;
                        }

                        ++index;
                    }
                } catch (Exception e) {
                    jiLogManager.handleException(null, e);
                }
            }

            // With no numbered keys the defaults, or null, are written. This means a parse always
            // overwrites the slot. When parseWith runs the aliases and then the main name, the
            // main name's result is what remains.
            if ((values == null) && (this.defaults != null)) {
                values = this.defaults;
            }

            config.setMultiValue(id, values);
        }

        @Override
        protected Option createElement(final int index) {
            return new Option(this.getName() + (index + 1)) {
                @Override
                protected Object valueOf(ViewerConfig config) {
                    return config.getMultiValue(StringArrayOption.this.id)[index];
                }

                @Override
                public int getId() {
                    return StringArrayOption.this.id;
                }

                @Override
                protected boolean isHidden() {
                    return StringArrayOption.this.isHidden();
                }

                @Override
                protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
                }

                @Override
                protected void store(ViewerConfig config) {
                }

                @Override
                protected boolean isChanged(ViewerConfig config) {
                    return StringArrayOption.this.isChanged(config);
                }
            };
        }

        @Override
        protected void store(ViewerConfig config) {
            config.setMultiValue(this.getId(), this.defaults);
        }

        @Override
        protected boolean isHidden() {
            // The option is hidden when its id is found in stringArrayIds.
            if (Arrays.binarySearch(stringArrayIds, this.getId()) > -1) {
                return true;
            }

            return false;
        }

        @Override
        protected boolean isChanged(ViewerConfig config) {
            if (ArrayUtils.arraysEqual(config.multiValues[id], multiDefaults[id])) {
                return false;
            }

            return true;
        }

        @Override
        protected Object valueOf(ViewerConfig config) {
            return config.multiValues[id];
        }
    }

    /**
     * Holds a long value. Its id comes from longCount, and its default is 0 unless one is given.
     */
    public static class LongOption extends Option {
        private long defaultValue = 0L;

        protected LongOption(String name) {
            super(name, longCount++);
        }

        protected LongOption(String name, Validator validator) {
            super(name, longCount++, validator);
        }

        protected LongOption(String name, long defaultValue) {
            this(name);
            this.defaultValue = defaultValue;
        }

        protected LongOption(String name, long defaultValue, Validator validator) {
            this(name, validator);
            this.defaultValue = defaultValue;
        }

        /**
         * A missing key leaves the current value. Present text is converted by
         * CommonUtil.parseLongOrDefault, with this option's default as the fallback.
         */
        @Override
        protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
            String text = readParam(source, config, key);
            if (text != null) {
                long value = CommonUtil.parseLongOrDefault(text, this.defaultValue);
                config.setLongValue(id, value);
            }
        }

        @Override
        protected void store(ViewerConfig config) {
            config.setLongValue(this.getId(), this.defaultValue);
        }

        @Override
        protected boolean isHidden() {
            for (int index = 0; index < longIds.length; ++index) {
                if (longIds[index] == id) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected boolean isChanged(ViewerConfig config) {
            if (config.longValues[id] == longDefaults[id]) {
                return false;
            }

            return true;
        }

        @Override
        protected Object valueOf(ViewerConfig config) {
            long value = config.longValues[id];
            return new Long(value);
        }
    }

    /**
     * Reads its text with parseColorSpec and the extra true flag instead of parseColor. The text
     * "none", in any letter case, is stored as text with no colour. Any other unparsable text is
     * logged, and the current value is kept.
     */
    public static final class ColorOrNoneOption extends ColorOption {
        private Color color = null;

        protected ColorOrNoneOption(String name, Color defaultColor) {
            super(name, defaultColor);
        }

        @Override
        protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
            String text = readParam(source, config, key);
            if (text != null) {
                Color parsed = TextUtil.parseColorSpec(text, null, true);
                if (parsed == null) {
                    String lower = TextUtil.toLowerCase2(text);
                    if (lower.equals("none")) {
                        config.setParamValue(id, new ParamValue(lower, null));
                    } else {
                        jiLogManager.logText(config.name, "Value passed to " + key + " is invalid. Using default.");
                    }
                } else {
                    config.setParamValue(id, new ParamValue(null, parsed));
                }
            }
        }
    }

    /**
     * A colour stored as a ParamValue in paramValues, with its id taken from valueCount. The text
     * "none" is kept as text instead of a colour.
     */
    public static class ColorOption extends Option {
        private Color defaultColor = null;

        protected ColorOption(String name, Color defaultColor) {
            super(name, valueCount++, null);
            this.defaultColor = defaultColor;
        }

        protected ColorOption(String name, Color defaultColor, Validator validator) {
            super(name, valueCount++, validator);
            this.defaultColor = defaultColor;
        }

        /**
         * For example, "NONE" is stored as the text "none" with a null colour. Text that is
         * neither a colour nor "none" is only logged, so the slot keeps its earlier value, which
         * is usually the default.
         */
        @Override
        protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
            String text = readParam(source, config, key);
            if (text != null) {
                Color parsed = TextUtil.parseColor(text, null);
                if (parsed == null) {
                    String lower = TextUtil.toLowerCase2(text);
                    if (lower.equals("none")) {
                        config.setParamValue(id, new ParamValue(lower, null));
                    } else {
                        jiLogManager.logText(config.name, "Value passed to " + key + " is invalid. Using default.");
                    }
                } else {
                    config.setParamValue(id, new ParamValue(null, parsed));
                }
            }
        }

        @Override
        protected void store(ViewerConfig config) {
            config.setParamValue(id, new ParamValue(null, this.defaultColor));
        }

        @Override
        protected boolean isHidden() {
            for (int index = 0; index < colorIds.length; ++index) {
                if (colorIds[index] == id) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected boolean isChanged(ViewerConfig config) {
            // Two values match when they are the same reference or equal colours. A "none" value
            // has a null colour, so it counts as changed only when the default colour is not null.
            if (config.paramValues[id].color == colorDefaults[id]
                    || (colorDefaults[id] != null && colorDefaults[id].equals(config.paramValues[id].color))) {
                return false;
            }

            return true;
        }

        /**
         * Text such as "none" takes precedence. A colour is printed as red, green and blue without
         * alpha, so new Color(255,128,0) gives "255,128,0".
         */
        @Override
        protected Object valueOf(ViewerConfig config) {
            ParamValue value = config.paramValues[id];
            if (value.text != null) {
                return value.text;
            }

            if (value.color != null) {
                return value.color.getRed() + "," + value.color.getGreen() + "," + value.color.getBlue();
            }

            return null;
        }
    }

    /**
     * Holds a string value. Its id comes from stringCount, and its default is null unless one is
     * given.
     */
    public static class StringOption extends Option {
        protected String defaultValue = null;

        protected StringOption(String name) {
            this(name, (String) null);
        }

        protected StringOption(String name, Validator validator) {
            super(name, stringCount++, validator);
        }

        protected StringOption(String name, String defaultValue) {
            this(name, defaultValue, (Validator) null);
        }

        protected StringOption(String name, String defaultValue, Validator validator) {
            this(name, validator);
            this.defaultValue = defaultValue;
        }

        @Override
        protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
            // The text is stored exactly as the validator returned it, and a missing or rejected
            // value changes nothing.
            String text = readParam(source, config, key);
            if (text != null) {
                config.setStringValue(id, text);
            }
        }

        /**
         * Returns the default string, or null when the option has none.
         */
        public String getDefaultText() {
            if (this.defaultValue != null) {
                return this.defaultValue;
            }

            return null;
        }

        public String getDefaultValue() {
            if (this.defaultValue != null) {
                return this.defaultValue;
            }

            return null;
        }

        @Override
        protected void store(ViewerConfig config) {
            config.setStringValue(this.getId(), this.defaultValue);
        }

        @Override
        protected boolean isHidden() {
            for (int index = 0; index < stringIds.length; ++index) {
                if (stringIds[index] == id) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected boolean isChanged(ViewerConfig config) {
            // Values are unchanged when they are the same reference or equal strings, so a null
            // value with a null default counts as unchanged.
            if (config.stringValues[id] == stringDefaults[id]
                    || (stringDefaults[id] != null && stringDefaults[id].equals(config.stringValues[id]))) {
                return false;
            }

            return true;
        }

        @Override
        protected Object valueOf(ViewerConfig config) {
            return config.stringValues[id];
        }
    }

    /**
     * Holds the index of one entry in a list of choices. Each entry may list comma-separated
     * aliases. The named constructor always attaches a ChoiceValidator, so parse receives the
     * matching index as text rather than the raw word.
     */
    public static class ChoiceOption extends Option implements Serializable {
        private int defaultIndex;
        private String[] choices;

        @Override
        protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
            String text = readParam(source, config, key);
            if (text != null) {
                // For example, with choices {"fit,fitpage","width"} and default 0, the input
                // "WIDTH" is turned by the validator into "1" and stored as 1.
                int value = CommonUtil.parseIntOrDefault(text, this.defaultIndex);
                config.setChoiceValue(id, value);
            }
        }

        protected ChoiceOption(String name, String[] choices, int defaultIndex) {
            super(name, choiceCount++, new ChoiceValidator());
            this.choices = choices;
            this.defaultIndex = defaultIndex;
        }

        /**
         * This constructor gives id 0, no name and no choices, and the empty Option constructor
         * does not register it.
         */
        protected ChoiceOption() {
        }

        @Override
        protected void store(ViewerConfig config) {
            config.setChoiceValue(this.getId(), this.defaultIndex);
        }

        @Override
        protected boolean isHidden() {
            for (int index = 0; index < choiceIds.length; ++index) {
                if (choiceIds[index] == id) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected boolean isChanged(ViewerConfig config) {
            if (config.choiceValues[id] == choiceDefaults[id]) {
                return false;
            }

            return true;
        }

        // Returns the first comma-separated alias of the selected choice.
        @Override
        protected Object valueOf(ViewerConfig config) {
            // The stored index is used directly, so it must lie within choices. For example, index
            // 0 of {"fit,fitpage"} gives "fit".
            int index = config.choiceValues[id];
            String choice = this.choices[index];
            int comma = -1;
            if (choice != null) {
                comma = choice.indexOf(44);
            }

            if (comma > -1) {
                choice = choice.substring(0, comma);
            }

            return choice;
        }

        // Maps a choice alias to its index, falling back to the default index.
        static class ChoiceValidator implements Validator {
            /**
             * Returns the index of the first choice that has a comma-separated token equal to the
             * lower-cased input, or the default index when the input is empty or nothing matches.
             * It never rejects a ChoiceOption's value. For any other option type it returns null,
             * which validateValue logs as a failed validation.
             */
            @Override
            public String validate(String value, Option option, ViewerConfig config) {
                if (!(option instanceof ChoiceOption)) {
                    return null;
                }

                ChoiceOption choiceOption = (ChoiceOption) option;
                int index = 0;
                String defaultChoice = choiceOption.choices[choiceOption.defaultIndex];
                boolean found = false;
                if (!CommonUtil.isEmpty(value)) {
                    String wanted = TextUtil.toLowerCase2(value);
                    choices: while (index < choiceOption.choices.length) {
                        String choice = TextUtil.toLowerCase2(choiceOption.choices[index]);
                        StringTokenizer tokenizer = new StringTokenizer(choice, ",");
                        String firstToken = null;
                        String token;
                        // Walks the tokens of one choice, remembering the first one. When the
                        // tokens run out without a match, the labelled continue moves on to the
                        // next choice.
                        do {
                            if (!tokenizer.hasMoreTokens()) {
                                ++index;
                                continue choices;
                            }

                            token = tokenizer.nextToken();
                            if (firstToken == null) {
                                firstToken = token;
                            }
                        } while (!token.equals(wanted));

                        found = true;
                        String matchedChoice = firstToken;
                        break;
                    }
                }

                if (!found) {
                    index = choiceOption.defaultIndex;
                }

                return index + "";
            }
        }
    }

    /**
     * Holds a double value. Its id comes from doubleCount, and its default is 0.0 unless one is
     * given.
     */
    public static class DoubleOption extends Option {
        private double defaultValue = 0.0;

        protected DoubleOption(String name) {
            super(name, doubleCount++);
        }

        protected DoubleOption(String name, double defaultValue) {
            this(name);
            this.defaultValue = defaultValue;
        }

        @Override
        protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
            String text = readParam(source, config, key);
            if (text != null) {
                // Text is converted by CommonUtil.parseNumber, with this option's default as the
                // fallback. A missing key leaves the value as it is.
                double value = CommonUtil.parseNumber(text, this.defaultValue);
                config.setDoubleValue(id, value);
            }
        }

        @Override
        protected void store(ViewerConfig config) {
            config.setDoubleValue(this.getId(), this.defaultValue);
        }

        @Override
        protected boolean isHidden() {
            for (int index = 0; index < doubleIds.length; ++index) {
                if (doubleIds[index] == id) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected boolean isChanged(ViewerConfig config) {
            // Exact comparison is used here. NaN never equals itself, so a stored NaN always
            // counts as changed.
            if (config.doubleValues[id] == doubleDefaults[id]) {
                return false;
            }

            return true;
        }

        @Override
        protected Object valueOf(ViewerConfig config) {
            double value = config.doubleValues[id];
            return new Double(value);
        }
    }

    /**
     * A colour option whose text may carry an alpha value, which the colour keeps.
     */
    public static class AlphaColorOption extends ColorOption {
        protected AlphaColorOption(String name, Color defaultColor) {
            super(name, defaultColor);
        }

        /**
         * Like ColorOption.parse, except that the text goes through parseColorSpec with the true
         * flag.
         */
        @Override
        protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
            String text = readParam(source, config, key);
            if (text != null) {
                Color parsed = TextUtil.parseColorSpec(text, null, true);
                if (parsed == null) {
                    String lower = TextUtil.toLowerCase2(text);
                    if (lower.equals("none")) {
                        config.setParamValue(id, new ParamValue(lower, null));
                    } else {
                        jiLogManager.logText(config.name, "Value passed to " + key + " is invalid. Using default.");
                    }
                } else {
                    config.setParamValue(id, new ParamValue(null, parsed));
                }
            }
        }
    }

    /**
     * Holds an int value. Its id comes from intCount, and its default is 0 unless one is given.
     */
    public static class IntOption extends Option implements Serializable {
        private int defaultValue = 0;

        protected IntOption(String name) {
            this(name, null);
        }

        protected IntOption(String name, Validator validator) {
            super(name, intCount++, validator);
        }

        protected IntOption(String name, int defaultValue) {
            this(name, null);
            this.defaultValue = defaultValue;
        }

        protected IntOption(String name, int defaultValue, Validator validator) {
            this(name, validator);
            this.defaultValue = defaultValue;
        }

        @Override
        protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
            String text = readParam(source, config, key);
            if (text != null) {
                // Unparsable text falls back to this option's default through
                // CommonUtil.parseIntOrDefault. A missing key changes nothing.
                int value = CommonUtil.parseIntOrDefault(text, this.defaultValue);
                config.setIntValue(id, value);
            }
        }

        /**
         * A zero default is reported as null, so 5 gives "5" but 0 gives nothing.
         */
        public String getDefaultText() {
            if (this.defaultValue != 0) {
                return "" + this.defaultValue;
            }

            return null;
        }

        public int getDefaultValue() {
            return this.defaultValue;
        }

        @Override
        protected void store(ViewerConfig config) {
            config.setIntValue(this.getId(), this.defaultValue);
        }

        @Override
        protected boolean isHidden() {
            for (int index = 0; index < intIds.length; ++index) {
                if (intIds[index] == id) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected boolean isChanged(ViewerConfig config) {
            if (config.intValues[id] == intDefaults[id]) {
                return false;
            }

            return true;
        }

        @Override
        protected Object valueOf(ViewerConfig config) {
            int value = config.intValues[id];
            return new Integer(value);
        }
    }

    /**
     * Holds a boolean value. Its id comes from boolCount, and its default is false unless one is
     * given.
     */
    public static class BooleanOption extends Option {
        private boolean defaultValue = false;

        protected BooleanOption(String name) {
            super(name, boolCount++);
        }

        protected BooleanOption(String name, boolean defaultValue) {
            this(name);
            this.defaultValue = defaultValue;
        }

        protected BooleanOption(String name, boolean defaultValue, Validator validator) {
            super(name, boolCount++, validator);
            this.defaultValue = defaultValue;
        }

        @Override
        protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
            String text = readParam(source, config, key);
            if (text != null) {
                // Text is converted by CommonUtil.parseBooleanOrDefault, with this option's
                // default as the fallback.
                boolean value = CommonUtil.parseBooleanOrDefault(text, this.defaultValue);
                config.setBoolValue(id, value);
            }
        }

        @Override
        protected void store(ViewerConfig config) {
            config.setBoolValue(this.getId(), this.defaultValue);
        }

        @Override
        protected boolean isHidden() {
            for (int index = 0; index < boolIds.length; ++index) {
                if (boolIds[index] == id) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected boolean isChanged(ViewerConfig config) {
            if (config.boolValues[id] == boolDefaults[id]) {
                return false;
            }

            return true;
        }

        @Override
        protected Object valueOf(ViewerConfig config) {
            boolean value = config.boolValues[id];
            return new Boolean(value);
        }

        public boolean getDefaultValue() {
            return this.defaultValue;
        }
    }

    // Hidden options are not registered by name and cannot be set from parameters.
    public static class HiddenIntOption extends IntOption implements Hidden {
        private int hiddenValue = 0;

        /**
         * The Option constructor calls register with a null name before this class's own fields
         * are set. The override below is what keeps that call from throwing, because it adds the
         * option to hiddenOptions instead.
         */
        protected HiddenIntOption() {
            super(null);
        }

        protected HiddenIntOption(int defaultValue) {
            super(null, defaultValue);
        }

        /**
         * Hidden options never enter the name table, so loadParameters and loadAll never reach
         * this. A direct parseWith call throws.
         */
        @Override
        protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
            throw new IllegalArgumentException("Hidden configuration options cannot be parsed.");
        }

        @Override
        protected void register(String key, Option option) {
            hiddenOptions.add(option);
        }
    }

    /**
     * Same scheme as HiddenIntOption: it is unnamed, listed only in hiddenOptions, and parsing it
     * throws.
     */
    public static class HiddenStringOption extends StringOption implements Hidden {
        private String hiddenText = null;

        protected HiddenStringOption() {
            super(null);
        }

        protected HiddenStringOption(String defaultValue) {
            super(null, defaultValue);
        }

        @Override
        protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
            throw new IllegalArgumentException("Hidden configuration options cannot be parsed.");
        }

        @Override
        protected void register(String key, Option option) {
            hiddenOptions.add(option);
        }
    }

    /**
     * Same scheme for booleans: unnamed, listed in hiddenOptions, and refuses to parse.
     */
    public static class HiddenBooleanOption extends BooleanOption implements Hidden {
        protected HiddenBooleanOption() {
            super(null);
        }

        protected HiddenBooleanOption(boolean defaultValue) {
            super(null, defaultValue);
        }

        @Override
        protected void parse(jiTraceParameterProvider source, ViewerConfig config, String key) {
            // The key passed by parseWith is the option's name, which is null here, so the message
            // begins "null:".
            throw new IllegalArgumentException(key + ": Hidden configuration options cannot be parsed.");
        }

        @Override
        protected void register(String key, Option option) {
            hiddenOptions.add(option);
        }
    }

    /**
     * The base for all option types. It holds the slot id, the main name, the optional aliases and
     * an optional validator. Subclasses supply parsing, default storage, change detection and the
     * printable value.
     */
    public static abstract class Option {
        protected int id;
        private String name;
        private String[] subNames;
        protected Validator validator;

        protected Option() {
        }

        /**
         * An id of -1 makes the constructor skip registration. createElement relies on this for
         * the unregistered list-item elements.
         */
        public Option(String name) {
            this(name, -1);
        }

        public Option(String name, int id) {
            this(name, id, null);
        }

        /**
         * A single-valued option is its own only element. MultiOption overrides this to return one
         * element per list item.
         */
        public Enumeration enumerateElements(ViewerConfig config) {
            Vector elements = new Vector();
            elements.addElement(this);
            return elements.elements();
        }

        // A comma-separated name lists aliases; the last token is the main name.
        public Option(String fullName, int id, Validator validator) {
            if ((fullName != null) && (fullName.indexOf(44) > -1)) {
                StringTokenizer tokenizer = new StringTokenizer(fullName, ",");
                int aliasCount = tokenizer.countTokens() - 1;
                this.subNames = new String[aliasCount];
                int index = 0;
                while ((tokenizer.hasMoreTokens()) && (index < aliasCount)) {
                    this.subNames[index++] = tokenizer.nextToken();
                }

                this.name = tokenizer.nextToken();
            } else {
                this.name = fullName;
                this.subNames = null;
            }

            this.id = id;
            this.validator = validator;
            if (id <= -1) {
                return;
            }

            this.register(fullName, this);
            if ((this.subNames == null) || (this.subNames.length <= 0)) {
                return;
            }

            boolean multi = this instanceof MultiOption;
            String key = this.name;
            if (multi) {
                key += "<>";
            }

            if (!this.isDefined(key)) {
                this.register(this.name, this);
            }

            for (int index = 0; index < this.subNames.length; ++index) {
                String alias = this.subNames[index];
                if (multi) {
                    alias += "<>";
                }

                if (!this.isDefined(alias)) {
                    this.register(this.subNames[index], this);
                }
            }
        }

        protected abstract boolean isHidden();

        protected abstract boolean isChanged(ViewerConfig config);

        protected abstract Object valueOf(ViewerConfig config);

        /**
         * Returns null when the source or configuration is missing, and otherwise passes the raw
         * parameter through validateValue.
         */
        protected String readParam(jiTraceParameterProvider source, ViewerConfig config, String key) {
            if ((source != null) && (config != null)) {
                return this.validateValue(source.getParameterWithDefault(key, null), config);
            }

            return null;
        }

        /**
         * The table lower-cases keys too, so this check ignores letter case.
         */
        public boolean isDefined(String key) {
            return options.containsKey(TextUtil.toLowerCase2(key));
        }

        /**
         * Throws on a null name or on a name that is already taken, so every registered name
         * belongs to exactly one option.
         */
        protected void register(String key, Option option) {
            if (key != null) {
                if (options.containsKey(key)) {
                    throw new IllegalArgumentException("Duplicate configuration parameter detected: " + key);
                }

                options.put(key, this);
                return;
            }

            throw new IllegalArgumentException("Configuration parameters should have a name");
        }

        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        /**
         * A missing value stays null. A validator may replace the text or reject it by returning
         * null, and a rejection is logged at trace level.
         */
        protected String validateValue(String value, ViewerConfig config) {
            if (value != null) {
                if (this.validator != null) {
                    value = this.validator.validate(value, this, config);
                    if (value == null) {
                        logTrace(config.name, "Unable to set parameter: " + this.name + ", could not validate");
                    }
                }

                return value;
            }

            return null;
        }

        /**
         * Wraps value in a provider that returns it for every key, so each alias and the main name
         * parse the same text.
         */
        public final void setFromString(final String value, ViewerConfig config) {
            this.parseWith(new jiTraceParameterProvider() {
                @Override
                public String getParameterWithDefault(String key, String defaultValue) {
                    return value;
                }
            }, config);
        }

        /**
         * Aliases are parsed before the main name. Because each parse writes only when it finds a
         * value, a value under the main name overrides one under an alias.
         */
        public final void parseWith(jiTraceParameterProvider source, ViewerConfig config) {
            if (this.hasSubNames()) {
                String[] aliases = this.getSubNames();
                for (int index = 0; index < aliases.length; ++index) {
                    this.parse(source, config, aliases[index]);
                }
            }

            this.parse(source, config, this.getName());
        }

        /**
         * Resets this option's slot in config to the option's own default.
         */
        public final void saveTo(jiTraceParameterProvider source, ViewerConfig config) {
            this.store(config);
        }

        protected abstract void parse(jiTraceParameterProvider source, ViewerConfig config, String key);

        protected abstract void store(ViewerConfig config);

        private String[] getSubNames() {
            return this.subNames;
        }

        private boolean hasSubNames() {
            return this.subNames != null;
        }

        /**
         * Turns valueOf into text, so a null value stays null.
         */
        public String valueString(ViewerConfig config) {
            Object value = this.valueOf(config);
            if (value != null) {
                return value.toString();
            }

            return null;
        }
    }

    /**
     * Marker implemented by the three unnamed option classes.
     */
    private interface Hidden {
    }

    // Multi-valued options are registered under "name<>".
    public static abstract class MultiOption extends Option {
        public MultiOption(String name, int id) {
            super(name, id, null);
        }

        @Override
        protected void register(String key, Option option) {
            if (key != null) {
                super.register(key + "<>", option);
                return;
            }

            throw new IllegalArgumentException("Configuration parameters should have a name");
        }

        /**
         * Creates one element per array item. A null list yields no elements, so describe prints
         * nothing for it.
         */
        @Override
        public Enumeration enumerateElements(ViewerConfig config) {
            Vector elements = new Vector();
            Object value = this.valueOf(config);
            if ((value instanceof Object[])) {
                for (int index = 0; index < ((Object[]) value).length; ++index) {
                    elements.addElement(this.createElement(index));
                }
            }

            return elements.elements();
        }

        protected abstract Option createElement(int index);

        /**
         * Lists have no single text form, so this always returns null.
         */
        @Override
        public String valueString(ViewerConfig config) {
            return null;
        }
    }

    /**
     * Returns the text to store, possibly rewritten, or null to reject the value.
     */
    protected interface Validator {
        String validate(String value, Option option, ViewerConfig config);
    }

    /**
     * Holds either the text of a colour setting, such as "none", or its Color. Both fields are
     * final, so a value never changes after construction.
     */
    public static class ParamValue {
        private final String text;
        private final Color color;

        public ParamValue(String text, Color color) {
            this.color = color;
            this.text = text;
        }

        /**
         * Creates a new holder with the same text and colour references.
         */
        public ParamValue(ParamValue other) {
            this.color = other.color;
            this.text = other.text;
        }
    }

    /**
     * Guards the one-time default setup in initDefaults. Its flag is read and written only while
     * the object is locked.
     */
    protected static class InitState {
        public boolean initialized;

        public InitState() {
        }
    }
}
