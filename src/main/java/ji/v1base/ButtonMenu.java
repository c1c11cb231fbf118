/*
 * Builds and maintains an AWT popup menu from an array of ToolbarItem descriptors supplied by a
 * MenuSource, and keeps each item's AWT component, enabled flag, check state, label and keyboard
 * shortcut in step with a document handler. initialize loads the items, rebuildItems creates the
 * components and a lowercase id-to-index table, rebuildMenu nests entries into their level-1 and
 * level-2 submenus, and the top-level pieces are then added to this popup. Later calls such as
 * updateEnabled, setItemChecked, setItemLabel and findKeyName locate an item through indexOf, so
 * they find nothing until that table has been built. The handler is registered as the action and
 * item listener of the entries that rebuildMenu places.
 */
package ji.v1base;

import java.awt.PopupMenu;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Locale;

import app.document.Document2;
import app.document.MenuSource;
import app.document.ViewerSettings;
import app.filter.FilterContext;
import app.filter.ResolutionSettings;
import app.graphic.ParamCheck;
import app.graphic.ToolbarItem;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import ji.res.Messages;

import valritor.logging.jiLogManager;

/**
 * Also serves as a ParamCheck: applyFlag switches an item's visibility and sameValue copies
 * hot-key settings from one item to another.
 */
public class ButtonMenu extends PopupMenu implements ParamCheck
{
    /**
     * Position in this array is the identity used by the indexByName values and by each entry's
     * topMenu link.
     */
    private ToolbarItem[] items;
    /**
     * Key passed to every property lookup, message load and log call made here.
     */
    private String name;
    /**
     * Caps the enabled flags of items that require file access; computed once from
     * ViewerUtil.isRemote(name).
     */
    private boolean allowToggle;
    private ActionListener actionListener;
    private ItemListener itemListener;
    /**
     * Maps each lowercased itemId to its Integer index; rebuilt by rebuildItems and null until
     * then, in which case indexOf returns -1.
     */
    Hashtable indexByName;
    /**
     * Serves as both listeners and is asked for the menu-lock and hot-key state; updateEnabled and
     * findKeyName read it, so they depend on it still being set after release.
     */
    private Document2 handler;
    /**
     * When false, formatLabel returns labels without the shortcut suffix; initialize overwrites it
     * from the showHotKeys property.
     */
    private boolean useFormatting=true;
    /**
     * Passed to source.getItems to choose which item set is loaded.
     */
    private int depthSetting;
    private MenuSource source;

    private boolean pending=false;
    private boolean visible=true;

    private boolean reset=false;


    /**
     * Stores the collaborators only; no items are loaded until initialize runs, so before that
     * indexOf returns -1 and the item-based methods do nothing.
     */
    public ButtonMenu(String label,String name,Document2 handler,MenuSource source,int depthSetting)
    {
        super(label);
        this.handler=handler;
        this.name=name;
        this.depthSetting=depthSetting;
        this.source=source;
        this.itemListener=handler;
        this.actionListener=handler;
        this.allowToggle=ViewerUtil.isRemote(name);
    }


    /**
     * Creates the AWT component each item lacks and records the index and enclosing-menu links;
     * components that already exist are kept, so after clearItems it builds fresh ones and
     * otherwise only refreshes state. Each item is handled in its own try, so a failing item is
     * logged and the rest still proceed.
     */
    final private void rebuildItems()
    {
            ToolbarItem[] items=this.items;

            // A fresh table each time, so ids no longer present in items drop out of lookups.
            indexByName=new Hashtable();
            if(items!=null)
                try {
                    // Slots 1 and 2 hold the index of the latest level-1 and level-2 menu seen;
                    // starting at -1 gives entries that precede any menu a topMenu of -1, which
                    // initialize treats as top level.
                    int[] lastMenu=new int[10];
                    int j=0;
                    int lastMenuCount=lastMenu.length-1;
                    for(;j<lastMenu.length;j++)
                        lastMenu[j]=-1;

                    //levels 1 and 2 are menus, 0 and 3 are entries of those menus
                    for(int i=0;i<items.length;i++) {
                        try {
                            // If two items share an id in any letter case, the later index
                            // overwrites the earlier one.
                            indexByName.put(items[i].itemId.toLowerCase(Locale.ENGLISH),new Integer(i));

                            if(items[i].resourceId==1) {
                                if(items[i].menu==null) {
                                    // The label is the message whose number is stored as text in
                                    // menuText, with the shortcut appended when formatting is on.
                                    items[i].menu=new PruneMenu(formatLabel(loadString(ViewerUtil.toInt(items[i].menuText,-1)),items[i]));
                                }

                                // Entries that follow are linked to this menu until another
                                // level-1 menu appears.
                                lastMenu[1]=i;
                                
                            } else if(items[i].resourceId==2) {
                                if(items[i].menu==null) {
                                    items[i].menu=new PruneMenu(formatLabel(loadString(ViewerUtil.toInt(items[i].menuText,-1)),items[i]));
                                }

                                lastMenu[2]=i;
                            } else {

                                if(!items[i].separator) {
                                    if(items[i].toggle) {
                                        if(items[i].menuCheck==null) {
                                            items[i].menuCheck=new CheckMenuEntry(itemLabel(items[i]));
                                        }

                                        // Without a stored menu state the check starts from
                                        // initState, checked when it is above zero; otherwise the
                                        // stored state wins, so a rebuild keeps the state last
                                        // saved with setMenuState.
                                        if(items[i].getMenuStateValue()==null) {
                                            if(items[i].initState>0)
                                                items[i].menuCheck.setState(true);
                                            else
                                                items[i].menuCheck.setState(false);
                                        } else
                                            items[i].menuCheck.setState(items[i].isMenuState());

                                        // rebuildMenu copies this onto the component as its action
                                        // command, so the command the handler reads is the item
                                        // id.
                                        items[i].menuAction=items[i].itemId;

                                    } else {
                                        if(items[i].menuItem==null)
                                            items[i].menuItem=new MenuEntry(itemLabel(items[i]));

                                        items[i].menuAction=items[i].itemId;
                                    }
                                }

                                // Level-0 entries point at the last level-1 menu and every other
                                // entry, level 3 included, at the last level-2 menu. Example:
                                // items [level-1 menu at 0, level-0 entry at 1, level-2 menu at 2,
                                // level-3 entry at 3] give topMenu 0 for index 1 and 2 for index
                                // 3.
                                if(items[i].resourceId==0)
                                    items[i].topMenu=lastMenu[1];
                                else
                                    items[i].topMenu=lastMenu[2];
                            }
                        } catch(Exception e) {
                            jiLogManager.handleException(name,e);
                        }
                    }
                } catch(Exception e) {
                    jiLogManager.handleException(name,e);
        }
    }

