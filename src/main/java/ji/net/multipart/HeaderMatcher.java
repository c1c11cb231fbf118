package ji.net.multipart;

/**
 * Decides whether a set of part headers is the one wanted.
 */
public interface HeaderMatcher {

  public boolean matches(Headers headers);
}
