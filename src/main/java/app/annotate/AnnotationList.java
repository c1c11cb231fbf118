package app.annotate;

import ji.annotate.api.Annotation;
import ji.v1event.StatusListener2;
import ui.awt.AnnotationGroup;
import ui.awt.Described;

/**
 * The annotations of one document (or one page of it), kept in the order they were added and
 * looked up by annotation id. The owner is the parent id of the viewer the list belongs to.
 */
public class AnnotationList implements ji.annotate.api.AnnotationList
{
  private final String owner;
  private final AnnotationGroup entries;
  private AnnotationContext context = null;
  private int pageNumber = -1;
  private boolean dirty = false;

  public AnnotationList(String owner)
  {
    this.owner = owner;
    this.entries = new AnnotationGroup(owner, true);
  }

  /**
   * The id under which an annotation is kept; an annotation without an id is kept under its
   * identity.
   */
  private static Object keyOf(Annotation annotation)
  {
    String id = annotation.getId();
    return id != null ? id : "#" + System.identityHashCode(annotation);
  }

  /**
   * An enumerator over a snapshot of the keys: isActive tells whether a key is left, getTitle
   * returns it and moves on.
   */
  private static class KeyCursor implements Described
  {
    private final Object[] keys;
    private int index = 0;

    KeyCursor(Object[] keys)
    {
      this.keys = keys;
    }

    @Override
    public boolean isActive()
    {
      return index < keys.length;
    }

    @Override
    public String getTitle()
    {
      return index < keys.length ? String.valueOf(keys[index++]) : null;
    }
  }

  private synchronized Object[] keySnapshot()
  {
    Object[] keys = new Object[entries.size()];
    for (int i = 0; i < keys.length; i++)
    {
      keys[i] = entries.keyAt(i);
    }
    return keys;
  }

  private boolean batchMode = false;
  private boolean complete = false;
  private int pendingAdds = 0;
  private String savedBy = null;

  /**
   * Sets batch mode (adds are collected without marking the list changed one by one).
   *
   * @return the previous mode
   */
  public synchronized boolean setBatchMode(boolean batchMode)
  {
    boolean previous = this.batchMode;
    this.batchMode = batchMode;
    return previous;
  }

  /**
   * Starts adding count annotations that belong to context.
   */
  public synchronized void beginAdd(int count, AnnotationContext context)
  {
    this.pendingAdds = count;
    if (context != null)
    {
      this.context = context;
    }
  }

  public synchronized void add(Annotation annotation)
  {
    entries.put(keyOf(annotation), annotation);
    if (pendingAdds > 0)
    {
      pendingAdds--;
    }
    if (!batchMode)
    {
      dirty = true;
    }
  }

  /**
   * Adds an annotation on behalf of a viewer (owner); with notify set the list counts as changed.
   */
  public synchronized void add(Annotation annotation, boolean notify, Object owner)
  {
    entries.put(keyOf(annotation), annotation);
    if (notify)
    {
      dirty = true;
    }
  }

  /**
   * Ends an update of the list made by a filter; the list then counts as changed.
   */
  public synchronized void endUpdate()
  {
    batchMode = false;
    dirty = true;
  }

  /**
   * Replaces the annotations of this list from index start on with those of source.
   */
  public synchronized void replaceWith(AnnotationList source, int start, boolean notify, Object owner)
  {
    while (entries.size() > Math.max(start, 0))
    {
      entries.removeAt(entries.size() - 1);
    }
    int n = source.entries.size();
    for (int i = 0; i < n; i++)
    {
      entries.put(source.entries.keyAt(i), source.entries.get(i));
    }
    if (notify)
    {
      dirty = true;
    }
  }

  /**
   * Ends the adds begun with beginAdd; the list then counts as changed.
   */
  public synchronized void endAdd()
  {
    pendingAdds = 0;
    dirty = true;
  }

