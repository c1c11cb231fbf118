/*
 * Puts a JTextArea inside a JScrollPane in an AWT panel and attaches an EditPopupMenu to the text
 * area. Calls on the panel for text, selection, caret, editability, key and document listeners,
 * background and focus are passed to the text area, so callers can treat the panel as the text
 * field itself.
 */
package ji.v1base;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.KeyListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentListener;

public class ScrollTextPanel extends Panel
{   
  JScrollPane scrollPane;
  JTextArea textArea;
  EditPopupMenu popupMenu;
  String language;
  
  /**
   * Keeps the JScrollPane and JTextArea defaults, with scroll bars shown as needed and no line
   * wrapping.
   */
  public ScrollTextPanel(String language)
  {
    super(new BorderLayout());
    this.language = language;
    textArea = new JTextArea();
    popupMenu = new EditPopupMenu(textArea,this.language);
    scrollPane = new JScrollPane(textArea);
    add(scrollPane,BorderLayout.CENTER);
  }
  
  public ScrollTextPanel(String s, int nrows, int ncols, int scrolling, String language)
  {
    super(new BorderLayout());
    this.language = language;
    textArea = new JTextArea(s, nrows, ncols);
    popupMenu = new EditPopupMenu(textArea,this.language);
    scrollPane = new JScrollPane(textArea);
    // scrolling selects the scroll bar policies and line wrapping; other values keep the defaults
    switch(scrolling)
    {
      // Case 0 shows no scroll bars and wraps lines to the width.
      case 0:
        scrollPane.setHorizontalScrollBarPolicy(
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(
        JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        textArea.setLineWrap(true);
        break;
      // Case 1 always shows the vertical bar, shows no horizontal bar and wraps lines.
      case 1:
        scrollPane.setHorizontalScrollBarPolicy(
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        textArea.setLineWrap(true);
        break;
      // Case 2 always shows both bars and leaves lines unwrapped.
      case 2:
        scrollPane.setVerticalScrollBarPolicy(
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(
        JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        break;
    }
    add(scrollPane, BorderLayout.CENTER);
  }

  /**
   * Colors only the text area and does not call super, so the panel's own background, which update
   * uses, stays unchanged.
   */
  public void setBackground(Color c)
  {
    textArea.setBackground(c);
  }

  /**
   * Painting goes through update, which clears the whole panel with its background before painting
   * the child components.
   */
  public void paint(Graphics g)
  {
    update(g);
  }

  public void update(Graphics g)
  {
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    paintComponents(g);
  }

  public void addKeyListener(KeyListener l)
  {
    textArea.addKeyListener(l);
  }

  public void removeKeyListener(KeyListener l)
  {
    textArea.removeKeyListener(l);
  }

  public void addDocumentListener(DocumentListener l)
  {
    textArea.getDocument().addDocumentListener(l);
  }

  public void setText(String s)
  {
    textArea.setText(s);
  }

  public String getText()
  {
    return textArea.getText();
  }

  public void setEditable(boolean b)
  {
    textArea.setEditable(b);
  }

  public void setRows(int i)
  {
    textArea.setRows(i);
  }

  public void setSelectionStart(int index)
  {
    textArea.setSelectionStart(index);
  }

  public void setSelectionEnd(int index)
  {
    textArea.setSelectionEnd(index);
  }

  /**
   * Focus requests are routed to the text area, because it is the component that takes input.
   */
  public void requestFocus()
  {
    requestFocusInWindow();
  }

  public boolean requestFocusInWindow()
  {
    return textArea.requestFocusInWindow();
  }

  public void setCaretPosition(int pos)
  {
    textArea.setCaretPosition(pos);
  }

  public int getCaretPosition()
  {
    return textArea.getCaretPosition();
  }
}