    /**
     * Appends the item's shortcut to the label through withShortcut only when useFormatting is on.
     */
    final private String formatLabel(String label,ToolbarItem item)
    {
        String m=ViewerUtil.clean(item.strHotKey);

        if(useFormatting)
            return withShortcut(m, item.hotKey,label,name);
        else
            return label;
    }
    
    /**
     * used for building component labels
     */
    final public static String withShortcut(String strHotKey,int[] hotKey,String originalLabel,String name)
    {
        // Returns the label unchanged for an empty or "-" hot-key string or a missing hotKey
        // array. Otherwise the modifier part comes from strHotKey and the key name from hotKey[0].
        // Example: strHotKey "c-p" with hotKey {VK_P} gives m = Ctrl-p, key = Ctrl and key text P,
        // so the label Print becomes Print (Ctrl-P).
        strHotKey=ViewerUtil.clean(strHotKey);
        String m=strHotKey;

        if(ViewerUtil.isEmpty(m))
            return originalLabel;
        else if(m.equals("-"))
            return originalLabel;
        else
        {
            // F1 is recognised from the text in any letter case and replaces whatever hotKey array
            // was passed.
            if(m.toLowerCase().equals("f1"))
                hotKey=new int[]{KeyEvent.VK_F1};

            //remove any spaces added to - or +
            //and label the key-text

            if(hotKey!=null && hotKey.length>0)
            {

                int i=hotKey[0];

                String key=null;

                // Only the lowercase s- and c- markers are expanded; the expanded string is used
                // just to cut out the modifier prefix before the last hyphen.
                m=ViewerUtil.replace(m,"s-", KeyEvent.getKeyText(KeyEvent.VK_SHIFT)+"-");
                m=ViewerUtil.replace(m,"c-", KeyEvent.getKeyText(KeyEvent.VK_CONTROL)+"-");

                int pos=m.lastIndexOf("-");

                if(pos>=0)
                    key=m.substring(0,pos);

                // m goes back to the raw text, so numeric-keypad codes, which the switch leaves
                // alone, show the hot-key text as given.
                m=strHotKey;

                int keyV = i;
                switch(keyV)
                {
                    // Plus and minus keys are shown as symbols; every other non-keypad code uses
                    // the platform key text in upper case.
                    case KeyEvent.VK_ADD:
                    case KeyEvent.VK_PLUS:
                        m=("+");
                        break;

                    case KeyEvent.VK_MINUS:
                    case KeyEvent.VK_SUBTRACT:
                        m=("-");
                        break;

                    case KeyEvent.VK_NUMPAD0:
                    case KeyEvent.VK_NUMPAD1:
                    case KeyEvent.VK_NUMPAD2:
                    case KeyEvent.VK_NUMPAD3:
                    case KeyEvent.VK_NUMPAD4:
                    case KeyEvent.VK_NUMPAD5:
                    case KeyEvent.VK_NUMPAD6:
                    case KeyEvent.VK_NUMPAD7:
                    case KeyEvent.VK_NUMPAD8:
                    case KeyEvent.VK_NUMPAD9:
                        break;
                    default:
                        m=(KeyEvent.getKeyText(i).toUpperCase());
                }

                // With no hyphen in the text key stays null and only the key name is shown, e.g.
                // strHotKey f5 with VK_F5 gives Label (F5).
                if(key!=null) {
                    m=(key+"-"+m);
                }

                return originalLabel+" ("+m+")";

            } else
                return originalLabel;

        }
    }

