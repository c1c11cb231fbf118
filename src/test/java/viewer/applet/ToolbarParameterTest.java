/*
 * Checks that toolbar parameters shape the toolbar and that the page-script setters change it
 * back. One test turns page buttons off by parameter, turns them on through setPageButtons, and
 * reads bar 1's labels from the toolbar layout. Another starts with allButtons=false, sees an
 * empty bar, and expects setAllButtons(true) to fill it and give it height. A third checks that
 * fileButtonSave=false removes only the save button from the main bar.
 */
package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.graphic.ImageButton;

/**
 * A toolbar parameter changes the toolbar; the page script's setter turns it back (and the
 * toolbar shown is built again); bar1button1..N give the main toolbar its buttons in their order.
 */
class ToolbarParameterTest
{
  @TempDir
  File dir;

  @Test
  void pageButtonsFollowTheParameterAndTheApi() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("pageButtons", "false");
      page.params.put("bar1button1", "rotr,2,Turn,Rotate right,true");
      page.params.put("bar1button2", "zoomin,1,Bigger,Zoom in,true");
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "two.tif"),
          BehindLicenceCheck.page(Color.white, 1), BehindLicenceCheck.page(Color.yellow, 2)));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 2, "the document did not open");
      assertFalse(impl.isPageButtons());
      // The getter is read back right after the setter, with no wait, so the change takes effect
      // before setPageButtons returns.
      impl.setPageButtons(true);
      assertTrue(impl.isPageButtons());
      // The labels come from the third field of each bar1buttonN value, lower-cased: "Turn"
      // becomes "turn" and "Bigger" becomes "bigger", in N order.
      assertEquals(Arrays.asList("turn", "bigger"), impl.document.getToolbarLayout().getLabels(1));
    }
  }

  @Test
  void allButtonsFalseHidesTheToolbarUntilTheScriptShowsItAgain() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("allButtons", "false");
      page.params.put("javascriptExtensions", "true");
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      Container bar = (Container) ((BorderLayout) impl.document.getLayout()).getLayoutComponent(BorderLayout.NORTH);
      // The bar is the NORTH component of the document layout; it still exists, but holds no
      // buttons.
      assertEquals(0, bar.getComponentCount(), "allButtons=false, yet the toolbar has buttons");
      impl.setAllButtons(true);
      // Checked at once, with no wait, so the rebuild and layout happen within setAllButtons.
      assertTrue(bar.getComponentCount() > 0 && bar.getHeight() > 0, "setAllButtons(true) did not rebuild the toolbar");
    }
  }

  @Test
  void fileButtonSaveFalseLeavesNoSaveButton() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("fileButtonSave", "false");
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      Container bar = (Container) ((BorderLayout) impl.document.getLayout()).getLayoutComponent(BorderLayout.NORTH);
      // The cast expects every child of the bar to be an ImageButton.
      List<String> ids = Arrays.stream(bar.getComponents()).map(c -> ((ImageButton) c).getId()).toList();
      // open must stay while save is gone, so only the save button is removed, not the whole file
      // group.
      assertTrue(ids.contains("open") && !ids.contains("save"), "fileButtonSave=false, main bar: " + ids);
    }
  }
}
