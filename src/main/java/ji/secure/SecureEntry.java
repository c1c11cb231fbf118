package ji.secure;

/**
 * A file entry of an annotation's secure settings. Its state says whether it is unchanged (0),
 * pending (1 or 2) or to be removed (3).
 */
public class SecureEntry
{
  public int state;
}