    /**
     * Chooses where the label comes from: custom items use menuText itself as the label, while
     * other items treat menuText as a message number. The about entry shows raw menuText, or a
     * capitalised message with or without the shortcut, depending on two properties; every other
     * item gets the capitalised message with its shortcut.
     */
    final private String itemLabel(ToolbarItem item)
    {
        if(item.custom)
            return formatLabel(item.menuText,item);
        else if(item.itemId.equals("about")) {
            if(PropertyAccess.getBooleanProperty(ViewerSettings.proAboutMenuText,name))
                return item.menuText;

                // check for gm constant
            else if(PropertyAccess.getBooleanProperty(ViewerSettings.flagGm,name))
                return ViewerUtil.capitalize(formatLabel(loadString(ViewerUtil.toInt(item.menuText,-1)),item));
            else
                return ViewerUtil.capitalize(loadString(ViewerUtil.toInt(item.menuText,-1)));

        } else
            return ViewerUtil.capitalize(formatLabel(loadString(ViewerUtil.toInt(item.menuText,-1)),item));
    }

    /**
     * Message numbers that ViewerUtil.toInt cannot parse arrive here as -1.
     */
    private String loadString(int i)
    { return Messages.getString(i,name); }

    /**
     * Sets the keyEnabled flag that findKeyName checks, so it governs whether the item's hot key
     * is recognised, not whether its menu entry is enabled. Items needing file access end up
     * enabled only when allowToggle is true.
     */
    final public void setItemSelected(String itemName,boolean b)
    {
        if(items!=null)

            try {
                int index=indexOf(itemName);

                if(index>=0)
                {
                    boolean e,eTemp=true;

                    if(items[index].requiresFileAccess)
                        eTemp=allowToggle;

                    e=b && eTemp;

                    //update
                    items[index].keyEnabled=e;

                    //update all children
                    if(items[index].resourceId==1)
                    {
                        // For a level-1 menu, every item whose recorded topMenu is this index
                        // takes the same flag; those are the level-0 entries after it, while
                        // level-3 entries point at a level-2 menu and are not reached.
                        int v=index;
                        for(int i=0;i<items.length;i++)
                            if(items[i].topMenu==v)
                                items[i].keyEnabled=e;

                    }


                }
            }
            catch(Exception e) {
                jiLogManager.handleException(name,e);
            }
    }

    /**
     * Case-insensitive lookup under the English locale, so matching does not shift with the
     * default locale; returns -1 for a null name, an unknown id, or before rebuildItems has run.
     */
    final public int indexOf(String itemName)
    {
            int i=-1;

            try {
                if(itemName!=null && indexByName!=null) {
                    Integer in=(Integer)indexByName.get(itemName.toLowerCase(Locale.ENGLISH));

                    if(in!=null) {
                        i=in.intValue();
                    } else if(i==-1 && jiLogManager.isTrace(jiLogManager.TRACE))
                        jiLogManager.logText(name,"Unable to find button index for "+itemName+" on menu");

                }
            }
            catch(Exception e) {
                jiLogManager.handleException(name,e);
            }

            return i;
    }

    /**
     * Enables or disables one item's component and returns whether its recorded state changed. A
     * locked menu forces false, and file-access items are capped by allowToggle. Example: with the
     * menu locked, updateEnabled(id,true) on an enabled item disables it and returns true. The
     * flag is stored in menuEnabled even when the item has no component, and
     * rebuildMenu(true,true) applies it later.
     */
    final public boolean updateEnabled(String itemName,boolean b)
    {
        boolean changed=false;

        if(handler.isMenuLocked())
            b=false;

        if(items!=null)

            try {
                int index=indexOf(itemName);

                if(index>=0)
                {
                    boolean e,eTemp=true;

                    if(items[index].requiresFileAccess)
                        eTemp=allowToggle;

                    e=b && eTemp;

                    //update
                    if(items[index].menuEnabled!=e)
                    {
                        changed=true;
                        items[index].menuEnabled=e;

                        // Only one component is updated, tried in the order submenu, plain entry,
                        // check entry.
                        if(items[index].menu!=null) {
                            //adjust the value
                            if (items[index].menu.isEnabled() != e)
                                items[index].menu.setEnabled(e);


                        } else if(items[index].menuItem!=null) {
                            if (items[index].menuItem.isEnabled() != e)
                                items[index].menuItem.setEnabled(e);

                        } else if(items[index].menuCheck!=null) {

                            if (items[index].menuCheck.isEnabled() != e)
                                items[index].menuCheck.setEnabled(e);

                        }
                    }
                }
            }
            catch(Exception e) {
                jiLogManager.handleException(name,e);
            }

        return changed;
    }

    /**
     * Checks or clears a toggle item. A change is detected against both the stored menu state and
     * the component state, but it is applied only to items that have a check component; for other
     * items nothing is stored. Unknown ids are ignored.
     */
    final public void setItemChecked(String itemName,boolean b)
    {
        if(items!=null)

            try {

                int index=indexOf(itemName);

                if(index>=0) {

                    boolean changed=false;

                    if(items[index].isMenuState()!=b)
                        changed=true;

                    if(items[index].menuCheck!=null) {
                        if(items[index].menuCheck.getState()!=b)
                            changed=true;
                    }

                    if(changed)
                        if(items[index].menuCheck!=null) {
                            items[index].menuCheck.setState(b);
                            items[index].setMenuState(b);
                        }
                }
            } catch(Exception e) {
                jiLogManager.handleException(name,e);
            }
    }