  /**
   * Records that the annotations now in the list are saved for userId: they are no longer
   * modified. Incoming annotations (read from the server) are only marked, not re-flagged.
   */
  public synchronized void save(String userId, boolean incoming)
  {
    savedBy = userId;
    int n = entries.size();
    for (int i = 0; i < n; i++)
    {
      Annotation annotation = (Annotation) entries.get(i);
      if (!incoming || annotation.isModified())
      {
        annotation.setModified(false);
      }
    }
    dirty = false;
  }

  public int size()
  {
    return entries.size();
  }

  public int count()
  {
    return entries.size();
  }

  public Annotation get(int index)
  {
    return (Annotation) entries.get(index);
  }

  public Annotation elementAt(int index)
  {
    return (Annotation) entries.get(index);
  }

  /**
   * @return the annotation kept under key, or null
   */
  public Annotation get(String key)
  {
    return key == null ? null : (Annotation) entries.get((Object) key);
  }

  public Annotation getByKey(String key)
  {
    return get(key);
  }

  @Override
  public Annotation getAnnotation(String key)
  {
    return get(key);
  }

  /**
   * @return the annotation whose getAnnotationId() (the number the editor's focus handlers keep)
   *         is the given number, or null
   */
  public synchronized Annotation findById(String annotationId)
  {
    int n = entries.size();
    for (int i = 0; i < n; i++)
    {
      Annotation annotation = (Annotation) entries.get(i);
      if (String.valueOf(annotation.getAnnotationId()).equals(annotationId))
      {
        return annotation;
      }
    }
    return null;
  }

  public Annotation findItem(String key)
  {
    return get(key);
  }

  /**
   * The keys of the list, in list order.
   */
  @Override
  public Described keys()
  {
    return new KeyCursor(keySnapshot());
  }

  /**
   * Brings the list up to date before it is searched.
   */
  public void refresh()
  {
    update(false);
  }

  /**
   * @return whether the annotation may be edited in the document; unless ignoreLock is set a
   *         locked annotation may not
   */
  public boolean isEditable(Annotation annotation, boolean ignoreLock, app.document.Document2 document)
  {
    return (ignoreLock || !annotation.isLockedFor(document)) && annotation.isEditableIn(document);
  }

  /**
   * @return the annotation a hit on the given one selects: the first annotation of its group, or
   *         the annotation itself when it has no group
   */
  public Annotation resolve(Annotation annotation)
  {
    String group = annotation.getGroupId();
    if (group != null)
    {
      int n = entries.size();
      for (int i = 0; i < n; i++)
      {
        Annotation member = (Annotation) entries.get(i);
        if (group.equals(member.getGroupId()))
        {
          return member;
        }
      }
    }
    return annotation;
  }

  public Described iterator()
  {
    return keys();
  }

  public Described enumerate()
  {
    return keys();
  }

  /**
   * Every keys() call starts a new enumeration from the first key, so there is no shared
   * position to rewind.
   */
  @Override
  public void reset()
  {
  }

  /**
   * The annotations of one page and type that a page summary (e.g. the printed note list) shows,
   * in list order: only printable ones when printable is set, only those whose text contains
   * filterText when it is given, and no hidden ones when the view may hide all annotations.
   * locked and compact concern how the summary is laid out, not which annotations it lists.
   */
  public synchronized Annotation[] getAnnotations(int pageNumber, int type, boolean printable, boolean locked,
      String filterText, boolean compact, boolean allowHideAll)
  {
    java.util.List<Annotation> result = new java.util.ArrayList<Annotation>();
    int n = entries.size();
    for (int i = 0; i < n; i++)
    {
      Annotation annotation = (Annotation) entries.get(i);
      if (annotation.getPage(pageNumber) != pageNumber || annotation.getType() != type)
      {
        continue;
      }
      if (printable && !annotation.isPrintable())
      {
        continue;
      }
      if (filterText != null && filterText.length() > 0 && !annotation.matchesText(filterText))
      {
        continue;
      }
      if (allowHideAll && annotation.isHidden())
      {
        continue;
      }
      result.add(annotation);
    }
    return result.toArray(new Annotation[result.size()]);
  }

