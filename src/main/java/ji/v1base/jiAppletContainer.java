package ji.v1base;

import java.applet.Applet;
import java.awt.Container;

/**
 * The applet panel the viewer implementation is built on. It is its own content pane: the
 * document and message panels are added straight to it, and the lifecycle hooks below only keep
 * its layout in step with the bounds and documents it shows.
 */
public class jiAppletContainer extends Applet
{
  /**
   * Returns the container the viewer's components go into; for this AWT applet that is the
   * applet itself.
   */
  public Container getContentPane()
  {
    return this;
  }

  /**
   * Drops the laid-out state before new bounds are taken, so the children are placed again on
   * the next validation, whether or not the bounds turn out changed.
   */
  public void flushBounds()
  {
    invalidate();
  }

  /**
   * Marks the layout of the documents shown in the container as out of date when the applet
   * starts (again), so a start after a stop lays them out afresh.
   */
  public void initDocumentState()
  {
    invalidate();
  }

  /**
   * Lays out the documents already added to the container before the applet's start work runs.
   */
  public void prepareDocuments()
  {
    validate();
  }
}