    /**
     * Only level-1 menus can be removed, since getPruneMenu gives null for any other item.
     * removeAllGroups takes the menu off this popup; otherwise it is taken off the given submenu
     * when one is passed.
     */
    final public void removeItem(String itemName,boolean removeAllGroups,ButtonMenu submenu)
    {
        try {
            int index=indexOf(itemName);
            if(index>=0) {
                if(removeAllGroups)
                    remove(getPruneMenu(items[index]));
                else {
                    if(submenu!=null)
                        submenu.remove(getPruneMenu(items[index]));
                }
            }
        } catch(Exception e) {
            jiLogManager.handleException(name,e);
        }
    }

    /**
     * Returns a submenu only for level-1 items, so addItemTo and removeItem never handle level-2
     * menus.
     */
    final private PruneMenu getPruneMenu(ToolbarItem i)
    {
        if(i!=null && i.resourceId==1)
            return i.menu;
        else
            return null;
    }


    /**
     * Drops the handler reference; the field copies used as listeners are kept, so clearItems can
     * still detach them.
     */
    public void release()
    {
        handler=null;
    }

    /**
     * Detaches listeners and discards each item's component so the next rebuildItems creates new
     * ones. Per item only the first present of submenu, check entry and plain entry is handled;
     * submenus are emptied but not taken off their parent.
     */
    final public void clearItems()
    {
        try {
            ToolbarItem[] items=this.items;
            if(items!=null)
                if(items!=null) {
                    for(int i=0;i<items.length;i++)
                        if(items[i].menu!=null) {
                            items[i].menu.removeAll();
                            items[i].menu=null;
                        } else if(items[i].menuCheck!=null) {
                            detachItem(items[i].menuCheck);
                            items[i].menuCheck=null;
                        } else if(items[i].menuItem!=null) {
                            detachAction(items[i].menuItem);
                            items[i].menuItem=null;
                        }
                }
        }
        catch(Exception e) {
            jiLogManager.handleException(name,e);
        }
    }

    /**
     * A failure here is logged and ignored so clearing goes on with the remaining items.
     */
    final private void detachAction(MenuEntry entry)
    {
        try {
            entry.removeActionListener(actionListener);
        }
        catch(Exception e) {
            jiLogManager.handleException(name,e);
        }
    }

    final private void detachItem(CheckMenuEntry entry)
    {
        try {
            entry.removeItemListener(itemListener);
        }
        catch(Exception e) {
            jiLogManager.handleException(name,e);
        }
    }

