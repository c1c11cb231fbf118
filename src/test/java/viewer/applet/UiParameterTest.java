package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The key, menu and option parameters reach the viewer: with pageKeys=false the page keys do
 * nothing while the image keys still work, and the page script reads the menu and option groups
 * back as the parameters set them.
 */
class UiParameterTest
{
  @TempDir
  File dir;

  /** Presses the key on the component as AWT does: every key listener the program added hears it. */
  private static KeyEvent press(Component c, int keyCode)
  {
    KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode,
        KeyEvent.CHAR_UNDEFINED);
    for (KeyListener l : c.getKeyListeners()) {
      l.keyPressed(e);
    }
    return e;
  }

  @Test
  void keyMenuAndOptionParametersAreApplied() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("pageKeys", "false");
      page.params.put("pageMenus", "false");
      page.params.put("infoOptions", "false");
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "two.tif"),
          BehindLicenceCheck.page(Color.white, 1), BehindLicenceCheck.page(Color.yellow, 2)));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 2, "the document did not open");
      assertFalse(press(impl.document, KeyEvent.VK_PAGE_DOWN).isConsumed());
      assertTrue(press(impl.document, KeyEvent.VK_R).isConsumed());
      page.await(() -> impl.getRotation() == 90, "the R key did not turn the page");
      assertEquals(1, impl.getPage());
      assertFalse(impl.isPageKeys());
      assertFalse(impl.isPageMenus());
      assertTrue(impl.isFileMenus());
      assertFalse(impl.isInfoOptions());
    }
  }
}