  /**
   * The annotations of one page, as a list of their own.
   */
  public AnnotationList getPageAnnotations(int page, String parentId)
  {
    AnnotationList result = new AnnotationList(parentId);
    int n = entries.size();
    for (int i = 0; i < n; i++)
    {
      Annotation annotation = (Annotation) entries.get(i);
      if (annotation.getPage(page) == page)
      {
        result.entries.put(entries.keyAt(i), annotation);
      }
    }
    return result;
  }

  public AnnotationList forPage(int page, AnnotationContext context)
  {
    return (AnnotationList) clipToPage(page, context);
  }

  /** Leaves out the annotations whose Print right is off in the context: what a printed page draws. */
  public void removeUnprintable(AnnotationContext context)
  {
    removeIf(annotation -> !annotation.canPrint(context));
  }

  /** Leaves out the annotations the test holds for. */
  public void removeIf(java.util.function.Predicate<Annotation> test)
  {
    for (Described key = keys(); key.isActive();)
    {
      String k = key.getTitle();
      if (test.test(get(k)))
      {
        removeAnnotation(k, false);
      }
    }
  }

  public int countOnPage(int page)
  {
    int count = 0;
    int n = entries.size();
    for (int i = 0; i < n; i++)
    {
      if (((Annotation) entries.get(i)).getPage(page) == page)
      {
        count++;
      }
    }
    return count;
  }

  public void setComplete(boolean complete)
  {
    this.complete = complete;
  }

  public boolean isComplete()
  {
    return complete;
  }

