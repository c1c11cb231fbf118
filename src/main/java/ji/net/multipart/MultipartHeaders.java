/*
 * Static helpers that build ContentHeader objects and add them to a Headers collection, including
 * a multipart/mixed content type carrying a boundary parameter.
 */
package ji.net.multipart;

public class MultipartHeaders {

    public static void addMixedHeader(Headers h, String boundary) {
        addContentType(h, boundary, "multipart/mixed");
    }
    
    private static void addContentType(Headers h, String boundary, String type) {
        // Parse sees only the type, so the header starts without parameters and the boundary is
        // added afterwards.
        Header _h = new ContentHeader("Content-Type", type);
        _h.setParam("boundary", boundary);
        h.add(_h);
    }
    
    public static void addHeader(Headers h, String name, String value) {
        h.add(new ContentHeader(name, value));
    }
}
