/*
 * Checks the layout and behaviour of the toolbar in the NORTH slot of the document's BorderLayout.
 * The first test configures bar buttons and switches off two button groups, then opens a two-page
 * TIFF. It waits until the bar is shown across the full width and reads each button's id in order.
 * It then presses the zoom-in and rotate buttons and waits for the zoom and rotation to change.
 * The second test shows the annotation bar and checks the button positions, so the annotation
 * buttons share one row that no other button reaches into.
 */
package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.graphic.ImageButton;

/**
 * The window shows the toolbar above the page, its main bar led by the bar1button1..N
 * buttons in their order (but those set invisible) and without the groups a *Buttons parameter
 * (imageButtons, newWindowButtons) switches off; a press on a button runs its action on the document. The annotation bar the page
 * script shows takes a row of its own, inside the window.
 */
class ToolbarButtonsTest
{
  @TempDir
  File dir;

  @Test
  void barButtonsLeadTheShownToolbarAndAPressRunsTheirAction() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      // Comma-separated fields; the last field decides whether the button shows, as the pagenext
      // assertion below checks for "false".
      page.params.put("bar1button1", "rotr,2,Turn,Rotate right,true");
      page.params.put("bar1button2", "zoomin,1,Bigger,Zoom in,true");
      page.params.put("bar1button3", "pagenext,3,Next,Next page,false");
      page.params.put("imageButtons", "false");
      page.params.put("newWindowButtons", "false");
      // Two pages (white and yellow) give the document more than one page to open.
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "two.tif"),
          BehindLicenceCheck.page(Color.white, 1), BehindLicenceCheck.page(Color.yellow, 2)));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 2, "the document did not open");
      // The toolbar is whatever sits in the NORTH slot of the document's BorderLayout.
      Component bar = ((BorderLayout) impl.document.getLayout()).getLayoutComponent(BorderLayout.NORTH);
      // Waits until the bar spans the viewer's full width with a non-zero height, so the buttons
      // have been laid out before they are read.
      page.await(() -> bar.isShowing() && bar.getWidth() == impl.getWidth() && bar.getHeight() > 0,
          "the toolbar is not shown across the window");
      List<String> ids = new ArrayList<String>();
      for (Component c : ((Container) bar).getComponents()) {
        // The cast expects every child of the bar to be an ImageButton; any other component would
        // throw ClassCastException.
        ids.add(((ImageButton) c).getId());
      }
      // The order follows the N in bar1buttonN, not the second field: rotr has 2 and zoomin has 1,
      // yet rotr comes first.
      assertEquals(List.of("rotr", "zoomin"), ids.subList(0, 2), "bar buttons: " + ids);
      assertFalse(ids.contains("pagenext"), "a bar button set invisible is shown: " + ids);
      // With imageButtons=false, zoomout must be gone while print stays.
      assertTrue(ids.contains("print") && !ids.contains("zoomout"), "imageButtons=false, main bar: " + ids);
      assertFalse(ids.contains("newwin"), "newWindowButtons=false, main bar: " + ids);
      // The zoom is read before the press, so the wait below detects any rise.
      double zoom = impl.getZoom();
      ((ImageButton) ((Container) bar).getComponent(1)).dispatchMouse(2, 2);
      page.await(() -> impl.getZoom() > zoom, "the zoom-in button did not raise the zoom");
      ((ImageButton) ((Container) bar).getComponent(0)).dispatchMouse(2, 2);
      // A single press of rotr is expected to bring the rotation from 0 to 90.
      page.await(() -> impl.getRotation() == 90, "the rotate button did not turn the page");
    }
  }

  @Test
  void theAnnotationBarShownTakesARowOfItsOwnInsideTheWindow() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      Container bar = (Container) ((BorderLayout) impl.document.getLayout()).getLayoutComponent(BorderLayout.NORTH);
      // The components are read right after this call, with no wait, so the annotation buttons
      // must already be in the bar when it returns.
      impl.showAnnotationToolbar(true);
      Component[] shown = bar.getComponents();
      assertEquals("annangle", ((ImageButton) shown[shown.length - 1]).getId(), "the annotation bar is not shown");
      // The last button is annangle, and its y marks the annotation row.
      int row = shown[shown.length - 1].getY();
      for (Component c : shown) {
        String id = ((ImageButton) c).getId();
        assertTrue(c.getX() + c.getWidth() <= impl.getWidth(), id + " lies past the window's edge");
        // Annotation buttons must lie exactly on that row; every other button must end at or above
        // it, so no button shares the row.
        assertTrue(id.startsWith("ann") ? c.getY() == row : c.getY() + c.getHeight() <= row, id + " shares the annotation row");
      }
    }
  }
}
