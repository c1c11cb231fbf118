package valritor.io.env;

/**
 * The security flags of a named environment: whether it is secure and trusted, and whether it is
 * enabled.
 */
public interface EnvironmentFlags
{
  boolean isSecure();

  boolean isTrusted();

  boolean isEnabled();

  void setEnabled(boolean enabled);
}
