package ji.secure;

/**
 * The document's annotation security mode, as the document server sets it. "(NONE)" means
 * annotations may not be added; empty means the server set no mode.
 */
public class SecuritySettings
{
  public static String securityMode = "";
}
