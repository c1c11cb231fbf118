package ji.res;

/**
 * The viewer's default message catalogue (see MessageResources: this build reads no encoded
 * catalogue, so it has no texts and Messages shows ids).
 */
public class Resources {

    private static final StringResources DEFAULT = new MessageResources("default", "lanMessages");

    public static StringResources getDefault() {
        return DEFAULT;
    }
}