    /**
     * Does nothing when build is false or before items are loaded. Otherwise it empties every
     * menu, then walks the items in order, nesting level-2 menus in the current level-1 menu and
     * each entry or separator in the current level-1 or level-2 menu. rebuild false resets each
     * placed item's enabled flag to defaultState; rebuild true keeps flags set since, for example
     * by updateEnabled. Level-1 menus are not added to this popup here; initialize does that.
     */
    final public void rebuildMenu(boolean build,boolean rebuild)
    {
        ToolbarItem[] items=this.items;
        boolean separatorOn=true;
        
        try {
            if(items!=null && build) {

                // Slots 1 and 2 hold the level-1 and level-2 menus currently being filled; the
                // other slots stay null.
                PruneMenu[] menus=new PruneMenu[10];
                int j=0;
                int lastMenuCount=menus.length-1;
                for(;j<menus.length;j++)
                    menus[j]=null;


                int group=0;
                String u="";
                boolean addedSeparator=false;
                // Listeners are detached here before the loop attaches them again, so the handler
                // is registered once per entry however often the menu is rebuilt.
                clearAll();

                boolean d=false;
                int currentGroup=0;

                for(int i=0;i<items.length;i++) {

                    //entries below a hidden menu stay hidden until the level drops back
                    if(separatorOn && d && items[i].resourceId>=currentGroup)
                        items[i].setVisible(false);
                    else
                        d=false;
                    
                    // A hidden menu sets d and makes currentGroup its level plus one, forcing
                    // later items at that depth or deeper hidden. Example: a hidden level-1 menu
                    // gives currentGroup 2, so following level-2 menus and level-3 entries are
                    // hidden until a level-0 or level-1 item clears d. These setVisible(false)
                    // calls remain on the items after the rebuild.
                    if(!items[i].isVisible()) {
                        if(separatorOn && !d && items[i].resourceId>0) {
                            d=true;
                            currentGroup=(items[i].resourceId+1);
                            // Clearing the level-1 slot leaves the hidden menu's following level-0
                            // entries with no menu to join, so they are not shown.
                            if(items[i].resourceId==1)
                                menus[1]=null;
                        }
                    } else {


                        // A level-1 menu becomes the target for later level-0 entries and level-2
                        // menus, and resets separator tracking.
                        if(items[i].resourceId==1 && items[i].menu!=null) {
                            group=1;

                            menus[group]=items[i].menu;
                            u=items[i].menuText;

                            if(!rebuild)
                                items[i].menuEnabled=items[i].defaultState;

                            if(items[i].menu.isEnabled()!=items[i].menuEnabled)
                                items[i].menu.setEnabled(items[i].menuEnabled);

                            addedSeparator=false;

                        } else if(items[i].resourceId==2 && items[i].menu!=null) {

                            // A level-2 menu with no current level-1 menu, for example after a
                            // hidden one, is not attached anywhere.
                            if(menus[1]!=null)
                                menus[1].add(items[i].menu);

                            group=2;
                            menus[group]=items[i].menu;

                            u=items[i].menuText;

                            if(!rebuild)
                                items[i].menuEnabled=items[i].defaultState;

                            if(items[i].menu.isEnabled()!=items[i].menuEnabled)
                                items[i].menu.setEnabled(items[i].menuEnabled);

                            addedSeparator=false;

                        } else if(!(menus[group]==null) && items[i].separator)
                        {
                            // addedSeparator suppresses a second separator in a row; it is cleared
                            // whenever a menu or entry is added.
                            if(!addedSeparator)
                            {

                                if(items[i].resourceId==3)
                                    group=2;
                                else
                                    group=1;

                                menus[group].addSeparator();
                                addedSeparator=true;
                            }
                        } else if(items[i].toggle && items[i].menuCheck!=null)
                        {

                            attachItem(items[i].menuCheck);

                            // The command set here is the item id that rebuildItems stored in
                            // menuAction.
                            items[i].menuCheck.setActionCommand(items[i].menuAction);

                            if(!rebuild)
                                items[i].menuEnabled=items[i].defaultState;


                            if(items[i].menuCheck.isEnabled()!=items[i].menuEnabled)
                                items[i].menuCheck.setEnabled(items[i].menuEnabled);


                            // Level-3 entries go into the current level-2 menu and every other
                            // level into the current level-1 menu; with no such menu the entry is
                            // given its listener but not shown.
                            if(items[i].resourceId==3)
                                group=2;
                            else
                                group=1;

                            if(!(menus[group]==null)) {
                                menus[group].add(items[i].menuCheck);
                                addedSeparator=false;
                            }
                        } else if(items[i].menuItem!=null)
                        {
                            attachAction(items[i].menuItem);

                            items[i].menuItem.setActionCommand(items[i].menuAction);

                            if(!rebuild)
                                items[i].menuEnabled=items[i].defaultState;


                            if(items[i].menuItem.isEnabled()!=items[i].menuEnabled)
                                items[i].menuItem.setEnabled(items[i].menuEnabled);


                            if(items[i].resourceId==3)
                                group=2;
                            else
                                group=1;

                            if(!(menus[group]==null))
                            {
                                menus[group].add(items[i].menuItem);
                                addedSeparator=false;
                            }
                        }
                    }
                }

                //remove any empty menus / labels

                for(int i=0;i<items.length;i++)
                    if((items[i].resourceId==1 || items[i].resourceId==2) && items[i].menu!=null)
                        PruneMenu.pruneEmptyItems(items[i].menu);

                for(int i=0;i<menus.length;i++)
                    menus[i]=null;

                // Recomputes the index and topMenu links and reapplies stored check states,
                // creating components only for items that still lack one.
                rebuildItems();

            }

        }
        catch(Exception e) {
            jiLogManager.handleException(name,e);
        }

    }

    /**
     * Empties the submenus and removes the handler from entries, then empties this popup; items
     * keep their components so rebuildMenu can place them again.
     */
    final private void clearAll() {

        //clears all menus so they can be rebuilt

        try {
            if(items!=null) {
                PruneMenu pMenu=null;
                // Every entry is detached, and level-1 and level-2 menus are emptied here.
                for(int i=0;i<items.length;i++) {
                    if(items[i].resourceId==1 && items[i].menu!=null) {
                        pMenu=items[i].menu;
                        pMenu.removeAll();
                    } else if(items[i].resourceId==2 && items[i].menu!=null)
                        items[i].menu.removeAll();
                    else if(items[i].toggle && items[i].menuCheck!=null)
                        detachItem(items[i].menuCheck);
                    else if(items[i].menuItem!=null)
                        detachAction(items[i].menuItem);
                }
            }

            //remove everything else on this menu
            removeAll();
        } catch(Exception e) {
            jiLogManager.handleException(name,e);
        }
    }


    /**
     * Errors are logged so one bad entry does not stop the rebuild.
     */
    final private void attachAction(MenuEntry entry) {
        try {
            entry.addActionListener(actionListener);
        }
        catch(Exception e) {
            jiLogManager.handleException(name,e);
        }
    }

    final private void attachItem(CheckMenuEntry entry) {
        try {
            entry.addItemListener(itemListener);
        }
        catch(Exception e) {
            jiLogManager.handleException(name,e);
        }
    }

    /**
     * Shows or hides the item whose id is action, using the flag as its visibility, and returns
     * true only when visibility changed; an unknown id returns false. The change appears after the
     * next rebuildMenu, which reads isVisible.
     */
    @Override
    public boolean applyFlag(String action,boolean DEBUGFLAG)
    {
        boolean result=false;

        try {
            ToolbarItem[] items=this.items;
            int i=indexOf(action);
            if(i>=0) {
                boolean applied=false;
                if(DEBUGFLAG!=items[i].isVisible()) {
                    items[i].setVisible(DEBUGFLAG);
                    result=true;
                }

            }
        }
        catch(Exception e) {
            jiLogManager.handleException(name,e);
        }

        return result;
    }

