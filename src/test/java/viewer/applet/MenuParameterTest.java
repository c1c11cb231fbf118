package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ji.v1base.ButtonMenu;

/**
 * The menu parameters choose the entries of the document's menu (command 111, showMenu):
 * with imageMenus=false it has the file and print entries but no zoom or turn entries; once the
 * page script switches the image menus on, it has them. A right-click on the page opens that menu,
 * whose zoom-in entry can be chosen and zooms.
 */
class MenuParameterTest
{
  @TempDir
  File dir;

  /** The commands of the menu's entries, in order. */
  private static List<String> entries(ButtonMenu menu)
  {
    List<String> commands = new ArrayList<String>();
    for (int i = 0; i < menu.getItemCount(); i++) {
      commands.add(menu.getItem(i).getActionCommand());
    }
    return commands;
  }

  @Test
  void menuParametersChooseTheEntries() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("imageMenus", "false");
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      impl.document.showMenu("menu");
      List<String> off = entries(impl.document.getShownMenu());
      assertTrue(off.contains("open") && off.contains("print"), off.toString());
      assertFalse(off.contains("zoomin") || off.contains("rotr"), off.toString());
      impl.setImageMenus(true);
      impl.document.showMenu("menu");
      List<String> on = entries(impl.document.getShownMenu());
      assertTrue(on.contains("zoomin") && on.contains("rotr") && on.contains("open"), on.toString());
    }
  }

  @Test
  void aRightClickOnThePageOpensTheMenuWhoseZoomInEntryZooms() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      assertNull(impl.document.getShownMenu());
      // a right-click as AWT hands it to the page view: a press that is the popup trigger
      EventQueue.invokeAndWait(() -> impl.document.view.dispatchEvent(new MouseEvent(impl.document.view,
          MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 40, 60, 1, true,
          MouseEvent.BUTTON3)));
      ButtonMenu menu = impl.document.getShownMenu();
      assertNotNull(menu, "a right-click did not open the menu");
      MenuItem zoomIn = menu.getItem(entries(menu).indexOf("zoomin"));
      assertTrue(zoomIn.isEnabled(), "the zoom-in entry is greyed");
      double zoom = impl.getZoom();
      for (ActionListener l : zoomIn.getActionListeners()) {
        l.actionPerformed(new ActionEvent(zoomIn, ActionEvent.ACTION_PERFORMED, zoomIn.getActionCommand()));
      }
      page.await(() -> impl.getZoom() > zoom, "the zoom-in entry did not zoom");
    }
  }
}
