package app.util;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * Small helpers that set up AWT components for a viewer.
 */
public final class ComponentUtil
{
  private ComponentUtil()
  {
  }

  public static void applyBounds(Component component, Rectangle bounds)
  {
    component.setBounds(bounds);
  }

  /** Gives the component the viewer's default colours. */
  public static void applyDefaults(Component component, String name)
  {
    ThreadUtil.applyDefaultColors(component, name);
  }
}
