package ji.secure;

import java.util.ArrayList;
import java.util.List;

import ui.awt.AnnotationGroup;

/**
 * The security and display settings of one annotation: its permission entries and security texts
 * (SecurityEntry), its rights (read, modify, delete, execute, print, modify security, view), its
 * passwords, its owner and client permission, its display flags and document key, and the secure
 * file entries (SecureEntry) kept with it. The editor gives a stamp's rights and passwords
 * (AnnotationProperties, from StampMenu) through setVisible ... setMovable and setTitle,
 * setContents, setAuthor: those are the rights and passwords under the stamp's names.
 */
public class SecureSettings
{
  private final List<SecurityEntry> entries = new ArrayList<SecurityEntry>();
  private final AnnotationGroup files = new AnnotationGroup("secureFiles");

  // An annotation with no permission keys has every right; the parser revokes rights one by one.
  private boolean read = true;
  private boolean modify = true;
  private boolean delete = true;
  private boolean execute = true;
  private boolean print = true;
  private boolean modifySecurity = true;
  private int view;

  private String owner;
  private String clientPermission;
  private String modifyPassword;
  private String securityPassword;
  private String textPassword;

  private boolean loading;
  private boolean active;
  private String documentKey;
  private boolean copyable;
  private boolean editable;
  private boolean exportable;

  /**
   * Adds a permission entry or a security text.
   */
  public void add(SecurityEntry entry)
  {
    entries.add(entry);
  }

  /**
   * Same as add.
   */
  public void addEntry(SecurityEntry entry)
  {
    add(entry);
  }

  /**
   * Removes every entry equal to the given one.
   */
  public void removeEntry(SecurityEntry entry)
  {
    while (entries.remove(entry))
    {
      // remove all equal entries
    }
  }

  /**
   * Gets a new group of the security texts in the given group, in the order they were added.
   */
  public AnnotationGroup getEntries(int group)
  {
    AnnotationGroup result = new AnnotationGroup("securityTexts" + group);
    for (SecurityEntry entry : entries)
    {
      if ((entry.text != null) && (entry.group == group))
      {
        result.add(entry);
      }
    }
    return result;
  }

  /**
   * The secure file entries (SecureEntry); the group itself, so changes to it are kept.
   */
  public AnnotationGroup getFiles()
  {
    return files;
  }

  /**
   * Gets a copy with the same settings and entries; the file entries are not copied.
   */
  public SecureSettings copy()
  {
    SecureSettings result = new SecureSettings();
    result.entries.addAll(entries);
    result.read = read;
    result.modify = modify;
    result.delete = delete;
    result.execute = execute;
    result.print = print;
    result.modifySecurity = modifySecurity;
    result.view = view;
    result.owner = owner;
    result.clientPermission = clientPermission;
    result.modifyPassword = modifyPassword;
    result.securityPassword = securityPassword;
    result.textPassword = textPassword;
    result.loading = loading;
    result.active = active;
    result.documentKey = documentKey;
    result.copyable = copyable;
    result.editable = editable;
    result.exportable = exportable;
    return result;
  }

  // ---------------------------------------------------------------- rights

  public boolean isRead()
  {
    return read;
  }

  public boolean isModify()
  {
    return modify;
  }

  public boolean isDelete()
  {
    return delete;
  }

  public boolean isExecute()
  {
    return execute;
  }

  public boolean isPrint()
  {
    return print;
  }

  public boolean isModifySecurity()
  {
    return modifySecurity;
  }

  public int getView()
  {
    return view;
  }

  public String getDocumentKey()
  {
    return documentKey;
  }

  public void setRead(boolean read)
  {
    this.read = read;
  }

  public void setModify(boolean modify)
  {
    this.modify = modify;
  }

  public void setDelete(boolean delete)
  {
    this.delete = delete;
  }

  public void setExecute(boolean execute)
  {
    this.execute = execute;
  }

  public void setPrint(boolean print)
  {
    this.print = print;
  }

  public void setModifySecurity(boolean modifySecurity)
  {
    this.modifySecurity = modifySecurity;
  }

  /**
   * Sets modify, modify security and delete together.
   */
  public void setEditPermissions(boolean modify, boolean modifySecurity, boolean delete)
  {
    setModify(modify);
    setModifySecurity(modifySecurity);
    setDelete(delete);
  }

  /**
   * Sets the view permission.
   */
  public void setView(int view)
  {
    this.view = view;
  }

  /**
   * Same as setView.
   */
  public void setPermissions(int view)
  {
    setView(view);
  }

  public void setClientPermission(String clientPermission)
  {
    this.clientPermission = clientPermission;
  }

  public String getOwner()
  {
    return owner;
  }

  public void setOwner(String owner)
  {
    this.owner = owner;
  }

  // ---------------------------------------------------------------- passwords

  public String getModifyPassword()
  {
    return modifyPassword;
  }

  public void setModifyPassword(String password)
  {
    this.modifyPassword = password;
  }

  /**
   * Sets the security password, which getPassword returns.
   */
  public void setSecurityPassword(String password)
  {
    this.securityPassword = password;
  }

  /**
   * The security password.
   */
  public String getPassword()
  {
    return securityPassword;
  }

  /**
   * Sets the text password, which getAreaPassword returns.
   */
  public void setTextPassword(String password)
  {
    this.textPassword = password;
  }

  /**
   * The text password.
   */
  public String getAreaPassword()
  {
    return textPassword;
  }

  /**
   * True when any of the three passwords is set and not empty.
   */
  public boolean isPasswordProtected()
  {
    return isSet(modifyPassword) || isSet(securityPassword) || isSet(textPassword);
  }

  private static boolean isSet(String value)
  {
    return (value != null) && (value.length() > 0);
  }

  // ---------------------------------------------------------------- display settings

  /**
   * Marks that the settings are being read from annotation data.
   */
  public void setLoading(boolean loading)
  {
    this.loading = loading;
  }

  /**
   * Marks that the settings are being applied to a new annotation.
   */
  public void setActive(boolean active)
  {
    this.active = active;
  }

  /** A stamp's pwModify: the modify password. */
  public void setTitle(String title)
  {
    setModifyPassword(title);
  }

  /** A stamp's pwSecurity: the security password. */
  public void setContents(String contents)
  {
    setSecurityPassword(contents);
  }

  /** A stamp's pwText: the text password. */
  public void setAuthor(String author)
  {
    setTextPassword(author);
  }

  public void setDocumentKey(String documentKey)
  {
    this.documentKey = documentKey;
  }

  /** A stamp's read right. */
  public void setVisible(boolean visible)
  {
    setRead(visible);
  }

  /** A stamp's print right. */
  public void setLocked(boolean locked)
  {
    setPrint(locked);
  }

  /** A stamp's execute right. */
  public void setHidden(boolean hidden)
  {
    setExecute(hidden);
  }

  /** A stamp's delete right. */
  public void setSelectable(boolean selectable)
  {
    setDelete(selectable);
  }

  /** A stamp's modify right. */
  public void setPrintable(boolean printable)
  {
    setModify(printable);
  }

  /** A stamp's modify-security right. */
  public void setMovable(boolean movable)
  {
    setModifySecurity(movable);
  }

  public void setCopyable(boolean copyable)
  {
    this.copyable = copyable;
  }

  public void setEditable(boolean editable)
  {
    this.editable = editable;
  }

  public void setExportable(boolean exportable)
  {
    this.exportable = exportable;
  }
}