    /**
     * No bounds check: once items are loaded, i must lie in 0..size()-1 or the array access
     * throws.
     */
    public ToolbarItem itemAt(int i)
    {
        if(items!=null)
            return items[i];
        else
            return null;
    }

    /**
     * 0 before initialize has loaded items.
     */
    public int size()
    {
        if(items!=null)
            return items.length;
        else
            return 0;
    }

    /**
     * Copies the hot-key text and key array from the first item whose id matches targetId into the
     * item found for id, and returns true when either value differed. The key arrays are compared
     * by reference, so equal contents in separate arrays still count as a change, and a null
     * strHotKey on the target item always counts as one.
     */
    @Override
    public boolean sameValue(String id,String targetId)
    {
        boolean result=false;

        String action;
        ToolbarItem item;
        int i=indexOf(id);
        try {
            if(i>=0 && i<items.length) {
                item=items[i];
                // The match below lowercases both ids with the English locale, so case is
                // ignored. A null targetId makes the item look up its own lowercased id.
                action=item.itemId.toLowerCase(Locale.ENGLISH);
                if(targetId!=null)
                    action=targetId.toLowerCase(Locale.ENGLISH);

                for(i=0;i<items.length;i++)
                    if(action.equals(items[i].itemId.toLowerCase(Locale.ENGLISH))) {
                        //update keyboard settings
                        if(item.strHotKey==null || !item.strHotKey.equals(items[i].strHotKey)) {
                            result=true;
                            item.strHotKey=items[i].strHotKey;
                        }

                        if(item.hotKey!=items[i].hotKey) {
                            result=true;
                            item.hotKey=items[i].hotKey;
                        }

                        break;
                    }
            }
        }
        catch(Exception e) {
            jiLogManager.handleException(name,e);
        }

        return result;
    }


    /**
     * value is a message number as text, and the new label is that message with any shortcut.
     * While menuText is still null the value is stored without relabelling, because the equality
     * check that follows then sees no change. Unknown ids are ignored.
     */
    final public void setItemLabel(String item,String value)
    {
        if(items!=null)

            try {
                int index=indexOf(item);
                if(index>=0) {

                    if(items[index].menuText==null)
                        items[index].menuText=value;

                    if(!items[index].menuText.equals(value))
                    {
                        items[index].menuText=value;

                        if(items[index].menu!=null) {
                            items[index].menu.setLabel(formatLabel(loadString(ViewerUtil.toInt(value,-1)),items[index]));
                        } else if(items[index].menuItem!=null) {
                            items[index].menuItem.setLabel(formatLabel(loadString(ViewerUtil.toInt(value,-1)),items[index]));
                        } else if(items[index].menuCheck!=null) {
                            items[index].menuCheck.setLabel(formatLabel(loadString(ViewerUtil.toInt(value,-1)),items[index]));
                        }
                    }
                }
            }
            catch(Exception e) {
                jiLogManager.handleException(name,e);
            }
    }


    /**
     * Places one item's component: with toolbar true its level-1 menu goes to toolbarObj,
     * otherwise the first present of level-1 menu, plain entry or check entry is added to this
     * popup. With separator true a separator is appended to this popup even if nothing else was
     * added, which initialize uses for items with id -.
     */
    final public void addItemTo(String item, boolean toolbar,boolean separator,AppMenuBar toolbarObj)
    {
            ButtonMenu menu=this;
            try {

                int index=indexOf(item);

                if(index>=0) {
                    if(toolbar)
                        toolbarObj.add(getPruneMenu(items[index]));
                    else {
                        if(menu!=null) {
                            PruneMenu pMenu=getPruneMenu(items[index]);
                            if(pMenu!=null)
                                menu.add(pMenu);
                            else {
                                MenuEntry entry=getMenuEntry(items[index]);
                                if(entry!=null)
                                    menu.add(entry);
                                else {
                                    CheckMenuEntry item2=getCheckItem(items[index]);
                                    if(item2!=null)
                                        menu.add(item2);
                                }
                            }
                        }
                    }

                    if(menu!=null && separator)
                        menu.addSeparator();
                }
            } catch(Exception e) {
                jiLogManager.handleException(name,e);
            }
    }




    final private CheckMenuEntry getCheckItem(ToolbarItem i)
    {
        if(i!=null && i.menuCheck!=null)
            return i.menuCheck;
        else
            return null;
    }

    final private MenuEntry getMenuEntry(ToolbarItem i)
    {
        if(i!=null && i.menuItem!=null)
            return i.menuItem;
        else
            return null;
    }

    /**
     * Returns null for an unknown id or before items are loaded.
     */
    final public ToolbarItem findItem(String itemName)
    {
        int index=indexOf(itemName);
        if(index>-1 && index<items.length)
            return items[index];
        else
            return null;
    }



