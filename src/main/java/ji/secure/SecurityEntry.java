package ji.secure;

import java.util.Objects;

/**
 * One entry of an annotation's security: either a permission (a user or group name with a type,
 * a level and an origin) or a security text (the XML or text a security dialog returned), which
 * is kept in a numbered group. The static fields hold the defaults read from the annotation data
 * for new annotations; none of them grants anything until the data sets it.
 */
public class SecurityEntry
{
  /**
   * The client's permission name; empty until the annotation data sets one.
   */
  public static String clientPermission = "";
  public static String defaultRead;
  public static int defaultReadType;
  public static String defaultWrite;
  public static int defaultWriteType;
  public static String defaultAppend;
  public static int defaultAppendType;
  public static boolean defaultEditSecurity;
  public static boolean defaultDelete;

  /**
   * The permission name, or null for a security text.
   */
  public String name;
  /**
   * The name shown for the permission.
   */
  public String displayName;
  /**
   * The permission's id, or null.
   */
  public String id;
  public int type;
  /**
   * The permission level (for example 0 read, 1 write, 2 append, 99 client), or -1 when it was
   * given as text in levelName.
   */
  public int level = -1;
  public String levelName;
  /**
   * Where the entry came from (for example 0 the annotation data, 2 the defaults).
   */
  public int origin;
  /**
   * The security text, or null for a permission.
   */
  public String text;
  /**
   * The group of a security text; -1 for a permission.
   */
  public int group = -1;

  /**
   * A security text in the given group.
   */
  public SecurityEntry(String text, int group, int origin)
  {
    this.text = text;
    this.group = group;
    this.origin = origin;
  }

  /**
   * A permission.
   */
  public SecurityEntry(String name, int type, int level, int origin)
  {
    this.name = name;
    this.type = type;
    this.level = level;
    this.origin = origin;
  }

  /**
   * A permission with an id and a level given as text.
   */
  public SecurityEntry(String name, String id, int type, String level, int origin)
  {
    this.name = name;
    this.id = id;
    this.type = type;
    this.levelName = level;
    this.origin = origin;
  }

  /**
   * Entries are equal when all their fields but displayName are equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof SecurityEntry))
    {
      return false;
    }
    SecurityEntry other = (SecurityEntry) obj;
    return Objects.equals(name, other.name) && Objects.equals(id, other.id) && (type == other.type) && (level == other.level)
        && Objects.equals(levelName, other.levelName) && (origin == other.origin) && Objects.equals(text, other.text) && (group == other.group);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(name, id, type, level, levelName, origin, text, group);
  }

  @Override
  public String toString()
  {
    return (text != null) ? ("SecurityEntry[group " + group + "]") : ("SecurityEntry[" + name + ", type " + type + ", level " + ((levelName != null) ? levelName : String.valueOf(level)) + ", origin " + origin + "]");
  }
}
