/*
 * Listens for mouse and motion events on a component and turns pointer activity into hover-start
 * and hover-end notifications for MouseActionListeners. Entering the component starts a background
 * HoverTask. After a sleep, that task fires a type 1 event on the AWT event thread if the pointer
 * is still inside and no button is pressed. The next press, release or exit, or a throttled move
 * or drag, then fires a type 2 event. Hover state and timing are static, so every tracker shares
 * them.
 */
package ji.v1event;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import ui.awt.ThreadUtil;
import ui.awt.Worker;
import app.util.TimingDefaults;
import ji.v1base.BasePanel;
import ji.v1base.JiPanel;
import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

/**
 * Hover tracker for a component. When the pointer enters and stays
 * unpressed for a delay, a hover event (type 1) is fired to the
 * listeners; the next mouse activity after that fires an end event
 * (type 2). Movement shortly after the hover event is ignored.
 */

public class MouseTracker implements MouseListener, MouseMotionListener {
  /**
   * Shared by every instance. It is set when a hover event fires and cleared when the end event
   * fires, so one tracker's mouse activity can end a hover that another tracker started.
   */
  static boolean hoverFired = false;
  /**
   * Time of the last hover event. dispatch drops unforced moves that come within
   * TimingDefaults.minIntervalMs of it, and resets it to zero once an end event fires.
   */
  static long lastDispatchTime  = 0;

  Component component = null;
  boolean inside     = false;
  boolean pressed    = false;
  private List listeners = new ArrayList();
  /**
   * Non-null while a HoverTask thread is pending, so startHover never starts a second one; the
   * task clears it in its finally block.
   */
  volatile Worker hoverTimer = null;
  final Named nameSource;

  Point position = new Point(0,0);
  private String name = null;
  
  public MouseTracker(String componentName, BasePanel panel) {
    this(componentName, panel, null);
  }

  public MouseTracker(String componentName, JiPanel panel) {
    this(componentName, panel, null);
  }

  public MouseTracker(String componentName, Component comp, Named source) {
    component = comp;
    name = componentName;
    nameSource = source;
    comp.addMouseListener(this);
    comp.addMouseMotionListener(this);
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    inside = true;
    enterTime = System.currentTimeMillis();
    startHover(e);
  }
  @Override
  public void mouseClicked(MouseEvent e) { }
  @Override
  public void mouseExited(MouseEvent e) {
    inside = false;
    pressed = false;
    exitTime = System.currentTimeMillis();
    dispatch(e, true);
  }
  @Override
  public void mouseReleased(MouseEvent e) {
    dispatch(e, true);
  }
  @Override
  public void mousePressed(MouseEvent e) {
    pressed = true;
    dispatch(e, true);
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    pressed = true;
    dispatch(e, false);
  }

  @Override
  public void mouseMoved(MouseEvent e) {
    dispatch(e, false);
  }

  private final void dispatch(MouseEvent e, boolean force) {
    try {
      position = e.getPoint();
      // Moves and drags pass force=false and are skipped within minIntervalMs of the hover event.
      // Presses, releases and exits always go through. position is still updated first.
      if (!force && System.currentTimeMillis()-lastDispatchTime < TimingDefaults.minIntervalMs) {
        return;
      }
      if (hoverFired) {
        hoverFired = false;
        lastDispatchTime = 0;
        Point point = e.getPoint();
        fire(new MouseActionEvent(e.getSource(), 2, point.x, point.y, nameSource, true, name));
      }
    }
    catch (Exception x) {
      jiLogManager.handleException(name, x);
    }
  }

  static long enterTime = 0;
  static long exitTime = 0;
  
  private final void startHover(MouseEvent e) {
    try {
      int mils = 1;
      position = e.getPoint();
      if (!hoverFired) {
        if (!hoverFired && hoverTimer == null && inside && !pressed) {
          hoverTimer = ThreadUtil.createThread(name, new HoverTask(e));
        }
      }
    }
    catch (Exception x) {
      jiLogManager.handleException(name, x);
    }
  }

  public void fire(MouseActionEvent jme) {
    if (listeners != null) {
      for (int i=0; i < listeners.size(); ++i) {
        // The consumed check stops delivery to later listeners once one of them consumes the
        // event.
        if (!jme.isConsumed()) ((MouseActionListener)listeners.get(i)).onMouseAction(jme);
      }
    }
  }
  
  class HoverTask implements Runnable {
    Object source;

    public HoverTask(MouseEvent e) {
      source = e.getSource();
    }

    @Override
    public final void run() {
      try {
        TextUtil.sleep(TimingDefaults.sleepMs, 104, name);
        // invokeAndWait runs the check and the fire on the AWT event thread, where inside and
        // pressed are written, and blocks this thread until that finishes.
        EventQueue.invokeAndWait(new Runnable() {
          @Override
          public void run() {
            if (inside && !pressed) {
              hoverFired = true;
              lastDispatchTime = System.currentTimeMillis();
              fire(new MouseActionEvent(source, 1, position.x, position.y, nameSource, true, name));
            }
          }
        });
      }
      catch (Exception x) {
        jiLogManager.handleException(name, x);
        return;
      }
      finally {
        hoverTimer = null;
      }
    }
  }

  public void dispose() {
    component.removeMouseListener(this);
    component.removeMouseMotionListener(this);
    component = null;
    listeners.clear();
  }

  public void addListener(MouseActionListener mx) {
    if (!listeners.contains(mx)) listeners.add(mx);
  }

  public void removeListener(MouseActionListener mx) {
    listeners.remove(mx);
  }
}