    /**
     * Maps a key press to the id of the first hot-key-enabled item bound to it, or null; returns
     * null at once when the handler has hot keys disabled. hotKey and modifiers are parallel
     * arrays, one pair per binding. Only Shift and Ctrl are compared: SHIFT_MASK plus CTRL_MASK is
     * 3, so Ctrl+Shift+P matches a binding with modifiers 3, while Alt+P masks to 0 and matches a
     * plain P binding.
     */
    final public String findKeyName(int key,int modifiers)
    {
        if(!handler.hotKeysEnabled())
            return null;

        ToolbarItem[] items2=items;
        String result=null;

        try {
            if(items2!=null) {
                for(int i=0;i<items2.length;i++) {
                    if(items2[i].keyEnabled && items2[i].hotKey!=null) {
                        for(int j=0;j<items2[i].hotKey.length;j++) {
                            if(items2[i].hotKey[j]==key) {
                                if(modifiers!=0) {
                                    if((modifiers&(KeyEvent.SHIFT_MASK+KeyEvent.CTRL_MASK))==items2[i].modifiers[j])
                                        return items2[i].itemId;
                                } else {
                                    if(items2[i].modifiers[j]==0)
                                        return items2[i].itemId;
                                }
                            }
                        }
                    }
                }
            }

        } catch(Exception e) {
            jiLogManager.handleException(name,e);
        }


        return result;

    }

    //remove any repeated hyphens
    //trim hyphens at beginning/end

    final public static void trimSeparators(ButtonMenu m)
    {
        // Removes leading and trailing separators, then deletes one of each adjacent pair per
        // pass and rescans from the start until a pass finds none. Example: "-", "A", "-", "-",
        // "B" ends as "A", "-", "B".
        try {
            if(m!=null) {

                int c=m.getItemCount();
                String label;

                if(c>0) {

                    try {
                        label=m.getItem(0).getLabel();
                        // A leading item with a null label stops this loop even though
                        // isSeparatorLabel would count it.
                        while(label!=null && isSeparatorLabel(label)) {
                            m.remove(m.getItem(0));
                            c=m.getItemCount();
                            label=c>0 ? m.getItem(0).getLabel() : null;
                        }
                    } catch(Exception e) {
                        jiLogManager.handleException(null,e);
                    }

                    try {
                        // c is the count left after the leading trim, so this starts at the
                        // current last item.
                        label=m.getItem(c-1).getLabel();
                        while(label!=null && isSeparatorLabel(label)) {
                            m.remove(m.getItem(c-1));
                            c=m.getItemCount();
                            label=c>0 ? m.getItem(c-1).getLabel() : null;
                        }
                    } catch(Exception e) {
                        jiLogManager.handleException(null,e);
                    }

                    //hunt for any consecutive separators
                    try {
                        boolean found=true;

                        while(found) {
                            found=false;
                            c=m.getItemCount();
                            // Reset on every pass; an item with a null label leaves it unchanged,
                            // so separator, null-label item, separator still count as adjacent and
                            // the second separator is removed.
                            boolean lastWasSeparatorValue=false;
                            for(int i=0;i<c;i++) {
                                label=m.getItem(i).getLabel();

                                if(label!=null) {
                                    if(isSeparatorLabel(label)) {
                                        if(lastWasSeparatorValue) {
                                            m.remove(m.getItem(i));
                                            found=true;
                                            break;
                                        } else
                                            lastWasSeparatorValue=true;

                                    } else
                                        lastWasSeparatorValue=false;
                                }

                            }
                        }
                    } catch(Exception e) {
                        jiLogManager.handleException("",e);
                    }

                }
            }

        } catch(Exception e) {
        }
    }

    /**
     * AWT's addSeparator adds an item labelled -, and empty or null labels are treated the same
     * way.
     */
    final private static boolean isSeparatorLabel(String label)
    {
        if(label==null || label.length()==0)
            return true;
        else
        if(label.equals("-"))
            return true;
        else
            return false;
    }


    /**
     * Runs only when proAboutMenuText is on and the about item carries a message number. It
     * replaces menuText with the rendered label, so later calls read display text where the number
     * was. The about item must be a plain entry, since menuItem's label is set directly.
     */
    public final void updateAboutLabel() {
        if(PropertyAccess.getBooleanProperty(ViewerSettings.proAboutMenuText,name) && items!=null) {
            int i=indexOf("about");
            if(i>-1) {
                ToolbarItem item=items[i];
                String text=null;
                int messageId=ViewerUtil.toInt(item.menuText,-1);

                if(messageId!=-1) {
                    text=loadString(messageId);

                    String value=text;

                    if(PropertyAccess.getBooleanProperty(ViewerSettings.flagGm,name))
                    {
                        value=ViewerUtil.capitalize(formatLabel(value,item));
                    }
                    else
                    {
                        value=ViewerUtil.capitalize(value);
                    }

                    item.menuText=value;
                    item.menuItem.setLabel(value);
                }
            }
        }
    }

    /**
     * Treats the three depth entries as a radio group: all are cleared, then the one for depth 1,
     * 8 or 24 is checked; any other depth passes an empty id to setItemChecked.
     */
    final public void setDepth(int depth)
    {
        if(items!=null) {
            try {

                setItemChecked("depth1",false);
                setItemChecked("depth8",false);
                setItemChecked("depth24",false);

                String menuOption="";

                switch(depth) {
                    case 1: menuOption="depth1"; break;
                    case 8: menuOption="depth8"; break;
                    case 24: menuOption="depth24"; break;
                }
                this.setItemChecked(menuOption,true);

            }
            catch(Exception e) {
                jiLogManager.handleException(name,e);
            }
        }
    }