  /**
   * @return true when an annotation with the given number is already in the list
   */
  public boolean isDuplicate(int number, String documentKey, boolean readOnly)
  {
    int n = entries.size();
    for (int i = 0; i < n; i++)
    {
      if (((Annotation) entries.get(i)).getNumber() == number)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds an annotation that belongs to context; with notify set, the list counts as changed.
   */
  public synchronized void addItem(Annotation annotation, boolean replace, AnnotationContext context, boolean notify)
  {
    Object key = keyOf(annotation);
    if (replace || !entries.containsKey(key))
    {
      entries.put(key, annotation);
    }
    if (notify)
    {
      dirty = true;
    }
  }

  public void addItem(Annotation annotation, AnnotationContext context)
  {
    addItem(annotation, true, context, true);
  }

  public void appendItem(Annotation annotation, boolean replace, AnnotationContext context)
  {
    addItem(annotation, replace, context, true);
  }

  public void addAnnotation(Annotation annotation, AnnotationContext context)
  {
    addAnnotation(annotation);
  }

  /**
   * Copies every annotation of another list into this one.
   */
  public void addAnnotations(ji.annotate.api.AnnotationList source, AnnotationContext context)
  {
    int n = source.getNumberOfAnnotations();
    for (int i = 0; i < n; i++)
    {
      addAnnotation(source.getAnnotation(i));
    }
  }

  public void bindContext(AnnotationContext context)
  {
    this.context = context;
  }

  /**
   * @return a copy of this list whose annotations are copies bound to context
   */
  public AnnotationList createBackup(AnnotationContext context)
  {
    AnnotationList copy = new AnnotationList(owner);
    int n = entries.size();
    for (int i = 0; i < n; i++)
    {
      Annotation annotation = (Annotation) entries.get(i);
      copy.entries.put(entries.keyAt(i), annotation.copyFor(context));
    }
    return copy;
  }

  /**
   * Empties the list before a backup is restored into it.
   */
  public synchronized void clearBackup()
  {
    entries.dispose();
  }

  public synchronized void restoreBackup(AnnotationList backup, AnnotationContext context)
  {
    int n = backup.entries.size();
    for (int i = 0; i < n; i++)
    {
      entries.put(backup.entries.keyAt(i), backup.entries.get(i));
    }
    dirty = true;
  }

  @Override
  public boolean update(boolean iForce)
  {
    // Reports whether the list changed since the last update, and clears that state.
    boolean changed = dirty || iForce;
    dirty = false;
    return changed;
  }

  @Override
  public int getNumberOfAnnotations()
  {
    return entries.size();
  }

  @Override
  public Annotation getAnnotation(int index)
  {
    return (Annotation) entries.get(index);
  }

  @Override
  public AnnotationGroup getAnnotationGroup(int index, String iAnnotationId)
  {
    // The annotations of page index (all pages for index < 1) that share the group id
    // iAnnotationId (all of them for a null id).
    AnnotationGroup group = new AnnotationGroup(owner, true);
    int n = entries.size();
    for (int i = 0; i < n; i++)
    {
      Annotation annotation = (Annotation) entries.get(i);
      if ((index < 1 || annotation.getPage(index) == index)
          && (iAnnotationId == null || iAnnotationId.equals(annotation.getGroupId())))
      {
        group.put(entries.keyAt(i), annotation);
      }
    }
    return group;
  }

  @Override
  public void bindContext(int iValue, AnnotationContext context)
  {
    this.pageNumber = iValue;
    this.context = context;
  }

  @Override
  public synchronized void addAnnotation(Annotation iAnnotation)
  {
    if (iAnnotation == null)
    {
      throw new IllegalArgumentException("null annotation");
    }
    entries.put(keyOf(iAnnotation), iAnnotation);
    dirty = true;
  }

  @Override
  public synchronized void clear()
  {
    entries.dispose();
    dirty = true;
  }

  @Override
  public Described realDescription()
  {
    return new KeyCursor(keySnapshot());
  }

  @Override
  public Described getDescription()
  {
    return realDescription();
  }

  @Override
  public Annotation findAnnotation(String iId)
  {
    return getAnnotationById(iId);
  }

  @Override
  public Annotation getAnnotationByUniqueId(String id)
  {
    return getAnnotationById(id);
  }

  @Override
  public synchronized Annotation getAnnotationById(String iId)
  {
    if (iId == null)
    {
      return null;
    }
    Annotation found = (Annotation) entries.get((Object) iId);
    if (found == null)
    {
      // An id given after the annotation was added (e.g. by the server after a save) is not its
      // key, so the annotations themselves are asked.
      int n = entries.size();
      for (int i = 0; i < n && found == null; i++)
      {
        Annotation annotation = (Annotation) entries.get(i);
        if (iId.equals(annotation.getId()))
        {
          found = annotation;
        }
      }
    }
    return found;
  }

  @Override
  public synchronized void removeAnnotation(String iId, boolean iFlag)
  {
    Annotation annotation = getAnnotationById(iId);
    if (annotation != null)
    {
      entries.remove(annotation);
      dirty = true;
    }
  }

  @Override
  public int getPageNumber()
  {
    return pageNumber;
  }

  @Override
  public void markDirty()
  {
    dirty = true;
  }

  @Override
  public int getPageCount()
  {
    // The highest page any annotation is on.
    int count = 0;
    int n = entries.size();
    for (int i = 0; i < n; i++)
    {
      count = Math.max(count, ((Annotation) entries.get(i)).getPage(0));
    }
    return count;
  }

  @Override
  public ji.annotate.api.AnnotationList filter(AnnotationContext context, StatusListener2 annotationFilter)
  {
    // The included annotations, as NoOpFilter keeps them.
    AnnotationList result = new AnnotationList(owner);
    int n = entries.size();
    for (int i = 0; i < n; i++)
    {
      Annotation annotation = (Annotation) entries.get(i);
      if (annotation.isIncluded())
      {
        result.entries.put(entries.keyAt(i), annotation);
      }
    }
    return result;
  }

  @Override
  public ji.annotate.api.AnnotationList clipToPage(int pageNumber, AnnotationContext context)
  {
    AnnotationList result = new AnnotationList(owner);
    result.bindContext(pageNumber, context);
    int n = entries.size();
    for (int i = 0; i < n; i++)
    {
      Annotation annotation = (Annotation) entries.get(i);
      if (annotation.getPage(pageNumber) == pageNumber)
      {
        result.entries.put(entries.keyAt(i), annotation);
      }
    }
    return result;
  }

  @Override
  public String toString()
  {
    return "AnnotationList(" + owner + ", " + entries.size() + ")";
  }
}
