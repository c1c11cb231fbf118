package ji.res;

/**
 * Message catalogue of one viewer (StringResources for Messages.getMessageFrom). The catalogues
 * are the encoded "&lt;language&gt;.v1" files; this build does not decode them, so loading takes
 * no texts from them, getString gives null and Messages shows the message id instead.
 */
public class MessageResources implements StringResources {

    private final String id;
    private final String resourceName;

    /**
     * @param id the viewer (log name)
     * @param resourceName name of the catalogue, e.g. "lanMessages"
     */
    public MessageResources(String id, String resourceName) {
        this.id = id;
        this.resourceName = resourceName;
    }

    /** Takes no texts from the (encoded) catalogue data; see the class comment. */
    public void load(Object source, byte[] data, Object context, boolean flag) {
        reset();
    }

    /**
     * Would load the catalogue from the encoded file or its plain twin; returns the reason it
     * is not loaded (null would mean loaded).
     */
    public String loadMessage(String encodedName, String plainName, String tempDirectory, boolean flag1, Object o1, Object o2,
            boolean flag2, int limit) {
        reset();
        return "Message catalogue " + encodedName + " of " + id + " is not read by this build";
    }

    @Override
    public String getString(int pId) {
        return null;
    }

    @Override
    public void reset() {
    }

    @Override
    public void load() {
        reset();
    }

    @Override
    public String lookup(String pKeyString) {
        return null;
    }

    @Override
    public String getLocale() {
        return null;
    }

    @Override
    public String getPath() {
        return resourceName;
    }
}
