/*
 * Builds a right-click edit menu for one text component, with undo, cut, copy, paste, delete and
 * select all. The constructor creates the items first and only then attaches listeners, because
 * the listeners refer to those items. Document edits are fed into a private UndoManager, which
 * both the undo item and Ctrl+Z draw on. Each popup trigger on the component recomputes which
 * items are enabled from the current text, selection, clipboard and undo state, then shows the
 * menu.
 */
package ji.v1base;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import ji.res.Messages;
import valritor.logging.jiLogManager;

public class EditPopupMenu extends JPopupMenu
{
  /**
   * Passed with a numeric key to Messages to pick each item label.
   */
  private String language;
  private JTextComponent target;
  /**
   * Collects every undoable edit of the target's document and is shared by the undo item and the
   * Ctrl+Z key handler.
   */
  private UndoManager undoManager;
  /**
   * System clipboard, read only to decide whether paste is offered.
   */
  private Clipboard clipboard;
  private JMenuItem undoItem;
  private JMenuItem cutItem;
  private JMenuItem copyItem;
  private JMenuItem pasteItem;
  private JMenuItem deleteItem;
  private JMenuItem selectAllItem;
  
  public EditPopupMenu(JTextComponent target, String language)
  {
    this.language = language;
    this.target = target;
    undoManager = new UndoManager();
    clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    
    // The order matters: attachListeners adds listeners to the item fields, which stay null until
    // createItems runs.
    createItems();
    attachListeners();
  }
  
  private void createItems()
  {
    // The enabled states set here last only until the first popup, because showPopup sets every
    // item again each time.
    String item = Messages.getString(1930,language);
    undoItem = new JMenuItem(item);
    undoItem.setEnabled(false);
    add(undoItem);

    add(new JSeparator());
    
    item = Messages.getString(1931,language);
    cutItem = new JMenuItem(item);
    cutItem.setEnabled(false);
    add(cutItem);
    
    item = Messages.getString(1932,language);
    copyItem = new JMenuItem(item);
    copyItem.setEnabled(false);
    add(copyItem);

    item = Messages.getString(1933,language);
    pasteItem = new JMenuItem(item);
    pasteItem.setEnabled(false);
    add(pasteItem);

    item = Messages.getString(1934,language);
    deleteItem = new JMenuItem(item);
    deleteItem.setEnabled(true);
    add(deleteItem);
    
    add(new JSeparator());

    item = Messages.getString(1935,language);
    selectAllItem = new JMenuItem(item);
    selectAllItem.setEnabled(false);
    add(selectAllItem);
  }
  
  private void attachListeners()
  {
    // Registered on the document present now, so a document set on the component later is not
    // tracked for undo.
    target.getDocument().addUndoableEditListener(new UndoableEditListener()
    {
      public void undoableEditHappened(UndoableEditEvent event)
      {
        undoManager.addEdit(event.getEdit());
      }
    });
    
    undoItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        undoManager.undo();
      }
    });

    target.addKeyListener(new KeyAdapter()
    {
      // Ctrl+Z undoes only when an edit can be undone, and any other key hides the popup.
      public void keyPressed(KeyEvent event)
      {
        if(event.getKeyCode()==KeyEvent.VK_Z &&
          (event.getModifiers()&KeyEvent.CTRL_MASK)!=0)
        {
          if (undoManager.canUndo())
          {
            undoManager.undo();
          }
        }
        else
        {
          setVisible(false);
        }
      }
    });
    
    cutItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        target.cut();
      }
    });

    copyItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        target.copy();
      }
    });
    
    pasteItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        target.paste();
      }
    });

    deleteItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        // Replacing the selection with an empty string removes the selected text without putting
        // it on the clipboard, unlike cut.
        target.replaceSelection("");
      }
    });

    selectAllItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        target.selectAll();
      }
    });

    target.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent event)
      {
        // The popup trigger is checked on both mouse press and mouse release.
        if (event.isPopupTrigger())
          showPopup(event);
      }

      public void mouseReleased(MouseEvent event)
      {
        if (event.isPopupTrigger())
          showPopup(event);
      }
    });
  }

  /**
   * For a non-editable or disabled component, every item except undo stays disabled. Example: text
   * "abc" with "b" selected and a string on the clipboard enables cut, copy, paste, delete and
   * select all.
   */
  private void showPopup(MouseEvent event)
  {
    boolean cut = false;
    boolean copy = false;
    boolean paste = false;
    boolean del = false;
    boolean selectAll = false;
    // The source is the component this mouse listener was added to, so this local refers to the
    // same component as the field.
    JTextComponent target = (JTextComponent) event.getSource();
    if (target != null)
    {
      if (target.isEditable() && target.isEnabled())
      {
        String s = target.getText();
        if (s != null)
        {
          if (s.length() > 0)
          {
            selectAll = true;
          }
        }
        s = target.getSelectedText();
        if (s != null)
        {
          if (s.length() > 0)
          {
            cut = true;
            copy = true;
            del = true;
          }
        }
        // If the clipboard cannot be read, the exception is logged and paste stays disabled.
        try
        {
          if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor))
          {
            paste = true;
          }
        }
        catch(Exception e)
        {
          jiLogManager.handleException("",e);
        }
      }
      // Undo is set outside the editable check, so it follows the undo history even on a read-only
      // component.
      undoItem.setEnabled(undoManager.canUndo());
      cutItem.setEnabled(cut);
      copyItem.setEnabled(copy);
      pasteItem.setEnabled(paste);
      deleteItem.setEnabled(del);
      selectAllItem.setEnabled(selectAll);
      show(target, event.getX(), event.getY());
    }
  }
}
