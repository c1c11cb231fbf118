package valritor.util;

/**
 * What the viewer knows about the jar of the security dialog a FileNet system needs. The tree
 * names no jar for any system, so there is no default name: only a jar named by the
 * securityDialogJar parameter is checked.
 */
public final class SecurityJarInfo
{
  private SecurityJarInfo()
  {
  }

  /** Whether a security dialog jar is to be checked: in the FileNet group, for a configured system (above 0). */
  public static boolean isRequired(boolean filenetGroup, int filenetSystem)
  {
    return filenetGroup && filenetSystem > 0;
  }

  /** The default jar name of the system: none is known, so null. */
  public static String getDefaultJarName(int filenetSystem)
  {
    return null;
  }
}
