package ji.v1base;

import java.awt.TextField;

import ji.v1event.ComponentTree;
import ji.v1event.Focusable;

/**
 * AWT text field that carries a component name and a ComponentTree. listening, blocking and
 * description are never changed here, so they always report true, false and null.
 */
public class InputField
extends TextField
implements Focusable
{
  public InputField(String name, String text)
  {
    super(text);
    componentName = name;
  }
  public InputField(String name, String text, int columns)
  {
    super(text, columns);
    componentName = name;
  }
  public InputField(String name, int columns)
  {
    super(columns);
    componentName = name;
  }
  public InputField(String name)
  {
    componentName = name;
  }

  public void setEchoChar(char c)
  {
    super.setEchoChar(c);
  }

  public boolean isBlocking()
  {
    return masked;
  }
  
  public boolean isListening()
  {
    return editable;
  }
  
  public String getDescription()
  {
    return hint;
  }

  /**
   * Left empty, so focus stays on this field.
   */
  public void transferFocus()
  {
    // focus is not passed on to another component
  }
  
  public ComponentTree getComponentTree()
  {
    return listener;
  }
  
  public void setComponentTree(ComponentTree l)
  {
    listener = l;
  }

  ComponentTree listener;
  private boolean editable = true;
  private boolean masked = false;
  private String hint = null;
  private String componentName = null;
}
