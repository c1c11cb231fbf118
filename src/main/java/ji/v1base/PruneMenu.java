/*
 * Removes items whose labels have at most one character, such as the "-" of AWT separators, from
 * both ends of a menu, and reduces each run of them inside it to one. The passes run in a fixed
 * order, leading first, then trailing, then inner runs, and each pass logs its own exceptions.
 */
package ji.v1base;

import java.awt.Menu;

import valritor.logging.jiLogManager;

public class PruneMenu
extends Menu
{
  public PruneMenu(String menuName)
  {
    super(menuName);
  }
  
  /**
   * Example: labels "-", "Open", "-", "-", "Save", "-" become "Open", "-", "Save". A null menu
   * returns at once.
   */
  public final static void pruneEmptyItems(PruneMenu menu)
  {
    try
    {
      if(menu==null) return;
      int numItems = menu.getItemCount();
      if(numItems>0)
      {
        
        
        try
        {
          String s;
          s = menu.getItem(0).getLabel();
          if(s!=null)
          {
            while(s!=null && s.length()<=1)
            {
              menu.remove(menu.getItem(0));
              // Recount so the end check sees the shorter menu. If no item is left,
              // index -1 throws and is logged.
              numItems = menu.getItemCount();
              s = numItems>0 ? menu.getItem(0).getLabel() : null;
            }
          }
        }
        catch(Exception ex)
        {
          jiLogManager.handleException(null,ex);
        }
        
        try
        {
          String s;
          // numItems is still the original count unless the leading pass removed items, in which
          // case it was recounted there.
          s = menu.getItem(numItems-1).getLabel();
          if(s!=null)
          {
            while(s!=null && s.length()<=1)
            {
              menu.remove(menu.getItem(numItems-1));
              numItems = menu.getItemCount();
              s = numItems>0 ? menu.getItem(numItems-1).getLabel() : null;
            }
          }
        }
        catch(Exception ex)
        {
          jiLogManager.handleException(null,ex);
        }
        
        {
          try
          {
            boolean somethingRemoved = true;
            // After each removal the scan starts again from the top, because the indices past the
            // removed item have shifted. Items with a null label are skipped and do not reset
            // lastWasEmpty.
            while(somethingRemoved)
            {
              somethingRemoved = false;
              numItems = menu.getItemCount();
              boolean lastWasEmpty = false;
              
              String s;
              for(int i=0;i<numItems;++i)
              {
                s = menu.getItem(i).getLabel();
                if(s!=null)
                {
                  if(s.length()<=1)
                  {
                    if(lastWasEmpty)
                    {
                      menu.remove(menu.getItem(i));
                      somethingRemoved = true;
                      break;
                    }
                    lastWasEmpty = true;
                  }
                  else lastWasEmpty = false;
                }
              }
            }
          }
          catch(Exception ex)
          {
            jiLogManager.handleException("",ex);
          }
        }
      }
    }
    catch(Exception ex)
    {
    }
  }
}