    /**
     * marks the popup resolution entries from the zoom of the filter
     */

    public void applyFilterContext(FilterContext fc)
    {
        // Only a ResolutionSettings context that reports support changes the menu; its smoothing
        // flag drives the resAutoLimit check on the pop-prefixed entries.
        try {

            if(fc instanceof ResolutionSettings && ((ResolutionSettings)fc).isSupported())
            {
                setResolution("pop",((ResolutionSettings)fc).getResolution(),((ResolutionSettings)fc).isSmoothing());
            }
        }
        catch(Exception e) {
            jiLogManager.handleException(name,e);
        }
    }




    /**
     * Radio-style update of the prefix+resNNN entries for zoom 50 and for 100 through 1200 in
     * steps of 100; another zoom such as 150 passes an empty id to setItemChecked. resAutoLimit
     * follows autoLimit on every call, separately from the zoom.
     */
    final public void setResolution(String prefix,int zoom,boolean autoLimit)
    {
        if(items!=null) {
            try {

                setItemChecked(prefix+"res50",false);
                setItemChecked(prefix+"res100",false);
                setItemChecked(prefix+"res200",false);
                setItemChecked(prefix+"res300",false);
                setItemChecked(prefix+"res400",false);
                setItemChecked(prefix+"res500",false);
                setItemChecked(prefix+"res600",false);
                setItemChecked(prefix+"res700",false);
                setItemChecked(prefix+"res800",false);
                setItemChecked(prefix+"res900",false);
                setItemChecked(prefix+"res1000",false);
                setItemChecked(prefix+"res1100",false);
                setItemChecked(prefix+"res1200",false);

                setItemChecked(prefix+"resAutoLimit",autoLimit);

                String menuOption="";

                switch(zoom)
                {
                    case 50:menuOption=prefix+"res50";break;
                    case 100:menuOption=prefix+"res100";break;
                    case 200:menuOption=prefix+"res200";break;
                    case 300:menuOption=prefix+"res300";break;
                    case 400:menuOption=prefix+"res400";break;
                    case 500:menuOption=prefix+"res500";break;
                    case 600:menuOption=prefix+"res600";break;
                    case 700:menuOption=prefix+"res700";break;
                    case 800:menuOption=prefix+"res800";break;
                    case 900:menuOption=prefix+"res900";break;
                    case 1000:menuOption=prefix+"res1000";break;
                    case 1100:menuOption=prefix+"res1100";break;
                    case 1200:menuOption=prefix+"res1200";break;
                }

                this.setItemChecked(menuOption,true);

            }
            catch(Exception e) {
                jiLogManager.handleException(name,e);
            }

        }
    }

    /**
     * Does nothing unless the enhanceMenu property is on. With allow false only enhance0 is
     * checked; with allow true the value picks an entry, where 0 means enhanceauto rather than
     * enhance0 and 4 and 5 choose the sharpen entries; values outside 0 to 5 leave every entry
     * cleared.
     */
    public void setEnhancement(int enhancement,boolean allow)
    {

        //image enhancement menu added by configuration
        if(PropertyAccess.getBooleanProperty(ViewerSettings.enhanceMenu,name)) {
            setItemChecked("enhance0",false);
            setItemChecked("enhanceauto",false);
            setItemChecked("enhance1",false);
            setItemChecked("enhance2",false);
            setItemChecked("enhance3",false);
            setItemChecked("enhanceautosharp",false);
            setItemChecked("enhanceautosharper",false);

            if(allow)

                switch(enhancement)
                {
                    case 0: setItemChecked("enhanceauto",true);break;
                    case 1: setItemChecked("enhance1",true);break;
                    case 2: setItemChecked("enhance2",true);break;
                    case 3: setItemChecked("enhance3",true);break;
                    case 4: setItemChecked("enhanceautosharp",true);break;
                    case 5: setItemChecked("enhanceautosharper",true);break;
                }
            else
                setItemChecked("enhance0",true);
        }


    }

    /**
     * Must run before the item-based methods do anything: it reads showHotKeys, loads the items
     * for depthSetting, creates components and the index, fills submenus with default enabled
     * states, then adds the top-level pieces to this popup. An error stops the sequence and is
     * printed rather than logged.
     */
    final public void initialize()
    {
        try {

            //presets
            useFormatting=PropertyAccess.getBooleanProperty(ViewerSettings.showHotKeys,name);

            items=source.getItems(depthSetting);

            // rebuildItems has to come first, because rebuildMenu only places components that
            // already exist.
            rebuildItems();
            rebuildMenu(true,false);
            trimSeparators(this);

            for(int i=0;i<items.length;i++)
            {
                // Entries inside a menu were already placed there by rebuildMenu.
                if(items[i].resourceId!=1 && items[i].topMenu>=0 && !items[i].separator)
                    continue;

                // Items with id - have no component, so addItemTo adds only a separator for them;
                // each other remaining item adds its level-1 menu or its top-level entry.
                if(items[i].itemId.equals("-")) {
                    addItemTo(items[i].itemId,false,true,null);
                } else {
                    addItemTo(items[i].itemId,false,false,null);
                }

            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

}
