/*
 * Builds an annotation group whose sorted key list is an OrderedQueue unless byID is set. The
 * queue orders numeric annotation IDs as each one is inserted and hands them out from the front.
 * The constructor's sort bound and reverse flag steer that ordering, and findEntry lets the queue
 * look up annotations to compare their sequences.
 */
package app.annotate;

import ji.annotate.api.Annotation;
import ui.awt.AnnotationGroup;
import app.util.SortedStringList;

public class FilterRequest extends AnnotationGroup
{
  /**
   * A value of -1 means no bound; otherwise, only IDs below it take the descending comparison in
   * insertSorted.
   */
  private int sortKey = -1;
  private boolean useDefault = false;
  private boolean reverse=false;

  public FilterRequest(String entity)
  {
    super(entity,true);
  }

  public FilterRequest(String entity,int sortKey,boolean byID,boolean alpha)
  {
    this(entity);
    this.sortKey=sortKey;
    useDefault=byID;
    reverse=alpha;
  }

  @Override
  public SortedStringList createSortedList()
  {
    if (!useDefault) return new OrderedQueue(size(),sortKey,reverse);
    else return super.createSortedList();
  }

  /**
   * Scans the keys linearly with equals and returns the element of the first match, or null when
   * no key matches.
   */
  private Object findEntry(Object key)
  {
    int index=-1;
    int n=size();
    Object ann=null;
    for (int i=0;i<n;i++)
    {
      if (keyAt(i).equals(key))
      {
        index=i;
        break;
      }
    }
    if (index != -1)
    {
      ann=elementAt(index);
    }
    return ann;
  }

  /************************************************************************/
  /* Internal Class: OrderedQueue
  /************************************************************************/
  private class OrderedQueue extends SortedStringList
  {
    private int bound;
    private boolean reverse;

    public OrderedQueue(int capacity,int order,boolean reverse)
    {
      super(capacity);
      bound=order;
      this.reverse=reverse;
    }
  /***
  * This routine gets called every time a new element is added to the queue;
  * it inserts the element at its sorted position.
  */
    @Override
    public void insertSorted(String annID)
    {
      int i;
      // IDs must parse as long, or NumberFormatException is thrown.
      long newIndex=Long.parseLong(annID);
      for (i=0;i<super.list.size(); i++)
      {
        String nextAt = super.list.elementAt(i).toString();
        long nextIndex = Long.parseLong(nextAt);
        boolean okay = false;
        // With reverse set, an ID below -1 stops before the first existing ID of -1 or more. Among
        // such IDs, it goes before the first one whose annotation sequence is larger, and when
        // that sequence is -1 it falls through to the ascending check.
        if ((newIndex < -1) && reverse)
        {
          if (nextIndex >= -1) break;
          Annotation ann1=(Annotation)findEntry(annID);
          Annotation ann2=(Annotation)findEntry(nextAt);
          int nSequence=-1;
          int oSequence=-1;
          if (ann1 != null) nSequence=ann1.getSequence(-1);
          if (ann2 != null) oSequence=ann2.getSequence(-1);
          if (oSequence != -1)
          {
            if (nSequence < oSequence) break;
            okay=true;
          }
        }
        else if ((nextIndex != -1) && ((bound == -1) || (nextIndex < bound)) && (newIndex != -1) && ((bound == -1) || (newIndex < bound)))
        {
          // Both IDs are bounded and not -1, so the order is descending: with list [9,5] and no
          // bound, inserting 7 passes 9 and stops at 5, giving [9,7,5].
          if (newIndex > nextIndex) break;
          okay = true;
        }
        // Other cases insert ascending, so an ID of -1 goes before the first larger ID: -1 into
        // [9] gives [-1,9].
        if (!okay && (newIndex < nextIndex)) break;
      }
      // If the loop never broke, i equals the list size and the ID is appended.
      super.list.insertAt(annID,i);
    }

    @Override
    public String poll()
    {
      // Returns null on an empty queue; otherwise it removes and returns the front ID.
      String value=null;
      if (super.list.size() > 0)
      {
        value=super.list.elementAt(0).toString();
        super.list.removeAt(0);
      }
      return value;
    }

  }  // end inner class

}
